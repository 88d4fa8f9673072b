/*
 * Delivers messages in-process rather than over a network. sendMessage stamps the session id, asks
 * the ZalmeRioMessageManager singleton for a handler, runs it and stores its response in a field
 * that receiveMessage returns, so each send must be followed by its receive.
 */
package zalmerio.eye.messaging.server.app;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;

public class AppZalmeRioMessageExecuter extends ZalmeRioMessageExecuter {
	protected ZalmeRioMessage response;
	protected String sessId;

	public AppZalmeRioMessageExecuter(String sessId) {
		super();
		this.sessId = sessId;
	}

	@Override
	public void sendMessage(ZalmeRioMessage msg) {
		if (msg != null) {

			if (sessId != null) {
				msg.setSessionId(sessId);
			}
			MessageConsumerHandler handler = ZalmeRioMessageManager
					.getInstance().createMessageHandler(msg);
			// With a null message or no handler, response keeps whatever the previous call left
			// there.
			if (handler != null) {

				try {
					handler.messageArrived(msg);
					response = handler.getResponse();
				} catch (Exception e) {
					// A throwing handler still yields a reply: a message whose error property
					// describes the failure.
					ZalmeRioMessage message = new ZalmeRioMessage();
					message.setProperty("error",
							"Handler failed to prepare the response");
					handler.setResponse(message);
					response = handler.getResponse();
				}
			}
		}
	}

	@Override
	public ZalmeRioMessage receiveMessage() {
		return response;
	}

}
