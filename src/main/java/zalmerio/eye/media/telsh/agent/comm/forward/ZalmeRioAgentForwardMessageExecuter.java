package zalmerio.eye.media.telsh.agent.comm.forward;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.telsh.agent.comm.ZalmeRioAgentMessageExecuter;

/**
 * ZalmeRio message executer used by forwarding agent
 */
public class ZalmeRioAgentForwardMessageExecuter extends ZalmeRioAgentMessageExecuter {

	protected ZalmeRioAgentForwardCommunication comm = null;
	
	/**
	 * Empty constructor
	 */
	public ZalmeRioAgentForwardMessageExecuter() {
		
	}
	
	/**
	 * The communication is kept for later use; this executer neither sends nor receives on its
	 * own.
	 */
	public ZalmeRioAgentForwardMessageExecuter(ZalmeRioAgentForwardCommunication comm) {
		this.comm = comm;
	}
	
	/**
	 * Always null, so callers must handle a missing incoming message.
	 */
	@Override
	public ZalmeRioMessage receiveMessage() {
		//incoming messages are not received
		return null;
	}

	/**
	 * Sending is a no-op; messages passed here are dropped.
	 */
	@Override
	public void sendMessage(ZalmeRioMessage msg) {
		//messages are not sent
		return;
	}

	/**
	 * @return the comm
	 */
	public ZalmeRioAgentForwardCommunication getComm() {
		return comm;
	}

	/**
	 * @param comm the comm to set
	 */
	public void setComm(ZalmeRioAgentForwardCommunication comm) {
		this.comm = comm;
	}

}
