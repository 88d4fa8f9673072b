/*
 * Builds a "serverMetrics" request carrying an optional host and a metrics value, sent under the
 * key "metricsAction". The reply is only passed to updateError, so no result is kept on this
 * object.
 */
package com.zalmerio.sdk.client.messaging.producers.admin;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKServerMetricsProducerHandler  extends MessageProducerHandler 
{
	protected String host  = null;
	protected String metrics = null;
	
	
	/**
	 * Only null is skipped here, so an empty host or metrics string is still sent.
	 */
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("serverMetrics");
		if(host != null)
			msg.setProperty("host", host);
		if(metrics != null)
			msg.setProperty("metricsAction", metrics);
		return msg;
	}
	
	protected void responseArrived(ZalmeRioMessage response)
	{
		updateError(response);			
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getMetrics() {
		return metrics;
	}

	public void setMetrics(String metrics) {
		this.metrics = metrics;
	}
	

	
}
