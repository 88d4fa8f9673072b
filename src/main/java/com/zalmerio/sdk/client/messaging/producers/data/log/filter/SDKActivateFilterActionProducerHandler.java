/*
 * Sends the "activateFilter" command and adds the filter id by extending updateMessage, which the
 * inherited getRequest calls after setting the key. The reply is handled by the parent, which only
 * records an error.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log.filter;

import com.zalmerio.sdk.client.messaging.producers.data.log.SDKCommandLogProducerHandler;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKActivateFilterActionProducerHandler extends SDKCommandLogProducerHandler{

	protected String filterId;
	public SDKActivateFilterActionProducerHandler( String logId, String logSesId,String filterId) {
		super(logId,logSesId,"activateFilter");
		setFilterId(filterId);
	}
	
	@Override
	protected void updateMessage(ZalmeRioMessage msg) {
		super.updateMessage(msg);
		// Runs after the base properties are set, so both log ids and the filter id travel in one
		// message.
		msg.setProperty("filterId", filterId);
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

}
