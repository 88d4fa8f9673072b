/*
 * Extends the store collection wrapper so that a finished collection records migration progress.
 * updateFromExtraDetails takes the shared DataMigrationInfo and a status flag from the job's extra
 * details, and it must run before setComplete, otherwise both keep their defaults. setComplete
 * then writes an empty marker named after the lbm id under processedLogs, which the migration
 * builder checks to skip that log on later runs. Optionally it also saves the migration status.
 */
package zalmerio.eye.admin.upgrade.data.store;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.upgrade.DataUpgrade4_4To4_5;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class StorageStoreCollectionAdapterExecutionWrapper extends StoreCollectionAdapterExecutionWrapper {

	public static final String DATA_MIGRATION_INFO_ATT 		= "dataMigrationInfo";
	public static final String UPDATE_MIGRATION_STATUS_ATT	= "updateMigrationStatus";

	protected DataMigrationInfo dataMigrationInfo = null;
	protected boolean updateMigrationStatus = false; 
	
	public StorageStoreCollectionAdapterExecutionWrapper() {
		
	}

	public StorageStoreCollectionAdapterExecutionWrapper(String lbmId, String dataFilterQuery, ZalmeRioQueueJob job) {
		super(lbmId, dataFilterQuery, job);
	}

	@Override
	public void updateFromExtraDetails(HashMap extraDetails) {
		if (extraDetails != null) {
			dataMigrationInfo = (DataMigrationInfo) extraDetails.get(DATA_MIGRATION_INFO_ATT);
			final String updateMigrationStatusStr = (String) extraDetails.get(UPDATE_MIGRATION_STATUS_ATT);
			// Only the exact string "true" enables the status update; a missing key or any other
			// value gives false. A null map leaves both fields unchanged.
			this.updateMigrationStatus = (updateMigrationStatusStr != null && updateMigrationStatusStr.equals("true"));
		}
	}

	@Override
	public void setComplete() {
		super.setComplete();
		
		if (dataMigrationInfo != null) {
			final File migrationDirectory = dataMigrationInfo.getMigrationDirectory();
			if (migrationDirectory != null) {
				final File processedLogsDirectory = new File(migrationDirectory, DataMigrationInfo.PROCESSED_LOGS_DIR_NAME);
				// If processedLogs is missing and cannot be created, the method returns here,
				// which also skips the status update below.
				if (!processedLogsDirectory.exists() && !processedLogsDirectory.mkdirs()) {
					return;
				}
				final String lbmId = this.getLbmId();
				if (lbmId != null && lbmId.length() > 0) {
					final File processedLogFile = new File(processedLogsDirectory, lbmId);
					try {
						// createNewFile leaves an existing marker untouched and returns false, so
						// completing the same log twice does not throw.
						processedLogFile.createNewFile();
					} catch (IOException e) {
						log.error("Failed to create log process completion file " + processedLogFile, e);
					}
				}
			}
		}
		
		if (this.updateMigrationStatus) {
			try {
				Configuration.getInstance().saveZalmeRioInitProp(Configuration.ZALMERIO_ROOT_PATH,
			                Configuration.MIGRATION_PATH,
			                Configuration.MIGRATION_MIGRATE_DATA,
			                DataUpgrade4_4To4_5.MIGRATION_STATUS_AFTER_FIRST_COLLECTION);
			} catch (Exception e) {
				log.error("Failed to save configuration", e);
			}
		}
	}
}
