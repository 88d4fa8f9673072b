/*
 * Lists the filters of a log by sending "sdk.getFilters" with only the log ids. It records any
 * error and converts the reply's List into a FilterCollectionClient array.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKLogMessageProducerHandler;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKGetFiltersProducerHandler extends SDKLogMessageProducerHandler {

	
	protected FilterCollectionClient[] filters;
	public SDKGetFiltersProducerHandler(String logId, String logSesId) {
		super(logId, logSesId);
	}

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg=new ZalmeRioMessage();
		msg.setHandlerKey("sdk.getFilters");
		updateMessage(msg);
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
		List list=(List)response.getData();
		// A null list keeps filters at its previous value, which is null before any reply; an
		// empty list yields an empty array.
		if(list!=null)
			this.filters=(FilterCollectionClient[])list.toArray(new FilterCollectionClient[list.size()]);
	}

	public FilterCollectionClient[] getFilters() {
		return filters;
	}
	

	
}
