/*
 * Writes a one-period log through TestLogs, opens it as a LogModel and walks schema X000 from its
 * first line, PIT, through the Position that JavaMapper.NodeMapper returns.
 */
package com.sap.rnz.payroll.log.model.java;

import static org.junit.Assert.assertEquals;

import com.sap.rnz.model.IElement;
import com.sap.rnz.model.Position;
import com.sap.rnz.payroll.log.model.LogModel;
import com.sap.rnz.payroll.log.model.TestLogs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaMapperTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void schemaLinesPassOverCommentsAndCopiedSubSchemas() throws Exception
	{
		LogModel model = new LogModel(TestLogs.write(folder.getRoot(), "a.log", TestLogs.period("1000")));
		try
		{
			// the lines of X000 in the order of its source: the sub-schema X001 maps in its own source
			IElement schema = TestLogs.getPeriod(model).getChildren().get(0);
			Position position = new JavaMapper.NodeMapper(new Position(schema.getChildren().get(0))).getPosition();
			StringBuilder lines = new StringBuilder(position.getElement().getName());
			// Each next() moves to the following line; a null element ends the walk.
			for (position.next(); position.getElement() != null; position.next())
				lines.append(' ').append(position.getElement().getName());
			// The commented COPY and the X001 Schema element are never visited.
			assertEquals("PIT PRINT COPY EXIT", lines.toString());
		}
		finally
		{
			// In finally, so the model is freed even when the assertion fails.
			model.free();
		}
	}
}
