/*
 * Serves the other side of file-based messaging by reading request files from the incoming
 * subdirectory and writing replies into the outgoing one, the same layout the client uses.
 * setMessagesDirectory must be followed by init before getNextMessage, which reads the incoming
 * directory's modification time. getNextMessage hands out queued messages first and rescans
 * incoming only when the queue is empty and that time has changed; each .ser file it reads is
 * deleted. replayMessage writes a reply under the message id so the client's executer can find it.
 */
package zalmerio.eye.messaging.fs;

import java.io.File;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.util.FileUtil;

public class ZalmerioFileSystemMessageServer {
	

	/**
	 * Queue entry pairing a deserialized message with its file and that file's modification time.
	 */
	static class FSMessageInfo {
		long fileTime = -1l;
		File file = null;
		ZalmeRioMessage message = null;
	}
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected File messagesDirectory = null;
	
	protected File incomingMessagesDirectory = null;
	
	protected File outgoingMessagesDirectory = null;
	
	/**
	 * -1 never equals a real lastModified value, so the first call after init always scans.
	 */
	protected long lastIncomgingChanged = -1l;
	
	protected LinkedList messagesList = new LinkedList();
	
	

	public void init() {
		if (messagesDirectory != null) {
			incomingMessagesDirectory = new File(messagesDirectory, "incoming");
			outgoingMessagesDirectory = new File(messagesDirectory, "outgoing");
			lastIncomgingChanged = -1l;
		}
	}


	public void dispose() {
		
	}
	
	public File getMessagesDirectory() {
		return messagesDirectory;
	}

	public void setMessagesDirectory(File messagesDirectory) {
		this.messagesDirectory = messagesDirectory;
	}
	
	protected ZalmeRioMessage getFirstMessage() {
		if (messagesList.isEmpty()) {
			return null;
		}
		FSMessageInfo info  = (FSMessageInfo) messagesList.removeFirst();
		if (info != null) {
			return info.message;
		}
		return null;
	}
	
	public synchronized ZalmeRioMessage getNextMessage() throws Exception {
		if (!messagesList.isEmpty()) {
			return getFirstMessage();
		}
		
		long modified = incomingMessagesDirectory.lastModified();
		// Listing is skipped while the directory's modification time equals the last one seen.
		if (modified != lastIncomgingChanged) {
			lastIncomgingChanged = modified;
			File[] files = incomingMessagesDirectory.listFiles();
			if (files != null && files.length > 0) {
				FSMessageInfo[] arr = new FSMessageInfo[files.length];
				for (int i=0; i <files.length; i++) {
					// Non-.ser files and files that fail to read leave null slots, which the copy
					// loop below drops; queue order follows listFiles order.
					if (files[i].getName().endsWith(".ser")) {
						FSMessageInfo info = getMessageInfo(files[i]);
						arr[i] = info;
					}
				}
				
				if (arr.length > 1) {
					
				}
				
				for (int i=0; i <arr.length; i++) {
					if (arr[i] != null) {
						messagesList.add(arr[i]);
					}
				}
			}
		}
		
		return getFirstMessage();
	}
	
	public synchronized void replayMessage(ZalmeRioMessage message) throws Exception {
		if (message != null && outgoingMessagesDirectory != null) {
			// Named after the message id, which is the file name the client executer polls for;
			// write errors are only logged.
			File out = new File(outgoingMessagesDirectory, message.getMessageId() + ".ser");
			try {
				FileUtil.writeToSerializedFile(out.getAbsolutePath(), message, false);
			}catch(Exception e) {
				log.error("Failed to write outgoing message to file " + out , e);
			}
		}
	}
	
	/**
	 * Returns null when the file cannot be read or holds null; the file is deleted in every case,
	 * so each request is consumed once.
	 */
	protected FSMessageInfo getMessageInfo(File file ) {
		try {
			ZalmeRioMessage message = (ZalmeRioMessage) FileUtil.readFromSerializedFile(file.getAbsolutePath());
			if (message != null) {
				FSMessageInfo result = new FSMessageInfo();
				result.file = file;
				result.message = message;
				result.fileTime = file.lastModified();
				return result;
			}
		}catch(Exception e) {
			log.error("Failed to read from serialize file " + file , e );
		}finally {
			try {
				file.delete();
			}catch(Exception e) {
				log.error("Failed to delete file " + file , e);				
			}
		}
		
		return null;
		
	}
	

}
