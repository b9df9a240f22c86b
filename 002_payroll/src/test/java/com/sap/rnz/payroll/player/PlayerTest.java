/*
 * Opens a one-period log in a Player, records the element of each Navigate event, then checks the
 * order of stepInto, a stepOver followed by stepBack, and close.
 */
package com.sap.rnz.payroll.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sap.rnz.model.IElement;
import com.sap.rnz.model.Position;
import com.sap.rnz.payroll.log.model.LogModel;
import com.sap.rnz.payroll.log.model.TestLogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void playingALogWalksItsStepsInOrder() throws Exception
	{
		Player player = new Player();
		final List<IElement> navigated = new ArrayList<IElement>();
		// Added before open, so any Navigate event fired by open is counted as well.
		player.addListener(new IPlayer.IListener() {
			public void onPlayerEvent(IPlayer.Event event) {
				if (event.id == IPlayer.Event.Id.Navigate)
					navigated.add(event.current.getElement());
			}
		});
		player.open(TestLogs.write(folder.getRoot(), "a.log", TestLogs.period("1000")));
		
		IElement schema = TestLogs.getPeriod((LogModel) player.getModel()).getChildren().get(0);
		player.navigate(new Position(schema));
		
		// step into: schema, rule, operations and the copied sub-schema, then back to X000;
		// the commented COPY and NEXTR are passed over
		List<String> steps = new ArrayList<String>();
		// The loop makes nine stepInto calls: eight add a name, and the ninth reaches the null
		// element that stops it.
		for (player.stepInto(); player.getCurrent().getElement() != null; player.stepInto())
			steps.add(player.getCurrent().getElement().getName());
		assertEquals(Arrays.asList("PIT", "X013", "ADDWT", "PRINT", "COPY", "X001", "WPBP", "EXIT"), steps);
		// Ten counts every Navigate event since the listener was added: open, the navigate to the
		// schema and all nine steps.
		assertEquals(10, navigated.size());
		
		// step over PIT goes to PRINT, step back returns to PIT
		IElement pit = TestLogs.find(schema, "Function", "PIT");
		// A fresh navigate to PIT, so this check does not depend on where the walk ended.
		player.navigate(new Position(pit));
		player.stepOver();
		assertEquals("PRINT", player.getCurrent().getElement().getName());
		player.stepBack();
		// assertSame requires the very PIT object, not just an equal one.
		assertSame(pit, player.getCurrent().getElement());
		
		player.close();
		// getCurrent() still returns a Position after close, but it holds no element.
		assertNull(player.getCurrent().getElement());
	}
}
