/*
 * Maps each log id to the QueryFilter for that log and holds an error behavior that takes priority
 * over the map. The map is created on the first add, so an info with no filters returns null for
 * every log id.
 */
package zalmerio.eye.data.dataflow.impl.filters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.filters.QueryFilter;

public class DataFlowQueryFilterInfo implements Serializable{

	private static final long serialVersionUID = 129460089673190123L;
	
	public enum QueryErrorBehavior {
		AcceptALl,AcceptNone,Default
	}

	//Map of query filter by log id
	protected transient Map<String,QueryFilter> logIdToQueryFilter = null;
	/**
	 * Default matches neither isAcceptNone nor isAcceptAll, so callers fall through to the per-log
	 * lookup. Both fields are transient, so Java serialization writes neither of them.
	 */
	protected transient QueryErrorBehavior errorBehavior = QueryErrorBehavior.Default;
	
	public QueryFilter getQueryFilter(String logId) {
		if (logId == null || logIdToQueryFilter == null) {
			return null;
		}
		return logIdToQueryFilter.get(logId);
	}

	public void addQueryFilterToLogId(String logId, QueryFilter queryFilter) {
		// A null log id or filter is dropped, not stored, so a lookup for that log still returns
		// null.
		if (logId == null || queryFilter == null) {
			return;
		}
		if (logIdToQueryFilter == null) {
			logIdToQueryFilter = new HashMap<>();
		}
		logIdToQueryFilter.put(logId, queryFilter);
	}

	public boolean isAcceptNone() {
		return errorBehavior == QueryErrorBehavior.AcceptNone;
	}

	public boolean isAcceptAll() {
		return errorBehavior == QueryErrorBehavior.AcceptALl;
	}

	public void setErrorBehavior(QueryErrorBehavior errorBehavior) {
		this.errorBehavior = errorBehavior;
	}
}
