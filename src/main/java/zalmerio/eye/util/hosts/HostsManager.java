/*
 * Keeps one registry of hosts for the process, records which log belongs to which host, and holds
 * per-host and default measurement settings. At startup the configured hosts and the default
 * settings are read from a base XML file, and a user XML file is merged over them; save writes the
 * result back to the user file. The map from logs to hosts is built lazily by updateHosts. It
 * clones the configured hosts, resolves every log from its configuration (or, in large-scale mode,
 * from a serialized cache), and swaps the new maps in under hostsSynch. Edits through
 * updateHostInfo and the measurement methods update both host maps and the runners' scheduler
 * entries, and save when asked.
 */
package zalmerio.eye.util.hosts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.media.db.admin.DBAccountBuilderFactory;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.http.HttpAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.HostMeasurementLogLocationInfo;
import zalmerio.eye.util.hosts.measurements.HostMeasurementRunner;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.execution.MeasurementExecutionStatus;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Singleton reached through getInstance. hostsInfos holds the configured hosts, and hosts holds
 * the working set that scans of the logs rebuild.
 */
public class HostsManager {

	/**
	 * Resolved once, at class load, against the root path. init points a FileWatcher at this
	 * folder.
	 */
	public final static File HOSTS_DIR = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/hosts/").getAbsoluteFile();
	/**
	 * Base configuration, read first by load. When this file is missing, load returns before it
	 * looks at the user file.
	 */
	public final static File HOSTS_MANAGER_FILE = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/hostsManager.xml").getAbsoluteFile();
	/**
	 * User overrides, merged over the base file by load. save always writes the whole current
	 * configuration to this file, never to the base file.
	 */
	public final static File HOSTS_MANAGER_USER_FILE = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/hostsManager.user.xml").getAbsoluteFile();
	public static final String LOCALHOST = "localhost";
	/**
	 * Read once per instance. In large-scale mode the first updateHosts tries the serialized cache
	 * under platform/configCache, and the file-list optimisation below is forced on.
	 */
	public boolean LARGE_SCALE_LOADED = Configuration.getInstance().isLargeScale();
	/**
	 * When false, checkForUpdate skips the rescan. Direct callers of updateHosts are not affected.
	 */
	protected boolean HOSTS_CHECK_FOR_CHANGE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.checkForChange", true);
	protected boolean FILES_LISTOPTIMIZATION_ENABLED = LARGE_SCALE_LOADED || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.optimizeUpdate", false);
	/**
	 * When true, getHostFromLogBuilder returns the account name instead of the network host, and
	 * the getHostAccountName methods return names. checkForUpdate reads this property again on
	 * every call.
	 */
	protected boolean USE_HOST_ACCOUNT_NAME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.useHostAccountName", true);
	/**
	 * Read only by getHostFromRemoteAccount, where it makes the account name take the place of the
	 * resolved host.
	 */
	protected boolean USE_ACCOUNT_NAME_AS_HOST = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("agent.useAccountNameAsHost", false);
	
	public final static String HOSTS_MANAGER_TAG = "HostsManager";
	public final static String HOSTS_MEASUREMENT_CONFIGURATIONS_TAG = "HostMeasurementConfigurations";
	public final static String HOSTS_TAG = "Hosts";
	/**
	 * Static, so it is read once at class load. It enables the representative lookup in
	 * getCachedHostForLog for host values that contain commas.
	 */
	public static boolean IS_VIRTUAL_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("virtualhost.enabled", false);
	public static String VIRTUAL_COLUMN_NAME = Configuration.getInstance().getPropertiesManager().getProperty("virtualhost.columnname", "ftype.xplgvirtualhost");


	protected static final Logger log = Logger.getLogger(HostsManager.class);
	/**
	 * Key passed to ResourceManager to decide whether this node runs host measurements.
	 */
	public final static String RESOURCE_MANAGER_KEY = "THREADS*;*hostsMeasurements";
	/**
	 * Both flags are computed once, when the instance is built. updateMeasurementRunnerScheduler
	 * touches the scheduler only when the dashboard is usable and this node is the master or a
	 * runner node for the key above.
	 */
	protected final boolean isDashboardValidAndComponentExists = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
	protected final boolean shouldBeExecuted = Configuration.getInstance().isMaster() || ResourceManager.getInstance().isRunnerNode(Configuration.getMachineNameUid(), RESOURCE_MANAGER_KEY);

	private static HostsManager current = null;
	/**
	 * Set true by the first completed updateHosts. While it is false, getHostInfo and
	 * getAllHostInfos start a scan before they read.
	 */
	protected boolean isHostsInit = false;

	/**
	 * Creates the single instance on first use, with double-checked locking. The constructor runs
	 * init, so the first call parses the XML files; hosts derived from logs are not scanned until
	 * a lookup or updateHosts needs them.
	 */
	public static HostsManager getInstance() {
		if (HostsManager.current == null) {
			synchronized (HostsManager.class) {
				if (HostsManager.current == null)
					HostsManager.current = new HostsManager();
			}
		}

		return HostsManager.current;
	}

	/**
	 * Configured hosts keyed by host string, filled from the XML files and from user edits. Each
	 * scan starts from clones of these entries.
	 */
	protected HashMap<String, HostInfo> hostsInfos = new HashMap<String, HostInfo>();
	/**
	 * Working hosts from the last scan, each with the ids of its logs. updateHosts replaces this
	 * map as a whole under hostsSynch.
	 */
	protected HashMap<String, HostInfo> hosts = new HashMap<String, HostInfo>();
	/**
	 * Maps a log id to a host key. getCachedHostForLog reports an empty value as null.
	 */
	protected HashMap<String, String> logToHost = new HashMap<String, String>();
	/**
	 * For each log, a wrapper that collects every host name the log was bound to. It is read for a
	 * representative when a host value contains commas.
	 */
	protected  HashMap<String,VirtualHostWrapper> logIdToVirtualHostWrapper = new HashMap<String, VirtualHostWrapper>();

	/**
	 * Lock taken by the edit methods when they put into or remove from hostsInfos.
	 */
	protected transient Object hostsInfosSynch = new Object();
	/**
	 * Lock for swapping the maps at the end of a scan, for single reads in getHostInfo, and for
	 * puts and removals by the edit methods.
	 */
	protected transient Object hostsSynch = new Object();

	/**
	 * Default measurement configuration per measurement type, used when a host has none of its own
	 * for that type.
	 */
	protected HashMap measurementConfigurations = new HashMap();
	/**
	 * Cache of the last execution status, keyed by host, underscore and measurement type. The map
	 * itself is used as its lock.
	 */
	protected HashMap hostsExecutions = new HashMap();

	protected boolean needToReload = false;
	protected FileWatcher watcher = null;
	/**
	 * ModuleMemberChecker timestamp of the last scan. -1 means no scan yet; the cluster check, the
	 * cache load and the decision to save the cache all test for it.
	 */
	long lastMemberModified = -1;
	
	protected boolean useHostsInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.runComputation", false);
	protected boolean collectHostsMeasurementData = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("hosts.collectMeasurementData", false);
	
	protected HostsErrorsRepository errorsRepository = new HostsErrorsRepository();

	private HostsManager() {
		this(true);
	}

	/**
	 * With doInit false nothing is loaded. load uses this to parse the user file into a throwaway
	 * manager whose maps start empty.
	 */
	private HostsManager(boolean doInit) {
		if (doInit)
			this.init();
	}

	/**
	 * Always returns true. The rescan is skipped when hosts.checkForChange is false, but the
	 * account-name flag is refreshed either way.
	 */
	public boolean checkForUpdate() {
		if (this.HOSTS_CHECK_FOR_CHANGE)
			this.updateHosts();
		
		this.USE_HOST_ACCOUNT_NAME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.useHostAccountName", true);

		return true;
	}

	/**
	 * Empties every map and the error repository before reloading, so calling it again drops
	 * unsaved edits and leaves hosts empty until the next scan. isHostsInit and lastMemberModified
	 * are not reset here.
	 */
	protected void init() {
		this.needToReload = false;
		this.hostsInfos.clear();
		this.hosts.clear();
		this.logToHost.clear();
		this.logIdToVirtualHostWrapper.clear();
		this.watcher = new FileWatcher(HostsManager.HOSTS_DIR);
		this.errorsRepository = new HostsErrorsRepository();
		this.load();
	}

	/**
	 * Builds a new document from getConfiguration and writes it to the user file. Only the default
	 * measurement configurations and the configured hosts are written, not the scanned hosts map.
	 * Failures are logged, not thrown.
	 */
	public void save() {
		File f = new File(HostsManager.HOSTS_MANAGER_USER_FILE.getAbsolutePath());
		try {
			Document doc = XMLUtil.buildXml();

			Element e = this.getConfiguration(doc);
			doc.appendChild(e);

			XMLUtil.saveXml(doc, f);
		} catch (Exception e) {
			log.error("Failed to save HostsManager to " + HostsManager.HOSTS_MANAGER_USER_FILE.getAbsolutePath(), e);
		}
	}

	/**
	 * Reads the base file into this instance, then parses the user file into a separate manager
	 * and merges it in. User entries replace base entries that have the same measurement type or
	 * host key. Default runner hosts are recomputed only after a merge. Any exception is logged
	 * and keeps whatever was read before it.
	 */
	protected void load() {

		try {
			File f = new File(HostsManager.HOSTS_MANAGER_FILE.getAbsolutePath());
			if (!f.exists())
				return;

			Document doc = XMLUtil.parseXML(HostsManager.HOSTS_MANAGER_FILE.getAbsolutePath());
			// Only the first HostsManager element of the document is used.
			NodeList nl = doc.getElementsByTagName(HostsManager.HOSTS_MANAGER_TAG);

			this.setConfiguration((Element) nl.item(0));
			
			f = new File(HostsManager.HOSTS_MANAGER_USER_FILE.getAbsolutePath());
			if (!f.exists())
				return;

			doc = XMLUtil.parseXML(HostsManager.HOSTS_MANAGER_USER_FILE.getAbsolutePath());
			nl = doc.getElementsByTagName(HostsManager.HOSTS_MANAGER_TAG);

			HostsManager userHostsManager = new HostsManager(false);
			userHostsManager.setConfiguration((Element) nl.item(0));
			
			this.merge(userHostsManager);
			
			updateHostsMeasurementRunnersHosts();
		} catch (Exception e) {
			log.error("Failed to load HostsManager from " + HostsManager.HOSTS_MANAGER_USER_FILE.getAbsolutePath(), e);
		}
	}
	
	/**
	 * For each measurement type, recomputes which hosts the default runner covers, starting from
	 * every host the scan knows.
	 */
	protected void updateHostsMeasurementRunnersHosts() {
		Set allHosts = new HashSet();
		HostInfo[] hostInfos = this.getAllHostInfos();
		for (int i=0; i<hostInfos.length; i++) {
			allHosts.add(hostInfos[i].getHost());
		}
		
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		if (measurementTypes != null) {
			String measurementType = null;
			// tmp is refilled from allHosts on each turn. tmp is always a subset of allHosts, so
			// addAll restores every host the previous type removed, and each type starts from the
			// full set.
			Set tmp = new HashSet();
			for (int i=0; i<measurementTypes.length; i++) {
				measurementType = measurementTypes[i];
				tmp.addAll(allHosts);
				updateHostsMeasurementRunnersHosts(hostInfos, tmp, measurementType);
			}
		}
	}
	
	/**
	 * Removes from allHosts every host handled outside the default runner. A host with its own
	 * configuration but no runner is removed itself; a host whose configuration has a runner
	 * causes that runner's hosts to be removed. The rest go to the default runner. Example: with
	 * hosts A, B and C, A's configuration has a runner over [A], B's has no runner and C has none,
	 * so the default runner gets [C]. Nothing is set when the type has no default runner.
	 */
	protected void updateHostsMeasurementRunnersHosts(HostInfo[] hostInfos, Set allHosts, String measurementType) {
		HostInfo hostInfo = null;
		HostMeasurementConfiguration measurementConfiguration = null;
		HostsMeasurementRunner defaultMeasurementRunner = this.getHostsMeasurementRunner(measurementType);
		HostsMeasurementRunner measurementRunner = null;
		String[] runnerHosts = null;
		String runnerHost = null;
		for (int i=0; i<hostInfos.length; i++) {
			hostInfo = hostInfos[i];
			
			measurementConfiguration = hostInfo.getHostMeasurementConfiguration(measurementType);
			if (measurementConfiguration != null) {
				measurementRunner = measurementConfiguration.getMeasurementRunner();
				if (measurementRunner != null) {
					runnerHosts = measurementRunner.getHosts();
					if (runnerHosts != null && runnerHosts.length > 0) {
						for (int j=0; j<runnerHosts.length; j++) {
							runnerHost = runnerHosts[j];
							allHosts.remove(runnerHost);
						}
					}
				} else {
					allHosts.remove(hostInfo.getHost());
				}
			}
		}
		if (defaultMeasurementRunner != null) {
			runnerHosts = (String[])allHosts.toArray(new String[allHosts.size()]);
			defaultMeasurementRunner.setHosts(runnerHosts);
		}
	}

	/**
	 * Builds a HostsManager element with one child that lists the default measurement
	 * configurations and one that lists the configured hosts. Entries whose own getConfiguration
	 * returns null are skipped.
	 */
	protected Element getConfiguration(Document doc) {
		Element e = doc.createElement(HostsManager.HOSTS_MANAGER_TAG);

		Element measurementConfigurationsElem = doc.createElement(HostsManager.HOSTS_MEASUREMENT_CONFIGURATIONS_TAG);
		Iterator it = this.measurementConfigurations.values().iterator();
		HostMeasurementConfiguration measurementConfiguration = null;
		Element configurationElem = null;
		while (it.hasNext()) {
			measurementConfiguration = (HostMeasurementConfiguration) it.next();
			configurationElem = measurementConfiguration.getConfiguration(doc);
			if (configurationElem != null)
				measurementConfigurationsElem.appendChild(configurationElem);
		}
		e.appendChild(measurementConfigurationsElem);

		Element hostsElem = doc.createElement(HostsManager.HOSTS_TAG);
		Iterator<HostInfo> it2 = this.hostsInfos.values().iterator();
		HostInfo hostInfo = null;
		Element hostInfoElem = null;
		while (it2.hasNext()) {
			hostInfo = it2.next();
			hostInfoElem = hostInfo.getConfiguration(doc);
			if (hostInfoElem != null)
				hostsElem.appendChild(hostInfoElem);
		}
		e.appendChild(hostsElem);

		return e;
	}

	/**
	 * Reverse of getConfiguration. Only the first HostMeasurementConfigurations child and the
	 * first Hosts child are read. Each entry goes through addHostMeasurementConfiguration or
	 * addHostInfo, so a later entry with the same type or host replaces an earlier one. When a
	 * HostsErrorsRepository child is present, it configures the error repository.
	 */
	protected void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, HostsManager.HOSTS_MEASUREMENT_CONFIGURATIONS_TAG);
		Element configurationsElem = (list != null && list.size() > 0) ? (Element) list.get(0) : null;

		list = (configurationsElem != null) ? XMLUtil.getChildsElementsByTagName(configurationsElem, "HostMeasurementConfiguration") : null;
		if (list != null && list.size() > 0) {
			Element e = null;
			HostMeasurementConfiguration measurementConfiguration = null;
			for (int i = 0; i < list.size(); i++) {
				e = (Element) list.get(i);
				measurementConfiguration = new HostMeasurementConfiguration();
				measurementConfiguration.setConfiguration(e);
				this.addHostMeasurementConfiguration(measurementConfiguration);
			}
		}

		list = XMLUtil.getChildsElementsByTagName(elem, HostsManager.HOSTS_TAG);
		Element hostsElem = (list != null && list.size() > 0) ? (Element) list.get(0) : null;
		list = (hostsElem != null) ? XMLUtil.getChildsElementsByTagName(hostsElem, "HostInfo") : null;
		if (list != null && list.size() > 0) {
			Element e = null;
			HostInfo hostInfo = null;
			for (int i = 0; i < list.size(); i++) {
				e = (Element) list.get(i);
				hostInfo = new HostInfo();
				hostInfo.setConfiguration(e);
				this.addHostInfo(hostInfo);
			}
		}
		
		Element repositoryElem = XMLUtil.getElementByTagName(elem, "HostsErrorsRepository");
		if (repositoryElem != null) {
			if (this.errorsRepository == null)
				this.errorsRepository = new HostsErrorsRepository();
			this.errorsRepository.setConfiguration(repositoryElem);
		}
	}

	/**
	 * The measurement type is the map key. An entry with no type is dropped without a message.
	 */
	public void addHostMeasurementConfiguration(HostMeasurementConfiguration measurementConfiguration) {
		if (measurementConfiguration != null && measurementConfiguration.getMeasurementType() != null) {
			this.measurementConfigurations.put(measurementConfiguration.getMeasurementType(), measurementConfiguration);
		}
	}
	
	public HostMeasurementConfiguration getHostMeasurementConfiguration(final String host, final String measurementType) {
		return getHostMeasurementConfiguration(host, measurementType, true);
	}
	
	/**
	 * Looks for the host's own configuration first, then for the default of the type when
	 * useDefaultIfEmpty is set. getHostInfo may start the first scan.
	 */
	public HostMeasurementConfiguration getHostMeasurementConfiguration(final String host, final String measurementType, final boolean useDefaultIfEmpty) {
		HostInfo hostInfo = getHostInfo(host);
		HostMeasurementConfiguration configuration = null;
		if (hostInfo != null) {
			configuration = hostInfo.getHostMeasurementConfiguration(measurementType);
		}
		
		if (configuration == null && useDefaultIfEmpty) {
			configuration = getDefaultHostMeasurementConfiguration(measurementType);
		}
		return configuration;
	}
	
	public HostMeasurementConfiguration getDefaultHostMeasurementConfiguration(final String measurementType) {
		return (HostMeasurementConfiguration)this.measurementConfigurations.get(measurementType);
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by the caller reach this manager.
	 */
	public HashMap getDefaultHostMeasurementConfigurations() {
		return this.measurementConfigurations;
	}
	
	public HashMap getHostMeasurementConfigurations(String host) {
		return getHostMeasurementConfigurations(host, true);
	}
	
	/**
	 * Keys are the measurement types for which a configuration was found. With useDefaultIfEmpty,
	 * a host with no settings of its own gets every type that has a default.
	 */
	public HashMap getHostMeasurementConfigurations(String host, boolean useDefaultIfEmpty) {
		HashMap measurementConfigurations = new HashMap();
		HostMeasurementConfiguration measurementConfiguration = null;
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		for (int i=0; i<measurementTypes.length; i++) {
			measurementConfiguration = getHostMeasurementConfiguration(host, measurementTypes[i], useDefaultIfEmpty);
			if (measurementConfiguration != null) {
				measurementConfigurations.put(measurementTypes[i], measurementConfiguration);
			}
		}
		
		return measurementConfigurations;
	}
	
	/**
	 * Only the default configurations are scanned; per-host configurations are not included.
	 */
	public HostMeasurementComputationLogic[] getHostMeasurementComputationLogics() {
		List measurementComputationLogicsList = new ArrayList();
		Iterator it = this.measurementConfigurations.values().iterator();
		HostMeasurementConfiguration measurementConfiguration = null;
		HostMeasurementComputationLogic measurementComputationLogic = null;
		while (it.hasNext()) {
			measurementConfiguration = (HostMeasurementConfiguration) it.next();
			measurementComputationLogic = measurementConfiguration.getMeasurementComputationLogic();
			if (measurementComputationLogic != null)
				measurementComputationLogicsList.add(measurementComputationLogic);
		}
		return (HostMeasurementComputationLogic[]) measurementComputationLogicsList
				.toArray(new HostMeasurementComputationLogic[measurementComputationLogicsList.size()]);
	}
	
	/**
	 * Keyed by host. A null info or a null host is ignored, and a duplicate key replaces the
	 * earlier entry.
	 */
	protected void addHostInfo(HostInfo hostInfo) {
		if (hostInfo != null && hostInfo.getHost() != null) {
			this.hostsInfos.put(hostInfo.getHost(), hostInfo);
		}
	}
	
	/**
	 * Registers again the scheduled operations of every runner that has one, default and per-host
	 * alike.
	 */
	public void initMeasurementRunnersScheduler() {
		HostsMeasurementRunner[] runners = this.getAllHostsMeasurementRunners();
		for (int i=0; i<runners.length; i++) {
			if (runners[i].getSchedOp() != null)
				this.updateMeasurementRunnerScheduler(runners[i]);
		}
	}
	
	/**
	 * Registers the runner's operations only when both construction-time flags hold. A
	 * MultiScheduledOperation is split into its inner operations, and a runner with no operation
	 * registers an empty list. When the job is a HostsMeasurementExecutionJob, it receives the
	 * runner's current hosts.
	 */
	protected void updateMeasurementRunnerScheduler(HostsMeasurementRunner runner) {
		if (runner == null)
			return;
		if (isDashboardValidAndComponentExists && shouldBeExecuted) {
			List scheduledOpsList = new ArrayList();
			if (runner.getSchedOp() != null) {
				XpoScheduledOperation op = runner.getSchedOp();
				if (op instanceof MultiScheduledOperation) {
					MultiScheduledOperation multi = (MultiScheduledOperation) op;
					List schedOps = multi.getSchedOps();
					if (schedOps != null)
						scheduledOpsList.addAll(schedOps);
				} else {
					scheduledOpsList.add(op);
				}
				XpoJob job = op.getDetails().getXpoJob();
				if (job instanceof HostsMeasurementExecutionJob) {
					((HostsMeasurementExecutionJob) job).setHosts(runner.getHosts());
				}
			}
			this.updateMeasurementRunnerScheduler(runner, scheduledOpsList);
		}
	}
	
	/**
	 * The scheduler key carries a host only when the runner covers exactly one host. With zero or
	 * several hosts, the key is built with a null host, which is the same key
	 * removeMeasurementRunnerScheduler builds for the default runner of that type.
	 */
	protected void updateMeasurementRunnerScheduler(HostsMeasurementRunner measurementRunner, List scheduledOpsList) {
		String host = null;
		String[] hosts = measurementRunner.getHosts();
		if (hosts != null && hosts.length == 1)
			host = hosts[0];
			
		String id = DashboardAdminHelper.getHostsMeasurementRunnerId(host, measurementRunner.getMeasurementType());
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	}
	

	/**
	 * Returns the default runner for a type, or null when the type has no default configuration or
	 * that configuration has no runner.
	 */
	public HostsMeasurementRunner getHostsMeasurementRunner(String measurementType) {
		HostMeasurementConfiguration measurementConfiguration = getDefaultHostMeasurementConfiguration(measurementType);
		if (measurementConfiguration != null) {
			return measurementConfiguration.getMeasurementRunner();
		}
		
		return null;
	}
	
	
	/**
	 * Lists the default runners first, then the per-host runners in host map order. A runner
	 * object referenced by several configurations is listed once for each of them. Returns an
	 * empty array when no measurement types are defined.
	 */
	public HostsMeasurementRunner[] getAllHostsMeasurementRunners() {
		List hostsMeasurementRunners = new ArrayList();
		HostsMeasurementRunner measurementRunner = null;
		HostInfo hostInfo = null;
		HostMeasurementConfiguration measurementConfiguration = null;
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		String measurementType = null;
		
		if (measurementTypes != null) {
			for (int i=0; i<measurementTypes.length; i++) {
				measurementType = measurementTypes[i];
				measurementRunner = this.getHostsMeasurementRunner(measurementType);
				if (measurementRunner != null)
					hostsMeasurementRunners.add(measurementRunner);
			}
			
			HostInfo[] hostInfos = this.getAllHostInfos();
			for (int i=0; i<hostInfos.length; i++) {
				hostInfo = hostInfos[i];
				for (int j=0; j<measurementTypes.length; j++) {
					measurementType = measurementTypes[j];
					measurementConfiguration = hostInfo.getHostMeasurementConfiguration(measurementType);
					if (measurementConfiguration != null) {
						measurementRunner = measurementConfiguration.getMeasurementRunner();
						if (measurementRunner != null) {
							hostsMeasurementRunners.add(measurementRunner);
						}
					}
				}
			}
		}
		
		return (HostsMeasurementRunner[]) hostsMeasurementRunners
				.toArray(new HostsMeasurementRunner[hostsMeasurementRunners.size()]);
	}
	
	public synchronized void updateHosts() {
		updateHosts(false);
	}

	/**
	 * Rebuilds hosts, logToHost and the virtual map from every log. Without forceUpdate, a node
	 * outside a cluster scans only once, and a cluster node rescans only when ModuleMemberChecker
	 * reports a newer timestamp: a stored 500 with a reported 500 returns at once, while a
	 * reported 600 rescans. The method is synchronized, so scans never overlap, and readers see
	 * the old maps until the swap.
	 */
	public synchronized void updateHosts(boolean forceUpdate) {
		long lastModified = -1;
		if (!forceUpdate) {
			if (this.lastMemberModified != -1 && !Configuration.getInstance().isCluster())
				return;
			ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
			moduleMemberChecker.update();
			lastModified = moduleMemberChecker.getLastMemberModified();
			if (Configuration.getInstance().isCluster() && lastModified <= this.lastMemberModified) {
				return;
			}
		} else {
			ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
			moduleMemberChecker.update();
			lastModified = moduleMemberChecker.getLastMemberModified();
		}
		
		try {
			HashMap<String, HostInfo> hosts = this.getClonedHostsInfos();
			HashMap<String, String> logToHost = new HashMap<String, String>();
			HashMap<String, String> cacheLogsToHosts = this.logToHost;
			// The virtual map is carried over from the current one, or from the cache, and updated
			// in place instead of being rebuilt.
			HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper = this.logIdToVirtualHostWrapper;
			HashMap<String, HostInfo> cacheHosts = hosts;
			
			// First scan in large-scale mode. The serialized cache supplies hosts, the log mapping
			// and a timestamp, used only as lookup sources. Setting lastMemberModified from the
			// cache lets cached hosts be reused for logs whose files are older, and it makes
			// doSave false below.
			if (lastMemberModified == -1 && LARGE_SCALE_LOADED) {
				try {
					
					HostsManagerSer cache = (HostsManagerSer)FileUtil.readFromSerializedFile(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/hosts.obj", true);
					if (cache != null && cache.getHosts() != null) {
						cacheHosts = cache.getHosts();
						cacheLogsToHosts = cache.getCacheLogsToHosts();
						HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapperFromCache = cache.getLogIdToVirtualHostWrapper();
						if (logIdToVirtualHostWrapperFromCache != null)
							logIdToVirtualHostWrapper = logIdToVirtualHostWrapperFromCache;
						lastMemberModified = cache.getLastModified();
					} 
				} catch (Throwable e) {
					log.error("Failed to load cache from ser", e);
				}
			}
			ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			long start = System.currentTimeMillis();
			updateHosts(logs, hosts, logToHost, cacheLogsToHosts, logIdToVirtualHostWrapper, cacheHosts);
			long end = System.currentTimeMillis();
			long diff = end - start;
			// A scan that takes longer than one second is written to the audit log, with the
			// number of logs it mapped.
			if (diff > 1000) {
				AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
					"CHANGE", "configuration cache", "CONFIGURATION", "fininshed update hosts cache for " + (logToHost == null? 0 : logToHost.size()) + " logs in " + diff));
			}
			
			// True only when neither an earlier scan nor the cache set a timestamp.
			boolean doSave = lastMemberModified == -1;
			// The three maps are swapped in together under hostsSynch. The timestamp stored is the
			// one read from ModuleMemberChecker at the start of this call, not the cache's.
			synchronized (this.hostsSynch) {
				isHostsInit = true;
				this.hosts = hosts;
				this.logToHost = logToHost;
				this.logIdToVirtualHostWrapper = logIdToVirtualHostWrapper;
				this.lastMemberModified = lastModified;
			}
			
			// Writes the cache only if its file does not exist yet.
			if (doSave)
				saveHostsCache(true);
		} catch (Exception e) {
			log.error("Failed to update hosts list", e);
		}
	}
	
	/**
	 * Only the master in large-scale mode writes the cache, and only after a scan has set a
	 * positive timestamp. The four values are copied into locals first, so the cache keeps the
	 * references read here even if updateHosts replaces the fields during the write.
	 */
	public void saveHostsCache(boolean onlyIfNotExists) {
		if (LARGE_SCALE_LOADED && this.lastMemberModified > 0 && Configuration.getInstance().isMaster()) {
			if (onlyIfNotExists) {
				File f = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/hosts.obj").getAbsoluteFile();
				if (f.exists())
					return ;
			}
			
			long lastMod = this.lastMemberModified;
			HashMap<String, HostInfo> hosts = this.hosts;
			HashMap<String, String> logToHost = this.logToHost;
			HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper = this.logIdToVirtualHostWrapper;
			try {
				HostsManagerSer cache = new HostsManagerSer();
				cache.setHosts(hosts);
				cache.setCacheLogsToHosts(logToHost);
				cache.setLastModified(lastMod);
				cache.setLogIdToVirtualHostWrapper(logIdToVirtualHostWrapper);
				File f = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/").getAbsoluteFile();
				if (!f.exists()) {
					if (!f.mkdirs())
						log.error("Failed to create directory for saving cache file " + f);
				}
	

				FileUtil.writeToSerializedFile(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/hosts.obj", cache, true, true);
			} catch (Exception e) {
				log.error("Failed to save hosts manager cache", e);
			}
		}
	}

	/**
	 * Each HostInfo is cloned and keyed by the clone's host, so a scan can add log ids without
	 * changing the configured entries in hostsInfos.
	 */
	protected HashMap<String, HostInfo> getClonedHostsInfos() {
		HashMap<String, HostInfo> map = new HashMap<String, HostInfo>();
		Iterator<HostInfo> it = this.hostsInfos.values().iterator();
		while (it.hasNext()) {
			HostInfo info = it.next();
			info = (HostInfo) info.clone();
			map.put(info.getHost(), info);
		}
		return map;
	}

	protected HashMap<String, HostInfo> updateHosts(ModuleMember[] logs, HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, 
			HashMap<String, String> cacheLogsToHosts,
			HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, HashMap<String, HostInfo> cacheHosts) {
		return updateHosts(logs, hosts, logToHost, cacheLogsToHosts, logIdToVirtualHostWrapper, cacheHosts, true);
	}
	
	/**
	 * Binds each log to a host by one of three paths: the member's own host when
	 * useModuleMemberHost is set, a cached host when the file-list optimisation applies, or
	 * resolution from the log's configuration. Logs with an explicit host are bound in two later
	 * passes, so that unknown hosts exist before they are needed. Exceptions are logged, and the
	 * partly filled hosts map is still returned.
	 */
	protected HashMap<String, HostInfo> updateHosts(ModuleMember[] logs, HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, 
			HashMap<String, String> cacheLogsToHosts,
			HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, HashMap<String, HostInfo> cacheHosts,
			boolean useModuleMemberHost) {
		try {
			ModuleMember currentLog = null;
			String currLogId = null;
			HashMap logsToUpdate = new HashMap();
			boolean updatedHost = false;
			if (logs != null) {
				// Log configuration files changed since the last scan, keyed by file name without
				// .xml. Example: a file log42.xml modified at 900 gives the entry log42 -> 900.
				HashMap<String, Long> modifiedFilesMap = new HashMap<String, Long>();
				PropertyManager propsManager = Configuration.getInstance().getPropertiesManager();
				// && binds tighter than ||, so the large-scale property counts only in large-scale
				// mode, while the general property applies everywhere.
				boolean useQuick = LARGE_SCALE_LOADED && propsManager.getPropertyAsBoolean("moduleMemberManager.largeScaleUpdateLogsConfList.useQuick", false) ||
						propsManager.getPropertyAsBoolean("moduleMemberManager.updateLogsConfList.useQuick", false);
				if (this.FILES_LISTOPTIMIZATION_ENABLED) {
					File[] files = SiteManagment.getInstance().getAllLogsFiles(useQuick, this.lastMemberModified);
					if (files != null) {
						File file = null;
						for (int i=0; i<files.length; i++) {
							file = files[i];
							String name = file.getName();
							if (name.endsWith(".xml")) {
								name = name.substring(0, name.length() - 4);
								modifiedFilesMap.put(name, new Long(file.lastModified()));
							}
						}
					}
				}
				
				HashMap<String, List<String>> hostsLogs = new HashMap<>();
				List<String> hostLogs = null;
				for (int i = 0; i < logs.length; i++) {
					updatedHost = false;
					currentLog = logs[i];
					currLogId = currentLog.getId();
					
					if (useModuleMemberHost && currentLog.getHost() != null) {
						updateWithHostAndLog(hosts, currentLog, currLogId, logsToUpdate, hostsLogs);
					} else {
						HostInfo info = null;
						// The cache is used only with a positive timestamp and either a completed
						// scan or large-scale mode, where the timestamp may come from the
						// serialized cache.
						if (this.FILES_LISTOPTIMIZATION_ENABLED && this.lastMemberModified > 0 && (this.isHostsInit || LARGE_SCALE_LOADED)) {
							info = getHostInfo(cacheLogsToHosts, logIdToVirtualHostWrapper, cacheHosts, currLogId, modifiedFilesMap, useQuick);
						}
						
						// A cached host brings its own name, type and default account into the new
						// map.
						if (info != null) {
							updateHost(hosts, logToHost, logIdToVirtualHostWrapper, info.getHost(), info.getName(), info.getType(), currLogId,
									info.getDefaultAccountId());

						} else {
							updateWithAccounts(hosts, logToHost, logIdToVirtualHostWrapper, currLogId, updatedHost);
						}
					}
				}
				
				// Hosts unknown both to the scan and to the configured hosts are created here,
				// typed na and named by their host string, before the last pass needs them.
				Iterator<Map.Entry<String, List<String>>> hostsLogsIt = hostsLogs.entrySet().iterator();
				String logId = null;
				String hostId = null;
				while(hostsLogsIt.hasNext()) {
					Map.Entry<String, List<String>> e = hostsLogsIt.next();
					hostId = e.getKey();
					hostLogs = e.getValue();
					if (hostLogs != null) {
						for (int j=0; j<hostLogs.size(); j++) {
							logId = hostLogs.get(j);
							updateHost(hosts, logToHost, logIdToVirtualHostWrapper, hostId, hostId, "na", logId, null);
						}
					}
					
				}
				
				// Every log with an explicit host is bound last, taking that host's name, type and
				// default account. A log already added by the previous pass is not listed twice.
				Iterator it = logsToUpdate.entrySet().iterator();
				Map.Entry entry = null;
				while (it.hasNext()) {
					entry = (Map.Entry) it.next();
					logId = (String) entry.getKey();
					hostId = (String) entry.getValue();
					updateFromHostInfo(hosts, logToHost, logIdToVirtualHostWrapper, hostId, logId);
				}
			}
		} catch (Exception e) {
			log.error("Failed to update hosts list", e);
		}
		return hosts;
	}

	/**
	 * Resolves a log's host from its configuration. The account type is tried first (telnet gives
	 * unix; ftp, http and db give "na"), then the DataSource machine (windows), then a Windows
	 * event log path, then RemoteZalmerio, then NameExpression directories. When no path handler
	 * bound the log, updateHost binds it, falling back to localhost for a null host.
	 */
	private void updateWithAccounts(HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, String currLogId, boolean updatedHost) throws Exception {
		Element browserElement = SiteManagment.getInstance().getBrowserElem(currLogId, false);

		// A log with no browser element is left unbound.
		if (browserElement != null) {
			String host = null;
			String name = null;
			String type = null;
			String accountId = null; 
			Element accountElement = XMLUtil.getElementByTagName(browserElement, "Account");
			if (accountElement != null) {
				accountId = accountElement.getAttribute("id");
				Account account = AddressBook.getInstance().getAccountById(accountId);

				if (account instanceof TelnetAccount) {
					host = ((TelnetAccount)account).getHost();
					name = ((TelnetAccount)account).getHost();
					type = "unix";
				} else if (account instanceof FTPAccount) {
					host = ((FTPAccount)account).getHost();
					name = ((FTPAccount)account).getHost();
					type = "na";
				} else if (account instanceof HttpAccount) {
					host = ((HttpAccount)account).getUrl().getHost();
					name = ((HttpAccount)account).getUrl().getHost();
					type = "na";
				} else if (account instanceof DBAccount) {
					XpoDriversManager driverMgr = XpoDriversManager.getInstance();
					XpoDriverInfo driverInfo = driverMgr.getDriverById(((DBAccount) account).getDriverType());
					// When the driver is not found the host stays null, but the type is set to na
					// anyway, and the later checks may still find a host.
					if (driverInfo != null) {
						DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
						builder.updateFromAccount((DBAccount)account);
						host = builder.getHost();
						name = builder.getHost();
					}
					type = "na";
				}
			}
			
			if (host == null) {
				Element dataSourceElement = XMLUtil.getElementByTagName(browserElement, "DataSource");
				if (dataSourceElement != null) {
					String machine = dataSourceElement.getAttribute("machine");
					if (machine != null && machine.length() > 0) {
						host = machine;
						name = machine;
						type = "windows";
						// A DataSource machine clears the account id, so this Windows host gets no
						// default account from the log.
						accountId = null;
					} else {
						String classKey = dataSourceElement.getAttribute("classKey");
						if (classKey != null && classKey.indexOf("WinEventDataSource") >= 0) {
							String path = dataSourceElement.getAttribute("logName");
							// Only logName values that contain a slash or backslash are treated as
							// paths. handlePath then binds the log itself, and updatedHost skips
							// the final updateHost.
							if (path != null && path.length() > 0 && (path.indexOf("\\") != -1 || path.indexOf("/") != -1)) {
								handlePath(hosts, logToHost, logIdToVirtualHostWrapper, currLogId, path);
								updatedHost = true;
							}
						}
					}
				}
			}
			
			if (host == null) {
				Element remoteZalmerioElement = XMLUtil.getElementByTagName(browserElement, "RemoteZalmerio");
				if (remoteZalmerioElement != null) {
					String remoteHost = remoteZalmerioElement.getAttribute("host");
					if (remoteHost != null && remoteHost.length() > 0) {
						host = remoteHost;
						name = remoteHost;
						type = "na";
					}
				}
			}
			
			if (host == null) {
				// With no host found yet, NameExpression directories may bind the log, possibly to
				// several hosts.
				updatedHost = isUpdatedHost(hosts, logToHost, logIdToVirtualHostWrapper, currLogId, updatedHost, browserElement);
			}
			
			if (!updatedHost) {
				updateHost(hosts, logToHost, logIdToVirtualHostWrapper, host, name, type, currLogId, accountId);
			}
		}
	}

	/**
	 * A known host is copied into the map with an empty log list. An unknown one is queued in hostsLogs. In both
	 * cases the log is recorded for the final pass.
	 */
	private void updateWithHostAndLog(HashMap<String, HostInfo> hosts, ModuleMember currentLog, String currLogId, HashMap logsToUpdate, 
			HashMap<String, List<String>> hostsLogs) {
		String host = currentLog.getHost();
		HostInfo hostInfo = hosts.get(host);
		if (hostInfo == null) {
			hostInfo = getHostInfo(host, false);
			if (hostInfo != null) {
				hostInfo = (HostInfo) hostInfo.clone();
				hostInfo.setLogIds(new ArrayList());
			}
		}
		if (hostInfo != null) {
			hosts.put(host, hostInfo);
		} else {
			List<String> hostLogs = hostsLogs.get(host);
			if (hostLogs == null) {
				hostLogs = new ArrayList<>();
				hostsLogs.put(host, hostLogs);
			}
			hostLogs.add(currLogId);
		}
		logsToUpdate.put(currLogId, host);
	}

	/**
	 * Returns the cached host only when it is still current: the log's file time is earlier than
	 * lastMemberModified, or the log is not in the changed-file list and useQuick skips the file
	 * check. Example: with lastMemberModified 1000, a file time of 900 reuses the host, while 1200
	 * returns null and the caller resolves the log again from its configuration.
	 */
	private HostInfo getHostInfo(HashMap<String, String> cacheLogsToHosts,  HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, 
			HashMap<String, HostInfo> cacheHosts, String currLogId, HashMap<String, Long> modifiedFilesMap, boolean useQuick) throws IOException {
		HostInfo info = null;
		// This lookup uses the representative, so a comma-joined virtual host resolves to a single
		// key for cacheHosts.
		String host = getCachedHostForLog(cacheLogsToHosts, logIdToVirtualHostWrapper, currLogId);
		if (StringUtil.isNotEmpty(host)) {
			HostInfo tmpInfo = cacheHosts.get(host);
			if (tmpInfo != null) {
				Long timestamp = modifiedFilesMap == null? null: modifiedFilesMap.get(currLogId);
				if (timestamp != null) {
					if (timestamp < this.lastMemberModified)
						info = tmpInfo;
				} else {
					if (useQuick) {
						info = tmpInfo;
					} else {
						// Without useQuick the configuration file is checked directly. A missing
						// file leaves info null.
						File f = SiteManagment.getInstance().getLogBrowserConfigFile(currLogId);
						if (f != null && f.lastModified() < this.lastMemberModified) {
							info = tmpInfo;
						}
					}
				}
			}
	
		}
		return info;
	}

	/**
	 * Follows DataBuilder, RecordsBuilder, RecordBuilder and DataSource, taking the first of each,
	 * and passes the NameExpression children to handleNameExpressionElements. When that DataSource
	 * has none, a nested DataSource is tried. Returns the incoming flag unless NameExpressions
	 * were handled.
	 */
	private boolean isUpdatedHost(HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, String currLogId, boolean updatedHost, Element browserElement) throws Exception {
		Element dataBuilderElement = XMLUtil.getFirstElementByTagName(browserElement, "DataBuilder");
		if (dataBuilderElement != null) {
			Element recordsBuilderElement = XMLUtil.getFirstElementByTagName(dataBuilderElement, "RecordsBuilder");
			if (recordsBuilderElement != null) {
				Element recordBuilderElement = XMLUtil.getFirstElementByTagName(recordsBuilderElement, "RecordBuilder");
				if (recordBuilderElement != null) {
					Element dataSourceElement = XMLUtil.getFirstElementByTagName(recordBuilderElement, "DataSource");
					if (dataSourceElement != null) {
						List nameExpressionElements = XMLUtil.getChildsElementsByTagName(dataSourceElement, "NameExpression");
						if (nameExpressionElements.size() > 0) {
							updatedHost = handleNameExpressionElements(hosts, logToHost, logIdToVirtualHostWrapper, currLogId,
									nameExpressionElements);
						} else {
							Element innerDataSourceElement = XMLUtil.getFirstElementByTagName(dataSourceElement,
									"DataSource");
							if (innerDataSourceElement != null) {
								nameExpressionElements = XMLUtil.getChildsElementsByTagName(innerDataSourceElement,
										"NameExpression");
								if (nameExpressionElements != null) {
									updatedHost = handleNameExpressionElements(hosts, logToHost, logIdToVirtualHostWrapper, currLogId,
											nameExpressionElements);
								}
							}
						}
					}
				}
			}
		}
		return updatedHost;
	}

	/**
	 * Resolves a host from a builder in memory, in this order: FTP, HTTP or DB account, Windows
	 * event log machine, remote account, then the first NameExpression directory. Only the account
	 * branches set a name, so USE_HOST_ACCOUNT_NAME swaps in the account name only there. Returns
	 * null for a null builder or when nothing resolves.
	 */
	public String getHostFromLogBuilder(SimpleLogBrowserBuilder builder) {
		if (builder == null)
			return null;
		String host = null;
		String name = null;
		Account account = builder.getBuilderAccount();
		if (account instanceof FTPAccount) {
			host = account.getHost();
			name = account.getAccountName();
		} else if (account instanceof HttpAccount) {
			host = ((HttpAccount)account).getUrl().getHost();
			name = account.getAccountName();
		} else if (account instanceof DBAccount) {
			XpoDriversManager driverMgr = XpoDriversManager.getInstance();
			XpoDriverInfo driverInfo = driverMgr.getDriverById(((DBAccount) account).getDriverType());
			if (driverInfo != null) {
				DBAccountBuilder dbAccountBuilder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
				dbAccountBuilder.updateFromAccount((DBAccount)account);
				host = dbAccountBuilder.getHost();
				name = account.getAccountName();
			}
		}
		
		if (host == null && builder instanceof WinEventLogBuilder) {
			host = ((WinEventLogBuilder) builder).getMachineName();
		}
		
		if (host == null && builder instanceof RemoteLogBuilder) {
			RemoteXplgAccount remoteAccount = (RemoteXplgAccount) AddressBook.getInstance().getAccountById(((RemoteLogBuilder) builder).getRemoteAccountId());
			host = getHostFromRemoteAccount(builder.getLogBrowserManager(), remoteAccount);
		}
		
		if (host == null) {
			List nameExpressions = builder.getNameExprList();
			if (CollectionUtils.isNotEmpty(nameExpressions)) {
				String dir = ((NameExpression) nameExpressions.get(0)).getDirectory();
				// A directory without a UNC prefix gives localhost. Example: //srv/logs gives srv.
				int indexOfThirdSlash = calculateIndexOfThirdSlash(dir);
				host = indexOfThirdSlash == -1 ? LOCALHOST : getHostFromPath(dir, indexOfThirdSlash);
			}
		}
		
		if (StringUtil.isNotEmpty(host) && StringUtil.isNotEmpty(name)) {
			host = USE_HOST_ACCOUNT_NAME ? name : host;
		}
		return host;
	}
	
	/**
	 * Tries, in order: the host attribute of the log's generated configuration, its Account
	 * element, the DataSource machine, a UNC NameExpression directory, and finally the remote
	 * account's host or name. Unlike getHostFromLogBuilder, a directory that is not UNC leaves the
	 * host empty instead of giving localhost.
	 */
	public String getHostFromRemoteAccount(LogBrowsingManager lbm, RemoteXplgAccount remoteAccount){
		String host = null;
		Element browserElement = getLbmElement(lbm);
		Element accountElement = null;
		
		if(browserElement != null){
			host = browserElement.getAttribute("host");
			if (host == null || host.length() == 0){
				accountElement = XMLUtil.getElementByTagName(browserElement, "Account");
				if(accountElement != null){
					// The account is rebuilt from the XML element, not looked up in the
					// AddressBook.
					Object obj = Configurator.createInstance(accountElement);
					if (obj != null) {
						Account account = (Account)obj;
						account.setConfiguration(accountElement);
						if(account instanceof TelnetAccount)
							host = ((TelnetAccount)account).getHost();
						else if (account instanceof FTPAccount)
							host = ((FTPAccount)account).getHost();
						else if (account instanceof HttpAccount)
							host = ((HttpAccount)account).getUrl().getHost();
						else if (account instanceof DBAccount) {
							XpoDriversManager driverMgr = XpoDriversManager.getInstance();
							XpoDriverInfo driverInfo = driverMgr.getDriverById(((DBAccount) account).getDriverType());
							if (driverInfo != null) {
								DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
								builder.updateFromAccount((DBAccount)account);
								host = builder.getHost();
							}
						}
						
						// Applies only when one of the account branches produced a host.
						if(USE_ACCOUNT_NAME_AS_HOST && StringUtil.isNotEmpty(host))
							host = account.getAccountName();
					}
				}
			}
		}
		
		if (StringUtil.isEmpty(host)){
			Element dataSourceElement = XMLUtil.getElementByTagName(browserElement, "DataSource");
			if (dataSourceElement != null) {
				String machine = dataSourceElement.getAttribute("machine");
				if (machine != null && machine.length() > 0)
					host = machine;
				if(StringUtil.isEmpty(host)){
					List nameExpressionElements = XMLUtil.getChildsElementsByTagName(dataSourceElement,"NameExpression");
					if(CollectionUtils.isNotEmpty(nameExpressionElements)){
							String dir = ((Element)nameExpressionElements.get(0)).getAttribute("dir");
							int indexOfThirdSlash = calculateIndexOfThirdSlash(dir);
							if (indexOfThirdSlash != -1){
								host = getHostFromPath(dir, indexOfThirdSlash);
							}
						}
					}
				}
			}
		
		if(StringUtil.isEmpty(host) && remoteAccount != null)
			host = USE_ACCOUNT_NAME_AS_HOST? remoteAccount.getAccountName(): remoteAccount.getHostName();
		
		return host;
	}
	
	/**
	 * A single pooled builder used by getLbmElement. It is null while a caller has it.
	 */
	protected Object documentBuilderSync = new Object();
	protected DocumentBuilder documentBuilder; 
	
	/**
	 * Writes the log manager's configuration into a new document so its attributes can be read.
	 * Returns null for a null manager, when no builder can be made, or on any exception, which is
	 * logged.
	 */
	private Element getLbmElement(LogBrowsingManager lbm){
		try {
			
			if(lbm == null)
				return null;
			
			DocumentBuilder docBuilder = getDocumentBuilder(lbm);
			if(docBuilder == null)
				return null;
			 
			Document doc = docBuilder.newDocument();
			Element elem = lbm.getConfiguration(doc);
			
			// The builder is returned to the pool only on success. When getConfiguration throws,
			// the builder is dropped and a later call creates a new one.
			releaseDocumentBuilder(docBuilder);
			return elem;
		}catch(Exception e){
			log.error("Failed to fetch lbm element for " + lbm.getId(), e);
			return null;
		}
	}
	
	/**
	 * Takes the pooled builder if it is free and creates a new one otherwise, so concurrent
	 * callers never share a builder. Returns null when creation fails.
	 */
	private DocumentBuilder getDocumentBuilder(LogBrowsingManager lbm){
		DocumentBuilder docBuilder = null;
		synchronized (documentBuilderSync) {
			if (documentBuilder != null) {
				docBuilder = documentBuilder;
				documentBuilder = null;
			}
		}
		if (docBuilder == null) {
			try {
				docBuilder = XMLUtil.createDocumentBuilder();
			} catch (ParserConfigurationException e) {
				log.error("Failed to create document builder for remote log " + lbm.getId(), e);
			}
		}
		return docBuilder;
	}
	
	/**
	 * Resets the builder and makes it the pooled one, replacing any builder already there.
	 */
	private void releaseDocumentBuilder(DocumentBuilder docBuilder){
		synchronized (documentBuilderSync) {
			docBuilder.reset();
			documentBuilder = docBuilder;
		}
	}

	/**
	 * Binds lbmId using the host's stored name, type and default account. Nothing happens when the
	 * host is not in the given map.
	 */
	protected void updateFromHostInfo(HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, String host, String lbmId) throws Exception {
		HostInfo hostInfo = hosts.get(host);
		if (hostInfo != null) {
			String name = hostInfo.getName();
			String type = hostInfo.getType();
			String accountId = hostInfo.getDefaultAccountId();
			updateHost(hosts, logToHost, logIdToVirtualHostWrapper, host, name, type, lbmId, accountId);
		}
	}
	
	/**
	 * May start the first scan before it reads.
	 */
	public HostInfo getHostInfo(String host) {
		return getHostInfo(host, true);
	}
	
	/**
	 * With doUpdate, a manager that has not scanned yet scans first. The read is done under
	 * hostsSynch against the current map.
	 */
	public HostInfo getHostInfo(String host, boolean doUpdate) {
		if (!this.isHostsInit && doUpdate)
			this.updateHosts();
		HostInfo info;
		synchronized (this.hostsSynch) {
			info = this.hosts.get(host);
		}

		return info;
	}
	
	/**
	 * Returns a copy of the host's log ids as a set, or null when the host is unknown or has no
	 * list.
	 */
	public Set getHostLogs(String host) {
		HostInfo hostInfo = getHostInfo(host);
		if (hostInfo != null) {
			ArrayList list = hostInfo.getLogIds();
			if (list != null) {
				return new HashSet(list);
			}
		}
		
		return null;
	}

	/**
	 * Binds the log to the host of every directory. A log that reads from two servers ends up in
	 * both hosts' lists, logToHost keeps the last one, and the virtual wrapper collects both.
	 * Returns true once any element has been handled.
	 */
	private boolean handleNameExpressionElements(HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, String id,
			List nameExpressionElements) throws Exception {
		Element nameExpressionElement = null;
		boolean updatedHost = false;
		for (int j = 0; j < nameExpressionElements.size(); j++) {
			nameExpressionElement = (Element) nameExpressionElements.get(j);
			if (nameExpressionElement != null) {
				String dir = nameExpressionElement.getAttribute("dir");
				handlePath(hosts, logToHost, logIdToVirtualHostWrapper, id, dir);
				updatedHost = true;
			}
		}
		return updatedHost;
	}

	/**
	 * Expands ${...} placeholders first. A UNC path gives a Windows host; any other path leaves
	 * the host null, so updateHost uses localhost.
	 */
	private void handlePath(HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, String id, String dir)
			throws Exception {
		String host = null;
		String name = null;
		String type = null;
		if (dir.contains("${")) {
			dir = ZalmerioUtil.replaceWithEnvVariables(dir);
		}
		int index = calculateIndexOfThirdSlash(dir);
		if (index != -1) {
			host = getHostFromPath(dir, index);
			name = host;
			type = "windows";
		}
		updateHost(hosts, logToHost, logIdToVirtualHostWrapper, host, name, type, id);
	}

	/**
	 * Skips the two leading separators. Example: \\srv\share with a separator at index 5 gives
	 * srv.
	 */
	private String getHostFromPath(String dir, int indexOfThirdSlash) {
		return dir.substring(2, indexOfThirdSlash);
	}

	/**
	 * Returns the index of the first slash or backslash after a leading // or \\, whichever comes
	 * first. Returns -1 when the prefix is missing or no separator follows the server name.
	 * Examples: //srv\a/b gives 5, and //srv gives -1.
	 */
	private int calculateIndexOfThirdSlash(String dir) {
		int index = -1;
		if (dir.startsWith("//") || dir.startsWith("\\\\")) {
			int index1 = dir.indexOf("/", 2);
			int index2 = dir.indexOf("\\", 2);
			if (index1 != -1 && index2 != -1) {
				index = Math.min(index1, index2);
			} else if (index1 != -1) {
				index = index1;
			} else {
				index = index2;
			}
		}
		return index;
	}

	private void updateHost(HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, String host, String name, String type, String id)
			throws Exception {
		updateHost(hosts, logToHost, logIdToVirtualHostWrapper, host, name, type, id, null);
	}

	/**
	 * Adds the log to the host, creating the host with the given name, type and account when
	 * absent. A null host becomes localhost, typed by the operating system in use. For an existing
	 * host, the account becomes the default when the host has none; otherwise it is appended to
	 * the account list once.
	 */
	private void updateHost(HashMap<String, HostInfo> hosts, HashMap<String, String> logToHost, HashMap<String, VirtualHostWrapper> logIdToVirtualHostWrapper, String host, String name, String type, String id, String accountId)
			throws Exception {
		if (host == null) {
			host = LOCALHOST;
			name = LOCALHOST;
			// On this branch a null host ignores any name and type passed in.
			type = ZalmerioSystemInfo.isWindows()? "windows" : "unix";
		}

		if (host != null) {
			HostInfo hostInfo = hosts.get(host);
			ArrayList logIds;
			if (hostInfo == null) {
				hostInfo = new HostInfo(host, name, type);
				hostInfo.setDefaultAccountId(accountId);
				logIds = new ArrayList();
				hostInfo.setLogIds(logIds);
			} else {
				logIds = hostInfo.getLogIds();

				if (logIds == null) {
					logIds = new ArrayList();
					hostInfo.setLogIds(logIds);
				}
				if (accountId != null) {
					String accId = hostInfo.getDefaultAccountId();
					if (accId == null || accId.length() == 0) {
						hostInfo.setDefaultAccountId(accountId);
					} else {
						List accountsIds = hostInfo.getAccountsIds();
						if (accountsIds == null) {
							accountsIds = new ArrayList();
							hostInfo.setAccountsIds(accountsIds);
						}
						String tmp = null;
						boolean found = false;
						for (int i = 0; i < accountsIds.size(); i++) {
							tmp = (String) accountsIds.get(i);
							if (tmp.equals(accountId))
								found = true;
						}
						if (!found) {
							hostInfo.addAccountId(accountId);
						}
					}
				}
			}

			// The log id is added only once, while logToHost is overwritten, so with several hosts
			// the last binding wins there.
			if (!logIds.contains(id))
				logIds.add(id);

			logToHost.put(id, host);
			addToVirtual(logIdToVirtualHostWrapper, id, host);
			hosts.put(host, hostInfo);
		}
	}
	
	public HostInfo[] getAllHostInfos() {
		return getAllHostInfos(false);
	}

	/**
	 * Starts the first scan if needed. With the dashboard filter, each host goes through
	 * isUseInDashboard; otherwise an array snapshot of the current map is returned.
	 */
	public HostInfo[] getAllHostInfos(boolean useInDashboardOnly) {
		if (!this.isHostsInit)
			this.updateHosts();
		if (useInDashboardOnly) {
			Iterator<HostInfo> it = this.hosts.values().iterator();
			HostInfo hostInfo = null;
			List result = new ArrayList();
			while (it.hasNext()) {
				hostInfo = it.next();
				if (isUseInDashboard(hostInfo))
					result.add(hostInfo);
			}
			return (HostInfo[])result.toArray(new HostInfo[result.size()]);
		} else {
			return this.hosts.values().toArray(new HostInfo[this.hosts.size()]);
		}
	}
	
	/**
	 * Returns the hosts that have no configuration of their own for the type, which are the ones
	 * the default applies to. Returns null for a null type.
	 */
	public String[] getAllDefaultMeasurementInfoHosts(String measurementType) {
		if (measurementType == null)
			return null;
		List hostsList = new LinkedList();
		HostInfo[] hostInfos = this.getAllHostInfos();
		HostInfo hostInfo = null;
		HostMeasurementConfiguration measurementConfiguration = null;
		for (int i=0; i<hostInfos.length; i++) {
			hostInfo = hostInfos[i];
			measurementConfiguration = hostInfo.getHostMeasurementConfiguration(measurementType);
			if (measurementConfiguration == null) {
				hostsList.add(hostInfos[i].getHost());
			}
		}
		
		return (String[])hostsList.toArray(new String[hostsList.size()]);
	}
	
	/**
	 * Linear search over all hosts; the first host in map order that lists the log is returned.
	 */
	public HostInfo getLogsHostFromCache(String lbmId) {
		HostInfo[] hostInfos = getAllHostInfos();
		if (hostInfos != null) {
			for (int i=0; i<hostInfos.length; i++) {
				if (hostInfos[i].containsLog(lbmId))
					return hostInfos[i];
			}
		}
		return null;
	}
	
	/**
	 * Resolves the log's host again from scratch and moves the log there. When that host already
	 * exists, the existing instance is kept and only gains the new account ids, so its other logs
	 * and settings stay.
	 */
	public void updateLogsHost(ModuleMember log) {
		HostInfo hostInfo = getLogsHost(log);
		if (hostInfo != null) {
			if (this.hosts.containsKey(hostInfo.getHost())) {
				List accountIds = hostInfo.getAccountsIds();
				hostInfo = this.hosts.get(hostInfo.getHost());
				// merge the resolved host's account ids into the cached host
				if (accountIds != null) {
					for (int i=0; i<accountIds.size(); i++) {
						hostInfo.addAccountId((String) accountIds.get(i));
					}
				}
			} 
			this.setLogsHost(log.getId(), hostInfo);
		}
	}
	
	/**
	 * A null host only unbinds the log. When the log stays on the same host, only the mappings are
	 * refreshed. Otherwise the log is removed from its previous host and added to the new one,
	 * which is registered first if unknown.
	 */
	protected void setLogsHost(String lbmId, HostInfo host) {
		HostInfo previousHost = getLogsHostFromCache(lbmId);
		if (previousHost != null) {
			if (host != null && previousHost.getHost().equals(host.getHost())){
				this.logToHost.put(lbmId, host.getHost());
				addToVirtual(lbmId, host.getHost());
				return;
			}
			
			previousHost.removeLog(lbmId);
			this.logToHost.remove(lbmId);
			this.logIdToVirtualHostWrapper.remove(lbmId);
		}
		if (host != null) {
			if (!this.hosts.containsKey(host.getHost()))
				this.hosts.put(host.getHost(), host);
			host.addLog(lbmId);
			this.logToHost.put(lbmId, host.getHost());
			addToVirtual(lbmId, host.getHost());
		}
		getCachedHostsForLog(lbmId);
	}
	
	/**
	 * Removes the log from its host and drops both of its mappings.
	 */
	public void removeLog(String lbmId) {
		this.setLogsHost(lbmId, null);
	}

	/**
	 * Reads logToHost directly, without the representative lookup, so a comma-joined value is
	 * looked up unchanged in hosts.
	 */
	protected HostInfo getCachedLogsHost(ModuleMember log) {
		String host = this.logToHost.get(log.getId());
		if (host != null) {
			return this.hosts.get(host);
		}

		return null;
	}

	public VirtualHostWrapper getCachedHostsForLog(final String logId) {
		return getCachedHostsForLog(logId, logIdToVirtualHostWrapper);
	}

	public VirtualHostWrapper getCachedHostsForLog(final String logId, final Map<String,VirtualHostWrapper> logIdToVirtualHostWrapper) {
		return logIdToVirtualHostWrapper == null? null : logIdToVirtualHostWrapper.get(logId);
	}
	
	/**
	 * Public lookups skip the representative by default; the scan's internal lookup uses it.
	 */
	public String getCachedHostForLog(final String logId) {
		return getCachedHostForLog(logId, false);
	}
	
	public String getCachedHostForLog(final String logId, boolean useRepresentative) {
		return getCachedHostForLog(logToHost, logIdToVirtualHostWrapper, logId, useRepresentative);
	}
	
	private String getCachedHostForLog(final HashMap<String, String> logToHost, final HashMap<String,VirtualHostWrapper> logIdToVirtualHostWrapper, final String logId) {
		return getCachedHostForLog(logToHost, logIdToVirtualHostWrapper , logId, true);
	}
	
	/**
	 * An empty mapping is reported as null. With useRepresentative and virtual hosts enabled, a
	 * value containing a comma is replaced by the wrapper's representative. When there is no
	 * wrapper, the comma-joined value is returned unchanged.
	 */
	private String getCachedHostForLog(final HashMap<String, String> logToHost, final HashMap<String,VirtualHostWrapper> logIdToVirtualHostWrapper, final String logId, boolean useRepresentative) {
		String host = logToHost.get(logId);
		if (host != null) {
			if (host.isEmpty()) {
				host = null;
			} else if (useRepresentative && isVirtualHostEnabled() && host.contains(",")) {
				VirtualHostWrapper virtualHostWrapper = getCachedHostsForLog(logId, logIdToVirtualHostWrapper);
				if (virtualHostWrapper != null) {
					host = virtualHostWrapper.getRepresentative();
				}
			}
		}
		return host;
	}
	

	protected HostInfo getLogsHost(ModuleMember log) {
		return getLogsHost(log, true);
	}
	/**
	 * Runs the scan for this one log into fresh maps. The live maps serve as cache sources, and a
	 * copy of the virtual map is passed so the live one is not changed. When NameExpressions bind
	 * several hosts, only the first in map order is returned.
	 */
	protected HostInfo getLogsHost(ModuleMember log, boolean useModuleMemberHost) {
		HashMap<String, HostInfo> hostMap = new HashMap<String, HostInfo>();
		HashMap<String, String> logToHostMap = new HashMap<String, String>();
		updateHosts(new ModuleMember[] { log }, hostMap, logToHostMap, logToHost, new HashMap<String, VirtualHostWrapper>(logIdToVirtualHostWrapper), hosts, useModuleMemberHost);

		if (hostMap != null && hostMap.size() > 0) {
			return hostMap.values().iterator().next();
		}

		return null;
	}

	public HashMap getHosts() {
		return getHosts(false);
	}

	/**
	 * With includeEmpty, returns a shallow copy of all hosts. Otherwise only hosts with at least
	 * one log are returned, sharing the same HostInfo instances.
	 */
	public HashMap getHosts(boolean includeEmpty) {
		if (includeEmpty) {
			return new HashMap(this.hosts);
		}
		
		HashMap result = new HashMap();
		Iterator it = this.hosts.entrySet().iterator();
		Map.Entry entry = null;
		Object key = null;
		HostInfo hostInfo = null;
		while (it.hasNext()) {
			entry = (Map.Entry)it.next();
			key = entry.getKey();
			hostInfo = (HostInfo)entry.getValue();
			if (hostInfo.getLogIds() != null && hostInfo.getLogIds().size() > 0) {
				result.put(key, hostInfo);
			}
		}
		
		return result;
	}
	
	/**
	 * Ids that are unknown or fail to load are skipped, with a log entry. A null array returns all
	 * hosts that have logs.
	 */
	public HashMap getLogsByHosts(String[] logIds) {
		if (logIds == null)
			return getHosts();
		List list = new LinkedList();
		SiteManagment mgmt = SiteManagment.getInstance();
		for (int i=0; i<logIds.length; i++) {
			try {
				ModuleMember l = mgmt.getModuleMember(logIds[i]);
				if (l != null)
					list.add(l);
			} catch (Exception e) {
				log.error("Failed to get module member from id " + logIds[i], e);
			}
		}
		
		return getHosts((ModuleMember[])list.toArray(new ModuleMember[list.size()]));
	}

	public HashMap getHosts(ModuleMember[] logs) {
		return getHosts(logs, false);
	}
	
	/**
	 * Builds detached HostInfo entries. With includeEmpty, every host without logs appears with an
	 * empty list. Then each given log is added under its cached host, created with only the name,
	 * type and dashboard flag. Hosts whose logs are all outside the given set do not appear.
	 */
	public HashMap getHosts(ModuleMember[] logs, boolean includeEmpty) {
		if (logs == null)
			return getHosts(includeEmpty);
		HashMap logsByHosts = new HashMap();
		HostInfo cachedHostInfo = null;
		HostInfo hostInfo = null;
		
		HostInfo[] hostsInfos = getAllHostInfos();
		for (int i=0; i<hostsInfos.length; i++) {
			hostInfo = (HostInfo)hostsInfos[i].clone();
			if (includeEmpty && (hostInfo.getLogIds() == null || hostInfo.getLogIds().size() == 0)) {
				hostInfo.setLogIds(new ArrayList());
				logsByHosts.put(hostInfo.getHost(), hostInfo);
			}
		}
		
		for (int i = 0; i < logs.length; i++) {
			if (logs[i] != null) {
				cachedHostInfo = getCachedLogsHost(logs[i]);
				if (cachedHostInfo != null) {
					String host = cachedHostInfo.getHost();
					if (host != null) {
						hostInfo = (HostInfo) logsByHosts.get(host);
						if (hostInfo == null) {
							hostInfo = new HostInfo(host, cachedHostInfo.getName(), cachedHostInfo.getType());
							hostInfo.setUseInDashboardSet(cachedHostInfo.isUseInDashboardSet());
							logsByHosts.put(host, hostInfo);
						}
						hostInfo.addLog(logs[i].getId());
					}
				}
			}
		}

		return logsByHosts;
	}
	
	public Set getHostsByLogs() {
		return getHostsByLogs(false);
	}

	public Set getHostsByLogs(boolean includeEmpty) {
		return getHostsByLogs(includeEmpty, null);
	}
	
	/**
	 * Filters by the user's visibility first; includeEmpty keeps hosts that end with no logs.
	 */
	public Set getHostsByLogs(boolean includeEmpty, UserContext userContext) {
		HashMap<String, HostInfo> hosts = getHosts(userContext);
		if (includeEmpty) {
			return new HashSet(hosts.values());
		}
		
		HashSet<HostInfo> result = new HashSet<HostInfo>();
		Iterator<HostInfo> it = hosts.values().iterator();
		HostInfo hostInfo = null;
		while (it.hasNext()) {
			hostInfo = it.next();
			if (CollectionUtils.isNotEmpty(hostInfo.getLogIds())) {
				result.add(hostInfo);
			}
		}
		
		return result;
	}
	
	/**
	 * Admins and a null context get the live map. Other users get clones that list only the logs
	 * visible to them. A host with no logs is kept, but a host whose logs are all hidden is
	 * dropped. Example: host A with logs x and y, of which only y is visible, yields A with [y].
	 */
	protected HashMap<String, HostInfo> getHosts(UserContext userContext) {
		if (userContext == null || userContext.isAdmin())
			return this.hosts;
		
		if (this.hosts == null) {
			return null;
		}
		
		HashMap<String, HostInfo> hostsMap = new HashMap(this.hosts);
		HashMap<String, HostInfo> userHosts = new HashMap<String, HostInfo>();
		Iterator it = hostsMap.entrySet().iterator();
		Map.Entry entry = null;
		String host = null;
		HostInfo hostInfo = null;
		HostInfo newHostInfo = null;
		List logIds = null;
		String logId = null;
		boolean addHost;
		while (it.hasNext()) {
			addHost = false;
			entry = (Map.Entry)it.next();
			host = (String)entry.getKey();
			hostInfo = (HostInfo)entry.getValue();
			if (hostInfo != null) {
				newHostInfo = (HostInfo)hostInfo.clone();
				newHostInfo.setLogIds(new ArrayList());
				logIds = hostInfo.getLogIds();
				if (logIds != null && logIds.size() > 0) {
					for (int i=0; i<logIds.size(); i++) {
						logId = (String)logIds.get(i);
						if (userContext.isModuleMemberVisible(logId)) {
							addHost = true;
							newHostInfo.addLog(logId);
						}
					}
				} else {
					addHost = true;
				}
			}
			
			if (addHost) {
				if (newHostInfo == null)
					userHosts.put(host, hostInfo);
				else {
					userHosts.put(host, newHostInfo);
				}
			}
		}
		
		return userHosts;
	}
	
	public Set getHostsByLogs(String[] logIds, boolean includeEmpty) {
		if (logIds == null)
			return getHostsByLogs(includeEmpty);
		List list = new LinkedList();
		SiteManagment mgmt = SiteManagment.getInstance();
		for (int i=0; i<logIds.length; i++) {
			try {
				ModuleMember l = mgmt.getModuleMember(logIds[i]);
				if (l != null)
					list.add(l);
			} catch (Exception e) {
				log.error("Failed to get module member from id " + logIds[i], e);
			}
		}
		
		return getHostsByLogs((ModuleMember[])list.toArray(new ModuleMember[list.size()]), includeEmpty);
	}

	/**
	 * Returns a set of detached HostInfo entries, built the same way as getHosts(logs,
	 * includeEmpty).
	 */
	public Set getHostsByLogs(ModuleMember[] logs, boolean includeEmpty) {
		HashMap logsByHosts = getHosts(logs, includeEmpty);
		Collection hosts = logsByHosts.values();
		Set hostsSet = new HashSet();
		hostsSet.addAll(hosts);

		return hostsSet;
	}
	
	/**
	 * Reads from the default configuration of the type only.
	 */
	public HostMeasurementLogLocationInfo getHostMeasurementLogLocationInfo(String measurementType) {
		HostMeasurementConfiguration measurementConfiguration = getDefaultHostMeasurementConfiguration(measurementType);
		if (measurementConfiguration != null) {
			return measurementConfiguration.getMeasurementLocationInfo();
		}
		return null;
	}
	
	/**
	 * Applies an edit to one host: its settings and type, the logs it owns, and its measurement
	 * configurations. Logs named in the request move here from their previous host; logs it owned
	 * before but no longer names are resolved again from their own configuration. A failure at any
	 * step is logged and stops the rest of the edit.
	 */
	public void updateHostInfo(UpdateHostInfoRequest updateHostInfoRequest) {
		if (!updateHostInfoRequest.isRequestValid())
			return;
		try {
			String host = updateHostInfoRequest.getHost();
			String name = updateHostInfoRequest.getName();
			boolean useInDashboard = updateHostInfoRequest.isUseInDashboard();
			boolean useInDashboardSet = updateHostInfoRequest.isUseInDashboardSet();
			Set logIds = updateHostInfoRequest.getLogIds();
			String defaultAccountId = updateHostInfoRequest.getDefaultAccountId();
			UserContext userContext = updateHostInfoRequest.getUserContext();
			
			// A new host uses the host string both as its id and as its host.
			HostInfo hostInfo = hosts.get(host);
			if (hostInfo == null) {
				hostInfo = new HostInfo();
				hostInfo.setId(host);
				hostInfo.setHost(host);
			}
			hostInfo.setName(name);
			hostInfo.setUseInDashboardSet(useInDashboardSet);
			// useInDashboard is applied only when the request marks it as set.
			if (useInDashboardSet)
				hostInfo.setUseInDashboard(useInDashboard);
			hostInfo.setDefaultAccountId(defaultAccountId);
			
			String type = hostInfo.getType();
			// A default account decides the type: ssh gives unix, any other account type gives
			// windows. Localhost that is still untyped or na takes the type of the operating
			// system in use.
			if (defaultAccountId != null) {
				Account account = AddressBook.getInstance().getAccountById(defaultAccountId);
				if (account != null) {
					if (account.getType().equals("ssh")) {
						type = "unix";
					} else {
						type = "windows";
					}
				}
			}
			if ((type == null || type.equals("na")) && host.equals(HostsManager.LOCALHOST))
				type = ZalmerioSystemInfo.isWindows()? "windows" : "unix";
			hostInfo.setType(type);
			
			// The entry is stored in both maps, so the edit survives the next scan, which starts
			// from hostsInfos.
			synchronized (this.hostsSynch) {
				this.hosts.put(host, hostInfo);
			}
			synchronized (this.hostsInfosSynch) {
				this.hostsInfos.put(host, hostInfo);
			}
		
			// Read after the put, so it lists the logs of the entry just stored.
			Set previousHostLogs = this.getHostLogs(host);
			List removedLogs = new ArrayList();
			Iterator it = null;
			if (previousHostLogs != null) {
				// A null log set releases every log the host had before.
				if (logIds == null) {
					removedLogs.addAll(previousHostLogs);
				} else {
					it = previousHostLogs.iterator();
					String previousHostLog = null;
					while (it.hasNext()) {
						previousHostLog = (String) it.next();
						if (!logIds.contains(previousHostLog)) {
							removedLogs.add(previousHostLog);
						}
					}
				}
			}
			
			String logId = null;
			HostInfo previousHostInfo = null;
			String previousHost = null;
			if (logIds != null) {
				it = logIds.iterator();
				while (it.hasNext()) {
					logId = (String) it.next();
					previousHostInfo = getLogsHostFromCache(logId);
					if (previousHostInfo != null) {
						previousHost = previousHostInfo.getHost();
						// Logs already on this host, or with no cached host, are left unchanged.
						// Only logs that move from another host change the maps and get
						// updateLogHost with the new host.
						if (previousHost != null && !previousHost.equals(host)) {
							previousHostInfo.removeLog(logId);
							hostInfo.addLog(logId);
							this.logToHost.put(logId, hostInfo.getHost());
							addToVirtual(logId, hostInfo.getHost());
							SiteManagment.getAdminInstance().updateLogHost(logId, host, userContext, false);
						}
					}
				}
			}
			
			// Each released log leaves this host and is resolved again with its own member host
			// ignored. It joins the resolved host in whichever maps hold it, or loses its mapping
			// when nothing resolves. updateLogHost is then called with an empty host.
			for (int i=0; i<removedLogs.size(); i++) {
				logId = (String) removedLogs.get(i);
				previousHostInfo = getLogsHostFromCache(logId);
				if (previousHostInfo != null) {
					previousHost = previousHostInfo.getHost();
					previousHostInfo.removeLog(logId);
					
					ModuleMember mm = SiteManagment.getInstance().getModuleMember(logId);
					if (mm != null) {
						// The target host is kept in its own variable, so the measurement section
						// below acts on the edited host.
						HostInfo targetHostInfo = getLogsHost(mm, false);
						if (targetHostInfo != null) {
							String hostTmp = targetHostInfo.getHost();
							targetHostInfo = this.hosts.get(hostTmp);
							if (targetHostInfo != null) {
								targetHostInfo.addLog(logId);
							}
							targetHostInfo = this.hostsInfos.get(hostTmp);
							if (targetHostInfo != null) {
								targetHostInfo.addLog(logId);
							}
							this.logToHost.put(mm.getId(), hostTmp);
							addToVirtual(mm.getId(), hostTmp);
						} else {
							this.logToHost.remove(mm.getId());
						}
					}
					
					SiteManagment.getAdminInstance().updateLogHost(logId, "", userContext, false);
				}
			}
			
			// For each measurement type: a missing entry clears the host's setting and removes its
			// scheduler entry; an entry with a runner is stored and scheduled; an entry without a
			// runner is stored and its scheduler entry removed. A null map clears every type.
			HashMap measurementConfigurations = updateHostInfoRequest.getMeasurementConfigurations();
			if (measurementConfigurations != null) {
				String[] measurementTypes = HostMeasurement.getMeasurementTypes();
				HostMeasurementConfiguration measurementConfiguration = null;
				for (int i = 0; i < measurementTypes.length; i++) {
					measurementConfiguration = (HostMeasurementConfiguration) measurementConfigurations.get(measurementTypes[i]);
					if (measurementConfiguration == null) {
						if (hostInfo != null)
							hostInfo.clearHostMeasurementConfiguration(measurementTypes[i]);
						removeMeasurementRunnerScheduler(measurementTypes[i], host);
					} else {
						if (hostInfo != null)
							hostInfo.addHostMeasurementConfiguration(measurementConfiguration);
						if (measurementConfiguration.getMeasurementRunner() != null) {
							updateMeasurementRunnerScheduler(measurementConfiguration.getMeasurementRunner());
						} else {
							removeMeasurementRunnerScheduler(measurementTypes[i], host);
						}
					}
				}
			} else {
				if (hostInfo != null)
					hostInfo.clearHostMeasurementConfigurations();
				String[] measurementTypes = HostMeasurement.getMeasurementTypes();
				for (int i = 0; i < measurementTypes.length; i++) {
					removeMeasurementRunnerScheduler(measurementTypes[i], host);
				}
			}
			
			// Saving also recomputes the default runner hosts and flags the jobs configuration for
			// an update.
			if (updateHostInfoRequest.isDoSave()) {
				updateHostsMeasurementRunnersHosts();
				save();
				ZalmeRioJobsConfiguration.getInstance().setNeedToBeUpdate(true);
			}
			
			// Refreshes the dashboard cache for this host only.
			if (useInDashboard) {
				DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery();
				HashSet hostIdsSet = new HashSet();
				hostIdsSet.add(host);
				query.setHostsIds(hostIdsSet);
				DashboardDataManager.getInstance().updateCache(query);
			}
		} catch (Throwable e) {
			log.error("Failed to update host info of host " + updateHostInfoRequest.getHost(), e);
		}
	}

	private void addToVirtual(String logId,String hostName){
		addToVirtual(logIdToVirtualHostWrapper, logId, hostName);
	}

	/**
	 * Creates the log's wrapper on first use, then adds the host name to it.
	 */
	private void addToVirtual(Map<String, VirtualHostWrapper> logIdToVirtualHostWrapper, String logId, String hostName){
		logIdToVirtualHostWrapper.compute(logId, (k,virtualHostWrapper) -> virtualHostWrapper == null? new VirtualHostWrapper() : virtualHostWrapper).addHostName(hostName);
	}

	private void removeFromVirtual(String logId,String hostName){
		VirtualHostWrapper virtualHostWrapper = logIdToVirtualHostWrapper.get(logId);
		if (virtualHostWrapper != null) {
			virtualHostWrapper.remove(hostName);
		}
	}
	
	/**
	 * Follows the same per-type rules as the measurement part of updateHostInfo, for a given
	 * HostInfo. The info is then stored in both maps so it survives rescans. A null hostInfo does
	 * nothing.
	 */
	public void updateHostMeasurementConfigurations(HostInfo hostInfo, HashMap measurementConfigurations, boolean doSave) {
		if (hostInfo == null)
			return;
		
		if (measurementConfigurations != null) {
			String[] measurementTypes = HostMeasurement.getMeasurementTypes();
			HostMeasurementConfiguration measurementConfiguration = null;
			for (int i = 0; i < measurementTypes.length; i++) {
				measurementConfiguration = (HostMeasurementConfiguration) measurementConfigurations.get(measurementTypes[i]);
				if (measurementConfiguration == null) {
					if (hostInfo != null)
						hostInfo.clearHostMeasurementConfiguration(measurementTypes[i]);
					removeMeasurementRunnerScheduler(measurementTypes[i], hostInfo.getHost());
				} else {
					if (hostInfo != null)
						hostInfo.addHostMeasurementConfiguration(measurementConfiguration);
					if (measurementConfiguration.getMeasurementRunner() != null) {
						updateMeasurementRunnerScheduler(measurementConfiguration.getMeasurementRunner());
					} else {
						removeMeasurementRunnerScheduler(measurementTypes[i], hostInfo.getHost());
					}
				}
			}
		} else {
			if (hostInfo != null)
				hostInfo.clearHostMeasurementConfigurations();
			String[] measurementTypes = HostMeasurement.getMeasurementTypes();
			for (int i = 0; i < measurementTypes.length; i++) {
				removeMeasurementRunnerScheduler(measurementTypes[i], hostInfo.getHost());
			}
		}
		
		
		synchronized (this.hostsSynch) {
			this.hosts.put(hostInfo.getHost(), hostInfo);
		}
		synchronized (this.hostsInfosSynch) {
			this.hostsInfos.put(hostInfo.getHost(), hostInfo);
		}
	
		if (doSave) {
			updateHostsMeasurementRunnersHosts();
			save();
			ZalmeRioJobsConfiguration.getInstance().setNeedToBeUpdate(true);

		}
	}
	
	/**
	 * A null or empty type leaves the query without a group.
	 */
	public void removeHostComputation(String host, String measurementType) {
		ComputationExecutionQuery query = new ComputationExecutionQuery(-1, "Host", host, null);
		if (measurementType != null && measurementType.length() != 0)
			query.setGroup(measurementType);
		ComputationExecutionManager.getInstance().removeComputatationDirectory(query);
	}
	
	public void removeAllHostsComputation(String measurementType) {
		removeAllHostsComputation(measurementType, false);
	}
	
	/**
	 * onlyIfUseDefault limits removal to hosts with no measurement configurations of their own.
	 */
	public void removeAllHostsComputation(String measurementType, boolean onlyIfUseDefault) {
		HostInfo[] hostInfos = this.getAllHostInfos();
		for (int i=0; i<hostInfos.length; i++) {
			if (!onlyIfUseDefault || hostInfos[i].getHostMeasurementConfigurations().size() == 0) {
				removeHostComputation(hostInfos[i].getHost(), measurementType);
			}
		}
	}
	
	/**
	 * User entries are put over the existing ones, so the user file wins for the same type or host
	 * key. Entries found only in the base file stay.
	 */
	protected void merge(HostsManager userHostsManager) {
		if (userHostsManager != null) {
			HashMap userMgrMeasurementConfigurations = userHostsManager.measurementConfigurations;
			if (userMgrMeasurementConfigurations != null) {
				Iterator it = userMgrMeasurementConfigurations.values().iterator();
				HostMeasurementConfiguration measurementConfiguration;
				while (it.hasNext()) {
					measurementConfiguration = (HostMeasurementConfiguration)it.next();
					if (measurementConfiguration != null) {
						this.addHostMeasurementConfiguration(measurementConfiguration);
					}
				}
			}
			
			HashMap<String, HostInfo> userMgrHostsInfos = userHostsManager.hostsInfos;
			if (userMgrHostsInfos != null) {
				Iterator it = userMgrHostsInfos.values().iterator();
				HostInfo hostInfo;
				while (it.hasNext()) {
					hostInfo = (HostInfo)it.next();
					if (hostInfo != null) {
						this.addHostInfo(hostInfo);
					}
				}
			}
		}
	}
	
	/**
	 * Unknown hosts are reported as not used. The lookup may start the first scan.
	 */
	public boolean isUseInDashboard(String host) {
		HostInfo hostInfo = this.getHostInfo(host);
		if (hostInfo != null) {
			return isUseInDashboard(hostInfo);
		}
		
		return false;
	}
	
	/**
	 * A host explicitly switched off is never used. Otherwise it is used when any of its effective
	 * configurations, its own or the default, has a data type other than none. Example: a host
	 * with no settings of its own and a default cpu configuration with data type internal gives
	 * true.
	 */
	public boolean isUseInDashboard(HostInfo hostInfo) {
		if (hostInfo != null){
			boolean result = false;
			if (!hostInfo.isUseInDashboardSet() || hostInfo.isUseInDashboard()) {
				HashMap map = this.getHostMeasurementConfigurations(hostInfo.getHost());
				if (map != null) {
					Iterator iterator = map.values().iterator();
					HostMeasurementConfiguration measurementConfiguration;
					while (iterator.hasNext()) {
						measurementConfiguration = (HostMeasurementConfiguration)iterator.next();
						if (measurementConfiguration.getMeasurementDataType() != null && !measurementConfiguration.getMeasurementDataType().equals("none")) {
							result = true;
							break;
						}
					}
				}
			}
			
			return result;
		}
		
		return false;
	}
	
	public HashSet getHostIdsByLogs(Set logIdsSet) {
		return getHostIdsByLogs(logIdsSet, false);
	}
	
	/**
	 * Returns null, not an empty set, when no host matches.
	 */
	public HashSet getHostIdsByLogs(Set logIdsSet, boolean includeEmpty) {
		HashSet hostIdsSet = null;
		Set hosts = this.getHostsByLogs((String[])logIdsSet.toArray(new String[logIdsSet.size()]), includeEmpty);
		if (hosts != null) {
			Iterator it = hosts.iterator();
			HostInfo hostInfo = null;
			while (it.hasNext()) {
				hostInfo = (HostInfo) it.next();
				if (hostIdsSet == null)
					hostIdsSet = new HashSet();
				hostIdsSet.add(hostInfo.getHost());
			}
		}
		return hostIdsSet;
	}

	/**
	 * Replaces the default configuration per type. A missing type only loses its default scheduler
	 * entry; a present one is stored and scheduled. Default runner hosts are then recomputed and
	 * the file saved.
	 */
	public void updateMeasurementConfigurations(HashMap measurementConfigurations) {
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		HostMeasurementConfiguration measurementConfiguration = null;
		for (int i = 0; i < measurementTypes.length; i++) {
			measurementConfiguration = (HostMeasurementConfiguration) measurementConfigurations.get(measurementTypes[i]);
			if (measurementConfiguration == null) {
				removeMeasurementRunnerScheduler(measurementTypes[i], null);
			} else {
				this.addHostMeasurementConfiguration(measurementConfiguration);
				this.handleMeasurementConfigurationRunner(measurementConfiguration);
			}
		}
		this.updateHostsMeasurementRunnersHosts();
		this.save();
	}

	/**
	 * Registers under the runner's own id with its top-level operation only, without the dashboard
	 * and node checks of updateMeasurementRunnerScheduler. A configuration without a runner loses
	 * its default scheduler entry.
	 */
	protected void handleMeasurementConfigurationRunner(HostMeasurementConfiguration measurementConfiguration) {
		XpoQuartzSchedMgr mgr = (XpoQuartzSchedMgr) ZalmeRioScheduleFactory.getSchdulingManager();
		XpoScheduledOperation scheduledOp = null;
		HostsMeasurementRunner measurementRunner = measurementConfiguration.getMeasurementRunner();
		if (measurementRunner != null) {
			scheduledOp = measurementRunner.getSchedOp();
			List scheduledOpsList = new ArrayList();
			if (scheduledOp != null)
				scheduledOpsList.add(scheduledOp);
			mgr.setScheduledOps(measurementRunner.getId(), scheduledOpsList);
		} else {
			this.removeMeasurementRunnerScheduler(measurementConfiguration.getMeasurementType(), null);
		}
	}
	
	/**
	 * A null host addresses the entry of the default runner.
	 */
	protected void removeMeasurementRunnerScheduler(String measurementType, String host) {
		String id = DashboardAdminHelper.getHostsMeasurementRunnerId(host, measurementType);
		
		XpoQuartzSchedMgr mgr = (XpoQuartzSchedMgr) ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.removeScheduleOp(id);
	}
	
	/**
	 * Saves the new status under reports/hosts/<host>/<type>/ and caches it. A failed run with no
	 * earlier data is marked as having no data when the folder holds at most one file. Example:
	 * the first run for a host fails and the folder holds one file, so dataExists becomes false.
	 */
	public void updateHostExecutionStatus(String host, int status, long executionTime, String errorMessage, String measurmentType) {
		synchronized (this.hostsExecutions) {
			MeasurementExecutionStatus oldMeasureStatus = (MeasurementExecutionStatus)hostsExecutions.get(host + "_" + measurmentType);
			MeasurementExecutionStatus measureStatus = new MeasurementExecutionStatus(status, executionTime,
					errorMessage);
			// A null type drops the type folder and writes straight into the host folder.
			File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "reports/hosts/" + host + "/" + (measurmentType == null ? "" : measurmentType + "/"));
			if (!dir.exists()) {
				if (!dir.mkdirs())
					log.error("Failed to save MeasurementExecutionStatus in directory " + dir);
			}
			try {
				measureStatus.save(dir);
			} catch (Exception e) {
				log.error("Failed to save MeasurementExecutionStatus in directory " + dir, e);
			}
			if ((oldMeasureStatus == null || (!oldMeasureStatus.isDataExists())) && measureStatus.measurementExecutionFailed()) {
				File[] files = dir.listFiles();
				if (files == null || files.length <= 1)
					measureStatus.setDataExists(false);
			}
			hostsExecutions.put(host + "_" + measurmentType, measureStatus);
		}
	}
	
	/**
	 * Returns null when the status file is gone, and removes the cached entry in that case.
	 * Otherwise it returns the cached status, or reads one from disk using the same no-data rule
	 * as updateHostExecutionStatus.
	 */
	public MeasurementExecutionStatus getLastHostExecution(String host, String measurmentType) {
		File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "reports/hosts/" + host + "/" + (measurmentType == null ? "" : measurmentType + "/"));
		File f = MeasurementExecutionStatus.getStatusFile(dir);
		if (!f.exists()) {
			synchronized (hostsExecutions) {
				hostsExecutions.remove(host + "_" + measurmentType);
			}
			return null;
		}
		MeasurementExecutionStatus lastExecution = (MeasurementExecutionStatus)hostsExecutions.get(host + "_" + measurmentType);
		if (lastExecution == null) {
			synchronized (hostsExecutions) {
				
				lastExecution = MeasurementExecutionStatus.createMeasurementExecutionStatus(dir);
				if (lastExecution != null && lastExecution.measurementExecutionFailed()) {
					File[] files = dir.listFiles();
					if (files == null || files.length <= 1)
						lastExecution.setDataExists(false);
				}
			}
		}
		return lastExecution;
	}
	
	/**
	 * Only a host with no logs is deleted. Execution cache entries are removed for the cpu, memory
	 * and diskSpace types, runner hosts are recomputed and the file is saved. Metric data is
	 * removed only when asked.
	 */
	public void deleteHost(String host, boolean deleteMetricsData) {
		HostInfo hostInfo = getHostInfo(host);
		if (hostInfo != null && (hostInfo.getLogIds() == null || hostInfo.getLogIds().isEmpty())) {
			synchronized (this.hostsSynch) {
				this.hosts.remove(host);
			}
			synchronized (this.hostsInfosSynch) {
				this.hostsInfos.remove(host);
			}
			synchronized (this.hostsExecutions) {
				this.hostsExecutions.remove(host + "_cpu");
				this.hostsExecutions.remove(host + "_memory");
				this.hostsExecutions.remove(host + "_diskSpace");
			}
	
			updateHostsMeasurementRunnersHosts();
			save();
			if (deleteMetricsData) {
				removeHostComputation(host, null);
			}
		}
	}
	
	public void removeHostExecutionStatusFromCache(String host, String measurmentType) {
		synchronized (this.hostsExecutions) {
			this.hostsExecutions.remove(host + "_" + measurmentType);
		}
	}
	
	/**
	 * Checks the in-memory cache only, not the status file on disk.
	 */
	public boolean isHostExecutionStatusCacheExists(String host, String measurmentType) {
		return hostsExecutions.containsKey(host + "_" + measurmentType);
	}
	
	/**
	 * Without a repository, the message is used as its own key, and the other two lookups return
	 * the key unchanged.
	 */
	public String getErrorMessageKey(String message) {
		return this.errorsRepository == null ? message : errorsRepository.getErrorMessageKey(message);
	}
	
	public String getErrorDescription(String errorKey) {
		return this.errorsRepository == null ? errorKey : errorsRepository.getErrorDescription(errorKey);
	}
	
	public String getErrorDisplayName(String errorKey) {
		return this.errorsRepository == null ? errorKey : errorsRepository.getErrorDisplayName(errorKey);
	}
	
	/**
	 * Runs each internal-data measurement of the host once, in the calling thread, with a file
	 * writer, and reports for each type whether the last execution succeeded. Other data types are
	 * skipped. A measurement that throws is logged and left out of the result.
	 */
	public VerifyHostResult verifyHost(String host) {
		VerifyHostResult verifyHostResult = new VerifyHostResult();
		HostInfo hostInfo = getHostInfo(host);
		if (hostInfo != null) {
			HashMap hostMeasurementConfigurations = getHostMeasurementConfigurations(host);
			if (hostMeasurementConfigurations != null) {
				Iterator it = hostMeasurementConfigurations.entrySet().iterator();
				Map.Entry entry = null;
				String measurementType = null;
				HostMeasurementConfiguration measurementConfiguration = null;
				String measurementDataType = null;
				HostMeasurementRunner runner = null;
				VerifyHostResult.VerifyHostResultElement resultElement = null;
				MeasurementExecutionStatus status = null;
				while (it.hasNext()) {
					entry = (Map.Entry) it.next();
					measurementType = (String) entry.getKey();
					measurementConfiguration = (HostMeasurementConfiguration) entry.getValue();
					measurementDataType = measurementConfiguration.getMeasurementDataType();
					if ("internal".equals(measurementDataType)) {
						// Clearing the cached status means the status read below comes either from
						// this run's update or from the file on disk.
						removeHostExecutionStatusFromCache(host, measurementType);
						runner = new HostMeasurementRunner();
						runner.setHostInfo(hostInfo);
						runner.setMeasurementType(measurementType);
						runner.setWriterType("file");
						try {
							runner.run(null);
							resultElement = verifyHostResult.new VerifyHostResultElement();
							resultElement.setMeasurementType(measurementType);
							resultElement.setDisplayName(HostMeasurement.getMeasurementDisplayName(measurementType));
							status = getLastHostExecution(host, measurementType);
							String message = "";
							if (status != null) {
								resultElement.setVerified(status.measurementExecutionOk());
								message = status.getErrorMessage();
							} else {
								resultElement.setVerified(false);
								// With no status, a host typed na gets a fixed explanation. The
								// message is then turned into a key and a description.
								if (hostInfo.getType().equals("na"))
									message = "Server type is unknown";
							}
							if (!resultElement.isVerified()) {
								String messageKey = this.getErrorMessageKey(message);
								String description = this.getErrorDescription(messageKey);
								resultElement.setErrorMessage(description);
							}
							verifyHostResult.addVerifyHostResultElement(resultElement);
						} catch (Exception e) {
							log.error("Failed to verify " + measurementType + " of host " + host, e);
						} finally {
							runner.dispose();
						}
					}
				}
			}
		}
		return verifyHostResult;
	}
	
	/**
	 * Returns null when account names are disabled or the host is empty. The lookup does not start
	 * a scan.
	 */
	public String getHostAccountName(String host) {
		if (!this.USE_HOST_ACCOUNT_NAME)
			return null;
		if (host != null && host.length() > 0) {
			return getHostAccountName(getHostInfo(host, false));
		}
		return null;
	}
	
	/**
	 * Gives a name only when the host has exactly one account id and that account is found. The
	 * existing AddressBook object is preferred, with getInstance used when it returns null.
	 */
	public String getHostAccountName(HostInfo hostInfo) {
		if (hostInfo == null)
			return null;
		if (!this.USE_HOST_ACCOUNT_NAME)
			return null;
		List list = hostInfo.getAccountsIds();
		if (list != null && list.size() == 1) {
			String id;
			for (int j = 0; j < list.size(); j++) {
				id = (String) list.get(j);
				AddressBook addressBook = AddressBook.getInstanceObjectOnly();
				if (addressBook == null)
					addressBook = AddressBook.getInstance();
				Account acc = addressBook
						.getAccountById(id);
				if (acc != null) {
					return acc.getAccountName();
				}
			}
		}
		return null;
	}
	
	public String[] getHostAccountsName(String host) {
		if (!this.USE_HOST_ACCOUNT_NAME)
			return null;
		if (host != null && host.length() > 0) {
			return getHostAccountsName(getHostInfo(host, false));
		}
		return null;
	}
	
	/**
	 * Returns the names in lower case, in account id order. An id whose account is not found
	 * leaves a null slot.
	 */
	public String[] getHostAccountsName(HostInfo hostInfo) {
		if (hostInfo == null)
			return null;
		if (!this.USE_HOST_ACCOUNT_NAME)
			return null;
		List list = hostInfo.getAccountsIds();
		if (list != null && list.size() > 0) {
			String[] result = new String[list.size()];
			String id;
			for (int j = 0; j < list.size(); j++) {
				id = (String) list.get(j);
				AddressBook addressBook = AddressBook.getInstanceObjectOnly();
				if (addressBook == null)
					addressBook = AddressBook.getInstance();
				Account acc = addressBook
						.getAccountById(id);
				if (acc != null) {
					result[j] = acc.getAccountName().toLowerCase();
				}
			}
			return result;
		}
		return null;
	}

	protected void saveHostsCache(){
	}

	public static boolean isVirtualHostEnabled() {
		return IS_VIRTUAL_ENABLED;
	}

	public static String getVirtualColumnName() {
		return VIRTUAL_COLUMN_NAME;
	}
}
