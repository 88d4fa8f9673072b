/*
 * Holds two search settings read from configuration when constructed, whether searched managers
 * stay open (default true) and the maximum records to fetch (default 100), both changeable later
 * through setters.
 */
package zalmerio.eye.search.resources;

import zalmerio.config.Configuration;

public class SearchLogsResourcesPolicy {
    /**
     * A separate copy of the key behind SearchLogsResourcesManager's final field, so changing it
     * here does not affect that manager.
     */
    public boolean keepSearchOpen = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.keepSearchedLbmsOpen",true);
    public int maxRecordsToFetch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.maxRecordsToFetch",100);

    public SearchLogsResourcesPolicy(){
    }

    public boolean isKeepSearchOpen() {
        return keepSearchOpen;
    }

    public void setKeepSearchOpen(boolean keepSearchOpen) {
        this.keepSearchOpen = keepSearchOpen;
    }

    public int getMaxRecordsToFetch() {
        return maxRecordsToFetch;
    }

    public void setMaxRecordsToFetch(int maxRecordsToFetch) {
        this.maxRecordsToFetch = maxRecordsToFetch;
    }
}
