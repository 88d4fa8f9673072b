/*
 * Runs one file-system worker. On init it opens a message server over the queue directory and
 * creates a ZalmeRioJobThreadsUtilization whose runnables come from createNewRunnable. Each
 * runnable calls getNextMessage repeatedly to take a message, pass it to the handler that
 * ZalmeRioMessageManager creates for it, and write the handler's response back through
 * replayMessage. Calls must come in the order init, start, dispose. Without a queue directory no
 * message server or threads are created, so start only starts the base server and getNextMessage
 * always returns false. The isCancel flag, cleared by init and raised by dispose, is what the
 * runnables poll to stop.
 */
package zalmerio.eye.jobs.workers.com.server.impl;

import java.io.File;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;
import zalmerio.eye.messaging.fs.ZalmerioFileSystemMessageServer;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;

public class ZalmeRioJobFSServer extends zalmerio.eye.jobs.workers.com.server.ZalmeRioJobWorkerServer
		implements ZalmeRioJobRunnableFactory {
	protected File fSQueueDir = null;
	protected ZalmerioFileSystemMessageServer messagingServer = null;
	protected ZalmeRioJobThreadsUtilization threadsUtilization = null;

	protected File getFSQueueDir() {
		return fSQueueDir;
	}

	protected void setFSQueueDir(File queueDir) {
		fSQueueDir = queueDir;
	}

	protected ZalmerioFileSystemMessageServer getMessagingServer() {
		return messagingServer;
	}

	protected void setMessagingServer(ZalmerioFileSystemMessageServer messagingServer) {
		this.messagingServer = messagingServer;
	}

	public void init() {
		// The flag is cleared first so that a server disposed earlier can be initialised again and
		// its runnables will keep polling.
		isCancel = false;

		super.init();

		if (fSQueueDir != null) {
			messagingServer = new ZalmerioFileSystemMessageServer();
			messagingServer.setMessagesDirectory(fSQueueDir);
			messagingServer.init();

			// Passes this object as the runnable factory, so the threads this utilization starts
			// each run a ZalmeRioJobFSServerRunnable built by createNewRunnable.
			threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobFSServer", this, 1, 1);
			threadsUtilization.init();
		}
	}

	public void start() {
		super.start();
		if (threadsUtilization != null) {
			threadsUtilization.start();
		}
	}

	public void dispose() {
		// Raising the cancel flag first makes the runnable loops exit and makes getNextMessage
		// return false before the threads and then the message server are disposed.
		isCancel = true;
		super.dispose();
		if (threadsUtilization != null) {
			threadsUtilization.dispose();
		}
		if (messagingServer != null) {
			messagingServer.dispose();
		}
	}

	/**
	 * Synchronized so that concurrent runnables take and answer one message at a time. Returns
	 * true whenever a message was taken, even if no handler exists or the reply fails, so the
	 * caller sleeps only when the queue was empty. Every exception is logged and none is thrown.
	 */
	public synchronized boolean getNextMessage() {
		boolean result = false;
		if (messagingServer != null && !isCancel) {
			try {
				ZalmeRioMessage message = messagingServer.getNextMessage();

				if (message != null) {
					result = true;
					ZalmeRioMessage response = null;
					MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(message);
					if (handler != null) {
						try {
							handler.messageArrived(message);
							response = handler.getResponse();
						} catch (Exception e) {
							log.error("Handler failed to process message " + message, e);
							// The error message is set on the handler and used as the local
							// response, so the requester gets a reply.
							ZalmeRioMessage msg = new ZalmeRioMessage();
							msg.setProperty("error", "Handler failed to prepare the response");
							handler.setResponse(msg);
							response = msg;
						}
					}

					if (response != null) {
						try {
							// The reply carries the request's message id so the requester can
							// match it to what it sent.
							response.setMessageId(message.getMessageId());
							replayMessage(response);
						} catch (Exception e) {
							log.error("Failed to replay message " + response, e);
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to get next message in File system server in qeueue dir " + fSQueueDir, e);
			}
		}
		return result;
	}

	public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
		return new ZalmeRioJobFSServerRunnable(this);
	}

	public void replayMessage(ZalmeRioMessage message) throws Exception {
		if (messagingServer != null) {
			messagingServer.replayMessage(message);
		}
	}
}
