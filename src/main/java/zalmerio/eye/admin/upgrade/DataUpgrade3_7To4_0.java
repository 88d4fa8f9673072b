/*
 * Clears report data during an upgrade step by removing every entry inside the computation/logs
 * and statistics/data folders under ReportsManager.reportsPath, leaving the folders themselves in
 * place. doUpgrade wraps the deletion in start and finish audit records, and main runs it
 * standalone with no arguments. When one deletion fails, it is logged and the loop moves on to the
 * next entry.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

public class DataUpgrade3_7To4_0 {

	private static Logger log = Logger.getLogger(DataUpgrade3_7To4_0.class);

	public DataUpgrade3_7To4_0() {

	}

	public void doUpgrade() {
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade 3.7 to 4.0", "WIZARDS",
				"started upgrade from 3.7 to 4.0");
		deleteDashboardData();
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade 3.7 to 4.0", "WIZARDS",
				"finished upgrade from 3.7 to 4.0");
	}

	protected void deleteDashboardData() {

		File reportsFolder = new File(ReportsManager.reportsPath);
		// Without a reports folder nothing is deleted, but doUpgrade still writes both of its
		// audit records.
		if (!reportsFolder.exists()) {
			return;
		}

		File logsComputationFolder = new File(reportsFolder, "computation/logs");
		if (logsComputationFolder.exists()) {
			File[] logsComputationFolders = logsComputationFolder.listFiles();
			// listFiles returns null when the path is not a readable directory, and in that case
			// this folder is skipped.
			if (logsComputationFolders != null) {
				for (int i = 0; i < logsComputationFolders.length; i++) {
					File tmp = logsComputationFolders[i];
					try {
						FileUtil.deleteFile(tmp);
					} catch (IOException e) {
						log.error("Failed to delete log computation folder " + tmp.getName(), e);
					}
				}
				// The audit entry depends only on the folder having had entries, so it is written
				// even when some deletions failed.
				if (logsComputationFolders.length > 0) {
					AuditManager
							.getInstance()
							.writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
									"CONFIGURATION", "upgrade 3.7 to 4.0", "WIZARDS",
									"deleted logs computation");
				}
			}
		}

		File statisticsDataFolder = new File(reportsFolder, "statistics/data");
		if (statisticsDataFolder.exists()) {
			File[] statisticsDataFolders = statisticsDataFolder.listFiles();
			if (statisticsDataFolders != null) {
				for (int i = 0; i < statisticsDataFolders.length; i++) {
					File tmp = statisticsDataFolders[i];
					try {
						FileUtil.deleteFile(tmp);
					} catch (IOException e) {
						log.error("Failed to delete statistics folder " + tmp.getName(), e);
					}
				}
				if (statisticsDataFolders.length > 0) {
					AuditManager
							.getInstance()
							.writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
									"CONFIGURATION", "upgrade 3.7 to 4.0", "WIZARDS",
									"deleted statistics");
				}
			}
		}

	}

	public static void main(String[] args) {
		DataUpgrade3_7To4_0 upgrader = new DataUpgrade3_7To4_0();
		upgrader.doUpgrade();
	}

}
