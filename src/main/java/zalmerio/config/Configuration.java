package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.CronExpression;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.util.FileWatcher;

/**
 * The program's settings: the paths it works under, the main configuration file
 * (conf/general/configuration.xml under the root path, holding the properties, class resources,
 * UI, mail, SNMP, FTP, DB, colors, security and data upgrade sections), the layered properties,
 * the local init properties (zalmerioInit.prop), and the node's role in a cluster.
 * <p>
 * Paths:
 * <ul>
 * <li>ZALMERIO_LOCAL_ROOT - the installation of this node: the web application directory when
 * deployed as a WAR, otherwise the working directory.</li>
 * <li>ZALMERIO_SITE_ROOT - the web application directory (before WEB-INF of these classes),
 * otherwise the root path.</li>
 * <li>ZALMERIO_ROOT_PATH - the configuration and data root: the system property
 * zalmerio.home.root.path (set by the launcher or zalmerioInit.prop), otherwise the local
 * root. It differs from the local root when the configuration is external, and is shared by the
 * nodes of a cluster.</li>
 * </ul>
 * Every directory path ends with "/".
 */
public class Configuration {

	static Logger log = Logger.getLogger(Configuration.class);

	public static final String INIT_PROP_FILE_NAME = "zalmerioInit.prop";
	public static final String CONFIGURATION_FILE = "conf/general/configuration.xml";
	public static final String DEFAULT_PROPERTIES_FILE = "conf/general/zalmerio.properties";
	public static final String INFO_PROPERTIES_FILE = "conf/ui/strings/info.properties";
	public static final String CONFIGURATION_TAG = "Configuration";
	public static final String SECURITY_CONFIG_CLASS_ATT = SecurityConfigurator.CLASS_ATT;

	public static final String ROOT_PATH_PROPERTY = "zalmerio.home.root.path";
	public static final String MIGRATION_PATH_PROPERTY = "zalmerio.migration.path";
	public static final String MIGRATION_MIGRATE_DATA_PROPERTY = "zalmerio.migration.migrateData";
	public static final String MIGRATION_STATUS_PROPERTY = "zalmerio.migration.status";
	public static final String AGENT_MODE_PROPERTY = "zalmerio.agentMode";
	public static final String DASHBOARDS_UPGRADE_STATUS_PROPERTY = "zalmerio.dashboards.upgradeStatus";
	public static final String UID_PROPERTY = "zalmerio.uid";

	public static final String CLUSTER_NODE_FILE_SUFFIX = ".zalmerioNode";
	public static final String CLUSTER_MASTER_FILE_SUFFIX = ".masterNode";

	public static final String DEFAULT_RECYCLE_CRON_EXPRESSION = "0 0 4 ? * SUN";
	public static final String DEFAULT_SERVICE_NAME = "ZalmeRio";

	// ---- paths ----
	public static String ZALMERIO_LOCAL_ROOT;
	public static String ZALMERIO_SITE_ROOT;
	public static String ZALMERIO_ROOT_PATH;
	public static String ZALMERIO_CONF_PATH;
	public static String ZALMERIO_TEMP_PATH;
	public static String ZALMERIO_DATA_ROOT_PATH;
	public static String ZALMERIO_COMPUTATION_PATH;
	public static String ZALMERIO_INDEXING_PATH;
	public static String LOG_COLLECTION_ROOT_PATH;
	public static String LOG_COLLECTION_INFOS_DIR;
	public static String ZALMERIO_SITE_HTTP_PATH;
	public static String ZALMERIO_SKIN;

	// ---- init properties (zalmerioInit.prop) ----
	public static String MIGRATION_PATH;
	public static boolean MIGRATION_MIGRATE_DATA;
	public static int MIGRATION_STATUS;
	public static int DASHBOARDS_UPGARDE_STATUS;

	// ---- product type ----
	public static String zalmerioType = "Server";
	public static String zalmerioTypeVersion;

	// ---- shared objects ----
	public static final ExecutorService generalCacheThreadPool = Executors.newCachedThreadPool(new NamedThreadFactory("ZalmeRioGeneralCache"));
	public static final ExecutorService admimistrationCacheThreadPool = Executors.newCachedThreadPool(new NamedThreadFactory("ZalmeRioAdministrationCache"));

	public static PropertyManager propertiesManager = new PropertyManager();
	public static DbConfig dbConfig = new DbConfig();

	private static final boolean WAR;
	private static Properties infoProperties = null;
	private static String uid = null;
	private static String machineName = null;
	private static final Object initPropLock = new Object();

	private static Configuration instance = null;

	static {
		// the standalone launcher always sets the root path property; a container deployment
		// does not
		WAR = System.getProperty(ROOT_PATH_PROPERTY) == null;

		String webAppRoot = findWebApplicationRoot();
		String workingDir = toDirectoryPath(new File("").getAbsolutePath());
		ZALMERIO_LOCAL_ROOT = (WAR && webAppRoot != null) ? webAppRoot : workingDir;

		Properties initProp = loadZalmeRioInitProp();
		String rootPath = System.getProperty(ROOT_PATH_PROPERTY);
		if (rootPath == null || rootPath.trim().length() == 0) {
			rootPath = initProp.getProperty(ROOT_PATH_PROPERTY);
		}
		if (rootPath == null || rootPath.trim().length() == 0) {
			rootPath = ZALMERIO_LOCAL_ROOT;
		}
		setRootPaths(toDirectoryPath(new File(rootPath.trim()).getAbsolutePath()));
		// the launcher's class path holds the classes outside the application: its folder is then the root path
		ZALMERIO_SITE_ROOT = webAppRoot != null ? webAppRoot : ZALMERIO_ROOT_PATH;

		ZALMERIO_SITE_HTTP_PATH = System.getProperty("zalmerio.site.http.path", "/logeye/");
		ZALMERIO_SKIN = System.getProperty("zalmerio.skin");

		MIGRATION_PATH = initProp.getProperty(MIGRATION_PATH_PROPERTY);
		MIGRATION_MIGRATE_DATA = "true".equalsIgnoreCase(initProp.getProperty(MIGRATION_MIGRATE_DATA_PROPERTY));
		MIGRATION_STATUS = parseInt(initProp.getProperty(MIGRATION_STATUS_PROPERTY), -1);
		DASHBOARDS_UPGARDE_STATUS = parseInt(initProp.getProperty(DASHBOARDS_UPGRADE_STATUS_PROPERTY), -1);

		zalmerioTypeVersion = getVersion();
	}

	// ---- instance state ----
	protected ClassResourceManager classResourceManager = new ClassResourceManager();
	protected UIResourceManager uiResourceManager = new UIResourceManager();
	protected MailConfig mailConfig = new MailConfig();
	protected SNMPConfig snmpConfig = new SNMPConfig();
	protected FtpConfig ftpConfig = new FtpConfig();
	protected DefaultColorConfig defColorMgr = new DefaultColorConfig();
	protected SecurityConfigurator securityConfigurator = null;
	protected DataUpgradeModel dataUpgradeModel = null;

	protected File configurationFile;
	protected FileWatcher configurationFileWatcher;
	protected boolean configurationValid = false;

	protected int agentMode;
	protected String baseURL = null;
	protected final long startedTime = System.currentTimeMillis();

	protected boolean master;
	protected String masterName = null;

	protected Configuration() {
		configurationFile = new File(ZALMERIO_ROOT_PATH + CONFIGURATION_FILE).getAbsoluteFile();
		configurationFileWatcher = new FileWatcher(configurationFile);
		agentMode = parseInt(getZalmeRioInitPropValue(AGENT_MODE_PROPERTY), 0);
	}

	/**
	 * The one Configuration. It is stored before loading, so code that the loading runs and that
	 * asks for it again gets the same (partly loaded) object instead of recursing.
	 */
	public static synchronized Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
			instance.loadConfiguration();
		}
		return instance;
	}

	// ========================================================
	// paths
	// ========================================================

	private static void setRootPaths(String rootPath) {
		ZALMERIO_ROOT_PATH = rootPath;
		ZALMERIO_CONF_PATH = ZALMERIO_ROOT_PATH + "conf/";
		ZALMERIO_TEMP_PATH = ZALMERIO_ROOT_PATH + "temp/";
		ZALMERIO_DATA_ROOT_PATH = ZALMERIO_ROOT_PATH + "data/";
		ZALMERIO_COMPUTATION_PATH = ZALMERIO_DATA_ROOT_PATH + "computation/";
		ZALMERIO_INDEXING_PATH = ZALMERIO_DATA_ROOT_PATH + "index/";
		LOG_COLLECTION_ROOT_PATH = ZALMERIO_ROOT_PATH + "collection/";
		LOG_COLLECTION_INFOS_DIR = LOG_COLLECTION_ROOT_PATH + "infos/";
		// read by code that resolves ${zalmerio.root.path}
		System.setProperty("zalmerio.root.path", ZALMERIO_ROOT_PATH);
	}

	/**
	 * The directory holding WEB-INF when these classes are loaded from a web application, else
	 * null.
	 */
	private static String findWebApplicationRoot() {
		try {
			URL url = Configuration.class.getResource("Configuration.class");
			if (url == null) {
				return null;
			}
			String path = url.getPath();
			if (path.startsWith("file:")) {
				path = path.substring("file:".length());
			}
			path = URLDecoder.decode(path, "UTF-8");
			int index = path.indexOf("/WEB-INF/");
			if (index < 0) {
				return null;
			}
			File dir = new File(path.substring(0, index));
			if (!dir.isDirectory()) {
				return null;
			}
			return toDirectoryPath(dir.getAbsolutePath());
		} catch (Exception e) {
			log.error("Failed to locate the web application directory", e);
		}
		return null;
	}

	private static String toDirectoryPath(String path) {
		path = path.replace('\\', '/');
		return path.endsWith("/") ? path : path + "/";
	}

	private static int parseInt(String value, int defaultValue) {
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				log.error("Not a number: " + value);
			}
		}
		return defaultValue;
	}

	public static boolean isWar() {
		return WAR;
	}

	/**
	 * True when the configuration root is not the local installation.
	 */
	public static boolean isExternalConf() {
		return !new File(ZALMERIO_ROOT_PATH).getAbsoluteFile().equals(new File(ZALMERIO_LOCAL_ROOT).getAbsoluteFile());
	}

	/**
	 * True when the directory already holds a configuration (conf/general).
	 */
	public static boolean isConfExists(String dirPath) {
		if (dirPath == null) {
			return false;
		}
		return new File(dirPath, "conf/general").isDirectory();
	}

	/**
	 * Creates each missing directory; a failure is logged.
	 */
	public static void verifyAndCreateDirectories(String[] paths) {
		if (paths == null) {
			return;
		}
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] == null) {
				continue;
			}
			File dir = new File(paths[i]);
			if (!dir.exists() && !dir.mkdirs()) {
				log.error("Failed to create directory " + dir.getAbsolutePath());
			}
		}
	}

	/**
	 * Extracts from the WAR the entries under each of the included paths into targetDir,
	 * skipping the entries under any excluded path.
	 */
	public static void extractWarToLocation(File targetDir, File warFile, String[] includes, String[] excludes) throws IOException {
		ZipFile zip = new ZipFile(warFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (!isUnder(name, includes, true) || isUnder(name, excludes, false)) {
					continue;
				}
				File target = new File(targetDir, name);
				if (!target.getCanonicalPath().startsWith(targetDir.getCanonicalPath())) {
					log.error("Skipping war entry outside the target directory: " + name);
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					try {
						in.close();
					} catch (Exception e) {
					}
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	private static boolean isUnder(String entryName, String[] paths, boolean emptyMeansAll) {
		if (paths == null || paths.length == 0) {
			return emptyMeansAll;
		}
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			if (path == null) {
				continue;
			}
			String dir = path.endsWith("/") ? path : path + "/";
			if (entryName.equals(path) || entryName.startsWith(dir)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Configures log4j from the file named by the property logserver.log4j.properties.path
	 * (relative to the root path), conf/log4j.properties by default.
	 */
	public static void configureLog4J() {
		String path = propertiesManager.getProperty(PropertiesList.LOG4J_PROP_PATH, "conf/log4j.properties");
		File f = new File(path);
		if (!f.isAbsolute()) {
			f = new File(ZALMERIO_ROOT_PATH, path);
		}
		if (f.exists()) {
			PropertyConfigurator.configure(f.getAbsolutePath());
		} else {
			log.warn("log4j configuration file not found: " + f.getAbsolutePath());
		}
	}

	// ========================================================
	// version
	// ========================================================

	/**
	 * info.properties of the installation (conf/ui/strings), else the one on the class path.
	 */
	private static synchronized Properties getInfoProperties() {
		if (infoProperties == null) {
			Properties prop = new Properties();
			InputStream in = null;
			try {
				File f = new File(ZALMERIO_LOCAL_ROOT + INFO_PROPERTIES_FILE);
				if (f.exists()) {
					in = new FileInputStream(f);
				} else {
					in = Configuration.class.getClassLoader().getResourceAsStream("info.properties");
				}
				if (in != null) {
					prop.load(in);
				}
			} catch (Exception e) {
				log.error("Failed to read info.properties", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
			infoProperties = prop;
		}
		return infoProperties;
	}

	/**
	 * The product version: "version" of info.properties, else the version in the jar's manifest.
	 */
	public static String getVersion() {
		String version = getInfoProperties().getProperty("version");
		if (version == null || version.trim().length() == 0) {
			Package p = Configuration.class.getPackage();
			version = p == null ? null : p.getImplementationVersion();
		}
		return version == null ? null : version.trim();
	}

	/**
	 * The build number: "build" of info.properties.
	 */
	public static String getInnerBuildNumber() {
		String build = getInfoProperties().getProperty("build");
		return build == null ? null : build.trim();
	}

	public String getBuildNumber() {
		return getInnerBuildNumber();
	}

	/**
	 * The newest version known to be available, as recorded in the property
	 * zalmerio.availableVersion; null when none is recorded.
	 */
	public String getAvailableVersion() {
		return getPropertiesManager().getProperty("zalmerio.availableVersion");
	}

	/**
	 * Whether the given version (such as "7.5" or "7.5.1234") is newer than the running version
	 * and build. Parts are compared as numbers, a part that is not a number as text; missing parts
	 * count as zero.
	 */
	public boolean isNewerVersion(String version) {
		if (version == null || version.trim().length() == 0) {
			return false;
		}
		String current = zalmerioTypeVersion == null ? "" : zalmerioTypeVersion;
		String build = getInnerBuildNumber();
		if (build != null && build.length() > 0) {
			current = current + "." + build;
		}
		String[] newParts = version.trim().split("\\.");
		String[] currentParts = current.split("\\.");
		int length = Math.max(newParts.length, currentParts.length);
		for (int i = 0; i < length; i++) {
			String a = i < newParts.length ? newParts[i].trim() : "0";
			String b = i < currentParts.length ? currentParts[i].trim() : "0";
			int result;
			try {
				result = Long.compare(Long.parseLong(a.length() == 0 ? "0" : a), Long.parseLong(b.length() == 0 ? "0" : b));
			} catch (NumberFormatException e) {
				result = a.compareTo(b);
			}
			if (result != 0) {
				return result > 0;
			}
		}
		return false;
	}

	public static void setZalmerioType(String type, String version) {
		zalmerioType = type;
		zalmerioTypeVersion = version;
	}

	public static String getZalmerioType() {
		return zalmerioType;
	}

	public static String getZalmerioTypeVersion() {
		return zalmerioTypeVersion;
	}

	// ========================================================
	// init properties (zalmerioInit.prop of the local installation)
	// ========================================================

	private static File getInitPropFile() {
		return new File(ZALMERIO_LOCAL_ROOT, INIT_PROP_FILE_NAME);
	}

	private static Properties loadZalmeRioInitProp() {
		Properties prop = new Properties();
		File f = getInitPropFile();
		if (f.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				prop.load(in);
			} catch (Exception e) {
				log.error("Failed to read " + f.getAbsolutePath(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return prop;
	}

	private static void storeZalmeRioInitProp(Properties prop) throws IOException {
		FileOutputStream out = new FileOutputStream(getInitPropFile());
		try {
			prop.store(out, "ZalmeRio init properties");
		} finally {
			out.close();
		}
	}

	public static String getZalmeRioInitPropValue(String key) {
		synchronized (initPropLock) {
			return loadZalmeRioInitProp().getProperty(key);
		}
	}

	/**
	 * Writes the root path (removed when null or empty) and the migration values to
	 * zalmerioInit.prop, keeping its other entries, and updates the migration fields.
	 */
	public void saveZalmeRioInitProp(String rootPath, String migrationPath, boolean migrateData, int migrationStatus) throws IOException {
		saveZalmeRioInitProp(rootPath, migrationPath, migrateData, migrationStatus, getAgentMode());
	}

	public void saveZalmeRioInitProp(String rootPath, String migrationPath, boolean migrateData, int migrationStatus, int agentMode) throws IOException {
		synchronized (initPropLock) {
			Properties prop = loadZalmeRioInitProp();
			setOrRemove(prop, ROOT_PATH_PROPERTY, rootPath);
			setOrRemove(prop, MIGRATION_PATH_PROPERTY, migrationPath);
			prop.setProperty(MIGRATION_MIGRATE_DATA_PROPERTY, String.valueOf(migrateData));
			prop.setProperty(MIGRATION_STATUS_PROPERTY, String.valueOf(migrationStatus));
			prop.setProperty(AGENT_MODE_PROPERTY, String.valueOf(agentMode));
			storeZalmeRioInitProp(prop);
			MIGRATION_PATH = migrationPath;
			MIGRATION_MIGRATE_DATA = migrateData;
			MIGRATION_STATUS = migrationStatus;
		}
	}

	private static void setOrRemove(Properties prop, String key, String value) {
		if (value == null || value.trim().length() == 0) {
			prop.remove(key);
		} else {
			prop.setProperty(key, value);
		}
	}

	/**
	 * Removes the key from zalmerioInit.prop; the file is written only when save is true.
	 */
	public void removeZalmerioInitPropValue(String key, boolean save) {
		synchronized (initPropLock) {
			Properties prop = loadZalmeRioInitProp();
			if (prop.remove(key) != null && save) {
				try {
					storeZalmeRioInitProp(prop);
				} catch (IOException e) {
					log.error("Failed to remove " + key + " from " + getInitPropFile().getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * True while a migration from an earlier installation is set up.
	 */
	public static boolean isMigrating() {
		return MIGRATION_PATH != null && MIGRATION_PATH.trim().length() > 0;
	}

	// ========================================================
	// main configuration file
	// ========================================================

	/**
	 * Loads the properties first (so the sections can read them), then the sections of the main
	 * configuration file. A section that fails is logged and the others still load; the
	 * configuration is valid when the file was read.
	 */
	public synchronized void loadConfiguration() {
		Element root = null;
		try {
			if (configurationFile.exists()) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configurationFile);
				root = doc.getDocumentElement();
			} else {
				log.error("Configuration file not found: " + configurationFile.getAbsolutePath());
			}
		} catch (Exception e) {
			log.error("Failed to read configuration file " + configurationFile.getAbsolutePath(), e);
		}
		configurationFileWatcher.updateLastChanged();

		// properties
		try {
			if (root != null && root.getElementsByTagName(propertiesManager.PROPERTIES_TAG).getLength() > 0) {
				propertiesManager.setConfiguration(root);
			} else {
				propertiesManager.setConfiguration(DEFAULT_PROPERTIES_FILE);
			}
		} catch (Exception e) {
			log.error("Failed to load properties", e);
		}
		if (isCluster()) {
			System.setProperty("zalmerio.machine.name.path", getMachineNameUid() + "/");
		} else {
			System.setProperty("zalmerio.machine.name.path", "");
		}

		if (root == null) {
			configurationValid = false;
			return;
		}

		// data upgrade, before the sections are read
		Element upgradeElem = getFirstElement(root, DataUpgradeModel.DAT_UPGRADE_TAG);
		if (upgradeElem != null) {
			Object upgrade = ClassResourceManager.createObject(upgradeElem.getAttribute(DataUpgradeModel.CLASS_ATT));
			if (upgrade instanceof DataUpgradeModel) {
				dataUpgradeModel = (DataUpgradeModel) upgrade;
				try {
					dataUpgradeModel.upgradeBasicConfiguration(root);
				} catch (Exception e) {
					log.error("Failed to upgrade the basic configuration", e);
				}
			}
		}

		try {
			classResourceManager.setConfiguration(root);
		} catch (Exception e) {
			log.error("Failed to load class resources", e);
		}
		uiResourceManager.setConfiguration(root);
		loadSection(mailConfig, root);
		loadSection(snmpConfig, root);
		loadSection(ftpConfig, root);
		if (root.getElementsByTagName(dbConfig.DB_CONF_TAG).getLength() > 0) {
			loadSection(dbConfig, root);
		}
		if (root.getElementsByTagName(DefaultColorConfig.DEF_COLORS_TAG).getLength() > 0) {
			loadSection(defColorMgr, root);
		}

		Element securityElem = getFirstElement(root, SecurityConfigurator.SECURITY_CONFIG_TAG);
		if (securityElem != null) {
			Object security = ClassResourceManager.createObject(securityElem.getAttribute(SECURITY_CONFIG_CLASS_ATT));
			if (security instanceof SecurityConfigurator) {
				try {
					((SecurityConfigurator) security).setConfiguration(securityElem);
				} catch (Exception e) {
					log.error("Failed to load the security configuration", e);
				}
				securityConfigurator = (SecurityConfigurator) security;
			} else {
				log.error("No security configurator of class " + securityElem.getAttribute(SECURITY_CONFIG_CLASS_ATT));
			}
		}

		if (isCluster()) {
			updateMasterFileTimestamp();
			checkForUpdateMaster();
		}

		if (dataUpgradeModel != null) {
			try {
				dataUpgradeModel.upgradeEndConfiguration(root);
			} catch (Exception e) {
				log.error("Failed to upgrade the configuration", e);
			}
		}
		configurationValid = true;
	}

	private void loadSection(XmlCofingFile section, Element root) {
		try {
			section.setConfiguration(root);
		} catch (Exception e) {
			log.error("Failed to load configuration section " + section.getClass().getName(), e);
		}
	}

	private static Element getFirstElement(Element parent, String tagName) {
		NodeList list = parent.getElementsByTagName(tagName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	public void reload() {
		loadConfiguration();
	}

	/**
	 * Writes the sections back to the main configuration file.
	 */
	public synchronized boolean saveConfiguration() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(CONFIGURATION_TAG);
			doc.appendChild(root);

			root.appendChild(propertiesManager.getConfiguration(doc));
			root.appendChild(classResourceManager.getConfiguration(doc));
			Element uiElem = uiResourceManager.getConfiguration(doc);
			if (uiElem != null) {
				root.appendChild(uiElem);
			}
			root.appendChild(mailConfig.getConfiguration(doc));
			root.appendChild(snmpConfig.getConfiguration(doc));
			root.appendChild(ftpConfig.getConfiguration(doc));
			if (dbConfig.getDbTablesTypes() != null) {
				root.appendChild(dbConfig.getConfiguration(doc));
			}
			root.appendChild(defColorMgr.getConfiguration(doc));
			if (securityConfigurator != null) {
				Element securityElem = doc.createElement(SecurityConfigurator.SECURITY_CONFIG_TAG);
				securityElem.setAttribute(SECURITY_CONFIG_CLASS_ATT, securityConfigurator.getClass().getName());
				securityConfigurator.updateConfiguration(doc, securityElem);
				root.appendChild(securityElem);
			}
			if (dataUpgradeModel != null) {
				Element upgradeElem = doc.createElement(DataUpgradeModel.DAT_UPGRADE_TAG);
				upgradeElem.setAttribute(DataUpgradeModel.CLASS_ATT, dataUpgradeModel.getClass().getName());
				root.appendChild(upgradeElem);
			}

			File parent = configurationFile.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			FileOutputStream out = new FileOutputStream(configurationFile);
			try {
				transformer.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				out.close();
			}
			configurationFileWatcher.updateLastChanged();
			return true;
		} catch (Exception e) {
			log.error("Failed to save configuration file " + configurationFile.getAbsolutePath(), e);
		}
		return false;
	}

	/**
	 * True when the main configuration file changed since it was last read or written; with
	 * reload the configuration is then loaded again.
	 */
	public synchronized boolean isConfigurationChanged(boolean reload) {
		boolean changed = configurationFileWatcher.isFileChanged(true);
		if (changed && reload) {
			loadConfiguration();
		}
		return changed;
	}

	public boolean isConfigurationValid() {
		return configurationValid;
	}

	// ========================================================
	// sections
	// ========================================================

	public PropertyManager getPropertiesManager() {
		return propertiesManager;
	}

	public ClassResourceManager getClassResourceManager() {
		return classResourceManager;
	}

	public UIResourceManager getUIResourceManager() {
		return uiResourceManager;
	}

	public Properties getUIData() {
		return uiResourceManager.getImagesManager().getUIData();
	}

	public String getString(String key) {
		return uiResourceManager.getStringManager().getString(key);
	}

	public MailConfig getMailConfigurationManager() {
		return mailConfig;
	}

	public SNMPConfig getSNMPConfigurationManager() {
		return snmpConfig;
	}

	public FtpConfig getFtpConfiguration() {
		return ftpConfig;
	}

	public DbConfig getDbConfig() {
		return dbConfig;
	}

	public DefaultColorConfig getDefColorMgr() {
		return defColorMgr;
	}

	public SecurityConfigurator getSecurityConfigurator() {
		return securityConfigurator;
	}

	public DataUpgradeModel getDataUpgradeModel() {
		return dataUpgradeModel;
	}

	/**
	 * The product's system properties: the entries of conf/general/system.properties under the
	 * root path, read on each call; empty when the file is absent.
	 */
	public Properties getSystemProperties() {
		Properties prop = new Properties();
		File f = new File(ZALMERIO_ROOT_PATH + "conf/general/system.properties");
		if (f.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				prop.load(in);
			} catch (Exception e) {
				log.error("Failed to read " + f.getAbsolutePath(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return prop;
	}

	// ========================================================
	// runtime
	// ========================================================

	public long getStartedTime() {
		return startedTime;
	}

	/**
	 * The processors this node uses: the property system.availableProcessors when above zero,
	 * otherwise what the JVM reports.
	 */
	public int getAvailableProcessors() {
		int processors = getPropertiesManager().getPropertyAsInt("system.availableProcessors", -1);
		if (processors <= 0) {
			processors = Runtime.getRuntime().availableProcessors();
		}
		return processors;
	}

	/**
	 * The number of files the program may keep open: the property system.numberOfOpenFiles when
	 * above zero, else the process limit the JVM reports (Unix), else 1024.
	 */
	public int getNumberOfOpenFiles() {
		int openFiles = getPropertiesManager().getPropertyAsInt("system.numberOfOpenFiles", -1);
		if (openFiles > 0) {
			return openFiles;
		}
		java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.UnixOperatingSystemMXBean) {
			long max = ((com.sun.management.UnixOperatingSystemMXBean) os).getMaxFileDescriptorCount();
			if (max > 0) {
				return (int) Math.min(max, Integer.MAX_VALUE);
			}
		}
		return 1024;
	}

	/**
	 * The HTTP port of the server (property server.httpPort, else zalmerio.http.port of the
	 * system properties).
	 */
	public String getDefaultHttpPort() {
		return getPropertiesManager().getProperty("server.httpPort", System.getProperty("zalmerio.http.port", "30303"));
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	/**
	 * The base URL of the UI node (property cluster.uiNode.baseUrl) for nodes that are not the
	 * master; null when none is set.
	 */
	public String getUINodeBaseUrl(boolean reload, boolean withTrailingSlash) {
		if (reload) {
			getPropertiesManager().checkForChanged();
		}
		String url = getPropertiesManager().getProperty("cluster.uiNode.baseUrl");
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		url = url.trim();
		if (withTrailingSlash && !url.endsWith("/")) {
			url = url + "/";
		}
		return url;
	}

	public boolean isRecycleTaskEnabled() {
		return getPropertiesManager().getPropertyAsBoolean("recycle.enabled", false);
	}

	/**
	 * The cron expression of the scheduled recycle (property recycle.cronExpression). With
	 * useDefault a missing value gives the default expression; with validate an invalid one is
	 * logged and replaced as if missing.
	 */
	public String getRecycleCronExpression(boolean reload, boolean useDefault, boolean validate) {
		if (reload) {
			getPropertiesManager().checkForChanged();
		}
		String expression = getPropertiesManager().getProperty("recycle.cronExpression");
		if (expression != null && validate && !CronExpression.isValidExpression(expression)) {
			log.error("Invalid recycle cron expression " + expression);
			expression = null;
		}
		if ((expression == null || expression.trim().length() == 0) && useDefault) {
			expression = DEFAULT_RECYCLE_CRON_EXPRESSION;
		}
		return expression;
	}

	/**
	 * The name of the operating system service running the program (property
	 * zalmerio.serviceName).
	 */
	public String getZalmeRioServiceName(boolean reload, boolean useDefault, boolean logMissing) {
		if (reload) {
			getPropertiesManager().checkForChanged();
		}
		String name = getPropertiesManager().getProperty("zalmerio.serviceName");
		if (name == null || name.trim().length() == 0) {
			if (logMissing) {
				log.warn("No service name is set (zalmerio.serviceName)");
			}
			name = useDefault ? DEFAULT_SERVICE_NAME : null;
		}
		return name;
	}

	// ========================================================
	// agent mode
	// ========================================================

	public int getAgentMode() {
		return agentMode;
	}

	public void setAgentMode(int agentMode) {
		this.agentMode = agentMode;
	}

	public boolean isAgentMode() {
		return agentMode == 1;
	}

	// ========================================================
	// node identity
	// ========================================================

	/**
	 * The host name of this machine.
	 */
	public static synchronized String getMachineName() {
		if (machineName == null) {
			try {
				machineName = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				machineName = System.getenv("COMPUTERNAME");
				if (machineName == null) {
					machineName = System.getenv("HOSTNAME");
				}
				if (machineName == null) {
					machineName = "localhost";
				}
			}
		}
		return machineName;
	}

	/**
	 * The id of this installation, kept in zalmerioInit.prop; created on first use.
	 */
	public static synchronized String getUid() {
		if (uid == null) {
			synchronized (initPropLock) {
				Properties prop = loadZalmeRioInitProp();
				uid = prop.getProperty(UID_PROPERTY);
				if (uid == null || uid.trim().length() == 0) {
					uid = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
					prop.setProperty(UID_PROPERTY, uid);
					try {
						storeZalmeRioInitProp(prop);
					} catch (IOException e) {
						log.error("Failed to save the installation id", e);
					}
				}
			}
		}
		return uid;
	}

	/**
	 * The id of this node: machine name and installation id.
	 */
	public static String getMachineNameUid() {
		return getMachineName() + "_" + getUid();
	}

	public static String getMachineNameUidWithIP() {
		InetAddress address = getCurrentNodeAddress();
		return getMachineNameUid() + (address == null ? "" : " (" + address.getHostAddress() + ")");
	}

	/**
	 * The address of this node: the property cluster.node.address when set, else the local
	 * host's address.
	 */
	public static InetAddress getCurrentNodeAddress() {
		try {
			String address = propertiesManager.getProperty("cluster.node.address");
			if (address != null && address.trim().length() > 0) {
				return InetAddress.getByName(address.trim());
			}
			return InetAddress.getLocalHost();
		} catch (Exception e) {
			log.error("Failed to get the address of this node", e);
		}
		return null;
	}

	/**
	 * All addresses of the network interfaces of this node, loopback excluded.
	 */
	public static InetAddress[] getCurrentNodeAddreses() {
		List<InetAddress> result = new ArrayList<InetAddress>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress()) {
						result.add(address);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to list the addresses of this node", e);
		}
		return result.toArray(new InetAddress[result.size()]);
	}

	// ========================================================
	// cluster
	// ========================================================

	/**
	 * The cluster mode chosen in the settings (property cluster.enabled).
	 */
	public boolean isRealCluster() {
		return getPropertiesManager().getPropertyAsBoolean("cluster.enabled", false);
	}

	public boolean isCluster() {
		return isRealCluster();
	}

	/**
	 * Stores the cluster mode in the user properties.
	 */
	public void setCluster(boolean cluster) {
		getPropertiesManager().setUserProperty("cluster.enabled", String.valueOf(cluster));
		getPropertiesManager().saveProperties();
	}

	public boolean isLargeScale() {
		return getPropertiesManager().getPropertyAsBoolean("largeScale.enabled", false);
	}

	public boolean isDynamicAllocation() {
		return isCluster() && getPropertiesManager().getPropertyAsBoolean("cluster.dynamicAllocation", false);
	}

	private static File getClusterDirectory() {
		return new File(ZALMERIO_ROOT_PATH + "conf/general/cluster/");
	}

	private List<String> getNodesList(String key) {
		List<String> result = new ArrayList<String>();
		String[] values = getPropertiesManager().getPropertyAsStringArray(key);
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				String value = values[i].trim();
				if (value.length() > 0) {
					result.add(value);
				}
			}
		}
		return result;
	}

	private static boolean containsNode(List<String> nodes, String node) {
		for (String n : nodes) {
			if (n.equalsIgnoreCase(node)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The nodes allowed to be master (property cluster.allowedMasters, comma separated).
	 */
	public List<String> getAllowedMasters() {
		return getNodesList("cluster.allowedMasters");
	}

	/**
	 * The nodes allowed to process (property cluster.allowedProcessors, comma separated).
	 */
	public List<String> getAllowedProcessors() {
		return getNodesList("cluster.allowedProcessors");
	}

	public List<String> getAllowedMatersAndProcessors() {
		LinkedHashSet<String> result = new LinkedHashSet<String>(getAllowedMasters());
		result.addAll(getAllowedProcessors());
		return new ArrayList<String>(result);
	}

	/**
	 * Whether the node may be master; when no allowed masters are set the answer is
	 * allowWhenNotSet.
	 */
	public boolean isAllowedMaster(String node, boolean allowWhenNotSet) {
		List<String> masters = getAllowedMasters();
		if (masters.isEmpty()) {
			return allowWhenNotSet;
		}
		return node != null && containsNode(masters, node);
	}

	public boolean isAllowedMaster(boolean allowWhenNotSet) {
		return !isAgentMode() && isAllowedMaster(getMachineNameUid(), allowWhenNotSet);
	}

	public boolean isAllowedMaster() {
		return isAllowedMaster(true);
	}

	/**
	 * Whether the node may process; when no allowed processors are set the answer is
	 * allowWhenNotSet.
	 */
	public boolean isAllowedProcessor(String node, boolean allowWhenNotSet) {
		List<String> processors = getAllowedProcessors();
		if (processors.isEmpty()) {
			return allowWhenNotSet;
		}
		return node != null && containsNode(processors, node);
	}

	public boolean isAllowedProcessor(boolean allowWhenNotSet) {
		return isAllowedProcessor(getMachineNameUid(), allowWhenNotSet);
	}

	public boolean isAllowedProcessor() {
		return isAllowedProcessor(true);
	}

	/**
	 * Whether the node may be master or processor; when neither list is set the answer is
	 * allowWhenNotSet.
	 */
	public boolean isAllowedMasterOrProcessor(String node, boolean allowWhenNotSet) {
		List<String> nodes = getAllowedMatersAndProcessors();
		if (nodes.isEmpty()) {
			return allowWhenNotSet;
		}
		return node != null && containsNode(nodes, node);
	}

	public boolean isAllowedMasterOrProcessor(boolean allowWhenNotSet) {
		return isAllowedMasterOrProcessor(getMachineNameUid(), allowWhenNotSet);
	}

	public boolean isAllowedMasterOrProcessor() {
		return isAllowedMasterOrProcessor(true);
	}

	/**
	 * Whether a master in the cluster runs no processing itself (property
	 * cluster.master.masterOnly).
	 */
	public boolean isMasterOnly() {
		return getPropertiesManager().getPropertyAsBoolean("cluster.master.masterOnly", false);
	}

	/**
	 * True on the master of a cluster that is set to be master only.
	 */
	public boolean isThisMasterOnly() {
		return isCluster() && isMaster() && isMasterOnly();
	}

	/**
	 * True on a cluster node that may process but not be master.
	 */
	public boolean isProcessOnly() {
		if (!isCluster()) {
			return false;
		}
		String node = getMachineNameUid();
		return !isAllowedMaster(node, false) && isAllowedProcessor(node, false);
	}

	/**
	 * True on a node that serves the UI: any node outside a cluster, and in a cluster a node that
	 * is neither an allowed master nor an allowed processor.
	 */
	public boolean isUI() {
		if (!isCluster()) {
			return true;
		}
		return !isAllowedMasterOrProcessor(getMachineNameUid(), false);
	}

	/**
	 * Whether this node may run jobs assigned to it.
	 */
	public boolean isAllowAssignedJob() {
		return !isAgentMode() && (!isCluster() || isMaster() || isAllowedMasterOrProcessor(true));
	}

	/**
	 * Outside a cluster the node is master unless it is an agent. In a cluster the master is the
	 * node whose .masterNode file is in the cluster directory (see updateMasterFileTimestamp).
	 */
	public boolean isMaster() {
		if (isAgentMode()) {
			return false;
		}
		if (!isCluster()) {
			return true;
		}
		return master;
	}

	/**
	 * The id of the master node (this node outside a cluster); null when no master is known.
	 */
	public static String getMasterName() {
		Configuration conf = getInstance();
		if (!conf.isCluster()) {
			return getMachineNameUid();
		}
		String name = readMasterName();
		return name != null ? name : conf.masterName;
	}

	private static File[] getMasterFiles() {
		File[] files = getClusterDirectory().listFiles();
		List<File> result = new ArrayList<File>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().endsWith(CLUSTER_MASTER_FILE_SUFFIX)) {
					result.add(files[i]);
				}
			}
		}
		return result.toArray(new File[result.size()]);
	}

	private static String readMasterName() {
		File[] masterFiles = getMasterFiles();
		if (masterFiles.length == 0) {
			return null;
		}
		String name = masterFiles[0].getName();
		return name.substring(0, name.length() - CLUSTER_MASTER_FILE_SUFFIX.length());
	}

	private static boolean touch(File f) {
		try {
			File parent = f.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			if (!f.exists()) {
				return f.createNewFile();
			}
			return f.setLastModified(System.currentTimeMillis());
		} catch (IOException e) {
			log.error("Failed to update " + f.getAbsolutePath(), e);
		}
		return false;
	}

	/**
	 * Marks this node alive in the cluster directory (its .zalmerioNode file).
	 */
	public void updateKeepAliveFileTimestamp() {
		touch(new File(getClusterDirectory(), getMachineNameUid() + CLUSTER_NODE_FILE_SUFFIX));
	}

	/**
	 * Called periodically in a cluster. The master refreshes its .masterNode file. Another node
	 * that is allowed to be master takes the role over when there is no master file or when the
	 * master file was not refreshed for cluster.masterTimeout ms (three updater intervals by
	 * default).
	 */
	public synchronized void updateMasterFileTimestamp() {
		if (!isCluster() || isAgentMode()) {
			return;
		}
		updateKeepAliveFileTimestamp();
		String node = getMachineNameUid();
		File ownFile = new File(getClusterDirectory(), node + CLUSTER_MASTER_FILE_SUFFIX);
		File[] masterFiles = getMasterFiles();
		if (masterFiles.length == 1 && masterFiles[0].getName().equals(ownFile.getName())) {
			touch(ownFile);
			return;
		}
		if (!isAllowedMaster(node, true)) {
			return;
		}
		long interval = getPropertiesManager().getPropertyAsLong("cluster.fileUpdaterInterval", 30 * 1000);
		long timeout = getPropertiesManager().getPropertyAsLong("cluster.masterTimeout", 3 * interval);
		long now = System.currentTimeMillis();
		boolean masterAlive = false;
		for (int i = 0; i < masterFiles.length; i++) {
			if (!masterFiles[i].getName().equals(ownFile.getName()) && now - masterFiles[i].lastModified() <= timeout) {
				masterAlive = true;
			}
		}
		if (!masterAlive) {
			for (int i = 0; i < masterFiles.length; i++) {
				if (!masterFiles[i].getName().equals(ownFile.getName()) && !masterFiles[i].delete()) {
					log.error("Failed to remove stale master file " + masterFiles[i].getAbsolutePath());
				}
			}
			if (touch(ownFile)) {
				log.info("Node " + node + " took the master role");
			}
		}
	}

	/**
	 * Reads who the master is; true when this node's master role changed since the last check.
	 */
	public synchronized boolean checkForUpdateMaster() {
		if (!isCluster()) {
			return false;
		}
		String current = readMasterName();
		boolean isMasterNow = current != null && current.equals(getMachineNameUid()) && !isAgentMode();
		boolean changed = isMasterNow != master;
		master = isMasterNow;
		masterName = current;
		return changed;
	}

	/**
	 * Whether the node's keep-alive file was refreshed within the timeout.
	 */
	public static boolean isNodeAlive(String node, long keepAliveTimeout) {
		if (node == null) {
			return false;
		}
		File f = new File(getClusterDirectory(), node.trim() + CLUSTER_NODE_FILE_SUFFIX);
		return f.exists() && System.currentTimeMillis() - f.lastModified() <= keepAliveTimeout;
	}

	/**
	 * Whether this node runs a task assigned to the given node. Outside a cluster, or without an
	 * assigned node, the usual rules apply (true). The assigned node runs it; another node does
	 * not while the assigned node is alive. When the assigned node is down the master runs it
	 * instead, unless extraData holds ASSIGNED_NODE_ONLY=true.
	 */
	public static boolean shouldRunTaskByAssignedNode(String assignedNode, long assignedNodeKeepAliveTimeout, HashMap<String, Object> extraData) {
		if (assignedNode == null || assignedNode.trim().length() == 0) {
			return true;
		}
		return shouldRunTaskByAssignedNodes(new String[] { assignedNode }, assignedNodeKeepAliveTimeout, extraData);
	}

	public static boolean shouldRunTaskByAssignedNodes(String[] assignedNodes, long assignedNodeKeepAliveTimeout, HashMap<String, Object> extraData) {
		Configuration conf = getInstance();
		if (!conf.isCluster() || assignedNodes == null || assignedNodes.length == 0) {
			return true;
		}
		String node = getMachineNameUid();
		for (int i = 0; i < assignedNodes.length; i++) {
			if (assignedNodes[i] != null && assignedNodes[i].trim().equalsIgnoreCase(node)) {
				return true;
			}
		}
		for (int i = 0; i < assignedNodes.length; i++) {
			if (isNodeAlive(assignedNodes[i], assignedNodeKeepAliveTimeout)) {
				return false;
			}
		}
		boolean assignedOnly = extraData != null && "true".equals(String.valueOf(extraData.get("ASSIGNED_NODE_ONLY")));
		String description = extraData == null ? null : (String) extraData.get("ACTION_DESCRIPTION");
		if (assignedOnly || !conf.isMaster()) {
			if (conf.isMaster()) {
				log.warn("Assigned nodes are down, skipping " + (description == null ? "task" : description));
			}
			return false;
		}
		log.warn("Assigned nodes are down, master " + node + " is " + (description == null ? "running the task" : description));
		return true;
	}

	/**
	 * Whether this node is one of the nodes a listener is assigned to; UI nodes take part only
	 * when allowUINodes is true.
	 */
	public static boolean isInstanceUsedByAssignedNodes(String[] assignedNodes, boolean allowUINodes) {
		Configuration conf = getInstance();
		if (!conf.isCluster() || assignedNodes == null || assignedNodes.length == 0) {
			return true;
		}
		if (!allowUINodes && conf.isUI() && !conf.isMaster()) {
			return false;
		}
		String node = getMachineNameUid();
		for (int i = 0; i < assignedNodes.length; i++) {
			if (assignedNodes[i] != null && assignedNodes[i].trim().equalsIgnoreCase(node)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scheduled tasks run on the master, never on an agent.
	 */
	public static boolean canRunScheduledTasks() {
		Configuration conf = getInstance();
		return !conf.isAgentMode() && conf.isMaster();
	}

	/**
	 * Collection jobs run outside a cluster, and in a cluster on the master and on the nodes
	 * allowed to be master or processor.
	 */
	public static boolean canRunCollectionJobs() {
		Configuration conf = getInstance();
		return !conf.isCluster() || conf.isMaster() || conf.isAllowedMasterOrProcessor(true);
	}

	/**
	 * Names the threads of the shared pools; they are daemons so they never hold the JVM.
	 */
	private static class NamedThreadFactory implements ThreadFactory {
		private final String prefix;
		private final AtomicInteger count = new AtomicInteger();

		NamedThreadFactory(String prefix) {
			this.prefix = prefix;
		}

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	}
}
