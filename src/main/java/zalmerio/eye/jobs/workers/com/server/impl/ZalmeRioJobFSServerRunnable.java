/*
 * Polling loop run on the file-system server's threads. It asks the server for the next message
 * until the server is cancelled or the thread is interrupted, sleeping 100 ms after each empty
 * poll. Any other exception is logged and the loop goes on.
 */
package zalmerio.eye.jobs.workers.com.server.impl;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobFSServerRunnable implements ZalmeRioThreadsUtilzationRunnable {
	protected Logger log = Logger.getLogger(getClass());

	protected ZalmeRioJobFSServer server = null;

	public ZalmeRioJobFSServerRunnable(ZalmeRioJobFSServer server) {
		this.server = server;
	}

	public void run() {
		if (server == null) {
			return;
		}
		while (true) {
			if (server.isCancel()) {
				break;
			}
			try {
				boolean nextMessage = server.getNextMessage();
				if (!nextMessage) {
					Thread.sleep(100);
				}

			} catch (InterruptedException ie) {
				break;
			} catch (Exception e) {
				log.error("Failed to ge next server message", e);
			}
		}
	}

	public void dispose() {
	}
}
