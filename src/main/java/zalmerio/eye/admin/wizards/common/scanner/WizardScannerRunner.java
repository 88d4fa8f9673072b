/*
 * Runs a scan wizard in up to two stages as a resource consumer, using a scan configuration and
 * settings filled in through the setters. The run method configures the scanner view at position 1
 * and advances it. It then either hands the scanned tree to the caller or, when the list view is
 * enabled, goes on to position 2. There the tree is condensed or has matching directories hidden,
 * every node is marked and tagged with application metadata, and the tree is hung under the parent
 * module before the list view advances. currentViewControl tracks the active stage so that stop,
 * the status handler and the scanned-count getters all act on it.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.automation.tasks.scan.ScanConfApplications;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.common.DefaultJobStatusHandler;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.Account;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class WizardScannerRunner implements ResourceConsumer  {

	protected DefaultWizardBuilder builder = null;
	protected String scanPath;
	protected String host;
	protected Account account;
	protected ScanConfiguration conf;
	protected String nodeName;
	protected FilterCollection timeRule;
	protected String parentModuleId;
	protected String scanRoot;
	/**
	 * Passed unchanged to the scanner view in run.
	 */
	protected HashMap availableScannerLogs = null;
	protected Logger extLog = null;
	protected String sequenceId;
	/**
	 * 1 selects the scanner view and 2 the list view when asking the builder's controller for a
	 * view control; init and run reset it to 1.
	 */
	protected int position = 1;
	
	/**
	 * The stage currently running, or null before the first stage and after the list stage ends;
	 * stop, getRunnerStatus and the scanned-count getters all read it.
	 */
	protected WizardViewControl currentViewControl = null;
	
	protected JobStatus status = null;
	protected TaskExecutionContext executionContext;

	/**
	 * Set by cancel and stop; nothing in this class clears it, so once cancelled this runner skips
	 * the list stage on every later run.
	 */
	protected boolean cancel = false;
	/**
	 * When false, run stops after the scanner stage and merges its result into the consumption
	 * info.
	 */
	protected boolean runListView = false;

	protected static final Logger log = Logger.getLogger(WizardScannerRunner.class);
	public WizardScannerRunner(DefaultWizardBuilder builder, String sequenceId) {
		this.builder = builder;
		this.sequenceId = sequenceId;
	}
	
	/**
	 * Prepares the scanner view without advancing it, and installs a status handler that reads the
	 * active view's status text. It sets fewer options than run: no top root directory, templates,
	 * minimum modification time or log settings.
	 */
	public void init()
	{
		if(status == null) {
			status = new JobStatus();
		}
		status.setStatusHandler(new WizardScannerJobStatusHandler());
		
		position = 1;
		// The cast throws ClassCastException if the control at position 1 is not a
		// WizardScannerViewControl.
		WizardScannerViewControl scannerView =  (WizardScannerViewControl) builder.getControler().getWizardViewControlByPosition(position,true);
		currentViewControl = scannerView;
		String locationType = "";
		scannerView.setLocationType(locationType);
		scannerView.setRootDirectory(scanPath);
		scannerView.setHost(host);
		scannerView.setTimeRule(timeRule);
		scannerView.setAccount(account);
		
		scannerView.setFilesToInclude(conf.getFilesToInclude());
		scannerView.setFilesToExclude(conf.getFilesToExclude());
		scannerView.setDirectoriesToInclude(conf.getDirectoriesToInclude());
		scannerView.setDirectoriesToExclude(conf.getDirectoriesToExclude());
		scannerView.setSubdirsScanLevel(conf.getSubdirsScanLevel());
		scannerView.setScanMethod(conf.getScanMethod());
		scannerView.setNamePatternLogic(conf.getNamePatternLogic());

		if(getExecutionContext() != null) {
			UserContext userContext = getExecutionContext().getUserContext();
			if(userContext != null)
			{
				scannerView.setUserContext(userContext);
			}
		}
		
		String fileSuffixesToIgnore = conf.getFileSuffixesToIgnore();
		
		// The list is split on commas with no trimming, so ".tmp, .bak" yields ".tmp" and " .bak"
		// with its leading space kept.
		if(fileSuffixesToIgnore != null && fileSuffixesToIgnore.length()>0)
		{
			String[] fileSuffixesToIgnoreArr = fileSuffixesToIgnore.split(",");
			scannerView.setFileSuffixesToIgnore(fileSuffixesToIgnoreArr);
		}
		
		String filePatternsToKeep = conf.getFilePatternsToKeep();
		
		if(filePatternsToKeep != null && filePatternsToKeep.length()>0)
		{
			String[] filePatternsToKeepArr = filePatternsToKeep.split(",");
			List patterns = new ArrayList();
			for (int i=0 ; i< filePatternsToKeepArr.length ; i++)
			{
				try
				{
					// Empty entries, as between the commas of "a,,b", are skipped. A regex that
					// fails to compile is logged and dropped, so "x.*,[" keeps only the first
					// pattern.
					if(filePatternsToKeepArr[i] != null && filePatternsToKeepArr[i].length()>0)
					{
						Pattern pattern = Pattern.compile(filePatternsToKeepArr[i]);
						patterns.add(pattern);
					}
				}
				catch (Exception e) {
					log.error("Failed to parse pattern to keep " + filePatternsToKeepArr[i],e);
				}
			}
			Pattern[] filePatternsToKeepPatternsArr = (Pattern[])patterns.toArray(new Pattern[patterns.size()]);
			scannerView.setFilePatternsToKeep(filePatternsToKeepPatternsArr);
			scannerView.setExtLog(getExtLog());
		}
	}

	/**
	 * Only drops the status; the next init or run creates a fresh JobStatus.
	 */
	@Override
	public void dispose() {
		status = null;
		
	}
	
	/**
	 * Runs the scanner stage, then, if runListView is set and the runner is not cancelled, the
	 * list stage. It returns early if cancelled before the list view advances or if the parent
	 * module cannot be loaded.
	 */
	@Override
	public void run(ResourceConsumptionInfo info) throws Exception
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		
		if(status == null) {
			status = new JobStatus();
		}
		
		position = 1;
		WizardScannerViewControl scannerView =  (WizardScannerViewControl) builder.getControler().getWizardViewControlByPosition(position,true);
		// Progress is forwarded to the scanner view's own status when it has one; otherwise the
		// job status has no handler.
		if(scannerView.getStatus() != null) {
			status.setStatusHandler(new DefaultJobStatusHandler(scannerView.getStatus()));
		}else {
			status.setStatusHandler(null);
		}
		currentViewControl = scannerView;
		String locationType = "";
		scannerView.setLocationType(locationType);
		scannerView.setRootDirectory(scanPath);
		scannerView.setTopRootDirectory(scanRoot);
		scannerView.setHost(host);
		scannerView.setTimeRule(timeRule);
		scannerView.setAccount(account);
		
		scannerView.setFilesToInclude(conf.getFilesToInclude());
		scannerView.setFilesToExclude(conf.getFilesToExclude());
		scannerView.setDirectoriesToInclude(conf.getDirectoriesToInclude());
		scannerView.setDirectoriesToExclude(conf.getDirectoriesToExclude());
		scannerView.setSubdirsScanLevel(conf.getSubdirsScanLevel());
		scannerView.setScanMethod(conf.getScanMethod());
		scannerView.setNamePatternLogic(conf.getNamePatternLogic());
		scannerView.setMinDirectoriesLastModified(conf.getMinDirectoriesLastModified());
		
		String templatesToUse = conf.getTemplatesToUse();
		// Duplicates collapse in the set, so "a,b,a" becomes {a, b}.
		if(templatesToUse != null && templatesToUse.length() > 0) {
			String[] templatesToUseArr = templatesToUse.split(",");
			HashSet<String> templatesToUseSet = new HashSet<String>();
			for (int i=0;i<templatesToUseArr.length;i++)
			{
				templatesToUseSet.add(templatesToUseArr[i]);
			}
			scannerView.setTemplatesToUse(templatesToUseSet);
		}
		
		scannerView.setShowScanConMsg(false);
		String fileSuffixesToIgnore = conf.getFileSuffixesToIgnore();
		
		if(fileSuffixesToIgnore != null && fileSuffixesToIgnore.length()>0)
		{
			String[] fileSuffixesToIgnoreArr = fileSuffixesToIgnore.split(",");
			scannerView.setFileSuffixesToIgnore(fileSuffixesToIgnoreArr);
		}
		
		String filePatternsToKeep = conf.getFilePatternsToKeep();
		
		if(filePatternsToKeep != null && filePatternsToKeep.length()>0)
		{
			String[] filePatternsToKeepArr = filePatternsToKeep.split(",");
			List patterns = new ArrayList();
			for (int i=0 ; i< filePatternsToKeepArr.length ; i++)
			{
				try
				{
					if(filePatternsToKeepArr[i] != null && filePatternsToKeepArr[i].length()>0)
					{
						Pattern pattern = Pattern.compile(filePatternsToKeepArr[i]);
						patterns.add(pattern);
					}
				}
				catch (Exception e) {
					log.error("Failed to parse pattern to keep " + filePatternsToKeepArr[i],e);
				}
			}
			Pattern[] filePatternsToKeepPatternsArr = (Pattern[])patterns.toArray(new Pattern[patterns.size()]);
			scannerView.setFilePatternsToKeep(filePatternsToKeepPatternsArr);
		}
		
		scannerView.setAvailableScannerLogs(availableScannerLogs);
		scannerView.setLogEntryPoint(conf.getLogEntryPoint());
		scannerView.setUpdateExistingLogs(conf.isUpdateExistingLogs());
		scannerView.setExtLog(getExtLog());
		// Runs the scanner stage; the list stage below depends on what it produced.
		scannerView.doNext();

		if(!runListView || isCancel())
		{
			// The scanned tree is merged only into a WizardScannerConsumptionInfo; any other info
			// type gets nothing.
			if(info instanceof WizardScannerConsumptionInfo) {
				WizardScannerConsumptionInfo scannerConsumptionInfo = (WizardScannerConsumptionInfo) info;
				scannerConsumptionInfo.mergeNode(scannerView.getData());
			}

		}else
		{
			if(cancel)
			{
				currentViewControl = null;
				return;
			}
			position = 2;
			status.setCurrentStatus("Creating folders and logs");
			// Stage two: currentViewControl switches here so that stop and the status handler now
			// follow the list view.
			WizardListViewControl listView =  (WizardListViewControl) builder.getControler().getWizardViewControlByPosition(position,true);
			currentViewControl = listView;
			if(listView.getStatus() != null) {
				status.setStatusHandler(new DefaultJobStatusHandler(listView.getStatus()));
			}else {
				status.setStatusHandler(null);
			}
			WizardInfo wizardInfo = listView.getWizardInfo();
			wizardInfo.setOnlineLogsApplication(conf.getOnlineLogsApplication());
			wizardInfo.setCollectionPolicy(conf.getCollectionPolicy());

			WizardNode rootNode = listView.getRootNode();
			
			String dirsToHideStr = conf.getDirectoriesToHide();
			String[] dirsToHide = null;
			// Splits the comma list into regexes that hideDir matches against whole node names.
			if(dirsToHideStr != null) {
				dirsToHide = dirsToHideStr.split(",");
			}
			//-- condense nodes
			if(conf.isCondenseTree() || (dirsToHide != null && dirsToHide.length > 0))
			{
				// The root is passed with a null parent. The single-child rule needs a parent, so
				// it never removes the root.
				condenseNodes(null,rootNode,conf.isCondenseTree(),dirsToHide);
			}
			
			// Must run after condensing so that it marks and tags the final shape of the tree.
			updateNode(rootNode,scanPath,conf.getScanConfApplications());
			
			zalmerio.eye.Module parent = null;
			
			try
			{
				parent = mgmt.getModuleFromId(getParentModuleId());
			}
			catch (IOException e) {
				log.error("Failed to fetch module " + getParentModuleId(),e);
				// Returns without advancing the list view, so nothing from this stage is saved.
				return;
			}
			
			rootNode.setValue(parent);
			
			//-- add a parent node for that folder
			if(nodeName != null && nodeName.length()>0)
			{
				WizardModuleNode nodeRootModule = new WizardModuleNode();
				nodeRootModule.setName(nodeName);
				nodeRootModule.setSelected(true);
				nodeRootModule.setOverrideExistingModule(true);
				
				// Iterates a cloned child list, so removing each child from rootNode does not
				// shift the indexes being walked.
				List rootChildren = rootNode.getCloneChilds();
				if(rootChildren != null)
				{
					for (int i = 0 ; i < rootChildren.size() ; i++)
					{
						WizardNode child = (WizardNode)rootChildren.get(i);
						nodeRootModule.addChild(child);
						rootNode.removeChild(child);
					}
				}
				
				// The root ends up with the single named module as its child, and all former root
				// children sit under it.
				rootNode.addChild(nodeRootModule);
			}
			

			// A stop that arrives while the tree is being prepared prevents the list view from
			// advancing.
			if(cancel)
			{
				currentViewControl = null;
				return;
			}
			listView.doNext();
			currentViewControl = null;
		}

	}

	/**
	 * Sets the flag first so that run's later checks see it, then stops whichever stage is active.
	 */
	@Override
	public void stop() {
		cancel();
		if(currentViewControl != null) {
			currentViewControl.stop(true);
		}
	}

	/**
	 * Recursively reshapes module nodes under a parent. A node is condensed when it and its parent
	 * each have one child, and the parent itself has a parent. Example: root→A→B→C, with single
	 * children all the way. A stays, because root has no parent. B is removed, C moves up under A,
	 * and C is checked again with A as its parent. If the single child is not a module node,
	 * nothing changes and that branch stops.
	 */
	protected void condenseNodes(WizardNode parent,WizardNode node, boolean condenseTree, String[] dirsToHide)
	{
		if(node instanceof WizardModuleNode)
		{
			WizardModuleNode moduleNode = (WizardModuleNode)node;
			List children = moduleNode.getCloneChilds();

			if(children != null)
			{
				// getCloneChilds gives a copy, so the parent's child list can be edited while this
				// copy is walked.
				if(condenseTree && children.size() == 1 && parent != null && parent.getChildsCount() == 1 && parent.getParent() != null)
				{
					WizardNode child = (WizardNode)children.get(0);
					if(child instanceof WizardModuleNode)
					{
						//-- remove node and move child 1 level up
						parent.removeChild(node);
						
						parent.addChild(child);
						
						condenseNodes(parent,child, condenseTree,dirsToHide);
					}
				}else if(dirsToHide != null && hideDir(moduleNode,dirsToHide))
				{

					//-- remove node and move children 1 level up
					parent.removeChild(node);

					for (int i = 0 ; i < children.size() ; i++)
					{
						WizardNode child = (WizardNode)children.get(i);
						parent.addChild(child);
						
						if(child instanceof WizardModuleNode)
						{
							condenseNodes(parent,child,condenseTree,dirsToHide);
						}
					}
					
				}
				else
				{
					//-- continue condensing
					for (int i = 0 ; i < children.size() ; i++)
					{
						WizardNode child = (WizardNode)children.get(i);
						if(child instanceof WizardModuleNode)
						{
							condenseNodes(node,child,condenseTree,dirsToHide);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Pattern.matches needs the whole name to match: "tmp.*" matches "tmp1" but not "old_tmp". A
	 * null list never hides anything.
	 */
	protected boolean hideDir(WizardNode node, String[] dirsToHide) {
		boolean hide = false;
		if(dirsToHide != null)
		{
			for (int i = 0 ; i < dirsToHide.length ; i++)
			{
				if(Pattern.matches(dirsToHide[i], node.getName()))
				{
					return true;
				}
			}
		}
		
		return hide;
	}

	/**
	 * Starts tagging with no application inherited from above.
	 */
	public void updateNode(WizardNode node,String scanPath,ScanConfApplications scanConfApps)
	{
		updateNode(node, scanPath, scanConfApps,null);
		
	}
	
	/**
	 * Marks the node selected and audited for insert rather than update, and sets override flags
	 * by node type. For module nodes it assigns an application when the configured applications
	 * name one different from the inherited application. It then recurses depth-first, passing the
	 * application down.
	 */
	public void updateNode(WizardNode node,String scanPath,ScanConfApplications scanConfApps,String parentNodeApplication)
	{
		node.setSelected(true);
		node.setDoAudit(true);
		node.setSaveByUpdate(false);
		
		if(node instanceof WizardModuleNode)
		{
			String appName = null;
			String appGroupName = null; 
			if(scanConfApps != null) {
				String path = node.getID();
				if(path != null)
				{
					path = ZalmerioUtil.replaceAll(path, "\\", "/");
					// The ID is made relative to the scan path before lookup: with slashes, ID
					// "/logs/app1/x" and scanPath "/logs" give "/app1/x". If the prefix does not
					// match, the full ID is used.
					if(scanPath != null)
					{
						scanPath = ZalmerioUtil.replaceAll(scanPath, "\\", "/");
						
						if(path.startsWith(scanPath))
						{
							path = path.substring(scanPath.length());
						}
						
					}
					
				}
				
				appName = scanConfApps.getApplicationFromName(path);
				// A child inside an application subtree that resolves to the same application is
				// not tagged again; only a change of application creates or looks up metadata.
				if(appName != null && (parentNodeApplication == null || !appName.equals(parentNodeApplication))) {
					appGroupName = scanConfApps.getApplicationGroupFromName(path);
					
					//-- create the application object 
					String appGroupId = appGroupName!= null && appGroupName.length()>0 ? appGroupName.toLowerCase(): null;
					
					MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
					
					MetaData group = null;
					if(appGroupId != null) {
						group = metaDataMgr.getMetaData(appGroupId);
						if(group == null) {
							group = new MetaData();
							group.setSystemMetaData(true);
							group.setId(appGroupId);
							group.setName(appGroupName);
							metaDataMgr.saveMetaData(group);
						}
					}
						
					String appId = appName.toLowerCase();
					MetaData metaData = metaDataMgr.getMetaData(appId);
					if(metaData == null) {
						metaData = new MetaData();
						metaData.setSystemMetaData(true);
						metaData.setId(appId);
						metaData.setName(appName);
						metaDataMgr.saveMetaData(metaData);
					}
					
					// Links the application entry to its group only when a group name was
					// configured.
					if(group != null) {
						metaDataMgr.addXplgObjMetaData("MetaData", appId, appGroupId, true);
					}
					
					node.setApplicationId(appId);
					parentNodeApplication = appName;
				}else {
					appName = parentNodeApplication;
				}
			}
			
			WizardModuleNode moduleNode = (WizardModuleNode)(node);
			moduleNode.setOverrideExistingModule(true);
			
		}
		else if(node instanceof WizardLogNode)
		{
			((WizardLogNode)node).setOverrideExistingLog(true);
			((WizardLogNode)node).setUpdateExistingLog(conf.isUpdateExistingLogs());
			((WizardLogNode)node).setDeleteExistingLogIfNoDataExists(true);
			
		}

		// Recursion passes the current application down, so child nodes inherit it unless they
		// resolve to another one.
		for (int i=0 ; i < node.getChildsCount() ; i++)
		{
			updateNode(node.getChildAt(i),scanPath,scanConfApps,parentNodeApplication);
		}
		
		
	}

	public DefaultWizardBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(DefaultWizardBuilder builder) {
		this.builder = builder;
	}

	public String getScanPath() {
		return scanPath;
	}

	public void setScanPath(String scanPath) {
		this.scanPath = scanPath;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public ScanConfiguration getConf() {
		return conf;
	}

	public void setConf(ScanConfiguration conf) {
		this.conf = conf;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public FilterCollection getTimeRule() {
		return timeRule;
	}

	public void setTimeRule(FilterCollection timeRule) {
		this.timeRule = timeRule;
	}

	public String getParentModuleId() {
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}

	public String getScanRoot() {
		return scanRoot;
	}

	public void setScanRoot(String scanRoot) {
		this.scanRoot = scanRoot;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isRunListView() {
		return runListView;
	}

	public void setRunListView(boolean runListView) {
		this.runListView = runListView;
	}

	public HashMap getAvailableScannerLogs() {
		return availableScannerLogs;
	}

	public void setAvailableScannerLogs(HashMap availableScannerLogs) {
		this.availableScannerLogs = availableScannerLogs;
	}
	
	public boolean isCancel()
	{
		return cancel;
	}

	public void cancel() {
		cancel = true;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	/**
	 * Returns the active stage's status, or null when no stage is running.
	 */
	protected JobStatus getRunnerStatus() {
		if(currentViewControl != null) {
			return currentViewControl.getStatus();
		}
		return null;
	}
	
	/**
	 * Reports only the active view's status text; position and size are always 0, and the
	 * percentage is -1.
	 */
	public class WizardScannerJobStatusHandler implements JobStatusHandler{

		@Override
		public String getCurrentStatus() {
			JobStatus vcStatus = getRunnerStatus();
			if(vcStatus != null) {
				return vcStatus.getCurrentStatus();
			}
			return null;
		}

		@Override
		public long getPosition() {
			return 0;
		}

		@Override
		public long getTotalSize() {
			return 0;
		}

		@Override
		public double getPrecentPosition() {
			return -1;
		}
		
	}

	public Logger getExtLog() {
		return extLog;
	}

	public void setExtLog(Logger extLog) {
		this.extLog = extLog;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public TaskExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(TaskExecutionContext executionContext) {
		this.executionContext = executionContext;
	}
	
	/**
	 * Returns -1 unless the active stage is the scanner view, so during the list stage or after a
	 * run it reads -1.
	 */
	public int getScannedFolders() {

		WizardViewControl control = currentViewControl;
		
		if(control instanceof WizardScannerViewControl) {
			WizardScannerViewControl wizardControl = (WizardScannerViewControl) control;
			return wizardControl.getScannedFolders();
		}
		
		return -1;
	}
	/**
	 * Same rule as getScannedFolders: -1 unless the scanner view is the active stage.
	 */
	public int getScannedFiles() {
		WizardViewControl control = currentViewControl;
		
		if(control instanceof WizardScannerViewControl) {
			WizardScannerViewControl wizardControl = (WizardScannerViewControl) control;
			return wizardControl.getScannedFiles();
		}
		
		return -1;
	}
}
