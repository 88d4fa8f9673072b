/*
 * Holds saved-search records in a map keyed by string; the getter returns the stored map, and the
 * setter and constructor keep the map they are given rather than a copy.
 */
package zalmerio.eye.search.savedsearch;

import java.util.HashMap;
import java.util.Map;

public class MultiSavedSearchPojo {
    protected Map<String, SavedSearchPojo> idToSaveSearch = new HashMap<String, SavedSearchPojo>();;

    public Map<String, SavedSearchPojo> getIdToSaveSearch() {
        return idToSaveSearch;
    }

    public void setIdToSaveSearch(Map<String, SavedSearchPojo> idToSaveSearch) {
        this.idToSaveSearch = idToSaveSearch;
    }

    public MultiSavedSearchPojo() {

    }

    public MultiSavedSearchPojo(Map<String, SavedSearchPojo> idToSaveSearch) {
        super();
        this.idToSaveSearch = idToSaveSearch;
    }

}
