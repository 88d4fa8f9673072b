/*
 * Sends every filter collection of the browsing manager, each converted with the inherited
 * transform, as a List of FilterCollectionClient.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;

import java.util.ArrayList;
import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.FilterCollection;

public class SDKGetFiltersConsumerHandler extends SDKGetFilterConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {
		LogBrowsingManager lbm = getLBM(message, true);
		if (lbm == null)
			return;

		// Null entries in the manager's list are skipped, not sent as nulls.
		List list = lbm.getFilterManager().getFilterCollections();
		List result = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			FilterCollection col = (FilterCollection) list.get(i);
			if (col != null) {
				FilterCollectionClient filterClient = transform(col);
				if (filterClient != null)
					result.add(filterClient);
			}
		}

		// Unlike the single-collection handler, data is always set here, as an empty list when
		// there are no collections.
		responseMessage.setData(result);
	}
}
