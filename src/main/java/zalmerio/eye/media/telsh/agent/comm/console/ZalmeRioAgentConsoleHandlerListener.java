package zalmerio.eye.media.telsh.agent.comm.console;

import com.sshtools.ssh.SshIOException;

import java.io.BufferedReader;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.BlockingQueue;

/**
 * Copies lines from the agent stream into the queue until the stream ends or a read fails.
 */
class ZalmeRioAgentConsoleHandlerListener  implements Runnable {
	
	/**
	 * Logger
	 */
	protected Logger log = Logger.getLogger(getClass());
	protected boolean debugLines = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.agent.debugInputLines" , false);
	
	BufferedReader reader;
	boolean isStopped = false;
	BlockingQueue listenerQueue = null;
	public ZalmeRioAgentConsoleHandlerListener(BlockingQueue listenerQueue,BufferedReader reader) {
		this.reader = reader;
		this.listenerQueue = listenerQueue;
	}

	@Override
	public void run() {
		
		// After the stream ends, this loop tries readLine again until dispose is called or an
		// error occurs.
		while (!isStopped) {
			try {
				
				String line = null;
				while ((line = reader.readLine()) !=null) {
					
					if (debugLines && log.isDebugEnabled()) {
						log.debug(line);
					}
					
					listenerQueue.push(line);
				}	
				
			}
			catch (Throwable e) {
				// an interrupted read is the normal way the listener is stopped, so it is not logged
				if (!(e instanceof SshIOException) || e.getMessage() == null || !e.getMessage().contains("The thread was interrupted")) {
					log.error("Failed to read from agent input stream", e);
				}
				isStopped = true;
				break;
			}
			
		}

	}

	public void dispose() {
		isStopped = true;
	}
}
