/*
 * Input holder pairing the search request to check with a key prefix; the verifier reads both
 * fields directly, and the empty default prefix adds no extra key segment.
 */
package zalmerio.eye.jobs.admin.external;

import zalmerio.eye.search.common.SearchDataRequest;

public  class AllowExternalJobVerifierRequest{
	
	SearchDataRequest searchReq;
	
	public AllowExternalJobVerifierRequest(SearchDataRequest searchReq) {
		super();
		this.searchReq = searchReq;
	}
	public SearchDataRequest getSearchReq() {
		return searchReq;
	}
	public void setSearchReq(SearchDataRequest searchReq) {
		this.searchReq = searchReq;
	}
	String prefix = "";
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	
}
