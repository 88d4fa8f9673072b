/*
 * Fetches one filter by id. The request carries the key "sdk.getFilter", the log ids and a
 * filterId property. After any error is recorded, the reply's data is stored as a
 * FilterCollectionClient; getFilter returns null until then, or when the reply has no data.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKLogMessageProducerHandler;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKGetFilterProducerHandler extends SDKLogMessageProducerHandler {

	protected FilterCollectionClient filter;
	protected String filterId;
	public SDKGetFilterProducerHandler(String logId, String logSesId,String filterId) {
		super(logId, logSesId);
		setFilterId(filterId);
	}

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg=new ZalmeRioMessage();
		msg.setHandlerKey("sdk.getFilter");
		updateMessage(msg);
		msg.setProperty("filterId", filterId);
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
		// Replaces any filter set earlier through setFilter, even with null; other data types
		// throw ClassCastException.
		this.filter=(FilterCollectionClient)response.getData();
	}

	public FilterCollectionClient getFilter() {
		return filter;
	}

	public void setFilter(FilterCollectionClient filter) {
		this.filter = filter;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	
}
