/*
 * Upgrades the XML configuration under Configuration.ZALMERIO_ROOT_PATH from the 3.5 layout to the
 * 3.7 layout, editing the files in place with DOM documents from XMLUtil. doUpgrade runs the steps
 * in a fixed order. It backs up the conf folder, turns cloud nodes and remote log sources into
 * address-book accounts, and moves ScheduleOp entries out of scheduler.xml into the tasks,
 * verifiers and reports they drive. It also splits reports that aggregate several logs and then
 * rewrites configuration images and metadata. The instance fields carry the ids gathered by
 * earlier steps to the last two steps, and each step catches and logs its own exceptions, so a
 * failing step does not stop the steps after it.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Holds the state of one upgrade run: the backup paths are fixed when the object is built, and the
 * id collections only grow while doUpgrade runs.
 */
public class DataUpgrade3_5To3_7 {

	private static Logger log = Logger.getLogger(DataUpgrade3_5To3_7.class);

	/**
	 * Fixed per instance with the construction time in milliseconds, so each run writes its
	 * backups into its own folder under temp/patches/backup.
	 */
	public final String BACKUP_FOLDER_PATH;

	/**
	 * updateReports copies each report's report.xml, and verifier.xml if present, under this
	 * folder as <report folder name>/conf/.
	 */
	public final String REPORTS_BACKUP_FOLDER_PATH;

	/**
	 * Ids of accounts created from cloud nodes. Each account keeps its node's id, so
	 * updateConfigurationImages and updateMetadatas can find old XplgNode references with this set
	 * and add matching Account references.
	 */
	protected HashSet remoteZalmerioAccountIds;
	/**
	 * Maps a cloud node's host to the account id made from that node; if two nodes share a host,
	 * the later node's id is kept.
	 */
	protected HashMap remoteZalmerioToAccountId;

	/**
	 * JobDetails ids of ScheduleOp entries taken out of scheduler.xml by updateTasksWithScheduler,
	 * getVerifierToSchedulerMap and getReportToSchedulerMap; used later to drop Scheduler
	 * references.
	 */
	protected Set deletedSchedulers;
	/**
	 * Ids of ReportTask xpoTasks that getReportToSchedulerMap removed from xpotasks.xml.
	 */
	protected Set deletedTasks;
	/**
	 * Only reports that were split into several per-log reports get an entry here, keyed by the
	 * old report's id attribute, with the new report ids in creation order.
	 */
	protected HashMap oldReportIdToNewReportIdsList;

	public DataUpgrade3_5To3_7() {
		// Every path in this class is built by plain string concatenation onto ZALMERIO_ROOT_PATH,
		// as in root + "temp/patches/backup/upgrade3.5To3.7_" + millis + "/", so the trailing
		// slash matters for the folders built from it.
		BACKUP_FOLDER_PATH = Configuration.ZALMERIO_ROOT_PATH + "temp/patches/backup/upgrade3.5To3.7_" + System.currentTimeMillis() + "/";
		REPORTS_BACKUP_FOLDER_PATH = BACKUP_FOLDER_PATH + "reports/";
		remoteZalmerioAccountIds = new HashSet();
		remoteZalmerioToAccountId = new HashMap();
		deletedSchedulers = new HashSet();
		deletedTasks = new HashSet();
		oldReportIdToNewReportIdsList = new HashMap();
	}

	/**
	 * The order below is required. updateEnterpriseToAccounts must fill remoteZalmerioToAccountId
	 * before updateRemoteLogsAccounts reads it. updateTasksWithScheduler leaves report-task
	 * schedulers in scheduler.xml so that updateReports can still find them. The last two steps
	 * rely on the ids gathered by all earlier steps.
	 */
	public void doUpgrade() {
		// The start entry is written before any file is touched. Every step catches its own
		// exceptions, so the finished entry below is written even when a step has only logged a
		// failure.
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "upgrade 3.5 to 3.7", "WIZARDS", "started upgrade from 3.5 to 3.7");

		// create a backup zip of the conf folder before the upgrade
		createBackupZip();

		// convert cloud nodes and remote logs to remote accounts
		updateEnterpriseToAccounts();
		updateRemoteLogsAccounts();

		// pass jobs data from tasks and schedulers file into tasks xml 
		updateTasksWithScheduler();

		// remove obsolete tasks
		deleteObsoleteTasks();

		// pass jobs data from schedulers file into verifiers xml
		updateVerifiersWithScheduler();

		// convert old reports into new reports
		updateReports();

		// update configuration images with the new accounts, schedulers, tasks and reports ids
		updateConfigurationImages();

		// update metadata with the new accounts, schedulers, tasks and reports ids
		updateMetadatas();

		// This entry marks only that all steps returned, not that each one succeeded; the log
		// holds any step errors.
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "upgrade 3.5 to 3.7", "WIZARDS", "finished upgrade from 3.5 to 3.7");
	}

	/**
	 * Returns without a backup when there is no conf folder. A failure while archiving is only
	 * logged, and the upgrade goes on without a backup zip.
	 */
	protected void createBackupZip() {
		File confDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf");
		if (!confDir.exists()) {
			return;
		}

		try {
			File backupFolder = new File(BACKUP_FOLDER_PATH);
			if (!backupFolder.exists()) {
				// mkdirs builds the whole timestamped chain of folders.
				backupFolder.mkdirs();
			}
			// The archive is written into the timestamped backup folder with this base name.
			ArchiveService archiveService = new ArchiveService(BACKUP_FOLDER_PATH, "ZalmeRioCenter3.5ConfBackup");
			// The archive must be created before files are added and closed only after all of them
			// are in.
			archiveService.createArchive();
			// The conf folder's parent is passed as the second argument together with the folder
			// itself.
			archiveService.addAllFromDirectory(confDir, confDir.getParentFile(), true);
			archiveService.closeArchive();
		} catch (Exception e) {
			log.error("Failed to create backup zip file", e);
		}
	}

	/**
	 * Turns each XplgNode child of the cloud.xml root into an Account element in addressBook.xml,
	 * maps node attributes to account attributes, records the ids and host mapping, and then
	 * deletes cloud.xml.
	 */
	protected void updateEnterpriseToAccounts() {
		try {
			File cloudFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/cloud/cloud.xml").getAbsoluteFile();
			// With no cloud.xml there is nothing to convert, and both id fields stay empty for the
			// later steps.
			if (!cloudFile.exists()) {
				return;
			}

			File accountsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/addressBook.xml").getAbsoluteFile();

			Document doc = XMLUtil.parseXML(cloudFile.getAbsolutePath());
			if (doc != null) {
				Element cloudElem = doc.getDocumentElement();
				if (cloudElem != null) {
					List list = XMLUtil.getChildsElementsByTagName(cloudElem, "XplgNode");
					// When there are no nodes, the address book is not touched and cloud.xml is
					// kept.
					if (list.size() > 0) {
						// doc is reused for the address book, so the new Account elements below
						// are created by the same document they are appended to.
						doc = XMLUtil.parseXML(accountsFile.getAbsolutePath());
						Element accountsElem = doc.getDocumentElement();
						if (accountsElem != null) {
							for (int i = 0; i < list.size(); i++) {
								Element elem = (Element) list.get(i);
								Element accElem = doc.createElement("Account");
								// The node id is kept as the account id; that is what lets
								// configuration images and metadata match old node references to
								// the new accounts later.
								String accountId = XMLUtil.getAttribute(elem, "id", "");
								accElem.setAttribute("id", accountId);
								accElem.setAttribute("name", XMLUtil.getAttribute(elem, "name", ""));
								accElem.setAttribute("description", XMLUtil.getAttribute(elem, "description", ""));
								accElem.setAttribute("classKey", "zalmerio.eye.media.remote.RemoteXplgAccount");
								String host = XMLUtil.getAttribute(elem, "host", "");
								accElem.setAttribute("hostName", host);
								// The node attributes are renamed for the account: commType
								// becomes conType, port becomes httpPort, UserName becomes
								// userName, Password becomes pwd and autologin becomes
								// isAutoLoging. A missing attribute becomes an empty string.
								accElem.setAttribute("conType", XMLUtil.getAttribute(elem, "commType", ""));
								accElem.setAttribute("httpPort", XMLUtil.getAttribute(elem, "port", ""));
								accElem.setAttribute("context", XMLUtil.getAttribute(elem, "context", ""));
								accElem.setAttribute("userName", XMLUtil.getAttribute(elem, "UserName", ""));
								accElem.setAttribute("pwd", XMLUtil.getAttribute(elem, "Password", ""));
								accElem.setAttribute("isAutoLoging", XMLUtil.getAttribute(elem, "autologin", ""));

								accountsElem.appendChild(accElem);

								// These ids are recorded as each node is converted, before the
								// file is saved.
								remoteZalmerioAccountIds.add(accountId);
								remoteZalmerioToAccountId.put(host, accountId);
							}
							// The address book is written only after cloud.xml has been deleted.
							// If the delete fails, the address book is not written, but the two id
							// fields are already filled, so later steps still act on these ids.
							if (cloudFile.delete()) {
								XMLUtil.saveXml(doc, accountsFile);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to upgrade cloud to remote accounts", e);
		}
	}

	/**
	 * Gives each logsconf XML that has a RemoteZalmerio element a remoteAccountId. It reuses the
	 * account of a converted cloud node on the same host, or of an account made earlier in this
	 * loop, and otherwise creates a new account.
	 */
	protected void updateRemoteLogsAccounts() {
		try {
			File logsConfFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logsconf").getAbsoluteFile();
			if (!logsConfFolder.exists()) {
				return;
			}

			File accountsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/addressBook.xml").getAbsoluteFile();

			File[] logConfFiles = null;
			File logConfFile = null;
			Document doc = null;
			Element zalmerioElem = null;
			Document accountsDoc = null;
			Element accountsElem = null;
			Element remoteZalmerioElem = null;
			List list = null;
			String host = null;
			String accountId = null;
			boolean foundAccount = false;
			boolean addedAccount = false;
			// Holds the accounts created in this method, keyed by host, so that several log files
			// on one host without a cloud node share one new account.
			HashMap hostToNewAccountId = new HashMap();
			Element accountElem = null;

			// listFiles returns null when the path cannot be listed; the loop condition treats
			// that as no files.
			logConfFiles = logsConfFolder.listFiles();
			for (int i = 0; logConfFiles != null && i < logConfFiles.length; i++) {
				logConfFile = logConfFiles[i];
				if (logConfFile.isDirectory() == false) {
					if (logConfFile.getName().endsWith(".xml")) {
						doc = XMLUtil.parseXML(logConfFile.getAbsolutePath());
						if (doc != null) {
							zalmerioElem = doc.getDocumentElement();
							if (zalmerioElem != null) {
								// Only the first RemoteZalmerio element found in a file is given
								// an account id.
								list = XMLUtil.getElementsByTagName(zalmerioElem, "RemoteZalmerio");
								if (list.size() > 0) {
									remoteZalmerioElem = (Element) list.get(0);
									host = remoteZalmerioElem.getAttribute("host");
									if (host != null) {
										// For example, two log files on host h with no cloud node
										// for h: the first finds nothing in either map and creates
										// an account, and the second finds that account in
										// hostToNewAccountId and reuses its id.
										accountId = (String) remoteZalmerioToAccountId.get(host);
										if (accountId == null || accountId.length() == 0) {
											accountId = (String) hostToNewAccountId.get(host);
										}
										foundAccount = (accountId != null && accountId.length() > 0);

										// create a remote account for this host
										if (!foundAccount) {
											// The address book is parsed lazily, once, when the
											// first new account is needed. All new accounts go
											// into that one document, which is saved after the
											// loop.
											if (accountsDoc == null) {
												accountsDoc = XMLUtil.parseXML(accountsFile.getAbsolutePath());
												accountsElem = accountsDoc.getDocumentElement();
											}
											accountElem = accountsDoc.createElement("Account");
											// The id is the current time in milliseconds; the 20
											// ms sleep below makes the next new account get a
											// larger value.
											accountId = String.valueOf(System.currentTimeMillis());
											accountElem.setAttribute("id", accountId);
											// The account name is the host; description,
											// connection and login values come from the
											// RemoteZalmerio attributes, renamed as in
											// updateEnterpriseToAccounts except that protocol
											// becomes conType and passwd becomes pwd.
											accountElem.setAttribute("name", host);
											accountElem.setAttribute("description", XMLUtil.getAttribute(remoteZalmerioElem, "description", ""));
											accountElem.setAttribute("classKey", "zalmerio.eye.media.remote.RemoteXplgAccount");
											accountElem.setAttribute("hostName", XMLUtil.getAttribute(remoteZalmerioElem, "host", ""));
											accountElem.setAttribute("conType", XMLUtil.getAttribute(remoteZalmerioElem, "protocol", ""));
											accountElem.setAttribute("httpPort", XMLUtil.getAttribute(remoteZalmerioElem, "port", ""));
											accountElem.setAttribute("context", XMLUtil.getAttribute(remoteZalmerioElem, "context", ""));
											accountElem.setAttribute("userName", XMLUtil.getAttribute(remoteZalmerioElem, "userName", ""));
											accountElem.setAttribute("pwd", XMLUtil.getAttribute(remoteZalmerioElem, "passwd", ""));
											accountElem.setAttribute("isAutoLoging", XMLUtil.getAttribute(remoteZalmerioElem, "autologin", ""));

											accountsElem.appendChild(accountElem);
											addedAccount = true;

											hostToNewAccountId.put(host, accountId);

											//make sure accounts have different ids
											Thread.sleep(20);
										}
										// Each matched log file is saved right away with its
										// account id, whether the account was found or created.
										remoteZalmerioElem.setAttribute("remoteAccountId", accountId);
										XMLUtil.saveXml(doc, logConfFile);
									}
								}
							}
						}
					}
				}
			}
			// The address book is rewritten only when at least one account was created here.
			if (addedAccount) {
				if (accountsDoc != null) {
					XMLUtil.saveXml(accountsDoc, accountsFile);
				}
			}
		} catch (Exception e) {
			log.error("Failed to upgrade cloud to remote accounts", e);
		}
	}

	/**
	 * For each ScheduleOp whose JobTag is an ActionJob pointing to an existing, non-report xpoTask
	 * that has a Trigger, this converts a simple trigger to a cron trigger, marks the schedule
	 * external, and appends a copy inside that xpoTask. It then removes the schedule from
	 * scheduler.xml and records its JobDetails id.
	 */
	protected void updateTasksWithScheduler() {
		File tasksFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml").getAbsoluteFile();
		File schedulerFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/scheduler.xml").getAbsoluteFile();
		// Both files are required; if either is missing the step only logs an error and changes
		// nothing.
		if (!tasksFile.exists()) {
			log.error(tasksFile.getAbsolutePath() + " does not exist, cannot update tasks with scheduler");
			return;
		}
		if (!schedulerFile.exists()) {
			log.error(schedulerFile.getAbsolutePath() + " does not exist, cannot update tasks with scheduler");
			return;
		}

		Document tasksDoc = null;
		Document tasksDocBackup = null;
		Document schedulersDoc = null;
		Element xpoTaskManagerElem = null;
		List tasksList = null;
		try {

			tasksDoc = XMLUtil.parseXML(tasksFile.getAbsolutePath());
			// A second, untouched parse of the tasks file is kept so the catch block can write the
			// original content back if anything fails after the in-memory edits.
			tasksDocBackup = XMLUtil.parseXML(tasksFile.getAbsolutePath());
			if (tasksDoc != null) {
				xpoTaskManagerElem = tasksDoc.getDocumentElement();
				if (xpoTaskManagerElem != null) {
					tasksList = XMLUtil.getChildsElementsByTagName(xpoTaskManagerElem, "xpoTask");
					if (tasksList.size() > 0) {
						// scheduler.xml is read only when there is at least one xpoTask.
						schedulersDoc = XMLUtil.parseXML(schedulerFile.getAbsolutePath());
						Element schedulerElem = schedulersDoc.getDocumentElement();
						if (schedulerElem != null) {
							List schedulersList = XMLUtil.getChildsElementsByTagName(schedulerElem, "ScheduleOp");
							if (schedulersList.size() > 0) {

								// Indexes tasks by id for the scheduler loop; tasks without an id
								// cannot be matched, and with duplicate ids the last one wins.
								HashMap tasksMap = new HashMap();
								Element xpoTaskElem = null;
								String taskId = null;
								for (int i = 0; i < tasksList.size(); i++) {
									xpoTaskElem = (Element) tasksList.get(i);
									taskId = xpoTaskElem.getAttribute("id");
									if (taskId != null && taskId.length() > 0) {
										tasksMap.put(taskId, xpoTaskElem);
									}
								}

								Element scheduleOpElem = null;
								Element jobDetailsElem = null;
								Element jobTagElem = null;
								String jobDetailsId = null;
								String jobTagClassKey = null;
								for (int i = 0; i < schedulersList.size(); i++) {
									scheduleOpElem = (Element) schedulersList.get(i);
									jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
									if (jobDetailsElem != null) {
										jobDetailsId = jobDetailsElem.getAttribute("id");
										jobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
										if (jobTagElem != null) {
											jobTagClassKey = jobTagElem.getAttribute("classKey");
											// Only ActionJob schedules are moved here; VerifierJob
											// schedules are left for updateVerifiersWithScheduler.
											if (jobTagClassKey != null && jobTagClassKey.equals("zalmerio.eye.scheduler.ActionJob")) {

												taskId = jobTagElem.getAttribute("actionId");
												if (taskId != null && taskId.length() > 0) {
													xpoTaskElem = (Element) tasksMap.get(taskId);
													if (xpoTaskElem != null) {
														String taskClassKey = xpoTaskElem.getAttribute("classKey");
														if (taskClassKey != null && taskClassKey.length() > 0) {
															// keep reports jobs separated from tasks
															if (!taskClassKey.equals("zalmerio.eye.automation.tasks.reports.ReportTask")) {
																Element triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
																// A schedule without a Trigger element is left in
																// scheduler.xml unchanged.
																if (triggerElement != null) {
																	String triggerClassKey = triggerElement.getAttribute("classKey");
																	if (triggerClassKey != null && triggerClassKey.equals("zalmerio.eye.scheduler.XpoSimpleTrigger")) {
																		// Only XpoSimpleTrigger triggers are rewritten; any
																		// other trigger class is copied into the task as it
																		// is.
																		Element cronTriggerElement = getCronTriggerElementFromSimpleTriggerElement(triggerElement);
																		if (cronTriggerElement != null) {
																			scheduleOpElem.replaceChild(cronTriggerElement, triggerElement);
																		}
																	}
																	// add scheduler to task in tasks xml
																	scheduleOpElem.setAttribute("external", "true");
																	// scheduleOpElem belongs to the schedulers document,
																	// so it must be imported into tasksDoc before
																	// appending; a node from another document cannot be
																	// appended directly under DOM.
																	Element imported = (Element) tasksDoc.importNode(scheduleOpElem, true);
																	xpoTaskElem.appendChild(imported);

																	// remove scheduler from scheduler xml
																	schedulerElem.removeChild(scheduleOpElem);

																	// add scheduler to list of deleted schedulers
																	if (jobDetailsId != null && jobDetailsId.length() > 0) {
																		deletedSchedulers.add(jobDetailsId);
																	}
																}
															}
														}

													}
												}
											}
										}
									}
								}

								// The tasks file is written before scheduler.xml, so if writing
								// scheduler.xml throws, the catch restores the tasks file and both
								// files end up as they were before.
								XMLUtil.saveXml(tasksDoc, tasksFile);

								XMLUtil.saveXml(schedulersDoc, schedulerFile);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to update tasks with scheduler, saving old tasks file", e);
			try {
				if (tasksDocBackup != null) {
					XMLUtil.saveXml(tasksDocBackup, tasksFile);
				}
			} catch (Exception e1) {
				log.error("Failed to save old tasks file", e1);
			}
		}
	}

	/**
	 * Removes every xpoTask whose classKey is ExportModuleTask or DownloadFileTask from
	 * xpotasks.xml.
	 */
	protected void deleteObsoleteTasks() {
		File tasksFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml").getAbsoluteFile();
		if (!tasksFile.exists()) {
			log.error(tasksFile.getAbsolutePath() + " does not exist, cannot delete obsolete tasks");
			return;
		}

		Document tasksDoc = null;
		Element xpoTaskManagerElem = null;
		List tasksList = null;
		try {

			// This parses the file as updateTasksWithScheduler saved it, so moved schedules are
			// part of what gets written back.
			tasksDoc = XMLUtil.parseXML(tasksFile.getAbsolutePath());
			if (tasksDoc != null) {
				xpoTaskManagerElem = tasksDoc.getDocumentElement();
				if (xpoTaskManagerElem != null) {
					tasksList = XMLUtil.getChildsElementsByTagName(xpoTaskManagerElem, "xpoTask");
					if (tasksList.size() > 0) {
						Element xpoTaskElem = null;
						String taskClassKey = null;
						for (int i = 0; i < tasksList.size(); i++) {
							xpoTaskElem = (Element) tasksList.get(i);
							if (xpoTaskElem != null) {
								taskClassKey = xpoTaskElem.getAttribute("classKey");
								if (taskClassKey != null && taskClassKey.length() > 0) {

									// remove obsolete tasks
									if (taskClassKey.equals("zalmerio.eye.automation.tasks.export.ExportModuleTask")
											|| taskClassKey.equals("zalmerio.eye.automation.tasks.download.DownloadFileTask")) {

										// Each removal is made on the parent root element, so the
										// matching task disappears from the document.
										xpoTaskManagerElem.removeChild(xpoTaskElem);
									}
								}
							}
						}
						// The file is saved whenever it has at least one xpoTask, even if no task
						// was removed.
						XMLUtil.saveXml(tasksDoc, tasksFile);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to update delete obsolete tasks", e);
		}
	}

	/**
	 * Moves VerifierJob schedules from scheduler.xml into the verifier files. Each verifier gets
	 * its own schedule; a verifier without one gets a copy of rootVerifier's schedule only when no
	 * other non-root verifier references it.
	 */
	protected void updateVerifiersWithScheduler() {
		File verifiersFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/verifiers/").getAbsoluteFile();
		File schedulerFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/scheduler.xml").getAbsoluteFile();
		if (!verifiersFolder.exists()) {
			log.error(verifiersFolder.getAbsolutePath() + " does not exist, cannot update verifiers with scheduler");
			return;
		}
		if (!schedulerFile.exists()) {
			log.error(schedulerFile.getAbsolutePath() + " does not exist, cannot update verifiers with scheduler");
			return;
		}

		HashSet nonRootVerifierChildren = null;
		HashMap verifierToSchedulerMap = null;
		File[] verifiers = null;
		File verifierFile = null;
		Document verifierDoc = null;
		Element zalmerioElem = null;
		Element verifierElem = null;
		String verifierId = null;
		Element rootVerifierScheduleOpElem = null;
		Element scheduleOpElem = null;
		try {

			// Ids that appear as a VerifierRef under some verifier other than rootVerifier; those
			// verifiers are nested and must not inherit the root schedule.
			nonRootVerifierChildren = getNonRootVerifierChildren();

			// This call already detaches the verifier schedules and saves scheduler.xml, so from
			// here on they exist only in this map until written into the verifier files.
			verifierToSchedulerMap = getVerifierToSchedulerMap();
			if (verifierToSchedulerMap.size() > 0) {

				verifiers = verifiersFolder.listFiles();

				// rootVerifier's own schedule is taken out of the map and is never written to a
				// file itself; it serves only as the source for the copies below.
				rootVerifierScheduleOpElem = (Element) verifierToSchedulerMap.remove("rootVerifier");

				for (int i = 0; verifiers != null && i < verifiers.length; i++) {
					verifierFile = verifiers[i];
					// Every entry in the folder is parsed, with no filter on name or type.
					verifierDoc = XMLUtil.parseXML(verifierFile.getAbsolutePath());
					if (verifierDoc != null) {
						zalmerioElem = verifierDoc.getDocumentElement();
						if (zalmerioElem != null) {
							verifierElem = XMLUtil.getFirstElementByTagName(zalmerioElem, "Verifier");
							if (verifierElem != null) {
								verifierId = verifierElem.getAttribute("id");
								if (verifierId != null && verifierId.length() > 0 && !verifierId.equals("rootVerifier")) {

									// Removing the entry means each schedule is used by at most
									// one verifier file.
									scheduleOpElem = (Element) verifierToSchedulerMap.remove(verifierId);

									// Example: if rootVerifier has schedule S, verifier A has no
									// schedule and is not referenced by any non-root verifier, and
									// B is referenced from A, then A gets a copy of S and B gets
									// nothing from the root.
									if (scheduleOpElem == null && rootVerifierScheduleOpElem != null && !nonRootVerifierChildren.contains(verifierId)) {

										// keep root verifier trigger only if this verifier is a direct child of the root verifier
										scheduleOpElem = (Element) rootVerifierScheduleOpElem.cloneNode(true);

									}

									if (scheduleOpElem != null) {
										Element triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
										if (triggerElement != null) {
											String triggerClassKey = triggerElement.getAttribute("classKey");
											if (triggerClassKey != null && triggerClassKey.equals("zalmerio.eye.scheduler.XpoSimpleTrigger")) {
												Element cronTriggerElement = getCronTriggerElementFromSimpleTriggerElement(triggerElement);
												if (cronTriggerElement != null) {
													scheduleOpElem.replaceChild(cronTriggerElement, triggerElement);
												}
											}
											// add scheduler to verifier
											scheduleOpElem.setAttribute("external", "true");
											// The schedule still belongs to the schedulers
											// document, so it is imported into the verifier
											// document before appending.
											Element imported = (Element) verifierDoc.importNode(scheduleOpElem, true);
											verifierElem.appendChild(imported);

											// Only verifier files that received a schedule are
											// rewritten.
											XMLUtil.saveXml(verifierDoc, verifierFile);

										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to update verifiers with scheduler", e);
		}
	}

	/**
	 * Parses every file in the verifiers folder and, for each Verifier other than rootVerifier,
	 * collects the ids of its direct VerifierRef children. The result holds every verifier nested
	 * under a non-root verifier.
	 */
	private HashSet getNonRootVerifierChildren() {
		HashSet nonRootVerifierChildren = new HashSet();

		File verifiersFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/verifiers/").getAbsoluteFile();

		File[] verifiers = verifiersFolder.listFiles();
		File verifierFile = null;
		Document verifierDoc = null;
		Element zalmerioElem = null;
		Element verifierElem = null;
		String verifierId = null;
		List verifierRefsList = null;
		Element verifierRefElem = null;
		String id = null;
		for (int i = 0; verifiers != null && i < verifiers.length; i++) {
			verifierFile = verifiers[i];
			verifierDoc = XMLUtil.parseXML(verifierFile.getAbsolutePath());
			if (verifierDoc != null) {
				zalmerioElem = verifierDoc.getDocumentElement();
				if (zalmerioElem != null) {
					verifierElem = XMLUtil.getFirstElementByTagName(zalmerioElem, "Verifier");
					if (verifierElem != null) {
						verifierId = verifierElem.getAttribute("id");
						// References made by rootVerifier are deliberately not collected, so its
						// direct children stay out of the set and qualify for the root schedule.
						if (verifierId != null && verifierId.length() > 0 && !verifierId.equals("rootVerifier")) {

							verifierRefsList = XMLUtil.getChildsElementsByTagName(verifierElem, "VerifierRef");
							if (verifierRefsList.size() > 0) {
								for (int j = 0; j < verifierRefsList.size(); j++) {
									verifierRefElem = (Element) verifierRefsList.get(j);
									id = verifierRefElem.getAttribute("id");
									if (id != null && id.length() > 0) {
										nonRootVerifierChildren.add(id);
									}
								}
							}
						}

					}
				}
			}
		}

		return nonRootVerifierChildren;
	}

	/**
	 * Builds a map from verifierId to ScheduleOp for every VerifierJob schedule, detaches those
	 * schedules from the scheduler document, records their JobDetails ids, and saves scheduler.xml
	 * if any were found. Returns null when scheduler.xml is missing.
	 */
	private HashMap getVerifierToSchedulerMap() {
		File schedulerFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/scheduler.xml").getAbsoluteFile();
		if (!schedulerFile.exists()) {
			return null;
		}

		HashMap verifierToSchedulerMap = new HashMap();
		Document schedulersDoc = null;
		try {
			schedulersDoc = XMLUtil.parseXML(schedulerFile.getAbsolutePath());
			Element schedulerElem = schedulersDoc.getDocumentElement();
			if (schedulerElem != null) {
				List schedulersList = XMLUtil.getChildsElementsByTagName(schedulerElem, "ScheduleOp");
				if (schedulersList.size() > 0) {

					Element scheduleOpElem = null;
					Element jobDetailsElem = null;
					Element jobTagElem = null;
					String jobDetailsId = null;
					String jobTagClassKey = null;
					for (int i = 0; i < schedulersList.size(); i++) {
						scheduleOpElem = (Element) schedulersList.get(i);
						jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
						if (jobDetailsElem != null) {
							jobDetailsId = jobDetailsElem.getAttribute("id");
							jobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
							if (jobTagElem != null) {
								jobTagClassKey = jobTagElem.getAttribute("classKey");
								if (jobTagClassKey != null && jobTagClassKey.equals("zalmerio.eye.scheduler.VerifierJob")) {

									String verifierId = jobTagElem.getAttribute("verifierId");
									if (verifierId != null && verifierId.length() > 0) {
										// The mapped element is then detached but still owned by
										// the schedulers document, so callers must import it into
										// their own document.
										verifierToSchedulerMap.put(verifierId, scheduleOpElem);

										// remove the scheduler from scheduler file
										schedulerElem.removeChild(scheduleOpElem);

										// add scheduler to list of deleted schedulers
										if (jobDetailsId != null && jobDetailsId.length() > 0) {
											deletedSchedulers.add(jobDetailsId);
										}
									}
								}
							}
						}
					}

					// scheduler.xml is rewritten only when at least one verifier schedule was
					// removed.
					if (verifierToSchedulerMap.size() > 0) {
						// save file without verifier schedulers
						XMLUtil.saveXml(schedulersDoc, schedulerFile);
					}
				}
			}
		} catch (Exception e) {
			// On failure, whatever was collected before the exception is still returned, and the
			// file may not have been saved.
			log.error("Failed to get verifier to scheduler map", e);
		}
		return verifierToSchedulerMap;
	}

	/**
	 * For each folder under reports/saved that has conf/report.xml, this backs up the report
	 * files, attaches the report's schedule converted to a ReportJob with a cron trigger, and
	 * turns an existing verifier into a mail xpoTask. It then either saves the report in place or,
	 * when its tasks cover several logs, splits it into one new report per log.
	 */
	protected void updateReports() {
		File reportsFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "reports/saved").getAbsoluteFile();
		if (!reportsFolder.exists()) {
			log.error(reportsFolder.getAbsolutePath() + " does not exist, cannot update reports");
			return;
		}

		try {
			// This also removes the report tasks and their schedules from xpotasks.xml and
			// scheduler.xml. It returns null when either file is missing, which the lookup below
			// allows for.
			HashMap reportToSchedulerMap = getReportToSchedulerMap();

			// Built on the first report that has a verifier and reused for the rest, so the
			// address book and tasks file are read at most once.
			HashMap taskIdToEmailAddress = null;

			File[] reports = reportsFolder.listFiles();
			File reportFolder = null;
			File reportFile = null;
			String reportId = null;

			// backup and update reports
			for (int i = 0; reports != null && i < reports.length; i++) {
				reportFolder = reports[i];
				if (reportFolder.isDirectory()) {
					// The folder name is used only for the backup path; it is replaced below by
					// the id attribute in report.xml, which is the key for the schedule lookup and
					// for oldReportIdToNewReportIdsList.
					reportId = reportFolder.getName();
					reportFile = new File(reportFolder, "conf/report.xml");
					if (reportFile.exists()) {
						File reportBackupFolder = new File(REPORTS_BACKUP_FOLDER_PATH + reportId + "/conf/");
						if (!reportBackupFolder.exists()) {
							reportBackupFolder.mkdirs();
						}

						File reportBackupFile = new File(reportBackupFolder + "/report.xml");

						try {
							FileUtil.copy(reportFile, reportBackupFile, true);
						} catch (Exception e) {
							log.error("Failed to create a backup copy of report " + reportId, e);
							// A report whose backup cannot be made is skipped and left unchanged.
							continue;
						}

						// check if report had verifier and if so back it up as well
						File reportVerifierFile = new File(reportFolder, "conf/verifier.xml");
						boolean hasVerifier = reportVerifierFile.exists();
						if (hasVerifier) {
							// initialize task id to email addresses map if it hasn't been initialize yet
							if (taskIdToEmailAddress == null) {
								taskIdToEmailAddress = getTaskIdToEmailAddressMap();
							}

							// backup report verifier
							File reportVerifierBackupFile = new File(reportBackupFolder + "/verifier.xml");
							try {
								FileUtil.copy(reportVerifierFile, reportVerifierBackupFile, true);
							} catch (Exception e) {
								log.error("Failed to create a backup copy of report verifier " + reportId, e);
								// The same applies when the verifier backup fails: the report is
								// not converted.
								continue;
							}
						}

						//update report
						Document reportDoc = XMLUtil.parseXML(reportFile.getAbsolutePath());
						if (reportDoc != null) {
							Element reportElem = reportDoc.getDocumentElement();
							Element clonedReportElement = null;
							if (reportElem != null) {
								reportId = reportElem.getAttribute("id");
								if (reportId != null && reportId.length() > 0) {

									// add scheduler module to report xml
									if (reportToSchedulerMap != null) {
										// Several reports listed under one report task map to the
										// same ScheduleOp element.
										Element scheduleOpElem = (Element) reportToSchedulerMap.get(reportId);
										if (scheduleOpElem != null) {
											//convert job details and trigger of the scheduleOp
											if (scheduleOpElem != null) {

												Element jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
												if (jobDetailsElem != null) {
													String jobDetailClassKey = jobDetailsElem.getAttribute("jobClass");
													if (jobDetailClassKey != null && jobDetailClassKey.equals("zalmerio.eye.scheduler.ActionJob")) {
														// The ActionJob JobDetails is replaced by a
														// ReportJob copy whose id is the report id.
														Element reportJobElement = getReportJobElementFromActionJobElement(reportId, jobDetailsElem);
														if (reportJobElement != null) {
															scheduleOpElem.replaceChild(reportJobElement, jobDetailsElem);
														}
													}
													Element triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
													if (triggerElement != null) {
														String triggerClassKey = triggerElement.getAttribute("classKey");
														if (triggerClassKey != null && triggerClassKey.equals("zalmerio.eye.scheduler.XpoSimpleTrigger")) {
															Element cronTriggerElement = getCronTriggerElementFromSimpleTriggerElement(triggerElement);
															if (cronTriggerElement != null) {
																// The converted cron trigger gets the report id as
																// its jobName.
																cronTriggerElement.setAttribute("jobName", reportId);
																scheduleOpElem.replaceChild(cronTriggerElement, triggerElement);
															}
														}

														// add scheduler to report xml
														scheduleOpElem.setAttribute("external", "true");
														// The schedule is owned by the schedulers document,
														// so it is imported before appending to the report
														// root.
														Element imported = (Element) reportDoc.importNode(scheduleOpElem, true);
														reportElem.appendChild(imported);

													}
												}
											}
										}
									}

									// preserve report verifier by putting it in report in task under xpoTask
									if (hasVerifier) {
										// Addresses come from the Task entries under the
										// verifier's SuccesTasks and FailTasks, looked up through
										// mail tasks and their mail accounts; the set drops
										// duplicates.
										HashSet emailAddressesSet = getEmailAddressesFromVerifier(reportVerifierFile, taskIdToEmailAddress);
										StringBuffer emailAddressesBuffer = new StringBuffer();

										// The addresses are joined with ';', so a set holding A
										// and B gives "A;B" or "B;A", depending on HashSet
										// iteration order.
										Iterator it = emailAddressesSet.iterator();
										int counter = 0;
										while (it.hasNext()) {
											if (counter > 0) {
												emailAddressesBuffer.append(";");
											}
											emailAddressesBuffer.append(it.next());
											counter++;
										}
										// The mail xpoTask is added only when at least one address
										// was found.
										if (counter > 0) {
											Element xpoTaskElem = getReportXpoTaskElement(reportDoc, emailAddressesBuffer.toString());
											if (xpoTaskElem != null) {
												reportElem.appendChild(xpoTaskElem);
											}
										}
										// delete the verifier file
										FileUtil.deleteFile(reportVerifierFile, true, null, false);
									}

									// split report tasks by log
									int numberOfLogs = 0;
									// Per-log shallow clones of SubReport and its
									// SubReportGenerator, plus which log each case id belongs to,
									// for the split below.
									HashMap logIdToClonedSubReportElement = new HashMap();
									HashMap logIdToClonedSubReportGeneratorElement = new HashMap();
									HashMap caseIdToLogId = new HashMap();

									Element subReportElem = XMLUtil.getElementByTagName(reportElem, "SubReport");
									Element clonedSubReportElem = null;
									if (subReportElem != null) {
										Element subReportGeneratorElem = XMLUtil.getElementByTagName(subReportElem, "SubReportGenerator");
										Element clonedSubReportGeneratorElem = null;
										if (subReportGeneratorElem != null) {
											List reportTasksList = XMLUtil.getChildsElementsByTagName(subReportGeneratorElem, "ReportTask");
											// Splitting is only considered when the generator
											// holds more than one ReportTask.
											if (reportTasksList.size() > 1) {
												Element reportTaskElem = null;
												Element aggregationConfElem = null;
												String caseId = null;
												String classKey = null;
												String logId = null;

												for (int j = 0; j < reportTasksList.size(); j++) {
													reportTaskElem = (Element) reportTasksList.get(j);
													caseId = reportTaskElem.getAttribute("caseId");
													if (caseId != null && caseId.length() > 0) {
														aggregationConfElem = XMLUtil.getElementByTagName(reportTaskElem, "AggregationConf");
														if (aggregationConfElem != null) {
															classKey = aggregationConfElem.getAttribute("builderClass");
															if (classKey != null && classKey.length() > 0) {
																// Only tasks built by LogAggregationConfBuilder with
																// a logId take part; other ReportTasks are not
																// copied into any per-log clone.
																if (classKey.equals("zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder")) {
																	logId = aggregationConfElem.getAttribute("logId");
																	if (logId != null && logId.length() > 0) {
																		// The first task for a log creates shallow clones,
																		// with attributes only and no children, of SubReport
																		// and SubReportGenerator; later tasks for the same
																		// log are appended to that same generator clone.
																		if (logIdToClonedSubReportElement.get(logId) == null) {
																			clonedSubReportElem = (Element) subReportElem.cloneNode(false);
																			logIdToClonedSubReportElement.put(logId, clonedSubReportElem);

																			clonedSubReportGeneratorElem = (Element) subReportGeneratorElem.cloneNode(false);
																			logIdToClonedSubReportGeneratorElement.put(logId, clonedSubReportGeneratorElem);
																			clonedSubReportElem.appendChild(clonedSubReportGeneratorElem);

																			// numberOfLogs counts distinct log ids, not tasks.
																			numberOfLogs++;
																		}
																		clonedSubReportGeneratorElem = (Element) logIdToClonedSubReportGeneratorElement.get(logId);
																		Element clonedReportTaskElement = (Element) reportTaskElem.cloneNode(true);
																		clonedSubReportGeneratorElem.appendChild(clonedReportTaskElement);

																		caseIdToLogId.put(caseId, logId);
																	}
																}
															}
														}
													}
												}
											}
										}

										// Example: tasks T1 (case c1, log L1), T2 (c2, L2) and T3
										// (c3, L1) give two clones, L1 holding T1, T3, c1 and c3
										// and L2 holding T2 and c2, with numberOfLogs = 2. Cases
										// without a mapped task are not copied.
										List casesList = XMLUtil.getChildsElementsByTagName(subReportElem, "Case");
										if (casesList.size() > 0) {
											Element caseElem = null;
											String caseId = null;
											String logId = null;
											for (int j = 0; j < casesList.size(); j++) {
												caseElem = (Element) casesList.get(j);
												caseId = caseElem.getAttribute("id");
												if (caseId != null && caseId.length() > 0) {
													logId = (String) caseIdToLogId.get(caseId);
													if (logId != null && logId.length() > 0) {
														clonedSubReportElem = (Element) logIdToClonedSubReportElement.get(logId);
														if (clonedSubReportElem != null) {
															Element clonedCaseElem = (Element) caseElem.cloneNode(true);
															clonedSubReportElem.appendChild(clonedCaseElem);
														}
													}
												}
											}
										}

									}

									// split report and report xpoTask to multiple reports and tasks
									if (numberOfLogs > 1) {
										Iterator it = logIdToClonedSubReportElement.entrySet().iterator();
										Map.Entry entry = null;
										String logId = null;
										String newReportId = null;
										String newReportName = null;
										File oldReportDataFolder = null;
										File newReportFolder = null;
										File newReportConfFolder = null;
										File newReportDataFolder = null;
										File newReportFile = null;
										while (it.hasNext()) {
											entry = (Map.Entry) it.next();
											logId = (String) entry.getKey();

											clonedSubReportElem = (Element) entry.getValue();
											// create new report
											clonedReportElement = (Element) reportElem.cloneNode(true);

											// report id should be something like this Aggregation_1350354155534
											newReportId = "Aggregation_" + System.currentTimeMillis();
											clonedReportElement.setAttribute("id", newReportId);
											newReportName = clonedReportElement.getAttribute("name");
											if (newReportName != null) {
												// For example, a report named Errors split for log
												// L1 becomes "Errors (L1)".
												newReportName = newReportName + " (" + logId + ")";
												clonedReportElement.setAttribute("name", newReportName);
											}
											// replace subReport module in report
											subReportElem = XMLUtil.getElementByTagName(clonedReportElement, "SubReport");
											// The per-log SubReport clone was made by reportDoc,
											// like clonedReportElement, so it can replace the
											// copied SubReport without importing. Each clone is
											// used by exactly one new report.
											clonedReportElement.replaceChild(clonedSubReportElem, subReportElem);

											// remove reportGenerator data
											Element reportGeneratorElem = XMLUtil.getElementByTagName(clonedReportElement, "ReportGenerator");
											if (reportGeneratorElem != null) {
												// The shallow clone keeps the ReportGenerator
												// attributes and drops all its child elements.
												Element clonedReportGeneratorElem = (Element) reportGeneratorElem.cloneNode(false);
												clonedReportElement.replaceChild(clonedReportGeneratorElem, reportGeneratorElem);

											}

											// create new scheduleOp node with a new scheduler id
											Element scheduleOpElem = XMLUtil.getElementByTagName(clonedReportElement, "ScheduleOp");
											if (scheduleOpElem != null) {
												// A fresh scheduler id goes into the JobDetails id
												// and the Trigger name and jobName, so the split
												// reports do not share one schedule id.
												String newSchedulerId = Long.toString(System.currentTimeMillis());

												Element jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
												if (jobDetailsElem != null) {
													jobDetailsElem.setAttribute("id", newSchedulerId);
												}
												Element triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
												if (triggerElement != null) {
													triggerElement.setAttribute("name", newSchedulerId);
													triggerElement.setAttribute("jobName", newSchedulerId);
												}

												Element clonedScheduledOpElem = (Element) scheduleOpElem.cloneNode(true);
												clonedReportElement.replaceChild(clonedScheduledOpElem, scheduleOpElem);
											}

											// save the new report
											Document newReportDoc = XMLUtil.buildXml();
											Element imported = (Element) newReportDoc.importNode(clonedReportElement, true);
											newReportDoc.appendChild(imported);

											// create actual report folders
											newReportFolder = new File(reportsFolder, newReportId);
											if (!newReportFolder.exists()) {
												newReportFolder.mkdirs();
											}
											newReportConfFolder = new File(newReportFolder, "conf");
											if (!newReportConfFolder.exists()) {
												newReportConfFolder.mkdirs();
											}
											newReportDataFolder = new File(newReportFolder, "data");
											if (!newReportDataFolder.exists()) {
												newReportDataFolder.mkdirs();
											}
											newReportFile = new File(newReportConfFolder, "report.xml");
											XMLUtil.saveXml(newReportDoc, newReportFile);

											// copy contents of old report data folder to all new report data folders
											oldReportDataFolder = new File(reportFolder, "data");
											if (oldReportDataFolder.exists()) {
												// Each new report receives a full copy of the old
												// report's data folder.
												FileUtil.copyDir(oldReportDataFolder, newReportDataFolder, true);
											}

											// update hashmap with old report id and new report ids
											List newReportIdsList = (List) oldReportIdToNewReportIdsList.get(reportId);
											if (newReportIdsList == null) {
												newReportIdsList = new ArrayList();
												oldReportIdToNewReportIdsList.put(reportId, newReportIdsList);
											}
											newReportIdsList.add(newReportId);

											//make sure reports have different ids
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
											}
										}

										// delete old report 
										FileUtil.deleteFile(reportFolder, true, null, true);

									} else {
										// save the updated report
										XMLUtil.saveXml(reportDoc, reportFile);
									}

								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to update reports", e);
		}
	}

	/**
	 * Detaches every ActionJob ScheduleOp still in scheduler.xml, keyed by its actionId. It then
	 * maps each Report id listed under a ReportTask xpoTask to that task's schedule and removes
	 * every ReportTask from the tasks document. Both files are saved only when at least one
	 * ActionJob schedule was found.
	 */
	private HashMap getReportToSchedulerMap() {
		File tasksFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml").getAbsoluteFile();
		File schedulerFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/scheduler.xml").getAbsoluteFile();
		if (!tasksFile.exists() || !schedulerFile.exists()) {
			return null;
		}

		HashMap reportToSchedulerMap = new HashMap();

		Document tasksDoc = null;
		Document schedulersDoc = null;
		Element xpoTaskManagerElem = null;
		List tasksList = null;
		HashMap schedulersMap = null;
		Element scheduleOpElem = null;
		try {

			tasksDoc = XMLUtil.parseXML(tasksFile.getAbsolutePath());
			if (tasksDoc != null) {
				xpoTaskManagerElem = tasksDoc.getDocumentElement();
				if (xpoTaskManagerElem != null) {
					schedulersMap = new HashMap();
					scheduleOpElem = null;
					tasksList = XMLUtil.getChildsElementsByTagName(xpoTaskManagerElem, "xpoTask");
					if (tasksList.size() > 0) {
						schedulersDoc = XMLUtil.parseXML(schedulerFile.getAbsolutePath());
						Element schedulerElem = schedulersDoc.getDocumentElement();
						if (schedulerElem != null) {
							List schedulersList = XMLUtil.getChildsElementsByTagName(schedulerElem, "ScheduleOp");
							if (schedulersList.size() > 0) {
								Element jobDetailsElem = null;
								Element jobTagElem = null;
								String jobDetailsId = null;
								String jobTagClassKey = null;
								String taskId = null;
								for (int i = 0; i < schedulersList.size(); i++) {
									scheduleOpElem = (Element) schedulersList.get(i);
									jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
									if (jobDetailsElem != null) {
										jobDetailsId = jobDetailsElem.getAttribute("id");
										jobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
										if (jobTagElem != null) {
											jobTagClassKey = jobTagElem.getAttribute("classKey");
											if (jobTagClassKey != null && jobTagClassKey.length() > 0) {
												if (jobTagClassKey.equals("zalmerio.eye.scheduler.ActionJob")) {
													taskId = jobTagElem.getAttribute("actionId");
													if (taskId != null && taskId.length() > 0) {
														// At this point, after updateTasksWithScheduler, the
														// remaining ActionJob schedules are mostly those of
														// report tasks, but every remaining one is removed
														// from the document here.
														schedulersMap.put(taskId, scheduleOpElem);

														// remove the scheduler from scheduler file
														schedulerElem.removeChild(scheduleOpElem);

														// add scheduler to list of deleted schedulers
														if (jobDetailsId != null && jobDetailsId.length() > 0) {
															deletedSchedulers.add(jobDetailsId);
														}
													}
												}
											}
										}
									}
								}
							}

							if (schedulersMap.size() > 0) {
								// map reports of report tasks to their schedulers and remove the report tasks
								Element xpoTaskElem = null;
								String taskId = null;
								String taskClassKey = null;
								for (int i = 0; i < tasksList.size(); i++) {
									xpoTaskElem = (Element) tasksList.get(i);
									taskId = xpoTaskElem.getAttribute("id");
									if (taskId != null && taskId.length() > 0) {
										taskClassKey = xpoTaskElem.getAttribute("classKey");
										if (taskClassKey != null && taskClassKey.length() > 0) {
											if (taskClassKey.equals("zalmerio.eye.automation.tasks.reports.ReportTask")) {

												scheduleOpElem = (Element) schedulersMap.get(taskId);
												if (scheduleOpElem != null) {
													List reportsList = XMLUtil.getChildsElementsByTagName(xpoTaskElem, "Report");
													Element reportElem = null;
													String reportId = null;
													if (reportsList.size() > 0) {
														for (int j = 0; j < reportsList.size(); j++) {
															reportElem = (Element) reportsList.get(j);
															reportId = reportElem.getAttribute("id");
															if (reportId != null && reportId.length() > 0) {
																// All Report children of one task share the same
																// ScheduleOp element.
																reportToSchedulerMap.put(reportId, scheduleOpElem);
															}
														}
													}
												}

												//remove report task from tasks xml
												xpoTaskManagerElem.removeChild(xpoTaskElem);

												// add task to list of deleted tasks
												if (taskId != null && taskId.length() > 0) {
													deletedTasks.add(taskId);
												}

											}
										}
									}
								}

								XMLUtil.saveXml(tasksDoc, tasksFile);

								XMLUtil.saveXml(schedulersDoc, schedulerFile);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get report to scheduler map", e);
		}
		// Returns an empty map, not null, when the files exist but nothing matched.
		return reportToSchedulerMap;
	}

	/**
	 * Returns a deep copy of an ActionJob JobDetails turned into a ReportJob for the given report,
	 * with jobClass, id and type set and the JobTag pointing to the report instead of an action.
	 * The original element is left for the caller to replace.
	 */
	private Element getReportJobElementFromActionJobElement(String reportId, Element actionJobElement) {
		Element reportJobElement = (Element) actionJobElement.cloneNode(true);

		reportJobElement.setAttribute("jobClass", "zalmerio.eye.reports.ReportJob");
		reportJobElement.setAttribute("id", reportId);
		reportJobElement.setAttribute("type", "report");

		Element jobTagElement = XMLUtil.getElementByTagName(reportJobElement, "JobTag");
		if (jobTagElement != null) {
			jobTagElement.setAttribute("classKey", "zalmerio.eye.reports.ReportJob");
			jobTagElement.setAttribute("reportId", reportId);
			jobTagElement.removeAttribute("actionId");
		}

		return reportJobElement;
	}

	private Element getCronTriggerElementFromSimpleTriggerElement(Element simpleTriggerElement) {
		// Works on a deep clone so the caller can still replaceChild the original with the result.
		Element cronTriggerElement = (Element) simpleTriggerElement.cloneNode(true);
		try {
			cronTriggerElement.setAttribute("classKey", "zalmerio.eye.scheduler.XpoCronTrigger");
			// then attempt to convert repeat interval to cronexpression
			String repeatIntervalStr = cronTriggerElement.getAttribute("repeatInterval");
			String cronExpression = getCronExpressionFromRepeatInterval(repeatIntervalStr);
			if (cronExpression != null) {
				cronTriggerElement.setAttribute("cronexp", cronExpression);
				// Once a cron expression is set, it replaces both repeat attributes of the simple
				// trigger.
				cronTriggerElement.removeAttribute("repeatCount");
				cronTriggerElement.removeAttribute("repeatInterval");
			}
		} catch (Exception e) {
			log.error("Failed to get cron trigger element from simple trigger element", e);
		}
		return cronTriggerElement;
	}

	/**
	 * Maps a millisecond interval to a seven-field cron string (seconds, minutes, hours, day of
	 * month, month, day of week, year) using the largest unit the interval strictly exceeds, with
	 * integer division.
	 */
	private String getCronExpressionFromRepeatInterval(String repeatIntervalStr) {
		final long SECOND = 1000;
		final long MINUTE = 60 * SECOND;
		final long HOUR = 60 * MINUTE;
		String cronExpression = null;
		try {
			long repeatInterval = Long.parseLong(repeatIntervalStr);
			if (repeatInterval > HOUR) {
				long hourUnit = repeatInterval / HOUR;
				// Example: 7200000 ms is above one hour, so hourUnit = 2 and the result is "0 0
				// 0/2 * * ? *". Exactly 3600000 is not above one hour and falls to the minute
				// branch as "0 0/60 * * * ? *".
				cronExpression = "0 0 0/" + hourUnit + " * * ? *";
			} else if (repeatInterval > MINUTE) {
				long minuteUnit = repeatInterval / MINUTE;
				// Example: 150000 ms gives minuteUnit = 150000 / 60000 = 2, with the half minute
				// dropped, so the result is "0 0/2 * * * ? *".
				cronExpression = "0 0/" + minuteUnit + " * * * ? *";
			} else {
				long secondsUnit = repeatInterval / SECOND;
				// Example: 30000 ms gives "0/30 * * * * ? *".
				cronExpression = "0/" + secondsUnit + " * * * * ? *";
			}
		} catch (Exception e) {
			// A value that is not a number is logged, and null is returned.
			log.error("Failed to get cron expression from repeat interval " + repeatIntervalStr, e);
		}
		return cronExpression;
	}

	/**
	 * Builds a map from mail task id to address in two stages: MailAccount id to its MailAddress
	 * from the address book, then MailTask id to the address of the account named in its
	 * MailAccountToId. Returns an empty map when either file is missing.
	 */
	private HashMap getTaskIdToEmailAddressMap() {
		HashMap taskIdToEmailAddress = new HashMap();

		File tasksFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml").getAbsoluteFile();
		File accountsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/addressBook.xml").getAbsoluteFile();
		if (!tasksFile.exists() || !accountsFile.exists()) {
			return taskIdToEmailAddress;
		}

		Document tasksDoc = null;
		Document accountsDoc = null;
		Element addressBookElem = null;
		List accountsList = null;
		Element accountElem = null;
		String classKey = null;
		HashMap accountIdToEmailAddress = new HashMap();
		try {
			accountsDoc = XMLUtil.parseXML(accountsFile.getAbsolutePath());
			if (accountsDoc != null) {
				addressBookElem = accountsDoc.getDocumentElement();
				if (addressBookElem != null) {
					accountsList = XMLUtil.getChildsElementsByTagName(addressBookElem, "Account");
					if (accountsList.size() > 0) {
						accountElem = null;
						classKey = null;
						for (int i = 0; i < accountsList.size(); i++) {
							accountElem = (Element) accountsList.get(i);
							classKey = accountElem.getAttribute("classKey");
							if (classKey != null && classKey.length() > 0) {
								if (classKey.equals("zalmerio.eye.media.mail.MailAccount")) {
									String accountId = accountElem.getAttribute("id");
									String emailAddress = accountElem.getAttribute("MailAddress");
									if (accountId != null && accountId.length() > 0 && emailAddress != null && emailAddress.length() > 0) {
										accountIdToEmailAddress.put(accountId, emailAddress);
									}
								}
							}
						}
					}
				}
			}

			// The tasks file is read only when the address book has at least one usable mail
			// account.
			if (accountIdToEmailAddress.size() > 0) {
				tasksDoc = XMLUtil.parseXML(tasksFile.getAbsolutePath());
				if (tasksDoc != null) {
					Element xpoTaskManagerElem = tasksDoc.getDocumentElement();
					if (xpoTaskManagerElem != null) {
						List xpoTasksList = XMLUtil.getChildsElementsByTagName(xpoTaskManagerElem, "xpoTask");
						if (xpoTasksList != null) {
							Element xpoTaskElem = null;
							String taskId = null;
							classKey = null;
							for (int i = 0; i < xpoTasksList.size(); i++) {
								xpoTaskElem = (Element) xpoTasksList.get(i);
								taskId = xpoTaskElem.getAttribute("id");
								classKey = xpoTaskElem.getAttribute("classKey");
								if (taskId != null && taskId.length() > 0 && classKey != null && classKey.length() > 0) {
									if (classKey.equals("zalmerio.eye.automation.tasks.mail.MailTask")) {
										String mailAccountToId = xpoTaskElem.getAttribute("MailAccountToId");
										if (mailAccountToId != null && mailAccountToId.length() > 0) {
											String emailAddress = (String) accountIdToEmailAddress.get(mailAccountToId);
											if (emailAddress != null && emailAddress.length() > 0) {
												taskIdToEmailAddress.put(taskId, emailAddress);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get task id to email address map", e);
		}
		return taskIdToEmailAddress;
	}

	/**
	 * Returns the addresses reached through a verifier's task lists. Nothing is collected unless a
	 * Listener element exists, and SuccesTasks and FailTasks are searched from the document root
	 * element.
	 */
	private HashSet getEmailAddressesFromVerifier(File verifierFile, HashMap taskIdToEmailAddress) {
		HashSet emailAddressesSet = new HashSet();
		Document verifierDoc = XMLUtil.parseXML(verifierFile.getAbsolutePath());
		if (verifierDoc != null) {
			Element verifierElem = verifierDoc.getDocumentElement();
			Element listenerElem = XMLUtil.getElementByTagName(verifierElem, "Listener");
			if (listenerElem != null) {
				Element succesTasksElem = XMLUtil.getElementByTagName(verifierElem, "SuccesTasks");
				if (succesTasksElem != null) {
					List tasksList = XMLUtil.getChildsElementsByTagName(succesTasksElem, "Task");
					if (tasksList.size() > 0) {
						HashSet emailTasksSet = getEmailAddressesFromTasks(tasksList, taskIdToEmailAddress);
						emailAddressesSet.addAll(emailTasksSet);
					}
				}

				Element failTasksElem = XMLUtil.getElementByTagName(verifierElem, "FailTasks");
				if (failTasksElem != null) {
					List tasksList = XMLUtil.getChildsElementsByTagName(failTasksElem, "Task");
					if (tasksList.size() > 0) {

						HashSet emailTasksSet = getEmailAddressesFromTasks(tasksList, taskIdToEmailAddress);
						emailAddressesSet.addAll(emailTasksSet);
					}
				}
			}
		}
		return emailAddressesSet;
	}

	/**
	 * Task entries refer to tasks through a taskId attribute; ids with no known mail address are
	 * skipped.
	 */
	private HashSet getEmailAddressesFromTasks(List tasksList, HashMap taskIdToEmailAddress) {
		HashSet emailAddressesSet = new HashSet();
		Element taskElem = null;
		String taskId = null;
		String emailAddress = null;
		for (int i = 0; i < tasksList.size(); i++) {
			taskElem = (Element) tasksList.get(i);
			taskId = taskElem.getAttribute("taskId");
			if (taskId != null && taskId.length() > 0) {
				emailAddress = (String) taskIdToEmailAddress.get(taskId);
				if (emailAddress != null) {
					emailAddressesSet.add(emailAddress);
				}
			}
		}
		return emailAddressesSet;
	}

	/**
	 * Builds, in the report's document, an xpoTask element of the MailTask class with empty id,
	 * name, description and component. MailAccountToId receives the ';'-joined address string, the
	 * sender is systemAddress, and the subject is the literal [REPORT_NAME].
	 */
	private Element getReportXpoTaskElement(Document doc, String emailAddress) {
		Element xpoTaskElem = doc.createElement("xpoTask");
		xpoTaskElem.setAttribute("id", "");
		xpoTaskElem.setAttribute("name", "");
		xpoTaskElem.setAttribute("description", "");
		xpoTaskElem.setAttribute("component", "");
		xpoTaskElem.setAttribute("showAudit", "true");
		xpoTaskElem.setAttribute("masterOnly", "false");
		xpoTaskElem.setAttribute("state", "1");
		xpoTaskElem.setAttribute("classKey", "zalmerio.eye.automation.tasks.mail.MailTask");
		xpoTaskElem.setAttribute("MailAccountToId", emailAddress);
		xpoTaskElem.setAttribute("MailAccountFromId", "systemAddress");
		xpoTaskElem.setAttribute("MailSubject", "[REPORT_NAME]");
		xpoTaskElem.setAttribute("MailBody", "");
		xpoTaskElem.setAttribute("DataFormat", "");
		return xpoTaskElem;
	}

	/**
	 * For each ConfigurationImage, adds Account references for node ids that became accounts and
	 * keeps the XplgNode references. It removes Scheduler and Task references whose ids were
	 * deleted and replaces each split report's reference with one per new report. If anything
	 * throws, the untouched parse is written back.
	 */
	protected void updateConfigurationImages() {
		File configurationImagesFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/configurationImages.xml").getAbsoluteFile();
		if (!configurationImagesFile.exists()) {
			return;
		}

		Document configurationImagesDoc = null;
		Document configurationImagesDocBackup = null;
		try {
			configurationImagesDoc = XMLUtil.parseXML(configurationImagesFile.getAbsolutePath());
			// The second parse is kept unchanged so the catch block can restore the original
			// content.
			configurationImagesDocBackup = XMLUtil.parseXML(configurationImagesFile.getAbsolutePath());
			if (configurationImagesDoc != null) {
				Element configurationImagesElem = configurationImagesDoc.getDocumentElement();
				if (configurationImagesElem != null) {
					List configurationImagesList = XMLUtil.getChildsElementsByTagName(configurationImagesElem, "ConfigurationImage");
					if (configurationImagesList.size() > 0) {
						Element configurationImageElem = null;
						Element xplgCloudElem = null;
						Element accountsElem = null;
						List xplgNodesList = null;
						Element xplgNodeElem = null;
						String xplgNodeId = null;
						for (int i = 0; i < configurationImagesList.size(); i++) {
							configurationImageElem = (Element) configurationImagesList.get(i);
							// Accounts are added only when the image has an XplgCloud with nodes
							// and an Accounts element to add them to.
							if (remoteZalmerioAccountIds.size() > 0) {
								xplgCloudElem = XMLUtil.getFirstElementByTagName(configurationImageElem, "XplgCloud");
								if (xplgCloudElem != null) {
									xplgNodesList = XMLUtil.getChildsElementsByTagName(xplgCloudElem, "XplgNode");
									if (xplgNodesList.size() > 0) {
										accountsElem = XMLUtil.getElementByTagName(configurationImageElem, "Accounts");
										if (accountsElem != null) {
											for (int j = 0; j < xplgNodesList.size(); j++) {
												xplgNodeElem = (Element) xplgNodesList.get(j);
												xplgNodeId = xplgNodeElem.getAttribute("id");
												if (xplgNodeId != null && xplgNodeId.length() > 0) {
													if (remoteZalmerioAccountIds.contains(xplgNodeId)) {
														Element accountElem = configurationImagesDoc.createElement("Account");
														accountElem.setAttribute("id", xplgNodeId);
														// New references are appended with overrideAccount
														// set to false and only the id.
														accountElem.setAttribute("overrideAccount", "false");
														accountsElem.appendChild(accountElem);
													}
												}
											}
										}
									}
								}
							}
							if (deletedSchedulers.size() > 0) {
								Element schedulersElem = XMLUtil.getElementByTagName(configurationImageElem, "Schedulers");
								if (schedulersElem != null) {
									List schedulersList = XMLUtil.getChildsElementsByTagName(schedulersElem, "Scheduler");
									if (schedulersList.size() > 0) {
										Element schedulerElem = null;
										String schedulerId = null;
										for (int j = 0; j < schedulersList.size(); j++) {
											schedulerElem = (Element) schedulersList.get(j);
											schedulerId = schedulerElem.getAttribute("id");
											if (schedulerId != null && schedulerId.length() > 0) {
												if (deletedSchedulers.contains(schedulerId)) {
													schedulersElem.removeChild(schedulerElem);
												}
											}
										}
									}
								}
							}
							if (deletedTasks.size() > 0) {
								Element tasksElem = XMLUtil.getElementByTagName(configurationImageElem, "Tasks");
								if (tasksElem != null) {
									List tasksList = XMLUtil.getChildsElementsByTagName(tasksElem, "Task");
									if (tasksList.size() > 0) {
										Element taskElem = null;
										String taskId = null;
										for (int j = 0; j < tasksList.size(); j++) {
											taskElem = (Element) tasksList.get(j);
											taskId = taskElem.getAttribute("id");
											if (taskId != null && taskId.length() > 0) {
												if (deletedTasks.contains(taskId)) {
													tasksElem.removeChild(taskElem);
												}
											}
										}
									}
								}
							}
							if (oldReportIdToNewReportIdsList.size() > 0) {
								Element reportsElem = XMLUtil.getElementByTagName(configurationImageElem, "Reports");
								if (reportsElem != null) {
									List reportList = XMLUtil.getChildsElementsByTagName(reportsElem, "Report");
									if (reportList.size() > 0) {
										Element reportElem = null;
										String reportId = null;

										for (int j = 0; j < reportList.size(); j++) {
											reportElem = (Element) reportList.get(j);
											reportId = reportElem.getAttribute("id");
											if (reportId != null && reportId.length() > 0) {
												if (oldReportIdToNewReportIdsList.containsKey(reportId)) {
													// The old reference is removed and one Report
													// reference per new id is appended at the end of
													// Reports. For example, R split into A and B leaves
													// A and B at the end and no R.
													reportsElem.removeChild(reportElem);
													List newReportIdsList = (List) oldReportIdToNewReportIdsList.get(reportId);
													if (newReportIdsList != null) {
														String newReportId = null;
														for (int k = 0; k < newReportIdsList.size(); k++) {
															newReportId = (String) newReportIdsList.get(k);
															reportElem = configurationImagesDoc.createElement("Report");
															reportElem.setAttribute("id", newReportId);
															reportsElem.appendChild(reportElem);
														}
													}
												}
											}
										}

									}
								}
							}
						}
					}
				}
				// The file is rewritten whenever it parsed, even when no image changed.
				XMLUtil.saveXml(configurationImagesDoc, configurationImagesFile);
			}
		} catch (Exception e) {
			log.error("Failed to update configuration images, saving old configuration images file", e);
			try {
				if (configurationImagesDocBackup != null) {
					XMLUtil.saveXml(configurationImagesDocBackup, configurationImagesFile);
				}
			} catch (Exception e1) {
				log.error("Failed to save old configuration images file", e1);
			}
		}
	}

	/**
	 * Updates every XplgObject under each MetaData element by type. An XplgNode whose id became an
	 * account gets an extra Account object with the same id; Scheduler and Task objects with
	 * deleted ids are removed; a split report's object is replaced by one Report object per new
	 * id.
	 */
	protected void updateMetadatas() {
		File metadatasFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/xplgMetaDataRepository.xml").getAbsoluteFile();
		if (!metadatasFile.exists()) {
			return;
		}
		Document metadatasDoc = null;
		Document metadatasDocBackup = null;
		try {
			metadatasDoc = XMLUtil.parseXML(metadatasFile.getAbsolutePath());
			// As in updateConfigurationImages, an untouched copy is kept for restoring the file on
			// failure.
			metadatasDocBackup = XMLUtil.parseXML(metadatasFile.getAbsolutePath());
			if (metadatasDoc != null) {
				Element metadataMappingElem = metadatasDoc.getDocumentElement();
				if (metadataMappingElem != null) {
					List metadatasList = XMLUtil.getChildsElementsByTagName(metadataMappingElem, "MetaData");
					if (metadatasList.size() > 0) {
						Element metadataElem = null;
						Element xplgObjectElem = null;
						String xplgObjectType = null;
						String xplgObjectId = null;
						for (int i = 0; i < metadatasList.size(); i++) {
							metadataElem = (Element) metadatasList.get(i);

							List xplgObjectsList = XMLUtil.getChildsElementsByTagName(metadataElem, "XplgObject");
							if (xplgObjectsList.size() > 0) {
								xplgObjectElem = null;
								xplgObjectType = null;
								xplgObjectId = null;
								for (int j = 0; j < xplgObjectsList.size(); j++) {
									xplgObjectElem = (Element) xplgObjectsList.get(j);
									xplgObjectType = xplgObjectElem.getAttribute("type");
									xplgObjectId = xplgObjectElem.getAttribute("id");
									// Under DOM a missing type attribute reads as an empty string,
									// so such an object matches no branch and is left alone.
									if (xplgObjectType.equals("XplgNode")) {
										if (remoteZalmerioAccountIds.size() > 0) {
											if (remoteZalmerioAccountIds.contains(xplgObjectId)) {
												xplgObjectElem = metadatasDoc.createElement("XplgObject");
												xplgObjectElem.setAttribute("type", "Account");
												xplgObjectElem.setAttribute("id", xplgObjectId);
												// The XplgNode object is kept, and the Account
												// object is appended at the end of the MetaData
												// element.
												metadataElem.appendChild(xplgObjectElem);
											}
										}
									} else if (xplgObjectType.equals("Scheduler")) {
										if (deletedSchedulers.size() > 0) {
											if (deletedSchedulers.contains(xplgObjectId)) {
												metadataElem.removeChild(xplgObjectElem);
											}
										}
									} else if (xplgObjectType.equals("Task")) {
										if (deletedTasks.size() > 0) {
											if (deletedTasks.contains(xplgObjectId)) {
												metadataElem.removeChild(xplgObjectElem);
											}
										}
									} else if (xplgObjectType.equals("Report")) {
										if (oldReportIdToNewReportIdsList.size() > 0) {
											if (oldReportIdToNewReportIdsList.containsKey(xplgObjectId)) {
												// For example, a Report object for R split into A
												// and B is replaced by Report objects A and B
												// appended at the end.
												metadataElem.removeChild(xplgObjectElem);
												List newReportIdsList = (List) oldReportIdToNewReportIdsList.get(xplgObjectId);
												if (newReportIdsList != null) {
													String newReportId = null;
													for (int k = 0; k < newReportIdsList.size(); k++) {
														newReportId = (String) newReportIdsList.get(k);
														xplgObjectElem = metadatasDoc.createElement("XplgObject");
														xplgObjectElem.setAttribute("type", "Report");
														xplgObjectElem.setAttribute("id", newReportId);
														metadataElem.appendChild(xplgObjectElem);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// The file is written whenever it parsed, even when nothing changed.
				XMLUtil.saveXml(metadatasDoc, metadatasFile);
			}
		} catch (Exception e) {
			log.error("Failed to update metadatas, saving old metadatas file", e);
			try {
				if (metadatasDocBackup != null) {
					XMLUtil.saveXml(metadatasDocBackup, metadatasFile);
				}
			} catch (Exception e1) {
				log.error("Failed to save old metadatas file", e1);
			}
		}
	}

	/**
	 * Runs the full upgrade against Configuration.ZALMERIO_ROOT_PATH; the arguments are not used.
	 */
	public static void main(String[] args) {
		DataUpgrade3_5To3_7 upgrader = new DataUpgrade3_5To3_7();
		upgrader.doUpgrade();
	}

}
