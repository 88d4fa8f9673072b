/*
 * Executer for the migration group job itself: execute saves the after-first-collection migration
 * status into the init properties and returns a response built with 1, while stop and dispose do
 * nothing.
 */
package zalmerio.eye.admin.upgrade.data.store;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.upgrade.DataUpgrade4_4To4_5;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioDataMigrationJobExecuter extends ZalmeRioQueueJobExecuter {
	
	public static final String MIGRATION_DIRECTORY_ATT = "migrationDirectory";
	
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		try {
			// A save failure is only logged, so execute does not throw for it.
			Configuration.getInstance().saveZalmeRioInitProp(Configuration.ZALMERIO_ROOT_PATH,
		                Configuration.MIGRATION_PATH,
		                Configuration.MIGRATION_MIGRATE_DATA,
		                DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_FIRST_COLLECTION);
		} catch (Exception e) {
			log.error("Failed to save configuration", e);
		}	
		return new ZalmeRioJobTaskResponse(1); 
	}

	@Override
	public void stop() throws Exception {}

	@Override
	public void dispose() throws Exception {}
	
	
}
