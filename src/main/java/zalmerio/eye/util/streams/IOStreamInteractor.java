package zalmerio.eye.util.streams;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import zalmerio.eye.util.InputStreamConsumer;

/**
 * 
 * Utility for interaction with output stream of an application. Has the ability to react on an expression
 * being sent to the output stream of an application. If the expression is found, writes a response
 * defined for that expression on the input of application.
 *  
 * 
 */
public class IOStreamInteractor {

	/**
	 * Quiet period in milliseconds before the current line is matched.
	 */
	public static final long timeToWait = 250;
	
	protected static final Logger log = Logger.getLogger(IOStreamInteractor.class);
	
	protected CharInputStreamConsumer charInputStreamConsumer;
	protected InputStreamConsumer errorStreamConsumer;
	protected OutputStreamProvider writer;	
	
	protected StreamInteractorFlow flow;
	
	protected InputStream in = null;
	protected InputStream err = null;
	protected OutputStream out = null;
	protected Thread thread;
	protected long bytes;
	protected boolean closeInput = true;
	protected boolean closeOutput = true;
	protected long lastRead;
	protected String currentLine;
	
	protected boolean cancel=false;
	
	
	public IOStreamInteractor(InputStream in, InputStream err, OutputStream out) {
		charInputStreamConsumer = new CharInputStreamConsumer(in, "INPUT");
		errorStreamConsumer = new InputStreamConsumer(err, "ERROR");
		writer = new OutputStreamProvider(out, "OUTPUT");
		this.in = in;
		this.err = err;
		this.out = out;
	}	
	
	public void run() {
		
		charInputStreamConsumer.start();
		errorStreamConsumer.start();

		// Busy loop with no sleep; it polls until the reader thread ends and flow must be set
		// before run is called.
		while (charInputStreamConsumer.isAlive()) {
			// Reacts only after 250 ms without a new character, so a prompt line is matched once
			// it stops changing.
			if ((System.currentTimeMillis() - charInputStreamConsumer.getLastRead()) > timeToWait) {
				// The current line is not cleared after a reply, so the same line is offered again
				// on each pass; InputFlow.used keeps each reply from being sent twice.
				String output = flow.getOutput(charInputStreamConsumer.getCurrentLine());				
				if (output != null) {
					writer.write(output);
				}
			}
		}
	}
	
	public StreamInteractorFlow getFlow() {
		return flow;
	}
	
	public void setFlow(StreamInteractorFlow flow) {
		this.flow = flow;
	}
}
