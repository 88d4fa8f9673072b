/*
 * Runs as a thread that reads a stream one byte at a time, echoes each byte to standard output,
 * and stores every newline-terminated line as a message prefixed with the stream type;
 * IOStreamInteractor polls the time of the last read and the unfinished line to decide when to
 * answer a prompt.
 */
package zalmerio.eye.util.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.util.InputStreamConsumer;

/**
 * 
 * An input stream thread consumer that records the current line
 * read from input stream.
 *
 */
public class CharInputStreamConsumer extends InputStreamConsumer {

	protected static final Logger log = Logger.getLogger(CharInputStreamConsumer.class);

	protected long lastRead;
	protected String currentLine;
	
	public CharInputStreamConsumer(InputStream is, String type) {
		super(is, type);
	}
	
	public void run() {
		messages = new LinkedList();
		int c;
		try {
			while ((c = is.read()) != -1) {
			    // For input "ab\n" with type "INPUT", the message "INPUT>ab" is stored and the
			    // line restarts empty.
			    if (c == '\n') {
			    	messages.add(type + ">" + currentLine);
					currentLine = "";
			    }
			    lastRead = System.currentTimeMillis();
			    if (c != '\n')
			    	currentLine = (currentLine == null ? "" : currentLine) + (char)c;
			    System.out.print((char)c);
			}
		} catch (IOException ioe) {
			log.error("Failed to get input stream", ioe);
		}
	}
	
	public List getMessages() {
		return messages;
	}

	public boolean hasMessages() {
		if (messages==null || messages.isEmpty()) 
			return false;
		return true;
	}
	
	public long getLastRead() {
		return lastRead;
	}
	
	public String getCurrentLine() {
		return currentLine;
	}
}
