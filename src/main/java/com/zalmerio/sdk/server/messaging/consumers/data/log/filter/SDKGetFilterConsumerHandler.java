/*
 * Looks up one filter collection by the message's "filterId" property and sends it back in client
 * form, converting each filter by its runtime type. This is the reverse mapping of
 * SDKAddFilterConsumerHandler. SDKGetFiltersConsumerHandler reuses these transforms for all
 * collections.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.DateFilterClient;
import com.zalmerio.sdk.client.log.filter.FilterClient;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.log.filter.QueryFilterClient;
import com.zalmerio.sdk.client.log.filter.StringFilterClient;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.messaging.consumers.data.log.filter.GetFilterConsumerHandler;

public class SDKGetFilterConsumerHandler extends GetFilterConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {
		LogBrowsingManager lbm = getLBM(message, true);
		String filterId = message.getPropertyStr("filterId", null);
		// With no browsing manager the handler returns before looking anything up, leaving the
		// response without data.
		if (lbm == null)
			return;
		// A missing filterId is looked up as the empty string instead of null.
		if (filterId == null)
			filterId = "";
		FilterCollection col = lbm.getFilterManager()
				.getFilterCollectionById(filterId);
		if (col != null) {
			responseMessage.setData(transform(col));
		}
	}

	/**
	 * Only id, name and the convertible filters are copied. The collection's transient flag is not
	 * set on the client object, and filters of unknown types are left out.
	 */
	protected FilterCollectionClient transform(FilterCollection col) {
		FilterCollectionClient result = new FilterCollectionClient();
		result.setId(col.getId());
		result.setName(col.getName());

		List list = col.getFilters();
		for (int i = 0; i < list.size(); i++) {
			Filter filter = (Filter) list.get(i);
			FilterClient filterClient = transform(filter);
			if (filterClient != null)
				result.addFilter(filterClient);
		}
		return result;
	}

	protected FilterClient transform(Filter filter) {
		if (filter instanceof StringFilter)
			return transform((StringFilter) filter);
		if (filter instanceof DateFilter)
			return transform((DateFilter) filter);
		if (filter instanceof QueryFilter)
			return transform((QueryFilter) filter);

		return null;
	}

	protected FilterClient transform(StringFilter filter) {
		StringFilterClient result = new StringFilterClient();
		// Filter ids are always sent as the empty string, and getName supplies the type.
		result.setId("");

		result.setType(filter.getName());
		result.setSearchString(filter.getValue());
		result.setRegExp(filter.isRegExp());
		result.setCaseSensative(filter.isCaseSensitive());
		result.setOperationType(filter.getOperation());
		return result;
	}

	protected FilterClient transform(DateFilter filter) {
		DateFilterClient result = new DateFilterClient();
		// updateMinTime is called before the min date is read, so the value sent is the one after
		// that update.
		filter.updateMinTime();
		result.setId("");
		result.setType(filter.getName());
		// A null date is sent as 0, which the add handler turns back into Date(0).
		result.setMinDate(filter.getMinDate() == null ? 0 : filter.getMinDate()
				.getTime());
		result.setMaxDate(filter.getMaxDate() == null ? 0 : filter.getMaxDate()
				.getTime());
		return result;
	}

	protected FilterClient transform(QueryFilter filter) {
		QueryFilterClient result = new QueryFilterClient();
		result.setId("");
		result.setType(filter.getName());
		result.setSearchString(filter.getQuery());
		return result;
	}
}
