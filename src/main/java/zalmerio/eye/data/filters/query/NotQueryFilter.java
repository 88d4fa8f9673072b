/*
 * Negates an inner query filter: record acceptance, search terms and per-source query strings are
 * inverted, and column indexes and updates pass straight through to the inner filter.
 */
package zalmerio.eye.data.filters.query;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.util.search.SearchTerm;

public class NotQueryFilter extends AbstractQueryFilter {
	private static final long serialVersionUID = -920263002049178340L;
	protected AbstractQueryFilter filter = null;

	public NotQueryFilter() {
	}

	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm result = null;
		if (filter != null) {
			result = filter.getFilterEntriesAsSearchTerm();
			if (result != null) {
				// Flips the flag rather than setting it, so NOT of a negated term is positive.
				result.setNot(!result.isNot());
			}
		}
		return result;
	}

	public void update() {
		if (filter != null) {
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}

	public String toString() {
		return "(NOT " + (filter == null ? "" : filter.toString()) + ")";
	}

	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		// A missing inner filter rejects every record, not accepts it.
		return filter == null ? false : !filter.isRecordAccepted(rec);
	}

	public AbstractQueryFilter getFilter() {
		return filter;
	}

	public void setFilter(AbstractQueryFilter filter) {
		this.filter = filter;
	}

	public Object clone() throws CloneNotSupportedException {
		NotQueryFilter result = (NotQueryFilter) super.clone();
		result.filter = (AbstractQueryFilter) filter.clone();
		return result;
	}

	public List getQueryFilters() {
		List result = super.getQueryFilters();
		List filterResult = filter.getQueryFilters();
		if (filterResult != null)
			result.addAll(filterResult);
		return result;
	}

	/**
	 * Prefixes "NOT " to the all-sources query and to each per-source query, bracketing each one
	 * first when needToAddBrackets asks for it.
	 */
	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		if (filter == null)
			return null;
		QueryFilterSourcesResponse res = filter.getSourcesQueries(request);
		if (res != null) {
			String all = res.getAllQuery();
			if (all != null && all.length() > 0) {
				if (needToAddBrackets(all))
					all = "(" + all + ")";
				all = "NOT " + all;
				res.setAllQuery(all);
			}
			HashMap filterMap = res.getSourcesToQueries();
			if (filterMap != null) {
				// A new map is built and set back instead of changing values while iterating.
				HashMap tmpMap = new HashMap();
				for (Iterator iterator = filterMap.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					Object key = entry.getKey();
					String val = (String) entry.getValue();
					if (needToAddBrackets(val))
						val = "(" + val + ")";
					val = "NOT " + val;
					tmpMap.put(key, val);
				}
				res.setSourcesToQueries(tmpMap);
			}
		}
		return res;
	}

	@Override
	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate) {
		if (doUpdate && updateQuery != null && updateQuery.getActionType() == UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE) {
			if (filter != null) {
				WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter) updateQuery;
				boolean not = whereConverterUpdateQueryFilter.isNot();
				// Forces the converter's not flag true while the inner filter converts, so nested
				// conditions know they are negated, then restores it for siblings.
				whereConverterUpdateQueryFilter.setNot(true);
				filter = filter.updateQueryFilter(updateQuery, doUpdate);
				whereConverterUpdateQueryFilter.setNot(not);
				// When the inner condition is dropped, this NOT is dropped too.
				if (filter != null) {
					query = toString();
					return this;
				} else
					return null;
			} else
				return null;
		}
		return super.updateQueryFilter(updateQuery, doUpdate);
	}
}
