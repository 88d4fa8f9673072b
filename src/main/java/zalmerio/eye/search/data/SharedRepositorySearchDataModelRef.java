/*
 * Extends SearchDataModelRef with two extra references, another SearchDataModelRef and a
 * SearcComputationSharedMeta, each stored and returned as given by plain setters and getters.
 */
package zalmerio.eye.search.data;

import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;

public class SharedRepositorySearchDataModelRef extends SearchDataModelRef {

	private static final long serialVersionUID = 2953982509020719789L;
	/**
	 * Both fields start as null and stay null until their setters run, so callers of the getters
	 * must handle null.
	 */
	protected SearchDataModelRef originalRef = null;
	protected SearcComputationSharedMeta lastMeta = null;
	
	public SearchDataModelRef getOriginalRef() {
		return originalRef;
	}
	public void setOriginalRef(SearchDataModelRef originalRef) {
		this.originalRef = originalRef;
	}
	public SearcComputationSharedMeta getLastMeta() {
		return lastMeta;
	}
	public void setLastMeta(SearcComputationSharedMeta lastMeta) {
		this.lastMeta = lastMeta;
	}
	
}
