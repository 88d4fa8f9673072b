/*
 * Owns one SearchLogsResourcesManager: init creates it only if none was set beforehand through the
 * setter, so an injected manager survives init, and dispose forwards to it, doing nothing when
 * none exists.
 */
package zalmerio.eye.search.resources;

public class SearchResourcesManager {
    protected SearchLogsResourcesManager logsResourcesManager = null;
    
    public SearchResourcesManager(){
    }

    public void init() {
        if(logsResourcesManager == null)
            logsResourcesManager = new SearchLogsResourcesManager();
    }

    public SearchLogsResourcesManager getLogsResourcesManager() {
        return logsResourcesManager;
    }

    public void setLogsResourcesManager(SearchLogsResourcesManager logsResourcesManager) {
        this.logsResourcesManager = logsResourcesManager;
    }

    public void dispose(){
        if(logsResourcesManager != null)
            logsResourcesManager.dispose();
    }


}
