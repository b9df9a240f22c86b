package com.sap.rnz.util;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Parse output from standard out.
 * The stream is read on its own separate thread.
 *
 */
public class StandardOutputParser {
	StringBuffer buf = new StringBuffer();
	Thread t = null;
	
	public void join(){
		try {
			t.join();
		} catch (InterruptedException e) {
			Logger.getDefault().error(null, e);
		} 
	}
	
	public void parseOutput(BufferedReader reader){
		final BufferedReader readerInternal = reader;

		// Collect the output in the background
		t = new Thread(new Runnable(){
			public void run() {
				try {
					internalParse(readerInternal);
				} catch (IOException e) {
					Logger.getDefault().error(null, e);
				}
			}
		}, "Exceution output parser");

		t.start();
	}

	protected void internalParse(BufferedReader reader) throws IOException {
		String line; 
		while ((line = reader.readLine()) != null) { 
			if(line.trim().equals("")) continue;
			buf.append(line);
			buf.append("\n");
		}
	}
	
	public String getBuffer(){
		return (buf.length()>0?buf.toString():null);
	}
}
