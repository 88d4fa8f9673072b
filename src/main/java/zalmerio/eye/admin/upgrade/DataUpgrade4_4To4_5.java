package zalmerio.eye.admin.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

/**
 * Migration of a 4.4 installation into a 4.5 configuration directory. The migration status saved
 * in zalmerioInit.prop moves from INIT to AFTER_COPY once the 4.4 files are copied, and to
 * AFTER_FIRST_COLLECTION once the migrated data was collected.
 */
public class DataUpgrade4_4To4_5 {

	private static Logger log = Logger.getLogger(DataUpgrade4_4To4_5.class);

	public static final int MIGRATION_STATUS_INIT = 0;
	public static final int MIGRATION_STATUS_AFTER_COPY = 1;
	public static final int MIGRATION_STATUS_AFTER_FIRST_COLLECTION = 2;

	// the 4.4 directories that hold the user's configuration
	protected static final String[] DIRS_TO_MIGRATE = new String[] { "conf", "reports", "knowledge", "collection", "wizards" };

	private String migrationPath;
	private String configurationPath;
	private JobStatus jobStatus;

	/**
	 * Copies each directory of DIRS_TO_MIGRATE that the 4.4 installation holds into the
	 * configuration path, overwriting the files there. Returns false when either path is not a
	 * directory or a copy failed.
	 */
	public boolean copyFilesToMigrate() {
		if (migrationPath == null || configurationPath == null) {
			log.error("Migration path and configuration path must be set, migration path - " + migrationPath
					+ ", configuration path - " + configurationPath);
			return false;
		}
		File sourceDir = new File(migrationPath);
		File targetDir = new File(configurationPath);
		if (!sourceDir.isDirectory() || !targetDir.isDirectory()) {
			log.error("Cannot copy migration files from " + sourceDir.getAbsolutePath() + " to " + targetDir.getAbsolutePath());
			return false;
		}
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CHANGE", "upgrade 4.4 to 4.5", "UPGRADE",
				"started copy of migration files from " + sourceDir.getAbsolutePath());
		boolean result = true;
		for (int i = 0; i < DIRS_TO_MIGRATE.length; i++) {
			File source = new File(sourceDir, DIRS_TO_MIGRATE[i]);
			if (!source.exists()) {
				continue;
			}
			File target = new File(targetDir, DIRS_TO_MIGRATE[i]);
			try {
				if (jobStatus != null) {
					jobStatus.setCurrentStatus("Migrating " + source.getName());
				}
				FileUtil.copyDir(source, target, jobStatus);
			} catch (Exception e) {
				log.error("Failed to copy migration directory " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
				result = false;
			}
		}
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CHANGE", "upgrade 4.4 to 4.5", "UPGRADE",
				(result ? "finished" : "failed") + " copy of migration files from " + sourceDir.getAbsolutePath());
		return result;
	}

	public String getMigrationPath() {
		return migrationPath;
	}

	public void setMigrationPath(String migrationPath) {
		this.migrationPath = migrationPath;
	}

	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

}
