/*
 * Wraps a SearchDataRequest together with module shared data so the pair can be serialized and
 * cloned. Only the request survives serialization, and cloning copies the request but shares the
 * shared data object.
 */
package zalmerio.eye.search.savedsearch.core;

import java.io.Serializable;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleSharedData;

public class SavedSearchDataRequest implements Serializable, Cloneable {
    private static final long serialVersionUID = 6834920414628053243L;

    protected SearchDataRequest searchDataRequest = null;
    //data computation shared data, not serialized
    protected transient SavedSearchModuleSharedData sharedData = null;

    public SearchDataRequest getSearchDataRequest() {
        return searchDataRequest;
    }

    public void setSearchDataRequest(SearchDataRequest searchDataRequest) {
        this.searchDataRequest = searchDataRequest;
    }

    public SavedSearchModuleSharedData getSharedData() {
        return sharedData;
    }

    public void setSharedData(SavedSearchModuleSharedData sharedData) {
        this.sharedData = sharedData;
    }

    /**
     * super.clone copies both fields by reference, and then the request is replaced with its own
     * clone. sharedData stays shared between the original and the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SavedSearchDataRequest req = (SavedSearchDataRequest) super.clone();
        if (searchDataRequest != null) {
            req.searchDataRequest = (SearchDataRequest) searchDataRequest.clone();
        }
        return req;
    }

    /**
     * Adds the saved search id and query to the default text when a request is present.
     */
    @Override
    public String toString() {
        if (searchDataRequest == null) {
            return super.toString();
        }

        return super.toString() + " , id = " + searchDataRequest.getSavedSearchId() + " , query = "
                + searchDataRequest.getQuery();
    }
}
