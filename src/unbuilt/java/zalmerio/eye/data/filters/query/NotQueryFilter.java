/*
 * Negates one wrapped query filter. Each operation delegates to the wrapped filter and turns its
 * outcome around: record acceptance is inverted, the search term's not flag is toggled, and
 * per-source and all-source queries come back prefixed with NOT. update passes this filter's
 * columns down before the wrapped filter rebuilds. With no wrapped filter, acceptance is false and
 * the term, sources and update results are null.
 */
package zalmerio.eye.data.filters.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.util.search.SearchTerm;

public class NotQueryFilter extends AbstractQueryFilter
{
	private static final long	serialVersionUID	= -920263002049178340L;


	protected AbstractQueryFilter filter = null;





	/**
	 * @see zalmerio.eye.data.filters.query.AbstractQueryFilter#getFilterEntriesAsSearchTerm()
	 */
	public SearchTerm getFilterEntriesAsSearchTerm()
	{
		SearchTerm result = null;
		if(filter != null) {
			result = filter.getFilterEntriesAsSearchTerm();

			// The term is flipped in place, so negating a term that is already negated makes it
			// plain again.
			if(result != null)
				result.setNot(!result.isNot());
		}

		return result;
	}


	/**
	 * Recreate filters
	 */
	public void update()
	{
		if(filter != null) {
			// The columns must be set before the wrapped update so the inner filter rebuilds
			// against this filter's columns.
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}

	/**
	 * Return text representation of the query
	 */
	public String toString()
	{
		return "(NOT " + (filter == null ? "" : filter.toString()+ ")");
	}


	/**
	 * Return true if log line is accepted by the query.
	 */
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec)
	{
		// With no wrapped filter nothing is accepted, rather than everything.
		return filter == null ? false : !filter.isRecordAccepted(rec);
	}

	public AbstractQueryFilter getFilter() {
		return filter;
	}

	public void setFilter(AbstractQueryFilter filter) {
		this.filter = filter;
	}


	public Object clone() throws CloneNotSupportedException {
		NotQueryFilter result = (NotQueryFilter)super.clone();
		if(filter != null)
			result.filter = (AbstractQueryFilter)filter.clone();
		return result;
	}

	/**
	 * Return query filters
	 */
	@JsonIgnore
	public List<AbstractQueryFilter> getQueryFilters()
	{
		// The base list is extended with the wrapped filter's list, so callers see the nested
		// filters too.
		List<AbstractQueryFilter> result = super.getQueryFilters();

		if(filter != null){
			List<AbstractQueryFilter> filterResult = filter.getQueryFilters();
			if(filterResult != null)
				result.addAll(filterResult);
		}

		return result;
	}




	/**
	 * Return search'in sources and its corresponding query for the request.
	 */
	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception
	{
		if(filter == null) return null;

		QueryFilterSourcesResponse res = filter.getSourcesQueries(request);
		if(res != null){
			String all = res.getAllQuery();
			// A null or empty all-query is left as it is, so no bare NOT is produced.
			if(all != null && all.length() > 0){
				all = "NOT " + all;
				res.setAllQuery(all);
			}

			HashMap filterMap = res.getSourcesToQueries();
			if(filterMap != null){
				// A new map is built and swapped in; e.g. if needToAddBrackets returns true for a
				// OR b, the source query becomes NOT (a OR b), otherwise just NOT a.
				HashMap tmpMap = new HashMap();
				Iterator iterator = filterMap.entrySet().iterator();
				while (iterator.hasNext()){
					Map.Entry entry = (Map.Entry)iterator.next();
					Object key = entry.getKey();
					String val = (String)entry.getValue();
					if(needToAddBrackets(val)) val = "(" + val + ")";
					val = "NOT " + val;
					tmpMap.put(key, val);
				}
				res.setSourcesToQueries(tmpMap);
			}
		}

		return res;
	}


	/**
	 * Applies the update; a where-to-simple conversion is passed to the wrapped filter
	 * with the NOT flag set, other updates go to the base implementation.
	 */
	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate)
	{
		if(doUpdate && updateQuery != null && updateQuery.getActionType() == UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE){
			if(filter != null){
				// For the where-to-simple action the update object is cast to its converter
				// subclass, which carries the not flag.
				WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter)updateQuery;
				// The caller's not flag is saved, forced to true while the wrapped filter
				// converts, then restored, so the update object comes back unchanged.
				boolean not = whereConverterUpdateQueryFilter.isNot();
				whereConverterUpdateQueryFilter.setNot(true);
				filter = filter.updateQueryFilter(updateQuery, doUpdate);
				whereConverterUpdateQueryFilter.setNot(not);

				// If the wrapped filter converts to null, this filter is dropped as well;
				// otherwise the query text is refreshed from toString.
				if(filter != null){
					query = toString();
					return this;
				} else
					return null;
			} else
				return null;
		}
		else
			return super.updateQueryFilter(updateQuery, doUpdate);
	}
}
