/*
 * Receives messages through the log message handler base class; its messageArrived body is empty,
 * so no response is set.
 */
package zalmerio.eye.messaging.consumers.data.log.collection;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.consumers.data.log.LogMessageConsumerHandler;

public class AddLogCollectionMessageConsumerHandler extends LogMessageConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {
	}
	
}
