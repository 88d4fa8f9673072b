/*
 * Sends the "unregisterLog" command for a log and session, reusing the inherited request building
 * and error capture unchanged.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

public class SDKUnRegisterLogProducerHandler extends SDKCommandLogProducerHandler {

	public SDKUnRegisterLogProducerHandler(String logId, String logSesId) {
		super(logId, logSesId, "unregisterLog");
	}

	
	
}
