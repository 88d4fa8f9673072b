/*
 * Reads an input stream to its end on a separate thread. Each line is kept twice: as a "type>line"
 * entry in a list, and in a text buffer with a "\n" after it. Construct it with the stream and a
 * label, then start the thread. The getters read fields that run fills, so their results are
 * complete only after the thread has finished.
 */
package zalmerio.eye.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class InputStreamConsumer extends Thread 
{
	protected static Logger log = Logger.getLogger(InputStreamConsumer.class);
	protected InputStream is;
	protected String type;
	protected List<String> messages;
	protected StringBuilder builder = null;
	
	public InputStreamConsumer(InputStream is, String type)
	{
		this.is = is;
		this.type = type;
	}
	
	public void run()
	{
		// The list is created only when run starts, so before that getMessages returns null and
		// hasMessages returns false.
		messages = new LinkedList<String>();
		try
		{
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			builder = new StringBuilder();
			// readLine drops line terminators. With type "err" and input "a\r\nb", the list
			// becomes ["err>a", "err>b"] and the buffer holds "a\nb\n".
			while ((line = br.readLine()) != null)
			{
				if (log.isDebugEnabled()) log.debug(type + ">" + line);
				messages.add(type + ">" + line);
				builder.append(line).append("\n");
			}
		}
		catch (IOException ioe)
		{
			// An IOException stops reading; lines read before it stay in the list and the buffer.
			log.error("Failed to get input stream", ioe);
		}
	}
	
	public List<String> getMessages()
	{
		return messages;
	}
	
	/**
	 * With withType the lines as kept, "type>line"; without it the lines alone. Null before run
	 * has started, as getMessages.
	 */
	public List<String> getMessages(boolean withType)
	{
		if (withType || messages == null)
			return messages;
		String prefix = type + ">";
		List<String> lines = new LinkedList<String>();
		for (String message : messages)
		{
			// run stores each line behind the same prefix, so with type "out" the entry "out>x"
			// comes back as "x".
			lines.add(message.startsWith(prefix) ? message.substring(prefix.length()) : message);
		}
		return lines;
	}
	
	public boolean hasMessages()
	{
		return messages != null && !messages.isEmpty();
	}
	
	public String getOuput()
	{
		// Returns "" rather than null while run has not yet created the buffer.
		return builder == null ? "" : builder.toString();
	}
}
