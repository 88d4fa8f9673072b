/*
 * Passes forwarded log data from an incoming message to the listeners manager singleton, and
 * prints a notice to standard output when the message carries no payload.
 */
package zalmerio.eye.messaging.consumers.data.forwarding;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.forwarders.impl.zalmerio.ForwardedLogDataWrapper;
import zalmerio.eye.media.xpologlistener.ZalmerioListenersManager;
import zalmerio.eye.messaging.consumers.data.log.LogMessageConsumerHandler;

public class ZalmerioDataForwarderConsumerHandler extends LogMessageConsumerHandler {

	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		
		// A payload of any other type throws ClassCastException here, before the null check is
		// reached.
		ForwardedLogDataWrapper forwardedLogDataWrapper = (ForwardedLogDataWrapper)message.getData();
		if(forwardedLogDataWrapper != null){
			ZalmerioListenersManager.getInstance().message(forwardedLogDataWrapper);
		}else{
			System.out.println("No data packets wrapper");
		}
	}
}
