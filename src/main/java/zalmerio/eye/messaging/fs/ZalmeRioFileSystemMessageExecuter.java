/*
 * Carries one request-reply exchange over the file system for a ZalmerioFileSystemMessageClient.
 * sendMessage serializes the message into the client's incoming directory under its message id and
 * remembers that id. receiveMessage then polls the client's outgoing directory for a file with the
 * same id, reads it and deletes it. A reply can therefore come back only after a successful
 * sendMessage on the same executer.
 */
package zalmerio.eye.messaging.fs;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.util.FileUtil;

public class ZalmeRioFileSystemMessageExecuter extends ZalmeRioMessageExecuter {
	
	protected Logger log = Logger.getLogger(getClass()); 
	
	protected ZalmerioFileSystemMessageClient comm = null;
	
	protected String messageId = null;

	public ZalmeRioFileSystemMessageExecuter(ZalmerioFileSystemMessageClient comm) {
		this.comm = comm;
	}

	@Override
	public ZalmeRioMessage receiveMessage() {
		ZalmeRioMessage result = null;
		// Without a remembered id, because nothing was sent or the send failed, there is nothing
		// to wait for and null is returned.
		if (comm != null && messageId != null) {
			try {
				File outgoingDir = comm.getOutgoingMessagesDirectory();
				File messageFile = new File(outgoingDir, messageId + ".ser").getAbsoluteFile();
				long startTime = System.currentTimeMillis();
				// poll for the response file until it appears, the timeout passes or the connection closes
				while (comm.isConnected() || comm.isPrepareConnecting()) {
					if (messageFile.exists()) {
						try {
							result = (ZalmeRioMessage) FileUtil.readFromSerializedFile(messageFile.getAbsolutePath());
						}catch(Exception e) {
							log.error("Failed to read from serialiaze message " + messageFile , e);
							return result;
						}finally {
							// The reply file is deleted whether or not it could be read, so a bad
							// file is not read again.
							messageFile.delete();
						}
						return result;
					}
					// With the default 30000 ms timeout and 500 ms check interval, the file is
					// checked about sixty times before null is returned.
					if ((System.currentTimeMillis() - startTime) > comm.getResponseTimeOut()) {
						return result;
					}
					Thread.sleep(comm.getCheckMessageTime());	
				}
				return result;
			}catch (InterruptedException e) {
				
			}catch(Exception e) {
				log.error("Failed to recieve message " + messageId , e);
			}
		}
		return result;
	}

	@Override
	public void sendMessage(ZalmeRioMessage msg) {
		// Cleared first so a failed write leaves no stale id for receiveMessage to wait on.
		messageId = null;
		if (comm != null && msg != null) {
			File incoming = comm.getIncomingMessagesDirectory();
			if (incoming != null) {
				File out = new File(incoming, msg.getMessageId() + ".ser");
				try {
					FileUtil.writeToSerializedFile(out.getAbsolutePath(), msg, false);
					messageId = msg.getMessageId();
				}catch(Exception e) {
					log.error("Failed to send message to file " + out , e );
				}
			}
		}

	}

}
