/*
 * Adds a fixed default home-page dashboard layout during an upgrade step. When
 * Configuration.isExternalConf() is true, it copies conf/ui/widgets/layout/user/portal/<id>.xml
 * from sourceDir to the same relative path under Configuration.ZALMERIO_ROOT_PATH. The copy
 * happens only if the source exists and the target does not, so this step never overwrites an
 * existing dashboard file. doUpgrade wraps the copy in start and finish audit records.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

public class DataUpgrade4_3To4_4 {

	private static Logger log = Logger.getLogger(DataUpgrade4_3To4_4.class);

	/**
	 * Directory whose conf tree supplies the dashboard file; it is dereferenced only when external
	 * configuration is on.
	 */
	private File sourceDir;

	public DataUpgrade4_3To4_4(File sourceDir) {
		this.sourceDir = sourceDir;
	}

	public void doUpgrade() {
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CHANGE", "upgrade 4.3 to 4.4", "UPGRADE",
				"started upgrade from 4.3 to 4.4");
		copyDefaultDashboard();
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CHANGE", "upgrade 4.3 to 4.4", "UPGRADE",
				"finished upgrade from 4.3 to 4.4");
	}

	protected void copyDefaultDashboard() {
		if (Configuration.isExternalConf()) {
			String defaultHomePageDashboardId = "Analytics_Overview_1307883375830";
			if (defaultHomePageDashboardId != null && defaultHomePageDashboardId.length() > 0) {
				// The source path uses the two-argument File constructor, so sourceDir needs no
				// trailing separator.
				File sourceDefaultHomePageDashboardFile = new File(sourceDir.getAbsoluteFile(),
						"conf/ui/widgets/layout/user/portal/" + defaultHomePageDashboardId + ".xml").getAbsoluteFile();
				// The target path is built by plain string concatenation, so ZALMERIO_ROOT_PATH must
				// end with a separator.
				File targetDefaultHomePageDashboardFile = new File(Configuration.ZALMERIO_ROOT_PATH
						+ "conf/ui/widgets/layout/user/portal/" + defaultHomePageDashboardId + ".xml")
						.getAbsoluteFile();
				if (sourceDefaultHomePageDashboardFile.exists() && !targetDefaultHomePageDashboardFile.exists()) {
					try {
						// A failed copy is logged with both absolute paths and not rethrown, so
						// doUpgrade still writes its finish record.
						FileUtil.copy(sourceDefaultHomePageDashboardFile, targetDefaultHomePageDashboardFile, false);
					} catch (IOException e) {
						log.error(
								"Failed to copy " + sourceDefaultHomePageDashboardFile.getAbsolutePath() + " to "
										+ targetDefaultHomePageDashboardFile.getAbsolutePath(), e);
					}
				}
			}
		}
	}

	public static void main(String[] args) {
		DataUpgrade4_3To4_4 upgrader = new DataUpgrade4_3To4_4(null);
		upgrader.doUpgrade();
	}

}
