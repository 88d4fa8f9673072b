/*
 * Bundles several support queries, each stored under its own query key, so one request can address
 * several handlers at once.
 */
package zalmerio.support;

import java.util.HashMap;

public class MultiSupportQuery extends SupportQuery {
	
	public static final String MULTI_SUPPORT_QUERY_TYPE = "MultiSupportQuery";
	
	private static final long serialVersionUID = 3990473746854747454L;
	
	protected HashMap queries = new HashMap();
	
	public MultiSupportQuery(){
		super();
	}
	
	public MultiSupportQuery(HashMap queries){
		super();
		this.queries = queries;
	}
	
	public void addQuery(SupportQuery query){
		if(query == null)
			return;
		// A second query with the same key replaces the first.
		this.queries.put(query.getQueryKey(), query);
	}
	
	public SupportQuery getQueryByKey(String key){
		return (SupportQuery)this.queries.get(key);
	}
	
	public String getType(){
		return MULTI_SUPPORT_QUERY_TYPE;
	}
	
	public SupportQuery[] getQueryArray(){
		if(queries == null)
			return null;
		// Array order follows HashMap iteration, not the order in which queries were added.
		return (SupportQuery[])queries.values().toArray(new SupportQuery[queries.size()]);
	}

	public HashMap getQueries() {
		return queries;
	}

	public void setQueries(HashMap queries) {
		this.queries = queries;
	}
}
