package com.sap.rnz.util;

import java.io.IOException;

/**
 * A source of text lines (a file, a buffer in memory).
 */
public interface ILineReader
{
	/**
	 * @return the next line without its line terminator, null at the end
	 */
	public String getNextLine() throws IOException;
}
