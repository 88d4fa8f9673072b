/*
 * Collects the parts of a system wizard in memory and writes them out as descriptor files under
 * WIZARD_DIR plus the wizard ID. Callers build a tree of wizard nodes (modules, logs, scanner
 * classes, imported configuration wizards) through the add methods and register repository infos
 * and reports, or restore all of this from an existing WizardInfo with loadFromWizardInfo. The
 * maps wizardNodes, lbms, repositoryInfos, reports, wizardReports and reportsLogMapping hold that
 * shared state, keyed by ID. generateWizard then rebuilds the WizardInfo from the fields and
 * writes the wizard, log, repository, import and report descriptors and copies scanner classes, so
 * the ID must be set before it runs.
 */
package zalmerio.eye.admin.wizards.generator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.app.WizardApplicationHelper;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardImportNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardRootNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardScannerNode;
import zalmerio.eye.admin.wizards.common.reports.WizardReport;
import zalmerio.eye.admin.wizards.common.reports.WizardReportBuilder;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.repository.SimpleDataRepository;
import zalmerio.eye.site.WizardUIController;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.log.LogTemplate;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * The constructor runs init, so every map and the default view controls exist before any add
 * method is called; loadFromWizardInfo later replaces several of them with state taken from an
 * existing wizard.
 */
public class WizardGeneratorBuilder {
	/**
	 * Default for the version field, which updateWizardInfo copies into the generated WizardInfo
	 * unless setVersion changed it.
	 */
	public static final String VERSION = "1.0"; 
	
	protected String name;
	protected String type;
	protected String id;
	protected String desc;
	/**
	 * Overwritten by generateWizard with "system/" plus the ID, so a value set beforehand does not
	 * survive generation.
	 */
	protected String wizardPath;
	protected String jars;
	protected boolean startup;
	protected String supportedOS;
	/**
	 * Also overwritten by generateWizard; it is the starter page URL carrying wizardPath as a
	 * query parameter.
	 */
	protected String startsPath;
	protected String version = VERSION;
	protected String baseDirectory;
	
	
	/**
	 * Rebuilt from scratch by updateWizardInfo on each generateWizard call;
	 * generateWizardDescriptor serializes it into wizard.xml.
	 */
	protected WizardInfo wizardInfo;
	protected DefaultWizardBuilder wizardBuilder;
	protected WizardControler wizardController;
	protected MetaData metaData;
	protected String wizardType;
	protected WizardSignature signature;
	
	protected WizardRootNode wizardRootNode;
	/**
	 * Maps node ID to node for every registered node, across all tree levels; the type-specific
	 * getters and generateWizard scan its values rather than walking the tree.
	 */
	protected HashMap wizardNodes; 
	/**
	 * Keyed by the fixed names set in initViewControllers; getWizardViewControlById and
	 * setWizardViewControlProperties look controls up by those names.
	 */
	protected HashMap wizardViewControllers;
	protected WizardApplicationViewControl appViewControl;
	/**
	 * Always rebuilt as predefinedProps overlaid with the caller's values, so caller keys win on a
	 * clash.
	 */
	protected Properties properties;
	protected Properties predefinedProps;
	/**
	 * Log node ID to LogBrowsingManager for logs already in memory; generateLogDescriptors prefers
	 * these over a fresh lookup, and removeWizardNode drops the entry with its node.
	 */
	protected HashMap lbms;
	protected HashMap wizardSignatures;
	protected DataRepository dataRepository;
	/**
	 * Repository info ID to a wrapper that also records the object ID: a log ID for logs, or
	 * "<logRepInfoId>;<filterCollectionId>" for filters.
	 */
	protected HashMap repositoryInfos;
	/**
	 * Report ID to Report; generateReportsDescriptors saves every value under the wizard's reports
	 * directory.
	 */
	protected HashMap reports;
	protected HashMap wizardReports;
	/**
	 * Parent for nodes added under the internal-node ID; it is not kept in wizardNodes and
	 * generateWizard hangs it under the helper root module node.
	 */
	protected WizardModuleNode internalRootNode;	 
	/**
	 * Report ID to the log-to-repository-ID map passed to addReportbyId; a non-empty map makes
	 * generateReportsDescriptors rebuild the report before saving it.
	 */
	protected HashMap reportsLogMapping;
	
	
	/**
	 * Base directory of generated system wizards; each wizard writes to this path plus its ID.
	 */
	public static final String WIZARD_DIR = Configuration.ZALMERIO_SITE_ROOT + "wizards/system/";
	
	public static final String WIZARD_GENERATOR_BUILDER_TAG="WIZARD_GENERATOR_BUILDER"; 
	public static final String WIZARD_GENERATOR_BUILDER_META_DATA_TAG="WIZARD_GENERATOR_BUILDER_META_DATA";
	
	protected Logger log = Logger.getLogger(getClass());
	
	public static final String WIZARD_LOG_NODE_UI_CONTROLLER="wizardLogNodesUIController";
	/**
	 * Built by initUiControllers with the log node admin pages and a cancel URL, and typed with
	 * WIZARD_LOG_NODE_UI_CONTROLLER.
	 */
	protected WizardUIController logNodesUiController; 
	
	public WizardGeneratorBuilder() {
		init();
	}
	
	/**
	 * The controller must be attached to the builder before initViewControllers, because that
	 * method registers each control with wizardController.
	 */
	protected void init(){
		// init wizard root node
		wizardRootNode = new WizardRootNode();
		
		wizardNodes = new HashMap();
		wizardBuilder = new DefaultWizardBuilder();
		wizardController = new WizardControler();
		wizardBuilder.setControler(wizardController);
		
		initViewControllers();
		
		initUiControllers();
		
		// predefinedProps is empty here, so properties starts empty; setProperties later merges
		// caller values over it.
		predefinedProps = new Properties();
		properties = new Properties();
		properties.putAll(predefinedProps);
	
		lbms = new HashMap();
		wizardSignatures = new HashMap();
		
		repositoryInfos = new HashMap();
		reports = new HashMap();
		wizardReports = new HashMap();
		
		// The internal root is created apart from the tree and attached only during
		// generateWizard.
		initInternalRootNode();
		
		reportsLogMapping = new HashMap();
	}
	
	/**
	 * Creates the application, list and ender view controls, registers them with the controller in
	 * that order, and stores each one under a fixed key.
	 */
	protected void initViewControllers(){
		wizardViewControllers = new HashMap();
		
		// init application view control
		appViewControl = new WizardApplicationViewControl();
		// The helper is where generateWizard later sets the root module node and where
		// loadFromWizardInfo reads the node tree back from.
		WizardApplicationHelper helper = new WizardApplicationHelper();
		appViewControl.setHelper(helper);
		// The $WIZARDS_PATH$ prefix is left unresolved in these URLs; the same placeholder appears
		// in generateDataRepository, where WizardUtil.replaceWizardsURL is applied to it.
		appViewControl.setViewURL("$WIZARDS_PATH$/common/wizardApplication.jsp");
		appViewControl.setActionURL("$WIZARDS_PATH$/common/wizardApplicationAction.jsp");
		Properties prop = new Properties();
		prop.setProperty("rootDirDesc", "Please specify the application's root full location path");
		appViewControl.setLocalProperties(prop);
		wizardController.addViewControl(appViewControl);
		wizardViewControllers.put("WIZARD_APP_VIEW_CONTROL", appViewControl);
		
		// init list view control
		WizardListViewControl listViewControl = new WizardListViewControl();
		listViewControl.setViewURL("$WIZARDS_PATH$/common/wizardList.jsp");
		listViewControl.setActionURL("$WIZARDS_PATH$/common/wizardListAction.jsp");
		prop = new Properties();
		prop.setProperty("listTitle", "Applications list");
		prop.setProperty("listDesc", "Select applications to add and press next:");
		listViewControl.setLocalProperties(prop);
		wizardController.addViewControl(listViewControl);
		wizardViewControllers.put("WIZARD_LIST_VIEW_CONTROL", listViewControl);
		
		// init ender view
		WizardViewControl wizardViewControl = new WizardViewControl();
		wizardViewControl.setViewURL("$WIZARDS_PATH$/common/wizardEnder.jsp");
		prop = new Properties();
		prop.setProperty("message", "Log operation ended successfully.");
		wizardViewControl.setLocalProperties(prop);
		wizardController.addViewControl(wizardViewControl);
		wizardViewControllers.put("WIZARD_VIEW_CONTROL", wizardViewControl);
	}
	
	
	/**
	 * Public, and it replaces logNodesUiController with a new instance on each call.
	 */
	public void initUiControllers(){
		logNodesUiController = new WizardUIController();
		logNodesUiController.setPages(WizardGeneratorHelper.WIZARD_LOG_NODE_ADMIN_PAGES);
		logNodesUiController.setCancelUrl("tools/confImage/confImageView.jsp");
		logNodesUiController.setType(WIZARD_LOG_NODE_UI_CONTROLLER);
	}
	
	/**
	 * The internal root is marked internal and uses the internal-node ID both as its info name and
	 * its node ID, which is the ID addWizardNode checks for.
	 */
	public void initInternalRootNode(){
		internalRootNode = new WizardModuleNode();
		internalRootNode.setInfo("ZalmerioInternalNodes","",null);
		internalRootNode.setID("ZalmerioInternalNodes");
		internalRootNode.setInternal(true);
	}
	
	protected WizardViewControl getWizardViewControlById(String id){
		return (WizardViewControl) wizardViewControllers.get(id);
	}
	
	/**
	 * An unknown ID is ignored rather than creating a control.
	 */
	protected void setWizardViewControlProperties(String id, Properties prop){
		WizardViewControl wvc = (WizardViewControl) wizardViewControllers.get(id);
		if (wvc != null){
			wvc.setProperties(prop);
		}
	}
	
	/**
	 * The order matters: paths and metadata are set first, the repository directory is reset
	 * before updateWizardInfo stores dataRepository, wizardInfo must exist before
	 * generateWizardDescriptor, and the conf directory is cleared before any descriptor is written
	 * into it.
	 */
	public void generateWizard() {
		// For example an ID of "My_App" gives wizardPath "system/My_App" and a start URL ending in
		// "wizardStarter.jsp?wizardPath=system/My_App".
		wizardPath = "system/" + id;
		startsPath = "$WIZARDS_PATH$/common/wizardStarter.jsp?wizardPath=" + wizardPath;
		updateMetaData();
		String repDir = generateDataRepository();
		
		updateWizardInfo();
		
		Properties wizardControllerProp = new Properties();
		wizardControllerProp.setProperty("title", name + " admin");
		wizardController.setLocalProp(wizardControllerProp);
		
		// With false, this returns the first module child of the root, or a new detached module
		// node built from the ID and name when there is none; the internal root is attached
		// beneath that node and handed to the application helper.
		WizardModuleNode helperRoot = getWizardRootModuleNode(false); 
		if (helperRoot != null && internalRootNode != null)
			helperRoot.addChild(internalRootNode);
		if (appViewControl != null)
			appViewControl.getHelper().setRootNode(helperRoot);
		
		
		// clear generated descriptors directories
		clearDirectories();
		generateWizardDescriptor();
		generateLogDescriptors();
		generateDataRepositoryInfosDescriptors(repDir);
		generateConfigurationWizardsDescriptors();
		generateReportsDescriptors();
		saveScannerClasses();
	}
	
	/**
	 * Only direct children of the root are searched, and the first whose type is "WizardModule"
	 * wins; null means the root has no children at all.
	 */
	public WizardModuleNode getWizardRootModuleNode(boolean returnActualRoot){
		if (wizardRootNode == null || wizardRootNode.getChilds() == null || wizardRootNode.getChilds().size() == 0){
			return null;
		}
		
		List children = wizardRootNode.getChilds();
		// search for a wizard module node among the actual root's children
		for (int i = 0; i < children.size(); i++) {
			WizardNode node = (WizardNode) children.get(i);
			if (node.getType().equals("WizardModule")){
				return (WizardModuleNode) node;
			}
		}
		
		if (returnActualRoot)
			return wizardRootNode;
		
		// if wizard root's children doesn't include any wizard module node, create one
		// using the wizard's generator builder information
		WizardModuleNode root = new WizardModuleNode();
		root.setID(id);
		root.setName(name);
		return root;
	}
	
	/**
	 * Clears (removes generated descriptors files) directories from previous descriptors.
	 */
	protected void clearDirectories(){
		// A missing conf directory means there is nothing to clear; deletion failures are logged
		// and generation continues.
		File wizardConfDir = new File(WIZARD_DIR + id + "/conf");
		if (!wizardConfDir.exists() || !wizardConfDir.isDirectory())
			return;
		
		try {
			FileUtil.deleteFile(wizardConfDir, false);
		}
		catch (Exception e) {
			log.error("Failed to clear directory " + wizardConfDir.getPath(), e);
		}
	}
	
	/**
	 * Generates wizard's configuration file from wizard's generator builder and saves the
	 * file to expected directory.
	 */
	protected void generateWizardDescriptor(){
		try {
			// The document root is the element produced by wizardInfo, written to wizard.xml in
			// the wizard directory, which is created if needed.
			Document doc = XMLUtil.buildXml();
			Element elem = wizardInfo.getConfiguration(doc);
			doc.appendChild(elem);
			
			File wizardDir = new File(WIZARD_DIR + id);
			wizardDir.mkdirs();
			File wizardFile = new File(wizardDir, "wizard.xml");
			XMLUtil.saveXml(doc, wizardFile);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Generates log files definitions descriptors for each expected wizard log node, and saves
	 * the files to the expected directory.
	 */
	protected void generateLogDescriptors(){
		// Writes one "<logNodeId>.xml" file into conf for each log node in wizardNodes, matching
		// the "conf/<id>.xml" log path that addLog and addLogTemplate set on the node.
		WizardLogNode[] logNodes = getWizardLogNodes();
		
		File wizardConfDir = new File(WIZARD_DIR + id + "/conf");
		if (!wizardConfDir.exists() || !wizardConfDir.isDirectory())
			wizardConfDir.mkdirs();
		
		SiteManagment mgmt = SiteManagment.getInstance();
		// A single request object is reused for every node; its lbm ID is reset before each
		// lookup.
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
		
		for (int i = 0; i < logNodes.length; i++) {
			String file = wizardConfDir + "/" + logNodes[i].getID() + ".xml";
			try {
				// first try to get the stored lbms with the generator builder
				LogBrowsingManager lbm = (LogBrowsingManager) lbms.get(logNodes[i].getID());
				if (lbm == null) {
					// if lbm hasn't been located in memory, get it from site manager
					lbmRequest.setLbmId(logNodes[i].getID());
					lbm = mgmt.getLogBrowserManager(logNodes[i].getID(), lbmRequest);
				}
				
				// A log that cannot be found is skipped without a file, and each failure is logged
				// per node so the remaining logs are still written.
				if (lbm != null)
					SiteManagment.getAdminInstance().saveLogBrowser(lbm, file);
			}
			catch (Exception e) {
				log.error("Failed to get lbm for log id " + logNodes[i].getID(), e);
			}
		}
	}
	
	/**
	 * Copy scanner nodes's class files to wizard expected directory 
	 */
	protected void saveScannerClasses(){
		// Each scanner node copies its class into the wizard directory itself; the destination is
		// WIZARD_DIR plus the ID.
		WizardScannerNode[] scannerNodes = getWizardScannerNodes();
		
		for (int i = 0; i < scannerNodes.length; i++) {
			scannerNodes[i].copyClass(WIZARD_DIR+id);
		}
	}
	
	/**
	 * Generates wizard import nodes's configuration files.
	 */
	protected void generateConfigurationWizardsDescriptors(){
		// Writes the configuration of each imported wizard as "<importNodeId>.xml" in conf, which
		// matches the wizard config path addConfigurationWizard gives the node.
		WizardImportNode[] wizardImportNodes = getWizardImportNodes();
		
		File wizardConfDir = new File(WIZARD_DIR + this.id + "/conf");
		if (!wizardConfDir.exists() || !wizardConfDir.isDirectory())
			wizardConfDir.mkdirs();
		
		for (int i = 0; i < wizardImportNodes.length; i++) {
			try {
				WizardInfo info = wizardImportNodes[i].getWizardInfo();
				if (info == null)
					return;
				// This local id shadows the builder's id field; the file is named after the import
				// node, not the wizard.
				String id = wizardImportNodes[i].getID();
				
				Document doc = XMLUtil.buildXml();
				Element elem = info.getConfiguration(doc);
				doc.appendChild(elem);
				
				File wizardFile = new File(wizardConfDir, id +".xml");
				XMLUtil.saveXml(doc, wizardFile);
			}
			catch (Exception e) {
				log.error("Failed to create descriptor for imported wizard " + wizardImportNodes[i].getWizardInfo().getName(), e);
			}
		}
	}
	
	/**
	 * Creates the wizard's data repository and returns its directory path
	 * @return wizard's data repository dir path
	 */
	protected String generateDataRepository(){
		// For example an ID of "My_App" gives "$WIZARDS_PATH$/system/My_App/repository/conf"
		// before the placeholder path is passed to WizardUtil with the site root.
		String dir = "$WIZARDS_PATH$/system/" + id + "/repository/conf";
		dir = WizardUtil.replaceWizardsURL(Configuration.ZALMERIO_SITE_ROOT, dir);
		
		File f = new File(dir);
		
		// An existing directory is emptied entry by entry with each failure ignored, otherwise the
		// directory tree is created; either way the repository starts from an empty directory.
		if (f.exists() && f.isDirectory()){
			File[] files = f.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				try {
					FileUtil.deleteFile(files[i]);
				}
				catch (Exception e) {}
			}
		}
		else{
			f.mkdirs();
		}
		
		// Replaces any repository loaded by loadFromWizardInfo, so only infos written afterwards
		// by generateDataRepositoryInfosDescriptors end up in it.
		dataRepository = new SimpleDataRepository(dir);
		
		return dir;
	}
	
	/**
	 * Generates wizard data repository and adds logs marked to be added to repository
	 */
	protected  void generateDataRepositoryInfosDescriptors(String dir){
		// Only infos whose type is exactly "Log" are written; filter infos and infos with no type
		// are skipped.
		Iterator it = repositoryInfos.values().iterator();
		RepositoryInfoWrapper infoWrapper = null;
		RepositoryInfo info = null;
		
		while(it.hasNext()){
			infoWrapper = (RepositoryInfoWrapper) it.next();
			info = infoWrapper.info;
			
			// currently 
			// don't add filters
			// add only logs
			
			if (info == null || info.getXplgObjectType() == null 
					|| info.getXplgObjectType().equals("Filter")
					|| info.getXplgObjectType().equals("Log") == false)
				continue;
			
			saveRepositoryInfo(dir, info);
		}
	}
	
	/**
	 * Each info becomes "<infoId>.xml" in the given directory; a failure is logged and does not
	 * stop the other infos.
	 */
	protected void saveRepositoryInfo(String dir, RepositoryInfo info){
		if (info == null)
			return;
		try {
			File file = new File(dir + "/" + info.getId() + ".xml");
			
			Document doc = XMLUtil.buildXml();
			Element elem = info.getConfiguration(doc);
			doc.appendChild(elem);
			
			XMLUtil.saveXml(doc, file);
		}
		catch (Exception e) {
			log.error("Failed to save data repository " + info.getName(), e);
		}
	}
	
	public void addWizardNode(WizardNode node, String parentId){
		WizardNode parent = null;
		// A null, empty or "ROOT" parent ID attaches the node to the wizard root.
		// "ZalmerioInternalNodes" attaches it to the internal root, which is not kept in
		// wizardNodes. An unknown ID leaves the node registered but unattached.
		if (parentId == null || parentId.length() == 0 || parentId.equals("ROOT"))
			parent = wizardRootNode;
		else if (parentId.equals("ZalmerioInternalNodes")){
			parent = this.internalRootNode;
		}
		else
			parent = getWizardNodeById(parentId);
			
		addWizardNode(node, parent);
	}
	
	/**
	 * Registers the node by ID first and then links it both ways with its parent; a null parent
	 * leaves the node registered but outside the tree.
	 */
	public void addWizardNode(WizardNode node, WizardNode parent){
		if (node == null)
			return;
		
		if (wizardNodes != null){
			// An empty ID is replaced by the current time in milliseconds, so two such nodes added
			// within the same millisecond get the same ID.
			if (node.getID() == null || node.getID().length() == 0)
				node.setID(String.valueOf(System.currentTimeMillis()));
			// A node with an existing ID replaces the earlier map entry, while the earlier node
			// stays in its parent's child list.
			wizardNodes.put(node.getID(), node);
		}
		if (parent != null){
			parent.addChild(node);
			node.setParent(parent);
		}
	}
	
	/**
	 * Null or empty IDs return null without touching the map.
	 */
	public WizardNode getWizardNodeById(String id){
		if (id == null || id.length() == 0)
			return null;
		return (WizardNode) wizardNodes.get(id);
	}
	
	/**
	 * Returns null when the ID is empty, unknown, or the node has no parent.
	 */
	public WizardNode getParentWizardNode(String id){
		if (id == null || id.length() == 0)
			return null;
		WizardNode node = (WizardNode) wizardNodes.get(id);
		if (node != null){
			return node.getParent();
		}
		return null;
	}
	
	/**
	 * The "ROOT" ID is refused so the wizard root can never be removed through this method.
	 */
	public boolean removeWizardNode(String id){
		if (id == null)
			return false;
		
		if (id.equals("ROOT"))
			return false;
		
		WizardNode node = getWizardNodeById(id);
		if (node != null){
			return removeWizardNode(node);
		}
		
		return false; 
	}
	
	/**
	 * Removes the whole subtree depth first, dropping each node from wizardNodes and lbms and
	 * detaching it from its parent; always true for a non-null node.
	 */
	protected boolean removeWizardNode(WizardNode node){
		if (node == null)
			return false;
		
		// The child list is copied because each recursive call detaches a child from this node,
		// which would change the list while it is being iterated.
		List children = node.getChilds() == null ? null : new LinkedList(node.getChilds());
		for (int i = 0; children != null && i < children.size(); i++) {
			WizardNode child = (WizardNode) children.get(i);
			// recursively remove the child node
			removeWizardNode(child);
		}
		
		// remove node references
		wizardNodes.remove(node.getID());
		if (lbms != null)
			lbms.remove(node.getID());
		
		if (node.getParent() != null){
			// remove it from it's parent as well
			node.getParent().removeChild(node);
		}
		
		return true;
	}
	
	/**
	 * Removing a filter info also clears the link from its filter collection; the object ID must
	 * be "<logRepInfoId>;<filterId>", and any other shape leaves the collection untouched.
	 */
	public void removeRepositoryInfo(String repInfoId){
		RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) repositoryInfos.remove(repInfoId); 
		if (infoWrapper == null)
			return;
		// the repository info is a filter
		if (infoWrapper.info.getXplgObjectType().equals("Filter")) {
			String objectId = infoWrapper.objectId;
			if (objectId == null)
				return;
			
			// For example "rep1;fc7" splits into log repository info "rep1" and filter collection
			// "fc7"; "a;b;c" yields three parts and stops here.
			String[] ids = objectId.split(";");
			if (ids.length != 2)
				return;
			
			String logRepInfoId = ids[0];
			String filterId = ids[1];
			
			removeRepositoryInfoFromFilter(logRepInfoId, filterId);
		}
	}
	
	/**
	 * Finds the log's repository info, takes its LogBrowsingManager, and clears the repository
	 * info on the named filter collection; each missing link ends the walk silently.
	 */
	private void removeRepositoryInfoFromFilter(String repInfoId, String filterId){
		RepositoryInfo lbmRepInfo = getRepositoryInfoById(repInfoId);
		LogBrowsingManager lbm = null;
		
		if (lbmRepInfo != null) {
			Object data = lbmRepInfo.getData();
			if (data != null && data instanceof LogBrowsingManager) {
				lbm = (LogBrowsingManager) data;
				if (lbm != null) {
					FilterManager fm = lbm.getFilterManager();
					if (fm != null) {
						FilterCollection fc = fm.getFilterCollectionById(filterId);
						if (fc != null){
							fc.setRepositoryInfo(null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * For a log info, replaces its stored manager with a freshly loaded one for the same lbm ID; a
	 * reload failure is logged and the old data stays.
	 */
	public void reloadRepositoryInfo(String repInfoId){
		RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) repositoryInfos.get(repInfoId); 
		RepositoryInfo info = infoWrapper.info;
		
		if (info == null || info.getData() == null)
			return;
	
		Object data = info.getData();
		
		if (info.getXplgObjectType().equals("Log")) {
			try {
				LogBrowsingManager lbm = (LogBrowsingManager) data;
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
				lbmRequest.setLbmId(lbm.getId());
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbm.getId(), lbmRequest);
				info.setData(lbm);
			}
			catch(Throwable t){
				log.error("failed to reload log browsing manager for repository id "+repInfoId);
			}
		}
	}
	
	/**
	 * Returns null for an unknown ID, and also when the wrapper holds a null info.
	 */
	public RepositoryInfo getRepositoryInfoById(String repInfoId){
		RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) repositoryInfos.get(repInfoId); 
		if (infoWrapper != null)
			return infoWrapper.info;
		return null;
	}
	
	public String getRepositoryInfoObjectId(String repInfoId){
		RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) repositoryInfos.get(repInfoId);
		if (infoWrapper != null)
			return infoWrapper.objectId;
		return null;
	}
	
	/**
	 * The array order follows HashMap iteration, so it is not stable between runs.
	 */
	public RepositoryInfo[] getAllRepositoryInfos(){
		if (repositoryInfos == null)
			return null;
		
		List list = new LinkedList();
		RepositoryInfoWrapper infoWrapper = null;
		
		Iterator it = repositoryInfos.values().iterator();
		while (it.hasNext()) {
			infoWrapper = (RepositoryInfoWrapper) it.next();
			list.add(infoWrapper.info);
		}
		return (RepositoryInfo[]) list.toArray(new RepositoryInfo[list.size()]);
	}
	
	/**
	 * Restores builder state from an already generated wizard so it can be edited and generated
	 * again; an early return after the builder or controller check leaves the node tree,
	 * repository infos and reports from before the call.
	 */
	public void loadFromWizardInfo(WizardInfo info) {
		if (info == null)
			return;
		
		// The wizard is flagged as being in administration before any of its parts are read.
		info.setInAdministration(true);
		metaData = info.getMetaData();
		// The node map is emptied first because populateWizardNodes refills it from the restored
		// tree.
		wizardNodes = new HashMap();
		
		id = info.getID();
		// setApplicationName only derives an ID from the name when the ID is empty, and the ID was
		// just copied from the info.
		setApplicationName(info.getName());
		desc = info.getDesc();
		
		WizardBuilder builder = info.getWizardBuilder();
		if (builder == null|| (builder instanceof DefaultWizardBuilder) == false)
			return;
		
		wizardBuilder = (DefaultWizardBuilder) builder;
		wizardController = wizardBuilder.getControler();
		if (wizardController == null)
			return;
		
		// The application control is taken from the info through WizardGeneratorHelper, so the
		// tree comes from the stored wizard rather than the default control built by init.
		appViewControl = WizardGeneratorHelper.getWizardApplicationViewControl(info);
		if (info.getProperties() != null)
			setProperties(info.getProperties());
		
		if (info.getWizardSignatures() != null && !info.getWizardSignatures().isEmpty())
			setWizardSignatures(info.getWizardSignatures());
		
		wizardRootNode = new WizardRootNode();
		if (appViewControl != null && appViewControl.getHelper() != null){
			// If the helper returns a root node it becomes the wizard root; any other node is
			// added under a new root so the tree always starts at a WizardRootNode.
			WizardNode node = appViewControl.getHelper().createRootNode();
			if (node instanceof WizardRootNode)
				wizardRootNode = (WizardRootNode) node;
			else{
				// use it's parent as the wizard's root node
				addWizardNode(node, wizardRootNode);
			}
			// populate wizard nodes
			populateWizardNodes(node);
			
			// The internal root is kept in its own field after loading, which is how
			// generateWizard can attach it again.
			WizardNode tmp = (WizardNode) wizardNodes.get("ZalmerioInternalNodes");
			if (tmp != null){
				internalRootNode = (WizardModuleNode) tmp;
				wizardNodes.remove(tmp);
			}
		}
		
		// Rebuilds repositoryInfos from the stored repository: log infos are wrapped with their
		// manager's ID as object ID, and infos with no data are skipped.
		dataRepository = info.getDataRepository();
		if (dataRepository != null){
			RepositoryInfoWrapper infoWrapper = null;
			RepositoryInfo[] infos = dataRepository.getAllInfos();
			repositoryInfos = new HashMap();
			String id = null;
			for (int i = 0; infos != null && i < infos.length; i++){
				if (infos[i].getData() != null){
					LogBrowsingManager lbm = null;
					if (infos[i].getXplgObjectType() != null && infos[i].getXplgObjectType().equals("Log")) {
						lbm = (LogBrowsingManager) infos[i].getData();
						id = lbm.getId();
					}
					infoWrapper = new RepositoryInfoWrapper(id, infos[i]);
					repositoryInfos.put(infos[i].getId(), infoWrapper);
					
					if (lbm != null){
						// Filter collections of a log that carry their own repository info are
						// registered too, so removeRepositoryInfo can later unlink them.
						addFilterRepInfos(lbm, infos[i].getId());
					}
				}
			}
		}
		
		// reports
		updateReportsFromInfo(info);
		
		jars = info.getJars();
		startup = info.isStartup();
		supportedOS = info.getSupportedOS();
	}
	
	private void updateReportsFromInfo(WizardInfo info){
		// This replaces wizardReports with the info's map, or an empty map when it is null. Later
		// put calls in addReportbyId depend on it being non-null.
		wizardReports = info.getWizardReports() != null ? info.getWizardReports() : new HashMap();
		
		HashMap map = null;
		// reports is only replaced when the info has a report map; otherwise the map from init or
		// an earlier load stays.
		if ((map = info.getReports()) != null){
			reports = new HashMap();
			Iterator it = map.values().iterator();
			Report report = null;
			WizardReport wizReport;
			
			boolean useReportLogs = false;
			
			while (it.hasNext()) {
				report = (Report) it.next();
				
				// add report logs
				if (wizardReports != null){
					wizReport = (WizardReport) wizardReports.get(report.getId());
					if (wizReport != null)
						useReportLogs = wizReport.isUseReportLogs();
				}
				// Each report is stored under its own ID, so two reports with the same ID keep
				// only the last one read.
				reports.put(report.getId(), report);
			}
		}
	}
	
	
	/**
	 * Each filter collection with an ID and a repository info that has an ID is wrapped with
	 * object ID "<repInfoId>;<collectionId>", the same shape addRepositoryFilterCollection builds.
	 */
	private void addFilterRepInfos(LogBrowsingManager lbm, String repInfoId){
		if (lbm == null || lbm.getFilterManager() == null)
			return;
		
		FilterManager filterMgr = lbm.getFilterManager();
		List list = filterMgr.getFilterCollections();
		for (int i = 0; i < list.size(); i++) {
			FilterCollection fc = (FilterCollection) list.get(i);
			if (fc == null || fc.getId() == null)
				continue;
			
			RepositoryInfo repInfo = fc.getRepositoryInfo();
			if (repInfo == null || repInfo.getId() == null)
				continue;
			
			RepositoryInfoWrapper infoWrapper = new RepositoryInfoWrapper(repInfoId+";"+fc.getId(), repInfo);
			repositoryInfos.put(repInfo.getId(), infoWrapper);
		}
	}

	/**
	 * Walks the tree depth first, registering every node by ID and loading each log child's
	 * manager from "<logId>.xml" in the wizard's conf directory into lbms.
	 */
	private void populateWizardNodes(WizardNode node){
		File wizardConfDir = new File(WIZARD_DIR + id + "/conf");
		if (node == null)
			return;
		
		wizardNodes.put(node.getID(), node);
		List list = node.getChilds();
		
		for (int i = 0; i < list.size(); i++) {
			WizardNode child = (WizardNode) list.get(i);
			
			// A log whose file cannot be read is logged and left out of lbms;
			// generateLogDescriptors later falls back to SiteManagment for it.
			if (child.getType().equals("WizardLog")){
				File file = new File(wizardConfDir + "/" + child.getID() + ".xml");
				try {
					LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(file);
					lbms.put(child.getID(), lbm);
				}
				catch(Exception e){
					log.error("Failed to load log browsing manager from file " + file, e);
				}
			}
			
			populateWizardNodes(child);
		}
	}
	
	/**
	 * Without metadata nothing is updated; the metadata takes the builder's current ID, name and
	 * description.
	 */
	protected void updateMetaData(){
		if (metaData != null){
			metaData.setId(getId());
			metaData.setName(name);
			metaData.setDescription(desc);
		}
	}
		
	/**
	 * Creates a new WizardInfo each time, fixed to type "system" and marked editable and visible,
	 * and shares the builder's maps and repository rather than copying them.
	 */
	protected void updateWizardInfo(){
		wizardInfo = new WizardInfo();
		wizardInfo.setName(name);
		wizardInfo.setType("system");
		wizardInfo.setId(getId());
		wizardInfo.setDesc(desc);
		wizardInfo.setWizardPath(wizardPath);
		wizardInfo.setJars(jars);
		wizardInfo.setStartsPath(startsPath);
		wizardInfo.setVersion(version);
		wizardInfo.setBaseDirectory(baseDirectory);
		wizardInfo.setBuilder(wizardBuilder);
		wizardInfo.setMetaData(metaData);
		wizardInfo.setDataRepository(dataRepository);
		wizardInfo.setEditable(true);
		wizardInfo.setVisible(true);
		wizardInfo.setStartup(startup);
		wizardInfo.setSupportedOS(supportedOS);
		wizardInfo.setProperties(properties);
		wizardInfo.setWizardSignatures(wizardSignatures);
		wizardInfo.setDataRepository(dataRepository);
		wizardInfo.setWizardReports(wizardReports);
	}
	
	/**
	 * Pairs a repository info with the ID of the object it stands for, a log ID or
	 * "<logRepInfoId>;<filterId>", which getRepositoryInfoWrapperByObjectId searches on.
	 */
	class RepositoryInfoWrapper {
		String objectId;
		RepositoryInfo info;
		
		RepositoryInfoWrapper(String objectId, RepositoryInfo info){
			this.objectId = objectId;
			this.info = info;
		}	
	}
		
	public WizardNode[] getWizardModuleNodes(){
		return getWizardModuleNodes(null);
	}
	
	/**
	 * A null parent returns every module node in the map; the root and internal-root IDs are
	 * always excluded.
	 */
	public WizardNode[] getWizardModuleNodes(WizardNode parent){
		WizardModuleNode[] result = null;
		List list = new LinkedList();
		
		Iterator it = wizardNodes.values().iterator();
		while (it.hasNext()) {
			WizardNode node = (WizardNode) it.next();
			
			if (!(node instanceof WizardModuleNode) || node.getID().equals("ROOT") || node.getID().equals("ZalmerioInternalNodes"))
				continue;
			
			if (parent == null || node.getParent().equals(parent))
				list.add(node);
		}
		
		// When no module node matches, the wizard root is returned as the only element so callers
		// never get an empty array.
		if (list.isEmpty())
			list.add(0, wizardRootNode);
		
		result = (WizardModuleNode[]) list.toArray(new WizardModuleNode[list.size()]);
		return result;
	}
	
	public WizardLogNode[] getWizardLogNodes(){
		return getWizardLogNodes(null);
	}
	
	/**
	 * A null parent returns every log node; otherwise only nodes whose parent equals the given
	 * node.
	 */
	public WizardLogNode[] getWizardLogNodes(WizardNode parent){
		WizardLogNode[] result = null;
		List list = new LinkedList();
		
		Iterator it = wizardNodes.values().iterator();
		while (it.hasNext()) {
			WizardNode node = (WizardNode) it.next();
			
			if (!(node instanceof WizardLogNode))
				continue;
			
			if (parent == null || node.getParent().equals(parent))
				list.add(node);
		}
		
		result = (WizardLogNode[]) list.toArray(new WizardLogNode[list.size()]);
		return result;
	}
	
	public WizardScannerNode[] getWizardScannerNodes(){
		return getWizardScannerNodes(null);
	}
	
	public WizardScannerNode[] getWizardScannerNodes(WizardNode parent){
		WizardScannerNode[] result = null;
		List list = new LinkedList();
		
		Iterator it = wizardNodes.values().iterator();
		while (it.hasNext()) {
			WizardNode node = (WizardNode) it.next();
			
			if (!(node instanceof WizardScannerNode))
				continue;
			
			if (parent == null || node.getParent().equals(parent))
				list.add(node);
		}
		
		result = (WizardScannerNode[]) list.toArray(new WizardScannerNode[list.size()]);
		return result;
	}
	
	public WizardImportNode[] getWizardImportNodes(){
		return getWizardImportNodes(null);
	}
	
	/**
	 * Unlike the other node getters, import nodes are selected by their type string "WizardImport"
	 * rather than by class.
	 */
	public WizardImportNode[] getWizardImportNodes(WizardNode parent){
		WizardImportNode[] result = null;
		List list = new LinkedList();
		
		Iterator it = wizardNodes.values().iterator();
		while (it.hasNext()) {
			WizardNode node = (WizardNode) it.next();
			
			if (node.getType().equals("WizardImport") == false)
				continue;
			
			if (parent == null || node.getParent().equals(parent))
				list.add(node);
		}
		
		result = (WizardImportNode[]) list.toArray(new WizardImportNode[list.size()]);
		return result;
	}
	
	/**
	 * Adds a module node for the site module and then each of its members: members typed "Module"
	 * recurse with this node as parent, and all others are added as logs.
	 */
	public void addModule(String moduleId, String parentId){
		try {
			zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(moduleId);
			if (mod != null){
				WizardModuleNode node = new WizardModuleNode();
				node.setID(mod.getId());
				node.setName(mod.getName());
				node.setDescription(mod.getDescription());
				addWizardNode(node, parentId);
				
				List list = mod.getModuleMembers();
				ModuleMember child;
				for (int i = 0; i < list.size(); i++) {
					child = (ModuleMember) list.get(i);
					// Recursion follows the site's module nesting, so every level of submodules is
					// copied into the wizard tree.
					if (child.getType().equals("Module"))
						addModule(child.getId(), node.getID());
					else
						addLog(child.getId(), node.getID());
				}
			}
		}
		catch (Exception e) {
			log.error("failed to get module from id " + moduleId, e);
		}
	}
	
	public void addLog(String logId, String parentId){
		addLog(logId, parentId, false, null, true);
	}
	
	/**
	 * The log node takes the site member's ID, name and description; a member that cannot be found
	 * adds nothing.
	 */
	public void addLog(String logId, String parentId, boolean internal, String repositoryId, boolean useRepository){
		try {
			ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);
			if (member != null){
				WizardLogNode node = new WizardLogNode();
				node.setID(member.getId());
				node.setName(member.getName());
				node.setDescription(member.getDescription());
				// This path matches the file generateLogDescriptors writes for the node under the
				// wizard's conf directory.
				node.setLogPath("conf/" + node.getID() + ".xml");
				
				node.setInternal(internal);
				node.setUseRepository(useRepository);
				node.setRepositoryId(repositoryId);
				
				addWizardNode(node, parentId);
			}
		}
		catch (Exception e) {
			log.error("failed to get log from id " + logId, e);
		}
	}
	/**
	 * Takes comma-separated repository info IDs, for example "rep1,rep2", and adds a log node for
	 * the manager behind each one; IDs that are unknown or do not hold a LogBrowsingManager are
	 * skipped.
	 */
	public void addLogsFromRep(String repLogs , String parentId) {
		String Delimiter = ",";
		try {
			StringTokenizer logsIds = new StringTokenizer(repLogs, Delimiter);
			while (logsIds.hasMoreTokens()) {
				String logId = logsIds.nextToken();
				RepositoryInfo repInfo = getRepositoryInfoById(logId);
				if (repInfo != null) {
					Object obj = repInfo.getData();
					if (obj instanceof LogBrowsingManager) {
						LogBrowsingManager lbm = (LogBrowsingManager) obj;
						if (lbm != null) {
							String id = lbm.getId();
							addLog(id, parentId);
						}
						
					}
				}	
			}
			
		}
		catch (Exception e) {
			log.error("failed to add log from repository", e);
		}
	}
	/**
	 * Creates a new log from a template, fills in a missing name from the template and a missing
	 * ID through generateID, and adds a node marked as template-based.
	 */
	public void addLogTemplate(String templateId , String parentId) {
		try {
			Template template = SiteManagment.getInstance().getTemplateManager().getTemplateById(templateId);
			if (template != null){
				LogBrowsingManager lbm = ((LogTemplate)template).createLogFromTemplate();
				if (lbm != null){
					WizardLogNode node = new WizardLogNode();
					String name = lbm.getName();
					if (name == null || name.length() == 0){
						name = template.getName();
						lbm.setName(name);
					}
					node.setName(name);
					
					String id = lbm.getId();
					if (id == null || id.length() == 0){
						id = generateID(name);
						lbm.setID(id);
					}
					node.setID(id);
					node.setDescription(template.getDescription());
					node.setLogPath("conf/" + node.getID() + ".xml");
					node.setUseTemplate(true);
					addWizardNode(node, parentId);
					
					// Keeping the created manager in lbms makes generateLogDescriptors write this
					// in-memory instance rather than looking the ID up through SiteManagment.
					if (lbms == null)
						lbms = new HashMap();
					lbms.put(lbm.getId(), lbm);
				}
			}
		}
		catch (Exception e) {
			log.error("failed to get template from id " + templateId, e);
		}
	}
	/**
	 * Seconds since the epoch, cast to int, form the suffix; for example name "My Log" at
	 * 1234567890 ms gives "My_Log_1234567", and a null or blank name gives just "1234567".
	 */
	public String generateID(String name) {
		String result = String.valueOf((int) (System.currentTimeMillis() / 1000));
		if (name != null && name.trim().length() > 0) {
			// Only spaces are replaced; tabs and other whitespace are kept as they are.
			name = name.replaceAll(" ", "_");
			result = name + "_" + result;
		}
		return result;
	}
	
	/**
	 * The new module's ID is the current time in milliseconds, so modules created in the same
	 * millisecond share an ID.
	 */
	public void addNewModule(String modName, String modDesc, String parentId){
		WizardModuleNode node = new WizardModuleNode();
		node.setID(String.valueOf(System.currentTimeMillis()));
		node.setName(modName);
		node.setDescription(modDesc);
		addWizardNode(node, parentId);
	}
	
	public void addScannerNode(String className, String fullClassPath, String parentId, String rootClassPath){
		WizardScannerNode scannerNode = new WizardScannerNode();
		scannerNode.setClassName(className);
		scannerNode.setFullClassPath(fullClassPath);
		scannerNode.setRootClassPath(rootClassPath);
		scannerNode.setName(className);
		scannerNode.setDescription("");
		// The class name doubles as the node ID, so adding the same class twice replaces the first
		// entry in wizardNodes.
		scannerNode.setID(String.valueOf(className));
		addWizardNode(scannerNode, parentId);
	}
	
	/**
	 * Wraps an existing wizard as an import node whose descriptor
	 * generateConfigurationWizardsDescriptors writes to the node's config path.
	 */
	public void addConfigurationWizard(WizardInfo info, String configFilePath, String parentId){
		if (info == null)
			return;
		
		WizardImportNode node = new WizardImportNode();
		// For example info ID "cfg" at 1234567890 ms gives node ID "cfg_1234567"; the same info
		// added twice in one second gets the same ID.
		node.setID(info.getID()+"_"+System.currentTimeMillis()/1000);
		// The node records the builder's own ID, not the imported wizard's ID.
		node.setWizardId(id);
		node.setConfigFilePath(configFilePath);
		node.setWizardConfigPath("conf/" + node.getID() + ".xml");
		node.setWizardInfo(info);
		node.setName(info.getName());
		node.setDescription(info.getDesc());
		node.setSelected(true);
		
		WizardGeneratorHelper.setConfigFilePath(info, configFilePath);
		addWizardNode(node, parentId);
	}
	
	/**
	 * Registers a repository entry for a log or a filter collection; a missing repository ID
	 * becomes the current time in milliseconds, and a null type or ID adds nothing.
	 */
	public void addRepositoryInfo(String id, String xplgType, String repId, String repName, String desc, String version, int build, int matchingLevel){
		try {
			if (repId == null || repId.length() == 0)
				repId = String.valueOf(System.currentTimeMillis());
			
			if (xplgType == null || id == null)
				return;
			// repository is an zalmerio log
			if (xplgType.equals("Log")){
				addRepositoryLog(id, repId, repName, desc, version, build, matchingLevel);
			}
			else if (xplgType.equals("Filter")) {
				// the id is the log repository id saparated by the filter id
				// with the signature '<logRepId>;<filterCollectionId>'
				String[] ids = id.split(";");
				// The filter form needs exactly one ";", as in "rep1;fc7"; anything else is
				// ignored.
				if (ids.length != 2)
					return;
				
				String logId = ids[0];
				String filterId = ids[1];
				
				addRepositoryFilterCollection(logId, filterId, repId, repName, desc, version, build, matchingLevel);
			}
		}
		catch (Exception e) {
			log.error("Failed to add repository info for " + xplgType + " " + id, e);
		}		
	}
	
	/**
	 * The manager is loaded online by ID and the wrapper's object ID is the log ID; a log that
	 * cannot be loaded adds nothing.
	 */
	public void addRepositoryLog(String logId, String repId, String repName, String desc, String version, int build, int matchingLevel){
		try {
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			lbmRequest.setLbmId(logId);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
			
			if (lbm != null){
				RepositoryInfo info = new RepositoryInfo(repId, "Log", repName, desc, version, build, matchingLevel, lbm);
				RepositoryInfoWrapper infoWrapper = new RepositoryInfoWrapper(logId, info);
				repositoryInfos.put(repId, infoWrapper);
			}
		}
		catch (Exception e) {
			log.error("Failed to add repository log " + logId, e);
		}		
	}
	
	/**
	 * The log's repository info must already be registered under repInfoId, because the filter
	 * collection is found through that info's LogBrowsingManager.
	 */
	public void addRepositoryFilterCollection(String repInfoId, String filterId, String repId, String repName, String desc, String version, int build, int matchingLevel){
		try {
			RepositoryInfo lbmRepInfo = getRepositoryInfoById(repInfoId);
			LogBrowsingManager lbm = null;
		
			if (lbmRepInfo != null) {
				Object data = lbmRepInfo.getData();
				if (data != null && data instanceof LogBrowsingManager) {
					lbm = (LogBrowsingManager) data;
					if (lbm != null) {
						FilterManager fm = lbm.getFilterManager();
						if (fm != null) {
							FilterCollection fc = fm.getFilterCollectionById(filterId);
							if (fc != null){
								// The collection gets an info without data, while the map gets a
								// second info with the same fields whose data is the collection
								// itself.
								RepositoryInfo fcInfo = new RepositoryInfo(repId, "Filter", repName, desc, version, build, matchingLevel, null);
								fc.setRepositoryInfo(fcInfo);
								
								RepositoryInfo info = new RepositoryInfo(repId, "Filter", repName, desc, version, build, matchingLevel, fc);
								RepositoryInfoWrapper infoWrapper = new RepositoryInfoWrapper(repInfoId+";"+filterId, info);
								repositoryInfos.put(repId, infoWrapper);
							}
						}
					}
				}
			}	
		}
		catch (Exception e) {
			log.error("Failed to add repository filter " + repInfoId + ";" + filterId, e);
		}
	}
	
	/**
	 * Linear scan over all wrappers returning the first match in HashMap order.
	 */
	protected RepositoryInfoWrapper getRepositoryInfoWrapperByObjectId(String objectId){
		Iterator it = repositoryInfos.values().iterator();
		while (it.hasNext()) {
			RepositoryInfoWrapper infoWrapper = (RepositoryInfoWrapper) it.next();
			if (infoWrapper != null && infoWrapper.objectId.equals(objectId))
				return infoWrapper;
		}
		return null;
	}
	
	public RepositoryInfo getRepositoryInfoByObjectId(String objectId){
		RepositoryInfoWrapper infoWrapper = getRepositoryInfoWrapperByObjectId(objectId);
		if (infoWrapper == null)
			return null;
		return infoWrapper.info;
	}
	
	/**
	 * Add report to default wizard builder.
	 * @param reportId id of the report to be added to the generator builder
	 * @param parentId parent of the report's log (in case the report uses its logs)
	 * @param useReportLogs flag to indicate whether to add report's logs or not 
	 * @param lbmToRepIds mapping of the report's logs to repository ids
	 * @return true if the operation succeeded, otherwise false
	 */
	public boolean addReportbyId(String reportId, String parentId, boolean useReportLogs, HashMap lbmToRepIds){
		if (reportId == null)
			return false;
		
		ReportsManager repMgr = ReportsManager.getInstance();
		Report report = repMgr.getReportById(reportId);
		if (report == null)
			return false;
		
		WizardReport wizReport = new WizardReport(report);
		wizReport.setUseReportLogs(useReportLogs);
		
		// add report's logs
		String[] logIds = getReportLogs(reportId);
		if (logIds != null){
			for (int i = 0; i < logIds.length; i++) {
				if (useReportLogs){
					addLog(logIds[i], parentId);
				}
			}
		}
		
		// save report info to be saved later and be added to generated archive
		reports.put(reportId, report);
		wizardReports.put(wizReport.getReportId(), wizReport);
		// The mapping is stored even when null; generateReportsDescriptors then saves the report
		// unchanged.
		reportsLogMapping.put(reportId, lbmToRepIds);
		
		return true;
	}
	
	/**
	 * Always returns true, whether or not the report was present.
	 */
	public boolean removeReport(String reportId){
		if (reports != null)
			reports.remove(reportId);
		if (wizardReports != null)
			wizardReports.remove(reportId);
		return true;
	}
	
	/**
	 * Generate the reports configuration files for the wizard.
	 */
	protected void generateReportsDescriptors(){
		// An existing reports directory is cleared, otherwise it is created; each report then gets
		// "reports/<reportId>" with a conf subdirectory as its base file.
		File reportsDir = new File(WIZARD_DIR + id, "reports");
		if (reportsDir.exists() && reportsDir.isDirectory()){
			try {
				FileUtil.deleteFile(reportsDir, false);	
			} catch (IOException e) {
				log.error("Failed to delete report directory " + reportsDir.getAbsolutePath(), e);
			}
		}
		else
			reportsDir.mkdirs();	
		
		Iterator it = reports.values().iterator();
		Report report = null;
		ReportsManager reportsMgr = ReportsManager.getInstance();
		while (it.hasNext()) {
			report = (Report) it.next();
			// A null report ends the whole loop, so reports after it in iteration order are not
			// saved.
			if (report == null)
				return;
			
			File baseFile = new File(reportsDir, report.getId());
			File confDir = new File(baseFile, "conf");
			
			try {
				confDir.mkdirs();
			} catch (Exception e) {
				log.error("Failed to create report conf directory " + confDir.getAbsolutePath(), e);
			}
			
			report.setBaseFile(baseFile);
			
			// check if the report has to be updated with the matched modules
			HashMap reportLogMapping = (HashMap) reportsLogMapping.get(report.getId());
			// With a non-empty mapping the report is copied into a WizardReportBuilder, its log
			// references are updated from the mapping, and that rebuilt report is saved instead of
			// the original.
			if (reportLogMapping != null && reportLogMapping.size() > 0){
				WizardReportBuilder builder = new WizardReportBuilder();
				builder.updateFromReport(report);
				
				Report rep = builder.updateReportLbms(reportLogMapping);
				reportsMgr.saveReport(rep);
			}
			else
				reportsMgr.saveReport(report);
		}
	}
	
	/**
	 * Never returns null; an absent map gives an empty array.
	 */
	public Report[] getAllReports(){
		if (reports == null)
			return new Report[0];
		return (Report[]) reports.values().toArray(new Report[reports.size()]);
	}
	
	/**
	 * Returns the array of used logs (used as log source of log objects)
	 * in the specified report
	 * @param reportId id of report to search for its logs
	 * @return array of logs used by the report. 
	 */
	public static String[] getReportLogs(String reportId){
		if (reportId == null)
			return null;
		HashSet set = new HashSet();
		ReportsManager mgr = ReportsManager.getInstance();
		
		// The report is cast to AggReport, so only aggregation reports can be passed here.
		AggReport report = (AggReport) mgr.getReportById(reportId);
		AggReportBuilder builder = new AggReportBuilder(report);
		
		String logId = null;
		
		// cases
		for (int i = 0; i < builder.getCasesCount(); i++) {
			LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder) builder.getCaseBuilderAt(i);
			// Each case builder is initialized before its log ID is read.
			caseBuilder.init();
			logId = caseBuilder.getLogId();
			set.add(logId);
		}
		
		// dims
		for (int i = 0; i < builder.getDimsCount(); i++) {
			LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder) builder.getDimsBuilderAt(i);
			dimsCaseBuilder.init();
			logId = dimsCaseBuilder.getLogId();
			set.add(logId);
		}
		
		return (String[]) set.toArray(new String[set.size()]);
	}
	
	public String getApplicationName(){
		return this.name;
	}
	
	/**
	 * When no ID is set yet, one is derived from the name with each whitespace character turned
	 * into "_", so "My App" gives "My_App".
	 */
	public void setApplicationName(String applicationName){
		this.name = applicationName;
		
		if (this.id == null || this.id.equals(""))
			this.id = applicationName.replaceAll("\\s", "_");
	}

	/**
	 * @return the metaData
	 */
	public MetaData getMetaData() {
		return metaData;
	}

	/**
	 * @param metaData the metaData to set
	 */
	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	/**
	 * @return the wizardType
	 */
	public String getWizardType() {
		return wizardType;
	}

	/**
	 * @param wizardType the wizardType to set
	 */
	public void setWizardType(String wizardType) {
		this.wizardType = wizardType;
	}

	/**
	 * @return the signature
	 */
	public WizardSignature getSignature() {
		return signature;
	}

	/**
	 * @param signature the signature to set
	 */
	public void setSignature(WizardSignature signature) {
		this.signature = signature;
	}

	/**
	 * @return the wizardBuilder
	 */
	public WizardBuilder getWizardBuilder() {
		// Returns the field as a WizardBuilder, while the setter only accepts a
		// DefaultWizardBuilder.
		return wizardBuilder;
	}

	/**
	 * @param wizardBuilder the wizardBuilder to set
	 */
	public void setWizardBuilder(DefaultWizardBuilder wizardBuilder) {
		this.wizardBuilder = wizardBuilder;
	}

	/**
	 * @return the wizardControler
	 */
	public WizardControler getWizardController() {
		return wizardController;
	}

	/**
	 * @param wizardControler the wizardControler to set
	 */
	public void setWizardController(WizardControler wizardControler) {
		this.wizardController = wizardControler;
	}

	/**
	 * @return the wizardInfo
	 */
	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	/**
	 * @param wizardInfo the wizardInfo to set
	 */
	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}

	/**
	 * @return the wizardRootNode
	 */
	public WizardRootNode getWizardRootNode() {
		return wizardRootNode;
	}

	/**
	 * @param wizardRootNode the wizardRootNode to set
	 */
	public void setWizardRootNode(WizardRootNode wizardRootNode) {
		this.wizardRootNode = wizardRootNode;
	}

	/**
	 * @return the wizardNodes
	 */
	public HashMap getWizardNodes() {
		return wizardNodes;
	}

	/**
	 * @param wizardNodes the wizardNodes to set
	 */
	public void setWizardNodes(HashMap wizardNodes) {
		this.wizardNodes = wizardNodes;
	}

	/**
	 * @return the wizardViewControlers
	 */
	public HashMap getWizardViewControllers() {
		return wizardViewControllers;
	}

	/**
	 * @param wizardViewControlers the wizardViewControlers to set
	 */
	public void setWizardViewControllers(HashMap wizardViewControlers) {
		this.wizardViewControllers = wizardViewControlers;
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Properties properties) {
		// The merge order lets caller values override predefined ones; for example predefined a=1
		// and given a=2 leaves a=2.
		this.properties = new Properties();
		this.properties.putAll(this.predefinedProps);
		this.properties.putAll(properties);
	}

	/**
	 * @return the baseDirectory
	 */
	public String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * @param baseDirectory the baseDirectory to set
	 */
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param desc the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the jars
	 */
	public String getJars() {
		return jars;
	}

	/**
	 * @param jars the jars to set
	 */
	public void setJars(String jars) {
		this.jars = jars;
	}

	/**
	 * @return the startup
	 */
	public boolean isStartup() {
		return startup;
	}

	/**
	 * @param startup the startup to set
	 */
	public void setStartup(boolean startup) {
		this.startup = startup;
	}

	/**
	 * @return the supportedOs
	 */
	public String getSupportedOS() {
		return supportedOS;
	}

	/**
	 * @param supportedOS the supportedOs to set
	 */
	public void setSupportedOS(String supportedOS) {
		this.supportedOS = supportedOS;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the startsPath
	 */
	public String getStartsPath() {
		return startsPath;
	}

	/**
	 * @param startsPath the startsPath to set
	 */
	public void setStartsPath(String startsPath) {
		this.startsPath = startsPath;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the wizardPath
	 */
	public String getWizardPath() {
		return wizardPath;
	}

	/**
	 * @param wizardPath the wizardPath to set
	 */
	public void setWizardPath(String wizardPath) {
		this.wizardPath = wizardPath;
	}

	/**
	 * @return the predefinedProps
	 */
	public Properties getPredefinedProps() {
		return predefinedProps;
	}

	/**
	 * @param predefinedProps the predefinedProps to set
	 */
	public void setPredefinedProps(Properties predefinedProps) {
		// Replacing the defaults does not change properties until setProperties is called again.
		this.predefinedProps = predefinedProps;
	}

	/**
	 * @return the wizardSignatures
	 */
	public HashMap getWizardSignatures() {
		return wizardSignatures;
	}

	/**
	 * @param wizardSignatures the wizardSignatures to set
	 */
	public void setWizardSignatures(HashMap wizardSignatures) {
		this.wizardSignatures = wizardSignatures;
	}

	/**
	 * @return the dataRepository
	 */
	public DataRepository getDataRepository() {
		return dataRepository;
	}

	/**
	 * @param dataRepository the dataRepository to set
	 */
	public void setDataRepository(DataRepository dataRepository) {
		this.dataRepository = dataRepository;
	}

	/**
	 * @return the repositoryInfos
	 */
	public HashMap getRepositoryInfos() {
		return repositoryInfos;
	}

	/**
	 * @param repositoryInfos the repositoryInfos to set
	 */
	public void setRepositoryInfos(HashMap repositoryInfos) {
		// Replaces the map used by every repository method, so entries must hold
		// RepositoryInfoWrapper values.
		this.repositoryInfos = repositoryInfos;
	}

}
