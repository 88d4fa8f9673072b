package zalmerio.eye;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import omega.ui.models.tree.OTreeModel;
import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.managment.ApplicationComponentsManager;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.menu.MenuManager;
import zalmerio.eye.messaging.producers.data.GetModulesMembersProducerHandler;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.ApplicationStatusListener;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.smart.magicdir.MagicDirManager;
import zalmerio.eye.system.ZalmeRioClusterFileUpdaterTask;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * The site singleton the web application starts through. It creates and holds the server
 * management (ZalmerioManagment, whose init starts the rest), the folders and logs tree
 * (ModuleMemberManager), the metadata manager, the log name patterns, templates and application
 * components, and hands out the other managers. Logs are read from their XML files under
 * LOGS_CONF_DIR, folders from MODULES_CONF_DIR; both may sit in numbered storage directories.
 */
public class SiteManagment {

	static Logger log = Logger.getLogger(SiteManagment.class);

	public static final String MODULES_CONF_DIR = ModuleMemberManager.MODULES_CONF_DIR;
	public static final String LOGS_CONF_DIR = ModuleMemberManager.LOGS_CONF_DIR;

	public static final String ROOT_MODULE_ID = SiteAdministrator.ROOT_MODULE_ID;
	public static final String PATH_SEPARATOR = "->";

	private static volatile SiteManagment instance = null;
	private static volatile boolean initialized = false;
	private static SiteAdministrator adminInstance = null;

	/** Set by checkIfInTechnicianModeAndSet when the day's technician code file is in place. */
	protected static volatile boolean technicianMode = false;
	public static final String TECHNICIAN_CODE_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/technician.code";

	protected ZalmerioManagment zalmerioManagment;
	protected MetaDataManager metaDataMgr;
	protected ModuleMemberManager moduleMemberManager;
	protected PatternToLogManager patternsToLogManager;
	protected TemplateManager templateManager;
	protected ApplicationComponentsManager applicationComponentsManager;
	protected CloudMgr cloudMgr;
	protected ZalmeRioSystemActivityDumper systemActivityDumper;
	protected ZalmeRioClusterFileUpdaterTask clusterFileUpdaterTask;

	protected final List<ApplicationStatusListener> applicationStatusListeners = new ArrayList<ApplicationStatusListener>();
	protected final List<SiteManagementModule> siteManagementModules = new ArrayList<SiteManagementModule>();

	protected SiteManagment() {
	}

	/**
	 * The instance is published before it is initialized, so that managers built during init can
	 * ask for it again.
	 */
	public static SiteManagment getInstance() {
		if (!initialized) {
			synchronized (SiteManagment.class) {
				if (instance == null) {
					SiteManagment tmp = new SiteManagment();
					instance = tmp;
					tmp.init();
					initialized = true;
				}
			}
		}
		return instance;
	}

	public static synchronized SiteAdministrator getAdminInstance() {
		if (adminInstance == null) {
			adminInstance = new SiteAdministrator();
		}
		return adminInstance;
	}

	public static MagicDirManager getMagicDirManagerInstance() {
		return MagicDirManager.getInstance();
	}

	public static boolean isLicenseValid() {
		ZalmerioManagment xman = getInstance().getZalmerioManagment();
		return xman != null && xman.isLicenseValid();
	}

	public static boolean isTechnicianMode() {
		return technicianMode;
	}

	/**
	 * Builds the managers, then starts the server management, the site management modules and
	 * the background threads (activity dumper; the master file updater on a cluster master).
	 */
	protected void init() {
		moduleMemberManager = new ModuleMemberManager();
		metaDataMgr = new MetaDataManager();
		patternsToLogManager = new PatternToLogManager();
		templateManager = new TemplateManager();
		applicationComponentsManager = new ApplicationComponentsManager();
		cloudMgr = new CloudMgr();

		checkIfInTechnicianModeAndSet(false);

		zalmerioManagment = new ZalmerioManagment();
		zalmerioManagment.init();
		ZalmeRioSystemHealth.startSystemHealth();

		patternsToLogManager.init();

		initSiteManagementModules();

		if (!Configuration.getInstance().isAgentMode()) {
			systemActivityDumper = new ZalmeRioSystemActivityDumper();
			systemActivityDumper.setDaemon(true);
			systemActivityDumper.start();
		}

		if (Configuration.getInstance().isCluster() && Configuration.getInstance().isMaster()) {
			clusterFileUpdaterTask = new ZalmeRioClusterFileUpdaterTask();
			clusterFileUpdaterTask.setDaemon(true);
			clusterFileUpdaterTask.start();
		}
	}

	/**
	 * Creates and starts the modules named (comma separated class names) in
	 * siteManagment.modules. A module that cannot be created is logged and skipped.
	 */
	protected void initSiteManagementModules() {
		String names = Configuration.getInstance().getPropertiesManager().getProperty("siteManagment.modules",
				"zalmerio.flux.DataSyncManagementModule");
		if (names == null || names.trim().length() == 0) {
			return;
		}
		String[] classNames = names.split(",");
		for (int i = 0; i < classNames.length; i++) {
			String className = classNames[i].trim();
			if (className.length() == 0) {
				continue;
			}
			try {
				SiteManagementModule module = (SiteManagementModule) Class.forName(className).getDeclaredConstructor().newInstance();
				module.init();
				synchronized (siteManagementModules) {
					siteManagementModules.add(module);
				}
			} catch (Throwable t) {
				log.error("Failed to start site management module " + className, t);
			}
		}
	}

	/**
	 * Lets the modules tree, the metadata and the site management modules pick up configuration
	 * changed on disk.
	 */
	public void checkForChanged() {
		try {
			moduleMemberManager.getAllModules(false);
		} catch (IOException e) {
			log.error("Failed to check modules for changes", e);
		}
		try {
			if (metaDataMgr.checkForUpdate()) {
				updateMetaDataManager();
			}
		} catch (Exception e) {
			log.error("Failed to check metadata for changes", e);
		}
		List<SiteManagementModule> modules;
		synchronized (siteManagementModules) {
			modules = new ArrayList<SiteManagementModule>(siteManagementModules);
		}
		for (SiteManagementModule module : modules) {
			try {
				module.checkForChanged();
			} catch (Throwable t) {
				log.error("Failed to check site management module " + module.getName() + " for changes", t);
			}
		}
	}

	// ------------------------------------------------------------------ application status

	public void addApplicatonStatusListener(ApplicationStatusListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (applicationStatusListeners) {
			if (!applicationStatusListeners.contains(listener)) {
				applicationStatusListeners.add(listener);
			}
		}
	}

	/**
	 * Tells every listener that the application shuts down; a failing listener does not stop the
	 * others.
	 */
	public void fireApplicationShutdown() {
		List<ApplicationStatusListener> listeners;
		synchronized (applicationStatusListeners) {
			listeners = new ArrayList<ApplicationStatusListener>(applicationStatusListeners);
		}
		for (ApplicationStatusListener listener : listeners) {
			try {
				listener.shutdown();
			} catch (Throwable t) {
				log.error("Failed to shut down " + listener, t);
			}
		}
	}

	// ------------------------------------------------------------------ managers

	public ZalmerioManagment getZalmerioManagment() {
		return zalmerioManagment;
	}

	public MetaDataManager getMetaDataMgr() {
		return metaDataMgr;
	}

	/**
	 * Replaces the metadata manager with one freshly read from disk.
	 */
	public synchronized void updateMetaDataManager() {
		metaDataMgr = new MetaDataManager();
	}

	public ModuleMemberManager getModuleMemberManager() {
		return moduleMemberManager;
	}

	public PatternToLogManager getPatternsToLogMnager() {
		return patternsToLogManager;
	}

	public VerifierManager getVerifierManager() {
		return VerifierManager.getInstance();
	}

	public TemplateManager getTemplateManager() {
		return templateManager;
	}

	public CloudMgr getCloudMgr() {
		return cloudMgr;
	}

	public ApplicationComponentsManager getApplicationComponentsManager() {
		return applicationComponentsManager;
	}

	/**
	 * A wizard manager over the given base directory, or over the default one for null.
	 */
	public WizardManager getWizardManager(String baseDirectory) {
		return baseDirectory == null ? new WizardManager() : new WizardManager(baseDirectory);
	}

	public OTreeModel getMenuTreeModel(UserSecurity user) {
		return MenuManager.getInstance().getTreeMenuModel(user);
	}

	public ZalmeRioSystemActivityDumper getSystemActivityDumper() {
		return systemActivityDumper;
	}

	public ZalmeRioClusterFileUpdaterTask getClusterFileUpdaterTask() {
		return clusterFileUpdaterTask;
	}

	/**
	 * How long (milliseconds) the named thread has been running, as the activity dumper saw it;
	 * -1 when unknown.
	 */
	public long getThreadRunningTime(String threadName) {
		ZalmeRioSystemActivityDumper dumper = systemActivityDumper;
		if (dumper == null) {
			return -1;
		}
		return dumper.getThreadRunningTime(threadName);
	}

	// ------------------------------------------------------------------ modes

	/**
	 * Technician mode is on while the technician code file holds today's code (see
	 * TechnicianCodeGenerator). With deleteIfInvalid, a file with an outdated code is removed.
	 */
	public boolean checkIfInTechnicianModeAndSet(boolean deleteIfInvalid) {
		File f = new File(TECHNICIAN_CODE_FILE).getAbsoluteFile();
		boolean result = false;
		if (f.exists()) {
			try {
				String code = zalmerio.eye.util.FileUtil.getFileContent(f.getPath());
				result = code != null && code.trim().equals(TechnicianCodeGenerator.generateCode());
			} catch (IOException e) {
				log.error("Failed to read technician code file " + f, e);
			}
			if (!result && deleteIfInvalid && !f.delete()) {
				log.error("Failed to delete technician code file " + f);
			}
		}
		technicianMode = result;
		return result;
	}

	/**
	 * True when the given build type (a comma separated list) includes the build type this
	 * server runs as (site.buildType, "release" by default).
	 */
	public boolean isUsingBuildType(String buildType) {
		if (buildType == null) {
			return true;
		}
		String current = Configuration.getInstance().getPropertiesManager().getProperty("site.buildType", "release");
		String[] types = buildType.split(",");
		for (int i = 0; i < types.length; i++) {
			if (types[i].trim().equalsIgnoreCase(current)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether wizards save the members they create into the folders tree
	 * (siteManagment.saveModuleMembers, on by default).
	 */
	public boolean isSaveModuleMembers() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("siteManagment.saveModuleMembers", true);
	}

	/**
	 * A cluster node that serves the user interface only (neither master nor processor) reads
	 * the modules tree again only when asked to.
	 */
	public boolean isUiInCluster() {
		return Configuration.getInstance().isCluster() && !Configuration.getInstance().isAllowedMasterOrProcessor();
	}

	/**
	 * The nodes of the cluster: each node keeps its own folder under the shared log directory
	 * (log/&lt;machine&gt;/cluster). Null outside a cluster.
	 */
	public ZalmeRioClusterNodeInfo[] getClusterNodes() {
		if (!Configuration.getInstance().isCluster()) {
			return null;
		}
		File logDir = new File(Configuration.ZALMERIO_ROOT_PATH + "log").getAbsoluteFile();
		File[] dirs = logDir.listFiles();
		if (dirs == null) {
			return new ZalmeRioClusterNodeInfo[0];
		}
		String currentPath = System.getProperty("zalmerio.machine.name.path");
		String current = currentPath == null ? null : currentPath.replace("\\", "/").replaceAll("/+$", "");
		ArrayList<ZalmeRioClusterNodeInfo> nodes = new ArrayList<ZalmeRioClusterNodeInfo>();
		for (int i = 0; i < dirs.length; i++) {
			if (!dirs[i].isDirectory() || !new File(dirs[i], "cluster").isDirectory()) {
				continue;
			}
			String name = dirs[i].getName();
			nodes.add(new ZalmeRioClusterNodeInfo(name, dirs[i], name.equals(current)));
		}
		return nodes.toArray(new ZalmeRioClusterNodeInfo[nodes.size()]);
	}

	// ------------------------------------------------------------------ files

	public String getModuleFile(String id) {
		ModuleMember mm = null;
		try {
			mm = moduleMemberManager.getModuleMemberFromId(id);
		} catch (IOException e) {
			log.error("Failed to get member " + id, e);
		}
		return getModuleFile(id, mm != null ? mm.getStorageId() : null);
	}

	/**
	 * MODULES_CONF_DIR[storageId/]id.xml
	 */
	public String getModuleFile(String id, String storageId) {
		return getMemberFile(MODULES_CONF_DIR, id, storageId);
	}

	public String getLogBrowserManagerFile(String id) {
		return getLogBrowserManagerFile(id, false);
	}

	/**
	 * The log's file in the storage directory of its member. With createDirectory, the directory
	 * is created when missing.
	 */
	public String getLogBrowserManagerFile(String id, boolean createDirectory) {
		ModuleMember mm = null;
		try {
			mm = getModuleMember(id);
		} catch (IOException e) {
			log.error("Failed to get member " + id, e);
		}
		return getLogBrowserManagerFile(id, mm != null ? mm.getStorageId() : null, createDirectory);
	}

	/**
	 * LOGS_CONF_DIR[storageId/]id.xml. With createDirectory, the directory is created when
	 * missing.
	 */
	public String getLogBrowserManagerFile(String id, String storageId, boolean createDirectory) {
		String path = getMemberFile(LOGS_CONF_DIR, id, storageId);
		if (createDirectory && path != null) {
			File dir = new File(path).getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists() && !dir.mkdirs()) {
				log.error("Failed to create directory " + dir);
			}
		}
		return path;
	}

	protected String getMemberFile(String baseDir, String id, String storageId) {
		if (id == null) {
			return null;
		}
		if (storageId != null && storageId.length() > 0) {
			return baseDir + storageId + "/" + id + ".xml";
		}
		return baseDir + id + ".xml";
	}

	public File getLogBrowserConfigFile(String id) throws IOException {
		ModuleMember mm = getModuleMember(id);
		String path = getLogBrowserManagerFile(id, mm != null ? mm.getStorageId() : null, false);
		return path == null ? null : new File(path).getAbsoluteFile();
	}

	public File[] getAllLogsFiles() {
		return moduleMemberManager.getAllLogsFiles();
	}

	public File[] getAllLogsFiles(boolean useQuick, long lastModified) {
		return moduleMemberManager.getAllLogsFiles(null, useQuick, lastModified);
	}

	// ------------------------------------------------------------------ data browsers

	/**
	 * The log's configuration element. With fromLogManager the running log manager's element is
	 * used when there is one; otherwise (and as fallback) the element is read from the log file.
	 */
	public Element getBrowserElem(String id, boolean fromLogManager) {
		if (id == null) {
			return null;
		}
		if (fromLogManager) {
			LogManager logManager = LogsManager.getInstance().getLogManager(id);
			Element elem = logManager != null ? logManager.getLbmElement() : null;
			if (elem != null) {
				return elem;
			}
		}
		File f = null;
		try {
			f = getLogBrowserConfigFile(id);
		} catch (IOException e) {
			log.error("Failed to find the configuration file of log " + id, e);
		}
		if (f == null || !f.exists()) {
			return null;
		}
		return getBrowserElemFromFile(f);
	}

	/**
	 * The first element inside the document element of a log file.
	 */
	protected Element getBrowserElemFromFile(File f) {
		Document doc = XMLUtil.parseXML(f.getPath());
		if (doc == null || doc.getDocumentElement() == null) {
			return null;
		}
		NodeList list = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	public DataBrowsingManager getDataBrowserFromElement(Element elem) {
		return getDataBrowserFromElement(elem, new LbmRequest());
	}

	public DataBrowsingManager getDataBrowserFromElement(Element elem, boolean isInfoOnly, boolean staticDataOnly) {
		return getDataBrowserFromElement(elem, new LbmRequest(isInfoOnly, false, staticDataOnly));
	}

	/**
	 * Creates the browser named by the element's classKey and configures it from the element.
	 */
	public DataBrowsingManager getDataBrowserFromElement(Element elem, LbmRequest lbmRequest) {
		if (elem == null) {
			return null;
		}
		Object obj = Configurator.createInstance(elem);
		if (!(obj instanceof DataBrowsingManager)) {
			log.error("Not a data browser: " + elem.getAttribute(Configurator.CLASS_KEY_ATT) + " (" + elem.getAttribute(DataBrowsingManager.ID_ATT) + ")");
			return null;
		}
		DataBrowsingManager dbm = (DataBrowsingManager) obj;
		dbm.setConfiguration(elem, lbmRequest != null ? lbmRequest : new LbmRequest());
		return dbm;
	}

	public DataBrowsingManager getDataBrowserFromFile(File f) {
		return getDataBrowserFromFile(f, new LbmRequest());
	}

	protected DataBrowsingManager getDataBrowserFromFile(File f, LbmRequest lbmRequest) {
		if (f == null || !f.exists()) {
			return null;
		}
		return getDataBrowserFromElement(getBrowserElemFromFile(f), lbmRequest);
	}

	public LogBrowsingManager getLogBrowserFromFile(File f) {
		return getLogBrowserFromFile(f, new LbmRequest());
	}

	public LogBrowsingManager getLogBrowserFromFile(File f, boolean isInfoOnly, boolean staticDataOnly) {
		return getLogBrowserFromFile(f, new LbmRequest(isInfoOnly, false, staticDataOnly));
	}

	public LogBrowsingManager getLogBrowserFromFile(File f, LbmRequest lbmRequest) {
		DataBrowsingManager dbm = getDataBrowserFromFile(f, lbmRequest);
		return dbm instanceof LogBrowsingManager ? (LogBrowsingManager) dbm : null;
	}

	/**
	 * A new browser configured from the given one's configuration.
	 */
	public DataBrowsingManager copyDataBrowsingManager(DataBrowsingManager dbm) {
		if (dbm == null) {
			return null;
		}
		Document doc;
		try {
			doc = XMLUtil.buildXml();
		} catch (Exception e) {
			log.error("Failed to copy data browser " + dbm.getId(), e);
			return null;
		}
		Element elem = dbm.getConfiguration(doc);
		LbmRequest request = new LbmRequest(dbm.getId());
		request.setAllowNullId(true);
		return getDataBrowserFromElement(elem, request);
	}

	public LogBrowsingManager getLogBrowserManager(String id) throws Exception {
		LbmRequest request = LogsManager.getInstance().getLoadOfflineLbmRequest();
		request.setLbmId(id);
		return getLogBrowserManager(id, request);
	}

	public LogBrowsingManager getLogBrowserManager(String id, boolean isInfoOnly) throws Exception {
		return getLogBrowserManager(id, isInfoOnly, false);
	}

	public LogBrowsingManager getLogBrowserManager(String id, boolean isInfoOnly, boolean writeErrorToLog) throws Exception {
		return getLogBrowserManager(id, isInfoOnly, writeErrorToLog, false);
	}

	public LogBrowsingManager getLogBrowserManager(String id, boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly) throws Exception {
		return getLogBrowserManager(id, new LbmRequest(id, isInfoOnly, writeErrorToLog, staticDataOnly));
	}

	/**
	 * A request that may use the cached browser goes through the log's LogManager; otherwise
	 * (the LogManager itself loading) the browser is read from the log file.
	 */
	public LogBrowsingManager getLogBrowserManager(String id, LbmRequest lbmRequest) throws Exception {
		if (id == null || id.length() == 0) {
			return null;
		}
		if (lbmRequest == null) {
			lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
		}
		if (lbmRequest.getLbmId() == null) {
			lbmRequest.setLbmId(id);
		}
		if (lbmRequest.isUseCachedLbm()) {
			return LogsManager.getInstance().getLbm(id, lbmRequest);
		}
		if (ListenersManagerHelper.isInternalListenerLbm(id)) {
			return ListenersManager.getInstance().getInternalListenerLbm(id, lbmRequest);
		}
		File f = getLogBrowserConfigFile(id);
		if (f == null || !f.exists()) {
			if (lbmRequest.isWriteErrorToLog()) {
				log.error("No configuration file for log " + id + (f != null ? " (" + f + ")" : ""));
			}
			return null;
		}
		return getLogBrowserFromFile(f, lbmRequest);
	}

	/**
	 * All logs' browsers, as loaded for information.
	 */
	public LogBrowsingManager[] getAllLogBrowsers() throws Exception {
		ModuleMember[] logs = getAllLogBrowsersIds();
		ArrayList<LogBrowsingManager> result = new ArrayList<LogBrowsingManager>();
		for (int i = 0; i < logs.length; i++) {
			LogBrowsingManager lbm = getLogBrowserManager(logs[i].getId(), true);
			if (lbm != null) {
				result.add(lbm);
			}
		}
		return result.toArray(new LogBrowsingManager[result.size()]);
	}

	/**
	 * The ids and names of the filter collections of a log, as {id, name} rows.
	 */
	public String[][] getFiltersForLogBrowserManager(String id) throws Exception {
		LogBrowsingManager lbm = getLogBrowserManager(id);
		if (lbm == null || lbm.getFilterManager() == null) {
			return new String[0][];
		}
		FilterManager fm = lbm.getFilterManager();
		List collections = fm.getFilterCollections();
		String[][] result = new String[collections.size()][];
		for (int i = 0; i < collections.size(); i++) {
			FilterCollection fc = (FilterCollection) collections.get(i);
			result[i] = new String[] { fc.getId(), fc.getName() };
		}
		return result;
	}

	/**
	 * The display name of a log type: site.logTypeName.&lt;type&gt; when set, else the type.
	 */
	public String getLogTypeToName(String logType) {
		if (logType == null) {
			return null;
		}
		return Configuration.getInstance().getPropertiesManager().getProperty("site.logTypeName." + logType, logType);
	}

	// ------------------------------------------------------------------ folders and logs tree

	public void refreshModules() {
		moduleMemberManager.refreshModules();
	}

	public Module[] getAllModules() throws IOException {
		return moduleMemberManager.getAllModules();
	}

	public Module[] getAllModules(UserSecurity user) throws IOException {
		return getAllModules(user, false);
	}

	/**
	 * The modules the user may see (all for a null user).
	 */
	public Module[] getAllModules(UserSecurity user, boolean force) throws IOException {
		Module[] all = moduleMemberManager.getAllModules(force);
		if (all == null || user == null) {
			return all;
		}
		ArrayList<Module> result = new ArrayList<Module>();
		for (int i = 0; i < all.length; i++) {
			if (user.isModuleMemberVisible(all[i])) {
				result.add(all[i]);
			}
		}
		return result.toArray(new Module[result.size()]);
	}

	public Module[] getAllModules(UserContext userContext, boolean force) throws IOException {
		Module[] all = moduleMemberManager.getAllModules(force);
		if (all == null || userContext == null) {
			return all;
		}
		ArrayList<Module> result = new ArrayList<Module>();
		for (int i = 0; i < all.length; i++) {
			if (userContext.isModuleMemberVisible(all[i])) {
				result.add(all[i]);
			}
		}
		return result.toArray(new Module[result.size()]);
	}

	public Module getModuleFromId(String id) throws IOException {
		return moduleMemberManager.getModuleFromId(id);
	}

	/**
	 * With checkForChanged the tree is first read again from disk.
	 */
	public Module getModuleFromId(String id, boolean checkForChanged, boolean force) throws IOException {
		if (checkForChanged) {
			moduleMemberManager.updatedModuleList(false);
		}
		return moduleMemberManager.getModuleFromId(id, force);
	}

	public ModuleMember getModuleMember(String id) throws IOException {
		return getModuleMember(id, false);
	}

	public ModuleMember getModuleMember(String id, boolean force) throws IOException {
		if (id == null) {
			return null;
		}
		if (ListenersManagerHelper.isInternalListenerLbm(id)) {
			return ListenersManager.getInstance().getListenerModuleMember(id);
		}
		if (force) {
			moduleMemberManager.quickUpdatedModuleList(true);
		} else if (moduleMemberManager.allModules == null) {
			moduleMemberManager.getAllModules(false);
		}
		return moduleMemberManager.getModuleMemberFromId(id);
	}

	public Module getParentModule(String id) throws IOException {
		return getParentModule(id, false);
	}

	public Module getParentModule(String id, boolean force) throws IOException {
		if (moduleMemberManager.allModules == null) {
			moduleMemberManager.getAllModules(false);
		}
		return moduleMemberManager.getParent(id, force);
	}

	/**
	 * The first member (folder or log) with the given name.
	 */
	public ModuleMember getModuleMemberByName(String name) throws IOException {
		if (name == null) {
			return null;
		}
		Module[] modules = getAllModules();
		for (int i = 0; modules != null && i < modules.length; i++) {
			if (name.equals(modules[i].getName())) {
				return modules[i];
			}
			ModuleMember mm = modules[i].getMemberByName(name);
			if (mm != null) {
				return mm;
			}
		}
		return null;
	}

	/**
	 * The modules that have no parent.
	 */
	public Module[] getRoots() {
		Module[] modules = null;
		try {
			modules = getAllModules();
		} catch (IOException e) {
			log.error("Failed to get modules", e);
		}
		ArrayList<Module> roots = new ArrayList<Module>();
		for (int i = 0; modules != null && i < modules.length; i++) {
			if (moduleMemberManager.childIdToParentId.get(modules[i].getId()) == null) {
				roots.add(modules[i]);
			}
		}
		return roots.toArray(new Module[roots.size()]);
	}

	public HashSet getRootsIds() {
		HashSet result = new HashSet();
		Module[] roots = getRoots();
		for (int i = 0; i < roots.length; i++) {
			result.add(roots[i].getId());
		}
		return result;
	}

	/**
	 * The member at a path of names separated by "->" that starts at a root ("Root->A->B"),
	 * looked up among the members the user may see. Null when a step is not found.
	 */
	public ModuleMember getPathMember(UserContext userContext, String path) throws IOException {
		if (path == null) {
			return null;
		}
		String[] names = ZalmerioUtil.split(path, PATH_SEPARATOR);
		Module[] roots = getRoots();
		ModuleMember current = null;
		for (int i = 0; i < roots.length && current == null; i++) {
			if (names[0].trim().equalsIgnoreCase(roots[i].getName()) || names[0].trim().equals(roots[i].getId())) {
				current = roots[i];
			}
		}
		for (int i = 1; current != null && i < names.length; i++) {
			if (!(current instanceof Module)) {
				return null;
			}
			Module mod = getModuleFromId(current.getId());
			if (mod == null) {
				return null;
			}
			String name = names[i].trim();
			ModuleMember next = null;
			List members = mod.getModuleMembers(userContext);
			for (int j = 0; members != null && j < members.size() && next == null; j++) {
				ModuleMember mm = (ModuleMember) members.get(j);
				if (name.equals(mm.getName())) {
					next = mm;
				}
			}
			if (next != null && "Module".equals(next.getType())) {
				Module nextMod = getModuleFromId(next.getId());
				if (nextMod != null) {
					next = nextMod;
				}
			}
			current = next;
		}
		return current;
	}

	/**
	 * Walks up from the module while the parent holds this module as its only member.
	 */
	public Module getParentWithThisChildOnly(Module module) throws IOException {
		Module current = module;
		while (current != null) {
			Module parent = getParentModule(current.getId());
			if (parent == null || parent.getModuleMembers() == null || parent.getModuleMembers().size() != 1) {
				return current;
			}
			current = parent;
		}
		return current;
	}

	/**
	 * The id of the deepest module that holds all the given members, null when there is none.
	 */
	public String getCommonParentModule(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return null;
		}
		try {
			return getCommonParentModule0(ids);
		} catch (IOException e) {
			log.error("Failed to find the common folder of " + ids, e);
			return null;
		}
	}

	protected String getCommonParentModule0(List<String> ids) throws IOException {
		List<String> common = null;
		for (String id : ids) {
			List<String> ancestors = new ArrayList<String>();
			Module parent = getParentModule(id);
			while (parent != null) {
				ancestors.add(0, parent.getId());
				parent = getParentModule(parent.getId());
			}
			if (common == null) {
				common = ancestors;
			} else {
				int n = 0;
				while (n < common.size() && n < ancestors.size() && common.get(n).equals(ancestors.get(n))) {
					n++;
				}
				common = new ArrayList<String>(common.subList(0, n));
			}
			if (common.isEmpty()) {
				return null;
			}
		}
		return common.get(common.size() - 1);
	}

	/**
	 * For each log, puts into logsToModules the id of the child of the given top module under
	 * which the log stands (the log's own id when it stands directly in the top module). Logs
	 * outside the top module, or not visible to the user, are left out. With an application node
	 * id only logs under that node are considered.
	 */
	public void updateLogsTopParents(List logIds, String topModuleId, HashMap logsToModules, String applicationNodeId, UserContext userContext) {
		if (logIds == null || logsToModules == null || topModuleId == null) {
			return;
		}
		for (int i = 0; i < logIds.size(); i++) {
			String logId = (String) logIds.get(i);
			try {
				updateLogTopParent(logId, topModuleId, logsToModules, applicationNodeId, userContext);
			} catch (IOException e) {
				log.error("Failed to find the top folder of log " + logId, e);
			}
		}
	}

	protected void updateLogTopParent(String logId, String topModuleId, HashMap logsToModules, String applicationNodeId, UserContext userContext) throws IOException {
		if (userContext != null) {
			ModuleMember mm = getModuleMember(logId);
			if (mm == null || !userContext.isModuleMemberVisible(mm)) {
				return;
			}
		}
		String child = logId;
		boolean underApplication = applicationNodeId == null;
		Module parent = getParentModule(logId);
		while (parent != null && !parent.getId().equals(topModuleId)) {
			if (parent.getId().equals(applicationNodeId)) {
				underApplication = true;
			}
			child = parent.getId();
			parent = getParentModule(parent.getId());
		}
		if (parent != null && underApplication) {
			logsToModules.put(logId, child);
		}
	}

	/**
	 * The log ids under a member: the member itself for a log, its deep logs for a folder, the
	 * logs tagged with an application (metadata) for other types.
	 */
	public HashSet getLogIds(String type, String id, UserContext userContext) {
		if (type == null || id == null) {
			return null;
		}
		HashSet result = new HashSet();
		if (type.equals(SiteAdministrator.TYPE_LOG)) {
			result.add(id);
		} else if (type.equals(SiteAdministrator.TYPE_MODULE)) {
			Module mod = null;
			try {
				mod = getModuleFromId(id);
			} catch (IOException e) {
				log.error("Failed to get folder " + id, e);
			}
			if (mod == null) {
				return null;
			}
			result.addAll(mod.getAllChildren(userContext, true));
		} else {
			String[] ids = metaDataMgr.getXplgObjectIdsByMetaDataAndType(id, MetaDataManager.LOG_TYPE);
			for (int i = 0; ids != null && i < ids.length; i++) {
				result.add(ids[i]);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ logs lists

	public ModuleMember[] getAllLogBrowsersIds() throws IOException {
		return getAllLogBrowsersIds(null, false, false);
	}

	public ModuleMember[] getAllLogBrowsersIds(boolean force) throws IOException {
		return getAllLogBrowsersIds(null, force, false);
	}

	public ModuleMember[] getAllLogBrowsersIds(UserContext userContext, boolean force) throws IOException {
		return getAllLogBrowsersIds(userContext, force, false);
	}

	/**
	 * The log members of the tree (those the user may see when a context is given). With
	 * onlyEditable, only logs the user may edit.
	 */
	public ModuleMember[] getAllLogBrowsersIds(UserContext userContext, boolean force, boolean onlyEditable) throws IOException {
		moduleMemberManager.getAllModules(force);
		ArrayList<ModuleMember> result = new ArrayList<ModuleMember>();
		Collection members;
		synchronized (moduleMemberManager) {
			members = new ArrayList(moduleMemberManager.moduleMemberIdToModuleMember.values());
		}
		for (Iterator it = members.iterator(); it.hasNext();) {
			ModuleMember mm = (ModuleMember) it.next();
			if (!SiteAdministrator.TYPE_LOG.equals(mm.getType())) {
				continue;
			}
			if (userContext != null) {
				if (!userContext.isModuleMemberVisible(mm)) {
					continue;
				}
				if (onlyEditable && !userContext.isModuleMemberEditable(mm)) {
					continue;
				}
			}
			result.add(mm);
		}
		return result.toArray(new ModuleMember[result.size()]);
	}

	public ModuleMember[] getAllLogBrowsersIdsByContext(UserContext userContext, boolean force) throws IOException {
		return getAllLogBrowsersIds(userContext, force, false);
	}

	public Set getAllLogBrowsersIdsSet(UserContext userContext, boolean force) throws IOException {
		ModuleMember[] logs = getAllLogBrowsersIds(userContext, force, false);
		Set result = new LinkedHashSet();
		for (int i = 0; i < logs.length; i++) {
			result.add(logs[i].getId());
		}
		return result;
	}

	// ------------------------------------------------------------------ permissions and metadata

	public boolean isModuleMembersPermissionsUsed() {
		return moduleMemberManager.isPermissionsUsed();
	}

	/**
	 * Permissions matter for a user who is not an administrator.
	 */
	public boolean isModuleMembersPermissionsUsed(UserContext userContext) {
		return userContext != null && !userContext.isAdmin() && isModuleMembersPermissionsUsed();
	}

	public ModuleMemberPermissions getModuleMemberPermissions(ModuleMember member) throws IOException {
		if (member == null) {
			return null;
		}
		ModuleMemberPermissions result = member.getPermissions();
		if (result == null || result.isEmpty()) {
			result = getModuleMemberPermissions(member.getId());
		}
		return result;
	}

	public ModuleMemberPermissions getModuleMemberPermissions(String id) throws IOException {
		return getModuleMemberPermissions(id, null, false);
	}

	/**
	 * The permissions of the member, or of its nearest ancestor that has some. With
	 * useCache, results are read from and put into the given map by member id.
	 */
	public ModuleMemberPermissions getModuleMemberPermissions(String id, HashMap cache, boolean useCache) throws IOException {
		if (id == null) {
			return null;
		}
		if (useCache && cache != null && cache.get(id) != null) {
			return (ModuleMemberPermissions) cache.get(id);
		}
		ModuleMemberPermissions result = null;
		ModuleMember mm = getModuleMember(id);
		if (mm != null) {
			result = mm.getPermissions();
		}
		if (result == null || result.isEmpty()) {
			Module parent = getParentModule(id);
			result = parent != null ? getModuleMemberPermissions(parent.getId(), cache, useCache) : result;
		}
		if (useCache && cache != null && result != null) {
			cache.put(id, result);
		}
		return result;
	}

	/**
	 * A node of the given type: verifiers through the verifier manager, anything else (folders,
	 * logs, or no type) in the folders tree.
	 */
	public ZalmerioNode getZalmerioNode(String id, String type) throws IOException {
		if (id == null) {
			return null;
		}
		if (type != null && type.toLowerCase().indexOf(MetaDataManager.VERIFIER_TYPE.toLowerCase()) >= 0) {
			return getVerifierManager().getVerfierFromId(id);
		}
		Module mod = getModuleFromId(id);
		if (mod != null) {
			return mod;
		}
		ZalmerioNode node = getModuleMember(id);
		if (node == null && type == null) {
			node = getVerifierManager().getVerfierFromId(id);
		}
		return node;
	}

	public ModuleMemberPermissions getZalmerioNodePermissions(ZalmerioNode node) throws Exception {
		if (node == null) {
			return null;
		}
		if (node instanceof Verifier) {
			return getVerifierManager().getVerifierPermissions(node.getId());
		}
		if (node instanceof ModuleMember) {
			return getModuleMemberPermissions((ModuleMember) node);
		}
		return node.getPermissions();
	}

	public HashSet getModuleMemberMetaData(String id, boolean searchInAncestors) throws IOException {
		return getModuleMemberMetaData(id, searchInAncestors, true);
	}

	/**
	 * The metadata of a folder or log; with searchInAncestors, of its nearest ancestor that has
	 * some.
	 */
	public HashSet getModuleMemberMetaData(String id, boolean searchInAncestors, boolean includeSourceQuery) throws IOException {
		String currentId = id;
		while (currentId != null) {
			ModuleMember mm = getModuleMember(currentId);
			String type = mm != null && mm.getType() != null && mm.getType().length() > 0 ? mm.getType() : MetaDataManager.LOG_TYPE;
			HashSet result = metaDataMgr.getMetaDatasByXplgObject(type, currentId, false, false, includeSourceQuery);
			if (result != null && !result.isEmpty() || !searchInAncestors) {
				return result;
			}
			Module parent = getParentModule(currentId);
			currentId = parent != null ? parent.getId() : null;
		}
		return null;
	}

	// ------------------------------------------------------------------ remote nodes

	/**
	 * The folders of a remote node (module id to module), fetched from the node; null when the
	 * node is unknown or disabled.
	 */
	public HashMap getRemoteModulesFromNodeId(String nodeId) throws Exception {
		XplgNode node = getCloudMgr().getNodeById(nodeId);
		if (node == null || !node.isEnabled()) {
			return null;
		}
		GetModulesMembersProducerHandler handler = new GetModulesMembersProducerHandler();
		ZalmeRioClientCommunication comm = node.createZalmeRioClientCommunication();
		comm.connect();
		try {
			ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
		} finally {
			comm.close();
		}
		return handler.getModules();
	}
}
