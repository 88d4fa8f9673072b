/*
 * Sends an "updateDataConsumerConf" request whose includeStyles property is the constructor's flag
 * as "true" or "false"; nothing is read from the reply.
 */
package zalmerio.eye.messaging.producers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class UpdateDataConsumerConfProducerHandler extends ZalmerioMessageProducerHandler {

	/**
	 * Fixed at construction, since no setter is offered.
	 */
	private boolean includeStyles;
	
	public UpdateDataConsumerConfProducerHandler(boolean includeStyles){
		this.includeStyles=includeStyles;
	}
	protected ZalmeRioMessage getRequest(){
		ZalmeRioMessage msg= new ZalmeRioMessage();
		msg.setHandlerKey("updateDataConsumerConf");
		msg.setProperty("includeStyles", String.valueOf(includeStyles));
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response){

	}

}
