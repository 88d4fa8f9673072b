/*
 * Keeps one shared manager that reads resource limitations from a system XML file and then from an
 * optional user XML file. It stores each limitation in three maps: by key when it has no host, by
 * host then key, and by key then host. It creates Resource objects from a type-to-class table,
 * runs each one's update under a lock kept per request key, and releases them from either a
 * per-host map or the global map. getInstance reloads the configuration at most once a minute,
 * when either watched file has changed, and save writes the limitations back to the user file.
 */
package zalmerio.eye.util.resource;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ResourceManager {

	/**
	 * Only the first element with this tag in each file is read; any later ones are ignored.
	 */
	public static final String RESOURCE_MANANGER_TAG = "ResourceManager";
	public static final String SYSTEM_RESOURCE_MANANGER_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/systemResourceManager.xml";
	/**
	 * The user file is loaded after the system file, so a limitation with the same key (and host)
	 * replaces the system one in the maps.
	 */
	public static final String USER_RESOURCE_MANANGER_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/resourceManager.xml";
	
	public static final String DASHBOARD = "dashboard";
	public static final String DASHBOARD_MANUAL_EXECUTION = "dashboardManualExecution";
	public static final String DASHBOARD_UI = "dashboardUI";
	public static final String INDEXER = "indexer";
	public static final String SEARCH_ENGINE = "searchEngine";
	public static final String DEFAULT = "default";
	public static final String REPORT = "report";
	public static final String HOSTS_MEASUREMENTS = "hostsMeasurements";
	public static final String SEGMENT_SEARCHER = "segmentSearcher";
	public static final String GRAPH = "graph";
	/**
	 * These two flags cache the result of the static isRunnerNode for the rest of the process;
	 * load never resets them, so later file edits are not seen by that check.
	 */
	private static boolean isRunnerNode = false;
	private static boolean isRunnerNodeChecked = false;
	
	/**
	 * Maps key to a Resource granted without a host; it is accessed through the synchronized
	 * add/get/remove methods, which lock on this instance.
	 */
	protected HashMap resources = new HashMap();
	/**
	 * Maps host to a map of key to Resource; this outer map is changed only under
	 * hostsResourcesMapLock, and each inner map only under that host's lock from
	 * hostsResourcesLocks.
	 */
	protected HashMap hostsResources = new HashMap();
	/**
	 * Maps host to a map of key to ResourceLimitation, for limitations that name a host.
	 */
	protected HashMap hostsResourceLimitations = new HashMap();
	/**
	 * Maps key to the ResourceLimitation that has no host.
	 */
	protected HashMap resourceLimitations = new HashMap();
	/**
	 * Maps key to a map of host string to ResourceLimitation; isRunnerNode, getRunnerHostsSet and
	 * getConfiguration read this one for host-specific limits.
	 */
	protected HashMap extraResourceLimitations = new HashMap();
	/**
	 * Lock objects are created on first use for a host or key and are never removed from these
	 * maps.
	 */
	protected HashMap hostsResourcesLocks = new HashMap();
	protected Object hostsResourcesMapLock = new Object();
	protected HashMap resourcesLocks = new HashMap();
	protected Object resourcesMapLock = new Object();
	protected FileWatcher systemFileWatcher = new FileWatcher(SYSTEM_RESOURCE_MANANGER_FILE);
	protected FileWatcher userFileWatcher = new FileWatcher(USER_RESOURCE_MANANGER_FILE);
	protected long lastFileCheck;
	
	private static ResourceManager current = null;
	/**
	 * 60000 ms, so configuration files are checked for changes at most once per minute.
	 */
	protected static final long lastFileCheckInterval = 60000L;
	
	/**
	 * Only the THREADS type is registered here, for both resources and resource requests.
	 */
	protected static final HashMap resourceTypes = new HashMap();//maps resource type to resource's class name
	protected static final HashMap resourceRequestsTypes = new HashMap();//maps resource request type to resource request's class name
	static{
		resourceTypes.put("THREADS", "zalmerio.eye.util.resource.ThreadsResource");
		resourceRequestsTypes.put("THREADS", "zalmerio.eye.util.resource.ThreadsResourceRequest");
	}
	
	private static int counter = 0;
	protected final static Logger log = Logger.getLogger(ResourceManager.class);
	protected ResourceComparator resComp = new ResourceComparator();

	/**
	 * Builds a new instance on each call through Configurator.createInstance; an unregistered type
	 * yields null.
	 */
	public static Resource getResourceByType(String type){
		String cls = (String)resourceTypes.get(type);
		if(cls != null){
			return (Resource)Configurator.createInstance(cls);
		}
		return null;
	}
	
	public static synchronized ResourceManager getInstance(){
		if(current == null){
			current = new ResourceManager();
		}else{
			long now = System.currentTimeMillis();
			// lastFileCheck is updated before the files are checked, so the next check waits a
			// full minute even if this reload fails. With ||, the user watcher is not queried when
			// the system file has already changed.
			if(now - current.lastFileCheck > lastFileCheckInterval){
				current.lastFileCheck = now;
				if(current.systemFileWatcher.isFileChanged(true) || current.userFileWatcher.isFileChanged(true)){
					current.load();
				}
			}
		}
		return current;
	}
	
	private ResourceManager(){
		load();
	}
	
	/**
	 * The three limitation maps are replaced with empty ones before parsing, so limitations
	 * deleted from the files disappear, while granted resources in resources and hostsResources
	 * are kept.
	 */
	protected void load(){
		
		hostsResourceLimitations = new HashMap();
		resourceLimitations = new HashMap();
		extraResourceLimitations = new HashMap();
		
		File f = null;
		Document doc = null;
		NodeList nl = null;
		Element elem = null;
		
		f = new File(SYSTEM_RESOURCE_MANANGER_FILE);
		
		//load system configuration for resource manager
		try {
			doc = XMLUtil.parseXML(f.getAbsolutePath());
			nl = doc.getElementsByTagName(RESOURCE_MANANGER_TAG);
			elem = (Element)nl.item(0);
			setConfiguration(elem);
		}catch(Exception e){
			log.error("Failed to load resource manager's system configuration from " + f.getName(), e);
		}
		
		//load user configuration for resource manager
		f = new File(USER_RESOURCE_MANANGER_FILE);
		
		// The user file is optional, unlike the system file, which is always parsed.
		if(f.exists()){
			try {
				doc = XMLUtil.parseXML(f.getAbsolutePath());
				nl = doc.getElementsByTagName(RESOURCE_MANANGER_TAG);
				elem = (Element)nl.item(0);
				setConfiguration(elem);
			}catch(Exception e){
				log.error("Failed to load resource manager's configuration from " + f.getName(), e);
			}
		}
		
		lastFileCheck =  System.currentTimeMillis();
		
	}
	
	/**
	 * Each ResourceLimitation child is built with Configurator.createInstance and configured from
	 * its element. A comma-separated host is split without trimming, so host "a,b" yields two
	 * clones with hosts "a" and "b". Each clone is filed per host and in the extra map.
	 */
	protected void setConfiguration(Element elem){
		
		if(elem == null) return;
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "ResourceLimitation");
		Element el = null;
		ResourceLimitation lim = null;
		
		if(list != null){
			for(int i = 0; i < list.size(); i++){
				el = (Element)list.get(i);
				lim = (ResourceLimitation)Configurator.createInstance(el);
				if(lim != null){
					lim.setConfiguration(el);
					String host = lim.getHost();
					if(host != null && host.length() > 0){
						String[] hosts = host.split(",");
						for(int j = 0; j < hosts.length; j++){
							ResourceLimitation resourceLim = (ResourceLimitation)lim.clone();
							resourceLim.setHost(hosts[j]);
							addResourceLimitation(resourceLim);
						}
					}else{
						addResourceLimitation(lim);
					}
				}
			}
		}
	}

	/**
	 * Reads the system file afresh, ignoring the loaded state and the user file. Entries are keyed
	 * by key, or by key#host with the host string left unsplit. For example, key "k" with host
	 * "a,b" gives "k#a,b". On a parse error the entries gathered so far are returned.
	 */
	public HashMap getDefaultResourceIdsSet(){
		
		HashMap result = new HashMap();
		
		File f = null;
		Document doc = null;
		NodeList nl = null;
		Element elem = null;
		
		f = new File(SYSTEM_RESOURCE_MANANGER_FILE);
		
		//get default resource IDs set from system configuration for resource manager from file systemResourceManager.xml
		try {
			doc = XMLUtil.parseXML(f.getAbsolutePath());
			nl = doc.getElementsByTagName(RESOURCE_MANANGER_TAG);
			elem = (Element)nl.item(0);
			if(elem == null){
				return result;
			}
			List list = XMLUtil.getChildsElementsByTagName(elem, "ResourceLimitation");
			Element el = null;
			ResourceLimitation lim = null;
			
			if(list != null){
				for(int i = 0; i < list.size(); i++){
					el = (Element)list.get(i);
					lim = (ResourceLimitation)Configurator.createInstance(el);
					if(lim != null){
						lim.setConfiguration(el);
						String host = lim.getHost();
						String id = lim.getKey();
						if(host != null && host.length() > 0){
							id += "#" + host;
						}
						result.put(id, lim);
					}
				}
			}
		}catch(Exception e){
			log.error("Failed to load resource manager's system configuration from " + f.getName(), e);
		}
		
		return result;
	}
	
	/**
	 * Reads the user file if it exists and otherwise the system file, without merging the two. It
	 * returns true if any ResourceLimitation has a runnerNode attribute equal to runnerNodeId. A
	 * failed parse caches false, but a file without the tag returns false uncached, so it is read
	 * again next time.
	 */
	public static boolean isRunnerNode(String runnerNodeId){
		
		if(isRunnerNodeChecked){
			return isRunnerNode;
		}
		
		synchronized(ResourceManager.class){
			
			if(isRunnerNodeChecked){			
				return isRunnerNode;
			}
			
			boolean result = false;
			
			File systemFile = null;
			File userFile = null;
			File f = null;
			Document doc = null;
			NodeList nl = null;
			Element elem = null;
			
			systemFile = new File(SYSTEM_RESOURCE_MANANGER_FILE);
			userFile = new File(USER_RESOURCE_MANANGER_FILE);
			
			if(userFile.exists()){//check runner node from user configuration for resource manager 
				f = userFile;
			}else{//check runner node from system configuration for resource manager
				f = systemFile;
			}
				
			try {
				doc = XMLUtil.parseXML(f.getAbsolutePath());
				nl = doc.getElementsByTagName(RESOURCE_MANANGER_TAG);
				elem = (Element)nl.item(0);
				if(elem == null){
					return false;
				}
				List list = XMLUtil.getChildsElementsByTagName(elem, "ResourceLimitation");
				Element el = null;
				
				if(list != null){
					for(int i = 0; i < list.size(); i++){
						el = (Element)list.get(i);
						String runnerNode = el.getAttribute("runnerNode");
						if(runnerNode != null && runnerNode.length() > 0){
							result = runnerNode.equals(runnerNodeId);
							if(result){
								break;
							}
						}
					}
				}
			}catch(Exception e){
				log.error("Failed to check is runner node from " + f.getName(), e);
			}
			isRunnerNode = result;
			isRunnerNodeChecked = true;
			return result;
		}
	}
	
	public boolean isRunnerNode(String runnerNodeId, String key){
		
		// A host-less limitation with an empty runnerNode is treated as runnable on the master
		// node; the same rule is applied to each host-specific limitation below.
		boolean isRunnerNode = false;
		ResourceLimitation lim = (ResourceLimitation)resourceLimitations.get(key);
		String runnerNode = null;
		
		if(lim != null){
			runnerNode = lim.getRunnerNode();
			if(runnerNode != null && runnerNode.length() > 0){
				if(runnerNode.equals(runnerNodeId)){
					isRunnerNode = true;
				}
			}else{
				if(Configuration.getInstance().isMaster()){
					isRunnerNode = true;
				}
			}
		}
		
		// Host-specific limitations for the key are checked only when the host-less one did not
		// already match.
		if(!isRunnerNode){
			HashMap hostsResourceLimitations = (HashMap)extraResourceLimitations.get(key);
			if(hostsResourceLimitations != null){
				Iterator it = hostsResourceLimitations.values().iterator();
				while(it.hasNext()){
					lim = (ResourceLimitation)it.next();
					if(lim != null){
						runnerNode = lim.getRunnerNode();
						if(runnerNode != null && runnerNode.length() > 0){
							if(runnerNode.equals(runnerNodeId)){
								isRunnerNode = true;
							}
						}else{
							if(Configuration.getInstance().isMaster()){
								isRunnerNode = true;
							}
						}
					}
				}
			}
		}
		
		return isRunnerNode;
	}
	
	/**
	 * Collects the hosts this node serves for the key, or returns null when no limitation matches.
	 * A matching host-less limitation takes precedence, and its null host becomes "" (all hosts).
	 */
	public HashSet getRunnerHostsSet(String runnerNodeId, String key){
		
		HashSet hostsSet = null;
		ResourceLimitation lim = (ResourceLimitation)resourceLimitations.get(key);
		String runnerNode = null;
		String hostsStr = null;
		
		if(lim != null){
			runnerNode = lim.getRunnerNode();
			if(runnerNode != null && runnerNode.length() > 0){
				if(runnerNode.equals(runnerNodeId)){
					hostsStr = lim.getHost();
					if(hostsStr == null){
						hostsStr = "";
					}
				}
			}else{
				if(Configuration.getInstance().isMaster()){
					hostsStr = lim.getHost();
					if(hostsStr == null){
						hostsStr = "";
					}
				}
			}
		}
		
		// Otherwise the host keys of every matching host-specific limitation are joined. For
		// example, entries "a" and "b,c" give "a,b,c", which later splits into {a, b, c}.
		if(hostsStr == null){
			HashMap hostsResourceLimitations = (HashMap)extraResourceLimitations.get(key);
			if(hostsResourceLimitations != null){
				Iterator it = hostsResourceLimitations.entrySet().iterator();
				Map.Entry entry = null;
				String tmp = null;
				while(it.hasNext()){
					entry = (Map.Entry)it.next();
					tmp = (String)entry.getKey();
					lim = (ResourceLimitation)entry.getValue();
					if(lim != null){
						runnerNode = lim.getRunnerNode();
						if(runnerNode != null && runnerNode.length() > 0){
							if(runnerNode.equals(runnerNodeId)){
								if(hostsStr == null){
									hostsStr = tmp;
								}else{
									hostsStr += "," + tmp;
								}
							}
						}else{
							if(Configuration.getInstance().isMaster()){
								if(hostsStr == null){
									hostsStr = tmp;
								}else{
									hostsStr += "," + tmp;
								}
							}
						}
					}
				}
			}
		}
		
		if(hostsStr != null){
			
			hostsSet = new HashSet();
			
			// An empty host string means every host known to HostsManager.
			if(hostsStr.length() == 0){
				HostInfo[] hostInfos = HostsManager.getInstance().getAllHostInfos();
				for(int i = 0; i < hostInfos.length; i++){
					hostsSet.add(hostInfos[i].getHost());
				}
			}else{
				String[] hosts = hostsStr.split(",");
				for(int i = 0; i < hosts.length; i++){
					hostsSet.add(hosts[i]);
				}
			}
		}
		
		return hostsSet;
	}
	
	/**
	 * Host-specific limitations are written first, then host-less ones. A limitation loaded with
	 * host "a,b" is written back as one element per host, because the clones are stored
	 * separately.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(RESOURCE_MANANGER_TAG);
		
		Iterator it = extraResourceLimitations.keySet().iterator();
		String key = null;
		HashMap hostsResourceLimitations = null;
		Collection values = null;
		Iterator iter = null;
		ResourceLimitation resLimitation = null;
		while(it.hasNext()){
			key = (String)it.next();
			hostsResourceLimitations = (HashMap)extraResourceLimitations.get(key);
			values = hostsResourceLimitations.values();
			iter = values.iterator();
			while(iter.hasNext()){
				resLimitation = (ResourceLimitation)iter.next();
				if(resLimitation != null){
					elem.appendChild(resLimitation.getConfiguration(doc));
				}
			}
		}
		
		values = resourceLimitations.values();
		iter = values.iterator();
		resLimitation = null;
		while(iter.hasNext()){
			resLimitation = (ResourceLimitation)iter.next();
			if(resLimitation != null){
				elem.appendChild(resLimitation.getConfiguration(doc));
			}
		}
		
		return elem;
	}
	
	/**
	 * Only the user file is written, and it overrides the system file on the next load; any
	 * exception prints a stack trace and returns false.
	 */
	public boolean save(){
		try{
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(USER_RESOURCE_MANANGER_FILE));
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	//lim may not be for specific host
	public void addResourceLimitation(ResourceLimitation lim){
		// A null key is ignored. A null host files the limitation as host-less; any non-null host,
		// even an empty one, goes to the per-host map, and to the extra map if the host is not
		// empty.
		if(lim == null || lim.getKey() == null){
			return;
		}
		if(lim.getHost() == null){
			resourceLimitations.put(lim.getKey(), lim);
		}else{
			addResourceLimitationForHost(lim, lim.getHost());
			addExtraResourceLimitation(lim);
		}
	}
	
	/**
	 * A later limitation with the same key for the same host replaces the earlier one.
	 */
	public void addResourceLimitationForHost(ResourceLimitation lim, String host){
		if(lim == null || host == null){
			return;
		}
		HashMap map = (HashMap)hostsResourceLimitations.get(host);
		if(map == null){
			map = new HashMap();
			hostsResourceLimitations.put(host, map);
		}
		map.put(lim.getKey(), lim);
	}
	
	protected void addExtraResourceLimitation(ResourceLimitation lim){
		// Empty hosts are rejected here, so the extra map holds only limitations with a named
		// host.
		if(lim == null || lim.getKey() == null || lim.getHost() == null || lim.getHost().length() == 0){
			return;
		}
		HashMap hostsResourceLimitations = (HashMap)extraResourceLimitations.get(lim.getKey());
		if(hostsResourceLimitations == null){
			hostsResourceLimitations = new HashMap();
			extraResourceLimitations.put(lim.getKey(), hostsResourceLimitations);
		}
		hostsResourceLimitations.put(lim.getHost(), lim);
	}
	
	/**
	 * The hosts argument must equal the extra map's host key exactly. After removal it is split on
	 * commas, so "a,b" also clears the key from the per-host maps of a and b; an unknown key or
	 * hosts string changes nothing.
	 */
	public void removeExtraResourceLimitation(String key, String hosts){
		if(key == null || key.length() == 0 || hosts == null || hosts.length() == 0){
			return;
		}
		HashMap hostsResourceLimitations = (HashMap)extraResourceLimitations.get(key);
		if(hostsResourceLimitations != null){
			if(hostsResourceLimitations.get(hosts) != null){
				hostsResourceLimitations.remove(hosts);
				String[] hostsArr = hosts.split(",");
				for(int i = 0; i < hostsArr.length; i++){
					removeHostResourceLimitation(hostsArr[i], key);
				}
			}
		}
	}
	
	public void removeHostResourceLimitation(String host, String key){
		HashMap map = (HashMap)hostsResourceLimitations.get(host);
		if(map != null){
			map.remove(key);
		}
	}
	
	public ResourceLimitation getResourceLimitation(String key){
		return getResourceLimitation(key, false);
	}
	
	//if useDefault is true and no resource limitation is found for key, the default resource limitation is returned
	public ResourceLimitation getResourceLimitation(String key, boolean useDefault){
		// Falls back only when the key is absent. For example, "THREADS*;*indexer" becomes
		// "THREADS*;*default"; a key present with a null value returns null without fallback.
		if(!resourceLimitations.containsKey(key) && useDefault){
			String defKey = getDefaultKey(key);
			if(defKey == null){
				return null;
			}else{
				return (ResourceLimitation)resourceLimitations.get(defKey);
			}
		}else{
			return (ResourceLimitation)resourceLimitations.get(key);
		}
	}
	
	//returns default resource limitation key matching resource limitation key template
	//resource limitation key is defined as "resourceType*;*context" 
	protected String getDefaultKey(String key){
		
		if(key == null){
			return null;
		}
		
		// Uses the first "*;*" in the key; a key without it has no default and yields null.
		int ind = key.indexOf("*;*");
		
		if(ind == -1){
			return null;
		}
		
		return key.substring(0, ind) + "*;*" + DEFAULT;
	}
	
	public ResourceLimitation getResourceLimitationForHost(String key, String host){
		HashMap map = (HashMap)hostsResourceLimitations.get(host);
		if(map == null) return null;
		return (ResourceLimitation)map.get(key);
	}
	
	public synchronized void addResource(Resource resource){
		if(resource != null){
			resources.put(resource.getKey(), resource);
		}
	}
	
	public synchronized Resource getResourceByKey(String key){
		return (Resource)resources.get(key);
	}
	
	public synchronized void removeResource(Resource resource){
		if(resource != null){
			resources.remove(resource.getKey());
		}
	}
	
	/**
	 * The map read before the locks is discarded; the per-host lock is found or created under
	 * hostsResourcesMapLock and is then taken before that lock again.
	 */
	public void addResourceForHost(Resource resource, String host){
		if(resource != null && host != null){
			HashMap map = (HashMap)hostsResources.get(host);
			Object hostResourcesLock = null;
			synchronized(hostsResourcesMapLock){
				hostResourcesLock = hostsResourcesLocks.get(host);
				if(hostResourcesLock == null){
					hostResourcesLock = new Object();
					hostsResourcesLocks.put(host, hostResourcesLock);
				}
			}
			// The map is looked up again under this per-host lock, so only one thread can create
			// the map for a host, and removal of the last resource cannot leave it orphaned.
			synchronized(hostResourcesLock){
				synchronized(hostsResourcesMapLock){
					map = (HashMap)hostsResources.get(host);
				}
				if(map == null){
					// The shared map is changed only under hostsResourcesMapLock.
					map = new HashMap();
					synchronized(hostsResourcesMapLock){
						hostsResources.put(host, map);
					}
				}
				// Adding and removing both take the per-host lock before hostsResourcesMapLock,
				// keeping one lock order between them.
				map.put(resource.getKey(), resource);
			}
		}
	}
	
	public void removeResourceForHost(Resource resource, String host){
		if(resource != null && host != null){
			HashMap map = (HashMap)hostsResources.get(host);
			Object hostResourcesLock = null;
			synchronized(hostsResourcesMapLock){
				hostResourcesLock = hostsResourcesLocks.get(host);
				if(hostResourcesLock == null){
					hostResourcesLock = new Object();
					hostsResourcesLocks.put(host, hostResourcesLock);
				}
			}
			// This test uses the unlocked read above: when no map was seen for the host, nothing
			// is locked or removed.
			if(map != null){
				synchronized(hostResourcesLock){
					synchronized(hostsResourcesMapLock){
						map = (HashMap)hostsResources.get(host);
						if(map != null){
							map.remove(resource.getKey());
							if(map.isEmpty()){
								// The empty host map is dropped while both the per-host lock and
								// hostsResourcesMapLock are held.
								hostsResources.remove(host);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads both maps without taking any lock.
	 */
	public Resource getHostResourceByKey(String host, String key){
		HashMap map = (HashMap)hostsResources.get(host);
		if(map == null) return null;
		return (Resource)map.get(key);
	}
	
	
	public Resource getResource(ResourceRequest request){
		return getResource(request, null);
	}
	
	/**
	 * Returns a new Resource on each call, or null for a missing or unregistered type; the per-key
	 * lock is created even then. The id and init are set outside the lock, while update runs under
	 * it. Concurrent calls with the same key run update one at a time, and so does
	 * releaseResource.
	 */
	public Resource getResource(ResourceRequest request, Resource parentResource){
		if(request == null || request.getResourceType() == null) return null;
		String key = request.getKey();
		Object lock = null;
		synchronized(resourcesMapLock){
			lock = resourcesLocks.get(key);
			if(lock == null){
				lock = new Object();
				resourcesLocks.put(key, lock);
			}
		}
		Resource resource = ResourceManager.getResourceByType(request.getResourceType());
		if(resource != null){
			resource.setId(generateId());
			resource.init(request);
			synchronized(lock){
				resource.update(this, request, parentResource);
			}
		}
		return resource;
	}
	
	
	
	public void releaseResource(Resource resource){
		//key contains request info
		
		String key = resource.getKey();
		
		Object lock = null;
		synchronized(resourcesMapLock){
			lock = resourcesLocks.get(key);
			if(lock == null){
				lock = new Object();
				resourcesLocks.put(key, lock);
			}
		}
		
		synchronized(lock){
			
			// Returns early when the global map has no resource for the key, even if the resource
			// belongs to a host.
			Resource r = getResourceByKey(key);
			
			if(r == null){
				return;
			}
			
			// With a null host this lookup simply finds no map and yields null.
			Resource hr = getHostResourceByKey(resource.getHost(), key);
			
			if(resource.getHost() != null){
				if(hr != null){
					// A host resource equal to the released one is removed whole; otherwise only
					// the released value is handed back to it.
					if(Resource.resourcesEqual(resource, hr)){//hr doesnt have free resources
						removeResourceForHost(resource, resource.getHost());
					}else{
						hr.freeResourceValue(resource);//hr has free resources
					}
				}
			}else{
				// Releasing the whole global resource removes it and releases each child. A
				// failing child is logged so the remaining children are still released.
				if(Resource.resourcesEqual(resource, r)){
					removeResource(resource);
					Resource[] childResources = resource.getAllChildResources();
					for(int i = 0; i < childResources.length; i++){
						try{
							childResources[i].release();
						}catch(Throwable t){
							log.error("Failed to release resource " + ((childResources[i] != null)? childResources[i].getKey():"NA"), t);
						}
					}
				}else{
					r.freeResourceValue(resource);
				}
				
			}			
		}
	}

	/**
	 * Returns null for an unregistered type or when the instance cannot be created; only consumer
	 * type and host are set on the request.
	 */
	public static ResourceRequest createDefaultResourceRequest(String type, String consumerType, String host){
		String cls = (String)resourceRequestsTypes.get(type);
		ResourceRequest resourceRequest = null;
		if(cls != null){
			resourceRequest = (ResourceRequest)Configurator.createInstance(cls);
			if(resourceRequest != null){
				resourceRequest.setConsumerType(consumerType);
				resourceRequest.setHost(host);
			}
		}
		return resourceRequest;
	}
	
	/**
	 * The counter goes 1, 2, … 1000000, then 0, then 1 again, so ids repeat after a wrap; the
	 * counter is static but the lock is on the instance.
	 */
	protected synchronized String generateId(){
		if(counter >= 1000000){
			counter = 0;
		}else{
			counter++;
		}
		return String.valueOf(counter);
	}
	
	public void dispose(){
		//iterate over a copy since releasing removes entries from resources
		Iterator it = new ArrayList(resources.values()).iterator();
		Resource resource = null;
		while(it.hasNext()){
			resource = (Resource)it.next();
			try {
				releaseResource(resource);
			}catch(Throwable t){
				log.error("Failed to release resource " + ((resource != null)? resource.getKey():"NA"), t);
			}
		}
	}

	
	/******************* Get methods *******************/

	public HashMap getHostsResourceLimitations() {
		// These getters return the live maps; load assigns new maps, so a reference held across a
		// reload no longer reflects the current configuration.
		return hostsResourceLimitations;
	}

	public HashMap getResourceLimitations() {
		return resourceLimitations;
	}

	
	public HashMap getExtraResourceLimitations() {
		return extraResourceLimitations;
	}
	
	/**
	 * Returns a new list of the map's keys, empty for a null or empty map. Keys must be Strings,
	 * as the comparator casts them.
	 */
	public List sortMap(HashMap map){
		List list = null;
		
		if(map != null && !map.isEmpty()){
			list = new ArrayList(map.keySet());
		}else{
			list = new ArrayList();
		}
		Collections.sort(list, resComp);
		return list;
	}
	
	private static class ResourceComparator implements Comparator, Serializable{

		private static final long serialVersionUID = -1318203400299560763L;

		@Override
		public int compare(Object o1, Object o2) {
			
			// Nulls sort first, and names compare case-insensitively through toLowerCase, so
			// "Host" and "host" compare as equal.
			if(o1 == o2) return 0;
			
			if(o1 == null){
				return -1;
			}
			
			if(o2 == null){
				return 1;
			}
			
			String h1 = (String)o1;
			String h2 = (String)o2;
			
			return h1.toLowerCase().compareTo(h2.toLowerCase());
		}
	}
	
}
