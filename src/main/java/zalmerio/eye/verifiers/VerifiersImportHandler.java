/*
 * Imports monitor definitions from an archive. It extracts the archive to a temporary folder
 * beside it, reads each XML file as a MultiVerifier or SearchVerifier, and sorts them into new
 * verifiers, unchanged existing ones and updates of existing ones. Groups are then resolved from
 * the top down: their children are renamed and re-keyed in a shared map of ImportVerifierInfo
 * entries, and ids, alert tasks and mail texts are rewritten for the target app. The results are
 * attached to an optional parent group and a virtual app group, their task ids are renumbered, and
 * each is handed to VerifierManager.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.admin.VerifierImportInfo;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

public class VerifiersImportHandler {

	private static final Logger log = Logger.getLogger(VerifiersImportHandler.class);

	/**
	 * Per-verifier import state, keyed by verifier id in importVerifiers; attched is set and
	 * parentId filled once the verifier has been placed under an imported group by
	 * attachVerifiersWithParents.
	 */
	protected static class ImportVerifierInfo {
		public Verifier verifier;
		public boolean attched;
		public String parentId = null;

		public ImportVerifierInfo(Verifier verifier, boolean attched) {
			this.verifier = verifier;
			this.attched = attched;
		}

	}

	/**
	 * Group created in the constructor, named after the app and carrying its data sources; it is
	 * added to the import only when at least one imported verifier is attached to the app.
	 */
	private MultiVerifier virtualMultiVerifier;
	private VerifierImportInfo verifierImportInfo;
	private UserContext userContext;
	/**
	 * When true, ids from the archive are kept and a verifier whose id already exists is compared
	 * with, or merged into, the existing object instead of being added as a copy.
	 */
	private boolean useOriginalIds;
	/**
	 * Suffix counter for names that clash; it is an instance field, so it keeps counting across
	 * several importVerifiers calls on the same handler.
	 */
	private int nameCounter = 0;

	public VerifiersImportHandler(VerifierImportInfo verifierImportInfo, UserContext userContext,
			boolean useOriginalIds) {
		this.verifierImportInfo = verifierImportInfo;
		this.userContext = userContext;
		this.useOriginalIds = useOriginalIds;
		virtualMultiVerifier = new MultiVerifier();
		virtualMultiVerifier.setName(verifierImportInfo.getAppName());
		virtualMultiVerifier.setDataSources(verifierImportInfo.getZalmerioDataSources());
	}

	/**
	 * Defaults useOriginalIds to false, so every imported verifier gets a new id derived from its
	 * name.
	 */
	public VerifiersImportHandler(VerifierImportInfo verifierImportInfo, UserContext userContext) {
		this(verifierImportInfo, userContext, false);
	}

	public void importVerifiers(File archive, ImportMonitorAdditionalParams importMonitorAdditionalParams)
			throws MiddlewareIllegalArgumentException {
		// Without extra params, the import is treated as a plain, unsuspended import that deletes
		// the archive afterwards.
		boolean isFromAppDeployment = false;
		boolean isSuspended = false;
		boolean isDeleteFile = true;
		if (importMonitorAdditionalParams != null) {
			isFromAppDeployment = importMonitorAdditionalParams.isFromAppDeployment();
			isSuspended = importMonitorAdditionalParams.isSuspend();
			isDeleteFile = importMonitorAdditionalParams.isDeleteFile();
		}
		if (archive == null) {
			throw new IllegalStateException("Monitor import file is null");
		}
		List<Verifier> verifiersToAdd = new ArrayList<Verifier>();
		Map<String, ImportVerifierInfo> importedVerifiers = new HashMap<String, ImportVerifierInfo>();
		File rootDir = null;
		ArchiveService archsvc = null;
		// rootDir is assigned before extraction, so an extraction failure is only logged and the
		// empty-directory check below then throws; only a failure before that assignment leaves
		// rootDir null and ends the method without importing.
		try {
			archsvc = new ArchiveService(archive);
			File parentFolder = archive.getParentFile();
			rootDir = new File(parentFolder.getAbsolutePath() + "/tempImport");
			rootDir.mkdir();
			archsvc.extractAllToLocation(rootDir, true);
		} catch (Exception e) {
			log.error("could not extract monitors import file", e);
		}
		if (rootDir != null) {
			File[] monitorFileNames = rootDir.listFiles();
			if (monitorFileNames == null || monitorFileNames.length == 0) {
				throw new IllegalStateException("Monitor import directory is empty");
			}
			String parentId = verifierImportInfo.getParentId();
			// A parent id that is empty or equal to "rootVerifier" counts as the root, where group
			// files are allowed.
			boolean isTargetRoot = StringUtil.isEmpty(parentId) || "rootVerifier".equals(parentId);
			List<Verifier> verifierCandidates = new ArrayList<>();
			Set<String> verifiersIdsToIgnore = new HashSet<>();
			// First pass: each file is parsed, and the type attribute of its first Verifier
			// element picks the class; files with no such element or an unknown type are logged
			// and skipped.
			for (File monitorFileName : monitorFileNames) {
				try {
					FileInputStream fis = new FileInputStream(monitorFileName);
					Document document = XMLUtil.parseXML(fis);
					fis.close();
					if (document == null) {
						log.error("monitorFileName is not in the correct monitor export format (monitorFileName name: "
								+ monitorFileName.getName() + ")");
					} else {
						Element verifierElement = (Element) document.getElementsByTagName("Verifier").item(0);
						String type = verifierElement == null ? null : verifierElement.getAttribute("type");
						Verifier verifier = getVerifierByType(type);
						if (verifier == null) {
							log.error("Verifier import monitorFileName is not match verifiers configuration "
									+ monitorFileName.getName());
						} else {
							verifier.setConfiguration(verifierElement);
							// disabling importing of group monitors as children into already existing group
							if (!isTargetRoot && verifier instanceof MultiVerifier) {
								MultiVerifier multiVerifier = (MultiVerifier) verifier;
								String[] children = multiVerifier.getVerifiersIds();
								if (ArrayUtils.isNotEmpty(children)) {
									verifiersIdsToIgnore.addAll(Arrays.asList(children));
								}
								log.error("Skipped importing monitor file: " + monitorFileName + " because it's a "
										+ "group monitor");
							} else {
								verifierCandidates.add(verifier);
							}
						}
					}
				} catch (FileNotFoundException e) {
					log.error("monitorFileName was not found: " + monitorFileName.getName(), e);
				} catch (IOException e) {
					log.error("monitorFileName stream could not be closed: " + monitorFileName.getName(), e);
				}
			}
			for (Verifier verifier : verifierCandidates) {
				// disabling importing of group monitors as children into already existing group
				if (verifiersIdsToIgnore.contains(verifier.getId())) {
					continue;
				}
				// An existing verifier with the same id matters only when useOriginalIds is set.
				// An identical one is recorded as is but not re-added; a differing one is updated
				// in place, its temp dir is removed, and that existing object is imported instead
				// of the parsed one.
				Verifier origVerifier = VerifierManager.getInstance().getVerfierFromId(verifier.getId());
				if (useOriginalIds && origVerifier != null) {
					if (origVerifier.compareToVerifier(verifier)) {
						importedVerifiers.put(origVerifier.getId(), new ImportVerifierInfo(origVerifier, false));
						continue;
					}
					origVerifier.updateFromNewVerifier(verifier);
					SiteManagment.getInstance().getVerifierManager().removeVerifierTempDir(origVerifier.getId());
					verifier = origVerifier;
				}
				importedVerifiers.put(verifier.getId(), new ImportVerifierInfo(verifier, false));
				if (importMonitorAdditionalParams != null) {
					verifier.setAppLinkName(importMonitorAdditionalParams.getAppLinkName());
					verifier.setAppLinkContext(importMonitorAdditionalParams.getAppLinkContext());
				}
				verifiersToAdd.add(verifier);
			}
			// Nothing new or changed remains, so the temp folder is deleted here and the method
			// returns early.
			if (verifiersToAdd.isEmpty()) {
				log.info("No new monitors to install all exist");
				try {
					FileUtil.deleteFile(rootDir);
				} catch (IOException e) {
					log.error("could not delete temp import monitors folder", e);
				}
				return;
			}
			for (Verifier verifier : verifiersToAdd) {
				// The membership check compares ids against groups in verifiersToAdd; attaching a
				// group renames its children and updates the group's child list together, so later
				// checks in this loop still match.
				if (verifier instanceof MultiVerifier && !isChildOfImportedGroup(verifier.getId(), verifiersToAdd)) {
					// Groups nested in another imported group are handled by the recursive attach
					// of the enclosing group, so only top-level groups are processed here.
					ImportVerifierInfo multiVerifierInfo = importedVerifiers.get(verifier.getId());
					MultiVerifier multiVerifier = (MultiVerifier) multiVerifierInfo.verifier;
					// The app name prefix is applied before the children are attached; the group's
					// own id is derived later, in the loop below, from this prefixed name.
					attachVerifierToApp(multiVerifier, verifierImportInfo);
					attachVerifiersWithParents(multiVerifierInfo, importedVerifiers, isFromAppDeployment);
				}
				
				updateDashboardLinks(verifier);
				updateMonitorQueries(verifier, importMonitorAdditionalParams);
			}
			List<String> attachedToAppIds = new ArrayList<String>();
			// Verifiers not placed under an imported group get their final id here.
			// isVerifierAttachedToApp is asked with the id read from the archive, but the id that
			// is recorded is the one returned after renaming.
			for (ImportVerifierInfo info : importedVerifiers.values()) {
				if (!info.attched) {
					Verifier verifier = info.verifier;
					boolean attachedToApp = verifierImportInfo.isVerifierAttachedToApp(verifier.getId());
					boolean nameExist = isNameExist(verifier.getName(), importedVerifiers);
					// The identity test limits renaming and task rewriting to objects that will
					// actually be added; unchanged existing verifiers keep their id untouched.
					String id = verifiersToAdd.stream().anyMatch(v -> v == verifier)
							? updateVerifierBasicInfo(verifier, nameExist, isFromAppDeployment) : verifier.getId();
					if (attachedToApp) {
						attachedToAppIds.add(id);
					}
				}
			}
			if (attachedToAppIds.size() > 0) {
				// Only verifiers that the import info marks as attached to the app become children
				// of the virtual group.
				virtualMultiVerifier.setVerifiersIds(attachedToAppIds.toArray(new String[attachedToAppIds.size()]));
				verifiersToAdd.add(virtualMultiVerifier);
			}
			// if a parent id was given, add the imported monitors to the existing parent group
			if (parentId != null && !parentId.isEmpty()) {
				Verifier parentVerifier = VerifierManager.getInstance().getVerfierFromId(parentId);
				if (parentVerifier instanceof MultiVerifier) {
					MultiVerifier multiVerifier = (MultiVerifier) parentVerifier;
					String[] childs = multiVerifier.getVerifiersIds();
					List<String> childsList = new ArrayList<>(Arrays.asList(childs));
					// adding only the top level verifiers to the parent
					for (Verifier verifier : verifiersToAdd) {
						// Children re-keyed under their new id in attachVerifiersWithParents have
						// a parentId and are skipped. Top-level entries are still keyed by their
						// old id or have no parentId, so they are added directly under the parent.
						ImportVerifierInfo info = importedVerifiers.get(verifier.getId());
						if (info != null && info.parentId != null) {
							continue;
						}
						childsList.add(verifier.getId());
					}
					multiVerifier.setVerifiersIds(childsList.toArray(new String[childsList.size()]));
					try {
						VerifierManager.getInstance().addVerifier(multiVerifier);
					} catch (Exception e) {
						log.error("Could not update parent monitor with imported monitors (parent id: "
								+ multiVerifier.getId() + ")", e);
					}
				} else {
					log.error("Could not attach imported monitors to (parentId: " + parentId + ") because its not a monitor group");
				}
			}
			if (isSuspended) {
				// Suspension is applied through each verifier's scheduled operation; a verifier
				// without one is logged and left running.
				for (Verifier verifier : verifiersToAdd) {
					XpoScheduledOperation xpoSchedOp = verifier.getSchedOp();
					if (xpoSchedOp == null) {
						log.error("monitor is not scheduled " + verifier.getId() + ", couldn't suspend it.");
						continue;
					} else
						xpoSchedOp.setSuspend();
				}
			}
			// Task ids are renumbered from the current time, counting up across all verifiers in
			// this import. For example, a base of 5000 gives "5000", "5001", "5002" to three
			// tasks, and each listener's fail and clearing lists are rewritten from the old id to
			// the new one.
			long newBaseAlertId = System.currentTimeMillis();
			for (Verifier verifier : verifiersToAdd) {
				Map<String, XpoTask> tasks = verifier.getTasks();
				if (tasks != null) {
					Map<String, XpoTask> newTasks = new HashMap<String, XpoTask>();
					for (XpoTask task : tasks.values()) {
						if (!isFromAppDeployment) {
							task.setState(2);
						}
						String prevId = task.getId();
						String newId = String.valueOf(newBaseAlertId++);
						task.setId(newId);
						changeListenerTasksId(verifier, prevId, newId);
						newTasks.put(task.getId(), task);
					}
					verifier.setTasks(newTasks);
				}
			}
			if(verifiersToAdd!=null) {
				verifiersToAdd.sort(VerifierManager.VERIFIER_SORT_BY_GROUP_FIRST_COMPARATOR);
			}
			// Each verifier is added separately, so one failure is logged and the rest are still
			// imported.
			for (Verifier verifier : verifiersToAdd) {
				try {
					VerifierManager.getInstance().addVerifier(verifier, null, userContext);
				} catch (Exception e) {
					log.error("could not import verifier (name: " + verifier.getName() + ")", e);
				}
			}
			if (isDeleteFile) {
				// The archive is deleted only when no app name is set, that is, when the archive
				// is not being imported for an app.
				if (!isArchiveIsApp()) {
					archive.delete();
				}
			}
		}
		// The temp folder is removed on every path that reaches here; the early return for
		// "nothing new" removes it itself.
		if (rootDir != null) {
			try {
				FileUtil.deleteFile(rootDir);
			} catch (IOException e) {
				log.error("could not delete temp import monitors folder", e);
			}
		}
	}

	/**
	 * Walks every VerifierTasksListener of the verifier and replaces prevId with newId in both its
	 * fail and clearing id lists; lists that are null are left alone.
	 */
	private void changeListenerTasksId(Verifier verifier, String prevId, String newId) {
		if (prevId != null) {
			if (!CollectionUtils.isEmpty(verifier.getListeners())) {
				for (Object listener : verifier.getListeners()) {
					if (listener instanceof VerifierTasksListener) {
						VerifierTasksListener verifierTasksListener = (VerifierTasksListener) listener;
						List failTasksIdList = verifierTasksListener.getFailTasksId();
						if (failTasksIdList != null) {
							ArrayList updatedAlertIdsList = getUpdatedAlertIdsList(prevId, newId, failTasksIdList);
							verifierTasksListener.setFailTasks(updatedAlertIdsList);
						}
						List clearingTasksIdList = verifierTasksListener.getClearingTasksId();
						if (clearingTasksIdList != null) {
							ArrayList updatedAlertIdsList = getUpdatedAlertIdsList(prevId, newId, clearingTasksIdList);
							verifierTasksListener.setClearingTasks(updatedAlertIdsList);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a new list in the original order, replacing every entry equal to prevId. For example,
	 * ["10","11","10"] with prev "10" and new "7000" gives ["7000","11","7000"].
	 */
	private ArrayList getUpdatedAlertIdsList(String prevId, String newId, List tasksIdList) {
		ArrayList newTasksIds = new ArrayList<>();
		for (Object o : tasksIdList) {
			if (prevId.equals(o)) {
				newTasksIds.add(newId);
			} else newTasksIds.add(o);
		}
		return newTasksIds;
	}

	/**
	 * Runs only when the property is on (default true) and both the new and the original app link
	 * names are known. It then replaces every literal occurrence in a SearchVerifier query; for
	 * example, "app=shopA error" with orig "shopA" and new "shopB" becomes "app=shopB error".
	 */
	private void updateMonitorQueries(Verifier verifier, ImportMonitorAdditionalParams importMonitorAdditionalParams) {
		boolean isEnabled = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("apps.deploy.replaceMonitorQueryWithAppLinkName", true);
		if (!isEnabled) {
			return;
		}
		if (importMonitorAdditionalParams == null) {
			return;
		}
		String appLinkName = importMonitorAdditionalParams.getAppLinkName();
		if (appLinkName == null) {
			return;
		}
		String origAppLinkName = importMonitorAdditionalParams.getOrigAppLinkName();
		if (origAppLinkName == null) {
			return;
		}
		if (verifier instanceof SearchVerifier) {
			SearchVerifier searchVerifier = (SearchVerifier) verifier;
			String searchQuery = searchVerifier.getSearchQuery();
			if (StringUtil.isNotEmpty(searchQuery)) {
				String newSearchQuery = searchQuery.replace(origAppLinkName, appLinkName);
				searchVerifier.setSearchQuery(newSearchQuery);
			}
		}
	}

	/**
	 * Rewrites the subject and body of each MailTask for the import's app name, each step switched
	 * by its own property (both default true). Nothing changes when the app name is null or a text
	 * is empty; for example, "[APP_NAME] is down" with app "Shop" becomes "Shop is down".
	 */
	private void updateDashboardLinks(Verifier verifier) {
		boolean updateDashboardLink = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("monitor.alert.updateDashboardLinks", true);
		boolean addAppNameToAlert = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("monitor.alert.add.app.name", true);

		if (verifier == null) {
			return;
		}
		Map<String, XpoTask> alerts = verifier.getTasks();
		if (MapUtils.isEmpty(alerts)) {
			return;
		}
		for (XpoTask xpoTask : alerts.values()) {
			if (!(xpoTask instanceof MailTask)) {
				continue;
			}
			MailTask mailTask = (MailTask) xpoTask;
			String subject = mailTask.getSubject();
			if (StringUtil.isNotEmpty(subject) && verifierImportInfo.getAppName() != null) {
				if (updateDashboardLink) {
					subject = ZalmerioUtil.replaceBetweenPrefixAndSuffix(subject, "[DASHBOARD_LINK:", "->",
							verifierImportInfo.getAppName());
				}
				if (addAppNameToAlert) {
					subject = subject.replace("[APP_NAME]", verifierImportInfo.getAppName());
				}
				mailTask.setSubject(subject);
			}
			String body = mailTask.getBody();
			if (StringUtil.isNotEmpty(body) && verifierImportInfo.getAppName() != null) {
				if (updateDashboardLink) {
					body = ZalmerioUtil.replaceBetweenPrefixAndSuffix(body, "[DASHBOARD_LINK:", "->",
							verifierImportInfo.getAppName());
				}
				if (addAppNameToAlert) {
					body = body.replace("[APP_NAME]", verifierImportInfo.getAppName());
				}
				mailTask.setBody(body);
			}
		}
	}

	private boolean isArchiveIsApp() {
		boolean isApp = false;
		if (verifierImportInfo != null) {
			if (verifierImportInfo.getAppName() != null) {
				isApp = true;
			}
		}
		return isApp;
	}

	/**
	 * Depth-first: each child id found in the map is removed before it is processed, then put back
	 * under its new id with attched and parentId set. Nested groups are resolved and prefixed
	 * before their own id is derived. Child ids that are not in the map are dropped from the
	 * group's child list.
	 */
	private void attachVerifiersWithParents(ImportVerifierInfo verifierInfo, Map<String, ImportVerifierInfo> verifiersMap,
			boolean isFromAppDeployment) {
		Verifier verifier = verifierInfo.verifier;
		if (verifier instanceof MultiVerifier) {
			MultiVerifier multiVerifier = (MultiVerifier) verifier;
			String[] currChildIds = multiVerifier.getVerifiersIds();
			if (currChildIds == null) {
				return;
			}
			List<String> newChildIds = new ArrayList<String>();
			for (String currChildId : currChildIds) {
				ImportVerifierInfo childInfo = verifiersMap.get(currChildId);
				if (childInfo != null) {
					verifiersMap.remove(currChildId);
					Verifier childVerifier = childInfo.verifier;
					if (childVerifier instanceof MultiVerifier) {
						attachVerifiersWithParents(childInfo, verifiersMap, isFromAppDeployment);
						attachVerifierToApp((MultiVerifier) childVerifier, verifierImportInfo);
					}
					// The child was removed from the map above, so this name check compares it
					// only with the remaining entries.
					boolean nameExsist = isNameExist(childVerifier.getName(), verifiersMap);
					String id = updateVerifierBasicInfo(childVerifier, nameExsist, isFromAppDeployment);
					childInfo.attched = true;
					childInfo.parentId = multiVerifier.getId();
					newChildIds.add(id);
					verifiersMap.put(id, childInfo);
				}
			}
			multiVerifier.setVerifiersIds(newChildIds.toArray(new String[newChildIds.size()]));
		}
	}

	/**
	 * Linear scan of the map values by exact name; a null map yields false.
	 */
	private boolean isNameExist(String name, Map<String, ImportVerifierInfo> verifiersMap) {
		if (verifiersMap != null) {
			for (ImportVerifierInfo info : verifiersMap.values()) {
				Verifier verifier = info.verifier;
				if (verifier != null && verifier.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rewrites alert tasks first, because that step builds new task ids from the verifier id it
	 * had before renaming. Without useOriginalIds, the id is the name, with "_" and the next
	 * counter value appended when the name clashes, passed through replaceSpecialCharectersFromId
	 * and followed by "_" and the current millis. For example, a clashing "Cpu" with the counter
	 * at 0 uses "Cpu_1" before the time suffix.
	 */
	private String updateVerifierBasicInfo(Verifier childVerifier, boolean nameExist, boolean isFromAppDeployment) {
		if (isFromAppDeployment) {
			attachTasksToVerifierInCaseOfAppDeployment(childVerifier);
		} else {
			attachTasksToVerifierInCaseOfImportingMonitors(childVerifier);
		}
		String id;
		if (useOriginalIds) {
			id = childVerifier.getId();
		} else {
			id = ZalmerioUtil.replaceSpecialCharectersFromId(nameExist ? childVerifier.getName() + "_" + (++nameCounter)
					: childVerifier.getName());
			id = id + "_" + System.currentTimeMillis();
			childVerifier.setId(id);
		}
		return id;
	}

	/**
	 * Runs only when the import names a recipient. It replaces every MailTask with one new fail
	 * mail, which copies the text of the first mail in the listener's fail list, and, if the
	 * clearing list holds a mail, with one new positive mail. Non-mail tasks are kept. The ids
	 * made here are renumbered again by importVerifiers.
	 */
	private void attachTasksToVerifierInCaseOfImportingMonitors(Verifier verifier) {
		if (StringUtil.isNotEmpty(verifierImportInfo.getToEmail())) {
			Map<String, XpoTask> alerts = verifier.getTasks();
			Map<String, XpoTask> newAlerts = new HashMap<>();
			MailTask newFailMailTask = new MailTask();
			newFailMailTask.setId(verifier.getId() + "_" + System.currentTimeMillis());
			newFailMailTask.setToId(verifierImportInfo.getToEmail());
			String systemMailAddress = Configuration.getInstance().getMailConfigurationManager().getSystemMailAddress();
			if (StringUtil.isEmpty(systemMailAddress)) {
				systemMailAddress = "";
			}
			newFailMailTask.setFromId(systemMailAddress);
			MailTask newPositiveMailTask = null;
			if (alerts != null) {
				if (CollectionUtils.isNotEmpty(verifier.getListeners())) {
					// Only the first task listener is used.
					VerifierTasksListener listener = getFirstTasksListener(verifier);
					if (listener != null) {
						for (Object id : listener.getFailTasksId()) {
							XpoTask task = alerts.get(id);
							if (task instanceof MailTask) {
								newFailMailTask.setSubject(((MailTask) task).getSubject());
								newFailMailTask.setBody(((MailTask) task).getBody());
								newFailMailTask.setName(newFailMailTask.getSubject());
								break;
							}
						}
						for (Object id : listener.getClearingTasksId()) {
							XpoTask task = alerts.get(id);
							if (!(task instanceof MailTask)) {
								continue;
							}
							newPositiveMailTask = new MailTask();
							newPositiveMailTask.setId(verifier.getId() + "_POS_" + System.currentTimeMillis());
							newPositiveMailTask.setToId(verifierImportInfo.getToEmail());
							newPositiveMailTask.setFromId(systemMailAddress);
							newPositiveMailTask.setSubject(((MailTask) task).getSubject());
							newPositiveMailTask.setBody(((MailTask) task).getBody());
							newPositiveMailTask.setName(newPositiveMailTask.getSubject());
							break;
						}
						// All mail task ids are removed from both listener lists before the new
						// ids are added, so no listener entry points at a mail task removed below.
						for (Map.Entry<String, XpoTask> entry : alerts.entrySet()) {
							if (entry.getValue() instanceof MailTask) {
								listener.removeTaskFromFail(entry.getValue().getId());
								listener.removeTaskFromClearing(entry.getValue().getId());
							}
						}
						listener.addTaskOnFail(newFailMailTask.getId());
						if (newPositiveMailTask != null) {
							listener.addTaskOnClearing(newPositiveMailTask.getId());
						}
					}
				} else {
					log.error("No listeners have been found for monitor: " + verifier.getId());
				}
				alerts.entrySet().removeIf(entry -> entry.getValue() instanceof MailTask);
				verifier.addTask(newFailMailTask);
				if (newPositiveMailTask != null) {
					verifier.addTask(newPositiveMailTask);
				}
			} else {
				// A verifier with no task map gets one holding only the new fail mail, registered
				// on the first task listener if there is one.
				newAlerts.put(newFailMailTask.getId(), newFailMailTask);
				verifier.setTasks(newAlerts);
				if (CollectionUtils.isNotEmpty(verifier.getListeners())) {
					VerifierTasksListener listener = getFirstTasksListener(verifier);
					if (listener != null) {
						listener.addTaskOnFail(newFailMailTask.getId());
					}
				}
			}
		}
	}

	/**
	 * Returns the first listener that is a VerifierTasksListener, or null; the caller must make
	 * sure the listener collection is not null.
	 */
	private VerifierTasksListener getFirstTasksListener(Verifier verifier) {
		for (Object listener : verifier.getListeners()) {
			if (listener instanceof VerifierTasksListener) {
				return (VerifierTasksListener) listener;
			}
		}
		return null;
	}

	/**
	 * True when any MultiVerifier in the list names the id as a child; ArrayUtils.contains returns
	 * false for a null child array.
	 */
	private boolean isChildOfImportedGroup(String id, List<Verifier> verifiers) {
		for (Verifier v : verifiers) {
			if (v instanceof MultiVerifier && ArrayUtils.contains(((MultiVerifier) v).getVerifiersIds(), id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For app deployment, mail tasks are kept but redirected. Only mails referenced by the first
	 * task listener whose recipient equals the configured monitor.alert.dummy.to.mail value get
	 * the import recipient and the system sender. Any missing recipient, task, listener or system
	 * address leaves all tasks unchanged.
	 */
	private void attachTasksToVerifierInCaseOfAppDeployment(Verifier childVerifier) {
		if (StringUtil.isEmpty(verifierImportInfo.getToEmail())) {
			return;
		}
		Map<String, XpoTask> alerts = childVerifier.getTasks();
		if (MapUtils.isEmpty(alerts)) {
			return;
		}
		if (CollectionUtils.isEmpty(childVerifier.getListeners())) {
			return;
		}
		VerifierTasksListener listener = getFirstTasksListener(childVerifier);
		if (listener == null) {
			return;
		}
		String systemMailAddress = Configuration.getInstance().getMailConfigurationManager().getSystemMailAddress();
		if (StringUtil.isEmpty(systemMailAddress)) {
			return;
		}
		String mailToSwitch = Configuration.getInstance().getPropertiesManager()
				.getProperty("monitor.alert.dummy.to.mail", "dummy@dummy.com");
		changeMailTasks(alerts, listener.getFailTasksId(), systemMailAddress, mailToSwitch);
		changeMailTasks(alerts, listener.getClearingTasksId(), systemMailAddress, mailToSwitch);
	}

	/**
	 * Ids with no matching task, or matching a task that is not a MailTask, are skipped; a null id
	 * list changes nothing.
	 */
	private void changeMailTasks(Map<String, XpoTask> alerts, List tasksIds, String systemMailAddress,
			String mailToSwitch) {
		if (tasksIds != null) {
			for (Object id : tasksIds) {
				XpoTask task = alerts.get(id);
				if (task instanceof MailTask) {
					MailTask mailTask = (MailTask) task;
					if (mailToSwitch.equals(mailTask.getToId())) {
						mailTask.setToId(verifierImportInfo.getToEmail());
						mailTask.setFromId(systemMailAddress);
					}
				}
			}
		}
	}

	/**
	 * Applies only when an app name is set. Data sources are copied when present, and the name is
	 * prefixed, so "Checks" with app "Shop" becomes "Shop Checks"; an empty app name replaces the
	 * name outright.
	 */
	private void attachVerifierToApp(MultiVerifier multiVerifier, VerifierImportInfo verifierImportInfo) {
		if (verifierImportInfo.getAppName() != null) {
			if (verifierImportInfo.getZalmerioDataSources() != null) {
				multiVerifier.setDataSources(verifierImportInfo.getZalmerioDataSources());
			}
			if (StringUtil.isNotEmpty(verifierImportInfo.getAppName())) {
				multiVerifier.setName(verifierImportInfo.getAppName() + " " + multiVerifier.getName());
			} else {
				multiVerifier.setName(verifierImportInfo.getAppName());
			}
		}
	}

	/**
	 * Only "MultiVerifier" and "SearchVerifier" are recognised; any other type, or null, returns
	 * null, and the calling file is skipped.
	 */
	private Verifier getVerifierByType(String type) {
		Verifier result = null;
		if (type != null) {
			if (type.equals("MultiVerifier")) {
				result = new MultiVerifier();
			} else if (type.equals("SearchVerifier")) {
				result = new SearchVerifier();
			}
		}
		return result;
	}

	public VerifierImportInfo getVerifierImportInfo() {
		return verifierImportInfo;
	}

	public void setVerifierImportInfo(VerifierImportInfo verifierImportInfo) {
		this.verifierImportInfo = verifierImportInfo;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
}
