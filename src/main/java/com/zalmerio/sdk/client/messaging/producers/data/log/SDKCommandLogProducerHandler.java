/*
 * Sends a log command whose handler key is chosen by the caller, tagged with the log id and
 * session id from the base class. On reply it only records any error through updateError.
 * Subclasses fix the key and may add properties by overriding updateMessage.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKCommandLogProducerHandler extends SDKLogMessageProducerHandler {

	
	protected String handlerKey;

	public SDKCommandLogProducerHandler(String logId, String logSesId, String handlerKey) {
		super(logId, logSesId);
		setHandkerKey(handlerKey);
	}

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg=new ZalmeRioMessage();
		msg.setHandlerKey(handlerKey);
		// updateMessage runs after the key is set, so subclass overrides add their properties to
		// this same message.
		updateMessage(msg);
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}

	public String getHandkerKey() {
		return handlerKey;
	}

	public void setHandkerKey(String handlerKey) {
		this.handlerKey = handlerKey;
	}


	

}
