/*
 * Builds and updates log-scan tasks from an incoming message. createTask supplies a fresh
 * ScanTask. updateTask resolves the collection policy, fills the task through updateScanTask,
 * settles the assigned node and only then calls updateScheduler. updateScanTask either uses a
 * configuration file (the first attachment copied to the configured path, or the path the task
 * already holds) or, in "manual" mode, builds an inline ScanConfiguration from the message
 * properties. Every false return stops the chain after an error has been put on the shared
 * responseMessage.
 */
package zalmerio.eye.messaging.consumers.admin.tasks;

import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.BufferedReader;
import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.scan.ScanConfApplications;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.automation.tasks.scan.ScanFileFilter;
import zalmerio.eye.automation.tasks.scan.ScanTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class AddLogsScanTaskConsumerHandler extends AbstractTaskConsumerHandler {

	@Override
	protected XpoTask createTask(ZalmeRioMessage message) {
		return new ScanTask();
	}

	@Override
	protected boolean updateTask(ZalmeRioMessage message, XpoTask task, UserContext userContext) throws Exception {
		// A non-empty policy name is turned into a policy id. If no name was given, or the lookup
		// yields null or empty, "defaultLogCollectionPolicy" is used. The result is written back
		// into the message, so in manual mode it also becomes an attribute of the inline
		// ScanConfiguration.
		String assignedCollectionPolicy = message.getProperty("assignedCollectionPolicy");
		if (assignedCollectionPolicy != null && assignedCollectionPolicy.length()>0) {
			assignedCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicyId(userContext, assignedCollectionPolicy);
		}
		
		if (assignedCollectionPolicy == null || assignedCollectionPolicy.length() == 0 ) {
			message.setProperty("assignedCollectionPolicy", "defaultLogCollectionPolicy");
		} else{
			message.setProperty("assignedCollectionPolicy", assignedCollectionPolicy);
		}
			
		// The cast depends on the task being a ScanTask, as createTask returns.
		ScanTask scanTask = (ScanTask) task;
		if (!updateScanTask(scanTask, message, true)) {
			return false;
		}

		String assignNode = message.getProperty("assignedNode");
		// A blank assignedNode keeps the node the task already has.
		if (assignNode == null || assignNode.trim().equals("")) {
			assignNode = scanTask.getAssignedNode();
		}
		scanTask.setAssignedNode(assignNode);
		
		// Scheduling runs last, after the scan content and node are complete, and only if the
		// earlier steps succeeded.
		if (!updateScheduler(scanTask, message, userContext)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true once the task is filled, and false after setting an error on responseMessage.
	 * Parse failures and other exceptions propagate to the caller.
	 */
	public boolean updateScanTask(ScanTask scanTask, ZalmeRioMessage message, boolean add) throws Exception {
		SiteManagment sm = SiteManagment.getInstance();
		SiteAdministrator admin = sm.getAdminInstance();
		admin.getServerAdministrator();
		UserSecurity security = getUser(message);
		UserContext userContext = getUserContext(security);

		
		String configFilePath = message.getProperty("configFilePath");
		// A blank path falls back to the task's stored path, which can be null for a new task.
		if (configFilePath == null || configFilePath.trim().equals("")) {
			configFilePath = scanTask.getScanConfigurationFilePath();
		}

		// manual turns false only when an attachment is copied or the path matches the stored one.
		// Example: a new task with configFilePath "X" and no attachment stays manual, so the path
		// set below is cleared again when the manual branch runs.
		boolean manual = true;
		if (configFilePath != null && configFilePath.trim().length() > 0) {
			File[] files = message.getAttachedFiles();
			// Only the first attachment is used, and only if it exists on disk.
			if (files != null && files.length > 0 && files[0].exists()) {
				File targetConfigFilePath = new File(configFilePath);
				File configFile = files[0];
				boolean overwrite = true;
				String configFilePathOverwrite = message.getProperty("configFilePathOverwrite");
				// Overwrite defaults to true. Any other non-blank value except "true"
				// (case-insensitive) turns it off.
				if (configFilePathOverwrite != null && !configFilePathOverwrite.trim().equals("")) {
					overwrite = configFilePathOverwrite.equalsIgnoreCase("true");
				}

				BufferedReader br = null;
				try {
					// If the copy fails, the method returns before the task's configuration path
					// is changed.
					FileUtil.copy(configFile, targetConfigFilePath, overwrite);
				
					manual = false;
				} catch (Exception e) {
					log.error("Failed to write configuration file " + configFile, e);
					responseMessage.setError("Failed to write configuration file " + configFile, e);
					return false;
				}
			} else if (configFilePath.equals(scanTask.getScanConfigurationFilePath())) {
				manual = false;
			}
			scanTask.setScanConfigurationFilePath(configFilePath);
		}

		String parentModuleId = null;
		String parentPath = message.getProperty("parentFolderPath");
		
		// A missing or empty parentFolderPath means "rootModule". A non-empty path is created for
		// the user, and a null or blank id from that call is an error.
		if (parentPath != null) {
			if (parentPath.length() > 0) {
				parentModuleId = SiteManagment.getAdminInstance().createPath(userContext, parentPath);
			} else {
				parentModuleId = "rootModule";
			}

			if (parentModuleId == null || parentModuleId.trim().equals("")) {
				responseMessage.setError("Unable to create parent folder path for " + parentPath);
				log.error("Add Log scan Task: Unable to create parent folder path for " + parentPath);
				return false;
			}
		} else {
			parentModuleId = "rootModule";
		}

		scanTask.setParentModuleId(parentModuleId);

		String parentApplicationStr = message.getProperty("appName");
		// Only null is skipped, so an empty appName is still set on the task.
		if (parentApplicationStr != null) {
			String parentApplication = parentApplicationStr;
			scanTask.setAppName(parentApplication);
		}


		// A manual task is not registered, uses its id in the node name and drops any
		// configuration file path, because its configuration is built inline below.
		if (manual) {
			scanTask.setDoRegister(false);
			scanTask.setUseIdInNodeName(true);
			scanTask.setScanConfigurationFilePath(null);

			AddressBook addressBook = AddressBook.getInstance();
			String accountName = message.getProperty("accountName");
			String accountId = message.getProperty("accountId");
			// The account id is tried first and the name is the fallback. If neither is given, no
			// account is set. If one is given but nothing matches, the task is rejected.
			Account acc = (accountId != null && accountId.length() != 0) ? addressBook.getAccountById(accountId) : null;
			if (acc == null && accountName != null && accountName.length() > 0) {
				acc = addressBook.getAccountByName(accountName);
			}
			if (acc != null) {
				scanTask.setAccountId(acc.getId());
			} else {
				if ((accountId != null && accountId.length() > 0) || (accountName != null && accountName.length() > 0)) {
					responseMessage.setError("Missing account with name " + (accountName != null ? accountName : accountId));
					log.error("Missing account with name " + (accountName != null ? accountName : accountId));
					return false;

				}
			}

			String scanPath = message.getProperty("scanPath");
			// A manual task must have a scan path.
			if (scanPath == null || scanPath.length() == 0) {
				responseMessage.setError("No scan path was defined");
				log.error("No scan path was defined");
				return false;
			}
			scanTask.setScanPath(scanPath);

			// Every message property becomes an attribute of a ScanConfiguration element, which is
			// then handed to a new ScanConfiguration. If the document, the element or the
			// properties are null, no configuration is attached, yet the method still returns
			// true.
			Document doc = XMLUtil.buildXml();
			if (doc != null) {
				Element elem = doc.createElement("ScanConfiguration");
				if (elem != null) {
					Properties prop = message.getProperties();
					if (prop != null) {
						Iterator iterator = prop.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry entry = (Map.Entry) iterator.next();
							String key = (String) entry.getKey();
							String value = (String) entry.getValue();
							elem.setAttribute(key, value);
						}

						ScanConfiguration scanConfig = new ScanConfiguration();
						scanConfig.setConfiguration(elem);
						// Included and excluded directory lists are stored in lower case.
						if (scanConfig.getDirectoriesToExclude() != null) {
							scanConfig.setDirectoriesToExclude(scanConfig.getDirectoriesToExclude().toLowerCase());
						}

						if (scanConfig.getDirectoriesToInclude() != null) {
							scanConfig.setDirectoriesToInclude(scanConfig.getDirectoriesToInclude().toLowerCase());
						}

						String timeInterval = message.getProperty("timeInterval");
						String timeIntervalUnit = message.getProperty("timeIntervalUnit");

						ScanFileFilter fileFilter = null;
						// A time filter is created only when both interval and unit are non-empty.
						// Example: "7" with a unit gives an interval of 7. A non-numeric interval
						// makes parseInt throw.
						if ((timeInterval != null && timeInterval.length() > 0) && (timeIntervalUnit != null && timeIntervalUnit.length() > 0)) {
							fileFilter = new ScanFileFilter();

							fileFilter.setTimeInterval(Integer.parseInt(timeInterval));
							fileFilter.setTimeIntervalUnit(timeIntervalUnit);
						}

						String maxNumberOfFiles = message.getProperty("maxNumberOfFiles");
						// maxNumberOfFiles alone is enough to create the filter. It is also parsed
						// with parseInt and throws on non-numeric text.
						if (maxNumberOfFiles != null && maxNumberOfFiles.length() > 0) {
							if (fileFilter == null) {
								fileFilter = new ScanFileFilter();
							}
							fileFilter.setMaxNumberOfFiles(Integer.parseInt(maxNumberOfFiles));
						}

						if (fileFilter != null) {
							scanConfig.setScanFileFilter(fileFilter);
						}
						
						String applicationNamePattern = message.getProperty("applicationNamePattern");
						String applicationGroupNamePattern = message.getProperty("applicationGroupNamePattern");
						String applicationName = message.getProperty("applicationName");
						String applicationGroupName = message.getProperty("applicationGroupName");
						
						// If any one of the four application fields is non-empty, all four are
						// copied as given, null or empty included.
						if ( (applicationNamePattern != null && applicationNamePattern.length()>0)|| 
								(applicationGroupNamePattern != null && applicationGroupNamePattern.length()>0) ||
								(applicationName != null && applicationName.length()>0) || 
								(applicationGroupName != null && applicationGroupName.length()>0)
								) {
							ScanConfApplications scanConfApplications = new ScanConfApplications();
							scanConfApplications.setApplicationGroupName(applicationGroupName);
							scanConfApplications.setApplicationGroupNamePattern(applicationGroupNamePattern);
							scanConfApplications.setApplicationName(applicationName);
							scanConfApplications.setApplicationNamePattern(applicationNamePattern);
							scanConfig.setScanConfApplications(scanConfApplications);
						}
						
						scanTask.setScanConf(scanConfig);
					}
				}
			}
		}

		return true;
	}
}
