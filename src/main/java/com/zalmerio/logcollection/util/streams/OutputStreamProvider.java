/*
 * Writes text to an output stream through a new OutputStreamWriter on each call, using the
 * platform default charset, and flushes so the text leaves at once; an IOException is printed, not
 * thrown.
 */
package com.zalmerio.logcollection.util.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class writes Strings into an output stream
 */
public class OutputStreamProvider
{
	protected static Logger log = Logger.getLogger(OutputStreamProvider.class);
	OutputStream os;
	String type;
	List messages;
	
	public OutputStreamProvider(OutputStream os, String type)
	{
		this.os = os;
		this.type = type;
	}

	public void write (String line)
	{
		// Replaces any earlier list, so getMessages returns null before the first write and an
		// empty list after it.
		messages = new LinkedList();
		OutputStreamWriter osw = new OutputStreamWriter(os);
		try {
			osw.write(line);
			osw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public List getMessages()	{
		return messages;
	}
	
	public boolean hasMessages() {
		return messages!=null && !messages.isEmpty();
	}
}
