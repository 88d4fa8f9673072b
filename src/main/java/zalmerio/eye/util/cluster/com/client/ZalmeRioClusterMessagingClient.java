/*
 * Holds a client communication object and the message executer created from it. Set comm, call
 * init to create the executer, send messages through it, then call dispose to close comm.
 * isConnected is true only after init has created an executer without an exception.
 */
package zalmerio.eye.util.cluster.com.client;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmeRioClusterMessagingClient {

	protected ZalmeRioClientCommunication comm = null;
	protected ZalmeRioMessageExecuter executer = null;
	protected boolean isConnected = false;
	protected Logger log = Logger.getLogger(this.getClass());

	public ZalmeRioClusterMessagingClient() {
	}

	public void init() {
		// Cleared first, so a null comm or a failed creation leaves the client marked as not
		// connected.
		isConnected = false;
		if (comm != null) {
			try {
				executer = comm.createZalmeRioMessageExecuter();
				isConnected = true;
			} catch (Exception e) {
				log.error("Failed to connect zalmerio client communication", e);
			}
		}
	}

	public void dispose() {
		if (comm != null) {
			comm.close();
		}
		isConnected = false;
	}

	/**
	 * Sends only when both comm and executer are present, and does not check isConnected. Callers
	 * always get null, whatever the executer returns.
	 */
	public ZalmeRioMessage sendMessage(ZalmeRioMessage message) {
		if (comm != null && executer != null) {
			executer.sendMessage(message);
		}
		return null;
	}

	public ZalmeRioClientCommunication getComm() {
		return comm;
	}

	public void setComm(ZalmeRioClientCommunication comm) {
		this.comm = comm;
	}

	public ZalmeRioMessageExecuter getExecuter() {
		return executer;
	}

	public void setExecuter(ZalmeRioMessageExecuter executer) {
		this.executer = executer;
	}
}
