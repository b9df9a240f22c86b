package com.sap.rnz.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that reads through a buffer, so that reading a file line
 * by line does not cost one system call per byte. Lines are read as
 * RandomAccessFile.readLine reads them (one char per byte), which matches
 * what writeBytes writes. The buffer reads ahead of the file pointer: after
 * reading, seek before writing.
 */
public class RandomAccessFileReader extends RandomAccessFile implements ILineReader
{
	private byte[] buffer;
	private int pos = 0;
	private int count = 0;

	/**
	 * @param name the file
	 * @param mode as for RandomAccessFile ("r", "rw"...)
	 * @param bufferSize size of the read buffer
	 */
	public RandomAccessFileReader(String name, String mode, int bufferSize) throws FileNotFoundException
	{
		this(name, mode, new byte[Math.max(bufferSize, 1)]);
	}

	/**
	 * @param buffer the read buffer to use (one buffer can serve many files read one after the other)
	 */
	public RandomAccessFileReader(String name, String mode, byte[] buffer) throws FileNotFoundException
	{
		super(name, mode);
		// A zero-length buffer would make fill read nothing and report the end of the file at
		// once, so a 1024-byte buffer is used instead.
		this.buffer = buffer != null && buffer.length > 0 ? buffer : new byte[1024];
	}

	/**
	 * @return the next line without its terminator (\n, \r or \r\n), null at
	 *         the end of the file
	 */
	public String getNextLine() throws IOException
	{
		// RandomAccessFile.readLine reads byte by byte through read(), so the overridden read
		// makes it use the buffer.
		return readLine();
	}

	public int read() throws IOException
	{
		if (!fill())
			return -1;
		// The mask gives 0 to 255, so a byte 0xFF is not taken for the end of the file (-1).
		return buffer[pos++] & 0xff;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		// With nothing buffered and a request at least as large as the buffer, the file is read
		// directly without copying.
		if (pos >= count && len >= buffer.length)
			return super.read(b, off, len);
		if (!fill())
			return -1;
		// Returns only what is buffered, which may be less than len.
		int n = Math.min(len, count - pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	public long getFilePointer() throws IOException
	{
		// The real file position is ahead by the bytes buffered but not yet read. With 1024 bytes
		// buffered and 100 read, this gives 100.
		return super.getFilePointer() - (count - pos);
	}

	public void seek(long p) throws IOException
	{
		// Drops the buffered bytes so the next read refills from the new position.
		pos = 0;
		count = 0;
		super.seek(p);
	}

	/**
	 * @return false at the end of the file
	 */
	private boolean fill() throws IOException
	{
		if (pos < count)
			return true;
		int n = super.read(buffer, 0, buffer.length);
		pos = 0;
		// super.read gives -1 at the end of the file, and this keeps count at zero.
		count = n > 0 ? n : 0;
		return count > 0;
	}
}
