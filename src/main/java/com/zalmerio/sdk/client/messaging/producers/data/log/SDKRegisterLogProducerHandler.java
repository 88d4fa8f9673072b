/*
 * Registers a log by sending the key "registerLog" plus the log and session ids. Only the reply's
 * error is recorded, through updateError; nothing else in the reply is read.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKRegisterLogProducerHandler extends SDKLogMessageProducerHandler {


	
	public SDKRegisterLogProducerHandler(String logId, String logSesId) {
		super(logId, logSesId);
	}

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg=new ZalmeRioMessage();
		msg.setHandlerKey("registerLog");
		updateMessage(msg);
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}

	
	
}
