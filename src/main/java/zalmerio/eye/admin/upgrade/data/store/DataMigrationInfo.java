/*
 * Carries the migration directory that the migration builder passes to every collection wrapper;
 * finished logs leave a marker file in its processedLogs subdirectory.
 */
package zalmerio.eye.admin.upgrade.data.store;

import java.io.File;

public class DataMigrationInfo {

	public static final String PROCESSED_LOGS_DIR_NAME = "processedLogs";

	protected File migrationDirectory;
	
	public DataMigrationInfo(File migrationDirectory) {
		this.migrationDirectory = migrationDirectory;
	}

	public File getMigrationDirectory() {
		return migrationDirectory;
	}

	public void setMigrationDirectory(File migrationDirectory) {
		this.migrationDirectory = migrationDirectory;
	}

}
