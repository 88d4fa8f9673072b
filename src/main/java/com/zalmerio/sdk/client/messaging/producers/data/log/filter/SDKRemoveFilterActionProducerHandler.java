/*
 * Sends the "removeFilter" command for one filter, adding its id through updateMessage in the same
 * way as the activate handler. The reply only feeds the parent's error capture.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log.filter;

import com.zalmerio.sdk.client.messaging.producers.data.log.SDKCommandLogProducerHandler;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKRemoveFilterActionProducerHandler extends SDKCommandLogProducerHandler {

	protected String filterId;
	public SDKRemoveFilterActionProducerHandler( String logId, String logSesId,String filterId) {
		super(logId,logSesId,"removeFilter");
		setFilterId(filterId);
	}
	
	@Override
	protected void updateMessage(ZalmeRioMessage msg) {
		super.updateMessage(msg);
		// Placed after the super call so the log and session ids are present alongside the filter
		// id.
		msg.setProperty("filterId", filterId);
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

}
