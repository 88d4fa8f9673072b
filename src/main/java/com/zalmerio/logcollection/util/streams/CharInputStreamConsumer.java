package com.zalmerio.logcollection.util.streams;

import zalmerio.eye.util.InputStreamConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * This class consumes an input stream char by char, collecting each completed line
 * as a message and keeping track of the line currently being read
 */
public class CharInputStreamConsumer extends InputStreamConsumer
{
	protected final static Logger log = Logger.getLogger(CharInputStreamConsumer.class);
	protected long lastRead;
	protected String currentLine;
	protected StringBuffer sb;

	public CharInputStreamConsumer(InputStream is, String type)	{
		super(is, type);
	}

	/**
	 * This method consume the stream
	 */
	@Override
	public void run ()
	{
		// Reads one byte at a time and casts it to char, so multi-byte characters are split apart.
		int c;
		sb = new StringBuffer();
		messages = new LinkedList();
		try
		{
			while ((c = is.read()) != -1)	{
				// A newline closes the current line and stores it with a "type>" prefix; an empty
				// line gives just the prefix.
				if (c=='\n')	{
					messages.add(type+">"+(currentLine == null ? "" : currentLine));				
					currentLine = "";
				}
				// Updated after each byte, so the interactor can detect when input has paused.
				lastRead = System.currentTimeMillis();
				// Text after the last newline stays in currentLine and is never added to messages.
				if (c!='\n')	{
					currentLine = (currentLine == null ? "" : currentLine) + (char)c;
				}
			}
		}
		catch (IOException ioe)
		{
			log.error("Failed to get input stream", ioe);
		}
	}
	
	public long getLastRead() {
		return lastRead;
	}

	public String getCurrentLine() {
		return currentLine;
	}
}
