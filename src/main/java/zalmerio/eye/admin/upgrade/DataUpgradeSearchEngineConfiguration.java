/*
 * Seeds the user search engine configuration by copying the default configuration file when the
 * user file is absent and the default exists, between start and finish audit records. An existing
 * user file is left as is, so the copy happens at most once, and a copy failure is only logged.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

public class DataUpgradeSearchEngineConfiguration {
	protected Logger log = Logger
			.getLogger(DataUpgradeSearchEngineConfiguration.class);

	/**
	 * Taken from SearchEngineManager so the upgrade writes the same files that the manager reads.
	 */
	public static final String SEARCH_ENGINE_FILE = SearchEngineManager.SEARCH_ENGINE_FILE;
	public static final String SEARCH_ENGINE_USER_FILE = SearchEngineManager.SEARCH_ENGINE_USER_FILE;

	public DataUpgradeSearchEngineConfiguration() {
	}

	public void doUpgrade() {
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION",
				"upgrade search engine configuration",
				"WIZARDS",
				"started copying search engine configuration");
		File searchEngineUserConfigurationFile = new File(SEARCH_ENGINE_USER_FILE);
		if (!searchEngineUserConfigurationFile.exists()) {
			File searchEngineConfigurationFile = new File(SEARCH_ENGINE_FILE);
			if (searchEngineConfigurationFile.exists()) {
				try {
					FileUtil.copy(searchEngineConfigurationFile, searchEngineUserConfigurationFile, false);
				} catch (Throwable t) {
					log.error("Failed to save search engine configuration to file "
							+ SEARCH_ENGINE_USER_FILE, t);
				}
			}
		}
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade search engine configuration",
				"WIZARDS",
				"finished copying search engine configuration");
	}

	/**
	 * Runs the upgrade on its own, outside the wider upgrade flow.
	 */
	public static void main(String[] args) {
		DataUpgradeSearchEngineConfiguration upgrader = new DataUpgradeSearchEngineConfiguration();
		upgrader.doUpgrade();
	}
}
