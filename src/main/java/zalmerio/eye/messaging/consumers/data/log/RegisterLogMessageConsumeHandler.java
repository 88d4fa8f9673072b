/*
 * Registers the requested log's browsing manager in the message session through getLBM, leaving
 * any error in the response.
 */
package zalmerio.eye.messaging.consumers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;

public class RegisterLogMessageConsumeHandler extends LogMessageConsumerHandler{

	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		getLBM(message, true);
	}
}
