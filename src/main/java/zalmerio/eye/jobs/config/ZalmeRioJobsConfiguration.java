/*
 * Loads job scheduling settings from a system XML file and then a user XML file, and indexes
 * per-host settings and job group settings so that queued jobs can be matched to a group and hosts
 * to their limits. A lazily built singleton holds the indexes. save() writes the non-system
 * entries back to the user file and clears the singleton, and checkForChanged() clears it when
 * either watched file changes, so the next getInstance() rebuilds from disk. Thread limits come
 * from the shared property manager and fall back to processors times a per-CPU factor. Group
 * lookup tries lists keyed "type_key", "_key", "type" and "", in that order, and takes the first
 * group whose filters and key test pass.
 */
package zalmerio.eye.jobs.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ZalmeRioJobsConfiguration {

	protected Logger log = Logger.getLogger(getClass());

	public static final String MAX_THREAD_PER_CPU_PROPERTY = "jobs.workers.maxThreadsPerCpu";
	public static final String CLUSTER_MAX_THREAD_PER_CPU_PROPERTY = "jobs.workers.maxThreadsPerCpuCluster";
	public static final String MAX_THREAD_TOTAL_PROPERTY = "jobs.workers.maxThreadsTotal";
	public static final String USER_THREAD_PROPERTY = "jobs.workers.userThreads";
	public static final String NEW_USER_THREAD_PROPERTY = "jobs.workers.newUserThreadsTotal";

	public static final String JOBS_CONFIG_ELE = "JobsConfig";
	public static final String JOBS_HOSTS_CONFIG_ELE = "JobsHostsConfig";
	public static final String JOBS_GROUPS_CONFIG_ELE = "JobsGroupsConfig";
	
	public static final String SYSTEM_JOBS_CONFIG_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/systemJobsConfiguration.xml";
	public static final String USER_JOBS_CONFIG_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/userJobsConfiguration.xml";
	/**
	 * Read once when the class loads; a value of zero or less makes updateMaxStoreCollectionJobs
	 * fall back to the thread limits.
	 */
	public static int MAX_NUMBER_OF_STORE_COLLECTION_JOBS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfJobs", 2);
	/**
	 * Stays -1 until init() runs updateMaxJobs, and likewise for maxStoreCollectionJobs.
	 */
	protected int maxJobs = -1;
	protected int maxStoreCollectionJobs = -1;
	
	/**
	 * Maps a host name, host type or "default" to its host config; a later entry for the same host
	 * replaces an earlier one, so the user file overrides the system file.
	 */
	protected HashMap hostsConfigMap = new HashMap();
	/**
	 * Keeps the system-flagged host configs so that removeJobsHostConfig can restore them after a
	 * user override is removed.
	 */
	protected HashMap systemHostsConfigMap = new HashMap();
	/**
	 * Maps a lookup key ("type_key", "_key", "type" or "") to an ArrayList of group configs; one
	 * group can appear under several keys.
	 */
	protected HashMap groupsConfigMap = new HashMap();
	/**
	 * Holds every accepted group in the order it was added, including master-only ones that were
	 * not indexed for matching; save() serialises from this list.
	 */
	protected ArrayList groupsConfigList = new ArrayList();
	protected HashMap systemGroupsConfigMap = new HashMap();
	/**
	 * Maps a group id to its config; a later group with the same id replaces the entry here, but
	 * both stay in groupsConfigList.
	 */
	protected HashMap groupsNamesConfigMap = new HashMap();

	protected Properties jobsProp = new Properties();
	/**
	 * Both watchers are polled by checkForChanged to detect edits to either file.
	 */
	protected FileWatcher systemFileWatcher = new FileWatcher(SYSTEM_JOBS_CONFIG_FILE);
	protected FileWatcher userFileWatcher = new FileWatcher(USER_JOBS_CONFIG_FILE);

	/**
	 * Only these four keys are copied into jobsProp; the cluster per-CPU key is not among them.
	 */
	public static final String[] jobsPropKeys = { MAX_THREAD_PER_CPU_PROPERTY, MAX_THREAD_TOTAL_PROPERTY, USER_THREAD_PROPERTY, NEW_USER_THREAD_PROPERTY };
	
	/**
	 * Volatile so that the unlocked read in getInstance sees a fully initialised instance.
	 */
	private static volatile ZalmeRioJobsConfiguration current = null;

	/**
	 * When set, the next checkForChanged that finds no file change resets the filters of every
	 * group.
	 */
	protected boolean needToBeUpdate = false;
	
	/**
	 * The instance is built and initialised inside the lock, and it is published to current only
	 * after init() finishes.
	 */
	public static ZalmeRioJobsConfiguration getInstance() {
		if (current == null) {
			synchronized (ZalmeRioJobsConfiguration.class) {
				if (current == null) {
					ZalmeRioJobsConfiguration instance = new ZalmeRioJobsConfiguration();
					instance.init();
					current = instance;
				}
			}
		}
		return current;
	}

	/**
	 * The files are loaded first; the two limit updates read the property manager directly rather
	 * than jobsProp.
	 */
	public void init() {
		load();
		loadProperties();
		updateMaxJobs();
		updateMaxStoreCollectionJobs();
	}

	protected void updateMaxJobs() {
		// For example, with the total unset (-1), 8 processors and a per-CPU factor of 2.0 the
		// limit is 16; the cast truncates, so 3 processors at 1.5 give 4.
		int maxJobs = getMaxThreadsTotal();
		if (maxJobs <= 0) {
			int processors = Configuration.getInstance().getAvailableProcessors();
			maxJobs = (int) (processors * getMaxThreadsPerCPU());
		}
		this.maxJobs = maxJobs;
	}

	protected void updateMaxStoreCollectionJobs() {
		// A configured value of 2 is used as is; 0 or less falls back to the total thread limit,
		// then to processors times the per-CPU factor.
		int maxStoreCollectionJobs = MAX_NUMBER_OF_STORE_COLLECTION_JOBS;
		
		if (maxStoreCollectionJobs <= 0) {
			maxStoreCollectionJobs = getMaxThreadsTotal();
			if (maxStoreCollectionJobs <= 0) {
				int processors = Configuration.getInstance().getAvailableProcessors();
				maxStoreCollectionJobs = (int) (processors * getMaxThreadsPerCPU());
			}
		}
		this.maxStoreCollectionJobs = maxStoreCollectionJobs;
	}
	
	protected void loadProperties() {
		PropertyManager mgr = Configuration.getInstance().getPropertiesManager();
		if (mgr != null) {
			// Keys that the manager does not hold are left unset in jobsProp.
			for (int i = 0; i < jobsPropKeys.length; i++) {
				String key = jobsPropKeys[i];
				String value = mgr.getProperty(key);
				if (value != null) {					
					jobsProp.setProperty(key, value);
				}
			}
		}
	}

	protected void load() {
		File f = null;
		Document doc = null;
		Element elem = null;

		// The system file is parsed first so that entries from the user file, applied second,
		// overwrite the same host keys and group ids.
		f = new File(SYSTEM_JOBS_CONFIG_FILE);
		// A parse failure is logged and does not stop the user file from loading.
		try {
			if (f.exists()) {
				doc = XMLUtil.parseXML(f.getAbsolutePath());
				elem = doc.getDocumentElement();
				if (elem != null) {
					setConfiguration(elem);
				}
			}
		} catch (Exception e) {
			log.error("Failed to load resource manager's system configuration from " + f.getName(), e);
		}

		f = new File(USER_JOBS_CONFIG_FILE);
		if (f.exists()) {
			try {
				doc = XMLUtil.parseXML(f.getAbsolutePath());
				elem = doc.getDocumentElement();
				if (elem != null) {
					setConfiguration(elem);
				}
			} catch (Exception e) {
				log.error("Failed to load resource manager's configuration from " + f.getName(), e);
			}
		}

	}

	/**
	 * Both sections are optional; a missing JobsHostsConfig or JobsGroupsConfig element is
	 * skipped.
	 */
	protected void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		Element hostsElem = XMLUtil.getFirstElementByTagName(elem, JOBS_HOSTS_CONFIG_ELE);
		if (hostsElem != null) {
			List list = XMLUtil.getElementsByTagName(hostsElem, "JobsHostConfig");
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					ZalmeRioJobsHostConfiguration hostConfig = new ZalmeRioJobsHostConfiguration();
					hostConfig.setConfiguration(e);
					addJobsHostConfig(hostConfig);
				}
			}
		}

		Element groupsElem = XMLUtil.getFirstElementByTagName(elem, JOBS_GROUPS_CONFIG_ELE);
		if (groupsElem != null) {
			List list = XMLUtil.getElementsByTagName(groupsElem, "JobsGroupConfig");
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					ZalmeRioJobsGroupConfiguration groupConfig = new ZalmeRioJobsGroupConfiguration();
					groupConfig.setConfiguration(e);
					addJobsGroupConfig(groupConfig);
				}
			}
		}
	}

	public void addJobsHostConfig(ZalmeRioJobsHostConfiguration config) {
		// Configs without a host are dropped, because the host is the map key.
		if (config != null && config.getHost() != null) {
			hostsConfigMap.put(config.getHost(), config);
			if (config.isSystem()) {
				systemHostsConfigMap.put(config.getHost(), config);
			}
		}
	}

	/**
	 * Removing a user entry falls back to the system config for that host, if the system file
	 * supplied one.
	 */
	public void removeJobsHostConfig(String host) {
		hostsConfigMap.remove(host);
		if (systemHostsConfigMap.containsKey(host)) {
			hostsConfigMap.put(host, systemHostsConfigMap.get(host));
		}
	}
	
	public void addJobsGroupConfig(ZalmeRioJobsGroupConfiguration config) {
		// Groups with a null or empty id are ignored entirely.
		if (config != null && config.getId() != null && config.getId().length() > 0) {
			groupsConfigList.add(config);
			if (config.isSystem()) {
				systemGroupsConfigMap.put(config.getId(), config);
			}
			groupsNamesConfigMap.put(config.getId(), config);

			// Master-only groups are still recorded in the list and id map, so they can be saved
			// and found by id, but they are not indexed for matching on a node that is neither
			// master nor allowed to act as one.
			if (config.isMasterOnly() && !Configuration.getInstance().isMaster() 
					&& !Configuration.getInstance().isAllowedMasterOrProcessor(true)) {
				return;
			}

			boolean addEmpty = true;
			if (config.getKey() != null && config.getKey().length() > 0) {
				addEmpty = false;
				// For example, type "a,b" with key "x" is indexed under "a_x" and "b_x"; an empty
				// type gives the single key "_x".
				String[] types = config.getType() == null ||  config.getType().length() == 0 ? new String[] { "" } : config.getType().split(",");
				String[] keys = config.getKey().split(",");
				for (int j = 0; j < types.length; j++) {
					String type = types[j];
					for (int i = 0; i < keys.length; i++) {
						String key = keys[i];
						String hashKey = type + "_" + key;
						ArrayList list = (ArrayList) groupsConfigMap.get(hashKey);
						if (list == null) {
							list = new ArrayList();
							groupsConfigMap.put(hashKey, list);
						}
						list.add(config);
					}
				}
			}
			// A group with a type is also indexed under each bare type, which serves jobs whose
			// key has no specific entry.
			if (config.getType() != null && config.getType().length() > 0) {
				boolean createList = !addEmpty;
				addEmpty = false;
				String[] types = config.getType().split(",");
				for (int j = 0; j < types.length; j++) {
					String type = types[j];
					String hashKey = type;
					ArrayList list = (ArrayList) groupsConfigMap.get(hashKey);
					if (list == null || createList) {
						list = new ArrayList();
						groupsConfigMap.put(hashKey, list);
					}
					list.add(config);
				}
			}
			// A group with neither key nor type goes under "" and acts as a catch-all in the last
			// lookup step.
			if (addEmpty) {
				String hashKey = "";
				ArrayList list = (ArrayList) groupsConfigMap.get(hashKey);
				if (list == null) {
					list = new ArrayList();
					groupsConfigMap.put(hashKey, list);
				}
				list.add(config);

			}
		}
	}

	public ZalmeRioJobsGroupConfiguration getJobsGroupConfig(String id) {
		return (ZalmeRioJobsGroupConfiguration) groupsNamesConfigMap.get(id);
	}

	public void removeJobsGroupConfig(String id) {
		// An unknown id yields null, which the overload returns on without changing anything.
		removeJobsGroupConfig(getJobsGroupConfig(id));
	}	
	
	public void removeJobsGroupConfig(ZalmeRioJobsGroupConfiguration config) {
		if (config == null) {
			return;
		}
		if (config != null) {
			// Removal builds its keys from the whole type and key strings, without splitting them
			// on commas.
			boolean removeEmpty = true;
			if (config.getKey() != null && config.getKey().length() > 0) {
				removeEmpty = false;
				String hashKey = config.getType() + "_" + config.getKey();
				ArrayList list = (ArrayList) groupsConfigMap.get(hashKey);
				if (list != null) {
					list.remove(config);
				}
			}
			if (config.getType() != null && config.getType().length() > 0) {
				removeEmpty = false;
				String hashKey = config.getType();
				ArrayList list = (ArrayList) groupsConfigMap.get(hashKey);
				if (list != null) {
					list.remove(config);
				}
			}
			if (removeEmpty) {
				String hashKey = "";
				ArrayList list = (ArrayList) groupsConfigMap.get(hashKey);
				if (list != null) {
					list.remove(config);
				}

			}
			// The list and the id map are cleared last, whichever index lists held the group.
			groupsConfigList.remove(config);
			groupsNamesConfigMap.remove(config.getId());
		}
	}
	
	/**
	 * Returns false and prints the stack trace on any failure; on success it clears the singleton
	 * so that the next getInstance re-reads both files.
	 */
	public boolean save() {
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(USER_JOBS_CONFIG_FILE));
			synchronized (ZalmeRioJobsConfiguration.class) {
				current = null;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * System entries are skipped because they belong to the system file; only user entries are
	 * written.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(JOBS_CONFIG_ELE);
		Element e = doc.createElement(JOBS_HOSTS_CONFIG_ELE);
		Iterator iterator = hostsConfigMap.values().iterator();
		while (iterator.hasNext()) {
			ZalmeRioJobsHostConfiguration hostConfig = (ZalmeRioJobsHostConfiguration) iterator.next();
			if (!hostConfig.isSystem()) {
				Element hostElem = hostConfig.getConfiguration(doc);
				if (hostElem != null) {
					e.appendChild(hostElem);
				}
			}
			elem.appendChild(e);
		}
		
		e = doc.createElement(JOBS_GROUPS_CONFIG_ELE);
		iterator = groupsConfigList.iterator();
		while (iterator.hasNext()) {
			ZalmeRioJobsGroupConfiguration groupConfig = (ZalmeRioJobsGroupConfiguration) iterator.next();
			if (!groupConfig.isSystem()) {
				Element hostElem = groupConfig.getConfiguration(doc);
				if (hostElem != null) {
					e.appendChild(hostElem);
				}
			}
			elem.appendChild(e);
		}
		return elem;
	}

	public int getMaxJobs() {
		return maxJobs;
	}

	public void setMaxJobs(int maxJobs) {
		this.maxJobs = maxJobs;
	}

	public int getMaxStoreCollectionJobs() {
		return maxStoreCollectionJobs;
	}

	public void setMaxStoreCollectionJobs(int maxStoreCollectionJobs) {
		this.maxStoreCollectionJobs = maxStoreCollectionJobs;
	}

	public HashMap getHostsConfigMap() {
		return hostsConfigMap;
	}

	public void setHostsConfigMap(HashMap hostsConfigMap) {
		this.hostsConfigMap = hostsConfigMap;
	}

	/**
	 * The fallback order is exact host, then the host's type from HostsManager unless that type is
	 * "na", then "default"; the result is null if none of these is present. A null or empty host
	 * is looked up as "localhost".
	 */
	public ZalmeRioJobsHostConfiguration getHostConfiguration(String host) {
		if (host == null || host.length() == 0) {
			host = "localhost";
		}

		ZalmeRioJobsHostConfiguration hostConfiguration = (ZalmeRioJobsHostConfiguration) hostsConfigMap.get(host);
		if (hostConfiguration == null) {
			HostInfo info = HostsManager.getInstance().getHostInfo(host);
			if (info != null && !info.getType().equals("na")) {
				String type = info.getType();
				hostConfiguration = (ZalmeRioJobsHostConfiguration) hostsConfigMap.get(type);
			}
			if (hostConfiguration == null) {
				hostConfiguration = (ZalmeRioJobsHostConfiguration) hostsConfigMap.get("default");
			}
		}

		return hostConfiguration;
	}

	/**
	 * Returns null when no groups are indexed or when the job carries no details, since the
	 * filters need the details.
	 */
	public ZalmeRioJobsGroupConfiguration getGroupConfiguration(ZalmeRioQueueJob job) {
		if (groupsConfigMap.isEmpty()) {
			return null;
		} else {
			String jobType = job.getJobType();
			String jobKey = job.getJobKey();
			ZalmeRioQueueJobDetails details = job.getDetails();
			if (details == null) {
				return null;
			}
			
			// For example, type "export" and key "daily" try "export_daily", then "_daily", then
			// "export", then "".
			String defKey = jobType + "_" + jobKey;
			String logId = details.getLogId();
			// Applications arrive as one comma-separated string; null leaves apps null so the
			// application filter is skipped.
			String[] apps =  details.getApplications() == null ? null : details.getApplications().split(",");
			String host = details.getHost();
			
			ZalmeRioJobsGroupConfiguration result = getGroupConfiguration((List) groupsConfigMap.get(defKey), jobType, jobKey, logId, apps, host);
			
			if (result == null) {
				result = getGroupConfiguration((List) groupsConfigMap.get("_" + jobKey), jobType, jobKey, logId, apps, host);
			}
			
			if (result == null) {			
				result = getGroupConfiguration((List) groupsConfigMap.get(jobType), jobType, jobKey, logId, apps, host);
			}
			if (result == null) {			
				result = getGroupConfiguration((List) groupsConfigMap.get(""), jobType, jobKey, logId, apps, host);
			}

			return result;
		}

	}
	
	/**
	 * The first group in list order that passes wins; groups from the system file were added
	 * before user ones, so they come first within a list.
	 */
	private ZalmeRioJobsGroupConfiguration getGroupConfiguration(List groupConfigurationsList, String jobType, String jobKey, String logId, String[] apps, String host) {
		ZalmeRioJobsGroupConfiguration result = null;

		if (groupConfigurationsList != null) {
			for (int i = 0; i < groupConfigurationsList.size(); i++) {
				ZalmeRioJobsGroupConfiguration groupConfig = (ZalmeRioJobsGroupConfiguration) groupConfigurationsList.get(i);
				// A group with an empty include string starts out included, and only its exclude
				// filters or key test can reject it.
				boolean isInclude = groupConfig.getInclude().length() == 0;
				// When the job has a log id, only the log-id filters apply, applications and host
				// are not checked, and the log id must be explicitly included.
				if (logId != null && logId.length() > 0) {
					if (groupConfig.isExcludeQuery(logId)) {
						continue;
					} else if (groupConfig.isIncludeQuery(logId )) {
						isInclude = true;
					} else {
						continue;
					}
				} else {
					// Any excluded application rejects the group; otherwise at least one
					// application must be explicitly included.
					if (apps != null && apps.length > 0) {

						boolean doContinue = false;
						for (int j = 0; j < apps.length; j++) {
							if (groupConfig.isExcludeQuery("apptag." + apps[j])) {
								doContinue = true;
								break;
							}
						}
						if (doContinue) {							
							continue;
						}
						doContinue = true;
						for (int j = 0; j < apps.length; j++) {
							if (groupConfig.isIncludeQuery("apptag." + apps[j])) {
								doContinue = false;
								isInclude = true;
							} 
						}
						if (doContinue) {							
							continue;
						}						
					} 
					// An excluded host rejects the group; otherwise it passes if already included
					// or if the host is explicitly included.
					if (host != null && host.length() > 0) {
						if (groupConfig.isExcludeQuery("host." + host)) {
							continue;							
						} else if (isInclude || groupConfig.isIncludeQuery("host." + host)) {
							isInclude = true;
						} else {
							continue;
						}						
					} 
				}

				if (isInclude) {
					// Without a key pattern the group key must be empty or equal to the job key,
					// ignoring case; with a pattern the whole job key must match it.
					if (groupConfig.getKeyPattern() == null) {
						if (groupConfig.getKey().length() == 0 || groupConfig.getKey().equalsIgnoreCase(jobKey)) {
							return groupConfig;
						}
					} else {
						if (groupConfig.getKeyPattern().matcher(jobKey).matches()) {
							return groupConfig;
						}
					}
				}
			}
		}
		return result;
	}

	public double getMaxThreadsPerCPU() {
		// The default is 4.0 threads per CPU in cluster mode and 2.0 otherwise.
		return Configuration.getInstance().isCluster() ? Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(CLUSTER_MAX_THREAD_PER_CPU_PROPERTY, 4.0) : Configuration.getInstance()
				.getPropertiesManager().getPropertyAsDouble(MAX_THREAD_PER_CPU_PROPERTY, 2.0);

	}

	public int getMaxThreadsTotal() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(MAX_THREAD_TOTAL_PROPERTY, -1);
	}

	public int getUserThreads() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(USER_THREAD_PROPERTY, 5);
	}

	public int getNewUserThreads() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(NEW_USER_THREAD_PROPERTY, 2);
	}


	/**
	 * Returns false on every path. The || short-circuits, so the user watcher is not polled when
	 * the system file has changed. Clearing current only affects later getInstance calls; callers
	 * holding the old instance keep using it.
	 */
	public boolean checkForChanged() {
		boolean isFileChanged = systemFileWatcher.isFileChanged(true) || userFileWatcher.isFileChanged(true);
		if (isFileChanged) {
			synchronized (ZalmeRioJobsConfiguration.class) {
				current = null;
			}
		} else {
			if (isNeedToBeUpdate()) {
				synchronized (this) {
					// The flag is checked again under the lock so that only one thread resets the
					// filters and clears it.
					if (needToBeUpdate) {
						// System groups are reset first, then every indexed list; a group that
						// sits in several lists is reset once per list.
						Iterator iterator = systemGroupsConfigMap.values().iterator();
						while (iterator.hasNext()) {
							ZalmeRioJobsGroupConfiguration config = (ZalmeRioJobsGroupConfiguration) iterator.next();
							config.resetFilters();
						}
						iterator = groupsConfigMap.values().iterator();
						while (iterator.hasNext()) {
							ArrayList list =  (ArrayList)iterator.next();
							if (list != null) {
								for (int i = 0; i < list.size(); i++) {
									ZalmeRioJobsGroupConfiguration config = (ZalmeRioJobsGroupConfiguration) list.get(i);
									config.resetFilters();
								}
							}
						}
						needToBeUpdate = false;
					}
				}
			}
		}
		return false;
	}

	public boolean isNeedToBeUpdate() {
		return needToBeUpdate;
	}

	public void setNeedToBeUpdate(boolean needToBeUpdate) {
		this.needToBeUpdate = needToBeUpdate;
	}

	public ArrayList getGroupsConfigList() {
		return groupsConfigList;
	}

	public void setGroupsConfigList(ArrayList groupsConfigList) {
		this.groupsConfigList = groupsConfigList;
	}

	
}
