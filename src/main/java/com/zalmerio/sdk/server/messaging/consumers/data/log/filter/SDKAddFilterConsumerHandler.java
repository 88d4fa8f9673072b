/*
 * Converts a client-side filter collection into a server FilterCollection, registers it with the
 * browsing manager's filter manager, and returns the collection's id. Each client filter is
 * dispatched by its runtime type to a matching transform overload. Types with no overload yield
 * null and are dropped from the collection.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log.filter;

import com.zalmerio.sdk.client.log.filter.DateFilterClient;
import com.zalmerio.sdk.client.log.filter.FilterClient;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.log.filter.QueryFilterClient;
import com.zalmerio.sdk.client.log.filter.StringFilterClient;

import java.util.Date;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.messaging.consumers.data.log.filter.AddFilterConsumerHandler;

public class SDKAddFilterConsumerHandler extends AddFilterConsumerHandler {

	/**
	 * filterCol must be a FilterCollectionClient or null, and any other type throws
	 * ClassCastException. Null registers nothing and returns null.
	 */
	protected String addFilterCollection(LogBrowsingManager lbm,
			ZalmeRioMessage message, Object filterCol) {
		FilterCollectionClient filter = (FilterCollectionClient) filterCol;

		FilterCollection col = filter == null ? null : transform(lbm, filter);

		if (col != null) {
			lbm.getFilterManager().addFilterCollection(col);
			return col.getId();
		}

		return null;
	}

	protected FilterCollection transform(LogBrowsingManager lbm,
			FilterCollectionClient filterClient) {
		FilterCollection result = new FilterCollection();
		// An empty id is treated the same as a missing one and stored as null.
		result
				.setId(filterClient.getId() == null
						|| filterClient.getId().length() == 0 ? null
						: filterClient.getId());
		result.setName(filterClient.getName());
		result.setTransientFilter(filterClient.isTemp());
		FilterClient[] filters = filterClient.getFilters();
		// getFilters must not return null, since its length is read without a check.
		for (int i = 0; i < filters.length; i++) {
			FilterClient fc = filters[i];
			Filter filter = transform(lbm,fc);
			if (filter != null)
				result.addFilter(filter);
		}

		return result;
	}

	/**
	 * A null filter matches no instanceof test and returns null, so the caller skips it.
	 */
	protected Filter transform(LogBrowsingManager lbm,FilterClient filter) {
		if (filter instanceof StringFilterClient)
			return transform(lbm, (StringFilterClient) filter);
		if (filter instanceof DateFilterClient)
			return transform(lbm, (DateFilterClient) filter);
		if (filter instanceof QueryFilterClient)
			return transform(lbm, (QueryFilterClient) filter);

		return null;
	}

	protected Filter transform(LogBrowsingManager lbm,
			StringFilterClient filter) {
		StringFilter result = new StringFilter();
		// The search string becomes a single FilterField carrying the case and regex flags.
		FilterField field = new FilterField(filter.getSearchString(), filter
				.isCaseSensative(), filter.isRegExp());
		result.addField(field);
		result.setOperation(filter.getOperationType());
		return result;
	}

	protected Filter transform(LogBrowsingManager lbm, QueryFilterClient filter) {
		// Unlike the date overload, this one needs a non-null lbm, because its record mask is read
		// without a check.
		QueryFilter result = new QueryFilter(filter.getSearchString(), lbm
				.getRecordMask());
		return result;
	}

	protected Filter transform(LogBrowsingManager lbm, DateFilterClient filter) {
		DateFilter result = new DateFilter();
		// The min and max values are epoch milliseconds. SDKGetFilterConsumerHandler sends 0 for a
		// missing date, so such a date comes back here as Date(0) rather than null.
		result.setMinDate(new Date(filter.getMinDate()));
		result.setMaxDate(new Date(filter.getMaxDate()));
		// Indexing is only set when lbm is non-null.
		if (lbm != null)
			result.setIndexing(lbm.getRecordMask());
		return result;
	}
}
