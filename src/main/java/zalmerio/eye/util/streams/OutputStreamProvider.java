/*
 * Writes strings to a wrapped output stream, which IOStreamInteractor uses to send replies to an
 * application's input.
 */
package zalmerio.eye.util.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class OutputStreamProvider {

	protected static Logger log = Logger.getLogger(OutputStreamProvider.class);
	
	OutputStream os;
	String type;
	List messages;
	
	public OutputStreamProvider(OutputStream os, String type) {
		this.os = os;
		this.type = type;
	}
	
	public void write(String line) {
		
		messages = new LinkedList();
		
		// Each call wraps the stream in a new writer using the default charset and flushes it, so
		// the text reaches the stream at once; an IOException is printed, not thrown.
		OutputStreamWriter osw = new OutputStreamWriter( os );
		
	    try {
	    	osw.write( line );
			osw.flush();
		} catch (IOException e) {
			
			e.printStackTrace();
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
}
