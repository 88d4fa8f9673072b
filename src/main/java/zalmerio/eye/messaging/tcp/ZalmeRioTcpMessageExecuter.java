/*
 * Moves ZalmeRioMessage objects over a ZalmerioTcpMessageClient by object reads and writes. With
 * no client, sends do nothing and receives return null.
 */
package zalmerio.eye.messaging.tcp;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmeRioTcpMessageExecuter extends ZalmeRioMessageExecuter {
	protected ZalmerioTcpMessageClient comm = null;
	protected static final Logger log = Logger
	.getLogger(ZalmeRioTcpMessageExecuter.class);
	public ZalmeRioTcpMessageExecuter(ZalmerioTcpMessageClient comm) {
		this.comm = comm;

	}

	public ZalmeRioTcpMessageExecuter() {

	}

	@Override
	public ZalmeRioMessage receiveMessage() {
		if (comm != null) {
			try {
				Object obj = comm.readObject();
				if (obj == null) {
					return null;
				} else if (obj instanceof ZalmeRioMessage) {
					return (ZalmeRioMessage) obj;
				} 
			} catch (Exception e) {
				// Errors are logged only while the client still reports a connection, so reads
				// that fail after a disconnect stay silent.
				if (comm.isConnected()) {
					log.error("Failed to recieve tcp message", e);
				}
			}
		}
		return null;
	}

	@Override
	public void sendMessage(ZalmeRioMessage msg) {
		try {
			if (comm != null && msg != null) {
				comm.writeObject(msg);
			}
		} catch (Exception e) {
			if (comm.isConnected()) {
				log.error("Failed to send tcp message "+msg, e);
			}
		}
	}

}
