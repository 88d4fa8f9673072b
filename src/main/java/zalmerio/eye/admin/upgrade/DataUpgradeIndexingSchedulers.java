/*
 * Creates the user system scheduler file when it does not yet exist. Into a new root Scheduler
 * element, it copies from the default system scheduler file only the ScheduleOp entries whose
 * JobDetails id is "4", "5" or "systemStorageHandler". An existing user file is never touched, so
 * the copy happens at most once. Start and finish are audited, and errors are logged.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.XMLUtil;

public class DataUpgradeIndexingSchedulers {
	protected Logger log = Logger
			.getLogger(DataUpgradeIndexingSchedulers.class);

	public static final String USER_SYSTEM_SCHEDULER_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "./conf/automation/systemScheduler.user.xml";
	public static final String SYSTEM_SCHEDULER_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "./conf/automation/systemScheduler.xml";

	public static final String SCHEDULER_TAG = "Scheduler";

	public DataUpgradeIndexingSchedulers() {
	}

	public void doUpgrade() {
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade indexing system schedulers",
				"WIZARDS",
				"started copying indexing system schedulers");
		// The user file's mere existence, whatever its content, skips the whole copy.
		File userSystemSchedulerFile = new File(USER_SYSTEM_SCHEDULER_FILE);
		if (!userSystemSchedulerFile.exists()) {
			File systemSchedulerFile = new File(SYSTEM_SCHEDULER_FILE);
			if (systemSchedulerFile.exists()) {
				try {
					Document doc = XMLUtil.buildXml();

					Element elem = doc.createElement(SCHEDULER_TAG);

					Document oldDoc = XMLUtil.parseXML(systemSchedulerFile.getAbsolutePath());
					// Only the first Scheduler element of the default file is searched.
					NodeList nl = oldDoc.getElementsByTagName(SCHEDULER_TAG);
					if (nl.getLength() > 0) {	
						Element oldElem = (Element) nl.item(0);
						List oldList = XMLUtil.getChildsElementsByTagName(oldElem, "ScheduleOp");

						Element oldScheduleOpElem = null;
						Element oldJobDetailsElem = null;

						String id = null;
						for (int i = 0; i < oldList.size(); i++) {
							oldScheduleOpElem = (Element) oldList.get(i);
							oldJobDetailsElem = XMLUtil.getElementByTagName(
									oldScheduleOpElem, "JobDetails");
							// ScheduleOp entries without JobDetails are skipped; a missing id
							// attribute reads as empty text and so never matches.
							if (oldJobDetailsElem != null) {
								id = oldJobDetailsElem.getAttribute("id");
								if (id != null
										&& (id.equals("4") || id.equals("5") || id
												.equals("systemStorageHandler"))) {
									Element imported = (Element) doc
											.importNode(oldScheduleOpElem, true);
									elem.appendChild(imported);
								}
							}
						}
					}

					// The root is written even when no entry matched or the default file had no
					// Scheduler element, which produces a user file with an empty Scheduler
					// element.
					doc.appendChild(elem);
					XMLUtil.saveXml(doc, userSystemSchedulerFile);
				} catch (Throwable t) {
					log.error("Failed to save indexing schedulers to file "
							+ USER_SYSTEM_SCHEDULER_FILE, t);
				}
			}
		}
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade indexing system schedulers",
				"WIZARDS",
				"finished copying indexing system schedulers");
	}

	public static void main(String[] args) {
		DataUpgradeIndexingSchedulers upgrader = new DataUpgradeIndexingSchedulers();
		upgrader.doUpgrade();
	}
}
