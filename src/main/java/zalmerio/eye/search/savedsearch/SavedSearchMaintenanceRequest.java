/*
 * Carries the options for one saved-search maintenance run: whether maintenance is enabled,
 * whether folders of saved searches that no longer exist are deleted, how long old saved-search
 * logs and user search data are kept, and whether repository maintenance runs.
 */
package zalmerio.eye.search.savedsearch;

public class SavedSearchMaintenanceRequest {
    protected boolean maintenanceEnabled;
    protected boolean deleteFoldersOfNonExistingSS;
    /**
     * The name gives the unit as seconds; the unit of maxTimeToKeepUserSearchData is not stated.
     */
    protected long secondsToKeepOldSSLogs;
    protected long maxTimeToKeepUserSearchData;
    /**
     * Same as the default for a boolean field, so both constructors leave it off.
     */
    protected boolean runRepositoryMaintenance = false;

    public SavedSearchMaintenanceRequest() {

    }
    
    /**
     * Leaves maxTimeToKeepUserSearchData at 0 and runRepositoryMaintenance at false; callers set
     * those through the setters.
     */
    public SavedSearchMaintenanceRequest(boolean maintenanceEnabled,boolean deleteFoldersOfNonExistingSS, long secondsToKeepOldSSLogs) {
        super();
        this.maintenanceEnabled = maintenanceEnabled;
        this.deleteFoldersOfNonExistingSS = deleteFoldersOfNonExistingSS;
        this.secondsToKeepOldSSLogs = secondsToKeepOldSSLogs;
    }

    public boolean isMaintenanceEnabled() {
        return maintenanceEnabled;
    }

    public void setMaintenanceEnabled(boolean maintenanceEnabled) {
        this.maintenanceEnabled = maintenanceEnabled;
    }

    public boolean isDeleteFoldersOfNonExistingSS() {
        return deleteFoldersOfNonExistingSS;
    }

    public void setDeleteFoldersOfNonExistingSS(boolean deleteFoldersOfNonExistingSS) {
        this.deleteFoldersOfNonExistingSS = deleteFoldersOfNonExistingSS;
    }

    public long getSecondsToKeepOldSSLogs() {
        return secondsToKeepOldSSLogs;
    }

    public void setSecondsToKeepOldSSLogs(long secondsToKeepOldSSLogs) {
        this.secondsToKeepOldSSLogs = secondsToKeepOldSSLogs;
    }

    public long getMaxTimeToKeepUserSearchData() {
        return maxTimeToKeepUserSearchData;
    }

    public void setMaxTimeToKeepUserSearchData(long maxTimeToKeepUserSearchData) {
        this.maxTimeToKeepUserSearchData = maxTimeToKeepUserSearchData;
    }

    public boolean isRunRepositoryMaintenance() {
        return runRepositoryMaintenance;
    }

    public void setRunRepositoryMaintenance(boolean runRepositoryMaintenance) {
        this.runRepositoryMaintenance = runRepositoryMaintenance;
    }

}
