/*
 * Process with no operating system program behind it. Its error and input streams are empty, and
 * writes to its output stream go to an in-memory buffer. It counts as running until destroy is
 * called; after that, waitFor returns and exitValue gives 0.
 */
package com.sap.rnz.payroll.debugger.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DummySystemProcess extends Process {

	OutputStream fOut = new ByteArrayOutputStream();
	InputStream fErr = new ByteArrayInputStream(new byte[0]);
	InputStream fIn = new ByteArrayInputStream(new byte[0]);
	boolean fTerminated = false;

	@Override
	public OutputStream getOutputStream() {
		return fOut;
	}

	@Override
	public InputStream getInputStream() {
		return fIn;
	}

	@Override
	public InputStream getErrorStream() {
		return fErr;
	}

	/**
	 * Blocks until the process is destroyed, then returns 0
	 */
	@Override
	public int waitFor() throws InterruptedException {
		// Polls every 50 milliseconds, so it may return up to that long after destroy.
		while (!fTerminated) {
			Thread.sleep(50);
		}
		return 0;
	}

	@Override
	public int exitValue() {
		if (fTerminated) {
			return 0;
		} else {
			// While not destroyed, this follows the Process contract for a process that has not
			// exited.
			throw new IllegalThreadStateException();
		}
	}

	@Override
	public void destroy() {
		fTerminated = true;
		// Each stream is closed in its own try, so a failure on one still lets the others close.
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fErr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
