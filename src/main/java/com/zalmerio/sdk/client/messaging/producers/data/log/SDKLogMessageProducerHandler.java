/*
 * Holds the log id and log session id given at construction. updateMessage writes them into a
 * request, and subclasses call it from getRequest and may extend it.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public abstract class SDKLogMessageProducerHandler extends MessageProducerHandler {

	protected String logSesId;
	protected String logId;
	
	public SDKLogMessageProducerHandler(String logId, String logSesId) {
		this.logId=logId;
		this.logSesId=logSesId;
	}

	protected void updateMessage(ZalmeRioMessage msg) {
		msg.setProperty("logId",logId);
		msg.setProperty("logSessionId",logSesId);
	}

}
