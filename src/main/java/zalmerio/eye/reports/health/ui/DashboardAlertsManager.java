/*
 * Keeps the dashboard's alert verifiers and saved alerts on disk, as a lazily created singleton.
 * Verifiers are XML files named by a "<type>-<id>" key under the verifiers directory, plus one
 * global verifier. When a verifier is read by key, copies of the rules of related objects (parent
 * modules, hosts, metadata, global) are merged into it, using a map that callers share as a cache.
 * Alerts are written per computation execution into folders that getRecentAlerts,
 * getHealthViewResult and deleteOldAlerts later read or prune. In cluster mode, checkForUpdate
 * reloads the verifiers when the watched verifiers directory changes.
 */
package zalmerio.eye.reports.health.ui;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifierResult;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRuleResult;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public class DashboardAlertsManager {
	
	private static final Logger log = Logger.getLogger(DashboardAlertsManager.class);
	
	/**
	 * Verifier files live here and are named "<key>.xml". The global verifier gets its own file in
	 * the same directory, so directory scans must filter it out.
	 */
	public static final String DASHBORAD_ALERTS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/dashboard/";
	public static final String DASHBORAD_VERIFIERS_DIR = DASHBORAD_ALERTS_DIR + "verifiers/";
	public static final String DASHBOARD_ALERT_MESSAGES_FILE = DASHBORAD_ALERTS_DIR + "ComputationMonitorMessages.txt";
	
	public static final String DASHBOARD_GLOBAL_VERIFIER_TYPE = "Global";
	public static final String DASHBOARD_GLOBAL_VERIFIER_ID = "dashboardGlobalVerifier";
	/**
	 * The global key follows the same "<type>-<id>" pattern as object keys, giving the file name
	 * "Global-dashboardGlobalVerifier.xml".
	 */
	public static final String DASHBOARD_GLOBAL_VERIFIER_KEY = DASHBOARD_GLOBAL_VERIFIER_TYPE + "-" + DASHBOARD_GLOBAL_VERIFIER_ID;
	public static final String DASHBOARD_GLOBAL_VERIFIER_FILE_NAME = DASHBOARD_GLOBAL_VERIFIER_KEY + ".xml";
	public static final String DASHBOARD_GLOBAL_VERIFIER_PATH = DASHBORAD_VERIFIERS_DIR + DASHBOARD_GLOBAL_VERIFIER_FILE_NAME;
	
	public static final String DASHBOARD_ALERT_SUBJECT = "subject";
	public static final String DASHBOARD_ALERT_BODY = "body";
	public static final String DASHBOARD_ALERT_BODY_GLOBAL = "bodyGlobal";
	public static final String DASHBOARD_ALERT_URL = "url";
	public static final String DASHBOARD_ALERT_LINK_TO_ZALMERIO = "linkToZalmerio";
	
	private static DashboardAlertsManager current = null;
	
	/**
	 * Saved alerts are laid out as <this folder>/<execution id>/<verifier key>/, with an optional
	 * extra level named by a single computation verifier's id.
	 */
	public static final String DASHBOARD_ALERTS_FOLDER = VerifierManager.VERIFIERS_TEMP_DIR + "dashboard/alerts/";
	public static final String DASHBOARD_ALERT_PROPERTIES_FILE_NAME = "alertProperties.properties";
	
	/**
	 * Both limits are read once, when the class loads, from the configuration properties and fall
	 * back to 500 and 50 when not set.
	 */
	public static final int MAX_ALERTS_TO_KEEP = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.maxAlerts", 500);
	public static final int MAX_PROBLEMS_IN_EMAIL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.maxProblemsInEmail", 50);
	
	/**
	 * In-memory global verifier; getGlobalVerifier hands out clones of it, and saveGlobalVerifier
	 * writes it back to its file.
	 */
	protected MultiComputationVerifier globalVerifier;
	protected Properties alertMessages;
	/**
	 * Last-modified time of the messages file when it was last loaded successfully; it starts at
	 * 0, so the first call loads any existing file.
	 */
	protected long lastMessageFileUpdate;
	
	protected FileWatcher computationVerifiersWatcher;
	
	/**
	 * Verifiers and messages are loaded before the watcher exists, so loading at construction is
	 * not reported as a change by checkForUpdate.
	 */
	private DashboardAlertsManager() {
		loadAllVerifiers();
		loadAlertMessagesFile();
		
		computationVerifiersWatcher = new FileWatcher(DASHBORAD_VERIFIERS_DIR);
		computationVerifiersWatcher.setIncludeDirectoryModified(true);
	}
	
	private void loadAllVerifiers() {
		loadGlobalVerifier();
		loadAllObjectVerifiers();
	}
	
	/**
	 * Synchronized, so concurrent first calls build only one instance and the directories are
	 * scanned once.
	 */
	public static synchronized DashboardAlertsManager getInstance() {
		if (current == null) {
			current = new DashboardAlertsManager();
		}
		return current;
	}
	
	/**
	 * A missing file yields a default empty verifier only if none is held yet, so after the file
	 * is deleted the in-memory rules stay until restart. A parse failure, or a root element that
	 * is not a MultiComputationVerifier (its ClassCastException is caught), is logged and leaves
	 * the previous value in place.
	 */
	protected void loadGlobalVerifier() {
		File f = new File(DASHBOARD_GLOBAL_VERIFIER_PATH);
		if (!f.exists()) {
			if (globalVerifier == null) {
				globalVerifier = new MultiComputationVerifier();
				globalVerifier.setId(DASHBOARD_GLOBAL_VERIFIER_ID);
				globalVerifier.setName("Global Computaion Verifier");
				globalVerifier.setXplgObjectId(DASHBOARD_GLOBAL_VERIFIER_ID);
				globalVerifier.setXplgObjectType(DASHBOARD_GLOBAL_VERIFIER_TYPE);
			}
			return;
		}
		try {
			Document doc = XMLUtil.parseXML(DASHBOARD_GLOBAL_VERIFIER_PATH);
			Element e = doc == null ? null : doc.getDocumentElement();
			if (e != null) {
				Element globalVerifierElem = XMLUtil.getElementByTagName(e, "Verifier");
				if (globalVerifierElem != null) {
					globalVerifier = (MultiComputationVerifier)Configurator.createInstance(globalVerifierElem);
					if (globalVerifier != null) {
						globalVerifier.setConfiguration(globalVerifierElem);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to load health global verifier", e);
		}
	}
	
	/**
	 * With no internal verifiers the file is deleted rather than written, so the next
	 * loadGlobalVerifier falls back to the default empty verifier. A failed mkdirs is only logged,
	 * and the save then fails and is logged again.
	 */
	public void saveGlobalVerifier() {
		File f = new File(DASHBOARD_GLOBAL_VERIFIER_PATH);
		if ((f.getParentFile() != null) && !f.getParentFile().exists()) {
			if (!f.getParentFile().mkdirs()) {
				log.error("Failed to save health global verifier");
			}
		}
		if (globalVerifier.hasInternalVerifiers()) {
			try {
				Document doc = XMLUtil.buildXml();
				Element elem = XMLUtil.createZalmerioElement(doc);
				Element e = globalVerifier.getConfiguration(doc);
				elem.appendChild(e);
				doc.appendChild(elem);
				XMLUtil.saveXml(doc, f);
			} catch (Exception e) {
				log.error("Failed to save health global verifier", e);
			}
		} else if (f.exists()) {
			if (!f.delete()) {
				log.error("Failed to delete empty global verifier file " + f);
			}
		}
	}

	/**
	 * Callers get a clone, so merging it into object verifiers never changes the shared instance.
	 * Null is returned if cloning throws, including the NullPointerException raised when
	 * globalVerifier is null.
	 */
	public MultiComputationVerifier getGlobalVerifier() {
		try {
			return (MultiComputationVerifier)globalVerifier.clone();
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setGlobalVerifier(MultiComputationVerifier globalVerifier) {
		this.globalVerifier = globalVerifier;
	}
	
	/**
	 * Returns false when the verifier holds only external rules and all of them are enabled.
	 * Otherwise inherited rules that are external and enabled are dropped, so only the object's
	 * own rules and disabled inherited ones (which record an override) stay. With save false, the
	 * method just reports true.
	 */
	public boolean addVerifier(MultiComputationVerifier objectVerifier, boolean save) {
		if (objectVerifier == null) {
			return false;
		}
		if (objectVerifier.hasOnlyExternalVerifiers() && objectVerifier.hasOnlyEnabledVerifiers()) {
			return false;
		}
		List internalVerifiers = objectVerifier.getInternalVerifiers();
		ComputationVerifier internalVerifier = null;
		// The loop runs backwards so that removing an item does not shift the indexes still to be
		// visited.
		for (int i = internalVerifiers.size() - 1; i >= 0; i--) {
			internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
			if (internalVerifier.isExternal() && internalVerifier.isEnabled()) {
				internalVerifiers.remove(i);
			}
		}
		if (save) {
			return saveVerifier(objectVerifier);
		} else {
			return true;
		}
	}
	
	/**
	 * The key becomes a file name, so isUnder rejects keys such as "../x" that would resolve
	 * outside the verifiers directory. Any failure is logged and returns false.
	 */
	public boolean saveVerifier(MultiComputationVerifier objectVerifier) {
		if (objectVerifier == null) {
			return false;
		}
		File f = new File(DASHBORAD_VERIFIERS_DIR, objectVerifier.getKey() + ".xml");
		if (!isUnder(new File(DASHBORAD_VERIFIERS_DIR), f)) {
			log.error("Failed to save computation verifier " + objectVerifier.getKey());
			return false;
		}
		if (!f.getParentFile().exists()) {
			if (!f.getParentFile().mkdirs()) {
				log.error("Failed to save computation verifier " + objectVerifier.getKey());
				return false;
			}
		}
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		try {
			verMgr.addVerifier(objectVerifier, f.getAbsolutePath());
			return true;
		} catch (Exception e) {
			log.error("Failed to save computation verifier " + objectVerifier.getKey(), e);
			return false;
		}
	}
	
	/**
	 * Reads the file without merging external rules or creating a default, so an unknown key
	 * returns false.
	 */
	public boolean removeVerifier(String key) {
		MultiComputationVerifier objectVerifier = getVerifierByKey(key, false, false, null);
		if (objectVerifier != null) {
			return removeVerifier(objectVerifier);
		} else {
			return false;
		}
	}
	
	public boolean removeVerifier(MultiComputationVerifier objectVerifier) {
		if (objectVerifier == null) {
			return false;
		}
		return deleteVerifier(objectVerifier);
	}
	
	/**
	 * Returns true only when a file existed and was deleted. It returns false for a missing file
	 * and for a key that resolves outside the directory.
	 */
	protected boolean deleteVerifier(MultiComputationVerifier objectVerifier) {
		File verDir = new File(DASHBORAD_VERIFIERS_DIR);
		File verFile = new File(verDir, objectVerifier.getKey() + ".xml");
		if (!isUnder(verDir, verFile)) {
			return false;
		}
		if (verFile.exists()) {
			if (!verFile.delete()) {
				log.error("Failed to delete computaion verifier file " + objectVerifier.getName());
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Reads each object verifier file through VerifierManager. Files that parse to some other
	 * Verifier type are deleted. Files that fail to parse (null) are left alone.
	 */
	protected void loadAllObjectVerifiers() {
		File verDir = new File(DASHBORAD_VERIFIERS_DIR);
		File[] files = verDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml") && !name.equals(DASHBOARD_GLOBAL_VERIFIER_FILE_NAME);
			}
		});
		if (files != null) {
			SiteManagment siteMgmt = SiteManagment.getInstance();
			VerifierManager verMgr = siteMgmt.getVerifierManager();
			Verifier ver = null;
			for (int i = 0; i < files.length; i++) {
				ver = verMgr.getVerifierFromFile(files[i]);
				if (ver != null) {
					if (ver instanceof MultiComputationVerifier) {
						MultiComputationVerifier objectVerifier = (MultiComputationVerifier)ver;
						addVerifier(objectVerifier, false);
					} else {
						if (!files[i].delete()) {
							log.error("Failed to delete old computaion verifier file " + ver.getName());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a map from key to verifier for every object verifier file. Because external rules are
	 * not merged here, nothing is ever put into objectToAlertsText, so each file is read straight
	 * from disk.
	 */
	public HashMap getAllVerifiers() {
		HashMap allVerifiers = new HashMap();
		File verifiersDir = new File(DASHBORAD_VERIFIERS_DIR);
		File[] verifiersFiles = verifiersDir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(".xml") && !pathname.getName().equals(DASHBOARD_GLOBAL_VERIFIER_FILE_NAME); 
			}
		});
		if (verifiersFiles != null) {
			File verifierFile = null;
			String fileName = null;
			int index;
			String key = null;
			MultiComputationVerifier verifier = null;
			HashMap objectToAlertsText = new HashMap();
			for (int i = 0; i < verifiersFiles.length; i++) {
				verifierFile = verifiersFiles[i];
				fileName = verifierFile.getName();
				index = fileName.indexOf(".xml");
				if (index != -1) {
					key = fileName.substring(0, index);
					// The key is the file name up to the first ".xml", which reverses the naming
					// used by saveVerifier.
					verifier = getVerifierByKey(key, false, false, objectToAlertsText);
					if (verifier != null) {
						allVerifiers.put(key, verifier);
					}
				}
			}
		}
		return allVerifiers;
	}

	public MultiComputationVerifier getVerifierByKey(String key, HashMap objectToAlertsText) {
		return getVerifierByKey(key, true, objectToAlertsText);
	}
	
	public MultiComputationVerifier getVerifierByKey(String key, boolean addExternalVerifiersAlerts, HashMap objectToAlertsText) {
		return getVerifierByKey(key, addExternalVerifiersAlerts, true, objectToAlertsText);
	}

	/**
	 * Resolves a verifier in this order: the cache map, the file, then (if createIfNull) a new
	 * empty verifier. When addExternalVerifiersAlerts is true it then merges related rules and
	 * caches the result under the key, so a shared parent or host is built once per map.
	 */
	public MultiComputationVerifier getVerifierByKey(String key, boolean addExternalVerifiersAlerts, boolean createIfNull, HashMap objectToAlertsText) {
		// "-" is the key produced when both the type and the id are empty, so it names no object.
		if (key == null || key.equals("-")) {
			return null;
		}
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		File f = new File(DASHBORAD_VERIFIERS_DIR, key + ".xml");
		if (!isUnder(new File(DASHBORAD_VERIFIERS_DIR), f)) {
			return null;
		}
		// Cached entries already carry their merged external rules, so they skip the file read.
		MultiComputationVerifier objectVerifier = objectToAlertsText == null ? null : (MultiComputationVerifier)objectToAlertsText.get(key);
		if (objectVerifier == null) {
			objectVerifier = (MultiComputationVerifier)verMgr.getVerifierFromFile(f);
		}
		if (objectVerifier == null && createIfNull) {
			objectVerifier = new MultiComputationVerifier();
			// The split happens at the first "-", so "Log-a-b" gives type "Log" and id "a-b". A
			// key with no "-" leaves the type and id unset.
			int ind = key.indexOf("-");
			if (ind != -1) {
				objectVerifier.setXplgObjectType(key.substring(0, ind));
				objectVerifier.setXplgObjectId(key.substring(ind + 1));
			}
		}
		if (objectVerifier != null && addExternalVerifiersAlerts) {
			addExternalVerifiersAlerts(objectVerifier, objectToAlertsText);
			if (objectToAlertsText != null) {
				objectToAlertsText.put(key, objectVerifier);
			}
		}
		return objectVerifier;
	}
	
	/**
	 * Objects of type Log and Module inherit from their parent modules, Log also inherits from its
	 * hosts, and Log, Module and MetaData inherit from matching metadata; every type inherits
	 * global rules. The order matters: when two sources have a rule with the same id, the one
	 * added first wins.
	 */
	protected void addExternalVerifiersAlerts(MultiComputationVerifier objectVerifier, HashMap objectToAlertsText) {
		if (objectVerifier.getXplgObjectType().equals("Log") || objectVerifier.getXplgObjectType().equals("Module")) {
			addModulesVerifierAlerts(objectVerifier, objectToAlertsText);
		}
		if (objectVerifier.getXplgObjectType().equals("Log")) {
			addHostVerifierAlerts(objectVerifier, objectToAlertsText);
		}
		if (objectVerifier.getXplgObjectType().equals("Log") || objectVerifier.getXplgObjectType().equals("Module")
			|| objectVerifier.getXplgObjectType().equals("MetaData")) {
			addApplicationsVerifierAlerts(objectVerifier, objectToAlertsText);
		}
		addGlobalVerifierAlerts(objectVerifier);
	}
	
	/**
	 * Only the part after the first "^" is used as the member id; for example "x^123" gives "123".
	 */
	protected void addModulesVerifierAlerts(MultiComputationVerifier objectVerifier, HashMap objectToAlertsText) {
		String id = objectVerifier.getXplgObjectId();
		int index = id.indexOf("^");
		if (index > -1) {
			id = id.substring(index + 1);
		}
		ModuleMember member = null;
		try {
			member = SiteManagment.getInstance().getModuleMember(id);
		} catch (Exception e) {
			log.error("Failed to get module member of " + id, e);
			return;
		}
		try {
			if (member != null) {
				zalmerio.eye.Module parentModule = SiteManagment.getInstance().getParentModule(id);
				String key;
				MultiComputationVerifier parentModuleVerifier = null;
				// Walks up the chain of parent modules to the top. Each ancestor is resolved
				// through getVerifierByKey, so its own inherited rules are merged in before they
				// are copied down here.
				while (parentModule != null) {
					key = "Module-" + parentModule.getId();
					parentModuleVerifier = objectToAlertsText == null ? null : (MultiComputationVerifier)objectToAlertsText.get(key);
					if (parentModuleVerifier == null) {
						// This nested call creates an empty verifier for an ancestor with no file
						// and may recurse into its own parents, metadata and global rules.
						parentModuleVerifier = getVerifierByKey(key, objectToAlertsText);
					}
					if (parentModuleVerifier != null) {
						addExternalVerifierAlerts(objectVerifier, parentModuleVerifier);
						if (objectToAlertsText != null) {
							objectToAlertsText.put(key, parentModuleVerifier);
						}
					}
					parentModule = SiteManagment.getInstance().getParentModule(parentModule.getId());
				}
			}
		} catch (Exception e) {
			log.error("Failed to get parent module of " + (member == null ? "N/A" : member.getId()), e);
		}
	}
	
	protected void addApplicationsVerifierAlerts(MultiComputationVerifier objectVerifier, HashMap objectToAlertsText) {
		String id = objectVerifier.getXplgObjectId();
		int index = id.indexOf("^");
		if (index > -1) {
			id = id.substring(index + 1);
		}
		// Finds the metadata linked to this object's type and stripped id; each one's
		// "MetaData-<id>" verifier contributes rules.
		Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObject(
				objectVerifier.getXplgObjectType(), id);
		if (metaDatas != null && metaDatas.size() > 0) {
			Iterator it = metaDatas.iterator();
			MetaData metaData = null;
			String key;
			MultiComputationVerifier metaDataVerifier = null;
			while (it.hasNext()) {
				metaData = (MetaData)it.next();
				key = "MetaData-" + metaData.getId();
				metaDataVerifier = objectToAlertsText == null ? null : (MultiComputationVerifier)objectToAlertsText.get(key);
				if (metaDataVerifier == null) {
					metaDataVerifier = getVerifierByKey(key, objectToAlertsText);
				}
				if (metaDataVerifier != null) {
					addExternalVerifierAlerts(objectVerifier, metaDataVerifier);
					if (objectToAlertsText != null) {
						objectToAlertsText.put(key, metaDataVerifier);
					}
				}
			}
		}
	}
	
	protected void addHostVerifierAlerts(MultiComputationVerifier objectVerifier, HashMap objectToAlertsText) {
		String id = objectVerifier.getXplgObjectId();
		int index = id.indexOf("^");
		if (index > -1) {
			id = id.substring(index + 1);
		}
		// Looks up the hosts that hold this log. Each "Host-<name>" verifier contributes rules,
		// which is why only the Log type calls this method.
		Set hosts = HostsManager.getInstance().getHostsByLogs(new String[] { id }, false);
		if (hosts != null && hosts.size() > 0) {
			Iterator it = hosts.iterator();
			HostInfo host = null;
			String key;
			MultiComputationVerifier hostVerifier = null;
			while (it.hasNext()) {
				host = (HostInfo)it.next();
				key = "Host-" + host.getHost();
				hostVerifier = objectToAlertsText == null ? null : (MultiComputationVerifier)objectToAlertsText.get(key);
				if (hostVerifier == null) {
					hostVerifier = getVerifierByKey(key, objectToAlertsText);
				}
				if (hostVerifier != null) {
					addExternalVerifierAlerts(objectVerifier, hostVerifier);
					if (objectToAlertsText != null) {
						objectToAlertsText.put(key, hostVerifier);
					}
				}
			}
		}
	}
	
	/**
	 * Works on a clone, so the global rules stamped external here never change the held global
	 * verifier.
	 */
	protected void addGlobalVerifierAlerts(MultiComputationVerifier objectVerifier) {
		MultiComputationVerifier globalVerifier = getGlobalVerifier();
		if (globalVerifier != null) {
			addExternalVerifierAlerts(objectVerifier, globalVerifier);
		}
	}
	
	/**
	 * Copies a clone of each enabled or external rule from the source, skipping ids the object
	 * already has. A cloning failure is logged and stops the remaining copies from that source.
	 */
	protected void addExternalVerifierAlerts(MultiComputationVerifier objectVerifier, MultiComputationVerifier externalVerifier) {
		List internalVerifiers = externalVerifier.getInternalVerifiers();
		ComputationVerifier internalVerifier = null;
		try {
			// Iterating backwards while inserting at index 0 keeps the source order ahead of the
			// object's own rules. For example, source [A,B] into [X] gives [B,X] and then [A,B,X].
			for (int i = internalVerifiers.size() - 1; i >= 0; i--) {
				internalVerifier = (ComputationVerifier)((ComputationVerifier)internalVerifiers.get(i)).clone();
				if (internalVerifier != null && (internalVerifier.isEnabled() || internalVerifier.isExternal()) && !objectVerifier.containsVerifier(internalVerifier.getId())) {
					internalVerifier.setExternal(true);
					// A source is stamped only when none is set, so a rule inherited through a
					// parent keeps its original owner.
					if (internalVerifier.getSourceId() == null || internalVerifier.getSourceId().length() == 0) {
						internalVerifier.setSourceId(externalVerifier.getXplgObjectId());
						internalVerifier.setSourceType(externalVerifier.getXplgObjectType());
					}
					objectVerifier.addInternalVerifier(internalVerifier, 0);
				}
			}
		} catch (Exception e) {
			log.error("Failed to clone external alerts of " + externalVerifier.getKey() + " to object " + objectVerifier.getKey(), e);
		}
	}
	
	/**
	 * The file is reloaded only when its modification time differs from the last successful load.
	 * A missing file keeps the current messages, and a failed load leaves the timestamp unchanged
	 * so the next call tries again.
	 */
	public void loadAlertMessagesFile() {
		File f = new File(DASHBOARD_ALERT_MESSAGES_FILE);
		if (!f.exists()) {
			return;
		}
		if (lastMessageFileUpdate == f.lastModified()) {
			return;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			alertMessages = new Properties();
			alertMessages.load(fis);
			lastMessageFileUpdate = f.lastModified();
		} catch (Exception e) {
			log.error("Failed to load alert messages", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	public Properties getAlertMessages() {
		return alertMessages;
	}

	public void setAlertMessages(Properties alertMessages) {
		this.alertMessages = alertMessages;
	}

	/**
	 * Writes one rule's alert into <execution>/<verifier key>/<verifier id>/ as a properties file
	 * plus serialized results. It returns without writing when there is no execution id or the
	 * base folder cannot be made.
	 */
	public void saveAlert(ComputationVerifier computationVerifier, VerifierResult result) {
		String computationExecutionId = computationVerifier.getComputationExecutionId();
		if (computationExecutionId == null || computationExecutionId.length() == 0) {
			return;
		}
		String verifierKey = computationVerifier.getKey();
		// getBaseDir may return null; the alert is then skipped.
		File multiComputationVerifierFolder = getBaseDir(computationExecutionId, verifierKey);
		if (multiComputationVerifierFolder == null) {
			return;
		}
		File computationVerifierFolder = new File(multiComputationVerifierFolder, computationVerifier.getId());
		if (!computationVerifierFolder.exists()) {
			if (!computationVerifierFolder.mkdirs()) {
				log.error("Failed to create dirs for " + computationVerifierFolder);
				return;
			}
		}
		saveAlertProperties(computationVerifier.getBaseProperties(), computationVerifierFolder);
		ComputationResults computationResults = computationVerifier.getCompResults();
		if (computationResults instanceof MultiComputationResults) {
			((MultiComputationResults)computationResults).clearMembers();
		}
		// The top results are captured before clearTopResults, and only they are re-added below.
		TopComputationResult[] topResults = computationResults.getTopResults();
		// With a ComputationVerifierResult, only top results that qualify under a met threshold
		// rule are kept. Any other result, or null, keeps all top results, and if no threshold
		// rule is met none are kept.
		if (result != null && result instanceof ComputationVerifierResult) {
			computationResults.clearTopResults();
			ComputationVerifierResult computationVerifierResult = (ComputationVerifierResult)result;
			HashMap rulesResutls = computationVerifierResult.getRulesResults();
			if (rulesResutls != null) {
				Iterator it = rulesResutls.values().iterator();
				ComputationMonitorRuleResult ruleResult = null;
				while (it.hasNext()) {
					ruleResult = (ComputationMonitorRuleResult)it.next();
					if (ruleResult.isRuleMet()) {
						if (ruleResult instanceof DefaultThresholdRuleResult) {
							DefaultThresholdRuleResult defaultThresholdRuleResult = (DefaultThresholdRuleResult)ruleResult;
							double weight = defaultThresholdRuleResult.getWeight();
							// Keeps results whose weight is at or above the rule's weight. For
							// example, with weights 0.9, 0.5 and 0.2 and a rule weight of 0.5, the
							// entries 0.9 and 0.5 are re-added.
							for (int i = 0; i < topResults.length; i++) {
								if (topResults[i].getWeight() >= weight) {
									computationResults.addTopResultDirectly(topResults[i]);
								}
							}
						}
					}
				}
			}
		}
		saveAlertComputationResults(computationResults, computationVerifierFolder);
	}
	
	/**
	 * Writes the object-level alert into <execution>/<verifier key>/, the level whose properties
	 * file getRecentAlerts reads.
	 */
	public void saveAlert(MultiComputationVerifier multiComputationVerifier) {
		String computationExecutionId = multiComputationVerifier.getComputationExecutionId();
		if (computationExecutionId == null || computationExecutionId.length() == 0) {
			return;
		}
		String verifierKey = multiComputationVerifier.getKey();
		File multiComputationVerifierFolder = getBaseDir(computationExecutionId, verifierKey);
		if (multiComputationVerifierFolder == null) {
			return;
		}
		saveAlertProperties(multiComputationVerifier.getBaseProperties(), multiComputationVerifierFolder);
		saveAlertComputationResults(multiComputationVerifier.getCompResults(), multiComputationVerifierFolder);
	}
	
	/**
	 * Creates the folder if needed and overwrites alertProperties.properties. A null properties
	 * object writes nothing, and failures are only logged.
	 */
	protected void saveAlertProperties(Properties properties, File propertiesDir) {
		if (properties == null) {
			return;
		}
		if (!propertiesDir.exists()) {
			if (!propertiesDir.mkdirs()) {
				log.error("Failed to save alert properties to " + propertiesDir);
				return;
			}
		}
		FileOutputStream fos = null;
		try {
			// short pause before writing the properties file
			Thread.sleep(1);
			fos = new FileOutputStream(new File(propertiesDir, DASHBOARD_ALERT_PROPERTIES_FILE_NAME));
			properties.store(fos, null);
		} catch (Exception e) {
			log.error("Failed to save alert properties to " + propertiesDir, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Forces the serialized original data to be written for this save, then puts back the caller's
	 * setting.
	 */
	protected void saveAlertComputationResults(ComputationResults computationResults, File baseDir) {
		boolean setSaveSerializedOriginal = computationResults.isSaveSerializedOriginal();
		computationResults.setSaveSerializedOriginal(true);
		computationResults.saveSerializedData(baseDir);
		computationResults.setSaveSerializedOriginal(setSaveSerializedOriginal);
	}
	
	/**
	 * Removes execution folders whose last-modified time is older than the configured interval; an
	 * interval of -1 turns pruning off. For example, with an interval of 86,400,000 ms, a folder
	 * last changed 25 hours ago is deleted.
	 */
	public void deleteOldAlerts() {
		File alertsDir = new File(DASHBOARD_ALERTS_FOLDER);
		if (!alertsDir.exists()) {
			return;
		}
		final long now = System.currentTimeMillis();
		final long alertsDeletionInterval = ComputationConfiguration.getInstance().getAlertsDeletionIntervalMs();
		if (alertsDeletionInterval != -1) {
			File[] foldersToDelete = alertsDir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File file) {
					return file.isDirectory() && (now - file.lastModified() > alertsDeletionInterval); 
				}
			});
			if (foldersToDelete != null) {
				for (int i = 0; i < foldersToDelete.length; i++) {
					try {
						FileUtil.deleteFile(foldersToDelete[i]);
					} catch (Exception e) {
						log.error("Failed to delete old dashboard alert director " + foldersToDelete[i], e);
					}
				}
			}
		}
	}
	
	public boolean deleteAlert() {
		return true;
	}
	
	/**
	 * Collects alerts from the object-level properties files, visiting execution folders from
	 * newest to oldest and filtering by the user context. A maxAlerts of zero or less means no
	 * limit.
	 */
	public List getRecentAlerts(UserContext context, int maxAlerts) {
		List alerts = new ArrayList();
		File alertsFolder = new File(DASHBOARD_ALERTS_FOLDER);
		if (!alertsFolder.exists()) {
			return alerts;
		}
		
		File[] computationExecutionFolderFolders = alertsFolder.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		
		if (computationExecutionFolderFolders != null) {
			// newest folders first, by last modification time
			Arrays.sort(computationExecutionFolderFolders, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					File folder0 = (File)arg0;
					File folder1 = (File)arg1;
					long lastModified0 = folder0.lastModified();
					long lastModified1 = folder1.lastModified();
					return lastModified0 > lastModified1 ? -1 : (lastModified0 < lastModified1 ? 1 : 0);
				}
			});
		}
		File computationExecutionFolder = null;
		File[] verifierFolders = null;
		File verifierFolder = null;
		File verifierPropertiesFile = null;
		DashboardAlert alert = null;
		List tmp = new ArrayList();
		String type;
		String id;
		for (int i = 0; computationExecutionFolderFolders != null && i < computationExecutionFolderFolders.length; i++) {
			computationExecutionFolder = computationExecutionFolderFolders[i];
			verifierFolders = computationExecutionFolder.listFiles();
			for (int j = 0; verifierFolders != null && j < verifierFolders.length; j++) {
				verifierFolder = verifierFolders[j];
				verifierPropertiesFile = new File(verifierFolder, DASHBOARD_ALERT_PROPERTIES_FILE_NAME);
				alert = getAlertFromFile(verifierPropertiesFile);
				if (alert != null) {
					boolean addAlert = true;
					// A null context, as in main, admits every alert. Alerts without a type or id
					// are hidden, Host alerts are shown only to admins, and types not listed here
					// are shown.
					if (context != null) {
						type = alert.getZalmerioObjectType();
						id = alert.getZalmerioObjectId();
						if (type == null || type.length() == 0 || id == null || id.length() == 0) {
							addAlert = false;
						} else if (type.equals("Module") || type.equals("Log")) {
							addAlert = context.isModuleMemberVisible(id);
						} else if (type.equals("MetaData")) {
							addAlert = context.isMetaDataVisible(id);
						} else if (type.equals("Host")) {
							addAlert = context.isAdmin();
						}
					}
					if (addAlert) {
						tmp.add(alert);
					}
				}
			}
			// The limit is checked only after a whole execution folder is read, so tmp can
			// overshoot. For example, with a limit of 10, folders yielding 7 and then 6 give 13
			// alerts, which the final trim cuts back to 10.
			if (maxAlerts > 0 && tmp.size() >= maxAlerts) {
				break;
			}
		}
		// since we sorted folders in physical dashboardAlerts folder, now we need to sort alerts accross different folders
		Collections.sort(tmp, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				DashboardAlert alert0 = (DashboardAlert)arg0;
				DashboardAlert alert1 = (DashboardAlert)arg1;
				long executionTime0 = alert0.getExecutionTime();
				long executionTime1 = alert1.getExecutionTime();
				if (executionTime0 == executionTime1) {
					double risk0 = alert0.getRisk();
					double risk1 = alert1.getRisk();
					return risk0 > risk1 ? -1 : (risk0 < risk1 ? 1 : 0);
				} else {
					return (executionTime0 > executionTime1 ? -1 : 1);
				}
			}
		});
		// The trim comes after the sort, so the alerts kept are the newest by execution time, with
		// higher risk first among equal times.
		int limit = tmp.size();
		if (maxAlerts > 0 && limit > maxAlerts) {
			limit = maxAlerts;
		}
		for (int i = 0; i < limit; i++) {
			alerts.add(tmp.get(i));
		}
		return alerts;
	}
	
	/**
	 * Maps the bracketed property names written with an alert onto a DashboardAlert. It returns
	 * null when the file is missing or cannot be opened or loaded.
	 */
	protected DashboardAlert getAlertFromFile(File verifierPropertiesFile) {
		DashboardAlert alert = null;
		if (verifierPropertiesFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(verifierPropertiesFile);
				Properties alertProperties = new Properties();
				alertProperties.load(fis);
				alert = new DashboardAlert();
				alert.setZalmerioObjectId(alertProperties.getProperty("[ZalmeRioObjectId]"));
				alert.setZalmerioObjectType(alertProperties.getProperty("[ZalmeRioObjectType]"));
				alert.setZalmerioObjectTypeDisplay(alertProperties.getProperty("[ZalmeRioObjectTypeDisplay]"));
				alert.setZalmerioObjectName(alertProperties.getProperty("[ZalmeRioObjectName]"));
				// Double.parseDouble throws when "[Risk]" is absent or not numeric; the exception
				// is caught and logged below.
				alert.setRisk(Double.parseDouble(alertProperties.getProperty("[Risk]")));
				alert.setRiskText(alertProperties.getProperty("[RiskText]"));
				alert.setStartTimeStr(alertProperties.getProperty("[StartTime]"));
				alert.setEndTimeStr(alertProperties.getProperty("[EndTime]"));
				alert.setExecutionTimeStr(alertProperties.getProperty("[ExecutionTime]"));
				alert.setDateFormatStr(alertProperties.getProperty("[DateFormat]"));
			} catch (Exception e) {
				log.error("Failed to load alert file " + verifierPropertiesFile, e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		return alert;
	}
	
	/**
	 * Prints up to ten recent alerts with no user filtering, then exits the JVM.
	 */
	public static void main(String[] args) {
		List recentAlerts = DashboardAlertsManager.getInstance().getRecentAlerts(null, 10);
		for (int i = 0; i < recentAlerts.size(); i++) {
			System.out.println((i + 1) + ": " + recentAlerts.get(i));
		}
		System.exit(0);
	}

	/**
	 * Loads the serialized results of one saved alert and exposes its top results as member
	 * elements. It returns null when the folder or data cannot be resolved, and getBaseDir creates
	 * the execution folder as a side effect.
	 */
	public HealthViewResult getHealthViewResult(DashboardAlertsManagerQuery query) {
		HealthViewResult healthViewResult = new HealthViewResult();
		HealthViewNode rootNode = new HealthViewNode(query.getObjectId(), query.getObjectName(), query.getObjectType());
		healthViewResult.setRootNode(rootNode);
		healthViewResult.setStartTime(query.getStartTime());
		healthViewResult.setEndTime(query.getEndTime());
		healthViewResult.setResultsPerPage(10);
		String verifierKey = query.getObjectType() + "-" + query.getObjectId();
		File resultBaseDir = getBaseDir(query.getComputationExecutionId(), verifierKey);
		if (resultBaseDir != null) {
			String resultFileName = "computationResultsSer.gz";
			String computationSubExecutionId = query.getComputationSubExecutionId();
			// A sub-execution id picks the per-rule subfolder, named by a computation verifier's
			// id, that saveAlert(ComputationVerifier, ...) writes into.
			if (computationSubExecutionId != null && computationSubExecutionId.length() > 0) {
				File subExecutionDir = new File(resultBaseDir, computationSubExecutionId);
				if (!isUnder(resultBaseDir, subExecutionDir)) {
					log.error("Failed to load serialized data by query: " + query);
					return null;
				}
				resultBaseDir = subExecutionDir;
			}
			ComputationResults results = ComputationResults.loadSerializedDataFromFile(resultBaseDir, resultFileName, null);
			if (results == null) {
				log.error("Failed to load serialized data by query: " + query);
				return null;
			}
			HealthViewResultElement rootNodeResultElement = new HealthViewResultElement();
			rootNodeResultElement.setComputationResults(results);
			healthViewResult.setRootNodeResultElement(rootNodeResultElement);
			TopComputationResult[] topResults = results.getTopResults();
			// Top results without an id or name are skipped. Each remaining one becomes a
			// standalone ComputationResults holding only its id, name, total, weight and type.
			for (int i = 0; i < topResults.length; i++) {
				if (topResults[i].getId() == null || topResults[i].getName() == null) {
					continue;
				}
				ComputationResults tmp = new ComputationResults();
				tmp.setId(topResults[i].getId());
				tmp.setName(topResults[i].getName());
				tmp.setTotal(topResults[i].getTotal());
				tmp.setWeight(topResults[i].getWeight());
				tmp.setType(topResults[i].getType());
				HealthViewResultElement memberResultsElement = new HealthViewResultElement();
				memberResultsElement.setComputationResults(tmp);
				healthViewResult.addResultElement(memberResultsElement);
			}
		} else {
			return null;
		}
		return healthViewResult;
	}
	
	/**
	 * Creates the alerts root and the execution folder when missing, but not the verifier folder,
	 * which the writers create themselves. Both ids become path parts, so each one is checked with
	 * isUnder to stay inside its parent.
	 */
	protected File getBaseDir(String computationExecutionId, String verifierKey) {
		File dashboardAlertsFolder = new File(DASHBOARD_ALERTS_FOLDER);
		if (!dashboardAlertsFolder.exists()) {
			if (!dashboardAlertsFolder.mkdirs()) {
				log.error("Failed to create dirs for " + dashboardAlertsFolder);
				return null;
			}
		}
		File computationExecutionFolder = new File(dashboardAlertsFolder, computationExecutionId);
		if (!isUnder(dashboardAlertsFolder, computationExecutionFolder)) {
			log.error("Invalid computation execution folder " + computationExecutionFolder);
			return null;
		}
		if (!computationExecutionFolder.exists()) {
			// A single mkdir is enough here because the parent was ensured just above.
			if (!computationExecutionFolder.mkdir()) {
				log.error("Failed to create dirs for " + computationExecutionFolder);
				return null;
			}
		}
		File multiComputationVerifierFolder = new File(computationExecutionFolder, verifierKey);
		if (!isUnder(computationExecutionFolder, multiComputationVerifierFolder)) {
			log.error("Invalid verifier folder " + multiComputationVerifierFolder);
			return null;
		}
		return multiComputationVerifierFolder;
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the test. Any
	 * IOException counts as outside.
	 */
	private static boolean isUnder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as ".../verifiers2/x" from matching the
			// base ".../verifiers". It also makes the base itself count as outside.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Reloads the global and object verifiers only when running as a cluster and the watcher
	 * reports a change in the verifiers directory, including changes to the directory itself.
	 */
	public synchronized void checkForUpdate() {
		if (Configuration.getInstance().isCluster() && computationVerifiersWatcher.isFileChanged(true)) {
			loadAllVerifiers();
		}
	}
}
