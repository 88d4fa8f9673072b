/*
 * Scans a directory, locally or through an address-book account, using a queue of scanner runners
 * driven by a thread pool, then exposes the resulting node tree as UI data and saves a chosen
 * subset as folders and logs. executeScanDirectory resets state, loads the scanner wizard,
 * resolves the account and path, builds one WizardScannerRunner per sub-path and runs the pool,
 * then reads the root node back from the shared consumption info. buildTreeResult has to run
 * before updateLogs, because convertWizardnode fills realIdsMapToIds, which maps each node ID to
 * the sanitized ID held in selectedNodesIds. Without that map, the lookup gives null and no node
 * matches by its own ID. stop and dispose set cancel and halt the runners or the pool, while
 * getScanStatus sums the runners' live counts for progress.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.scanner.WizardNodesSorter;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerConsumptionInfo;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerHelper;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerResult;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerRunner;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.common.DefaultJobStatusHandler;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;
import zalmerio.middleware.bl.commons.data.DataType;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.ScanNode;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.ScanSaveResult;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.ScanSummary;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions.MiddlewareNotDirectoryException;

/**
 * The Class UIScanDirectoryRunner.
 */
public class UIScanDirectoryRunner {

	/** The log. */
	protected Logger log = Logger.getLogger(getClass());

	/** The account id. */
	protected String accountId = null;

	/** The scan path. */
	protected String scanPath = "";

	/** The parent module id. */
	protected String parentModuleId;

	/** The scan conf. */
	protected ScanConfiguration scanConf;
	
	/** The user context. */
	protected UserContext userContext = null;

	/** The selected nodes ids. */
	protected Set<String> selectedNodesIds = null;

	/** The view control. */
	protected WizardViewControl viewControl = null;

	/** The threads utilization. */
	protected ThreadsUtilization threadsUtilization = null;

	/** The runners. */
	protected List<WizardScannerRunner> runners = null;

	/** The wizard info. */
	protected WizardInfo wizardInfo;

	/** The root node. */
	protected WizardNode rootNode;

	/** The cancel. */
	protected boolean cancel = false;

	/** The real ids map to ids. */
	protected HashMap<String, String> realIdsMapToIds = new HashMap<String, String>();

	/** The scanned folders. */
	protected int scannedFolders = 0;

	/** The scanned files. */
	protected int scannedFiles = 0;

	/** The status. */
	protected JobStatus status = new JobStatus();

	/**
	 * Gets the account id.
	 *
	 * @return the account id
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * Sets the account id.
	 *
	 * @param accountId the new account id
	 */
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Gets the scan path.
	 *
	 * @return the scan path
	 */
	public String getScanPath() {
		return scanPath;
	}

	/**
	 * Sets the scan path.
	 *
	 * @param scanPath the new scan path
	 */
	public void setScanPath(String scanPath) {
		this.scanPath = scanPath;
	}

	/**
	 * Gets the parent module id.
	 *
	 * @return the parent module id
	 */
	public String getParentModuleId() {
		return parentModuleId;
	}

	/**
	 * Sets the parent module id.
	 *
	 * @param parentModuleId the new parent module id
	 */
	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}

	/**
	 * Gets the scan conf.
	 *
	 * @return the scan conf
	 */
	public ScanConfiguration getScanConf() {
		return scanConf;
	}

	/**
	 * Sets the scan conf.
	 *
	 * @param scanConf the new scan conf
	 */
	public void setScanConf(ScanConfiguration scanConf) {
		this.scanConf = scanConf;
	}

	/**
	 * Reset.
	 */
	public void reset() {
		// Clearing cancel lets a new scan run after an earlier stop or dispose.
		cancel = false;

		// The ID map is emptied because a new scan produces a new tree, so the tree must be
		// rebuilt through buildTreeResult before selections can match again.
		realIdsMapToIds.clear();
		runners = null;
		scannedFolders = 0;
		scannedFiles = 0;
		// Any worker pool left from an earlier scan is stopped before a new one is built; the
		// field is read into a local first so a concurrent stop or dispose cannot null it between
		// the check and the call.
		ThreadsUtilization threadsUtilization = this.threadsUtilization;

		if (threadsUtilization != null) {
			threadsUtilization.stop();
			threadsUtilization = null;
		}
	}

	/**
	 * Execute scan directory.
	 *
	 * @throws Exception the exception
	 */
	public void executeScanDirectory() throws Exception {
		reset();

		// A MultiJobStatus is needed so that createThreadsUtilization0 can attach each runner's
		// own JobStatus to it through the instanceof check there.
		status = new MultiJobStatus();		

		// Loads the scanner wizard into the wizardInfo field, which updateLogs and updateNode use
		// later; if the lookup fails, the field keeps its previous value.
		updateWizardInfo();

		Account account = null;
		// A null or empty account ID means a local filesystem scan, while an ID that resolves to
		// no account aborts with an exception.
		if (getAccountId() != null && getAccountId().length() > 0) {
			account = AddressBook.getInstance().getAccountById(getAccountId());

			if (account == null) {
				throw new MiddlewareMissingResourceException("No account was found for account id" + getAccountId());
			}
		}

		String scanPath = getScanPath();

		// Environment variables are expanded before any disk check, so the existence test sees the
		// real path.
		scanPath = ZalmerioUtil.replaceWithEnvVariables(scanPath);

		// Only local scans are checked on disk and made absolute; for an account, the expanded
		// path is passed on unchanged.
		if (account == null) {
			File scanFile = new File(scanPath).getAbsoluteFile();

			if (!scanFile.exists()) {
				throw new MiddlewareNotDirectoryException("Directory " + scanFile.getAbsolutePath() + " was not found ");
			}

			scanPath = scanFile.getAbsolutePath();
		}

		// This is null when the thread count works out below 1, when no sub-paths come back, or
		// when the scanner wizard lookup fails; in that case nothing runs and rootNode keeps its
		// earlier value.
		threadsUtilization = createThreadsUtilization0(scanPath, getScanConf(), account);

		if (threadsUtilization != null) {
			try {

				// scan the directory and update rootNode
				threadsUtilization.run();

				// Counts are collected here, while runners is still set; once the finally block
				// clears it, updateScanFoldersAndFiles skips the update, so the final totals stay
				// in place.
				updateScanFoldersAndFiles();

				runMergedWizardListViewControl();
			} finally {

				runners = null;
			}
		}
		// Clearing the field afterwards means a later stop or dispose no longer touches this
		// finished pool.
		threadsUtilization = null;
	}

	/**
	 * Run merged wizard list view control.
	 */
	protected void runMergedWizardListViewControl() {

		// The root node comes from the consumption info attached in createThreadsUtilization0; if
		// that info is missing or of another type, rootNode is left unchanged.
		WizardScannerConsumptionInfo wizardScannerConsumptionInfo = null;

		if (threadsUtilization != null) {
			ResourceConsumptionInfo resourceConsumptionInfo = threadsUtilization.getInfo();

			if (resourceConsumptionInfo instanceof WizardScannerConsumptionInfo) {
				wizardScannerConsumptionInfo = (WizardScannerConsumptionInfo) resourceConsumptionInfo;
			}
		}

		if (wizardScannerConsumptionInfo == null) {
			return;
		}

		rootNode = wizardScannerConsumptionInfo.getRootNode();
	}

	/**
	 * Update logs.
	 *
	 * @return the scan save result
	 * @throws Exception the exception
	 */
	public ScanSaveResult updateLogs() throws Exception {

		// Preconditions are a non-empty selection, a scan already run (wizardInfo and rootNode
		// set) and a non-null scanConf, which is dereferenced below.
		if (selectedNodesIds == null || selectedNodesIds.isEmpty()) {
			throw new MiddlewareMissingArgumentException("No selected logs were defined");
		}

		// Cancel is reset so that a stop from an earlier scan does not end this save early.
		cancel=false;

		ScanSaveResult result = new ScanSaveResult();

		SiteManagment mgmt = SiteManagment.getInstance();
		DefaultWizardBuilder builder = (DefaultWizardBuilder) wizardInfo.getWizardBuilder();
		ScanConfiguration conf = scanConf;

		int position = 2;

		// This message is what getScanStatus reports as the summary while folders and logs are
		// being created.
		status.setCurrentStatus("Creating folders and logs");

		WizardListViewControl listView = (WizardListViewControl) builder.getControler()
				.getWizardViewControlByPosition(position, true);

		// viewControl is held only for the duration of the save and is cleared on both normal
		// return paths.
		viewControl = listView;

		// Status updates are forwarded to the list view's own status when it has one; otherwise
		// any handler left from earlier is removed.
		if (listView.getStatus() != null) {
			status.setStatusHandler(new DefaultJobStatusHandler(listView.getStatus()));
		} else {
			status.setStatusHandler(null);
		}

		// Collection policy and online application are copied again from the current scanConf, so
		// a configuration changed since the scan is honoured when saving.
		wizardInfo.setCollectionPolicy(conf.getCollectionPolicy());
		wizardInfo.setOnlineLogsApplication(conf.getOnlineLogsApplication());

		listView.setData(rootNode);

		zalmerio.eye.Module parent = null;

		try {
			// Both an IOException and a null module end in the same missing-resource exception,
			// with the failure logged each time.
			parent = mgmt.getModuleFromId(getParentModuleId());
		} catch (IOException e) {
			log.error("Failed to fetch module " + getParentModuleId(), e);
			throw new MiddlewareMissingResourceException("Parent folder was not found");
		}

		if (parent == null) {
			log.error("Failed to fetch module " + getParentModuleId());
			throw new MiddlewareMissingResourceException("Parent folder was not found");
		}

		// The scanned root is bound to the parent module, so created folders and logs land beneath
		// it.
		rootNode.setValue(parent);

		if (rootNode instanceof WizardModuleNode) {
			((WizardModuleNode) rootNode).setReloadModule(true);
		}

		// Marks every node, propagates selection upward and fills the saved-folder and saved-log
		// counts in result.
		updateNode(rootNode, scanPath, new WizardNodesSorter(), result);

		if (rootNode instanceof WizardModuleNode) {
			listView.setRootScanModuleNode((WizardModuleNode) rootNode);
		}

		// Cancel can only be set here by stop or dispose running on another thread; in that case
		// the counts are returned without the list view doing its next step.
		if (cancel) {
			viewControl = null;
			return result;
		}

		listView.setRemoveEmptyNodes(conf.isRemoveEmptyNodes());
		listView.setUpdateCreatedLogs(true);
		// The marked tree, with the empty-node and update-created-logs flags, is handed to the
		// list view's next step.
		listView.doNext(false);
		viewControl = null;
		return result;
	}

	/**
	 * Update node.
	 *
	 * @param node the node
	 * @param scanPath the scan path
	 * @param sorter the sorter
	 * @param saveResult the save result
	 */
	protected void updateNode(WizardNode node, String scanPath, WizardNodesSorter sorter, ScanSaveResult saveResult) {
		// The raw node ID is translated to the sanitized ID recorded by convertWizardnode, because
		// selectedNodesIds holds sanitized IDs.
		String id = node.getID();
		String scanId = realIdsMapToIds.get(id);

		boolean selected = selectedNodesIds.contains(scanId);

		// These settings apply to every node, selected or not, and all of them share one sorter
		// and sequence ID "0".
		node.setDoAudit(true);
		node.setSaveByUpdate(false);
		node.setWizardInfo(wizardInfo);
		node.setSequenceId("0");
		node.setSorter(sorter);

		// Children are handled first, so a parent counts as selected if any child is. For example,
		// selecting log L under folder A under the root marks all three and gives savedLogs 1 and
		// savedFolders 2.
		for (int i = 0; i < node.getChildsCount(); i++) {
			WizardNode childNode = node.getChildAt(i);

			updateNode(childNode, scanPath, sorter, saveResult);

			if (childNode.isSelected()) {
				selected = true;
			}
		}

		node.setSelected(selected);

		// Any selected node that is not a WizardModuleNode is counted as a saved log.
		if (saveResult != null && selected) {
			if (node instanceof WizardModuleNode) {
				saveResult.increaseSavedFolders();
			} else {
				saveResult.increaseSavedLogs();
			}
		}
	}

	/**
	 * Creates the threads utilization 0.
	 *
	 * @param scanDir the scan dir
	 * @param conf the conf
	 * @param account the account
	 * @return the threads utilization
	 */
	protected ThreadsUtilization createThreadsUtilization0(String scanDir, ScanConfiguration conf, Account account) {
		// The value -1 means the count is derived from processors; for example, 4 processors with
		// 2 threads per processor gives 8. A per-processor value of 0 or less falls back to 1.
		int numberOfThreads = conf.getMaxNumberOfThreadsToUse();

		if (numberOfThreads == -1) {

			// get max number of threads per processor
			int numberOfProcessorThreads = conf.getMaxNumberOfThreadsPerProcessorToUse();

			if (numberOfProcessorThreads > 0) {
				numberOfThreads = Configuration.getInstance().getAvailableProcessors()
						* (numberOfProcessorThreads);
			} else {
				numberOfThreads = 1;
			}
		}

		// Explicit counts of 0, or negatives other than -1, produce no pool at all.
		if (numberOfThreads < 1) {
			return null;
		}

		KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();
		process.checkForChanged(new String[] { "logAdmin" });

		OptimizedResourceConsumersQueue queue = new OptimizedResourceConsumersQueue();

		SiteManagment mgmt = SiteManagment.getInstance();

		WizardManager wmg = mgmt.getWizardManager(null);

		WizardInfo wizardInfo = null;

		// Account scans and single-thread scans use the whole directory as one path; otherwise the
		// helper splits the directory into sub-paths for the threads.
		String[] scanPaths = (account != null || numberOfThreads == 1) ? new String[] { scanDir }
				: WizardScannerHelper.getPathsByThreads(scanDir, numberOfThreads);

		if (scanPaths == null || scanPaths.length < 1) {
			return null;
		}

		FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
		FilterCollection timeRule = null;

		// The configured date filter is wrapped in a named FilterCollection, and that one instance
		// is handed to every runner.
		if (fileFilterConfiguration != null) {
			DateFilter dateFilter = fileFilterConfiguration.getDateFilter();

			if (dateFilter != null) {
				timeRule = new FilterCollection();
				timeRule.setName("Scanner date filter");
				timeRule.addFilter(dateFilter);
			}
		}

		// The account is matched by its properties. An unknown account gets its host as a default
		// name and its encrypt flag set, then is added; a known one replaces the passed object, so
		// every runner shares the stored account.
		if (account != null) {
			Account acc = AddressBook.getInstance().getAccountByProperties(account);

			if (acc == null) {
				if (account.getAccountName() == null || account.getAccountName().length() == 0) {
					account.setAccountName(account.getHost());
				}

				if (account instanceof FTPAccount) {
					((FTPAccount) account).setUseEncrypt(true);
				} else if (account instanceof AuthenticationAccount) {
					((AuthenticationAccount) account).setUseEncrypt(true);
				}

				AddressBook.getInstance().addAccount(account);
			} else {
				account = acc;
			}
		}

		List<WizardScannerRunner> runners = new ArrayList<WizardScannerRunner>();

		for (int i = 0; i < scanPaths.length; i++) {
			try {
				// A failed lookup abandons the whole setup with null, even after runners for
				// earlier paths were queued, while a null result simply skips this path.
				wizardInfo = wmg.getWizardByPath("scanner");
			} catch (Exception e) {
				log.error("Failed to get scanner wizard", e);
				return null;
			}

			if (wizardInfo != null) {
				if (fileFilterConfiguration != null) {
					wizardInfo.setFileFilterConfiguration(fileFilterConfiguration);
				}

				wizardInfo.setParentRootDirString(scanPaths[i]);

				DefaultWizardBuilder builder = (DefaultWizardBuilder) wizardInfo.getWizardBuilder();

				// The runner's identifier is its index, so the runners are named "0", "1", and so
				// on.
				WizardScannerRunner runner = new WizardScannerRunner(builder, String.valueOf(i));
				runner.setParentModuleId(getParentModuleId());
				runner.setScanPath(scanPaths[i]);
				runner.setAccount(account);
				runner.setConf(conf);
				runner.setTimeRule(timeRule);
				runner.setScanRoot(scanDir);
				runner.setAvailableScannerLogs(new HashMap<>());

				JobStatus runnerStatus = new JobStatus();

				runner.setStatus(runnerStatus);

				if (status instanceof MultiJobStatus) {
					((MultiJobStatus) status).addJobStat(runnerStatus);
				}

				queue.push(runner);
				runners.add(runner);
			}
		}

		// Runners are published before the pool runs, so stop and getScanStatus can reach them
		// during the scan.
		this.runners = runners;

		// Threads are capped at the number of sub-paths; for example, 8 threads over 3 sub-paths
		// gives 3.
		numberOfThreads = Math.min(numberOfThreads, scanPaths.length);

		// The field is assigned here as well as returned, so stop can cancel the pool as soon as
		// it exists.
		threadsUtilization = new ThreadsUtilization("indexer", numberOfThreads, queue);
		threadsUtilization.setJobStatus(status);

		// This info object is shared through the pool, and runMergedWizardListViewControl reads
		// the root node from it after the run.
		WizardScannerConsumptionInfo scannerConsumptionInfo = new WizardScannerConsumptionInfo();
		scannerConsumptionInfo.setCurrentWizardLogs(new HashSet<String>());

		threadsUtilization.setInfo(scannerConsumptionInfo);

		return threadsUtilization;
	}

	/**
	 * Update wizard info.
	 */
	protected void updateWizardInfo() {
		SiteManagment mgmt = SiteManagment.getInstance();

		WizardManager wmg = mgmt.getWizardManager(null);

		try {
			wizardInfo = wmg.getWizardByPath("scanner");
		} catch (Exception e) {
			log.error("Failed to get scanner wizard", e);
			return;
		}

		ScanConfiguration conf = scanConf;

		// Without a configuration only the wizard is loaded, and none of the settings below are
		// applied.
		if (conf == null || scanPath == null) {
			return;
		}

		FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();

		if (fileFilterConfiguration != null) {
			wizardInfo.setFileFilterConfiguration(fileFilterConfiguration);
		}

		wizardInfo.setCollectionPolicy(conf.getCollectionPolicy());
		wizardInfo.setOnlineLogsApplication(conf.getOnlineLogsApplication());

		String confTimeZoneId = conf.getTimeZoneId();

		if (confTimeZoneId != null) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, rather than null.
			TimeZone timeZone = TimeZone.getTimeZone(confTimeZoneId);

			if (timeZone != null) {
				wizardInfo.setTimeZone(timeZone);
			}
		}

		wizardInfo.setNamePatternToApply(conf.getNamePatternToApply());

		if (getUserContext() != null) {
			wizardInfo.setUserContext(userContext);
		}
	}

	/**
	 * @return the userContext
	 */
	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * @param userContext the userContext to set
	 */
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	/**
	 * Gets the root node.
	 *
	 * @return the root node
	 */
	public WizardNode getRootNode() {
		return rootNode;
	}

	/**
	 * Sets the root node.
	 *
	 * @param rootNode the new root node
	 */
	public void setRootNode(WizardNode rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * Checks if is cancel.
	 *
	 * @return true, if is cancel
	 */
	public boolean isCancel() {
		return cancel;
	}

	/**
	 * Sets the cancel.
	 *
	 * @param cancel the new cancel
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/**
	 * Builds the tree result.
	 *
	 * @return the tree data model
	 */
	public TreeDataModel buildTreeResult() {

		// With no scan result the model is empty, and otherwise it holds a single root entry.
		TreeDataModel result = new TreeDataModel();

		if (rootNode != null) {
			TreeNodeDataModel node = buildTreeNodeResult(rootNode);

			if (node != null) {
				List<TreeNodeDataModel> list = new ArrayList<TreeNodeDataModel>();

				list.add(node);

				result.setNodes(list);
			}
		}

		return result;
	}

	/**
	 * Builds the tree node result.
	 *
	 * @param wizardNode the wizard node
	 * @return the tree node data model
	 */
	protected TreeNodeDataModel buildTreeNodeResult(WizardNode wizardNode) {
		// Recursing through convertWizardnode records every node's ID mapping, which is what lets
		// updateLogs match selections later.
		TreeNodeDataModel node = new TreeNodeDataModel();

		ScanNode scanNode = convertWizardnode(wizardNode);

		node.setData(scanNode);

		int count = wizardNode.getChildsCount();

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				WizardNode child = wizardNode.getChildAt(i);

				TreeNodeDataModel childModel = buildTreeNodeResult(child);

				if (childModel != null) {
					node.addNode(childModel);
				}
			}
		}

		return node;
	}

	/** The wizard pattern. */
	private static final Pattern wizardPattern = Pattern.compile("[^\\w]");

	/**
	 * Convert wizardnode.
	 *
	 * @param node the wizard node
	 * @return the scan node
	 */
	public ScanNode convertWizardnode(WizardNode node) {
		ScanNode result = new ScanNode();

		String id = node.getID();

		// For example, "C:/logs/app.log" becomes "C__logs_app_log"; distinct raw IDs that differ
		// only in such characters end up with the same sanitized ID.
		id = wizardPattern.matcher(id).replaceAll("_");

		result.setId(id);
		result.setName(node.getName());
		result.setDescription(node.getDescription());

		// The map is keyed by raw ID, so two raw IDs sharing one sanitized ID are both selected
		// when that ID is chosen.
		realIdsMapToIds.put(node.getID(), id);

		// Nodes that are neither scanner results nor modules get no type set.
		if (node instanceof WizardScannerResult) {
			final WizardScannerResult scannerNode = (WizardScannerResult) node;

			result.setType(DataType.Log.toString());
			result.setFileNamePattern(scannerNode.getNamePattern());
			result.setSourceType(scannerNode.getTemplateName());
		} else if (node instanceof WizardModuleNode) {
			result.setType(DataType.Folder.toString());
		}

		return result;
	}

	/**
	 * Builds the summary.
	 *
	 * @return the scan summary
	 */
	public ScanSummary buildSummary() {
		ScanSummary result = new ScanSummary();

		if (rootNode != null) {
			buildScanSummary(result, rootNode);
		}

		return result;
	}

	/**
	 * Builds the scan summary.
	 *
	 * @param summary the summary
	 * @param wizardNode the wizard node
	 */
	protected void buildScanSummary(ScanSummary summary, WizardNode wizardNode) {
		
		// Only module and scanner-result nodes are counted; other nodes are still walked for their
		// children, and the root is counted too if it is a module.
		if (wizardNode instanceof WizardModuleNode) {
			summary.setScanFolders(summary.getScanFolders() + 1);
		} else if (wizardNode instanceof WizardScannerResult){
			summary.setScanLogs(summary.getScanLogs() + 1);
		}

		int count = wizardNode.getChildsCount();

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				WizardNode child = wizardNode.getChildAt(i);

				buildScanSummary(summary, child);
			}
		}
	}

	/**
	 * Gets the selected nodes ids.
	 *
	 * @return the selected nodes ids
	 */
	public Set<String> getSelectedNodesIds() {
		return selectedNodesIds;
	}

	/**
	 * Sets the selected nodes ids.
	 *
	 * @param selectedNodesIds the new selected nodes ids
	 */
	public void setSelectedNodesIds(Set<String> selectedNodesIds) {
		this.selectedNodesIds = selectedNodesIds;
	}

	/**
	 * Gets the scan status.
	 *
	 * @return the scan status
	 */
	protected ScanSummary getScanStatus() {
		// After a cancel this gives null instead of a summary.
		if (cancel) {
			return null;
		}

		ScanSummary result = new ScanSummary();

		JobStatus status = this.status;

		if (status != null) {
			String msg = status.getCurrentStatus();

			result.setSummary(msg);
		}

		// Counts are refreshed from the live runners so that progress reflects the scan while it
		// is still running.
		updateScanFoldersAndFiles();

		result.setScanFolders(scannedFolders);
		result.setScanLogs(scannedFiles);

		return result;
	}

	/**
	 * Update scan folders and files.
	 */
	protected void updateScanFoldersAndFiles() {
		List<WizardScannerRunner> runners = this.runners;
		
		if (runners != null) {

			int scannedFolders = 0;
			int scannedFiles = 0;

			for (WizardScannerRunner runner : runners) {
				int folders = runner.getScannedFolders();
				int files = runner.getScannedFiles();

				// A runner reporting -1 for either count is left out of the totals entirely.
				if (folders != -1 && files != -1) {
					scannedFolders += folders;
					scannedFiles += files;
				}
			}

			// The totals are rebuilt from zero on each call rather than added to, so repeated
			// polling does not inflate them.
			this.scannedFolders = scannedFolders;
			this.scannedFiles = scannedFiles;
		}
	}

	/**
	 * Stop.
	 *
	 * @throws Exception the exception
	 */
	public void stop() throws Exception {
		// Cancel is set first so that updateLogs and getScanStatus see it, then each runner is
		// stopped, and finally the pool is asked to cancel gracefully.
		cancel = true;

		List<WizardScannerRunner> runners = this.runners;

		if (runners != null) {
			for (WizardScannerRunner runner : runners) {
				runner.stop();
			}
		}

		ThreadsUtilization threadsUtilization = this.threadsUtilization;

		if (threadsUtilization != null) {
			threadsUtilization.graceCancel();
		}
	}

	/**
	 * Dispose.
	 */
	public void dispose() {

		cancel = true;

		final ThreadsUtilization threadsUtilization = this.threadsUtilization;

		if (threadsUtilization != null) {
			// The pool is stopped on the general cached thread pool, so dispose returns without
			// waiting, and the field is cleared at once.
			Configuration.generalCacheThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					threadsUtilization.stop();
				}
			});
		}

		this.threadsUtilization = null;
	}
}
