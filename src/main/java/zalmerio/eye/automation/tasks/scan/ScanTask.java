/*
 * Runs a scheduled scan that walks a directory tree, either local or reached through an account,
 * and turns what it finds into modules and logs using the two steps of the scanner wizard. The
 * first step is a scan view that builds a tree of wizard nodes; the second is a list view that
 * writes that tree under a parent module. `execute` either scans the single path and configuration
 * stored on the task, or loads a configuration file of scanner nodes and runs them through
 * `ThreadsUtilization` pools. Before each scan, `updateWizardInfo` rebuilds the shared collections
 * of logs already created under the same root so the wizard can match them. `stop` runs on another
 * thread: it sets `cancel` and interrupts whichever pool and view the fields `threadsUtilization`
 * and `viewControl` currently hold.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.scanner.NamePatternWrapper;
import zalmerio.eye.admin.wizards.common.scanner.WizardNodesSorter;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerConsumptionInfo;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerHelper;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerRunner;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerSorterConsumptionInfo;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerViewControl;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.DefaultJobStatusHandler;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Registered as a system process with `ZalmeRioSystemMnager` for the length of each run, from
 * `addProcessInfo` until `removeProcessInfo`.
 */
public class ScanTask extends XpoTask implements ZalmeRioSystemProcess{
	/**
	 * Uses the `XpoTask` logger name, so these messages are filed under the base class's category
	 * rather than `ScanTask`'s.
	 */
	Logger log = Logger.getLogger(XpoTask.class);
	static Logger evtlog =  Logger.getLogger("events");
	public static final String ATT_ACCOUNT_ID = "accountId";
	public static final String ATT_SCAN_PATH = "scanPath";
	public static final String ATT_SCAN_CONFIGURATION_FILE_PATH = "scanConfigurationFilePath";
	public static final String ATT_PARENT_MODULE_ID= "parentModuleId";
	/**
	 * Read once when the class loads; the default of 5000 applies when the property is absent.
	 */
	public static final int CONSUMER_THREADS_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("exeTask.consumerThreadsTimeout",5000);
	public static final int CONSUMER_THREADS_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("exeTask.consumerThreadsCheckInterval",10);
	/**
	 * Fallback pool size that `createThreadsUtilization` uses when the scan configuration leaves
	 * the thread count at -1.
	 */
	public int DEFAULT_NUMBER_OF_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.scanner.maxNumberOfThreads",3);
	/**
	 * Only consulted when `DEFAULT_NUMBER_OF_THREADS` is also -1; it is multiplied by the
	 * processor count, and with its default of -1 it adds nothing.
	 */
	public int DEFAULT_NUMBER_OF_PROCESSOR_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.scanner.maxNumberOfThreadsPerProcessor",-1);
	/**
	 * When false, scanner node runners get no per-directory lists of existing logs from
	 * `createScannerNodesToDirectoriesData`.
	 */
	protected boolean createScanDirectoriesAvailableData =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.admin.wizards.scanner.createScanDirectoriesAvailableData",true);

	public static final String SCANNER_TYPE = "scanner";
	public static final String SCANNER_LOG_NAME = "scanner";
	public static final String TYPE_SCAN = "scan";
	
	/**
	 * Looked up in the `AddressBook` only in single-path mode; a null id, or an id with no match,
	 * scans with no account.
	 */
	protected String accountId  = null;
	protected String scanPath = "";
	/**
	 * Any non-null value selects configuration-file mode in `execute`, and also changes the
	 * behaviour of `updateWizardInfo`, `executeScan` and `updateAvailableScannerLogs`.
	 */
	protected String scanConfigurationFilePath = "";
	protected String parentModuleId;
	protected String host = null;
	protected String appName = "";
	protected ScanConfiguration scanConf;
	/**
	 * When true, the wizard root name, and the scanner name that existing logs must carry, is the
	 * task id instead of the task name.
	 */
	protected boolean useIdInNodeName = false;
	/**
	 * The wizard view currently running, held so `stop` can interrupt it; it is set back to null
	 * after each wizard step ends.
	 */
	protected WizardViewControl viewControl = null;
	/**
	 * The pool currently running; each `createThreadsUtilization` call replaces it, and `stop`
	 * stops whichever one it holds at that moment.
	 */
	protected ThreadsUtilization threadsUtilization = null;
	
	protected WizardInfo wizardInfo;
	protected WizardNode root;
	/**
	 * Maps a directory `File` to a list of `NamePatternWrapper` entries for logs an earlier scan
	 * created there.
	 */
	protected HashMap availableScannerLogs = new HashMap();
	/**
	 * Ids of those existing logs. This and the next two collections are replaced with new objects
	 * on every rebuild, so references already handed to a wizard keep their old contents.
	 */
	protected HashSet availableScannerLogsSet = new HashSet();	
	/**
	 * Maps a directory `File` to the ids of the existing logs found in it.
	 */
	protected HashMap availableScannerLogsMap = new HashMap();
	/**
	 * Ids of the modules that contain the existing logs.
	 */
	protected HashSet availableScannerModulesSet = new HashSet();
	
	protected String output;
	protected String error;
	protected String errorMessage;
	/**
	 * Set by `stop` and reset at the start of each run; loops and wizard steps check it between
	 * iterations, so a stop takes effect after the current step finishes.
	 */
	protected boolean cancel = false;
	protected ZalmeRioSystemProcessInfo processInfo = null;

	protected static Logger scannerLog = Logger.getLogger("scanner");
	
	@Override
	public void execute() {
		// Runs with a new empty context, so `updateWizardInfo` finds no user context to copy.
		execute(new TaskExecutionContext());
	}
	
	@Override
	public void execute(TaskExecutionContext executionContext) {
		try {
			// Returning here still runs the `finally` block, so `unRegister` and the missing-log
			// cleanup thread run even for a task that never started.
			if (this.isDisabled() || !shouldBeExecutedByLicense()) {
				return;
			}
			
			// `register` decides whether this run may go ahead; when it refuses, the run ends with
			// an error log.
			boolean canRun = register();
			if(!canRun) {
				log.error("Cannot execute task " + getName() + "(" + getId()+ ")");
				return;
			}
			// Cleared so that a `stop` from an earlier run does not cancel this one.
			cancel = false;
			
			// A new status object per run; per-path runners later attach their own `JobStatus` to
			// it in `createThreadsUtilization0`.
			status = new MultiJobStatus();
			addProcessInfo(SystemUserConext.getSystemUserContext(), status,"Execute scan task " + getName() + " (" + getId() + ")");
			status.addStatus("Start executing scanner " + getName());
			
			// In file mode each scanner node supplies its own account, and `accountId`, `scanPath`
			// and `host` are not used.
			if(getScanConfigurationFilePath()!=null) {
				executeScanFromConfigurationFile(executionContext);
			}
			else {
				String accId = getAccountId();
				Account acc = null;
				// `acc` stays null when there is no id or the `AddressBook` has no match, and the
				// scan then runs without an account.
				if(accId!=null) {
					acc = AddressBook.getInstance().getAccountById(accId);
				}
				// Must run before `executeScan`, which reads the wizard builder from the
				// `wizardInfo` field that this call sets.
				updateWizardInfo(getScanPath(), getScanConf(), acc, executionContext);
				executeScan(getScanPath(), this.getHost(), getScanConf(),null,acc);
			}
			status.addStatus("Finished executing scanner " + getName());
		}
		catch(Throwable e) {
			// Any failure, including an `Error`, is logged and not rethrown to the caller.
			log.error("Failed to execute task " + getName(),e);
		}
		finally{
			try {
				unRegister();
			}
			catch(Throwable t) {
				log.error("Failed to unregister task " + getName() + " (" + getId()+ ")",t);
			}
			removeProcessInfo();
			//remove missing logs data once the scanner is finished
			Thread t = new Thread() {
				@Override
				public void run() {
					SiteManagment.getAdminInstance().removeDataOfMissingLogs();
				}
			};
			t.start();
		}
	}
	
	/**
	 * `createProcessInfo` may return null, in which case nothing is registered and
	 * `removeProcessInfo` does nothing for this run.
	 */
	public void addProcessInfo(UserContext context, JobStatus status,String desc) {
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, getName(), desc, this, context, status, null, "Task",getId(),getName(),this.host);
		if(processInfo!=null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}
	
	public void removeProcessInfo() {
		if(processInfo!=null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}

	/**
	 * Builds a single pool of scanner-node runners from the file. When no pool comes back, because
	 * the file has no nodes, it falls back to `executeScanFromConfigurationFile0`, which reloads
	 * the same file and runs it one directory at a time.
	 */
	protected void executeScanFromConfigurationFile(TaskExecutionContext executionContext) {
		String file = getScanConfigurationFilePath();
		if(file!=null) {
			DirectoryScanner scanner = new DirectoryScanner();
			if(file!=null) {
				file = ZalmerioUtil.replaceWithEnvVariables(file);
			}
			scanner.load(file);
			
			List scannerNodes = scanner.getScannerNodes();
			threadsUtilization = createThreadsUtilization(scannerNodes,executionContext);
			// Clears the current status line left over from earlier steps before the pool starts
			// reporting.
			this.status.setCurrentStatus("");
			if(threadsUtilization!=null) {
				threadsUtilization.run();
			}
			else {
				//run without multithreads mechanism
				executeScanFromConfigurationFile0(executionContext);
			}
		}
	}
	
	/**
	 * Sequential path through the file. For each node and each of its scan directories it rebuilds
	 * the wizard info, then either runs a per-directory pool and writes the merged tree, or falls
	 * back to a single-threaded `executeScan`.
	 */
	protected void executeScanFromConfigurationFile0(TaskExecutionContext executionContext) {
		String file = getScanConfigurationFilePath();
		if(file!=null) {
			file = ZalmerioUtil.replaceWithEnvVariables(file);
			DirectoryScanner scanner = new DirectoryScanner();
			scanner.load(file);
			
			List scannerNodes = scanner.getScannerNodes();
			// Always null here, so scans from the configuration file never pass the task's `host`
			// field to the wizard.
			String host = null;
			if(scannerNodes!=null) {
				// `cancel` is tested before each node and each directory; a stop ends the loops
				// after the directory in progress.
				for(int i=0;(i<scannerNodes.size() && !cancel);i++) {
					ScannerNode scannerNode = (ScannerNode)scannerNodes.get(i);
					List scanDirs = scannerNode.getScanDirectories();
					long scannerNodeStart = System.currentTimeMillis();
					if(scanDirs!=null) {
						for(int j=0;(j<scanDirs.size() && !cancel);j++) {
							ScanDirectory scanDir = (ScanDirectory)scanDirs.get(j);
							//use the scan configuration of the scan directory, if it exists, otherwise the global scan configuration 
							ScanConfiguration conf = scanDir.getScanConf();
							if(conf == null){
								conf = this.getScanConf();
							}
							updateWizardInfo(scanDir.getScanPath(), conf, scannerNode.getAccount(), executionContext);
							// Returns null when the configured thread count is below one or no
							// paths come back, which selects the single-threaded branch below.
							threadsUtilization = createThreadsUtilization0(scanDir.getScanPath(),conf,scannerNode.getName(),scannerNode.getAccount());
							this.status.setCurrentStatus("");
							if(threadsUtilization!=null) {
								threadsUtilization.run();
								// The pool's runners only scan; their combined tree is held in the
								// pool's consumption info, and this call writes it in one
								// list-view step.
								runMergedWizardListViewControl(scanDir.getScanPath(),host,conf,scannerNode.getName());
							}
							else {
								executeScan(scanDir.getScanPath(),host,conf,scannerNode.getName(),scannerNode.getAccount());
							}					
						}
						// Timing is taken only when the node has directories; a single directory
						// is logged on its own and several are logged as a list.
						long scannerNodeEnd = System.currentTimeMillis();
						if(scanDirs.size()==1) {
							scannerLog.info("Total time to run scanner node " + (ScanDirectory)scanDirs.get(0) + ": " + (scannerNodeEnd - scannerNodeStart) + " ms");
						}
						else {
							scannerLog.info("Total time to run scanner node " + scanDirs + ": " + (scannerNodeEnd - scannerNodeStart) + " ms");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Also used by `updateAvailableScannerLogs` to match the scanner name stored on existing logs.
	 */
	protected String getWizardRootName() {
		if(useIdInNodeName) {
			return this.getId();
		}
		return getName();
	}
	
	protected void updateWizardInfo(String scanPath, ScanConfiguration conf, Account acc,TaskExecutionContext executionContext) {
		SiteManagment mgmt = SiteManagment.getInstance();
		WizardManager wmg = mgmt.getWizardManager(null);
		// If the lookup fails, the method returns before the assignment completes, so `wizardInfo`
		// keeps whatever value it held before.
		try {
			wizardInfo = wmg.getWizardByPath(SCANNER_TYPE);
		} catch (Exception e) {
			log.error("Failed to get scanner wizard",e);
			return;
		}
		
		// With a null configuration or path, only the wizard is fetched; the existing-log
		// collections are not rebuilt and keep their earlier contents.
		if(conf!=null && scanPath!=null) {
			FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
			if(fileFilterConfiguration!=null) {
				wizardInfo.setFileFilterConfiguration(fileFilterConfiguration);
			}			
			//application
			wizardInfo.setOnlineLogsApplication(conf.getOnlineLogsApplication());
			//collection policy
			wizardInfo.setCollectionPolicy(conf.getCollectionPolicy());
			//timezone
			String confTimeZoneId = conf.getTimeZoneId();
			if(confTimeZoneId!=null) {
				// `TimeZone.getTimeZone` returns GMT for an id it does not recognize rather than
				// null, so any non-null id sets a zone.
				TimeZone timeZone = TimeZone.getTimeZone(confTimeZoneId);
				if(timeZone!=null) {
					wizardInfo.setTimeZone(timeZone);
				}
			}
			//naming pattern
			wizardInfo.setNamePatternToApply(conf.getNamePatternToApply());
			
			// The rebuilt collections are handed to the wizard so the scan can match folders and
			// files to logs it created on earlier runs.
			updateAvailableScannerLogs(scanPath,acc);
			wizardInfo.setCurrentWizardLogs(availableScannerLogsSet);
			wizardInfo.setCurrentWizardModules(availableScannerModulesSet);
			wizardInfo.setCurrentWizardLogsMap(availableScannerLogsMap);
			wizardInfo.setParentRootDirString(scanPath);
			// Only single-path mode fixes the original root and the root name; in file mode both
			// are left as the wizard holds them.
			if(getScanConfigurationFilePath()==null) {
				wizardInfo.setOriginalParentRootDirString(scanPath);
				wizardInfo.setRootName(getWizardRootName());
			}
			if(executionContext!=null) {
				UserContext userContext = executionContext.getUserContext();
				if(userContext!=null) {
					wizardInfo.setUserContext(userContext);
				}
			}
			wizardInfo.setExtLog(scannerLog);
		}
	}
	
	/**
	 * Runs both wizard steps in this thread. Position 1, the scan view, is configured from `conf`
	 * and `account`, and its `doNext` scans the path. Position 2, the list view, then takes the
	 * resulting tree, condenses it, places it under the parent module and an optional node-name
	 * module, prepares every node with `updateNode`, and writes it with `doNext`.
	 */
	protected void executeScan(String scanPath, String host, ScanConfiguration conf,String nodeName, Account account) {
		SiteManagment mgmt = SiteManagment.getInstance();
		if(conf!=null && scanPath!=null) {
			FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
			DefaultWizardBuilder builder = (DefaultWizardBuilder)wizardInfo.getWizardBuilder();
			int position = 1;
			WizardScannerViewControl scannerView = (WizardScannerViewControl)builder.getControler().getWizardViewControlByPosition(position, true);
			// Status updates go to the view's own status when it has one; otherwise the handler is
			// cleared so the previous view stops receiving them.
			if(scannerView.getStatus()!=null) {
				status.setStatusHandler(new DefaultJobStatusHandler(scannerView.getStatus()));
			}
			else {
				status.setStatusHandler(null);
			}
			viewControl = scannerView;
			String locationType = "";
			scannerView.setLocationType(locationType);
			scannerView.setRootDirectory(scanPath);
			scannerView.setHost(host);
			scannerView.setExtLog(scannerLog);
			// The date filter is wrapped in a one-item `FilterCollection` because the view takes a
			// time rule, not a bare filter.
			if(fileFilterConfiguration!=null) {
				DateFilter df = fileFilterConfiguration.getDateFilter();
				if(df!=null) {
					FilterCollection timeRule = new FilterCollection();
					timeRule.setName("Scanner date filter");
					timeRule.addFilter(df);
					scannerView.setTimeRule(timeRule);
				}
			}
			// Reuses a stored account with the same properties when one exists. Otherwise it
			// stores this one, first naming it after its host when the name is empty (an account
			// with host `srv1` and no name is saved as `srv1`) and turning on encryption for FTP
			// and authentication accounts.
			if(account!=null) {
				Account acc = AddressBook.getInstance().getAccountByProperties(account);
				if(acc==null) {
					if(account.getAccountName()==null || account.getAccountName().length()==0) {
						account.setAccountName(account.getHost());
					}
					if(account instanceof FTPAccount) {
						((FTPAccount)account).setUseEncrypt(true);
					}
					else if(account instanceof AuthenticationAccount) {
						((AuthenticationAccount)account).setUseEncrypt(true);
					}
					AddressBook.getInstance().addAccount(account);
				}
				else {
					account = acc;
				}
			}
			scannerView.setAccount(account);
			scannerView.setFilesToInclude(conf.getFilesToInclude());
			scannerView.setFilesToExclude(conf.getFilesToExclude());
			scannerView.setSubdirsScanLevel(conf.getSubdirsScanLevel());
			scannerView.setDirectoriesToInclude(conf.getDirectoriesToInclude());
			scannerView.setDirectoriesToExclude(conf.getDirectoriesToExclude());
			scannerView.setScanMethod(conf.getScanMethod());
			scannerView.setNamePatternLogic(conf.getNamePatternLogic());
			
			String fileSuffixesToIgnore = conf.getFileSuffixesToIgnore();
			// Split on commas without trimming, so `.tmp, .bak` yields `.tmp` and ` .bak` with a
			// leading space.
			if(fileSuffixesToIgnore!=null && fileSuffixesToIgnore.length()>0) {
				String[] fileSuffixesToIgnoreArr = fileSuffixesToIgnore.split(",");
				scannerView.setFileSuffixesToIgnore(fileSuffixesToIgnoreArr);
			}
			
			String filePatternsToKeep = conf.getFilePatternsToKeep();
			// Each entry is compiled on its own. Empty entries are skipped and entries that fail
			// to compile are logged and dropped; for example `\.log$,,[` keeps only `\.log$`.
			if(filePatternsToKeep!=null && filePatternsToKeep.length()>0) {
				String[] filePatternsToKeepArr = filePatternsToKeep.split(",");
				List patterns = new ArrayList();
				for(int i=0;i<filePatternsToKeepArr.length;i++) {
					try {
						if(filePatternsToKeepArr[i]!=null && filePatternsToKeepArr[i].length()>0) {
							Pattern pattern = Pattern.compile(filePatternsToKeepArr[i]);
							patterns.add(pattern);
						}
					}
					catch(Exception e) {
						log.error("Failed to parse pattern to keep " + filePatternsToKeepArr[i] , e);
					}
				}
				Pattern[] filePatternsToKeepPatternsArr = (Pattern[])patterns.toArray(new Pattern[patterns.size()]);
				scannerView.setFilePatternsToKeep(filePatternsToKeepPatternsArr);
			}
			
			// Last chance to stop before the potentially long scan in `doNext`; `viewControl` is
			// cleared so `stop` no longer targets this view.
			if(cancel) {
				viewControl = null;
				return;
			}
			// Only single-path mode gives the scan view the existing logs directly; in file mode
			// it relies on the collections already set on `wizardInfo`.
			if(getScanConfigurationFilePath()==null) {
				scannerView.setAvailableScannerLogs(availableScannerLogs);
			}
			status.setCurrentStatus("Scanning folder " + scanPath);
			// A failed scan step ends the method, and nothing is created or written.
			boolean scannerViewOk = scannerView.doNext();
			if(!scannerViewOk) {
				return;
			}
			
			position = 2;
			status.setCurrentStatus("Creating folders and logs");
			WizardListViewControl listView = (WizardListViewControl)builder.getControler().getWizardViewControlByPosition(position, true);
			listView.setExtLog(scannerLog);
			viewControl = listView;
			if(listView.getStatus()!=null) {
				status.setStatusHandler(new DefaultJobStatusHandler(listView.getStatus()));
			}
			else {
				status.setStatusHandler(null);
			}
			// The tree the scan step produced, rooted at a node for the scan path.
			WizardNode rootNode = listView.getRootNode();
			String dirsToHideStr = conf.getDirectoriesToHide();
			String[] dirsToHide = null;
			// Each comma-separated entry is a regular expression that `hideDir` matches against a
			// module's full name.
			if(dirsToHideStr!=null) {
				dirsToHide = dirsToHideStr.split(",");
			}
			// The root is passed with a null parent, so only nodes below it can be collapsed or
			// hidden.
			if(conf.isCondenseTree() || (dirsToHide!=null && dirsToHide.length>0)) {
				condenseNodes(null, rootNode, conf.isCondenseTree(),dirsToHide);
			}
			Module parent = null;
			try {
				// `getParentModuleId()` creates the parent module when it is missing; only an
				// `IOException` from the lookup stops the write.
				parent = mgmt.getModuleFromId(this.getParentModuleId());
			} catch (IOException e) {
				log.error("Failed to fetch module " + this.getParentModuleId(),e);
				return;
			}
			// Setting the parent module as the root's value makes the list view write the whole
			// tree under that module.
			rootNode.setValue(parent);
			// With a node name, every child of the root moves under a new module of that name. For
			// example, root children `A` and `B` with node name `web` become root, then `web`,
			// then `A` and `B`. The loop walks a clone of the child list, so removing children
			// from the root during the loop does not skip any.
			if(nodeName!=null && nodeName.length()>0) {
				WizardModuleNode nodeRootModule = new WizardModuleNode();
				nodeRootModule.setName(nodeName);
				nodeRootModule.setSelected(true);
				nodeRootModule.setOverrideExistingModule(true);
				List rootChildren = rootNode.getCloneChilds();
				if(rootChildren!=null) {
					for(int i=0;i<rootChildren.size();i++) {
						WizardNode child = (WizardNode)rootChildren.get(i);
						nodeRootModule.addChild(child);
						rootNode.removeChild(child);
					}
				}
				rootNode.addChild(nodeRootModule);
			}
			
			// Prepares every node, including the new wrapper module, before the write; each call
			// gets a new sorter.
			updateNode(rootNode,scanPath,conf.getScanConfApplications(),new WizardNodesSorter());
			if(cancel) {
				viewControl = null;
				return;
			}
			// Performs the write; `viewControl` is cleared afterwards so a later `stop` does not
			// target a finished view.
			listView.doNext();
			viewControl = null;
		}

	}
	
	/**
	 * Writes the tree a per-directory pool produced, taking it from the pool's
	 * `WizardScannerConsumptionInfo`. It returns without writing when the pool has a different
	 * kind of info or no tree. Otherwise it follows the same second step as `executeScan`, and
	 * also applies the empty-node removal setting and the root scan module.
	 */
	protected void runMergedWizardListViewControl(String scanPath,String host,  ScanConfiguration conf, String nodeName) {
		long start = System.currentTimeMillis();
		WizardScannerConsumptionInfo wizardScannerConsumptionInfo = null;
		if(threadsUtilization!=null) {
			ResourceConsumptionInfo resourceConsumptionInfo = threadsUtilization.getInfo();
			if(resourceConsumptionInfo instanceof WizardScannerConsumptionInfo) {
				wizardScannerConsumptionInfo = (WizardScannerConsumptionInfo)resourceConsumptionInfo;
			}
		}
		if(wizardScannerConsumptionInfo ==null) {
			return;
		}
		WizardNode rootNode = wizardScannerConsumptionInfo.getRootNode();
		if(rootNode ==null) {
			return;
		}

		SiteManagment mgmt = SiteManagment.getInstance();
		DefaultWizardBuilder builder = (DefaultWizardBuilder)wizardInfo.getWizardBuilder();
		int position = 2;
		status.setCurrentStatus("Creating folders and logs");
		WizardListViewControl listView = (WizardListViewControl)builder.getControler().getWizardViewControlByPosition(position, true);
		viewControl = listView;
		if(listView.getStatus()!=null) {
			status.setStatusHandler(new DefaultJobStatusHandler(listView.getStatus()));
		}
		else {
			status.setStatusHandler(null);
		}
		listView.setExtLog(scannerLog);
		// The tree is installed explicitly because no scan-view step ran in this thread to fill
		// the list view.
		listView.setData(rootNode);
		String dirsToHideStr = conf.getDirectoriesToHide();
		String[] dirsToHide = null;
		if(dirsToHideStr!=null) {
			dirsToHide = dirsToHideStr.split(",");
		}
		if(conf.isCondenseTree() || (dirsToHide!=null && dirsToHide.length>0)) {
			condenseNodes(null, rootNode, conf.isCondenseTree(),dirsToHide);
		}
		Module parent = null;
		try {
			parent = mgmt.getModuleFromId(this.getParentModuleId());
		} catch (IOException e) {
			log.error("Failed to fetch module " + this.getParentModuleId(),e);
			return;
		}
		WizardModuleNode nodeRootModule = null;
		rootNode.setValue(parent);
		if(nodeName!=null && nodeName.length()>0) {
			nodeRootModule = new WizardModuleNode();
			nodeRootModule.setName(nodeName);
			nodeRootModule.setSelected(true);
			nodeRootModule.setOverrideExistingModule(true);
			List rootChildren = rootNode.getCloneChilds();
			if(rootChildren!=null) {
				for(int i=0;i<rootChildren.size();i++) {
					WizardNode child = (WizardNode)rootChildren.get(i);
					nodeRootModule.addChild(child);
					rootNode.removeChild(child);
				}
			}
			rootNode.addChild(nodeRootModule);
		}
		
		updateNode(rootNode,scanPath,conf.getScanConfApplications(),new WizardNodesSorter());
		// Only a module root is passed on as the root scan module; any other root type is written
		// without it.
		if(rootNode instanceof WizardModuleNode) {
			listView.setRootScanModuleNode((WizardModuleNode)rootNode);
		}
		
		if(cancel) {
			viewControl = null;
			return;
		}
		// Takes `conf.isRemoveEmptyNodes()` and calls `doNext(false)`, where `executeScan` calls
		// `doNext()`.
		listView.setRemoveEmptyNodes(conf.isRemoveEmptyNodes());
		listView.doNext(false);
		viewControl = null;
		long end = System.currentTimeMillis();
		scannerLog.info("Time to write folders and logs of folder " + scanPath + ": " + (end-start) + " ms");
	}
	
	/**
	 * Walks module nodes depth-first, rewiring the tree in place. With `condenseTree`,
	 * single-child chains below the top level collapse. Modules whose names match `dirsToHide` are
	 * removed, and their children are attached directly to the removed module's parent.
	 */
	protected void condenseNodes(WizardNode parent,WizardNode node,boolean condenseTree,String[] dirsToHide) {
		if(node instanceof WizardModuleNode) {
			WizardModuleNode moduleNode = (WizardModuleNode)node;
			List children = moduleNode.getCloneChilds();
			if(children!=null) {
				// A module collapses only when it has exactly one child, is the only child of its
				// parent, and that parent is not the top root. For example, root, then `X`, then
				// `a`, then `b`, then a log: `a` qualifies under `X`, so `X` takes `b` directly,
				// and `b` stays because its single child is a log, not a module.
				if(condenseTree && children.size()==1 && parent!=null && parent.getChildsCount()==1 && parent.getParent()!=null) {
					WizardNode child = (WizardNode)children.get(0);
					if(child instanceof WizardModuleNode) {
						parent.removeChild(node);
						parent.addChild(child);
						condenseNodes(parent,child,condenseTree,dirsToHide);
					}
				}
				else {
					// Hiding is checked only when the collapse rule does not apply; the hidden
					// module's children are re-checked under their new parent.
					if(dirsToHide!=null && hideDir(moduleNode, dirsToHide)) {
						parent.removeChild(node);
						for(int i=0;i<children.size();i++) {
							WizardNode child = (WizardNode)children.get(i);
							parent.addChild(child);
							if(child instanceof WizardModuleNode) {
								condenseNodes(parent,child,condenseTree,dirsToHide);
							}
						}
					}
					else {
						for(int i=0;i<children.size();i++) {
							WizardNode child = (WizardNode)children.get(i);
							if(child instanceof WizardModuleNode) {
								condenseNodes(node,child,condenseTree,dirsToHide);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the thread budget in order: the configuration's maximum, then per-processor threads
	 * times processors, then `DEFAULT_NUMBER_OF_THREADS`, then the default per-processor value
	 * times processors. It then splits that budget across scanner nodes: each gets the floor of
	 * threads divided by nodes, at least one, and the remainder goes one extra each to the first
	 * nodes. Example: 7 threads and 3 nodes gives 2.33, so an average of 2 and a remainder of 1,
	 * and the nodes get 3, 2 and 2.
	 */
	protected ThreadsUtilization createThreadsUtilization(List scannerNodes, TaskExecutionContext executionContext) {
		//number of threads
		ScanConfiguration conf = getScanConf();
		int numberOfThreads = conf!=null? conf.getMaxNumberOfThreadsToUse(): -1;
		if(numberOfThreads==-1 && conf!=null) {
			int numberOfProcessorThreads = conf.getMaxNumberOfThreadsPerProcessorToUse();
			if(numberOfProcessorThreads>0) {
				numberOfThreads = Configuration.getInstance().getAvailableProcessors()*numberOfProcessorThreads;
			}
		}
		if(numberOfThreads==-1) {
			numberOfThreads = DEFAULT_NUMBER_OF_THREADS;
		}
		if(numberOfThreads==-1 && DEFAULT_NUMBER_OF_PROCESSOR_THREADS>0) {
			numberOfThreads = DEFAULT_NUMBER_OF_PROCESSOR_THREADS * Configuration.getInstance().getAvailableProcessors();
		}
		if(scannerNodes==null || scannerNodes.size()<=0) {
			return null;
		}
		int avgScannerThreads = -1;
		int diff = -1;
		// With 2 threads and 5 nodes, the ratio 0.4 is raised to 1, so each node gets one thread
		// and `diff` is -3, which adds nothing. A budget of 0 or less leaves each runner with -1.
		if(numberOfThreads>0) {
			double threadsPerScannerNode = (double)numberOfThreads/(scannerNodes.size());
			if(threadsPerScannerNode < 1) {
				threadsPerScannerNode = 1;
			}
			avgScannerThreads = (int)Math.floor(threadsPerScannerNode);
			diff = numberOfThreads - (avgScannerThreads * scannerNodes.size());
		}
		// Node name, then scan path, then the existing logs under that path; null when the feature
		// is switched off.
		HashMap<String,HashMap<String, ScanDirectoryAvailableData>> scannerNodesToDirectoriesData = createScanDirectoriesAvailableData? createScannerNodesToDirectoriesData(scannerNodes):null;
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		for(int i=0;(i<scannerNodes.size() && !cancel);i++) {
			ScannerNode scannerNode = (ScannerNode)scannerNodes.get(i);
			// The runner's id is the node's index as a string, such as "0", "1" and so on.
			ScannerNodeRunner scannerNodeRunner = new ScannerNodeRunner(scannerNode, String.valueOf(i));
			
			HashMap<String, ScanDirectoryAvailableData> directoriesData = scannerNodesToDirectoriesData!=null? scannerNodesToDirectoriesData.get(scannerNode.getName()):null;
			if(directoriesData!=null) {
				scannerNodeRunner.setScanDirectoriesData(directoriesData);
			}		
			scannerNodeRunner.setParentModuleId(this.getParentModuleId());
			scannerNodeRunner.setScanConf(this.getScanConf());
			scannerNodeRunner.setScannerLog(scannerLog);
			int numThreads = avgScannerThreads;
			if(diff>0) {
				numThreads++;
				diff--;
			}
			scannerNodeRunner.setNumberOfAvailableThreads(numThreads);
			scannerNodeRunner.setStatus(status);
			scannerNodeRunner.setExecutionContext(executionContext);
			q.push(scannerNodeRunner);
		}
		
		// The pool never runs more threads than there are nodes, and it always runs at least one,
		// even when the budget was 0 or negative.
		numberOfThreads = Math.min(numberOfThreads, scannerNodes.size());
		if(numberOfThreads<1) {
			numberOfThreads = 1;
		}
		threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
		WizardScannerSorterConsumptionInfo sorterConsumptionInfo = new WizardScannerSorterConsumptionInfo();
		threadsUtilization.setInfo(sorterConsumptionInfo);
		threadsUtilization.setJobStatus(this.status);
		threadsUtilization.setDescription("scanner node runners");
		return threadsUtilization;
	}
	
	/**
	 * Builds node name, then scan path, then empty data for every configured directory. It then
	 * assigns each existing log browser that records a scanner root to the matching directories. A
	 * browser with no scanner name goes to every node that has that root; a named one goes only to
	 * the node with that name. Nodes with the same name share one entry, and the last node wins.
	 */
	protected HashMap<String,HashMap<String, ScanDirectoryAvailableData>> createScannerNodesToDirectoriesData(List scannerNodes) {
		HashMap<String,HashMap<String, ScanDirectoryAvailableData>> scannerNodesToDirectoriesData = new HashMap<String, HashMap<String,ScanDirectoryAvailableData>>();
		for(int i=0;i<scannerNodes.size();i++) {
			ScannerNode scannerNode = (ScannerNode)scannerNodes.get(i);
			List scanDirs = scannerNode.getScanDirectories();
			HashMap directoriesData = new HashMap();
			for(int j=0;(j<scanDirs.size() && !cancel);j++) {
				ScanDirectory scanDir = (ScanDirectory)scanDirs.get(j);
				String scanPath = scanDir.getScanPath();
				directoriesData.put(scanPath, new ScanDirectoryAvailableData());
			}
			scannerNodesToDirectoriesData.put(scannerNode.getName(), directoriesData);
		}	
		
		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			ModuleMember[] logs = mgmt.getAllLogBrowsersIds();
			for(int i=0;i<logs.length;i++) { 
				String lbmId = logs[i].getId();
				String[] lbmScannerRootAndName = getLbmScannerRootAndName(lbmId);
				if(lbmScannerRootAndName!=null && lbmScannerRootAndName.length==2) {
					String lbmScannerRoot = lbmScannerRootAndName[0];
					if(lbmScannerRoot!=null) {
						String lbmScannerName = lbmScannerRootAndName[1];
						if(lbmScannerName==null || lbmScannerName.length()==0) {
							Iterator<HashMap<String, ScanDirectoryAvailableData>> it = scannerNodesToDirectoriesData.values().iterator();
							while(it.hasNext()) {
								HashMap<String, ScanDirectoryAvailableData> directoriesData = it.next();
								if(directoriesData.containsKey(lbmScannerRoot)) {
									ScanDirectoryAvailableData scanDirectoryAvailableData = directoriesData.get(lbmScannerRoot);
									scanDirectoryAvailableData.getAvailableScanDirectoryLogs().add(lbmId);
								}
							}
						}
						else {
							HashMap<String, ScanDirectoryAvailableData> directoriesData = scannerNodesToDirectoriesData.get(lbmScannerName);
							if(directoriesData!=null && directoriesData.containsKey(lbmScannerRoot)) {
								ScanDirectoryAvailableData scanDirectoryAvailableData = directoriesData.get(lbmScannerRoot);
								scanDirectoryAvailableData.getAvailableScanDirectoryLogs().add(lbmId);
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			log.error("Failed to update available scanner logs", e);
		}
		return scannerNodesToDirectoriesData;
	}
	
	protected String[] getLbmScannerRootAndName(String lbmId) {
		// A load-info-only request, so only the browser's stored scanner attributes are needed,
		// not its data.
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
		lbmRequest.setLbmId(lbmId);
		try {
			LogBrowsingManager lbm = LogsManager.getInstance().getLbm(lbmId, lbmRequest);
			// Returns null when the browser is missing, has no scanner root, or fails to load; a
			// null scanner name is still returned.
			if(lbm==null) {
				return null;
			}
			String scannerRoot = lbm.getScannerRoot();
			String scannerName = lbm.getScannerName();
			if(scannerRoot==null) {
				return null;
			}
			return new String[] {scannerRoot,scannerName};
		}
		catch(Exception e) {
			log.error("Failed to get lbm from id " + lbmId, e);
			return null;
		}
	}
	
	/**
	 * Reads the log browser's file as plain text rather than parsing it as XML. After the line
	 * starting with `<DataBrowsingManager`, it takes the quoted `scannerRoot` and `scannerName`
	 * values, and it returns them at the first `<BrowsingInfo` line once a root has been seen.
	 * Both attribute prefixes, including the equals sign and the quote, are 13 characters long,
	 * which is why `index+13` starts the value.
	 */
	protected String[] getLbmScannerRootAndName0(String lbmId) {
		String filePath = SiteManagment.getInstance().getLogBrowserManagerFile(lbmId);
		if(filePath!=null) {
			File file = new File(filePath);
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String line = null;
				boolean foundStart = false;
				String scannerRoot = null;
				String scannerName = null;
				while((line = reader.readLine())!=null) {
					line = line.trim();
					if(!foundStart && line.startsWith("<DataBrowsingManager")) {
						foundStart = true;
					}
					if(foundStart) {
						int index = line.indexOf("scannerRoot=\"");
						if(index>0) {
							int index2 = line.indexOf("\"",index+13);
							if(index2>=0) {
								scannerRoot = line.substring(index+13,index2);
								if(scannerRoot.length()>0) {
									scannerRoot = scannerRoot.trim();
								}
							}
						}
						index = line.indexOf("scannerName=\"");
						if(index>0) {
							int index2 = line.indexOf("\"",index+13);
							if(index2>=0) {
								scannerName = line.substring(index+13,index2);
								if(scannerName.length()>0) {
									scannerName = scannerName.trim();
								}
							}
						}
					}
					if(line.startsWith("<BrowsingInfo")) {
						if(scannerRoot!=null) {
							return new String[] {scannerRoot,scannerName};	
						}
					}
				}
				return null;
			}
			catch(Exception e) {
			}
			finally {
				if(reader!=null) {
					try {
						reader.close();
					}
					catch(Exception e) {}
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a pool that scans one directory in parallel. The thread count is the configuration's
	 * maximum, or, when that is -1, per-processor threads times processors, or else 1; a count
	 * below one returns null and the caller scans in a single thread. The directory is split into
	 * separate paths for parallel scanning, with one `WizardScannerRunner` per path, and the
	 * pool's size is capped at the number of paths.
	 */
	protected ThreadsUtilization createThreadsUtilization0(String scanDir,  ScanConfiguration conf, String nodeName,Account account) {
		//number of threads
		int numberOfThreads = conf.getMaxNumberOfThreadsToUse();
		if(numberOfThreads==-1) {
			int numberOfProcessorThreads = conf.getMaxNumberOfThreadsPerProcessorToUse();
			if(numberOfProcessorThreads>0) {
				numberOfThreads = Configuration.getInstance().getAvailableProcessors()*numberOfProcessorThreads;
			}
			else {
				numberOfThreads = 1;
			}
		}
		if(numberOfThreads<1) {
			return null;
		}
		
		KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();
		process.checkForChanged(new String[] {"logAdmin"});
		
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		SiteManagment mgmt = SiteManagment.getInstance();
		WizardManager wmg = mgmt.getWizardManager(null);
		WizardInfo wizardInfo = null;
		// A directory reached through an account is never split; it is scanned as one path by one
		// runner.
		String[] scanPaths = account!=null? new String[] {scanDir}: WizardScannerHelper.getPathsByThreads(scanDir, numberOfThreads);
			
		scannerLog.info("Scan " + scanDir + " using " + scanPaths.length + " parallel threads");
		if(scanPaths==null || scanPaths.length<1) {
			return null;
		}
		FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
		FilterCollection timeRule = null;
		if(fileFilterConfiguration!=null) {
			DateFilter df = fileFilterConfiguration.getDateFilter();
			if(df!=null) {
				timeRule = new FilterCollection();
				timeRule.setName("Scanner date filter");
				timeRule.addFilter(df);
			}
		}
		// Same account reuse or registration as in `executeScan`, done once here so every runner
		// receives the same account object.
		if(account!=null) {
			Account acc = AddressBook.getInstance().getAccountByProperties(account);
			if(acc==null) {
				if(account.getAccountName()==null || account.getAccountName().length()==0) {
					account.setAccountName(account.getHost());
				}
				if(account instanceof FTPAccount) {
					((FTPAccount)account).setUseEncrypt(true);
				}
				else if(account instanceof AuthenticationAccount) {
					((AuthenticationAccount)account).setUseEncrypt(true);
				}
				AddressBook.getInstance().addAccount(account);
			}
			else {
				account = acc;
			}
		}
		for(int i=0;i<scanPaths.length;i++) {
			
			try {
				// The wizard is fetched again for each path, and each runner is built on the
				// builder of that fetch.
				wizardInfo = wmg.getWizardByPath(SCANNER_TYPE);
			} catch (Exception e) {
				log.error("Failed to get scanner wizard",e);
				return null;
			}
			if(wizardInfo!=null) {
				if(fileFilterConfiguration!=null) {
					wizardInfo.setFileFilterConfiguration(fileFilterConfiguration);
				}
				wizardInfo.setParentRootDirString(scanPaths[i]);
				// All runners share this task's existing-log collections rather than copies.
				wizardInfo.setCurrentWizardLogs(availableScannerLogsSet);	
				wizardInfo.setCurrentWizardLogsMap(availableScannerLogsMap);
				DefaultWizardBuilder builder = (DefaultWizardBuilder)wizardInfo.getWizardBuilder();
				WizardScannerRunner runner = new WizardScannerRunner(builder, String.valueOf(i));
				runner.setParentModuleId(this.getParentModuleId());
				runner.setScanPath(scanPaths[i]);
				runner.setHost(this.host);
				runner.setAccount(account);
				runner.setConf(conf);
				runner.setNodeName(nodeName);
				runner.setTimeRule(timeRule);
				runner.setScanRoot(scanDir);
				runner.setAvailableScannerLogs(availableScannerLogs);
				runner.setExtLog(scannerLog);
				JobStatus runnerStatus = new JobStatus();
				runner.setStatus(runnerStatus);
				// Each runner's status is added under the task's `MultiJobStatus`, so progress is
				// reported per path.
				if(status instanceof MultiJobStatus) {
					((MultiJobStatus)status).addJobStat(runnerStatus);
				}
				q.push(runner);
			}
		}	
		numberOfThreads = Math.min(numberOfThreads, scanPaths.length);
		threadsUtilization = new ThreadsUtilization("indexer", numberOfThreads, q);
		threadsUtilization.setJobStatus(this.status);
		// Starts with the shared existing-log set; `runMergedWizardListViewControl` later reads
		// the merged tree back from this info.
		WizardScannerConsumptionInfo scannerConsumptionInfo =new  WizardScannerConsumptionInfo();
		scannerConsumptionInfo.setCurrentWizardLogs(this.availableScannerLogsSet);
		threadsUtilization.setInfo(scannerConsumptionInfo);
		return threadsUtilization;
	}
	
	/**
	 * Replaces all four existing-log collections, then fills them from every log browser whose
	 * `scannerRoot` attribute equals `scanRoot`. File-based logs are keyed by the `dir` attribute
	 * of their `NameExpression`. Windows event logs have no name expression, so one is built from
	 * their `logName`. In single-path mode a log must also have no scanner name, or one equal to
	 * the wizard root name; in file mode any scanner name is accepted.
	 */
	protected HashMap updateAvailableScannerLogs(String scanRoot, Account acc) {
		availableScannerLogs  = new HashMap();
		availableScannerLogsSet = new HashSet();	
		availableScannerLogsMap=  new HashMap();	
		availableScannerModulesSet = new HashSet();
		try {
			// An empty root leaves all four collections empty, so the wizard matches no existing
			// logs.
			if(scanRoot==null || scanRoot.length()==0) {
				return availableScannerLogs;
			}
			SiteManagment mgmt = SiteManagment.getInstance();
			ModuleMember[] logs = mgmt.getAllLogBrowsersIds();
			Module parentModule = null;
			Document doc = XMLUtil.buildXml();
			for(int i=0;i<logs.length;i++) { 
				String lbmId = logs[i].getId();							
				Element elem = LogAdminHelper.getBrowserElem(lbmId);
				if(elem!=null) {
					String lbmScannerRoot = XMLUtil.getAttribute(elem, "scannerRoot", null);
					String lbmScannerName = XMLUtil.getAttribute(elem, "scannerName", null);
					// This is an exact string comparison, so `C:/logs` and `C:\logs` count as
					// different roots.
					if(lbmScannerRoot!=null && lbmScannerRoot.equals(scanRoot)) {
						Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
						if(dsElem!=null) {
							Element neElem = XMLUtil.getElementByTagName(dsElem, "NameExpression");
							if(neElem!=null) {
								String directoryPath = XMLUtil.getAttribute(neElem, "dir", null);
								if(directoryPath!=null && directoryPath.length()>0) {
									// The root check repeats the one above; the deciding part is
									// the file-mode test or the scanner-name test.
									if(getScanConfigurationFilePath()!=null || (lbmScannerRoot!=null && lbmScannerRoot.equals(scanRoot) && (lbmScannerName==null || lbmScannerName.equals(getWizardRootName())) )) {
										File directory = null;
										// FTP accounts key directories as `MediaFile` and all
										// others as `File`, so lookups only succeed when the scan
										// uses the same kind of key.
										if(acc instanceof FTPAccount) {
											directory = new MediaFile(directoryPath);
										}
										else {
											directory = new File(directoryPath);
										}
										Element patternElem = XMLUtil.getElementByTagName(neElem, "Pattern");
										if(patternElem!=null) {
											String namePattern = XMLUtil.getElementData(patternElem);
											if(namePattern!=null && namePattern.length()>0) {
												// Several logs in one directory share a list; each
												// log adds a wrapper, its id, and its parent
												// module's id.
												List namePatternsList = (List)availableScannerLogs.get(directory);
												if(namePatternsList==null) {
													namePatternsList = new ArrayList();
													availableScannerLogs.put(directory, namePatternsList);
												}
												namePatternsList.add(new NamePatternWrapper(directory,neElem,elem,lbmId));
												availableScannerLogsSet.add(logs[i].getId());
												
												List logsList = (List)availableScannerLogsMap.get(directory);
												if(logsList==null) {
													logsList = new ArrayList();
													availableScannerLogsMap.put(directory, logsList);
												}
												logsList.add(lbmId);
												parentModule = mgmt.getParentModule(logs[i].getId());
												if(parentModule!=null) {
													availableScannerModulesSet.add(parentModule.getId());
												}
											}
										}
									}
								}
							}
							//support windows event log
							else {
								String classKey = XMLUtil.getAttribute(dsElem, "classKey", null);
								if(classKey!=null && classKey.equals("WinEventDataSource")) {
									String logName = XMLUtil.getAttribute(dsElem, "logName", null);
									if(logName!=null) {
										// Splits at the last slash or backslash; for example
										// `Logs/System` gives directory `Logs` and name `System`.
										// A name with no separator is skipped.
										int index1 = logName.lastIndexOf("\\");
										int index2 = logName.lastIndexOf("/");
										if(index1!=-1 || index2!=-1) {
											int index = index1 > index2? index1:index2;
											String directoryPath = logName.substring(0,index);
											logName = logName.substring(index+1);
											
											File directory = new File(directoryPath);
											List namePatternsList = (List)availableScannerLogs.get(directory);
											if(namePatternsList==null) {
												namePatternsList = new ArrayList();
												availableScannerLogs.put(directory, namePatternsList);
											}
											NameExpression nexpr = new NameExpression();
											nexpr.setDirectory(directoryPath);
											nexpr.setZalmerioNamePatternsStr(logName);
											List l = new LinkedList();
											l.add(logName);
											nexpr.setZalmerioPatternList(l);
											List list = new LinkedList();
											list.add(logName);
											nexpr.setPatternList(list);
											// Builds a `NameExpression` configuration from the
											// event log name, so the wrapper has the same shape as
											// a file-based entry.
											neElem = nexpr.getConfiguration(doc);
											namePatternsList.add(new NamePatternWrapper(directory,neElem,elem,lbmId));
											availableScannerLogsSet.add(logs[i].getId());
											List logsList = (List)availableScannerLogsMap.get(directory);
											if(logsList==null) {
												logsList = new ArrayList();
												availableScannerLogsMap.put(directory, logsList);
											}
											logsList.add(lbmId);
											parentModule = mgmt.getParentModule(logs[i].getId());
											if(parentModule!=null) {
												availableScannerModulesSet.add(parentModule.getId());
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
		catch(Exception e) {
			log.error("Failed to update available scanner logs", e);
		}
		
		return availableScannerLogs;
	}
	
	/**
	 * `Pattern.matches` must match the whole name, so `tmp.*` hides `tmp1` but not `old_tmp`; an
	 * invalid expression throws from here.
	 */
	protected boolean hideDir(WizardNode node,String[] dirsToHide) {
		boolean hide = false;
		if(dirsToHide!=null) {
			for(int i=0;i<dirsToHide.length;i++) {
				if(Pattern.matches(dirsToHide[i],node.getName())) {
					return true;
				}
			}
		}
		return hide;
	}
	
	/**
	 * Starts the walk with no inherited application.
	 */
	public void updateNode(WizardNode node,String scanPath,ScanConfApplications scanConfApps,WizardNodesSorter sorter) {
		updateNode(node,scanPath,scanConfApps,null,sorter);
	}
	
	/**
	 * Prepares every node in the tree for writing: selected, audited, not saved by update, and
	 * given the shared wizard info, sequence id "0" and sorter. Module nodes are set to override
	 * existing modules and may be tagged with an application; log nodes override existing logs and
	 * delete them when no data remains.
	 */
	public void updateNode(WizardNode node,String scanPath,ScanConfApplications scanConfApps,String parentNodeApplication,WizardNodesSorter sorter) {
		node.setSelected(true);
		node.setDoAudit(true);
		node.setSaveByUpdate(false);
		node.setWizardInfo(wizardInfo);
		node.setSequenceId("0");
		node.setSorter(sorter);
		if(node instanceof WizardModuleNode) {
			String appName = null;
			String appGroupName = null;
			if(scanConfApps!=null) {
				String path = node.getID();
				if(path!=null) {
					// Backslashes become slashes in both the node id and the scan path before the
					// prefix is stripped.
					path = ZalmerioUtil.replaceAll(path, "\\","/");
					if(scanPath!=null) {
						scanPath = ZalmerioUtil.replaceAll(scanPath, "\\","/");
						// For example, scan path `C:\data` and node id `C:\data\web\app1` leave
						// `/web/app1` for the application lookup.
						if(path.startsWith(scanPath)) {
							path = path.substring(scanPath.length());
						}
					}
				}
				appName = scanConfApps.getApplicationFromName(path);
				// A new application is recorded only where it differs from the parent's. A child
				// with the same application, or with none, sets no id of its own and passes the
				// parent's application on down.
				if(appName!=null && (parentNodeApplication==null || !appName.equals(parentNodeApplication))) {
					appGroupName = scanConfApps.getApplicationGroupFromName(path);
					// Group ids are the lowercased group name; a null or empty group name links no
					// group.
					String appGroupId = appGroupName != null && appGroupName.length() > 0 ? appGroupName.toLowerCase() : null;
					MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
					MetaData group = null;
					if(appGroupId!=null) {
						group = metaDataMgr.getMetaData(appGroupId);
						// Metadata is created only once per id and marked as system metadata;
						// later nodes reuse the stored entry.
						if (group == null) {
							group = new MetaData();
							group.setSystemMetaData(true);
							group.setId(appGroupId);
							group.setName(appGroupName);
							metaDataMgr.saveMetaData(group);
						}
					}
					String appId = appName.toLowerCase();
					MetaData metaData = metaDataMgr.getMetaData(appId);
					if(metaData==null) {
						metaData = new MetaData();
						metaData.setSystemMetaData(true);
						metaData.setId(appId);
						metaData.setName(appName);
						metaDataMgr.saveMetaData(metaData);
					}
					if(group!=null) {
						// Links the application's metadata to its group whenever a group name was
						// given, whether or not the group was new.
						metaDataMgr.addXplgObjMetaData("MetaData", appId, appGroupId, true);
					}
					node.setApplicationId(appId);
					parentNodeApplication = appName;
				}
				else {
					appName = parentNodeApplication;
				}
			}
			WizardModuleNode moduleNode = (WizardModuleNode)node;
			moduleNode.setOverrideExistingModule(true);
		}
		else if(node instanceof WizardLogNode) {
			((WizardLogNode)node).setOverrideExistingLog(true);
			((WizardLogNode)node).setDeleteExistingLogIfNoDataExists(true);
		}
		// Children inherit the nearest application set above them.
		for(int i=0;i<node.getChildsCount();i++) {
			updateNode(node.getChildAt(i),scanPath,scanConfApps,parentNodeApplication,sorter);
		}
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setAccountId(XMLUtil.getAttribute(elem, ATT_ACCOUNT_ID, null));
		setScanPath(XMLUtil.getAttribute(elem, ATT_SCAN_PATH, null));
		setScanConfigurationFilePath(XMLUtil.getAttribute(elem, ATT_SCAN_CONFIGURATION_FILE_PATH, null));
		setParentModuleId(XMLUtil.getAttribute(elem, ATT_PARENT_MODULE_ID, null));
		Element scanConfElem = XMLUtil.getElementByTagName(elem, "ScanConfiguration");
		if(scanConfElem!=null) {
			ScanConfiguration conf = new ScanConfiguration();
			conf.setConfiguration(scanConfElem);
			this.scanConf = conf;
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.scan.ScanTask");
		if(getAccountId()!=null) {
			elem.setAttribute(ATT_ACCOUNT_ID, this.getAccountId());
		}
		if(getScanPath()!=null) {
			elem.setAttribute(ATT_SCAN_PATH, this.getScanPath());
		}
		if(getScanConfigurationFilePath()!=null) {
			elem.setAttribute(ATT_SCAN_CONFIGURATION_FILE_PATH, this.getScanConfigurationFilePath());
		}
		if(getParentModuleId(false)!=null) {
			elem.setAttribute(ATT_PARENT_MODULE_ID,this.getParentModuleId(false));
		}
		ScanConfiguration conf = this.getScanConf();
		if(conf!=null) {
			Element scanConfElem = conf.getConfiguration(doc);
			if(scanConfElem!=null) {
				elem.appendChild(scanConfElem);
			}
		}
		return elem;
	}
	
	@Override 
	public String getType() {
		return TYPE_SCAN;
	}
	
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getScanPath() {
		return scanPath;
	}

	public void setScanPath(String scanPath) {
		this.scanPath = scanPath;
	}
	
	public String getScanConfigurationFilePath() {
		return scanConfigurationFilePath;
	}

	public void setScanConfigurationFilePath(String scanConfigurationFilePath) {
		this.scanConfigurationFilePath = scanConfigurationFilePath;
	}

	@Override
	public void updateTasks(PackingUnitIdsMaps idsMap) {
	}

	@Override
	public String getLongSummary() {
		// The summary is the single scan path; in file mode it is whatever that field holds.
		return getScanPath();
	}
	
	@Override
	public String getDisplayType() {
		return "Add Logs Directory";
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Has a side effect: it creates the parent module when it is missing.
	 */
	public String getParentModuleId() {
		return getParentModuleId(true);
	}
	
	/**
	 * With `create` set, a module not found under the stored id is created with that id, named
	 * after the task, and added under `rootModule`; failures are logged, and the stored id is
	 * returned either way.
	 */
	public String getParentModuleId(boolean create) {
		if(create) {
			SiteManagment mgmt = SiteManagment.getInstance();
			Module mod = null;
			try {
				mod = mgmt.getModuleFromId(parentModuleId);
			}
			catch(Exception e) {
				log.error("Failed to get module from id " + parentModuleId,e);
			}
			if(mod==null) {
				mod = new Module();
				mod.setName(getName());
				mod.setId(parentModuleId);
				try {
					SiteManagment.getAdminInstance().addModule(mod, mgmt.getModuleFromId("rootModule"));
				} catch (Exception e) {
					log.error("Failed to create module with id " + parentModuleId,e);
				}
			}
		}
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public ScanConfiguration getScanConf() {
		return scanConf;
	}

	public void setScanConf(ScanConfiguration scanConf) {
		this.scanConf = scanConf;
	}

	@Override
	public void stop() {
		this.cancel = true;
		if(threadsUtilization!=null) {
			threadsUtilization.stop();
		}
		WizardViewControl control = viewControl;
		if(control!=null) {
			control.stop(true);
		}
	}

	public boolean isUseIdInNodeName() {
		return useIdInNodeName;
	}

	public void setUseIdInNodeName(boolean useIdInNodeName) {
		this.useIdInNodeName = useIdInNodeName;
	}

}
