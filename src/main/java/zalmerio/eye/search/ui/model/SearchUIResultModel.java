/*
 * Base for the UI models: holds the search result subclasses read, an integer last-update value,
 * and an empty init hook.
 */
package zalmerio.eye.search.ui.model;

import zalmerio.eye.search.SearchResult;

public class SearchUIResultModel {

    protected int lastUpdate;

    protected SearchResult searchResult = null;

    public void init() {
    }

    public int getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(int lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

}
