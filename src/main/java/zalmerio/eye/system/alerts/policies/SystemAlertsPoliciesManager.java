/*
 * Keeps the process-wide set of alerts policies. It loads a system XML file and then a user XML
 * file from the same folder, and user policies are merged over the system ones. Each policy goes
 * into one of two groups, chosen by isExternal. Each group has an id-to-policy map, an
 * integer-id-to-id map, and a running maximum that getNextSystemAlertsPolicyIdInt increments to
 * hand out new integer ids. save writes the non-system policies to the user file and notifies the
 * FileWatcher. In cluster mode, checkForUpdate reloads when that file has changed.
 */
package zalmerio.eye.system.alerts.policies;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class SystemAlertsPoliciesManager {

	private static final Logger log = Logger.getLogger(SystemAlertsPoliciesManager.class);
	
	public static final File SYSTEM_ALERTS_POLICIES_FOLDER = new File(Configuration.ZALMERIO_ROOT_PATH+"conf/alerts/system/");
	public static final File SYSTEM_ALERTS_POLICIES_FILE = new File(SYSTEM_ALERTS_POLICIES_FOLDER, "systemAlertsPolicies.xml");
	public static final File SYSTEM_ALERTS_POLICIES_FILE_USER = new File(SYSTEM_ALERTS_POLICIES_FOLDER, "systemAlertsPolicies.user.xml");
	
	public static final String SYSTEM_ALERTS_POLICIES_TAG = "SystemAlertsPolicies";
	
	public static final String DEFAULT_SYSTEM_ALERTS_POLICY_ID = "defaultSystemAlertsPolicy";
	
	private static SystemAlertsPoliciesManager current = null;
	
	/**
	 * Watches the user file, which is the file that save writes and that checkForUpdate reacts to.
	 */
	protected FileWatcher fileWatcher = new FileWatcher(SYSTEM_ALERTS_POLICIES_FILE_USER);
	
	protected HashMap<String, SystemAlertsPolicy> systemAlertsPolicies = new HashMap<String, SystemAlertsPolicy>();
	protected HashMap<Integer, String> systemAlertsPoliciesIdIntToId = new HashMap<Integer, String>();
	/**
	 * Starts at -1, so the first local id handed out is 0 unless a loaded policy has a higher one.
	 */
	protected int maxSystemAlertsPolicyIdInt = -1;
	
	protected HashMap<String, SystemAlertsPolicy> externalSystemAlertsPolicies = new HashMap<String, SystemAlertsPolicy>();
	protected HashMap<Integer, String> externalSystemAlertsPoliciesIdIntToId = new HashMap<Integer, String>();
	/**
	 * Starts at 1000, so the first external id handed out is 1001 unless a loaded external policy
	 * has a higher one.
	 */
	protected int maxExternalSystemAlertsPolicyIdInt = 1000;
	
	/**
	 * Creates the single instance on first use, and its constructor loads both files. The second
	 * null check inside the lock stops two threads from each creating an instance.
	 */
	public static SystemAlertsPoliciesManager getInstance(){
		if (current == null){
			synchronized(SystemAlertsPoliciesManager.class){
				if (current == null){
					current = new SystemAlertsPoliciesManager();
				}
			}
		}
		return current;
	}
	
	private SystemAlertsPoliciesManager(){
		this(true);
	}
	
	/**
	 * With doLoad false the manager stays empty. load uses it as a holding area for the user
	 * file's policies.
	 */
	private SystemAlertsPoliciesManager(boolean doLoad){
		if (doLoad){
			load();
		}
	}
	
	private void load(){
		
		// system SystemAlertsPolicies
		try{
			File f = new File(SYSTEM_ALERTS_POLICIES_FILE.getAbsolutePath());
			// Without the system file, load returns here, so the user file is not read and the
			// watcher period is not set.
			if (!f.exists()){
				return;
			}
			
			Document doc = XMLUtil.parseXML(SYSTEM_ALERTS_POLICIES_FILE.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(SYSTEM_ALERTS_POLICIES_TAG);
			// Only the first SystemAlertsPolicies element is read, and every policy from this file
			// is marked as a system policy.
			setConfiguration((Element)nl.item(0), true);
		}
		catch(Exception e){
			log.error("Failed to load SystemAlertsPoliciesManager from "
					+SYSTEM_ALERTS_POLICIES_FILE.getAbsolutePath(), e);
		}

		// user SystemAlertsPolicies
		try{
			File f = new File(SYSTEM_ALERTS_POLICIES_FILE_USER.getAbsolutePath());
			if (!f.exists()){
				return;
			}
			
			Document doc = XMLUtil.parseXML(SYSTEM_ALERTS_POLICIES_FILE_USER.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(SYSTEM_ALERTS_POLICIES_TAG);
			// User policies are parsed into a separate manager and marked as non-system, then
			// copied in. A user policy with the same id as a system one therefore replaces it.
			SystemAlertsPoliciesManager userSystemAlertsPoliciesManager = new SystemAlertsPoliciesManager(false);
			userSystemAlertsPoliciesManager.setConfiguration((Element)nl.item(0), false);
			merge(userSystemAlertsPoliciesManager);
		}
		catch(Exception e){
			log.error("Failed to load user SystemAlertsPoliciesManager from "
					+SYSTEM_ALERTS_POLICIES_FILE_USER.getAbsolutePath(), e);
		}
		// Skipped when either file is missing, because of the early returns above.
		fileWatcher.setDefaultCheckForChangePeriod();
	}
	
	private void merge(SystemAlertsPoliciesManager userSystemAlertsPoliciesManager){
		
		if (userSystemAlertsPoliciesManager != null){
			merge(userSystemAlertsPoliciesManager.systemAlertsPolicies);
			merge(userSystemAlertsPoliciesManager.externalSystemAlertsPolicies);
		}
	}
	
	/**
	 * Each value goes through addSystemAlertsPolicy, so its own isExternal flag decides its group,
	 * not the map it came from.
	 */
	private void merge(HashMap<String, SystemAlertsPolicy> policies){
		if (policies != null){
			Iterator<SystemAlertsPolicy> it = policies.values().iterator();
			SystemAlertsPolicy userSystemAlertsPolicy;
			while(it.hasNext()){
				userSystemAlertsPolicy = it.next();
				if (userSystemAlertsPolicy != null){
					addSystemAlertsPolicy(userSystemAlertsPolicy);
				}
			}
		}
	}
	
	/**
	 * Configurator.createInstance builds a policy from each SystemAlertsPolicy child element, and
	 * children for which it returns null are skipped.
	 */
	private void setConfiguration(Element elem, boolean isSystem){
		List list = XMLUtil.getChildsElementsByTagName(elem, "SystemAlertsPolicy");
		SystemAlertsPolicy systemAlertsPolicy;
		Element e;
		if ((list != null) && (list.size() > 0)){
			for (int i=0; i<list.size(); i++){
				e = (Element)list.get(i);
				systemAlertsPolicy = (SystemAlertsPolicy)Configurator.createInstance(e);
				if (systemAlertsPolicy != null){
					systemAlertsPolicy.setConfiguration(e);
					systemAlertsPolicy.setIsSystem(isSystem);
					addSystemAlertsPolicy(systemAlertsPolicy);
				}
			}
		}
	}
	
	/**
	 * Policies with a null id are ignored, and an entry with the same id is replaced. The maximum
	 * only grows, so removing a policy never lowers it.
	 */
	public synchronized void addSystemAlertsPolicy(SystemAlertsPolicy systemAlertsPolicy){
		if (systemAlertsPolicy != null){
			String id = systemAlertsPolicy.getId();
			if (id != null){
				if (systemAlertsPolicy.isExternal()){
					externalSystemAlertsPolicies.put(id, systemAlertsPolicy);
					externalSystemAlertsPoliciesIdIntToId.put(new Integer(systemAlertsPolicy.getIdInt()), id);
					if (systemAlertsPolicy.getIdInt() > maxExternalSystemAlertsPolicyIdInt){
						maxExternalSystemAlertsPolicyIdInt = systemAlertsPolicy.getIdInt();
					}
				}
				else{
					systemAlertsPolicies.put(id, systemAlertsPolicy);
					systemAlertsPoliciesIdIntToId.put(new Integer(systemAlertsPolicy.getIdInt()), id);
					if (systemAlertsPolicy.getIdInt() > maxSystemAlertsPolicyIdInt){
						maxSystemAlertsPolicyIdInt = systemAlertsPolicy.getIdInt();
					}
				}
			}
		}
	}
	
	
	/**
	 * Looks the policy up first to learn its group and integer id. An unknown or null id changes
	 * nothing.
	 */
	public synchronized void removeSystemAlertsPolicy(String systemAlertsPolicyId){
		if (systemAlertsPolicyId != null){
			SystemAlertsPolicy policy = getSystemAlertsPolicy(systemAlertsPolicyId);
			if (policy != null){
				if (policy.isExternal()){
					externalSystemAlertsPolicies.remove(systemAlertsPolicyId);
					externalSystemAlertsPoliciesIdIntToId.remove(new Integer(policy.getIdInt()));
				}
				else{
					systemAlertsPolicies.remove(systemAlertsPolicyId);
					systemAlertsPoliciesIdIntToId.remove(new Integer(policy.getIdInt()));
				}
			}
		}
	}
	
	/**
	 * Every call uses up a number, even if no policy is ever added with it.
	 */
	public synchronized int getNextSystemAlertsPolicyIdInt(boolean external){
		if (external){
			return ++maxExternalSystemAlertsPolicyIdInt;
		}
		return ++maxSystemAlertsPolicyIdInt;
	}
	
	public void save(){
		File f = new File(SYSTEM_ALERTS_POLICIES_FILE_USER.getAbsolutePath());
		try{
			Document doc = XMLUtil.buildXml();
			Element e = getConfiguration(doc);
			if (e != null){
				doc.appendChild(e);
				XMLUtil.saveXml(doc, f);
				fileWatcher.updateLastChanged();
			}
		}
		catch(Exception e){
			log.error("Failed to save SystemAlertsPoliciesManager to "+SYSTEM_ALERTS_POLICIES_FILE_USER.getAbsolutePath(), e);
		}
	}

	/**
	 * Returns null when the system file does not exist or when no non-system policy is held, and
	 * save then writes nothing.
	 */
	private Element getConfiguration(Document doc){
		File f = new File(SYSTEM_ALERTS_POLICIES_FILE.getAbsolutePath());
		if (!f.exists()){
			return null;
		}
		
		List<SystemAlertsPolicy> policiesToSave = null;
		Iterator<SystemAlertsPolicy> it = systemAlertsPolicies.values().iterator();
		SystemAlertsPolicy policy = null;
		while(it.hasNext()){
			policy = it.next();
			if (!policy.isSystem()){
				if (policiesToSave == null)
					policiesToSave = new ArrayList<SystemAlertsPolicy>();
				policiesToSave.add(policy);
			}
		}
		it = externalSystemAlertsPolicies.values().iterator();
		while(it.hasNext()){
			policy = it.next();
			if (!policy.isSystem()){
				if (policiesToSave == null)
					policiesToSave = new ArrayList<SystemAlertsPolicy>();
				policiesToSave.add(policy);
			}
		}
		
		Element e = null;
		Element policyElement;
		if (policiesToSave != null){
			e = doc.createElement(SystemAlertsPoliciesManager.SYSTEM_ALERTS_POLICIES_TAG);
			for (int i=0; i<policiesToSave.size(); i++){
				policy = policiesToSave.get(i);
				policyElement = policy.getConfiguration(doc);
				if (policyElement != null){
					e.appendChild(policyElement);
				}
			}
		}
		
		return e;
	}
	
	/**
	 * Local policies are searched before external ones, so when the same id is in both, the local
	 * one is returned.
	 */
	public SystemAlertsPolicy getSystemAlertsPolicy(String id){
		SystemAlertsPolicy policy = systemAlertsPolicies.get(id);
		if (policy == null){
			policy = externalSystemAlertsPolicies.get(id);
		}
		return policy;
	}
	
	public String getSystemAlertsPolicyId(int idInt){
		String id = systemAlertsPoliciesIdIntToId.get(new Integer(idInt));
		if (id == null){
			id = externalSystemAlertsPoliciesIdIntToId.get(new Integer(idInt));
		}
		return id;
	}
	
	/**
	 * Returns a new map. External entries are added last, so they override local ones with the
	 * same id, the opposite of getSystemAlertsPolicy.
	 */
	public HashMap<String, SystemAlertsPolicy> getSystemAlertsPolicies(){
		HashMap<String, SystemAlertsPolicy> policies = new HashMap<String, SystemAlertsPolicy>();
		policies.putAll(systemAlertsPolicies);
		policies.putAll(externalSystemAlertsPolicies);
		return policies;
	}
	
	/**
	 * load adds policies on top of those already held rather than starting from empty maps.
	 */
	public synchronized void checkForUpdate(){
		if (Configuration.getInstance().isCluster() && fileWatcher.isFileChanged(true)){
			load(); // loaded from other node
		}
	}
}
