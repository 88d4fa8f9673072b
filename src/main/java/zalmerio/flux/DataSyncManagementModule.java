/*
 * Site management module registered as "DataSync". init creates the DataSyncManager singleton,
 * maintenance deletes old sync-log files, and change checks do nothing.
 */
package zalmerio.flux;

import zalmerio.eye.SiteManagementModule;
import zalmerio.flux.migration.SyncLogTasksHelper;

public class DataSyncManagementModule implements SiteManagementModule {

    @Override
    public String getName() {
        return "DataSync";
    }

    @Override
    public void init() {
        DataSyncManager.getInstance();
    }

    @Override
    public void maintenance() {
        SyncLogTasksHelper.deleteSyncLogsOldFiles();
    }

    @Override
    public void checkForChanged() {
        //do nothing
    }
}
