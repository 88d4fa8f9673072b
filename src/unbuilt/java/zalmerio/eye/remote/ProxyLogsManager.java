/*
 * Keeps an in-memory registry of the proxy and remote log browsers that live on peer nodes,
 * grouped by node, and keeps it current by polling each node. getInstance creates the singleton
 * and runs init, which scans every site log, maps each proxy or remote log to its node through
 * updateRemoteLbmAccount, reads each enabled node's last-modification stamp, loads the proxy logs
 * in parallel through createThreadsUtilization, and then swaps all maps in at once. A checker
 * thread started by init compares each node's stamp with the stored one, reloads that node's proxy
 * logs when the stamp grows, and calls synchronizeRemoteConfiguration whenever a stamp was read.
 * addLogBrowsingManager and removeLogBrowsingManager keep the maps in step as single logs change,
 * and the two Update methods rewrite stored remote logs' host and app tags.
 */
package zalmerio.eye.remote;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.ProxyLinearDataBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.remote.com.HttpComManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ProxyLogsManager {

	/**
	 * Singleton instance; assigned once by getInstance, before init has finished filling it.
	 */
	private static ProxyLogsManager current = null;

	/**
	 * Marker file path; UpdateRemoteLogsHost deletes this file in its finally block, whether the
	 * update succeeded or not.
	 */
	public static String UPDATE_HOSTS_FILE = Configuration.ZALMERIO_ROOT_PATH + "\\updatehosts.txt";

	/**
	 * Log id to loaded manager, for PROXY_LOG_TYPE logs only. Access goes through a lock on the
	 * map itself, and init replaces the whole map. Ids that failed to load map to a placeholder
	 * manager whose id is null.
	 */
	protected HashMap<String, LogBrowsingManager> proxyLogs = new HashMap<>();
	protected HashMap<String, XplgNode> xplgNodes = new HashMap<>();
	/**
	 * Stamp last read from each node; the checker thread compares each new reading against it to
	 * decide whether to reload that node's logs.
	 */
	protected HashMap<String, Long> xplgNodesLastMemberModified = new HashMap<>();
	/**
	 * Node id to the local ids of that node's proxy logs; updateXplgNodeLbms reloads exactly this
	 * set.
	 */
	protected HashMap<String, HashSet<String>> xplgNodesLbmIds = new HashMap<>();
	/**
	 * Node id to ids taken from remoteLogId attributes and from logs imported by
	 * synchronizeRemoteConfiguration. The values are synchronized sets because the checker thread
	 * and admin calls both add to them.
	 */
	protected Hashtable<String, Set<String>> xplgNodesRemoteLbmIds = new Hashtable<>();
	/**
	 * Stays false until init completes. Until then getLogBrowsingManager returns null and
	 * addLogBrowsingManager and removeLogBrowsingManager do nothing.
	 */
	protected boolean initialized = false;
	
	/**
	 * Created and started once, by the first successful init; later re-inits reuse it.
	 */
	protected ProxyLogsManagerCheckerThread checkerThread;
	/**
	 * Polling interval in milliseconds, default 60000. A value of zero or less makes init return
	 * at once, so the manager is never initialized and no checker runs.
	 */
	protected long checkForChangeTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("remote.ProxyLogsManager.checkForChangeTime", 60*1000L);
	/**
	 * Upper bound on parallel loader threads used by createThreadsUtilization, default 10.
	 */
	protected int proxyLogsLoaderThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("remote.ProxyLogsManager.proxyLogsLoaderThreads", 10);
	/**
	 * AddressBook instance seen by the last init; the checker reruns init when
	 * AddressBook.getInstance returns a different object.
	 */
	protected AddressBook addressBook = null;
	
	protected static final Logger log = Logger.getLogger(ProxyLogsManager.class);

	private ProxyLogsManager() {
	}

	/**
	 * The second null check inside the lock means only the first caller constructs and
	 * initializes. If init fails, it logs the error and the instance stays uninitialized.
	 */
	public static ProxyLogsManager getInstance() {
		if (current == null) {
			synchronized (ProxyLogsManager.class) {
				if (current == null) {
					current = new ProxyLogsManager();
					current.init();
				}
			}
		}
		
		return current;
	}

	protected void init() {
		if ( checkForChangeTime <= 0 ) {
			//disabled
			return;
		}
		
		try {
			addressBook = AddressBook.getInstance();
			// Fresh local maps are filled here so lookups keep using the old maps until the single
			// swap further down.
			HashMap<String, LogBrowsingManager> proxyLogs = new HashMap<>();
			HashMap<String, XplgNode> xplgNodes = new HashMap<>();
			HashMap<String, HashSet<String>> xplgNodesLbmIds = new HashMap<>();
			Hashtable<String, Set<String>> xplgNodesRemoteLbmIds = new Hashtable<>();
			HashMap<String, Long> xplgNodesLastMemberModified = new HashMap<>();
			
			SiteManagment mgmt = SiteManagment.getInstance();
			ModuleMember[] allLogs = mgmt.getAllLogBrowsersIds();
			ModuleMember mm = null;
			String xplgNodeId = null;
			XplgNode xplgNode = null;
			
			HttpComManager comMgr = null;
			Long lastMemberModified = null;
			
			List<String> proxyLogIds = new ArrayList<String>();
	
			for (int i = 0; i < allLogs.length; i++) {
				mm = allLogs[i];
				
				String lbmType =  mm.getLogType();
				
				// Only proxy and remote logs belong to a node; all other log types are skipped.
				if ( lbmType != null && (lbmType.equals("PROXY_LOG_TYPE") 
						|| lbmType.equals("REMOTE_LOG_TYPE")) ) {
		
					try {
						// Registers the log's node in the local maps and returns its id, or null
						// when the stored definition names no node.
						xplgNodeId = updateRemoteLbmAccount(mm.getId(), 
								lbmType, 
								xplgNodes, xplgNodesLbmIds, xplgNodesRemoteLbmIds);

						// The stamp is read once per node. Later logs on the same node skip the
						// network call, unless the node was disabled, because then no entry is
						// stored.
						if ( ! xplgNodesLastMemberModified.containsKey(xplgNodeId) ) {
							xplgNode = xplgNodes.get(xplgNodeId);
							
							if ( xplgNode.isEnabled() ) {
								try {
									comMgr = getHttpComManager(xplgNode);
									lastMemberModified = getLastMemberModified(comMgr);
								}finally {
									try {
										if ( comMgr != null ) {
											// The session is closed even when reading the stamp
											// throws; any error while closing is ignored so it
											// cannot hide the first failure.
											comMgr.unregistreSession("");
										}
									}catch(Throwable e) {}
								}
								
								// getLastMemberModified returns null on failure, so a null may be
								// stored here. It still marks the node as queried for this init.
								xplgNodesLastMemberModified.put(xplgNodeId, lastMemberModified);
							}
						}
						
						// Remote logs only add ids to the node maps; only proxy logs are queued
						// for loading.
						if ( lbmType.equals("PROXY_LOG_TYPE") ) {
							proxyLogIds.add(mm.getId());
						}
					}catch(Exception e) {
						log.error("Failed to fetch remote log browsing manager for log " + mm.getId(), e);
					}
				}
			}
			
			// Adds nodes known to the cloud manager but referenced by no log, each with empty id
			// sets, so the checker polls them too.
			CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
			XplgNode[] xplgNodesArr = cmgr.getAllXplgNodes();
		
			if ( xplgNodesArr != null ) {
				for ( int i = 0; i < xplgNodesArr.length; i++) {
					xplgNode = xplgNodesArr[i];
					
					xplgNodeId = xplgNode.getId();
					
					if ( ! xplgNodes.containsKey(xplgNodeId) ) {
						xplgNodes.put(xplgNodeId, xplgNode);
						
						if ( xplgNodesLbmIds != null ) {
							xplgNodesLbmIds.put(xplgNodeId, new HashSet<String>());	
						}
						
						if ( xplgNodesRemoteLbmIds != null ) {
							xplgNodesRemoteLbmIds.put(xplgNodeId, Collections.synchronizedSet(new HashSet<String>()));
						}
					}
				}
			}
		
			String[] proxyLogIdsArr = proxyLogIds.toArray(new String[proxyLogIds.size()]);
			
			if ( proxyLogIdsArr != null && proxyLogIdsArr.length > 0 ) {
				AuditManager.getInstance().write(new LogSystemAuditEvent(
							10,
							SystemUserConext.getSystemUserContext(),
							"CHANGE",
							"Logs",
							"LOGS",
							"Loading remote logs"
							));

				// Loads all proxy logs in parallel. The returned info object holds every loaded
				// manager, keyed by the requested id.
				ThreadsUtilization threadsUtilization = createThreadsUtilization(proxyLogIdsArr);
				threadsUtilization.run();
				
				ProxyLogLoaderResourceConsumptionInfo info = (ProxyLogLoaderResourceConsumptionInfo)threadsUtilization.getInfo();
				
				if ( info != null ) {
					proxyLogs = info.proxyLogs;
				}
			}
			
			// All maps are replaced together under the manager's lock, so readers see either the
			// old state or the new one.
			synchronized(this) {
				current.proxyLogs = proxyLogs;
				current.xplgNodes =  xplgNodes;
		        current.xplgNodesLbmIds = xplgNodesLbmIds;
		        current.xplgNodesRemoteLbmIds = xplgNodesRemoteLbmIds;
		        current.xplgNodesLastMemberModified = xplgNodesLastMemberModified;
		        current.initialized = true;
		        
		        // Re-init through the checker finds the thread already set and does not start a
		        // second one.
		        if ( current.checkerThread == null ) {
		        	current.checkerThread = new ProxyLogsManagerCheckerThread();
		        	current.checkerThread.start();
		        }
			}
		}catch(Exception e){
			log.error("Failed to initialize ProxyLogsManager", e);
		}
	}
	
	/**
	 * Reloads the proxy logs of one node after its stamp changed, leaving other nodes' entries
	 * untouched.
	 */
	protected void updateXplgNodeLbms(String xplgNodeId) {
		try {
			HashMap<String, LogBrowsingManager> proxyLogs = new HashMap<>();
			// This is the live set held in the map, so removals are collected in a list and
			// applied after the loop to avoid changing it while iterating.
			HashSet<String> xplgNodeLbmIds = getXplgNodeLbmIds(xplgNodeId);
			
			if ( xplgNodeLbmIds == null || xplgNodeLbmIds.size() == 0 ) {
				return;
			}
			
			List<String> lbmsToRemove = new ArrayList<>();
			List<String> lbmsToUpdate = new ArrayList<>();
			
			SiteManagment mgmt = SiteManagment.getInstance();
			ModuleMember mm = null;
			
			for ( Iterator<String> it = xplgNodeLbmIds.iterator(); it.hasNext();) {
				String lbmId = it.next();
				
				mm = mgmt.getModuleMember(lbmId);
				
				// The log no longer exists on this site. In cluster mode its id is dropped from
				// the node's set after the loop; otherwise it is only skipped.
				if ( mm == null ) {
					if ( Configuration.getInstance().isCluster() ) {
						lbmsToRemove.add(lbmId);
					}
					
					continue;
				}
				
				String lbmType =  mm.getLogType();
				
				if ( lbmType != null && lbmType.equals("PROXY_LOG_TYPE") ) {
					// Dropped before reloading, so getLogBrowsingManager returns null for this id
					// until the merge at the end of this method.
					removeProxyLbm(lbmId);

					lbmsToUpdate.add(lbmId);
				}
			}

			String[] proxyLogIdsArr = lbmsToUpdate.toArray(new String[lbmsToUpdate.size()]);
			
			if ( proxyLogIdsArr != null && proxyLogIdsArr.length > 0 ) {
				AuditManager.getInstance().write(new LogSystemAuditEvent(
							10,
							SystemUserConext.getSystemUserContext(),
							"CHANGE",
							"Logs",
							"LOGS",
							"Updating remote logs of xplg node " + xplgNodeId
							));

				ThreadsUtilization threadsUtilization = createThreadsUtilization(proxyLogIdsArr);
				threadsUtilization.run();
				
				ProxyLogLoaderResourceConsumptionInfo info = (ProxyLogLoaderResourceConsumptionInfo)threadsUtilization.getInfo();
				
				if ( info != null ) {
					proxyLogs = info.proxyLogs;
				}
			}
			
			if ( Configuration.getInstance().isCluster() && lbmsToRemove.size() > 0 ) {
				for ( int i = 0; i < lbmsToRemove.size(); i++ ) {
					String lbmId = lbmsToRemove.get(i);
					removeXplgNodeLbmId(xplgNodeId, lbmId);
				}
			}
			
			// putAll merges the reloaded managers into the shared map instead of replacing it.
			synchronized(this.proxyLogs) {
				current.proxyLogs.putAll(proxyLogs);
			}
		}catch(Exception e){
			log.error("Failed to initialize ProxyLogsManager", e);
		}
	}

	
	/**
	 * Imports new remote logs from a node into a local module, only on the master and only for
	 * RemoteXplgAccount accounts with synchronization turned on. Returns true when the builder
	 * saved without error, and false when a precondition fails, the node is unknown or saving
	 * throws.
	 */
	public boolean synchronizeRemoteConfiguration(String xplgNodeId) {
		if ( ! Configuration.getInstance().isMaster() ) {
			return false;
		}
		
		Account account = AddressBook.getInstance().getAccountById(xplgNodeId);
		
		if ( ! (account instanceof RemoteXplgAccount) ) {
			return false;
		}
		
		RemoteXplgAccount remoteAccount = (RemoteXplgAccount)account;
		
		if ( ! remoteAccount.isSynchronizeConfiguration() ) {
			return false;
		}
		
		if ( log.isDebugEnabled() ) {
			log.debug("Synchronizing remote configuration of xplg node " + remoteAccount.getAccountName() + " (" + xplgNodeId + ")");
		}
		
		SiteManagment mgmt = SiteManagment.getInstance();
		
		// The builder is pointed at the node's root module using the node's connection settings
		// and the account's query and collection policy.
		RemoteLogBuilder builder = (RemoteLogBuilder) LogBrowserBuilderFactory
        		.getLogBroserBuilderByType("RemoteLogBuilder");
        
        XplgNode node = mgmt.getCloudMgr().getNodeById(xplgNodeId);
		
		if ( node != null ) {
			builder.setRemoteZalmeRioId(xplgNodeId);
			builder.setHostAddr(node.getHost());
			builder.setPort(node.getPort());
			builder.setProtocol(node.getContype());
			builder.setRemoteAccountId(xplgNodeId);
			
	        HashMap<String, String> remoteModulesIds = new HashMap<>();
	        remoteModulesIds.put("rootModule", "rootModule");
	        builder.setRemoteModulesIds(remoteModulesIds);
	        builder.setRemoteModuleId("rootModule");
	        
	        builder.setRemoteContext(node.getContext());
	        builder.setUserName(node.getUserName());
	        builder.setPassword(node.getPassword());
	        builder.setQuery(remoteAccount.getQuery());
	  		builder.setLogCollectionPolicyId(remoteAccount.getLogCollectionPolicyId());
	
		    String accountTimeZoneId = account.getTimeZoneId();
		    
			// A blank or missing time zone leaves the builder's own default in place.
			if ( accountTimeZoneId != null && accountTimeZoneId.trim().length() > 0 ) {
		    	builder.setTimeZoneId(accountTimeZoneId);	
		    }
			
        	try {
    			builder.updateBuilder();

    			zalmerio.eye.Module parentModule = null;
    			
    			String parentModuleId = remoteAccount.getParentModuleId();
    			// Target module: the account's parent module id unless it is missing or "DEFAULT".
    			// Otherwise the root module's child of type Module named by
    			// getDefaultParentModuleName is used, and it is created under the root module when
    			// absent.
    			if ( parentModuleId != null && ! parentModuleId.equals("DEFAULT")) {
    				parentModule = mgmt.getModuleFromId(parentModuleId);
    			}
    			
    			if ( parentModule == null ) {
    				zalmerio.eye.Module rootModule = mgmt.getModuleFromId("rootModule");
    				
    				if ( rootModule != null ) {
    					String defaultParentModuleName = remoteAccount.getDefaultParentModuleName();
    					
    					ModuleMember mm = rootModule.getMemberByNameAndType(defaultParentModuleName, "Module");
    					
    					if ( mm != null ) {
    						parentModule = mgmt.getModuleFromId(mm.getId());
    					}
    					
    					if ( parentModule == null ) {
    						parentModule = new zalmerio.eye.Module();
    						parentModule.setName(defaultParentModuleName);
    						SiteManagment.getAdminInstance().addModule(parentModule, rootModule);
    					}
    				}
    			}

    			HashSet<String> includeIds = null;
    			// When the node already has tracked ids, the builder fills includeIds from them,
    			// ignoring MergeLog logs. With no tracked ids, null is passed to save.
    			Set<String> existingRemoteLogIds = xplgNodesRemoteLbmIds.get(xplgNodeId);
    			
    			if ( existingRemoteLogIds != null  && existingRemoteLogIds.size() > 0 ) {
    				includeIds = new HashSet<String>();
    				
    				HashSet<String> ignoreLogTypes = new HashSet<>();
    				ignoreLogTypes.add("MergeLog");
    				
    				builder.updateIncludeIds(existingRemoteLogIds, includeIds, ignoreLogTypes);
    			}

    			builder.setSearchForExistingModules(true);
    			builder.save(parentModule, includeIds, false);
    			
    			// Keys of the newly saved logs are added to the node's set, so the next sync
    			// treats them as existing. The set is created here if the node had none.
    			HashMap<String, String> newLogIds = builder.getNewLogIds();

    			if ( newLogIds != null ) {
    				if ( existingRemoteLogIds == null ) {
    					existingRemoteLogIds = Collections.synchronizedSet(new HashSet<String>());
    					
    					xplgNodesRemoteLbmIds.put(xplgNodeId, existingRemoteLogIds);
    				}
    				
    				existingRemoteLogIds.addAll(newLogIds.keySet());
    				
	    			AuditManager.getInstance().write(new LogSystemAuditEvent(
							10,
							SystemUserConext.getSystemUserContext(),
							"CHANGE",
							"Logs",
							"LOGS",
							"Synchroned " + newLogIds.size() + " new remote logs configuration from xplg node " + remoteAccount.getAccountName() + " (" + xplgNodeId + ")"
							));
	    				
    			}
    			
    			return true;
    		}catch(Exception e) {
    			log.error("Failed to synchronize remote configuration of remote account " + remoteAccount.getAccountName() + " (" + remoteAccount.getId() + ")", e);
    		}
		}
		
		return false;
	}
	
	/**
	 * A null manager is ignored; otherwise any earlier entry with the same id is replaced.
	 */
	protected void addProxyLbm(LogBrowsingManager lbm) {
		synchronized(proxyLogs) {
			if ( lbm != null ) {
				proxyLogs.put(lbm.getId(), lbm);
			}
		}
	}
	
	protected void removeProxyLbm(String lbmId) {
		synchronized(proxyLogs) {
			proxyLogs.remove(lbmId);
		}
	}

	/**
	 * Returns the set held in the map itself, so changes made through it show up in the manager's
	 * state.
	 */
	protected synchronized HashSet<String> getXplgNodeLbmIds(String xplgNodeId) {
		return xplgNodesLbmIds.get(xplgNodeId);
	}
	
	protected synchronized Set<String> getXplgNodeRemoteLbmIds(String xplgNodeId) {
		return xplgNodesRemoteLbmIds.get(xplgNodeId);
	}
	
	/**
	 * Replaces any set already stored for the node.
	 */
	protected synchronized void addXplgNodeLbmIds(String xplgNodeId, HashSet<String> xplgNodeLbmIds) {
		xplgNodesLbmIds.put(xplgNodeId, xplgNodeLbmIds);
	}
	
	protected synchronized void removeXplgNodeLbmId(String xplgNodeId, String lbmId) {
		HashSet<String> xplgNodeLbmIds = getXplgNodeLbmIds(xplgNodeId);
		
		if ( xplgNodeLbmIds != null ) {
			xplgNodeLbmIds.remove(lbmId);
		}
	}

	protected synchronized void removeXplgNodeRemoteLbmId(String xplgNodeId, String lbmId) {
		Set<String> xplgNodeRemoteLbmIds = getXplgNodeRemoteLbmIds(xplgNodeId);
		
		if ( xplgNodeRemoteLbmIds != null ) {
			xplgNodeRemoteLbmIds.remove(lbmId);
		}
	}
	
	/**
	 * Puts a log on the correct side by type. A proxy log goes into proxyLogs and the node's proxy
	 * set and leaves the remote set. A remote log goes into the remote set and leaves both proxy
	 * structures. Any other type is ignored.
	 */
	protected synchronized void addXplgNodeLbm(XplgNode xplgNode, LogBrowsingManager lbm) {
		if ( lbm != null && xplgNode != null) {
			if ( lbm.getType().equals("PROXY_LOG_TYPE") ) {
				addProxyLbm(lbm);
				HashSet<String> xplgNodeLbmIds = getXplgNodeLbmIds(xplgNode.getId());
				
				if ( xplgNodeLbmIds != null ) {
					xplgNodeLbmIds.add(lbm.getId());
				}
				
				removeXplgNodeRemoteLbmId(xplgNode.getId(), lbm.getId());
			}else if ( lbm.getType().equals("REMOTE_LOG_TYPE") ) {
				Set<String> xplgNodeRemoteLbmIds = getXplgNodeRemoteLbmIds(xplgNode.getId());
				
				if ( xplgNodeRemoteLbmIds != null ) {
					xplgNodeRemoteLbmIds.add(lbm.getId());
				}
				
				removeProxyLbm(lbm.getId());
				removeXplgNodeLbmId(xplgNode.getId(), lbm.getId());
			}
		}
	}
	
	/**
	 * Returns null before init or for an unknown id, and may return a placeholder whose id is null
	 * for a log that failed to load.
	 */
	public LogBrowsingManager getLogBrowsingManager(String lbmId) {
		if ( ! initialized ) {
			return null;
		}
		
		LogBrowsingManager lbm;

		synchronized(proxyLogs) {
			lbm = proxyLogs.get(lbmId);
		}
		
		return lbm;
	}
		
	protected synchronized XplgNode getXplgNode(String xplgNodeId) {
		return xplgNodes.get(xplgNodeId);
	}
	
	protected synchronized void addXplgNode(XplgNode xplgNode) {
		if ( xplgNode != null ) {
			xplgNodes.put(xplgNode.getId(), xplgNode);
		}
	}
	
	protected synchronized Long getXplgNodeLastMemberModified(String xplgNodeId) {
		return xplgNodesLastMemberModified.get(xplgNodeId);
	}
	
	protected synchronized void setXplgNodeLastMemberModified(String xplgNodeId, Long lastMemberModified) {
		xplgNodesLastMemberModified.put(xplgNodeId, lastMemberModified);
	}
	
	/**
	 * Resolves the manager with an info-only request and delegates to the overload below. A
	 * missing log or any exception leaves the maps unchanged.
	 */
	public void removeLogBrowsingManager(String lbmId) {
		try {
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
			lbmRequest.setLbmId(lbmId);
			
			LogBrowsingManager lbm = LogsManager.getInstance().getLbm(lbmId, lbmRequest);
			
			if ( lbm != null ) {
				removeLogBrowsingManager(lbm);
			}
		}catch(Exception e) {
		}
	}
		
	/**
	 * The owning node is found through the log's data builder or data source. The remoteZalmeRioId
	 * is tried first, then the remoteAccountId, matching how updateRemoteLbmAccount registers
	 * nodes.
	 */
	public void removeLogBrowsingManager(LogBrowsingManager lbm) {
		// Before init there are no maps to update.
		if ( ! initialized ) {
			return;
		}
		
		XplgNode xplgNode = null;
		String xplgNodeId = null;
		String remoteLogId = null;
		
		// For proxy logs the node ids come from the inner builder wrapped by
		// ProxyLinearDataBuilder. That inner builder is cast to ProxyDataBuilder.
		if ( lbm instanceof ProxyLogBrowser ) {
			ProxyLogBrowser proxyLbm = (ProxyLogBrowser)lbm;
			LinearDataBuilder linearDataBuilder = proxyLbm.getLinearDataBuilder();
			
			if ( linearDataBuilder instanceof ProxyLinearDataBuilder ) {
				ProxyLinearDataBuilder proxyLinearDataBuilder = (ProxyLinearDataBuilder)linearDataBuilder;
				
				ProxyDataBuilder proxyDataBuilder = (ProxyDataBuilder) proxyLinearDataBuilder.getLinearDataBuilder();
				
				if ( proxyDataBuilder != null ) {
					xplgNodeId = proxyDataBuilder.getRemoteZalmeRioId();
					xplgNode = getXplgNode(xplgNodeId);
					
					if ( xplgNode == null ) {
						xplgNodeId = proxyDataBuilder.getRemoteAccountId();
						xplgNode = getXplgNode(xplgNodeId);
					}
				}
			}
		}else if ( lbm.getType() != null && lbm.getType().equals("REMOTE_LOG_TYPE") ) {
			DataSource ds = lbm.getLinearDataBuilder().getDataSource();
			
			if ( ds instanceof MultiLogDataSource ) {
				ds = ((MultiLogDataSource)ds).getOnlineDataSource();
			}
			
			if ( ds instanceof RemoteLogDataSource ) {
				RemoteLogDataSource rds = (RemoteLogDataSource)ds;
				xplgNodeId = rds.getRemoteZalmeRioId();
				xplgNode = getXplgNode(xplgNodeId);
				
				if ( xplgNode == null ) {
					xplgNodeId = rds.getRemoteAccountId();
					xplgNode = getXplgNode(xplgNodeId);
				}		
				
				remoteLogId = rds.getRemoteLogId();
			}
		}
		
		// The log always leaves proxyLogs; the node's id sets are touched only when its node was
		// resolved.
		synchronized(this) {
			removeProxyLbm(lbm.getId());
		
			if ( xplgNode != null ) {
				removeXplgNodeLbmId(xplgNodeId, lbm.getId());
				
				if ( remoteLogId != null ) {
					removeXplgNodeRemoteLbmId(xplgNodeId, remoteLogId);
				}
			}
		}
	}
		
	/**
	 * updateRemoteLbmAccount is given throwaway maps here, only to learn the node id and build the
	 * node object. The shared maps change only through the add methods below.
	 */
	public synchronized void addLogBrowsingManager(LogBrowsingManager lbm) {
		if ( ! initialized ) {
			return;
		}
		
		HashMap<String, XplgNode> xplgNodes = new HashMap<>();
		HashMap<String, HashSet<String>> xplgNodesLbmIds = new HashMap<>();
		Hashtable<String, Set<String>> xplgNodesRemoteLbmIds = new Hashtable<>();
		
		String xplgNodeId = updateRemoteLbmAccount(lbm.getId(), 
				lbm.getType(), 
				xplgNodes, xplgNodesLbmIds, xplgNodesRemoteLbmIds);

		XplgNode xplgNode = getXplgNode(xplgNodeId);
		
		// A node not seen before is registered only if enabled. It gets an empty proxy set and a
		// stamp read right away, so the checker does not treat it as changed.
		if ( xplgNode == null ) {
			xplgNode = xplgNodes.get(xplgNodeId);
			
			if ( xplgNode != null && xplgNode.isEnabled() ) {
				addXplgNode(xplgNode);
	
				HashSet<String> xplgNodeLbmIds = new HashSet<>();
				addXplgNodeLbmIds(xplgNodeId, xplgNodeLbmIds);
			
				HttpComManager comMgr = null;
				Long lastMemberModified = null;
				
				try {
					comMgr = getHttpComManager(xplgNode);
					lastMemberModified = getLastMemberModified(comMgr);
					
					if ( lastMemberModified != null ) {
						setXplgNodeLastMemberModified(xplgNodeId, lastMemberModified);
					}
				}finally {
					try {
						if ( comMgr != null ) {
							comMgr.unregistreSession("");
						}
					}catch(Throwable e) {}
				}
			}else {
				// A disabled or unresolved node means the log is not tracked at all.
				xplgNode = null;
			}
		}
		
		if ( xplgNode != null ) {
			addXplgNodeLbm(xplgNode, lbm);
		}
	}
	
	/**
	 * Reads the log's stored definition and records its node in the given maps. Returns the node
	 * id, or null when the definition has no RemoteZalmerio element. A node is added to the maps
	 * only the first time it is seen.
	 */
	public String updateRemoteLbmAccount(String logId, String logType, HashMap<String, XplgNode> xplgNodes, HashMap<String, HashSet<String>> xplgNodesLbmIds, Hashtable<String, Set<String>> xplgNodesRemoteLbmIds) {
		// The log's stored definition; a missing definition, DataBuilder element or RemoteZalmerio
		// element makes the method return null without touching the maps.
		Element e = LogAdminHelper.getBrowserElem(logId);
		
		String remoteZalmeRioId = null;
		
		if ( e != null ) {
			Element builderElem = XMLUtil.getFirstElementByTagName(e, "DataBuilder");
    		
    		if ( builderElem != null ) {
    			Element elem = XMLUtil.getFirstElementByTagName(builderElem, "RemoteZalmerio");
    			
    			// Remote logs get a second lookup through getElementByTagName when the
    			// first-element lookup finds nothing.
    			if ( elem == null && logType.equals("REMOTE_LOG_TYPE") ) {
    				elem = XMLUtil.getElementByTagName(builderElem, "RemoteZalmerio");
    			}
    			
    			if ( elem != null ) {
    				CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
    				XplgNode node = null;
        			remoteZalmeRioId = XMLUtil.getAttribute(elem,"remoteAccountId", null);
        			
        			// remoteAccountId takes precedence. remoteZalmeRioId is used only when the
        			// account id is missing or empty.
        			if ( remoteZalmeRioId == null || remoteZalmeRioId.length() == 0 ) {
        				remoteZalmeRioId = XMLUtil.getAttribute(elem,"remoteZalmeRioId", null);
        			}
        			
        			// On a node's first sighting, the cloud manager's node is used if it exists;
        			// otherwise a node is built from the element.
        			if ( remoteZalmeRioId != null && remoteZalmeRioId.length() > 0 && ! xplgNodes.containsKey(remoteZalmeRioId)) {
        				node = cmgr.getNodeById(remoteZalmeRioId);
        				
        				if ( node == null ) {
        					// node unknown to the cloud manager: build it from the element's attributes
            				String host = XMLUtil.getAttribute(elem,"host", "");
            				String port = XMLUtil.getAttribute(elem,"port", "");
            				String protocol = XMLUtil.getAttribute(elem,"protocol", "http");
            				String context = elem.getAttribute("context");
            				
            				node = createXplgNode(remoteZalmeRioId, host, port, protocol, context);
        				}
        				
        				xplgNodes.put(remoteZalmeRioId, node);
        				
        				// A proxy id set is created only for proxy logs, while the remote set is
        				// created whenever that map is given.
        				if ( logType.equals("PROXY_LOG_TYPE") ) {
        					xplgNodesLbmIds.put(remoteZalmeRioId, new HashSet<String>());
        				}
        				
        				if ( xplgNodesRemoteLbmIds != null ) {
        					xplgNodesRemoteLbmIds.put(remoteZalmeRioId, Collections.synchronizedSet(new HashSet<String>()));
        				}
        			}
        			
        			// For a node first registered by a remote log, the proxy set is created now.
        			// For example, remote log R and then proxy log P on node N leave N with proxy
        			// set {P}.
        			if ( logType.equals("PROXY_LOG_TYPE") ) {
        				HashSet<String> logIds = xplgNodesLbmIds.get(remoteZalmeRioId);
        				
        				if ( logIds == null && xplgNodes.containsKey(remoteZalmeRioId) ) {
        					logIds = new HashSet<String>();
        					xplgNodesLbmIds.put(remoteZalmeRioId, logIds);
        				}
        				
        				if ( logIds != null ) {
        					logIds.add(logId);
        				}
        			}
        			
					// The remote set receives the remoteLogId attribute, not the local log id.
					Set<String> logIds = xplgNodesRemoteLbmIds.get(remoteZalmeRioId);
					
					if ( logIds != null ) {
	    				String remoteLogId = XMLUtil.getAttribute(elem,"remoteLogId", null);
	    				
	    				if ( remoteLogId != null ) {
	    					logIds.add(remoteLogId);
	    				}
					}
    			}
    		}
		}
		
		return remoteZalmeRioId;
	}
	
	/**
	 * Checks the cloud manager again and builds a detached node from the given strings only when
	 * it has none. The port stays a string.
	 */
	protected XplgNode createXplgNode(String remoteZalmeRioId, String host, String port, String protocol, String context) {
		CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
		
		XplgNode node = cmgr.getNodeById(remoteZalmeRioId);
		
		if ( node == null ) {
			node = new XplgNode();
			node.setHost(host);
			node.setPort(port);
			node.setCommType(protocol);
			node.setContext(context);
			node.setId(remoteZalmeRioId);
		}
		
		return node;
	}
	
	/**
	 * Opens a session with initCom. Every caller in this class ends it with unregistreSession in a
	 * finally block.
	 */
	protected HttpComManager getHttpComManager(XplgNode xplgNode) {
		HttpComManager comMgr = new HttpComManager();
		
		comMgr.setHost(xplgNode.getHost());
		comMgr.setPort(xplgNode.getPort());
		comMgr.setContext(xplgNode.getContext());
		comMgr.setProtocol(xplgNode.getContype());
        comMgr.setCompressTraffic(xplgNode.isCompressTraffic());
		
		comMgr.initCom("");
		
		return comMgr;
	}
	
	/**
	 * Asks the node for its last log modification with a read timeout, default 10000 ms. Any
	 * failure is logged and gives null, and the stream is always closed.
	 */
	public Long getLastMemberModified(HttpComManager comMgr) {
		ObjectInputStream objIn = null;
		
		try {
			objIn = comMgr.getObjStreamForParams("getLastLogModification", "", null, "", false,Configuration.getInstance().getPropertiesManager().getPropertyAsInt("remote.ProxyLogsManager.getLastMemberModifiedReadTimeout", 10000));
			// The stream comes with the class filter of every peer answer; anything but a Long
			// fails the cast below.
			// The reply starts with an int before the stamp. It is read and discarded to reach the
			// Long.
			objIn.readInt();
			Long l = (Long)objIn.readObject();
			
			return l;
		}catch(Exception e) {
			log.error("Failed to get last module member modified for " + comMgr.getHost(), e);
		}finally {
			if ( objIn != null ) {
				try {
					objIn.close();
				}catch(Exception e) {
				}
			}
		}
		
		return null;
		
	}
	
	/**
	 * Splits the ids into up to proxyLogsLoaderThreads slices of equal size, with the count
	 * rounded up. Example: 23 ids and 10 threads give 23/10=2, raised to 3 because 20<23; seven
	 * loaders take 3 each, the eighth takes 2, and the last two would be empty and are not queued.
	 * The array must be non-empty, or the division fails; both callers check this.
	 */
	protected ThreadsUtilization createThreadsUtilization(String[] lbmIds) {
		int numLogs = lbmIds.length;
		int numberOfThreads = Math.min(numLogs, proxyLogsLoaderThreads);
		int numberOfLogsPerThread = numLogs / numberOfThreads;
		
		if ( numberOfLogsPerThread * numberOfThreads < numLogs ) {
			numberOfLogsPerThread++;
		}
		
		int lbmPos = 0;
		ProxyLogLoader loader;
		int n;
		String[] loaderLbmIds;
		
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		
		for ( int i =0; i < numberOfThreads; i++ ) {
			loader = new ProxyLogLoader();
			n = Math.min(numberOfLogsPerThread, numLogs - lbmPos);
			
			loaderLbmIds = new String[n];
			
			for ( int j =0; j < n && j < numLogs; j++) {
				loaderLbmIds[j] = lbmIds[lbmPos];
				lbmPos++;
			}
			
			if ( loaderLbmIds.length > 0 ) {
				loader.lbmIds = loaderLbmIds;
				
				q.push(loader);
			}
		}
		
		// All loaders share one info object whose add methods are synchronized, so their results
		// end up in a single map.
		ThreadsUtilization threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
		
		ProxyLogLoaderResourceConsumptionInfo info = new ProxyLogLoaderResourceConsumptionInfo();
		threadsUtilization.setInfo(info);
		
		return threadsUtilization;
	}
	
	/**
	 * Polling loop that detects changed nodes and re-syncs them until cancelled or interrupted.
	 */
	class ProxyLogsManagerCheckerThread extends Thread{
		protected boolean isCancel = false;
		
		public ProxyLogsManagerCheckerThread() {
		}
		
		@Override
		public void run() {
			final long start = System.currentTimeMillis();
			final long startupIgnoreInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("remoteZalmerio.synchronizeConfiguration.startupIgnoreInterval", 2*60*1000L);
			
			while (! isCancel ) {
				// For the first startupIgnoreInterval ms (default 120000) after start, the loop
				// only sleeps. With the default 60000 ms interval, about the first two cycles do
				// no work.
				if ( startupIgnoreInterval > 0L && (System.currentTimeMillis() - start) < startupIgnoreInterval) {
					if ( ! isCancel ) {
						try {
							Thread.sleep(checkForChangeTime);
						} catch (InterruptedException e) {
						}
					}
					
					continue;
				}
				
				// A replaced AddressBook means account data was reloaded, so the whole registry is
				// rebuilt before polling.
				if ( addressBook != AddressBook.getInstance() ) {
					ProxyLogsManager.this.init();
				}

				try {
					HashMap<String, XplgNode> xplgNodesTmp = new HashMap<>();
			
					// Iterates over a copy, so init replacing xplgNodes during the loop does not
					// disturb iteration.
					synchronized(this) {
						xplgNodesTmp.putAll(xplgNodes);
					}
					
					Iterator<Map.Entry<String, XplgNode>> it = xplgNodesTmp.entrySet().iterator();
					Map.Entry<String, XplgNode> entry = null;
					
					String xplgNodeId = null;
					XplgNode xplgNode = null;
					SystemHealthRepositoryHostInfo hostInfo;
					HttpComManager comMgr = null;
					Long lastMemberModified = null;
					Long prevLastMemberModified = null;

					while( it.hasNext() ) {
						entry = it.next();
						
						xplgNodeId = entry.getKey();
						xplgNode = entry.getValue();
						
						if ( ! xplgNode.isEnabled() ) {
							continue;
						}
						
						hostInfo = SystemHealthHelper.getHostInfo(xplgNode.getHost(), 4, xplgNode.getId(), xplgNode.getPort());

						// A node whose health info says it cannot run is skipped this cycle; a
						// node with no health info is polled.
						if ( hostInfo != null && ! hostInfo.canBeRun() ) {
							continue;
						}
						
						try {
							comMgr = getHttpComManager(xplgNode);
							prevLastMemberModified = getXplgNodeLastMemberModified(xplgNodeId);
							lastMemberModified = getLastMemberModified(comMgr);
						}finally {
							try {
								if ( comMgr != null ) {
									comMgr.unregistreSession("");
								}
							}catch(Throwable e) {}
						}
						
						// A failed read gives null and no action. A stamp that is not newer only
						// triggers a config sync. A first or newer stamp is stored, then the
						// node's logs are reloaded and synced. Example: stored 1000, read 1000
						// gives sync only; read 1500 stores 1500 and reloads.
						if ( lastMemberModified != null ) {
							if ( prevLastMemberModified != null && prevLastMemberModified >= lastMemberModified ) {
								synchronizeRemoteConfiguration(xplgNodeId);

								continue;
							}
							
							setXplgNodeLastMemberModified(xplgNodeId, lastMemberModified);
							
							updateXplgNodeLbms(xplgNodeId);					
							
							synchronizeRemoteConfiguration(xplgNodeId);
						}
					}
					
					if ( ! isCancel ) {
						Thread.sleep(checkForChangeTime);
					}
				}catch(InterruptedException ie) {
					break;
				}catch(Exception e) {
					log.error("Failed check cluster activity directory");
				}
			}
		}
		
		/**
		 * Cancellation is only a flag; it takes effect at the next check, not during a sleep.
		 */
		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
	}
	
	/**
	 * Loads one slice of log ids into the shared info object; queued by createThreadsUtilization.
	 */
	class ProxyLogLoader implements ResourceConsumer {

		protected String[] lbmIds;
		protected boolean cancel = false;
		
		public ProxyLogLoader() {
		}
		
		@Override
		public void run(ResourceConsumptionInfo info) throws Exception {
			SiteManagment mgmt = SiteManagment.getInstance();
			ProxyLogLoaderResourceConsumptionInfo proxyLoaderInfo = (ProxyLogLoaderResourceConsumptionInfo) info;
			LogBrowsingManager lbm = null;
			
			for ( int i = 0; ! cancel && i < lbmIds.length; i++) {
				try {
					lbm = mgmt.getLogBrowserManager(lbmIds[i], false, false, true);
					
					if ( lbm != null ) {
						proxyLoaderInfo.addProxyLbm(lbm);
					}else {
						lbm = new LogBrowsingManager();
						lbm.setID(null);
						proxyLoaderInfo.addProxyLbm(lbmIds[i], lbm);
					}
				}catch(Exception e) {
					log.error("Failed to log remote lbm " + lbmIds[i], e);
					
					lbm = new LogBrowsingManager();
					lbm.setID(null);
					proxyLoaderInfo.addProxyLbm(lbmIds[i], lbm);
				}
			}
		}

		@Override
		public void stop() {
			// Checked between logs; the log being loaded finishes first.
			cancel = true;
		}

		@Override
		public void dispose() {			
		}
	}

	/**
	 * Re-saves every proxy and remote log with its host refreshed from its remote account. This
	 * happens only when at least one node has a tracked remote id.
	 */
	public void UpdateRemoteLogsHost() {
		try {
			HashMap<String, String> remoteLbmAccount = new HashMap<>();

			if (xplgNodesRemoteLbmIds != null && xplgNodesRemoteLbmIds.size() > 0) {

				Iterator it = xplgNodesRemoteLbmIds.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();
					Set<String> lbmSet = (Set) pair.getValue();

					for (String lbmId : lbmSet) {
						remoteLbmAccount.put(lbmId, (String)pair.getKey());
					}
				}
			}
			
			if (remoteLbmAccount.size() > 0) {
				ModuleMember mm = null;

				SiteManagment mgmt = SiteManagment.getInstance();
				ModuleMember[] allLogs = mgmt.getAllLogBrowsersIds();

				for (int i = 0; i < allLogs.length; i++) {
					mm = allLogs[i];
					String lbmType = mm.getLogType();

					if (lbmType != null && (lbmType.equals("PROXY_LOG_TYPE")
							|| lbmType.equals("REMOTE_LOG_TYPE"))) {
						LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(mm.getId());

						if (lbm != null) {
							// The steps run in order: load the builder from the manager, resolve
							// the parent folder, refresh the host from the account, rebuild, then
							// save.
							SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory
									.getLogBroserBuilderByType("PROXY_LOG_TYPE");

							builder.setLogBrowserManager(lbm);
							
							builder.setEditMode(true);
							
							builder.updateFromLogBrowserManager();
							builder.updateParentFolderId();
							((RemoteLogBuilder)builder).updateHostFromRemoteAccount();
							
							builder.updateBuilder();
							builder.save();

						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Problem in update remote logs host ", e);
		} finally {
			// The marker file is removed on every path, including failure.
			File f = new File(UPDATE_HOSTS_FILE);
			f.delete();
		}
	} 
	
	
	
	/**
	 * Pulls app tag names from each remote log's node and attaches them locally, creating missing
	 * tags. logs is checked with contains, so any id that occurs as a substring passes and null
	 * selects all logs; a null accountId selects all accounts. Returns "tagId | logId;" pairs,
	 * e.g. tags a,b on log L1 give "idA | L1;idB | L1;". An exception keeps the pairs already
	 * written.
	 */
	public String UpdateRemoteLogsAppTags(String logs, String accountId) {
		StringBuilder output = new StringBuilder();

		try {

			String appTagsNames = null;

			if (xplgNodesRemoteLbmIds.size() > 0) {

				ModuleMember mm = null;

				SiteManagment mgmt = SiteManagment.getInstance();
				ModuleMember[] allLogs = mgmt.getAllLogBrowsersIds();

				for (int i = 0; i < allLogs.length; i++) {
					mm = allLogs[i];
					
					// Substring test: a logs value of "L12" also passes the id "L1".
					if(logs != null && !logs.contains(mm.getId())) {
						continue;
					}
					
					String lbmType = mm.getLogType();

					if (lbmType != null && (lbmType.equals("PROXY_LOG_TYPE")
							|| lbmType.equals("REMOTE_LOG_TYPE"))) {
						LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(mm.getId());

						if (lbm != null) {
							SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory
									.getLogBroserBuilderByType("PROXY_LOG_TYPE");
							
							builder.setID(lbm.getId());
							
							((RemoteLogBuilder)builder).setRemoteLogId(RemoteAdminHelper.getRemoteLogId(lbm));
							String remoteAccount = RemoteAdminHelper.getRemoteAccountId(lbm);
							
							if(accountId != null ) {
								if(!remoteAccount.equals(accountId)) {
									continue;
								}
							}
							((RemoteLogBuilder)builder).setRemoteAccountId(RemoteAdminHelper.getRemoteAccountId(lbm));
							builder.setLogBrowserManager(lbm);

							appTagsNames = ((RemoteLogBuilder)builder).getApptagNamesFromRemote();

							if (appTagsNames != null && appTagsNames.length() > 0) {
								HashSet<String> apptagsIds = new HashSet<>();
								String appTagId = null;
								MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
								HashSet<String> newAppTagsNames = new HashSet<>();
								String[] tagsArr = appTagsNames.split(",");

								for (int j = 0; j < tagsArr.length; j++) {

									MetaData appTag = metaMgr.getMetaDataByName(tagsArr[j]);

									if (appTag == null) {
										// A missing tag gets an id generated from its name and is
										// saved before it is attached.
										appTagId = ZalmerioUtil.generateID(tagsArr[j]);

										appTag = new MetaData();
										appTag.setName(tagsArr[j]);
										appTag.setId(appTagId);

										metaMgr.saveMetaData(appTag);

										newAppTagsNames.add(tagsArr[j]);
									} else {
										appTagId = appTag.getId();
									}

									// Attached to the log for every tag, whether the tag was found
									// or just created.
									metaMgr.addXplgObjMetaData("Log",mm.getId(), appTagId, true);

									AuditManager.getInstance().write(new LogSystemAuditEvent(
											10,
											SystemUserConext.getSystemUserContext(),
											"CHANGE",
											"Logs",
											"LOGS",
											"Adding apptag to log from remote log, apptag: " + appTagId + " log: " + mm.getId()
											));

									apptagsIds.add(appTagId);
									
									output.append(appTagId);
									output.append(" | ");
									output.append(mm.getId());
									output.append(";");
								}
							}
						}
					}
				}

			}
		} catch (Exception e) {
			log.error("Problem in update remote logs app tags ", e);
		} 
		
		return output.toString();
	}

	/**
	 * Result holder shared by all loaders; it fills a local proxyLogs map that init and
	 * updateXplgNodeLbms then adopt or merge.
	 */
	class ProxyLogLoaderResourceConsumptionInfo  extends ResourceConsumptionInfo {

		protected HashMap<String, LogBrowsingManager> proxyLogs = new HashMap<>();
		
		public ProxyLogLoaderResourceConsumptionInfo() {
		}
		
		protected synchronized void addProxyLbm(LogBrowsingManager lbm) {
			proxyLogs.put(lbm.getId(), lbm);
		}
		
		protected synchronized void addProxyLbm(String lbmId, LogBrowsingManager lbm) {
			proxyLogs.put(lbmId, lbm);
		}
	}
	
	public static void main(String[] args) {
	}
}
