/*
 * Sends the "saveLog" command for a log and session, reusing the inherited request building and
 * error capture unchanged.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

public class SDKSaveLogProducerHandler extends SDKCommandLogProducerHandler {

	public SDKSaveLogProducerHandler(String logId, String logSesId) {
		super(logId, logSesId, "saveLog");
	}

	
	
}
