package zalmerio.eye.media.telsh.agent.comm.console;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageBuilder;
import zalmerio.config.Configuration;
import zalmerio.eye.media.telsh.agent.comm.ZalmeRioAgentMessageExecuter;

public abstract class ZalmeRioAgentMessageConsoleExecuter extends ZalmeRioAgentMessageExecuter {
	
	
	protected ZalmeRioAgentConsoleCommunication comm = null;
	protected boolean printDebugMessages = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.agent.debugMessages", true);
	
	public ZalmeRioAgentMessageConsoleExecuter() {
	
	}
	public ZalmeRioAgentMessageConsoleExecuter (ZalmeRioAgentConsoleCommunication comm) {
		this.setComm(comm);
	}
	public ZalmeRioAgentConsoleCommunication getComm() {
		return comm;
	}
	public void setComm(ZalmeRioAgentConsoleCommunication comm) {
		this.comm = comm;
	}
	
	
	/**
	 * Lines start with "server-msg:" and a message ends with "]MSG_END"; output of other kinds is
	 * ignored while nothing is buffered.
	 */
	protected ZalmeRioMessage receiveLine(String line, StringBuffer buffer) throws Exception {
		
		ZalmeRioMessage result = null;
		line = line.trim();
		
		if (line.startsWith("server-msg:")) {
			
			// Keeps the "msg:" part, so the builder gets the text from "msg:" on.
			line = line.substring("server-".length());
			if (line.endsWith("]MSG_END")) {
				result = ZalmeRioMessageBuilder.createMessageFromString(line);
			}
			else {
				// The start of a message that spans several lines is kept in the caller's buffer.
				buffer.append(line);
			}
			
		}
		else {
			
			// continuation of a message that spans several lines
			if (buffer.length() > 0)  {
				buffer.append(line);
			}

			if (buffer.length() > 0 && line.endsWith("]MSG_END")) {
				line = buffer.toString();
				// Only the local reference is replaced, so the caller's buffer still holds this
				// message text.
				buffer = new StringBuffer();
				result = ZalmeRioMessageBuilder.createMessageFromString(line);
			}
		}
		return result;
	}
	
	
	@Override
	public ZalmeRioMessage receiveMessage() {
		
		ZalmeRioMessage result = null;
		if (comm != null) {		
			// A new buffer on each call, so a partial message never carries over into the next
			// call.
			StringBuffer buffer = new StringBuffer();
			String line = null;
			
			try {
				// Null at end of stream or when a read fails.
				while (result == null && (line = comm.readLine()) !=null) {
					result = receiveLine(line, buffer);
				}
			
			}
			catch (Exception e) {
				log.error("Failed to receiveMessage",e);
			}
		}
		
		if (result != null && printDebugMessages && log.isDebugEnabled()) {
			log.debug("client arrived msg = " + result.getProperties() + " with data length " + (result.getData() == null ? "N/A" : String.valueOf(result.getData().toString().length())));
		}
		return result;
	}
	
	
	@Override
	public synchronized void sendMessage(ZalmeRioMessage msg) {
		
		if (comm != null) {
				
			try {
				
				if (msg != null) {
					
					if (printDebugMessages && log.isDebugEnabled()) {
						log.debug("server send msg = " + msg.getProperties() + " with data length " + (msg.getData() == null ? "N/A" : String.valueOf(msg.getData().toString().length())));
					}
				
					if (comm.getSessionId() != null) {
						msg.setSessionId(comm.getSessionId());
					}
				}
				
				// Falls back to 500 when the agent max message length is not set (-1 or 0).
				String line = ZalmeRioMessageBuilder.createMessageString(msg, true, comm.getAgentMaxMessageLength() > 0 ? comm.getAgentMaxMessageLength() : 500);
				if (line != null) {
					// The "client-" prefix matches the "server-" prefix used for incoming
					// messages.
					comm.writeLine("client-" + line);
				}
				
			}
			catch (Exception e) {
				log.error("Failed to send message " + (msg == null ? null : msg.getProperties()) , e);			
			}
		}
	}
}
