/*
 * Sets up the client side of file-based messaging by deriving incoming and outgoing subdirectories
 * from the messagesDirectory property. initilizeProperties creates each subdirectory or empties it
 * of leftover files, and reads an optional responseTimeout in milliseconds. connect and close
 * maintain the connected and prepare-connecting flags that each executer's polling loop checks.
 * Every executer it creates reads this client's directories, timeout and check interval, writing
 * requests into incoming and reading replies from outgoing.
 */
package zalmerio.eye.messaging.fs;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmerioFileSystemMessageClient extends ZalmeRioClientCommunication {

	protected Logger log = Logger.getLogger(getClass());
	
	protected File messagesDirectory = null;
	
	protected File incomingMessagesDirectory = null;

	protected File outgoingMessagesDirectory = null;
	
	protected boolean isConnected = false;
	
	/**
	 * Milliseconds an executer waits for a reply: 30 * 1000 is 30 seconds unless responseTimeout
	 * replaces it.
	 */
	protected long responseTimeOut = 30 * 1000;
	
	/**
	 * Milliseconds an executer sleeps between checks for a reply file.
	 */
	protected long checkMessageTime = 500l;
	
	/**
	 * True only while super.connect() runs, so executers keep polling during connection setup
	 * before isConnected is set.
	 */
	protected boolean prepareConnecting = false;
	
	public ZalmerioFileSystemMessageClient() {
		
	}
	
	public ZalmerioFileSystemMessageClient(Properties prop) {
		setProperties(prop);
	}
	
	@Override
	public void initilizeProperties() {
		super.initilizeProperties();
		
		// Without this property, messagesDirectory keeps any value given through
		// setMessagesDirectory, and no subdirectories are derived if that is null too.
		String msgDirectory = prop.getProperty("messagesDirectory");
		
		if (msgDirectory != null) {
			messagesDirectory = new File(msgDirectory);
		}
		
		if (messagesDirectory != null) {
			incomingMessagesDirectory = new File(messagesDirectory, "incoming");
			outgoingMessagesDirectory = new File(messagesDirectory, "outgoing");
			
			// An existing directory has every listed file deleted; a file that cannot be deleted
			// is skipped silently.
			if (!incomingMessagesDirectory.exists()) {
				incomingMessagesDirectory.mkdirs();
			}else {
				File[] files = incomingMessagesDirectory.listFiles();
				
				if (files != null) {
					for (int i=0; i < files.length ; i++) {
						try {
							files[i].delete();
						}catch(Exception e) {
							
						}
					}
				}
			}
			
			if (!outgoingMessagesDirectory.exists()) {
				outgoingMessagesDirectory.mkdirs();
			} else {
				File[] files = outgoingMessagesDirectory.listFiles();
				
				if (files != null) {
					for (int i=0; i < files.length; i++) {
						try {
							files[i].delete();
						}catch(Exception e) {
							
						}
					}
				}
			}		
		}
		
		String timeoutStr = prop.getProperty("responseTimeout");
		
		// A value that does not parse as a long, such as "30s", is ignored and the previous
		// timeout stays.
		if (timeoutStr != null && timeoutStr.length() > 0) {
			
			try {
				responseTimeOut = Long.parseLong(timeoutStr);
			}catch(Exception e) {
				
			}
		}
	}
	
	@Override
	public void connect() throws Exception {
		// The flag is reset in finally so a throwing super.connect() does not leave it set, and
		// isConnected becomes true only when connect returns normally.
		prepareConnecting = true;
		try {
			super.connect();
		}finally {
			prepareConnecting = false;
		}
		isConnected = true;
	}
	
	@Override
	public void close() {
		super.close();
		isConnected = false;
	}

	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
		// Each call returns a new executer bound to this client, and each executer tracks its own
		// pending message id.
		return new ZalmeRioFileSystemMessageExecuter(this);
	}

	public File getMessagesDirectory() {
		return messagesDirectory;
	}

	public void setMessagesDirectory(File messagesDirectory) {
		this.messagesDirectory = messagesDirectory;
	}

	protected File getIncomingMessagesDirectory() {
		return incomingMessagesDirectory;
	}

	protected void setIncomingMessagesDirectory(File incomingMessagesDirectory) {
		this.incomingMessagesDirectory = incomingMessagesDirectory;
	}

	protected File getOutgoingMessagesDirectory() {
		return outgoingMessagesDirectory;
	}

	protected void setOutgoingMessagesDirectory(File outgoingMessagesDirectory) {
		this.outgoingMessagesDirectory = outgoingMessagesDirectory;
	}

	protected boolean isConnected() {
		return isConnected;
	}

	protected void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	protected long getResponseTimeOut() {
		return responseTimeOut;
	}

	protected void setResponseTimeOut(long responseTimeOut) {
		this.responseTimeOut = responseTimeOut;
	}

	protected long getCheckMessageTime() {
		return checkMessageTime;
	}

	protected void setCheckMessageTime(long checkMessageTime) {
		this.checkMessageTime = checkMessageTime;
	}
	
	public boolean isPrepareConnecting() {
		return prepareConnecting;
	}
	
	public void setPrepareConnecting(boolean prepareConnecting) {
		this.prepareConnecting = prepareConnecting;
	}
	
}
