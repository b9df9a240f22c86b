package com.sap.rnz.util;

/**
 * Reads the lines of a byte array (a file's content held in memory), the
 * same way RandomAccessFileReader reads them from the file: one char per
 * byte, lines ended by \n, \r or \r\n.
 */
public class ByteBuffer implements ILineReader
{
	private final byte[] data;
	private int pos = 0;

	/**
	 * @param data the content; null is read as empty
	 */
	public ByteBuffer(byte[] data)
	{
		this.data = data != null ? data : new byte[0];
	}

	/**
	 * @return the next line without its terminator, null at the end
	 */
	public String getNextLine()
	{
		if (pos >= data.length)
			return null;
		StringBuilder line = new StringBuilder();
		while (pos < data.length) {
			char c = (char) (data[pos++] & 0xff);
			if (c == '\n')
				break;
			if (c == '\r') {
				if (pos < data.length && data[pos] == '\n')
					pos++;
				break;
			}
			line.append(c);
		}
		return line.toString();
	}
}
