/*
 * Serializable payload that ProxySearchComputationDataModel sends to a remote node. It carries the
 * original search request, index results re-keyed to the node's source ids, the computation query,
 * the proxy-cache flag and cached computation state. Fields start null or false and are filled
 * through the setters before the request is sent.
 */
package zalmerio.eye.search.computation.proxy;

import java.io.Serializable;

import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComputationComplexQuery;

public class ProxySearchComputationDataRequest implements Serializable {

	private static final long serialVersionUID = -3689142475161140608L;
	
	protected SearchDataRequest request = null;
	protected IndexSearchResults indexResults = null;
	protected ComputationComplexQuery complexQuery = null;
	protected boolean isProxyCache = false;
	/**
	 * Declared as plain Serializable; the proxy stores a MultiSearchComputationSerialiaze here, or
	 * null when no inner model had state.
	 */
	protected Serializable cacheSer;

	public SearchDataRequest getRequest() {
		return request;
	}

	public void setRequest(SearchDataRequest request) {
		this.request = request;
	}

	public IndexSearchResults getIndexResults() {
		return indexResults;
	}

	public void setIndexResults(IndexSearchResults indexResults) {
		this.indexResults = indexResults;
	}

	public Serializable getCacheSer() {
		return cacheSer;
	}

	public void setCacheSer(Serializable cacheSer) {
		this.cacheSer = cacheSer;
	}

	public ComputationComplexQuery getComplexQuery() {
		return complexQuery;
	}

	public void setComplexQuery(ComputationComplexQuery complexQuery) {
		this.complexQuery = complexQuery;
	}

	public boolean isProxyCache() {
		return isProxyCache;
	}

	public void setProxyCache(boolean isProxyCache) {
		this.isProxyCache = isProxyCache;
	}
	
	
}
