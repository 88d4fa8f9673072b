/*
 * Performs an upgrade step that empties the folder at Configuration.ZALMERIO_INDEXING_PATH,
 * removing each entry but keeping the folder. It then records an "index" action set to "true"
 * through UpgradeActions. Both steps run between start and finish audit records, and the actions
 * file is written even when the index folder does not exist.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

public class DataUpgrade4_0To4_2 {

	private static Logger log = Logger.getLogger(DataUpgrade4_0To4_2.class);

	public DataUpgrade4_0To4_2() {

	}

	public void doUpgrade() {
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CHANGE", "upgrade 4.0 to 4.2", "UPGRADE",
				"started upgrade from 4.0 to 4.2");
		deleteIndexData();
		writeUpgradeActionsFile();
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CHANGE", "upgrade 4.0 to 4.2", "UPGRADE",
				"finished upgrade from 4.0 to 4.2");
	}

	protected void deleteIndexData() {
		File indexFolder = new File(Configuration.ZALMERIO_INDEXING_PATH);
		if (!indexFolder.exists()) {
			return;
		}

		// A failed deletion is logged and skipped. The audit entry below is written whenever the
		// folder had any entries, whether or not every deletion succeeded.
		File[] indexFolders = indexFolder.listFiles();
		if (indexFolders != null) {
			for (int i = 0; i < indexFolders.length; i++) {
				File tmp = indexFolders[i];
				try {
					FileUtil.deleteFile(tmp);
				} catch (IOException e) {
					log.error("Failed to delete index folder " + tmp.getName(), e);
				}
			}
			if (indexFolders.length > 0) {
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
						"CHANGE", "upgrade 4.0 to 4.2",
						"UPGRADE", "deleted logs index");
			}
		}

	}

	protected void writeUpgradeActionsFile() {
		Properties properties = new Properties();
		// The flag is stored as the text "true", the form a Properties value takes.
		properties.put("index", String.valueOf(true));
		UpgradeActions.writeUpgradeActionsFile(properties);
	}

	public static void main(String[] args) {
		DataUpgrade4_0To4_2 upgrader = new DataUpgrade4_0To4_2();
		upgrader.doUpgrade();
	}

}
