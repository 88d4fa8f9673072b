package zalmerio.flux.messaging.producers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/**
 * Asks a remote node for its data sync status, through the "fluxNodeStatus" handler.
 */
public class FluxNodeStatusMessageProducer extends ZalmerioMessageProducerHandler {

	public static final String HANDLER_KEY = "fluxNodeStatus";

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey(HANDLER_KEY);
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		if (response != null) {
			updateError(response);
		}
	}
}
