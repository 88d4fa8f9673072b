/*
 * Sends a client-side filter collection as the message data under "sdk.addFilter". When the
 * reply's data is a String, it is written back into that same filter object as its id, so the
 * caller's filter is updated in place.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKLogMessageProducerHandler;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKAddFilterProducerHandler extends SDKLogMessageProducerHandler {

	
	protected FilterCollectionClient filter;
	public SDKAddFilterProducerHandler(String logId, String logSesId,FilterCollectionClient filter) {
		super(logId, logSesId);
		setFilter(filter);
	}

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg=new ZalmeRioMessage();
		msg.setHandlerKey("sdk.addFilter");
		updateMessage(msg);
		// The held filter object itself becomes the request payload.
		msg.setData(filter);
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
		// Non-String data throws ClassCastException; null data leaves the filter's current id
		// untouched.
		String filterId=(String)response.getData();
		if(filterId!=null)
			this.filter.setId(filterId);
	}

	public FilterCollectionClient getFilter() {
		return filter;
	}

	public void setFilter(FilterCollectionClient filter) {
		this.filter = filter;
	}

	
}
