/*
 * Performs one forward window read on an SshFileHandler as a Runnable so it can run on another
 * thread. After run, the caller reads getNextResult, isError and isEOF.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SSHFileHandlerRunner implements Runnable {
	static Logger log = Logger.getLogger(SSHFileHandlerRunner.class);
	private SshFileHandler handler;

	private SshFileHandlerResult nextResult = null;

	private boolean isError = false;

	private boolean isEOF = false;

	public SSHFileHandlerRunner(SshFileHandler handler) {
		this.handler = handler;
	}

	/**
	 * Override method
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Each run clears the error flag, while the EOF flag, once set, stays set.
		isError = false;
		if (handler != null) {
			try {
				nextResult = handler.forwardOneWindow();
				if (nextResult != null) {
					// EOF means the result ends exactly at the handler's length; a null result
					// leaves the flag unchanged.
					if (nextResult.getEndPosition() == handler.getLength()) {
						isEOF = true;
					}
				}
			} catch (IOException e) {
				isError = true;
				log.error("Failed to get next window", e);
			}
		}
	}

	public SshFileHandlerResult getNextResult() {
		return nextResult;
	}

	public boolean isError() {
		return isError;
	}

	public boolean isEOF() {
		return isEOF;
	}

	public void dispose() {
		// After dispose, run does nothing because the handler is null.
		handler = null;
		nextResult = null;
	}

	public void clearError() {
		isError = false;
	}
}
