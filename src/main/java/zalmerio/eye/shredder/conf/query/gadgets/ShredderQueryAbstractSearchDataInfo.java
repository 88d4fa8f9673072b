/*
 * Describes a search over gadget data as a set of query strings plus a search query key. Its key
 * is the type name followed by whatever appendKey adds, which here is nothing. Copies get their
 * own query set, and merge folds in another instance's queries when the keys match.
 */
package zalmerio.eye.shredder.conf.query.gadgets;

import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;

/**
 * Querying data for gadgets
 *
 *
 */
public abstract class ShredderQueryAbstractSearchDataInfo extends ShredderQueryInfo {

	private static final long serialVersionUID = -5120936781894927165L;

	/**
	 * Query strings collected for this search. addQuery, merge and callers of getQueries all write
	 * into this same set.
	 */
	protected HashSet<String> queries = new HashSet();

	protected String searchQueryKey = "";

	public HashSet<String> getQueries() {
		return queries;
	}

	public void setQueries(HashSet<String> queries) {
		this.queries = queries;
	}

	public void addQuery(String searchQuery) {
		queries.add(searchQuery);
	}
	
	/**
	 * For a subclass whose type is "GadgetsQuery" and which leaves appendKey empty, the key is
	 * just "GadgetsQuery", so every such instance shares one key.
	 */
	@Override
	public String getCurrentKey()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getType());
		appendKey(sb);
		return sb.toString();
	}

	public void appendKey(StringBuilder sb) {

	}

	public String getSearchQueryKey() {
		return searchQueryKey;
	}

	public void setSearchQueryKey(String searchQueryKey) {
		this.searchQueryKey = searchQueryKey;
	}

	/**
	 * super.clone copies fields shallowly, so the set is copied here to stop the copy and the
	 * original sharing one set of queries.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ShredderQueryAbstractSearchDataInfo cloned = (ShredderQueryAbstractSearchDataInfo) super.clone();
		if (cloned != null) {
			cloned.queries = (HashSet<String>) queries.clone();
		}
		return cloned;
	}
	
	/**
	 * Queries are pooled only when this key is non-null and equals the other's key. For example,
	 * {a} merged with {a, b} gives {a, b}; an empty incoming set changes nothing.
	 */
	@Override
	public void merge(ShredderQueryInfo info)
	{
		super.merge(info);
		
		if (info instanceof ShredderQueryAbstractSearchDataInfo)
		{
			ShredderQueryAbstractSearchDataInfo searchDataInfo = (ShredderQueryAbstractSearchDataInfo) info;
			if ((searchQueryKey != null) && searchQueryKey.equals(searchDataInfo.searchQueryKey))
			{
				if (!searchDataInfo.queries.isEmpty())
				{
					if (queries.isEmpty())
						queries.addAll(searchDataInfo.queries);
					else
					{
						Set<String> set = new HashSet<String>(searchDataInfo.queries);
						set.removeAll(queries);
						queries.addAll(set);
					}
				}
			}

		}
	}
}
