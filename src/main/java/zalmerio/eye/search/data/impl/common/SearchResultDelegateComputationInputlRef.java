/*
 * Pairs a delegate model's ref with the timestamp of the model that issued it, so that model can
 * ignore refs issued by another instance.
 */
package zalmerio.eye.search.data.impl.common;

import zalmerio.eye.search.data.SearchDataModelRef;

public class SearchResultDelegateComputationInputlRef extends SearchDataModelRef {
	private static final long serialVersionUID = 9070826817122105695L;

	/**
	 * Stays -1 until set; models compare it with their own timestamp before following delegateRef.
	 */
	protected long timestamp = -1;
    protected SearchDataModelRef delegateRef = null;

    public SearchResultDelegateComputationInputlRef() {
    }

    public SearchResultDelegateComputationInputlRef(long timestamp, SearchDataModelRef delegateRef) {
        this.timestamp = timestamp;
        this.delegateRef = delegateRef;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public SearchDataModelRef getDelegateRef() {
        return delegateRef;
    }

    public void setDelegateRef(SearchDataModelRef delegateRef) {
        this.delegateRef = delegateRef;
    }

}
