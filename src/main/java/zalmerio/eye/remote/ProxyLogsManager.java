/*
 * Keeps an in-memory registry of proxy and remote log browsers, grouped by the peer node each one
 * points at, and keeps that registry current. The singleton's init reads every log's XML config
 * through updateRemoteLbmAccount to build per-node maps. It then asks each enabled node for its
 * last-member-modified stamp over HTTP, loads the PROXY_LOG_TYPE logs in parallel through
 * ThreadsUtilization, and swaps all maps into the fields under the instance lock. Later, a checker
 * thread or scheduled tasks call remoteLogSyncTask, which compares stamps, reloads a node's proxy
 * logs when its stamp has advanced, and then runs synchronizeRemoteConfiguration. The public get,
 * add and remove methods do nothing until initialized is true.
 */
package zalmerio.eye.remote;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.audit.AuditConstants;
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
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.scheduler.ui.RemoteLogSynConfJob;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ProxyLogsManager {
	
	/**
	 * Lazily created singleton, assigned once by getInstance.
	 */
	private static ProxyLogsManager current = null;
	
	/**
	 * Path of a file that UpdateRemoteLogsHost deletes in its finally block, whether or not the
	 * update succeeded.
	 */
	public static String UPDATE_HOSTS_FILE = Configuration.ZALMERIO_ROOT_PATH +"\\updatehosts.txt";
	
	/**
	 * Proxy log browsers keyed by log id. init replaces the whole map; other writers lock the map
	 * object itself, as readers do. An entry may be a placeholder LogBrowsingManager with a null
	 * id when loading that log failed (see ProxyLogLoader).
	 */
	protected HashMap<String, LogBrowsingManager> proxyLogs = new HashMap<String, LogBrowsingManager>();
	
	/**
	 * Nodes keyed by the id taken from a log's RemoteZalmerio element or from CloudMgr.
	 */
	protected HashMap<String,XplgNode> xplgNodes = new HashMap<String,XplgNode>(); 
	/**
	 * Last stamp fetched per node by getLastMemberModified; remoteLogSyncTask compares it with a
	 * fresh one to decide whether the node's proxy logs must be reloaded. A null value counts as
	 * changed.
	 */
	protected HashMap<String, Long> xplgNodesLastMemberModified = new HashMap<String, Long>();
	/**
	 * Per node, the local ids of the PROXY_LOG_TYPE logs that point at it; updateXplgNodeLbms
	 * reloads exactly this set.
	 */
	protected HashMap<String,HashSet<String>> xplgNodesLbmIds = new HashMap<String,HashSet<String>>(); 
	/**
	 * Per node, the ids of remote logs already known, each held in a synchronized set.
	 * synchronizeRemoteConfiguration passes them to the builder and adds the ids of newly created
	 * logs.
	 */
	protected Hashtable<String,Set<String>> xplgNodesRemoteLbmIds = new Hashtable<String,Set<String>>();

	protected static boolean isCancel = false;
	/**
	 * Becomes true only after init has swapped in its maps; before that, lookups return null and
	 * add or remove calls return at once.
	 */
	protected boolean initialized = false;

	
	/**
	 * Raw list that mixes two kinds of entry: String ids of scheduler tasks and
	 * ProxyLogsManagerCheckerThread instances. clearRemoteSyncTask dispatches on the runtime type
	 * of each entry.
	 */
	private List remoteLogSyncTaskList = new ArrayList();
	
	/**
	 * Default checker thread, used when the scheduler property is empty; startCheckerFlow cancels
	 * it before applying a schedule.
	 */
	protected ProxyLogsManagerCheckerThread checkerThread;
	/**
	 * Last applied value of the scheduler property. startCheckerFlow rebuilds its tasks only when
	 * a new value differs from it, and clearRemoteSyncTask resets it to null.
	 */
	private String oldCronExpression = null;
	
	/**
	 * Milliseconds the checker thread sleeps between passes, default 60000. It is static, so it is
	 * read once when the class loads; a value of zero or less makes init return immediately.
	 */
	protected static long checkForChangeTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("remote.ProxyLogsManager.checkForChangeTime", 60000L); 
	/**
	 * Upper bound on the loader threads used by createThreadsUtilization, default 10.
	 */
	protected int proxyLogsLoaderThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("remote.ProxyLogsManager.proxyLogsLoaderThreads", 10);
	
	protected static AddressBook addressBook = null;
	
	/**
	 * AddressBook getLastUpdate value seen at the last init; the checker thread reruns init when
	 * the book reports a larger value. It starts at -1.
	 */
	protected long lastAddressUpdateTime = -1;
	
	protected static final Logger log = Logger.getLogger(ProxyLogsManager.class);
	
	/**
	 * Private, so instances only come from getInstance.
	 */
	private ProxyLogsManager() {
	}
	
	/**
	 * Double-checked creation under the class lock; init runs on the new instance before the lock
	 * is released.
	 */
	public static ProxyLogsManager getInstance() {
		if(current == null) {
			synchronized(ProxyLogsManager.class) {
				if(current == null) {
					current = new ProxyLogsManager();
					current.init();
				}
			}
		}
		return current;
	}
	
	/**
	 * Also rerun by the checker thread when the address book changes. Every map is first built
	 * locally and then swapped in, so readers keep seeing the old maps until the swap.
	 */
	protected void init() {
		// A non-positive interval disables the manager entirely: nothing is loaded, initialized
		// stays false, and no checker or schedule is started.
		if(checkForChangeTime <= 0) {
			return;
		}
		
		try {
			addressBook = AddressBook.getInstance();
			// The value may hold several schedule entries joined by "#;#"; startCheckerFlow splits
			// and applies them.
			String currentCronExpression = Configuration.getInstance().getPropertiesManager().getProperty("remote.ProxyLogsManager.checkForChangeTime.scheduler", null);
			
			HashMap<String, LogBrowsingManager> proxyLogs = new HashMap<String, LogBrowsingManager>();
			HashMap<String, XplgNode> xplgNodes = new HashMap<String, XplgNode>(); 
			HashMap<String,HashSet<String>> xplgNodesLbmIds = new HashMap<String, HashSet<String>>();
			Hashtable<String,Set<String>> xplgNodesRemoteLbmIds = new Hashtable<String,Set<String>>();
			HashMap<String, Long> xplgNodesLastMemberModified = new HashMap<String, Long>();
			
			SiteManagment mgmt = SiteManagment.getInstance();
			ModuleMember[] allLogs = mgmt.getAllLogBrowsersIds();
			// Passed as null; getProxyLogIds assigns its own parameter for each node it contacts,
			// so this local variable stays null.
			HttpComManager comMgr = null;
			// Fills the local maps from every proxy and remote log config and returns only the
			// PROXY_LOG_TYPE ids. REMOTE_LOG_TYPE logs only contribute node entries and remote
			// ids.
			List<String> proxyLogIds = getProxyLogIds(allLogs, xplgNodes, xplgNodesLbmIds, xplgNodesRemoteLbmIds, xplgNodesLastMemberModified, comMgr);

			// Adds nodes that CloudMgr knows but no log references, giving them empty id sets, so
			// that remoteLogSyncTask also polls them and pulls their configuration.
			updateFromXplgRemoteNodes(xplgNodes, xplgNodesLbmIds, xplgNodesRemoteLbmIds);
			String[] proxyLogIdsArr = proxyLogIds.toArray(new String[proxyLogIds.size()]);
			
			if(proxyLogIdsArr != null && proxyLogIdsArr.length > 0) {
				AuditManager.getInstance().write(new LogSystemAuditEvent(
						AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(),
						"CHANGE",
						"Logs",
						"LOGS",
						"Loading remote logs"));
				
				// The ids are split across loader threads. Each ProxyLogLoader writes into the
				// info object created by createThreadsUtilization, which is read back below.
				ThreadsUtilization threadsUtilization = createThreadsUtilization(proxyLogIdsArr);
				threadsUtilization.run();
				
				ProxyLogLoaderResourceConsumptionInfo info = (ProxyLogLoaderResourceConsumptionInfo)threadsUtilization.getInfo();
				if(info != null) {
					proxyLogs = info.proxyLogs;
				}
			}
			
			// All five maps and the flag are swapped together under the instance lock, so the
			// synchronized accessors never see a mix of old and new maps.
			synchronized(this) {
				this.proxyLogs = proxyLogs;
				this.xplgNodes = xplgNodes;
				this.xplgNodesLbmIds = xplgNodesLbmIds;
				this.xplgNodesRemoteLbmIds = xplgNodesRemoteLbmIds;
				this.xplgNodesLastMemberModified = xplgNodesLastMemberModified;
				this.initialized = true;
				
				// A non-empty scheduler property replaces the default thread with scheduled tasks;
				// otherwise the default thread is started only if none is running.
				if(StringUtil.isNotEmpty(currentCronExpression)) {
					startCheckerFlow(true, currentCronExpression);
				} else if(checkerThread == null) {
					// Stops tasks or threads left from an earlier property value before the
					// default thread starts.
					clearRemoteSyncTask();
					checkerThread = new ProxyLogsManagerCheckerThread();
					checkerThread.start();
				}
			}
		} catch(Exception e) {
			// On failure the previous maps and flag stay as they were.
			log.error("Failed to initialize ProxyLogsManager", e);
		}
		// Recorded outside the try, so a failed load still counts as seen; the checker thread only
		// retries once the book's update stamp rises again.
		lastAddressUpdateTime = addressBook.getLastUpdate();
	}
	
	/**
	 * Only adds node ids not yet present, so nodes already found through log configs keep their
	 * instance and id sets. Null id-set maps are accepted and skipped.
	 */
	private static void updateFromXplgRemoteNodes(HashMap<String,XplgNode> xplgNodes
			                                     ,HashMap<String,HashSet<String>> xplgNodesLbmIds	
			                                     ,Hashtable<String,Set<String>> xplgNodesRemoteLbmIds) {
		CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
		XplgNode[] xplgNodesArr = cmgr.getAllXplgNodes();
		if(xplgNodesArr != null) {
			for(int i=0; i<xplgNodesArr.length; i++) {
				XplgNode xplgNode = xplgNodesArr[i];
				String xplgNodeId = xplgNode.getId();
				if(!xplgNodes.containsKey(xplgNodeId)) {
					xplgNodes.put(xplgNodeId, xplgNode);
					
					if(xplgNodesLbmIds != null) {
						xplgNodesLbmIds.put(xplgNodeId, new HashSet<String>());
					}
					if(xplgNodesRemoteLbmIds != null) {
						xplgNodesRemoteLbmIds.put(xplgNodeId, Collections.synchronizedSet(new HashSet<String>()));
					}
				}
			}
		}
	}
	
	/**
	 * For each proxy or remote log, registers its node through updateRemoteLbmAccount. The first
	 * time a node id is seen, and only if that node is enabled, the node's stamp is fetched over
	 * HTTP, so N logs on one node cost a single request. A failure on one log is logged and the
	 * loop continues.
	 */
	private List<String> getProxyLogIds(ModuleMember[] allLogs, HashMap<String, XplgNode> xplgNodes, 
										HashMap<String, HashSet<String>> xplgNodesLbmIds,
										Hashtable<String, Set<String>> xplgNodesRemoteLbmIds,
										HashMap<String, Long> xplgNodesLastMemberModified,
										HttpComManager comMgr) {
		List<String> proxyLogIds = new ArrayList<String>();
		for(int i=0; i < allLogs.length; i++) {
			ModuleMember mm = allLogs[i];
			String lbmType = mm.getLogType();
			if(lbmType != null && (lbmType.equals("PROXY_LOG_TYPE") || lbmType.equals("REMOTE_LOG_TYPE"))) {
				try {
					String xplgNodeId = updateRemoteLbmAccount(mm.getId(), lbmType, xplgNodes, xplgNodesLbmIds, xplgNodesRemoteLbmIds);
					// The stamp is fetched only once per node id. A null result is stored as well,
					// which later makes remoteLogSyncTask treat the node as changed.
					if(!xplgNodesLastMemberModified.containsKey(xplgNodeId)) {
						XplgNode xplgNode = xplgNodes.get(xplgNodeId);
						if(xplgNode.isEnabled()) {
							Long lastMemberModified;
							try{
								comMgr = getHttpComManager(xplgNode);
								lastMemberModified = getLastMemberModified(comMgr);
							} finally {
								// The session is unregistered even when the request failed; errors
								// during unregistering are swallowed so they cannot hide the
								// result.
								try{ if(comMgr != null) {
									comMgr.unregistreSession("");
								}} catch(Throwable e){}
							}
							xplgNodesLastMemberModified.put(xplgNodeId, lastMemberModified);
						}
					}
					
					// Remote logs register their node but are not loaded here.
					if(lbmType.equals("PROXY_LOG_TYPE")) {
						proxyLogIds.add(mm.getId());
					}
				} catch(Exception e) {
					log.error("Failed to fetch remote log browsing manager for log " + mm.getId(), e);
				}
			}
		}
		return proxyLogIds;
	}
	
	/**
	 * Re-reads the scheduler property and applies it with the same rule as init. An unchanged
	 * non-empty value does nothing inside startCheckerFlow apart from stopping the default thread.
	 */
	public void checkForUpdateRemoteSyncLogTask() {
		String currentCronExpression = Configuration.getInstance().getPropertiesManager().getProperty("remote.ProxyLogsManager.checkForChangeTime.scheduler", null);

		if(StringUtil.isNotEmpty(currentCronExpression)) {
			startCheckerFlow(true, currentCronExpression);
		} else if(checkerThread == null) {
			clearRemoteSyncTask();
			checkerThread = new ProxyLogsManagerCheckerThread();
			checkerThread.start();
		}
	}
	
	/**
	 * Scheduler tasks are removed by giving their id an empty operation list. Threads are
	 * cancelled and interrupted so that a sleeping thread wakes and exits. An exception stops the
	 * loop, but the list and oldCronExpression are still reset afterwards.
	 */
	private void clearRemoteSyncTask() {
		try {
			for(int i=0; i < remoteLogSyncTaskList.size(); i++) {
				Object remoteLogSyncTask = remoteLogSyncTaskList.get(i);
				//A task id is cleared from the scheduling manager, a checker thread is cancelled
				if(remoteLogSyncTask instanceof String) {
					String taskId = (String)remoteLogSyncTask;
					removeRemoteSyncTaskScheduler(taskId);
				} else if(remoteLogSyncTask instanceof ProxyLogsManagerCheckerThread) {
					ProxyLogsManagerCheckerThread proxyLogsManagerCheckerThread = (ProxyLogsManagerCheckerThread)remoteLogSyncTask;
					proxyLogsManagerCheckerThread.cancel();
					proxyLogsManagerCheckerThread.interrupt();
				}
			}
		} catch (Exception e) {
			log.error("Failed to start checker flow");
		}
		remoteLogSyncTaskList.clear();
		oldCronExpression = null;
	}
	
	/**
	 * Example: the property "08:30#;#0 0 12 * * ?" yields one checker thread that syncs during
	 * 08:30 and one scheduler task, ZALMERIO_REMOTE_LOG_SYNC_TASK_1, for the cron entry. isLoading
	 * is handed to every thread it creates.
	 */
	private void startCheckerFlow(boolean isLoading, String currentCronExpression) {
		// The default thread is always stopped first, even when the property value is unchanged.
		if(checkerThread != null) {
			checkerThread.cancel();
			checkerThread.interrupt();
			checkerThread = null;
		}
		if(oldCronExpression == null || !oldCronExpression.equals(currentCronExpression) ) {
			//check if a previous time has been loaded, in order to avoid removing unloaded tasks
			if(oldCronExpression != null) {
				clearRemoteSyncTask();
			} else {
				remoteLogSyncTaskList.clear();
			}
			// When scheduled tasks may not run on this instance, oldCronExpression stays null, so
			// the next call tries again.
			if(StringUtil.isNotEmpty(currentCronExpression) && Configuration.canRunScheduledTasks()) {
				//Update old time
				oldCronExpression = currentCronExpression;
				//Check if multiple time
				String[] currentCronExpressions = currentCronExpression.split("#;#");
				// A value made only of separators, such as "#;#", splits to an empty array. Then
				// nothing starts, yet oldCronExpression already holds the value, so the same value
				// is not retried.
				if(!ArrayUtils.isNotEmpty(currentCronExpressions)) {
					return;
				}
				for(int i=0; i < currentCronExpressions.length; i++) {
					String cronExpression = currentCronExpressions[i];
					//Check for a valid cron expression
					//Default simpleDateString is HH:mm
					if(cronExpression.isEmpty() || cronExpression.contains(":")) {
						// An entry containing a colon runs as an in-process thread at that hour
						// and minute. An empty entry, as in "a#;##;#b", makes a thread with no
						// time, which syncs on every pass.
						ProxyLogsManagerCheckerThread proxyLogsManagerCheckerThread = new ProxyLogsManagerCheckerThread(cronExpression, isLoading);
						proxyLogsManagerCheckerThread.start();
						remoteLogSyncTaskList.add(proxyLogsManagerCheckerThread);
					} else {
						// The task id comes from the entry's position, so the same property yields
						// the same ids and clearRemoteSyncTask can remove them by id.
						String taskId = "ZALMERIO_REMOTE_LOG_SYNC_TASK_"+i;
						XpoScheduledOperation schedOp = createRemoteSyncTaskScheduler(cronExpression, taskId);
						// An entry that JobBuilder cannot turn into an operation is dropped
						// without a log message.
						if(schedOp != null) {
							updateRemoteLogSyncTaskScheduler(taskId, schedOp);
							remoteLogSyncTaskList.add(taskId);
						}
					}
				}
			}
		}
    }
	
	/**
	 * A MultiScheduledOperation is flattened into its child operations; a null operation gives an
	 * empty list.
	 */
	protected void updateRemoteLogSyncTaskScheduler(String taskId, XpoScheduledOperation op) {
		List scheduledOpsList = new ArrayList();
		
		if(op != null) {
			if(op instanceof MultiScheduledOperation) {
				MultiScheduledOperation multi = ((MultiScheduledOperation)op);
				List schedOps = multi.getSchedOps();
				if(schedOps != null) {
					scheduledOpsList.addAll(schedOps);
				}
			} else {
				scheduledOpsList.add(op);
			}
		}
		updateTaskScheduler(taskId, scheduledOpsList);
	}
	
	/**
	 * Hands the whole list to the scheduling manager under the given id.
	 */
	protected void updateTaskScheduler(String remoteSyncTaskId, List scheduledOpsList) {
		String id = remoteSyncTaskId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	}
	
	/**
	 * Removal is expressed as an empty operation list for the id.
	 */
	protected void removeRemoteSyncTaskScheduler(String remoteSyncTaskId) {
		updateRemoteSyncTaskScheduler(remoteSyncTaskId, new ArrayList());
	}
	
	protected void updateRemoteSyncTaskScheduler(String remoteSyncTaskId, List scheduledOpsList) {
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(remoteSyncTaskId, scheduledOpsList);
	}
	
	/**
	 * Builds an external, non-master-only operation from the cron text, runs RemoteLogSynConfJob,
	 * and names the job details and the first trigger after the task id. Its start time is 10
	 * seconds (1000 * 10 ms) after creation. Returns null when JobBuilder gives no operation.
	 */
	private XpoScheduledOperation createRemoteSyncTaskScheduler(String cronExpression, String remoteSyncTaskId) {
		
		XpoScheduledOperation schedOp = JobBuilder.createXpoScheduledOperation(cronExpression);
		
		if(schedOp != null ) {
			//Set scheduling attributes
			schedOp.setExternal(true);
			schedOp.setMasterOnly(false);
			//Add job details
			XpoJobDetails details = schedOp.getDetails();
			if(details != null) {
				details.setId(remoteSyncTaskId); //XPO_ID
				details.setName(remoteSyncTaskId);
				details.setPresName(remoteSyncTaskId);
				details.setType("op");
				RemoteLogSynConfJob job = new RemoteLogSynConfJob();
				details.setXpoJob(job);
			}
			//Add trigger
			List triggers = schedOp.getTriggers();
			if(triggers != null && triggers.size() > 0) {
				// Only the first trigger is configured, and it is cast to XpoCronTrigger.
				CronTrigger trigger = (XpoCronTrigger)triggers.get(0);
				trigger.setName(remoteSyncTaskId);
				trigger.setJobName(remoteSyncTaskId);
				trigger.setMisfireInstruction(1);
				trigger.setStartTime(new Date(System.currentTimeMillis() + (1000l * 10)));
			}
		}
		return schedOp;
	}
	
	/**
	 * Reloads every proxy log registered for one node. Each still-existing proxy log is removed
	 * from proxyLogs before the reload, so getLogBrowsingManager returns null for it until the
	 * putAll below. Results are merged, so entries of other nodes stay untouched.
	 */
	protected void updateXplgNodeLbms(String xplgNodeId) {

		try {
			HashMap<String, LogBrowsingManager> proxyLogs = new HashMap<String, LogBrowsingManager>();
			HashSet<String> xplgNodeLbmIds = getXplgNodeLbmIds(xplgNodeId);
			
			if((xplgNodeLbmIds == null || xplgNodeLbmIds.size() == 0)) {
				return;
			}
			
			List<String> lbmsToRemove = new ArrayList<String>();
			List<String> lbmsToUpdate = new ArrayList<String>();
			
			SiteManagment mgmt = SiteManagment.getInstance();
			ModuleMember mm = null;
			
			// This iterates the live set returned by getXplgNodeLbmIds. Ids to drop are collected
			// and removed after the loop, since removing during iteration would break the
			// iterator.
			for(Iterator<String> it=xplgNodeLbmIds.iterator(); it.hasNext();) {
				String lbmId = it.next();
				mm = mgmt.getModuleMember(lbmId);
				// A member that no longer exists leaves the set only in cluster mode; otherwise
				// its id stays registered.
				if(mm == null) {
					if(Configuration.getInstance().isCluster()) {
						lbmsToRemove.add(lbmId);
					}
				} else {
					String lbmType = mm.getLogType();
					// Members whose type is no longer PROXY_LOG_TYPE are neither reloaded nor
					// removed from the set.
					if(lbmType != null && lbmType.equals("PROXY_LOG_TYPE")) {
						
						removeProxyLbm(lbmId);
						
						lbmsToUpdate.add(lbmId);
					}
				}
			}
			
			String[] proxyLogIdsArr = lbmsToUpdate.toArray(new String[lbmsToUpdate.size()]);
			
			if(proxyLogIdsArr != null && proxyLogIdsArr.length > 0) {
				
				AuditManager.getInstance().write(new LogSystemAuditEvent(
						AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(),
						"CHANGE",
						"Logs",
						"LOGS",
						"Updating remote logs of xplg node " + xplgNodeId));
				
				ThreadsUtilization threadsUtilization = createThreadsUtilization(proxyLogIdsArr);
				threadsUtilization.run();
				
				ProxyLogLoaderResourceConsumptionInfo info = (ProxyLogLoaderResourceConsumptionInfo)threadsUtilization.getInfo();
				if(info != null) {
					proxyLogs = info.proxyLogs;
				}
			}
			
			if(Configuration.getInstance().isCluster()) {
				if(lbmsToRemove.size() > 0) {
					for(int i=0; i < lbmsToRemove.size(); i++) {
						String lbmId = lbmsToRemove.get(i);
						
						removeXplgNodeLbmId(xplgNodeId, lbmId);
					}
				}
			}
			
			// Locks the map object, matching addProxyLbm and getLogBrowsingManager.
			synchronized(this.proxyLogs) {
				this.proxyLogs.putAll(proxyLogs);
			}
		} catch(Exception e) {
			log.error("Failed to initialize ProxyLogsManager", e);
		}
	}
	
	/**
	 * Runs only on the master, and only for a RemoteXplgAccount that has configuration sync
	 * switched on. It points a RemoteLogBuilder at the node's root module, picks a parent module,
	 * saves, and records the ids of new remote logs. Returns true once save finishes, even with no
	 * new logs, and false on any earlier exit or exception.
	 */
	public boolean synchronizeRemoteConfiguration(String xplgNodeId) {
		if(!Configuration.getInstance().isMaster()) {
			return false;
		}
		Account account = AddressBook.getInstance().getAccountById(xplgNodeId);
		
		if(account instanceof RemoteXplgAccount) {
			RemoteXplgAccount remoteAccount = (RemoteXplgAccount)account;
			
			if(!remoteAccount.isSynchronizeConfiguration()) {
				return false;
			}
			
			if(log.isDebugEnabled()) {
				log.debug("Synchronizing remote configuration of xplg node " + remoteAccount.getAccountName() + " (" + xplgNodeId + ")");
			}
			SiteManagment mgmt = SiteManagment.getInstance();
			
			RemoteLogBuilder builder = (RemoteLogBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("RemoteLogBuilder");
			
			XplgNode node = mgmt.getCloudMgr().getNodeById(xplgNodeId);
			
			// A node unknown to CloudMgr ends with false and no contact.
			if(node != null) {
				builder.setRemoteZalmeRioId(xplgNodeId);
				builder.setHostAddr(node.getHost());
				builder.setPort(node.getPort());
				builder.setProtocol(node.getContype());
				builder.setRemoteAccountId(xplgNodeId);
				HashMap<String,String> remoteModulesIds = new HashMap<String,String>();
				remoteModulesIds.put("rootModule", "rootModule");
				builder.setRemoteModulesIds(remoteModulesIds);
				builder.setRemoteModuleId("rootModule");
				builder.setRemoteContext(node.getContext());
				builder.setUserName(node.getUserName());
				builder.setPassword(node.getPassword());
				builder.setQuery(remoteAccount.getQuery());
				builder.setLogCollectionPolicyId(remoteAccount.getLogCollectionPolicyId());
				String accountTimeZoneId = account.getTimeZoneId();
				// The account's time zone is applied only when it is not blank; otherwise the
				// builder keeps its own.
				if (accountTimeZoneId != null && accountTimeZoneId.trim().length() > 0) {
					builder.setTimeZoneId(accountTimeZoneId);
				}
				try {
					builder.updateBuilder();
					
					Module parentModule = null;
					String parentModuleId = remoteAccount.getParentModuleId();
					// The configured parent is used unless it is missing or equals "DEFAULT".
					// Otherwise a root-level Module named by getDefaultParentModuleName is used,
					// and it is created under rootModule if absent. Without a root module,
					// parentModule stays null and is passed to save that way.
					if(parentModuleId != null && !parentModuleId.equals("DEFAULT")) {
						parentModule = mgmt.getModuleFromId(parentModuleId);
					}
					if(parentModule == null) {
						Module rootModule = mgmt.getModuleFromId("rootModule");
						if(rootModule != null) {
							String defaultParentModuleName = remoteAccount.getDefaultParentModuleName();
							ModuleMember mm = rootModule.getMemberByNameAndType(defaultParentModuleName, "Module");
							if(mm != null) {
								parentModule = mgmt.getModuleFromId(mm.getId());
							}
							if(parentModule == null) {
								parentModule = new Module();
								parentModule.setName(defaultParentModuleName);
								SiteManagment.getAdminInstance().addModule(parentModule, rootModule);
							}
						}
					}
					HashSet<String> includeIds = null;
					Set<String> existingRemoteLogIds = xplgNodesRemoteLbmIds.get(xplgNodeId);
					
					// With known ids, the builder fills includeIds from them, skipping the
					// "MergeLog" type. With none, includeIds stays null.
					if(existingRemoteLogIds != null && existingRemoteLogIds.size() > 0) {
						includeIds = new HashSet<String>();
						HashSet<String> ignoreLogTypes = new HashSet<String>();
						ignoreLogTypes.add("MergeLog");
						builder.updateIncludeIds(existingRemoteLogIds, includeIds, ignoreLogTypes);
					}
					builder.setSearchForExistingModules(true);
					builder.save(parentModule, includeIds, false);
					
					HashMap<String,String> newLogIds = builder.getNewLogIds();
					
					if(newLogIds != null) {
						// The first sync for a node missing from the table creates its
						// synchronized set here.
						if(existingRemoteLogIds == null) {
							existingRemoteLogIds = Collections.synchronizedSet(new HashSet<String>());
							xplgNodesRemoteLbmIds.put(xplgNodeId, existingRemoteLogIds);
						}
						
						// The keys of getNewLogIds are recorded so the next run passes them in
						// existingRemoteLogIds.
						existingRemoteLogIds.addAll(newLogIds.keySet());
						
						AuditManager.getInstance().write(new LogSystemAuditEvent(
								AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(),
								"CHANGE",
								"Logs",
								"LOGS",
								"Synchroned " + newLogIds.size() + " new remote logs configuration from xplg node " + remoteAccount.getAccountName() + " (" + xplgNodeId + ")"));
					}
					return true;
				} catch(Exception e) {
					log.error("Failed to synchronize remote configuration of remote account " + remoteAccount.getAccountName() + " (" + remoteAccount.getId() + ")", e);
				}
			}
		}
		return false;
	}
	
	/**
	 * Null is ignored. Entries are keyed by lbm.getId(), so a later add with the same id replaces
	 * the earlier one.
	 */
	protected void addProxyLbm(LogBrowsingManager lbm) {
		synchronized(proxyLogs) {
			if(lbm != null) {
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
	 * Returns the stored set itself, so a caller's changes to it show up in the map.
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
		if(xplgNodeLbmIds != null) {
			xplgNodeLbmIds.remove(lbmId);
		}
	}
	
	protected synchronized void removeXplgNodeRemoteLbmId(String xplgNodeId, String lbmId) {
		Set<String> xplgNodeRemoteLbmIds = getXplgNodeRemoteLbmIds(xplgNodeId);
		if(xplgNodeRemoteLbmIds != null) {
			xplgNodeRemoteLbmIds.remove(lbmId);
		}
	}
	
	/**
	 * After this call the log's id sits in only one of the node's two sets. A proxy log goes into
	 * proxyLogs and the node's id set and leaves the remote set; a remote log goes the other way
	 * and also leaves proxyLogs. Other types change nothing.
	 */
	protected synchronized void addXplgNodeLbm(XplgNode xplgNode, LogBrowsingManager lbm) {
		if(lbm != null && xplgNode != null) {
			if(lbm.getType().equals("PROXY_LOG_TYPE")) {
				addProxyLbm(lbm);
				HashSet<String> xplgNodeLbmIds = getXplgNodeLbmIds(xplgNode.getId());
				if(xplgNodeLbmIds != null) {
					xplgNodeLbmIds.add(lbm.getId());
				}
				removeXplgNodeRemoteLbmId(xplgNode.getId(), lbm.getId());
			} else if(lbm.getType().equals("REMOTE_LOG_TYPE")) {
				Set<String> xplgNodeRemoteLbmIds = getXplgNodeRemoteLbmIds(xplgNode.getId());
				if(xplgNodeRemoteLbmIds != null) {
					xplgNodeRemoteLbmIds.add(lbm.getId());
				}
				
				removeProxyLbm(lbm.getId());
				removeXplgNodeLbmId(xplgNode.getId(), lbm.getId());
			}
		}
	}
	
	/**
	 * Returns null before init completes and for unknown ids; it may return a placeholder whose id
	 * is null.
	 */
	public LogBrowsingManager getLogBrowsingManager(String lbmId) {
		if(!initialized) {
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
		if(xplgNode != null) {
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
	 * Loads only the log's info through LogsManager and delegates. Any exception is swallowed, so
	 * a failed lookup simply removes nothing.
	 */
	public void removeLogBrowsingManager(String lbmId) {
		try {
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
			lbmRequest.setLbmId(lbmId);
			LogBrowsingManager lbm = LogsManager.getInstance().getLbm(lbmId, lbmRequest);
			if(lbm != null) {
				removeLogBrowsingManager(lbm);
			}
		} catch(Exception e){}
	}
	
	/**
	 * Finds the node from the log's data builder. For proxies this goes through ProxyDataBuilder;
	 * for remote logs it uses the online source of a MultiLogDataSource or a RemoteLogDataSource
	 * directly. The log always leaves proxyLogs, but the node's sets change only when the node is
	 * known.
	 */
	public void removeLogBrowsingManager(LogBrowsingManager lbm) {
		if(!initialized) {
			return;
		}
		
		XplgNode xplgNode = null;
		String xplgNodeId = null;
		String remoteLogId = null;
		
		if(lbm instanceof ProxyLogBrowser) {
			ProxyLogBrowser proxyLbm = (ProxyLogBrowser)lbm;
			LinearDataBuilder linearDataBuilder = proxyLbm.getLinearDataBuilder();
			if(linearDataBuilder instanceof ProxyLinearDataBuilder) {
				ProxyLinearDataBuilder proxyLinearDataBuilder = (ProxyLinearDataBuilder)linearDataBuilder;
				// The inner builder is cast to ProxyDataBuilder; a null result skips the node
				// lookup.
				ProxyDataBuilder proxyDataBuilder = (ProxyDataBuilder)proxyLinearDataBuilder.getLinearDataBuilder();

				if(proxyDataBuilder != null) {
					xplgNodeId = proxyDataBuilder.getRemoteZalmeRioId();
					xplgNode = getXplgNode(xplgNodeId);
					// The remote ZalmeRio id is tried first and the remote account id second,
					// matching the attribute order that updateRemoteLbmAccount uses.
					if(xplgNode == null) {
						xplgNodeId = proxyDataBuilder.getRemoteAccountId();
						xplgNode = getXplgNode(xplgNodeId);
					}
				}
			}
		} else if (lbm.getType() != null && lbm.getType().equals("REMOTE_LOG_TYPE")) {
			DataSource ds = lbm.getLinearDataBuilder().getDataSource();
			if(ds instanceof MultiLogDataSource) {
				ds = ((MultiLogDataSource)ds).getOnlineDataSource();
			}
			if(ds instanceof RemoteLogDataSource) {
				RemoteLogDataSource rds = (RemoteLogDataSource)ds;
				xplgNodeId = rds.getRemoteZalmeRioId();
				xplgNode = getXplgNode(xplgNodeId);
				if(xplgNode == null) {
					xplgNodeId = rds.getRemoteAccountId();
					xplgNode = getXplgNode(xplgNodeId);
				}
				// For remote logs, the remote log id, not the local id, is removed from the node's
				// remote set.
				remoteLogId = rds.getRemoteLogId();
			}
		}
		
		// Runs under the instance lock, so the synchronized accessors see the removals together.
		synchronized(this) {
			removeProxyLbm(lbm.getId());
			if(xplgNode != null) {
				removeXplgNodeLbmId(xplgNodeId, lbm.getId());
				if(remoteLogId != null) {
					removeXplgNodeRemoteLbmId(xplgNodeId, remoteLogId);
				}
			}
		}
	}
		
	/**
	 * Parses the log's config into throwaway maps only to learn its node. A known node is reused.
	 * An unknown node is added only when enabled, with an empty id set and a freshly fetched stamp
	 * that is kept only if non-null. The HTTP call happens while the instance lock is held.
	 */
	public synchronized void addLogBrowsingManager(LogBrowsingManager lbm) {
		if(!initialized) {
			return;
		}
		
		HashMap<String,XplgNode> xplgNodes = new HashMap<String,XplgNode>(); 
		HashMap<String,HashSet<String>> xplgNodesLbmIds = new HashMap<String,HashSet<String>>();
		Hashtable<String,Set<String>> xplgNodesRemoteLbmIds = new Hashtable<String,Set<String>>();
		
		String xplgNodeId = updateRemoteLbmAccount(lbm.getId(), lbm.getType(), xplgNodes, xplgNodesLbmIds, xplgNodesRemoteLbmIds);
		
		XplgNode xplgNode = getXplgNode(xplgNodeId);
		if(xplgNode == null) {
			xplgNode = xplgNodes.get(xplgNodeId);
			if (xplgNode != null && xplgNode.isEnabled()) {
				addXplgNode(xplgNode);
				HashSet<String> xplgNodeLbmIds = new HashSet<String>();
				addXplgNodeLbmIds(xplgNodeId, xplgNodeLbmIds);
				
				HttpComManager comMgr = null;
				try{
					comMgr = getHttpComManager(xplgNode);
					Long lastMemberModified = getLastMemberModified(comMgr);
					if(lastMemberModified != null) {
						setXplgNodeLastMemberModified(xplgNodeId, lastMemberModified);
					}
				} finally {
					try{ if(comMgr != null) {
						comMgr.unregistreSession("");
					}} catch(Throwable e){}
				}
			} else {
				// A disabled or unresolved node means the log is not registered.
				xplgNode = null;
			}
		}
		
		if(xplgNode != null) {
			addXplgNodeLbm(xplgNode, lbm);
		}
	}
	
	/**
	 * The remote account id attribute takes precedence over remote ZalmeRio id. A log without a
	 * RemoteZalmerio element returns null and changes nothing.
	 */
	public String updateRemoteLbmAccount(String logId, String logType, HashMap<String,XplgNode> xplgNodes
																	 , HashMap<String,HashSet<String>> xplgNodesLbmIds
																	 , Hashtable<String,Set<String>> xplgNodesRemoteLbmIds) {
		Element e = LogAdminHelper.getBrowserElem(logId);
		String remoteZalmeRioId = null;
		
		if(e != null) {
			Element builderElem = XMLUtil.getFirstElementByTagName(e, "DataBuilder");
			if(builderElem != null) {
				Element elem = XMLUtil.getFirstElementByTagName(builderElem, "RemoteZalmerio");
				// For remote logs a second, broader lookup is tried when the first-element search
				// for RemoteZalmerio fails.
				if(elem == null && logType.equals("REMOTE_LOG_TYPE")) {
					elem = XMLUtil.getElementByTagName(builderElem, "RemoteZalmerio");
				}
				if(elem != null) {
					CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
					XplgNode node = null;
					remoteZalmeRioId = XMLUtil.getAttribute(elem, "remoteAccountId", null);
					if(remoteZalmeRioId == null || remoteZalmeRioId.length() == 0) {
						remoteZalmeRioId = XMLUtil.getAttribute(elem, "remoteZalmeRioId", null);
					}
					
					// A node is added only the first time its id appears in the passed map.
					// CloudMgr's node is preferred; otherwise one is built from the element's
					// host, port, protocol (default "http") and context attributes.
					if(remoteZalmeRioId != null && remoteZalmeRioId.length() > 0) {
						if(!xplgNodes.containsKey(remoteZalmeRioId)) {
							node = cmgr.getNodeById(remoteZalmeRioId);
							if(node == null) {
								String host = XMLUtil.getAttribute(elem, "host", "");
								String port = XMLUtil.getAttribute(elem, "port", "");
								String protocol = XMLUtil.getAttribute(elem, "protocol", "http");
								String context = elem.getAttribute("context");
								
								node = createXplgNode(remoteZalmeRioId, host, port, protocol, context);
							}
							
							xplgNodes.put(remoteZalmeRioId, node);
							
							// The id set is created here only for proxy logs; the remote-id set is
							// created whenever the table is passed.
							if(logType.equals("PROXY_LOG_TYPE")) {
								xplgNodesLbmIds.put(remoteZalmeRioId, new HashSet<String>());
							}
							if(xplgNodesRemoteLbmIds != null) {
								xplgNodesRemoteLbmIds.put(remoteZalmeRioId, Collections.synchronizedSet(new HashSet<String>()));
							}
						}
					}
					
					// A proxy log's local id joins the node's id set. If the node was first
					// reached through a remote log it has no set yet, so one is created here: for
					// example a remote log and then a proxy log on the same node.
					if(logType.equals("PROXY_LOG_TYPE")) {
						HashSet<String> logIds = xplgNodesLbmIds.get(remoteZalmeRioId);
						if(logIds == null && xplgNodes.containsKey(remoteZalmeRioId)) {
							logIds = new HashSet<String>();
							xplgNodesLbmIds.put(remoteZalmeRioId, logIds);
						}
						if(logIds != null) { 
							logIds.add(logId);
						}
					}
					// The remoteLogId attribute, when present, joins the node's remote set for
					// both log types.
					Set<String> logIds = xplgNodesRemoteLbmIds.get(remoteZalmeRioId);
					if(logIds != null) {
						String remoteLogId = XMLUtil.getAttribute(elem, "remoteLogId", null);
						if(remoteLogId != null) {
							logIds.add(remoteLogId);
						}
					}
				}
			}
		}
		
		return remoteZalmeRioId;
	}
	
	/**
	 * Returns CloudMgr's node if one exists now. Otherwise it returns a new node holding only the
	 * connection fields and the id, which is not registered with CloudMgr here.
	 */
	protected XplgNode createXplgNode(String remoteZalmeRioId, String host, String port, String protocol, String context) {
		CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
		XplgNode node = cmgr.getNodeById(remoteZalmeRioId);
		
		if(node == null) {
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
	 * Makes a new manager per call and opens it with initCom(""); callers unregister the session
	 * in a finally block.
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
	 * Calls "getLastLogModification" with a read timeout taken from a property (default 10000).
	 * Any failure, including a reply that is not a Long, is logged and gives null. The stream is
	 * closed in every case.
	 */
	public Long getLastMemberModified(HttpComManager comMgr) {
		ObjectInputStream objIn = null;
		try {
			objIn = comMgr.getObjStreamForParams("getLastLogModification", "", null, "", false, Configuration.getInstance().getPropertiesManager().getPropertyAsInt("remote.ProxyLogsManager.getLastMemberModifiedReadTimeout", 10000));
			// The stream comes with the class filter of every peer answer; anything but a Long
			// fails the cast below.
			// The reply starts with an int that is read and discarded; it must be consumed before
			// readObject or the stream is misaligned.
			objIn.readInt();
			return (Long)objIn.readObject();
		} catch(Exception e) {
			log.error("Failed to get last module member modified for " + comMgr.getHost(), e);
		} finally {
			try{
				if(objIn != null) {
					objIn.close();
				}
			}catch(Exception e){}
		}
		return null;
	}
	
	/**
	 * Example: 23 ids with a cap of 10 gives 10 threads and 23/10 = 2, raised to 3 because 2*10 <
	 * 23. The loaders get 3,3,3,3,3,3,3,2,0,0; the two empty ones are not queued, but the pool
	 * size stays 10. lbmIds must be non-empty, since zero ids give a division by zero threads;
	 * both callers check the length first.
	 */
	protected ThreadsUtilization createThreadsUtilization(String[] lbmIds) {
		int numLogs = lbmIds.length;
		int numberOfThreads = Math.min(numLogs, proxyLogsLoaderThreads);
		int numberOfLogsPerThread = numLogs / numberOfThreads;
		
		if(numberOfLogsPerThread*numberOfThreads < numLogs) {
			numberOfLogsPerThread = numberOfLogsPerThread + 1;
		}
		
		
		int lbmPos = 0;
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		
		for(int i=0; i < numberOfThreads; i++) {
			ProxyLogLoader loader = new ProxyLogLoader();
			int n = Math.min(numberOfLogsPerThread, numLogs-lbmPos);
			String[] loaderLbmIds = new String[n];
			for(int j=0; j < n && j < numLogs; j++) {
				loaderLbmIds[j] = lbmIds[lbmPos];
				lbmPos++;
			}
			if(loaderLbmIds.length > 0) {
				loader.lbmIds = loaderLbmIds;
				q.push(loader);
			}
		}
		
		ThreadsUtilization threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
		
		// All loaders share this info object; its synchronized add methods let them write at the
		// same time.
		ProxyLogLoaderResourceConsumptionInfo info = new ProxyLogLoaderResourceConsumptionInfo();
		threadsUtilization.setInfo(info);
		
		return threadsUtilization;
	}

	/**
	 * Works on a copy of the node map taken under the lock, so the HTTP calls do not hold it.
	 * Disabled nodes, and nodes whose health info says they cannot run, are skipped. Example:
	 * stored 1000 and fetched 1000 only syncs configuration; fetched 1500 stores 1500, reloads the
	 * proxy logs, then syncs. A null fetch skips the node.
	 */
	public void remoteLogSyncTask() {
		try {
			HashMap<String, XplgNode> xplgNodesTmp = new HashMap<String, XplgNode>();
			//Make a copy of xplgNodes
			synchronized(this) {
				xplgNodesTmp.putAll(xplgNodes);
			}
			// Shared across iterations but reassigned before every use.
			HttpComManager comMgr = null;
			for(Iterator<Map.Entry<String, XplgNode>> it=xplgNodesTmp.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, XplgNode> entry = it.next();
				String xplgNodeId = entry.getKey();
				XplgNode xplgNode = entry.getValue();
				if(!xplgNode.isEnabled()) {
					continue;
				}
				SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(xplgNode.getHost(), SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, xplgNode.getId(), xplgNode.getPort());
				if(hostInfo !=null && hostInfo.canBeRun() == false) {
					continue;
				}
				Long prevLastMemberModified;
				Long lastMemberModified;
				try{
					comMgr = getHttpComManager(xplgNode);
					prevLastMemberModified = getXplgNodeLastMemberModified(xplgNodeId);
					lastMemberModified = getLastMemberModified(comMgr);
				} finally {
					try{ if(comMgr != null) {
						comMgr.unregistreSession("");
					}} catch(Throwable e){}
				}
				if(lastMemberModified != null) {
					//If the remote members changed re-read the logs, in any case sync the configuration
					if(prevLastMemberModified != null && prevLastMemberModified >= lastMemberModified) {
						synchronizeRemoteConfiguration(xplgNodeId);
						continue;
					}
					setXplgNodeLastMemberModified(xplgNodeId, lastMemberModified);
					
					updateXplgNodeLbms(xplgNodeId);

					synchronizeRemoteConfiguration(xplgNodeId);
					
				}
			}
		} catch (Exception e) {
			log.error("Failed check cluster activity directory");
		}
	}
	
	/**
	 * Loops until cancelled, sleeping checkForChangeTime ms between passes. Passes within
	 * startupIgnoreInterval (default 2*60*1000 = 120000 ms) of the start do nothing. Each active
	 * pass reruns init if the address book changed, then syncs on every pass when no time was
	 * given, or only when the pass falls in the configured minute.
	 */
	class ProxyLogsManagerCheckerThread extends Thread {
		
		/**
		 * Shadows the outer static flag; cancel and setCancel touch only this one.
		 */
		protected boolean isCancel = false;
		boolean validToRun = false;
		/**
		 * -1 means no time is set; run then syncs on every pass.
		 */
		int restartHour = -1;
		int restartMinute = -1;
		boolean isLoading = false;
		Calendar calendar = Calendar.getInstance();
		
		public ProxyLogsManagerCheckerThread() {
		}
		
		/**
		 * Parses "HH:mm", so "08:30" gives 8 and 30. No range check is made, so "25:00" never
		 * matches. If only the hour parses, as in "08:xx", the minute stays -1 and the thread
		 * syncs on every pass.
		 */
		ProxyLogsManagerCheckerThread(String restartTime, boolean isLoading) {
			if(restartTime != null && restartTime.length() > 0) {
				int index = restartTime.indexOf(":");
				if(index != -1) {
					String restartHourStr = restartTime.substring(0, index);
					String restartMinuteStr = restartTime.substring(index+1);
					
					try {
						restartHour = Integer.parseInt(restartHourStr);
						restartMinute = Integer.parseInt(restartMinuteStr);
                                                    
						validToRun = true;
						this.isLoading = isLoading;
					} catch(Throwable t) {
						log.error("Failed to initialize restart thread, restartTime=" + restartTime, t);
					}
				}
			}
		}
		
		public void run() {
			long start = System.currentTimeMillis();
			long startupIgnoreInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("remoteZalmerio.synchronizeConfiguration.startupIgnoreInterval", 2*60*1000l);
			while(!isCancel) {
				
				// A non-positive startup interval disables the delay.
				if(startupIgnoreInterval <= 0 || (System.currentTimeMillis() - start) >= startupIgnoreInterval) {
					// init also reapplies the scheduler property, which cancels this very thread
					// when it is the default checker and a schedule is now set.
					if(AddressBook.getInstance().getLastUpdate() > lastAddressUpdateTime) {
						init();
					}
					
					calendar.setTimeInMillis(System.currentTimeMillis());
					int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					// Compares hour and minute from the default-zone Calendar.
					if(restartHour == hourOfDay && restartMinute == minute) {
						//Call remote log sync configuration
						remoteLogSyncTask();
					} else if(restartHour == -1 || restartMinute == -1) {
						//Call remote log sync configuration using default time
						remoteLogSyncTask();
					}
				}
				// The interrupt sent by cancel ends the sleep early, and the loop then exits on
				// isCancel. An interrupt without cancel is swallowed and the loop goes on.
				if(!isCancel) {
					try{
						Thread.sleep(checkForChangeTime);
					} catch(InterruptedException e) {}
				}
			}
		}
		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
		
		public void cancel() {
			isCancel = true;
		}
	}
	
	//internal class
	class ProxyLogLoader implements ResourceConsumer {
		/**
		 * Slice of ids assigned by createThreadsUtilization; each loader runs on a pool thread.
		 */
		protected String[] lbmIds;
		
		protected boolean cancel = false;
		
		ProxyLogLoader() {
		}
		
		/**
		 * Loads each id in turn. A null result or an exception stores a placeholder
		 * LogBrowsingManager with a null id under the requested id, so every processed id gets an
		 * entry. It stops early once stop sets cancel.
		 */
		public void run(ResourceConsumptionInfo info) throws Exception {
			SiteManagment mgmt = SiteManagment.getInstance();
			ProxyLogLoaderResourceConsumptionInfo proxyLoaderInfo = (ProxyLogLoaderResourceConsumptionInfo)info;
			
			LogBrowsingManager lbm = null;
			for(int i = 0; !cancel && i < lbmIds.length; i++) {
				try {
					lbm = mgmt.getLogBrowserManager(lbmIds[i], false, false, true);
					if(lbm != null) {
						proxyLoaderInfo.addProxyLbm(lbm);
					} else {
						lbm = new LogBrowsingManager();
						lbm.setID(null);
						proxyLoaderInfo.addProxyLbm(lbmIds[i], lbm);
					}
				} catch(Exception e) {
					log.error("Failed to log remote lbm " + lbmIds[i], e);
					lbm = new LogBrowsingManager();
					lbm.setID(null);
					proxyLoaderInfo.addProxyLbm(lbmIds[i], lbm);
				}
			}
		}

		/**
		 * Checked before each id, so a load already in progress still completes.
		 */
		public void stop() {
			cancel = true;
		}

		public void dispose() {
		}
	}
	
    /**
     * When some node has known remote ids, every proxy and remote log is reopened in an edit-mode
     * builder. Its host is refreshed from its remote account and the log is saved again. A failure
     * on one log aborts the rest. UPDATE_HOSTS_FILE is deleted in every case.
     */
    public void UpdateRemoteLogsHost() {
    	try {
	    	HashMap<String, String> remoteLbmAccount = new HashMap<String, String>(); 
	    
	    	if((xplgNodesRemoteLbmIds!= null && xplgNodesRemoteLbmIds.size() > 0) ) {
	    		Iterator it = xplgNodesRemoteLbmIds.entrySet().iterator();
	    		while(it.hasNext()) {
	    			Map.Entry pair = (Map.Entry)it.next();
	    			Set<String> lbmSet = (Set<String>)pair.getValue();
	    			for(String lbmId:lbmSet) {
	    				remoteLbmAccount.put(lbmId, (String)pair.getKey());
	    			}
	    		}
	    	}
	    	
	    	if(remoteLbmAccount.size() > 0) {
	    		ModuleMember mm = null;
		    	SiteManagment mgmt = SiteManagment.getInstance();
		    	ModuleMember[] allLogs = mgmt.getAllLogBrowsersIds();
		    	
		    	for(int i=0; i < allLogs.length; i++) {
			    	mm  = allLogs[i];
			    	String lbmType = mm.getLogType();
			    	if(lbmType !=null && (lbmType.equals("PROXY_LOG_TYPE") || lbmType.equals("REMOTE_LOG_TYPE"))) {
			    		LogBrowsingManager lbm =  SiteManagment.getInstance().getLogBrowserManager(mm.getId());
			    		if(lbm != null) {
			    			// The builder for type "PROXY_LOG_TYPE" is used both as
			    			// SimpleLogBrowserBuilder and as RemoteLogBuilder. The order is: load
			    			// from the log, set the parent folder, refresh the host, then rebuild
			    			// and save.
			    			SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("PROXY_LOG_TYPE");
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
    		File f = new File(UPDATE_HOSTS_FILE);
    		// The result of delete is ignored, so a missing file causes no error.
    		f.delete();
    	}
    }
    
    /**
     * Runs only when some node has known remote ids. It selects logs whose id occurs in logs
     * (String.contains on the whole string; null selects all) and whose remote account equals
     * accountId (null means any). For each, it fetches comma-separated app tag names from the
     * remote, links a tag for every name, and appends "tagId | logId;" to the output. An exception
     * returns what was built so far.
     */
    public String UpdateRemoteLogsAppTags(String logs, String accountId) {

    	StringBuilder output = new StringBuilder();
    	
    	try {
    		String appTagsNames =  null; 

	    	if(xplgNodesRemoteLbmIds.size() > 0)  {
	    		
	    		ModuleMember mm = null;
		    	SiteManagment mgmt = SiteManagment.getInstance();
		    	ModuleMember[] allLogs = mgmt.getAllLogBrowsersIds();
		    	
		    	for(int i=0; i < allLogs.length; i++) {
			    	mm  = allLogs[i];
			    	if(logs == null || logs.contains(mm.getId()))  {		    	
				    	String lbmType = mm.getLogType();
				    	if(lbmType !=null && (lbmType.equals("PROXY_LOG_TYPE") || lbmType.equals("REMOTE_LOG_TYPE"))) {
				    		LogBrowsingManager lbm =  SiteManagment.getInstance().getLogBrowserManager(mm.getId());
				    		if(lbm != null) {
				    			SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("PROXY_LOG_TYPE");
				    			builder.setID(lbm.getId());
				    			((RemoteLogBuilder)builder).setRemoteLogId(RemoteAdminHelper.getRemoteLogId(lbm));
				    			String remoteAccount = RemoteAdminHelper.getRemoteAccountId(lbm);

				    			if(accountId == null || remoteAccount.equals(accountId)) {
				    				((RemoteLogBuilder)builder).setRemoteAccountId(RemoteAdminHelper.getRemoteAccountId(lbm));
				    				builder.setLogBrowserManager(lbm);
				    				appTagsNames = ((RemoteLogBuilder)builder).getApptagNamesFromRemote();
				    				
				    				//Save apptags to log and remember apptags to be save in node.
				    				if(appTagsNames != null && appTagsNames.length() > 0) {
						    		    HashSet<String> apptagsIds = new HashSet<String>();
						    			String appTagId = null;
						    			MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
						    			HashSet<String> newAppTagsNames = new HashSet<String>();
					                    // Names are not trimmed, so "a, b" looks up " b" with its
					                    // leading space.
					                    String arr[] = appTagsNames.split(",");
		
					                    for(int j=0; j < arr.length; j++) {
					                		MetaData appTag = metaMgr.getMetaDataByName(arr[j]);
					                		// A missing tag is created with an id from
					                		// ZalmerioUtil.generateID(name) and saved before it is
					                		// linked.
					                		if(appTag == null) {
					                			appTagId = ZalmerioUtil.generateID(arr[j]);
					                			appTag = new MetaData();
					                			appTag.setName(arr[j]);
					                			appTag.setId(appTagId);
					                			metaMgr.saveMetaData(appTag);
					    				    	newAppTagsNames.add(arr[j]);
					                		} else {
					                			appTagId = appTag.getId();
					                		}
					                		metaMgr.addXplgObjMetaData("Log", mm.getId(), appTagId, true);
					    				    AuditManager.getInstance().write(new LogSystemAuditEvent(
													AuditConstants.BASIC_AUDIT_LEVEL,
													SystemUserConext.getSystemUserContext(),
													"CHANGE",
													"Logs",
													"LOGS",
													"Adding apptag to log from remote log, apptag: "+appTagId +" log: " +mm.getId()));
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
		    	}
	    	}
		} catch (Exception e) {
			log.error("Problem in update remote logs app tags ", e);
		}
    	return output.toString();
    }

	
	/**
	 * Collects the results of all loaders in one map; its methods are synchronized because several
	 * loader threads write at the same time. init takes this map over as proxyLogs, and
	 * updateXplgNodeLbms merges it in.
	 */
	class ProxyLogLoaderResourceConsumptionInfo extends ResourceConsumptionInfo {
		protected HashMap<String, LogBrowsingManager> proxyLogs = new HashMap<String, LogBrowsingManager>();
		
		protected synchronized void addProxyLbm(LogBrowsingManager lbm) {
			proxyLogs.put(lbm.getId(), lbm);
		}
		/**
		 * Keys by the requested id, which placeholders need because their own id is null.
		 */
		protected synchronized void addProxyLbm(String lbmId, LogBrowsingManager lbm) {
			proxyLogs.put(lbmId, lbm);
		}
	}

	public static void main(String[] args) {
	}
}
