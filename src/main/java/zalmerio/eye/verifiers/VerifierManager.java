/*
 * Keeps monitor definitions (verifiers) as XML files in the configuration directory and serves
 * them through a cached graph, in which group monitors (MultiVerifier) point to their members and
 * a root verifier adopts every monitor that no group lists. Saving and removing rewrite the file,
 * rebuild the graph and refresh the Quartz-based schedules through the scheduling manager. When
 * the monitor writer is enabled, the same calls also create, rework or delete the log browsers and
 * folders that hold a monitor's executions and alerts. In a cluster, saves take a lock file and
 * record a cluster activity, which the master later replays in checkForChanged to reschedule. The
 * class also tracks running verifiers so that only one instance of an id runs at a time, lists
 * tasks, and turns search monitors into risk-weighted filter collections for analytics, with a
 * per-verifier cache of that decision that each graph rebuild clears.
 */
package zalmerio.eye.verifiers;

import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.converters.JsonZalmerioConverter;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.enrichment.EventEnrichmentEngine;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.util.AuditPropertiesDataObject;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.MergedMultiVerifierJob;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.cluster.ClusterUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class VerifierManager {
	
	/**
	 * Each verifier is stored as <id>.xml in this directory, and its cluster lock file is
	 * <id>.lock beside it.
	 */
	public static final String VERIFIERS_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/verifiers/";
	
	/**
	 * Per-verifier working area: removeVerifierTempDir deletes <this>/<id>, results are read from
	 * <this>/<id>/results/<id>.xml, and it is the fallback root for the monitor log, result and
	 * data paths when their property is empty.
	 */
	public static final String VERIFIERS_TEMP_DIR = Configuration.ZALMERIO_TEMP_PATH + "verifiers/";
	
	public static final String VERIFIER_SENT_PROPS_DIR = "props";
	
	public static final String VERIFIER_CONF_DIR = "conf";
	
	public static final String VERIFIER_RESULTS_DIR = "results";
	
	public static final String VERIFIER_LOG_DIR = "log";
	
	public static final String VERIFIER_REPOSITORY_DIR = "repository";
	
	/**
	 * Alert columns starting with this text name a group in the predefined column map rather than
	 * a single column; addPredefinedColumns strips it before the lookup.
	 */
	public static final String PREDFINED_SUFFIX = "predefined.";

	
	/**
	 * When true in a cluster, getVerifierGraph rebuilds the graph from disk on every call.
	 */
	public static final boolean CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("verifierManager.checkForChanged",false);
	
	/**
	 * Used only in a cluster while CHECK_FOR_CHANGED is off: the graph is rebuilt only if the
	 * configuration directory's timestamp has moved forward.
	 */
	public static final boolean QUICK_CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().
	getPropertyAsBoolean("verifierManager.quickCheckForChanged",true);
	
	
	/**
	 * Milliseconds that lockVerifier keeps retrying; with the default 10000 and the default 100 ms
	 * retry interval below, that is roughly 100 attempts before it throws.
	 */
	public static final int SAVE_LOCK_TIMEOUT = Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("verifierManager.saveLockTimeout", 10 * 1000);

	public static final int SAVE_RETRY_INTERVAL =  Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("verifierManager.saveRetryInterval", 100);
	
	/**
	 * Together with a cluster setup and updateVerifiersCache, decides whether addVerifier takes
	 * the cross-node lock file.
	 */
	public static final boolean USE_LOCK_FILE = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("verifierManager.useLockFile",true);
	
	/**
	 * Applied to every cron trigger whenever a verifier is scheduled.
	 */
	public static final int MONITORS_MISFIRE_INSTRUCTION = Configuration.getInstance().getPropertiesManager().
			getPropertyAsInt("monitor.quartz.misfireInstruction",1);
	
	/**
	 * Per-cron step in seconds for updateCronExpression; zero or the default -1 leaves expressions
	 * untouched.
	 */
	protected static final int ADD_SECS_TO_CRON_EXPRESSION = Configuration.getInstance().getPropertiesManager().
			getPropertyAsInt("monitor.quartz.addSecsToCronExpression",-1);
	
	/**
	 * Maps a verifier risk, used as the array index, to the weight used in analytics; see getRisk.
	 */
	protected static int[] risksToAnalyticsSeverity=null;
	
	public static final String MONITOR_NAME = "[MONITOR_NAME]";
	
	public static final String XPLG_MONITOR_PREFIX = "XPLG_MONITOR_";
	
	/**
	 * Per-verifier cache of whether the monitor takes part in analytics; it is replaced by an
	 * empty map on each graph rebuild, so every decision is recomputed.
	 */
	public Map<String,State> verifierStateMap = new ConcurrentHashMap<String,State>();
	
	/**
	 * Number of parsed monitor queries from the last getSeverityFilterCollections call; -1 means
	 * nothing has been counted since the last graph rebuild, which also clears the overflow state.
	 */
	public int totalMonitorsUsedInAnalyticsCounter = -1;
	
	static{
		// Parses the comma-separated property into risksToAnalyticsSeverity. With the default,
		// risks 0-2 weigh 1, risk 3 weighs 4 and risks 4-5 weigh 7. An entry that is not a number
		// leaves 0 in its slot.
		String tempArr[] = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsStringArray("monitor.risksToAnalyticsSeverity","1,1,1,4,7,7");
		risksToAnalyticsSeverity = new int[tempArr.length];
		for (int i=0;i<tempArr.length;i++){
			try{
				risksToAnalyticsSeverity[i] = Integer.parseInt(tempArr[i]);
			}
			catch (Exception e){
				
			}
		}
	}
	
	
	/**
	 * Counts the cron expressions already shifted by updateCronExpression, so each one gets a
	 * larger offset; it is shared by all callers and never reset.
	 */
	protected static int changedCrons = 0;

	
	static Logger log = Logger.getLogger(VerifierManager.class);
	
	/**
	 * Null sorts first; otherwise names compare case-insensitively, so 'alpha' precedes 'Beta'.
	 */
	public final static Comparator verNameComp = new Comparator(){
		public int compare(Object o1, Object o2){
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			Verifier ver1 = (Verifier)o1;
			Verifier ver2 = (Verifier)o2;
			return ver1.getName().toLowerCase().compareToIgnoreCase(ver2.getName().toLowerCase());
		}
	};
	
    /**
     * Same ordering as verNameComp, applied to graph nodes through their verifiers; used to sort
     * children in the tree view.
     */
    public final static Comparator verNodeNameComp = new Comparator(){
        public int compare(Object o1, Object o2){
            if (o1 == o2)
                return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;
            VerifierNode ver1 = (VerifierNode)o1;
            VerifierNode ver2 = (VerifierNode)o2;
            return ver1.verifier.getName().toLowerCase().compareToIgnoreCase(ver2.verifier.getName().toLowerCase());
        }
    };
	
	  
	private static VerifierManager current = null;
	
	/**
	 * Running verifiers keyed by id, guarded by synchronizing on this map; waitingVerifiers holds,
	 * per running id, the list of other instances that asked to run and are told when that run
	 * ends.
	 */
	protected HashMap registeredVerifiers = new HashMap();
	protected HashMap waitingVerifiers = new HashMap();

	
	/**
	 * Cached graph; replaced as a whole by createVerifiersGraph and read through getVerifierGraph.
	 */
	protected VerifierGraph verifierGraph = null;
	
	/**
	 * Timestamp of the configuration directory at the last quick rebuild; -1 forces the first
	 * quick check to rebuild.
	 */
	protected long lastVerifierModified = -1;
	
	/**
	 * Refreshed from the property on each checkForChanged call.
	 */
	protected boolean monitorWriterEnabled =  Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("monitor.writer.enabled",false);;

	/**
	 * When true, getVerifierFromCache returns the graph's own instance instead of reading the
	 * file.
	 */
	protected boolean tryToLoadMonitorFromCache =  Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("verifierManager.tryToLoadMonitorFromCache",true);;

	
	/**
	 * Puts group monitors (MultiVerifier) ahead of all other kinds; two non-group verifiers
	 * compare equal, so a stable sort keeps their relative order.
	 */
	public static final Comparator <Verifier> VERIFIER_SORT_BY_GROUP_FIRST_COMPARATOR = (Verifier o1, Verifier o2) -> {
        if (o1 instanceof MultiVerifier) {
        	return -1;
        } else if (o2 instanceof MultiVerifier){
        	return 1;
        } else {
        	return 0;
        }
    };
	
	/**
	 * Lazily creates the single shared manager; the method is synchronized so that concurrent
	 * first calls get one instance.
	 */
	public static synchronized VerifierManager getInstance(){
		if (current == null){
			current = new VerifierManager();
		}
		return current;
	}
	
	
	/**
	 * Maps a verifier file path to an int[1]. The array serves as that file's in-process monitor
	 * and also counts the saves using it, so the entry can be dropped when the count returns to
	 * zero.
	 */
	private HashMap verifierLocks = new HashMap();
	
	
	private VerifierManager(){
		
	}
	
	
	/**
	 * Outside a cluster the graph is built once and reused. In a cluster, CHECK_FOR_CHANGED
	 * rebuilds on every call; otherwise QUICK_CHECK_FOR_CHANGED rebuilds only when the directory
	 * timestamp grew, and with both off the cached graph stays. Reading the field into a local
	 * first means the null check and the return use the same graph.
	 */
	protected VerifierGraph getVerifierGraph(){
		VerifierGraph tmp = verifierGraph;
		
		if (tmp == null || (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)){
			tmp = createVerifiersGraph();
		}
		else if (Configuration.getInstance().isCluster() && !CHECK_FOR_CHANGED && QUICK_CHECK_FOR_CHANGED){
			quickUpdateVerifiersCache();
			tmp = verifierGraph;
		}
		
		return tmp;
	}

	
	/**
	 * Synchronized so that concurrent quick checks do not rebuild at the same time. The timestamp
	 * is stored only after the rebuild, and any failure is logged and leaves the cached graph as
	 * it was.
	 */
	protected synchronized  void quickUpdateVerifiersCache(){
		long modified = -1;
		try{
			boolean needToUpdate =  false;
			File dir =  ZalmeRioFileSystemFactory.getZalmeRioFileSystem()
					.createZalmeRioFile(new File(VERIFIERS_CONF_DIR));
			modified = dir.lastModified();
			if (modified > lastVerifierModified){
				needToUpdate = true;
			}
			if (needToUpdate){
				createVerifiersGraph();
				if (modified > lastVerifierModified){
					lastVerifierModified = modified;
				}
				
			}
			
		}catch (Exception e){
			log.error("Failed to quick load modules files",e);
		}
		
	}
	
	/**
	 * With the cache enabled, returns the verifier object held by the graph, which is shared with
	 * other callers. When the cache is off, the id is null or the id is not in the graph, it falls
	 * back to parsing <id>.xml.
	 */
	public Verifier getVerifierFromCache(String id){
		Verifier verifier = null;
		if(tryToLoadMonitorFromCache && id != null) {
			VerifierGraph verifierGraph = getVerifierGraph();
			if(verifierGraph != null) {
				VerifierNode node = verifierGraph.getNode(id);
				if(node != null) {
					verifier = node.verifier;
				}
			}
		}

		if(verifier == null) {
			verifier = getVerfierFromId(id);
		}

		return verifier;
	}
	
	public Verifier getVerfierFromId(String id){
		if (log.isDebugEnabled())
			log.debug("loading verifier with id " + id);
		// The id becomes part of the file name directly; for example, id 'cpu1' reads cpu1.xml in
		// the verifiers configuration directory.
		String file = VERIFIERS_CONF_DIR + id + ".xml";
		return getVerifierFromFile(new File(file));
	}
	
	/**
	 * Parses the file, takes the first Verifier element, lets Configurator build the class it
	 * names and then feeds it the same element. A missing file returns null, as does any parse or
	 * build error, which is logged; the stream is closed in every case.
	 */
	public Verifier getVerifierFromFile(File file){
		if (file == null || !file.exists())
			return null;
		Verifier verifier = null;
		FileInputStream fi = null;
		
		try{
			fi = new FileInputStream(file);
			Document doc = XMLUtil.parseXML(fi, file.getAbsolutePath());
			if (doc != null){
				Element e = (Element) doc.getElementsByTagName("Verifier").item(0);
				verifier = (Verifier)Configurator.createInstance(e);
				if (verifier != null){
					verifier.setConfiguration(e);
				}
			}
		}
		catch(Exception e){
			log.error("Failed to get verifier from file " + file,e);
		}
		finally{
			if (fi != null){
				try{
					fi.close();
				}
				catch(Exception e){
					
				}
			}
		}
		return verifier;
	}
	
	
	/**
	 * These overloads fill in a null user context, no child removal and a graph rebuild at the
	 * end.
	 */
	public void removeVerifier(String id) throws Exception{
		removeVerifier(id,null);
	}

	public void removeVerifier(String id,boolean removeChildren) throws Exception{
		removeVerifier(id,null,removeChildren);
	}

	
	public void removeVerifier(String id,UserContext userContext) throws Exception{
		removeVerifier(id,userContext,false);
	}
	
	
	public void removeVerifier(String id,UserContext userContext,boolean removeChildren) throws Exception{
		removeVerifier(id,userContext,removeChildren,true);
	}
	
	
	/**
	 * Restricts only when the verifier has an edit-member set: the user must then be in it, and a
	 * null user is refused. A verifier with no permissions, or with no edit set, can be removed by
	 * anyone.
	 */
	public boolean isAllowedToRemove(Verifier verifier,String userName){
		ModuleMemberPermissions verifierPermissions = verifier.getPermissions();
		if (verifierPermissions != null && verifierPermissions.getEditMembers() != null){
			Set <String>editUsers = (Set) verifierPermissions.getEditMembers();
			if (userName == null || !editUsers.contains(userName)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Order matters here. Writer folders of a group are collected while the member logs still
	 * exist, children are removed before their parents are rewritten, and the graph is rebuilt
	 * only in the top-level call (updateVerifiersCache true), after every file is gone. An invalid
	 * license or the id rootVerifier makes the call return without doing anything.
	 */
	public void removeVerifier(String verifierId,UserContext userContext,boolean removeChildren,
			boolean updateVerifiersCache) throws Exception{
		if (!SiteManagment.getInstance().getZalmerioManagment().isLicenseValid())
			return;
		
		if (verifierId == null || verifierId.equals("rootVerifier"))
			return;
		
		if (log.isDebugEnabled())
			log.debug("removing verifier " + verifierId);
		Verifier verifier = getVerfierFromId(verifierId);
		// A missing verifier skips the permission check, so its leftovers are still removed.
		if (verifier != null && !isAllowedToRemove(verifier,userContext != null ? userContext.getUserName() : null)){
			return;
		}
		
		Map<String,zalmerio.eye.Module> foldersToDelete = new HashMap<String,zalmerio.eye.Module>();
		// For a group monitor removed at top level, works out which writer-log folders to delete
		// later, while its members' logs can still be found.
		if (updateVerifiersCache
				&& isMonitorWriterEnabled() 
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.removeLogs",true)
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.removeGroupMonitorParentLogs",true)
				&& (verifier instanceof MultiVerifier)
				&& (!"rootVerifier".equals(verifier.getId()))){

			//Group monitor
			MultiVerifier multiVerifier = (MultiVerifier) verifier;
			String[] childVerifiersIds = multiVerifier.getVerifiersIds();
			if(childVerifiersIds != null && childVerifiersIds.length > 0) {
				
				for(String childVerifierId : childVerifiersIds) {
					Verifier childVerifier = getVerfierFromId(childVerifierId);
					if(childVerifier == null || ! isAllowedToRemove(childVerifier,userContext != null ? userContext.getUserName() : null)) {
						continue;
					}
					// This is a lookup only (doDelete false) that finds the folder holding the
					// child's executions or alerts log. If that folder sits directly under a
					// folder named Monitors, the folder itself is queued; otherwise its parent,
					// the group's folder, is queued, so a group folder appears once in the map
					// however many children share it.
					zalmerio.eye.Module parent = getParentModuleAndRemoveVerifierLog(childVerifierId, false);
					if(parent != null){
						zalmerio.eye.Module grandParentModule = SiteManagment.getInstance().getParentModule(parent.getId());
						if(grandParentModule != null && "Monitors".equals(grandParentModule.getName())) {
							foldersToDelete.put(parent.getId(), parent);
						} else if(grandParentModule != null) {
							foldersToDelete.put(grandParentModule.getId(), grandParentModule);
						}
					}
				}
			} else {
				// A group with no members has no child logs to follow, so its folder is found from
				// the configured writer path with the group name in place of [MONITOR_NAME], for
				// example Root->Monitors->Web Group. A lookup failure is logged and skipped.
				String path = "";
				try {
					path = Configuration.getInstance().getPropertiesManager().getProperty("monitor.writer.foldersAndLogs.path","Root->Monitors->" + MONITOR_NAME);
					path = ZalmerioUtil.replaceAll(path, MONITOR_NAME, verifier.getName());
					ModuleMember groupMonitorModule = SiteManagment.getInstance().getPathMember(null, path);
					zalmerio.eye.Module moduleFromId = SiteManagment.getInstance().getModuleFromId(groupMonitorModule.getId());
					foldersToDelete.put(moduleFromId.getId(), moduleFromId);
				} catch (Exception exc) {
					log.error("Failed to add path to delete " + path,exc);
				}
			}
		}
		
		VerifierGraph graph = getVerifierGraph();
		
		VerifierNode node = graph.getNode(verifierId);
		// Children are removed with updateVerifiersCache false, so they neither rebuild the graph
		// nor clean up their own writer logs. The child list comes from the graph taken before any
		// deletion.
		if (removeChildren && node != null){
			ArrayList children = node.childs;
			if (children != null){
				for (int i=0;i<children.size();i++){
					Verifier childVerifier = ((VerifierNode)children.get(i)).verifier;
					removeVerifier(childVerifier.getId(),userContext,removeChildren,false);
				}
			}
			
		}
		
		
		// Every group that lists this id drops it and is saved again without a metadata or cache
		// update, so its file stays consistent. The root is skipped; its children come from the
		// orphan rule in createVerifiersGraph, not from an id list.
		for (int i=0;node != null && i<node.parents.size();i++){
			Verifier parentVerifier = ((VerifierNode)node.parents.get(i)).verifier;
			if ((parentVerifier instanceof MultiVerifier) && !parentVerifier.getId().equals("rootVerifier")){
				((MultiVerifier)parentVerifier).removeId(verifierId);
				addVerifier(parentVerifier,null,null,false,true,false);
			}
		}
		
		
		// Clears the schedule before the file is deleted; a verifier that could not be loaded is
		// null here, and then this call does nothing.
		removeVerifierScheduler(verifier,removeChildren);
		// Records the change so that the cluster master reschedules it in checkForChanged.
		if (Configuration.getInstance().isCluster()){
			ClusterUtil.saveClsuterActivity("Verifier",verifierId);
		}

		String file = VERIFIERS_CONF_DIR + verifierId +".xml";
		File f = new File(file);
		if (f.exists()){
			if (!f.delete()){
				log.error("Failed to delete verifier " + file);
			}
			
			// Metadata is removed only when the configuration file existed.
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.removeXplgObjectMetaData("Verifier", verifierId,userContext,true);
		}
		else{
			log.warn("Try to remove file not exists - " + file);
		}
		// The temp dir is deleted even if the configuration file was already missing.
		removeVerifierTempDir(verifierId);
		if (updateVerifiersCache){
			// The graph is rebuilt first so that later lookups no longer see the removed verifier.
			// After that come, in order, the queued group folders, this monitor's own executions
			// and alerts logs with their folder, and the log files under the resolved monitors log
			// root. A failure here is logged, and the removal itself is already done.
			createVerifiersGraph();
			if (isMonitorWriterEnabled() 
					&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.removeLogs",true)){
				try{
					for (zalmerio.eye.Module folder : foldersToDelete.values()) {
						SiteManagment.getAdminInstance().removeModule(folder, SiteManagment.getInstance().getParentModule(folder.getId()));
					}
					//need to check if there is writer logs for this monitor.
					zalmerio.eye.Module parent = getParentModuleAndRemoveVerifierLog(verifierId, true);
					if (parent != null){
						SiteManagment.getAdminInstance().removeModule(parent, SiteManagment.getInstance().getParentModule(parent.getId()));
					}
					String path = getRealMonitorsLogsRootPath() + verifierId;
					File monitorLogsFolder = new File(path);
					if (monitorLogsFolder.exists()){
						FileUtil.deleteFile(monitorLogsFolder);
					}
				}
				catch(Exception e){
					log.error("Failed to remove writer log from monitor " + verifierId,e);
				}
			}
		}
		
	}

	/**
	 * Checks the executions log first. The alerts log is checked when no folder has been found
	 * yet, or always when deleting, so that both logs go. Returns the folder of the first log
	 * found, or null.
	 */
	private zalmerio.eye.Module getParentModuleAndRemoveVerifierLog(String verifierId, boolean doDelete) throws Exception {
		zalmerio.eye.Module parent = getParentModuleAndRemoveVerifierLog(null,verifierId,"executions", doDelete);
		if (parent == null || doDelete){
			parent =  getParentModuleAndRemoveVerifierLog(parent,verifierId,"alerts", doDelete);
		}
		return parent;
	}
	
	/**
	 * Builds the log id (for example monitorAlerts_<id>) and, if that member exists, keeps the
	 * given parent or fills it with the log's folder; with doDelete the log browser is removed as
	 * well.
	 */
	private zalmerio.eye.Module getParentModuleAndRemoveVerifierLog(zalmerio.eye.Module parent,String verifierId,String executionsType, boolean doDelete) throws Exception{
		String logId = getMonitorLogIdWriter(verifierId, executionsType);
		if (SiteManagment.getInstance().getModuleMember(logId) != null){
			if (parent == null){
				parent = SiteManagment.getInstance().getParentModule(logId);
			}
			if (doDelete){
				SiteManagment.getAdminInstance().removeLogBrowser(logId);
			}
		}
		return parent;
	}

	/**
	 * Deletion errors are logged, not thrown, so callers continue.
	 */
	public void removeVerifierTempDir(String id) {
		File f = new File(VERIFIERS_TEMP_DIR + id);
		if (f.exists()){
			try{
				FileUtil.deleteFile(f);
			}
			catch(IOException e){
				log.error("Failed to remove temp verifier dir",e);
			}
		}
	}
	
	public String addVerifier(Verifier verifier) throws Exception{
		return addVerifier(verifier, null);
	}

	public String addVerifier(Verifier verifier, String file) throws Exception{
		return addVerifier(verifier, file, null);
	}

	
	/**
	 * A file that does not exist yet makes this a new verifier, and only new verifiers are added
	 * to metadata.
	 */
	public String addVerifier(Verifier verifier, String file, UserContext userContext) throws Exception{
		String id = verifier.getId();
		if(file == null) {
			file = VERIFIERS_CONF_DIR + id + ".xml" ;
		}
		File f = new File(file);
		boolean isNew = !f.exists();
		return addVerifier(verifier,file,userContext,isNew,true,true);
	}
	
	
	/**
	 * Serialises the verifier inside a zalmerio root element, saves it and compares it with the
	 * stored copy to decide whether existing writer logs need rework. It then optionally records
	 * metadata, reschedules, notes the cluster activity and rebuilds the graph along with the
	 * writer logs. If the verifier yields no configuration element, nothing is written or
	 * scheduled, but the cluster activity and the rebuild can still happen. Returns the id, or an
	 * empty string under an invalid license.
	 */
	public String addVerifier(Verifier verifier, String file, UserContext userContext,boolean addToMetaData,
			boolean updateScheduler,boolean updateVerifiersCache) throws Exception{
		if (!SiteManagment.getInstance().getZalmerioManagment().isLicenseValid())
			return "";
		if (log.isDebugEnabled()){
			log.debug("adding a log manager " + verifier.getId());
		}
		
		String id = verifier.getId();
		if(file == null) {
			file = VERIFIERS_CONF_DIR + id + ".xml";
		}
		
		Document doc = XMLUtil.buildXml();
		Element elem = XMLUtil.createZalmerioElement(doc);
		
		Element elemx = verifier.getConfiguration(doc);
		boolean updateMonitorLogs = false;
		if (elemx != null){
			elem.appendChild(elemx);
			doc.appendChild(elem);
			
			// Read before saving, so it reflects the previous version; null for a new verifier.
			Verifier orgVerifier = getVerfierFromId(id);
			
			// Writer logs are reworked when the name changes ignoring case. With alerts enabled,
			// they are also reworked when alert columns or log types are newly set or differ
			// element by element, or when the collection policy id differs. Setting a list to null
			// does not count: alert columns going from [a,b] to null keep the flag false, while
			// null to [a] sets it true.
			if (orgVerifier != null 
					&& orgVerifier.getName() != null 
					&& verifier.getName() != null){
				if (!orgVerifier.getName().equalsIgnoreCase(verifier.getName()) ){
						updateMonitorLogs = true;
				} else if (orgVerifier.getWriterConfiguration() != null
						&& verifier.getWriterConfiguration() != null
						&& verifier.getWriterConfiguration().isAlertsEnabled()){
					String[] alertColumns = orgVerifier.getWriterConfiguration().getAlertColumns();
					String[] alertColumns2 = verifier.getWriterConfiguration().getAlertColumns();
					if (alertColumns != alertColumns2 
							&& alertColumns2 != null){
						if (alertColumns == null){
							updateMonitorLogs = true;
						} else if (!Arrays.equals(alertColumns, alertColumns2)){
							updateMonitorLogs = true;
						}
					}
					if (!updateMonitorLogs){
						String[] logTypes = orgVerifier.getWriterConfiguration().getLogTypes();
						String[] logTypes2 = verifier.getWriterConfiguration().getLogTypes();
						if (logTypes != logTypes2
								&& logTypes2 != null){
							if (logTypes == null){
								updateMonitorLogs = true;
							} else if (!Arrays.equals(logTypes, logTypes2)){
								updateMonitorLogs = true;
							}
						}
					} 
					if (!updateMonitorLogs){
						String orgCollectionPolicy = orgVerifier.getWriterConfiguration().getCollectionPolicyId();
						String collectionPolicy = verifier.getWriterConfiguration().getCollectionPolicyId();
						if (!StringUtils.equals(orgCollectionPolicy, collectionPolicy)){
							updateMonitorLogs = true;
						} 
					}
				}
				
			}
			
			// Two layers of locking apply. The int[1] per path serialises saves of the same file
			// within this process. The lock file guards against other cluster nodes, but only when
			// the graph will be rebuilt and USE_LOCK_FILE is on.
			ZalmerioFileLock zalmerioFileLock = null;
			boolean needToLock=updateVerifiersCache;
			needToLock = needToLock && USE_LOCK_FILE;
			
			Object lock = null;
			// Registering the save in verifierLocks before waiting on the lock object makes a
			// later save of the same file find and reuse the same object.
			synchronized(verifierLocks)
			{
				lock = verifierLocks.get( file );
				if( lock == null )
				{
					lock = new int[1];
					verifierLocks.put( file, lock );
				}
				((int[])lock)[0]++;
			}
			
			synchronized(lock)
			{
				try{
					if( needToLock && Configuration.getInstance().isCluster()){
						if (log.isDebugEnabled())
							log.debug("locking verifier file "+file);
						zalmerioFileLock = lockVerifier("save verifier " + verifier.getName() +"(" + verifier.getId() + ")",verifier.getId());
					}
					
					// The file is written while both locks are held; the finally block releases
					// the lock file even if writing fails.
					XMLUtil.saveXml(doc, new File(file));
				}
				finally{
					if( needToLock && Configuration.getInstance().isCluster()){
						if (log.isDebugEnabled())
							log.debug("releasing lock of verifier file "+file);
						releaseLockVerifier(zalmerioFileLock);
					}
				}
			}

			synchronized(verifierLocks)
			{
				// The entry is dropped after the last save that still uses it.
				if( --((int[])lock)[0] == 0 )
					verifierLocks.remove( file );
			}
			
			// Metadata is added only when requested and a user context is given.
			if (addToMetaData && userContext != null){
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Verifier", id, userContext, true,true);
			}
			
			// Child schedules are turned off only when the group is new or gains a schedule it
			// lacked before; editing an already scheduled group leaves member schedules alone.
			if (updateScheduler){
				boolean setChildVerifers=false;
				if (orgVerifier == null
						|| (orgVerifier.getSchedOp() == null && verifier.getSchedOp() != null)){
					setChildVerifers=true;
				}
				updateVerifierScheduler(verifier,setChildVerifers,false);
			}
		}
		if (Configuration.getInstance().isCluster() && updateScheduler){
			ClusterUtil.saveClsuterActivity("Verifier",id);
		}
		
		// The rebuild must come before the writer logs, because addMonitorWriterLog looks up the
		// parent group in the graph.
		if (updateVerifiersCache){
			createVerifiersGraph();
			if( (verifier instanceof SearchVerifier) 
					&&
				isMonitorWriterEnabled() 
					&& (verifier.getWriterConfiguration() != null)
					&& verifier.getWriterConfiguration().isMonitorEnabled()
					&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.createLogs",true)){

				if (verifier.getWriterConfiguration().isMonitorEnabled()){
					addMonitorWriterLog(verifier,userContext,"executions",updateMonitorLogs);
				}
				if (verifier.getWriterConfiguration().isAlertsEnabled()){
					addMonitorWriterLog(verifier,userContext,"alerts",updateMonitorLogs);
				}
			}
		}
		
		return id;
	}



	/**
	 * Runs on the master only, and only if the writer is on, log creation is allowed and either
	 * recreate-if-missing or update-pattern is set. Missing executions and alerts logs are created
	 * for every search monitor with writer output, and existing executions logs are reworked only
	 * when updateLogsPattern is set. Both flags are then saved as false in finally, so the pass
	 * runs once even if it fails.
	 */
	public void checkForMonitorsWritersLogs() {
		if(!Configuration.getInstance().isMaster()) {
			return;
		}
		
		boolean updateLogs = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.updateLogsPattern",false);

		if( isMonitorWriterEnabled() 
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.createLogs",true)
				&& (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.recreateLogsIfNotExists",true)
						|| updateLogs)
				){
			
			
			try {
				Verifier[] allVerifiers = getAllVerifiers();
				if (allVerifiers != null){
					for (Verifier verifier : allVerifiers) {
						if((verifier instanceof SearchVerifier) 
								&& (verifier.getWriterConfiguration() != null)
								&& verifier.getWriterConfiguration().isMonitorEnabled()){
							SearchVerifier searchMonitor = (SearchVerifier) verifier;
							if (verifier.getWriterConfiguration().isMonitorEnabled()){
								addMonitorWriterLog(searchMonitor,searchMonitor.getUserContext(),"executions",updateLogs);
							}
							if (verifier.getWriterConfiguration().isAlertsEnabled()){
								addMonitorWriterLog(searchMonitor,searchMonitor.getUserContext(),"alerts",false);
							}

						}
					}
				}
				
			} catch (Exception e) {
				log.error("Failed to updateLogsPattern in monitors",e);
			} finally{
				PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
				if (propertiesManager != null){
					propertiesManager.setUserProperty("monitor.writer.foldersAndLogs.recreateLogsIfNotExists", String.valueOf(false));
					propertiesManager.setUserProperty("monitor.writer.foldersAndLogs.updateLogsPattern", String.valueOf(false));
					propertiesManager.saveProperties();
				}
			}
			
		}
		
	}


	/**
	 * The log id is monitor<Type>_<monitorId>. A missing member is built from the template log
	 * browser monitorExecutions or monitorAlerts: its directory points to <logs
	 * root>/<id>/log/<type>/, its name is the monitor name plus the template name, writer settings
	 * are applied and it is placed in a folder from the configured path. An existing member is
	 * reworked only when asked to and allowed. Errors are logged.
	 */
	protected void addMonitorWriterLog(Verifier verifier,UserContext userContext,String type,boolean doUpdateIfExists) {
		try{
			String monitorId = verifier.getId();

			//check if log exists
			String logId = getMonitorLogIdWriter(monitorId,type);
			ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);

			if (member == null){
				// A log browser with this id that exists but is not a module member is left
				// untouched.
				LogBrowsingManager origLbm = SiteManagment.getInstance().getLogBrowserManager(logId, true,false);
				if (origLbm != null){
					return;
				}

				// Capitalises the type to pick the template; for example, alerts gives
				// monitorAlerts.
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager("monitor" + ((type.length() > 0)?(Character.toUpperCase(type.charAt(0)) + type.substring(1)): type), LogsManager.getInstance().getLoadOnlineLbmRequest());
				if (lbm != null){
					String path = getMonitorsLogsRootPath() +  monitorId + "/log/"+type.toLowerCase()+"/";
					LogAdminHelper.updateLogDirectory(lbm, path);

					String name = verifier.getName() + " " + lbm.getName();
					name = updateLogWriterName(name,monitorId);
					lbm.setName(name);
					lbm.setID(logId);
					
					lbm = updateMonitorWriterLog(lbm,verifier,type);

					String foldersPath = Configuration.getInstance().getPropertiesManager().getProperty("monitor.writer.foldersAndLogs.path","Root->Monitors->" + MONITOR_NAME);
					String monitorName = verifier.getName();
					monitorName = updateLogWriterName(monitorName,monitorId);
					String pathMonitorName = monitorName;
					// With the group folder option on, a monitor inside a group goes one level
					// deeper: the path Root->Monitors->[MONITOR_NAME] becomes
					// Root->Monitors->Web->Cpu for monitor Cpu in group Web. The root is not
					// treated as a group.
					if( Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("monitor.writer.foldersAndLogs.createdLogs.addGroupFolder", true)){
						Verifier parentVerifier = getParentVerifier(verifier.getId());
					    if(parentVerifier != null && parentVerifier.getId() != null && parentVerifier.getId().equalsIgnoreCase("rootVerifier")) {
					    	parentVerifier = null;
					    }
						if(parentVerifier != null && StringUtil.isNotEmpty(parentVerifier.getName())) {
							pathMonitorName = parentVerifier.getName() + "->" + pathMonitorName;
						}
					}

					
					foldersPath = ZalmerioUtil.replaceAll(foldersPath, MONITOR_NAME, pathMonitorName);
					// createPath returns the id of the last folder, creating any missing ones; the
					// log is attached only if that folder resolves.
					if(foldersPath.length() > 0){
						String parentId = SiteManagment.getAdminInstance().createPath(userContext, foldersPath);
						if (parentId != null && parentId.length() > 0){
							zalmerio.eye.Module parent = SiteManagment.getInstance().getModuleFromId(parentId);
							if (parent != null){
								SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);
							}
						}
					}


				}
			}
			else if (doUpdateIfExists && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.updateLogs", true)){
				// Update path: the stored log is renamed and refreshed from the template's record
				// pattern. If its folder's name no longer matches the cleaned monitor name, a
				// clone of the folder is renamed, saved and re-read before the log is attached
				// again.
				LogBrowsingManager origLbm = SiteManagment.getInstance().getLogBrowserManager(logId, LogsManager.getInstance().getLoadOnlineLbmRequest());
				if (origLbm != null){
					LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager("monitor" + ((type.length() > 0)?(Character.toUpperCase(type.charAt(0)) + type.substring(1)): type), LogsManager.getInstance().getLoadOnlineLbmRequest());
					if (lbm != null){
						String name = verifier.getName() + " " + lbm.getName();
						name = updateLogWriterName(name,monitorId);
						origLbm.setName(name);
						origLbm = updateMonitorWriterLog(origLbm,verifier,lbm,type);
						zalmerio.eye.Module parent = SiteManagment.getInstance().getParentModule(logId);
						if (parent != null){
							String folderName = parent.getName();
							if (StringUtil.isNotEmpty(folderName)){
								String monitorName = updateLogWriterName(verifier.getName(), monitorId);
								if (!folderName.equalsIgnoreCase(monitorName)){
									parent = (zalmerio.eye.Module) parent.clone();
									parent.setName(monitorName);
									SiteManagment.getAdminInstance().updateModule(parent,(zalmerio.eye.Module)null);
									parent = SiteManagment.getInstance().getModuleFromId(parent.getId());
								}
							}
							SiteManagment.getAdminInstance().addLogBrowser(origLbm, parent);
						}
					} 
				}
			}
		}   
		catch (Exception e) {
			log.error("Failed to add monitor writer log to monitor " + verifier + " with type " + type,e);
		}
	}
	
	
	protected LogBrowsingManager updateMonitorWriterLog(LogBrowsingManager lbm, Verifier verifier,String type){
		return updateMonitorWriterLog(lbm, verifier, null, type);
	}
	
	/**
	 * Picks the collection policy and merges log types into the source types. It then either adds
	 * alert columns to the record pattern (alerts type) or, when a template is given, copies the
	 * template's record pattern. Returns the builder's log browser when something changed,
	 * otherwise the one passed in.
	 */
	protected LogBrowsingManager updateMonitorWriterLog(LogBrowsingManager lbm, Verifier verifier,LogBrowsingManager lbmFromConfig,String type){
		if (verifier.getWriterConfiguration() != null){
			// Uses the configured policy if it exists, else defaultMonitorsLogCollectionPolicy if
			// that exists, else defaultLogCollectionPolicy.
			if (verifier.getWriterConfiguration().getCollectionPolicyId() != null 
					&& LogCollectionSystemManager.getInstance().getLogCollectionPolicy(verifier.getWriterConfiguration().getCollectionPolicyId()) != null){
				lbm.setLogCollectionPolicyId(verifier.getWriterConfiguration().getCollectionPolicyId());
			}
			else{
				String defaultCollectionPolicyId="defaultLogCollectionPolicy";
				if (LogCollectionSystemManager.getInstance().getLogCollectionPolicy("defaultMonitorsLogCollectionPolicy") != null){
					defaultCollectionPolicyId="defaultMonitorsLogCollectionPolicy";
				}
				lbm.setLogCollectionPolicyId(defaultCollectionPolicyId);

			}

			//update meta data for monitor
			String[] logTypes = verifier.getWriterConfiguration().getLogTypes();
			// Only log types not already listed are appended, to both the source type names and
			// the ids. For example, source types 'a' and log types [a,b,c] give 'a,b,c' in both.
			HashSet<String> logTypesSet = new HashSet<String>();
			if (logTypes != null && logTypes.length > 0) {
				List<String> sourceTypesList = lbm.getSourceTypesList();
				if (sourceTypesList != null) {
					logTypesSet.addAll(sourceTypesList);
				}
				StringBuilder builder = new StringBuilder();
				for (String logType : logTypes) {
					if (!logTypesSet.contains(logType)) {
						if (builder.length() > 0) {
							builder.append(",");
						}
						builder.append(logType);
					}
				}

				if (builder.length() > 0) {
					String newLogTypes = builder.toString();
					String sourceTypes = lbm.getSourceTypes();
					if (StringUtil.isEmpty(sourceTypes)) {
						sourceTypes = newLogTypes;
					} else {
						sourceTypes = sourceTypes + "," + newLogTypes;
					}

					String sourceIds = lbm.getSourceTypesIds();
					if (StringUtil.isEmpty(sourceIds)) {
						sourceIds = newLogTypes;
					} else {
						sourceIds = sourceIds + "," + newLogTypes;
					}
					lbm.setSourceTypes(sourceTypes);
					lbm.setSourceTypesIds(sourceIds);
				}

			}
			String[] alertColumns = verifier.getWriterConfiguration().getAlertColumns();
			// This is a substring test: true for type alerts, false for executions.
			if ("alerts".contains(type)
					&& (alertColumns != null && alertColumns.length > 0)
					&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.foldersAndLogs.createdLogs.updateCollectedColumns", true)){
				try{
					SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType(lbm.getType());
					builder.setLogBrowserManager(lbm);
					builder.updateFromLogBrowserManager();
					String recPattern = builder.getRecordPattern();
					if(StringUtil.isNotEmpty(recPattern)){
						// The json: section must not start at index 0 and needs a closing brace
						// after it. A comma between them marks a list of existing columns, which
						// the JSON converter turns into names so that they are not added twice.
						int index=recPattern.indexOf("json:");
						if (index > 0){
							boolean changed=false;
							int index2 = recPattern.indexOf("}", index);
							if (index2 > 0){
								Set<String> existsColumns = null;
								
								int index3 = recPattern.indexOf(",",index);
								if (index3 > 0 && index3<index2){
									String jsonStr = recPattern.substring(index3,index2);
									JsonZalmerioConverter jsonConverter = new JsonZalmerioConverter();
									jsonConverter.setData(jsonStr);
									String[] conveterExtNames = jsonConverter.getConveterExtNames();
									existsColumns = new HashSet<String>();
									for (String conveterExtName : conveterExtNames) {
										existsColumns.add(conveterExtName);
									}
									
								}
								String jsonstr = recPattern.substring(index, index2).trim();
								// New columns are inserted just before the closing brace,
								// separated by ';'. addFirst adds a leading ';' when the text
								// before the brace does not end in one. For example, '...;x}' with
								// new columns c and d becomes '...;x;c;d}'.
								String start = recPattern.substring(0, index2);
								StringBuilder strBuilder = new StringBuilder();
								boolean addFirst = false;
								if (!start.endsWith(";")){
									addFirst = true;
								}
								
								if (existsColumns == null){
									existsColumns = new HashSet<String>();
								}
								
								// The predefined map is read from properties at most once per
								// call, on the first predefined column.
								Map<String, List<String>> predfinedMap = null;
								for (String alertColumn : alertColumns) {
									if (alertColumn.startsWith(PREDFINED_SUFFIX)){
										if (predfinedMap == null) {
											predfinedMap = createPredefinedMap();
										}
										if (addPredefinedColumns(alertColumn, existsColumns, strBuilder, addFirst,predfinedMap)) {
											changed = true;
										}
									} else if(existsColumns == null || ! existsColumns.contains(alertColumn)){
										existsColumns.add(alertColumn);
										changed = true;
										if (strBuilder.length() > 0 || addFirst){
											strBuilder.append(";");
										}
										strBuilder.append(alertColumn);
									}
								}
								
								// The builder is rebuilt only if a column was added, so an
								// unchanged pattern keeps the original object.
								if(changed) {
									String pattern = start + strBuilder.toString() + recPattern.substring(index2);
									builder.setRecordPattern(pattern);
									builder.updateBuilder();
									lbm = builder.getLogBrowserManager();
								}

							}
						}
					}
				}
				catch(Exception e){
					log.error("Failed to update builder for monitor log writer " + verifier.getId(), e);
				}
			} else {
				// When there is no alert-column work, an update call restores the template's
				// record pattern onto the existing log.
				if (lbmFromConfig != null){
					try{
						SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType(lbm.getType());
						builder.setLogBrowserManager(lbm);
						builder.updateFromLogBrowserManager();
						builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbmFromConfig));
						builder.updateBuilder();
						lbm = builder.getLogBrowserManager();
						
					}
					catch(Exception e){
						log.error("Failed to update builder for monitor log writer " + verifier.getId(), e);
					}
				}
			}
		}
		
		
		return lbm;
	}
	
	

	/**
	 * Expands predefined column groups into plain column names. It builds the same ';'-joined
	 * column spec as for a record pattern, tracking existing keys to skip duplicates, and asks the
	 * JSON converter for the names. Null or empty input gives an empty list.
	 */
	public List<String> getPredefinedColumns(List<String> predefinedColumns) {
		List<String> result = new ArrayList<String>();
	
		if (predefinedColumns == null || predefinedColumns.isEmpty()){
			return result;
		}
		
		Map<String, List<String>> predefinedMap = createPredefinedMap();
		Set<String> existsKeys = new HashSet<String>();
		StringBuilder builder = new StringBuilder();
		for (String predefinedColumn : predefinedColumns) {
			addPredefinedColumns(predefinedColumn, existsKeys, builder, false, predefinedMap);
		}
		
		JsonZalmerioConverter jsonConverter = new JsonZalmerioConverter();
		jsonConverter.setData(builder.toString());
		String[] conveterExtNames = jsonConverter.getConveterExtNames();
		for (String conveterExtName : conveterExtNames) {
			result.add(conveterExtName);
		}
		return result;
	}


	/**
	 * Reads a property of entries joined by XPLGSEP, each split into key and value at the first
	 * '='. Entries with no '=' or nothing before it are ignored, and repeated keys collect several
	 * values. For example, 'web=ip;host' maps web to [ip;host].
	 */
	protected Map<String, List<String>> createPredefinedMap() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		
		String logTypesToColumns = Configuration.getInstance().getPropertiesManager().getProperty("monitor.writer.foldersAndLogs.createdLogs.updateCollectedColumns.logTypesToColumns", "");
		if (StringUtil.isNotEmpty(logTypesToColumns)){
			String[] logtypesArr = logTypesToColumns.split("XPLGSEP");
			if (logtypesArr != null) {
				for (String logtype : logtypesArr) {
					int index = logtype.indexOf("=");
					if (index > 0){
						String key = logtype.substring(0,index);
						String keys = logtype.substring(index+1);
						List<String> keysList = result.get(key);
						if (keysList == null){
							keysList = new ArrayList<String>();
							result.put(key, keysList);
						}
						keysList.add(keys);
					}
				}
			}
		}
		return result;
	}


	/**
	 * Appends the columns of one predefined group to strBuilder, skipping keys already in
	 * existsKeys and adding each new key there. Returns whether anything was appended; a null or
	 * empty map adds nothing.
	 */
	protected boolean addPredefinedColumns(String predefinedColumn, Set<String> existsKeys, StringBuilder strBuilder,
			boolean addFirst, Map<String, List<String>> predefinedMap) {
		
		if (predefinedMap == null || predefinedMap.isEmpty()){
			return false; //no mapping - no need
		}
		
		if (predefinedColumn.startsWith(PREDFINED_SUFFIX)) {
			predefinedColumn = predefinedColumn.substring(PREDFINED_SUFFIX.length());
		}
		
		List<String> keysList = predefinedMap.get(predefinedColumn);
		boolean changed = false;

		if (keysList != null) {
			for (String keys : keysList) {
				// The value audity takes its columns from the event enrichment properties, and
				// each key becomes 'key#_#ftype=..#_#name=..' with empty parts left out. A geoip
				// mask also adds one column per suffix (default _country and _city), with the
				// suffix applied to the key, ftype and name. The suffixed columns are appended
				// without checking existsKeys.
				if (keys.equalsIgnoreCase("audity")) {
					List<AuditPropertiesDataObject> listFromProperties = EventEnrichmentEngine.getListFromProperties();
					if (listFromProperties != null) {
						for (AuditPropertiesDataObject listFromProperty : listFromProperties) {
							String k = listFromProperty.getKey();
							if (!StringUtil.isEmpty(k) && (existsKeys == null || !existsKeys.contains(k))) {
								changed = true;
								if (strBuilder.length() > 0 || addFirst) {
									strBuilder.append(";");
								}

								StringBuilder jsonBuilder = new StringBuilder();
								jsonBuilder.append(k);
								if (StringUtils.isNotEmpty(listFromProperty.getFtype())) {
									jsonBuilder.append("#_#ftype=").append(listFromProperty.getFtype());
								}

								if (StringUtils.isNotEmpty(listFromProperty.getName())) {
									jsonBuilder.append("#_#name=").append(listFromProperty.getName());
								}

								existsKeys.add(k);
								strBuilder.append(jsonBuilder.toString());
								if (StringUtils.isNotEmpty(listFromProperty.getMaskType())
										&& listFromProperty.getMaskType().equalsIgnoreCase("geoip")) {
									String suffixArr = Configuration.getInstance().getPropertiesManager().getProperty(
											"monitor.writer.foldersAndLogs.createdLogs.updateCollectedColumns.logTypesToColumns.geoipsuffix",
											"_country," + "_city");
									String[] geoipSuffix = suffixArr.split(",");
									for (String suffix : geoipSuffix) {
										if (strBuilder.length() > 0 || addFirst) {
											strBuilder.append(";");
										}

										jsonBuilder = new StringBuilder();
										jsonBuilder.append(k + suffix);
										if (StringUtils.isNotEmpty(listFromProperty.getFtype())) {
											jsonBuilder.append("#_#ftype=")
													.append(listFromProperty.getFtype() + suffix);
										}

										if (StringUtils.isNotEmpty(listFromProperty.getName())) {
											jsonBuilder.append("#_#name=")
													.append(listFromProperty.getName() + suffix);
										}

										existsKeys.add(k + suffix);
										strBuilder.append(jsonBuilder.toString());
									}
								}

							}
						}
					}

				} else {
					// Other values are ';'-separated column specs whose key is the text before
					// '#_#'. For example, 'ip#_#name=IP;host' with host already present appends
					// only 'ip#_#name=IP'.
					String[] keysArr = keys.split(";");
					for (String s : keysArr) {
						int index = s.indexOf("#_#");
						String k = s;
						if (index > 0) {
							k = s.substring(0, index);
						}
						if (existsKeys == null || !existsKeys.contains(k)) {
							changed = true;
							if (strBuilder.length() > 0 || addFirst) {
								strBuilder.append(";");
							}
							existsKeys.add(k);
							strBuilder.append(s);
						}
					}
				}
			}
		}

		return changed;
	}


	/**
	 * Cleans a name for use as a log or folder name. It removes * ? > < = ( ) " | and appends an
	 * underscore to contains and between. For example, 'CPU > 90 (contains)' becomes 'CPU  90
	 * contains_'. A result that is only blanks is replaced by defaultValue.
	 */
	protected String updateLogWriterName(String name,String defaultValue){
		if (name == null){
			return null;
		}
		name = name.replaceAll("[\\*\\?\\>\\<\\=\\(\\)\\\"\\|]", "");
		name = name.replaceAll("contains", "contains_");
		name = name.replaceAll("between", "between_");
		if (name.trim().length() == 0){
			name = defaultValue;
		}
		
		return name;
	}
	
	/**
	 * For example, monitor id m7 with type alerts gives monitorAlerts_m7, and an empty type gives
	 * monitor_m7.
	 */
	public static String getMonitorLogIdWriter(String monitorId, String type){
		return "monitor" + ((type.length() > 0)?(Character.toUpperCase(type.charAt(0)) + type.substring(1)): type) + "_" + monitorId;
	}
	
    /**
     * Creates <id>.lock in the configuration directory. On the first failure it releases the lock
     * and retries every SAVE_RETRY_INTERVAL ms until SAVE_LOCK_TIMEOUT ms have passed, then logs
     * and throws. The caller must pass the result to releaseLockVerifier, which also deletes the
     * file.
     */
    public ZalmerioFileLock lockVerifier( String action, String id ) throws Exception
    {
        ZalmerioFileLock  zalmerioFileLock=null;
        String          lockFile=null;

            lockFile = VERIFIERS_CONF_DIR + id + ".lock";

            zalmerioFileLock = new ZalmerioFileLock( lockFile );
            boolean lockFileCreated = zalmerioFileLock.createFileLock();
            
            //only in case of failure
            if( !lockFileCreated )
            {
                zalmerioFileLock.releaseFileLock();
                long start=System.currentTimeMillis();
                while( !lockFileCreated && System.currentTimeMillis()-start<SAVE_LOCK_TIMEOUT )
                {
                    Thread.sleep( SAVE_RETRY_INTERVAL );
                    lockFileCreated = zalmerioFileLock.createFileLock();
                }
                if( !lockFileCreated )
                {
                    log.error( "Failed to lock verifier for action " + action + " -  save timeout (" + (SAVE_LOCK_TIMEOUT/1000) + " seconds) exceeded" );
                    throw new Exception( "Verifier lock timeout" );
                }
            }

        return zalmerioFileLock;
    }

    /**
     * Null is accepted so that callers can release in finally even when locking failed; a lock
     * file that cannot be deleted is only logged.
     */
    public void releaseLockVerifier( ZalmerioFileLock zalmerioFileLock )
    {
        if( zalmerioFileLock!=null )
        {
            zalmerioFileLock.releaseFileLock();
            File f = new File(zalmerioFileLock.getFileName());
            if (!f.delete()){
                log.error("failed to delete lock file " + f.getAbsolutePath());
            }
        }
    }

	/**
	 * Walks up from the verifier while its permissions are null or empty and it has exactly one
	 * parent. With no parent or several parents, the root's permissions are used. An unknown id
	 * returns null.
	 */
	public ModuleMemberPermissions getVerifierPermissions(String id) throws Exception{
		VerifierGraph graph = getVerifierGraph();
		ModuleMemberPermissions result = null;
		
		VerifierNode node =  graph.getNode(id);
		while (result == null && node != null){
			result = node.verifier.getPermissions();
			if (result == null || result.isEmpty()){
				if (node.parents.size() == 1){
					node =  (VerifierNode)node.parents.get(0);
					result = null;
				}
				else{
					result = graph.getRoot().verifier.getPermissions();
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A null or empty id loads rootVerifier from its file. A node with one parent returns that
	 * parent, and one with none or several returns the graph root. rootVerifier itself and unknown
	 * ids give null.
	 */
	public Verifier getParentVerifier(String id){
		if (id == null || id.length() == 0){
			return getVerfierFromId("rootVerifier");
		}
		VerifierGraph graph = getVerifierGraph();
		Verifier parent = null;
		VerifierNode node =  graph.getNode(id);
		if (node != null && ! "rootVerifier".equals(id)){
				if (node.parents.size() == 1){
					parent =  ((VerifierNode)node.parents.get(0)).verifier;
				}
				else{
					parent = graph.getRoot().verifier;
				}
		}
		
		return parent;	
	}

	
	/**
	 * returns a list of all child verifiers (deep search) 
	 * @param id
	 * @return : List of Verifier
	 */
	public List getAllChildsForVerifier(String id)
	{
		return getChildsForVerifier( null, id, true );
	}
	
	
	/**
	 * returns a list of the child verifiers of the given verifier, sorted by name
	 * @param id
	 * @param userContext
	 * @return
	 */
	public List getChildsForVerifier(UserContext userContext, String id, boolean deep)
    {
    	VerifierGraph graph = getVerifierGraph();
    	
        VerifierNode n = graph.getNode(id);

        ArrayList list = new ArrayList();

        if (n != null){
        	addChildsToList(userContext,n,list, deep);
        }
        
        if (list.size() > 1)
        	Collections.sort(list,verNameComp);
        
        return list;
    }
	
	/**
	 * Hidden children are skipped in deep mode together with their subtrees, and a child with a
	 * null verifier is always added. A verifier reachable through two groups appears once per
	 * path.
	 */
	private void addChildsToList(UserContext userContext, VerifierNode n,List list, boolean deep){
		for (int i=0; i<n.childs.size(); i++)
		{
			VerifierNode child = (VerifierNode)n.childs.get(i);
			if ((userContext == null)||(child.verifier == null)||(userContext.isVerifierVisible(child.verifier.getId()))){
				list.add(child.verifier);
				if (deep)
					addChildsToList(userContext,child,list, deep);			
			}
		}
	}
	
	/**
	 * returns the root tree node of the monitor folders tree structure
	 * @return
	 */
	public DefaultMutableTreeNode createTreeNode(){
		
		return createTreeNode(null);
	}


	/**
	 * A null id starts at the root, while an unknown id or a graph without a root returns null.
	 * Each tree node holds the Verifier object.
	 */
	public DefaultMutableTreeNode createTreeNode(String id){
		VerifierGraph graph = getVerifierGraph();

		DefaultMutableTreeNode root = null;

		if (graph != null){
			VerifierNode tmp = (id == null)?graph.getRoot(): (VerifierNode)graph.idToNode.get(id);

			if (tmp != null){
				root = createTreeNodeFromGraph(tmp);
			}
		}

		return root;
	}
	
	/**
	 * Copies the child list before sorting so that the graph's own order is not changed; children
	 * are sorted by name at every level.
	 */
	public DefaultMutableTreeNode createTreeNodeFromGraph(VerifierNode node){
		DefaultMutableTreeNode treeNode  = new DefaultMutableTreeNode(node.verifier);
		ArrayList childs = new ArrayList();
		childs.addAll(node.childs);
		if (childs.size() > 1)
			Collections.sort(childs, verNodeNameComp);
		for (int i=0;i<childs.size();i++){
			VerifierNode child  = (VerifierNode)childs.get(i);
			treeNode.add(createTreeNodeFromGraph(child));
		}
		
		
		return treeNode;
	}
	
	
	/**
	 * Reads every file in the configuration directory and links the nodes. Each non-root node
	 * whose type is MultiVerifier gets as children those listed ids that exist in the graph, and
	 * then every non-root node without a parent is hung under rootVerifier. Without a rootVerifier
	 * file no links are made and the root stays null. It also clears the analytics state cache and
	 * counter. A failure is logged, and the partial graph still replaces the cached one.
	 */
	private synchronized VerifierGraph createVerifiersGraph(){
		verifierStateMap = new ConcurrentHashMap<String,State>();
		totalMonitorsUsedInAnalyticsCounter = -1;
		VerifierGraph graph = new VerifierGraph();
		try{
			Verifier[]  verifiers = loadAllVerifiers(); 
			for (int i=0; i<verifiers.length;i++)
			{
				if (verifiers[i] != null){
					graph.addNode(new VerifierNode(verifiers[i]));
				}
				
			}
			
			VerifierNode root = graph.getNode("rootVerifier");
			if (root != null){
				graph.setRoot(root);
				VerifierNode parent=null;
				VerifierNode child=null;
				Iterator iter = graph.getNodes().iterator();
				while(iter.hasNext())
				{
					parent= (VerifierNode)iter.next();
					if ((parent!=root) && (parent.verifier.getType().equals("MultiVerifier"))){
						MultiVerifier multi =(MultiVerifier)parent.verifier;
						String[] childsIds = multi.getVerifiersIds();
						for (int i=0;i<childsIds.length;i++){
							child = graph.getNode(childsIds[i]);
							if (child != null)
								graph.addChild(parent, child);
						}
					}
				}
				
				Iterator iter1 = graph.getNodes().iterator();
				while(iter1.hasNext())
				{
					child = (VerifierNode)iter1.next();
					// The root's children are added only here, so they are exactly the monitors
					// that no group lists.
					if ((child!=root) && (child.parents.size() == 0)){
						graph.addChild(root, child);
					}
				}
			}
			
		}
		catch(Exception e){
			log.error("Failed to create verifiers graph",e);
		}
		verifierGraph = graph;
		
		return graph;
	}
	
	
	
	/**
	 * ignoreNames is matched against verifier ids; null or empty keeps all verifiers.
	 */
	public Verifier[] getAllVerifiers(UserContext userContext, Set ignoreNames, boolean onlyEditable) throws IOException {
		Verifier[] result = getAllVerifiers(userContext, onlyEditable);
		
		if (ignoreNames != null && ignoreNames.size() != 0){
			List list  = new ArrayList();
			for (int i=0;i<result.length;i++){
				if (ignoreNames.contains(result[i].getId()))
					continue;
				list.add(result[i]);
			}
			result = (Verifier[])list.toArray(new Verifier[list.size()]);
		}
		
		return result;
	}

	public Verifier[] getAllVerifiers(Set ignoreNames) throws IOException {
		return getAllVerifiers(null, ignoreNames,false);
	}

	/**
	 * Starts from the graph's verifiers and replaces each one with its clone; one that fails to
	 * clone is logged and dropped. It keeps those the user may see, or may edit when onlyEditable
	 * is set, and sorts them by name. A null context keeps all.
	 */
	public Verifier[] getAllVerifiers(UserContext userContext, boolean onlyEditable) throws IOException {
		Verifier[] verifiers = getAllVerifiersFromCache();
		List verifiersList = new ArrayList();
		
		
		for (int i=0;i<verifiers.length;i++){
			Verifier verifier = null;
			try
			{
				verifier = (Verifier)verifiers[i].clone();
			}
			catch(Exception e)
			{
				log.error( "Failed to clone verifier " + verifiers[ i ].getId(), e );
			}
			
			if (verifier != null) {
				verifiers[ i ] = verifier;
				if (userContext == null) {
					verifiersList.add(verifier); //User context is null
				} else {
					String verifierId = verifier.getId();
					if (onlyEditable) {
						if (userContext.isVerifierEditable(verifierId)) {
							verifiersList.add(verifier);
						}
					} else if (userContext.isVerifierVisible(verifierId)) {
						verifiersList.add(verifier);
					}
				}
			}
		}

		if (log.isDebugEnabled()){
			log.debug("loaded " + verifiers.length + "verifiers");
		}
		

		Collections.sort(verifiersList, verNameComp);
		
		return (Verifier[])verifiersList.toArray(new Verifier[verifiersList.size()]);
	}
	
	
	/**
	 * Never returns null: a missing graph gives an empty array, and node verifiers are returned as
	 * held by the graph.
	 */
	private Verifier[] getAllVerifiersFromCache(){
		Verifier[]  verifiers = null; 
		VerifierGraph graph = getVerifierGraph();
		if (graph != null){
			List list = new ArrayList(); 
			Collection c = graph.getNodes();
			Iterator it = c.iterator();
			VerifierNode verifierNode = null;
			
			while (it.hasNext()){
				verifierNode = (VerifierNode)it.next();
				if (verifierNode.verifier != null) {
					list.add(verifierNode.verifier);
				}
			}

			verifiers =  (Verifier[])(list.toArray(new Verifier[list.size()]));
		}
		else{
			verifiers = new Verifier[0];
		}
		
		return verifiers;
	}
	

	public Verifier[] getAllVerifiers() throws IOException {
		return getAllVerifiers(null,false);
	}
	

	/**
	 * Only plain files are read, and files that fail to parse are dropped; a missing directory
	 * gives an empty array.
	 */
	private Verifier[] loadAllVerifiers(){
		if (log.isDebugEnabled())
			log.debug("loading all verifiers");
		String dir = VERIFIERS_CONF_DIR;
		
		File mdir = new File(dir);
		File[] files = mdir.listFiles(new FileFilter(){
			public boolean accept(File file){
				return !file.isDirectory();
			}
		});
		List list  =  new ArrayList();
		Verifier[] verifiers = new Verifier[files != null ? files.length: 0];
		if (files != null){
			for (int i=0;i<files.length;i++){
				Verifier v = getVerifierFromFile(files[i]);
				if (v != null){
					verifiers[i] = v;
					list.add(v);
				}
			}
		}
		
		if (log.isDebugEnabled()){
			log.debug("loaded " + verifiers.length + "verifiers");
		}
		
		return (Verifier[])list.toArray(new Verifier[list.size()]);
	}
	
	/**
	 * Returns the candidates to add as members: every node except the verifier itself and any node
	 * that already contains it somewhere below, so adding one cannot form a loop. With a non-null
	 * verId, ignoreNames must not be null. The result is not sorted.
	 */
	public Verifier[] getAllPossibleChildsVerifiers(UserContext userContext,String verId, Set ignoreNames, boolean onlyEditable) throws IOException {
		if (verId == null){
			return getAllVerifiers(userContext,ignoreNames, onlyEditable);
		}
		
		VerifierGraph graph = getVerifierGraph();
		
		VerifierNode node= graph.getNode(verId);
		
		Collection col = graph.getNodes();
		VerifierNode n = null;
		List list = new ArrayList();
		Iterator i = col.iterator();
	    while( i.hasNext() )
	    {
	    	n= (VerifierNode)i.next();
	    	if (n == node || n.isChild(node, true) || ignoreNames.contains(n.verifier.getId())){
	    		continue;
	    	}
	    	if (userContext == null) {
	    		list.add(n.verifier);
	    	} else if (onlyEditable) {
	    		if (userContext.isVerifierEditable(n.verifier.getId())) {
	    			list.add(n.verifier);
	    		}
	    	} else if (userContext.isVerifierVisible(n.verifier.getId())) {
	    		list.add(n.verifier);
	    	}
	    }
	    
		return (Verifier[])list.toArray(new Verifier[list.size()]);
	}

	public Verifier[] getAllPossibleChildsVerifiers(String verId, Set ignoreNames) throws IOException {
		return getAllPossibleChildsVerifiers(null,verId, ignoreNames, false);
	
	}

	/**
	 * idToNode maps an id to its node; a second node with the same id replaces the first.
	 */
	static public class VerifierGraph{
	    Hashtable idToNode = new Hashtable();
	    VerifierNode root;

	    public VerifierGraph(){
	    	
	    }
	    
	    public void addNode(VerifierNode node){
	    	idToNode.put(node.verifier.getId(), node);
	    }
	    
	    public VerifierNode getNode(String key){
	    	return (VerifierNode)idToNode.get(key);
	    }
	    
	    public Collection getNodes(){
	    	return idToNode.values();
	    }
	    
	    public void setRoot(VerifierNode node){
	    	root = node;
	    }
	    public VerifierNode getRoot(){
	    	return root;
	    }
	    public void addChild(VerifierNode parent, VerifierNode child){
	    	parent.childs.add(child);
	    	child.parents.add(parent);
	    }
	    
	    /**
	     * Unlinks the node from its neighbours in both directions; the node stays in idToNode.
	     */
	    public void removeNode(VerifierNode node){
	    	for (int i=0;i<node.childs.size();i++){
	    		((VerifierNode)node.childs.get(i)).parents.remove(node);
	    	}
	    	for (int i=0;i<node.parents.size();i++){
	    		((VerifierNode)node.parents.get(i)).childs.remove(node);
	    	}
	    }
	    
	}


	/**
	 * childs and parents are kept symmetric by VerifierGraph.addChild; a node has several parents
	 * when more than one group lists it.
	 */
	static public class VerifierNode{
	    ArrayList childs = new ArrayList();
	    ArrayList parents=new ArrayList();
	    Verifier verifier;

	    public VerifierNode(Verifier verifier){
	    	this.verifier = verifier;
	    }
	    
	    /**
	     * Depth-first search by identity; with deep false only direct children count.
	     */
	    public boolean isChild(VerifierNode node, boolean deep){
	    	for (int i=0;i<childs.size();i++)
	    	{
	    		Object obj = childs.get(i);
	    		if (obj == node){
	    			return true;
	    		}
	    		if (deep){
	    			boolean result = ((VerifierNode)obj).isChild(node, deep);
	    			if (result)
	    				return true;
	    		}
	    	}
	    	return false;
	    }
	    
	}

    /**
     * Looks up the verifier's metadata. With searchInAncestors it climbs while nothing is found
     * and the node has exactly one parent, so the get(0) step never runs on a node with zero or
     * several parents. An unknown id gives null.
     */
    public HashSet getVerifierMetaData(String id,boolean searchInAncestors) throws Exception{
    	VerifierGraph graph = getVerifierGraph();
    	MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

    	HashSet result = null;
    	
    	for (VerifierNode node = graph.getNode(id);result == null && node != null; node = (VerifierNode)node.parents.get(0)){
    		result = metaDataMgr.getMetaDatasByXplgObject("Verifier", node.verifier.getId(),false);
    		if (!searchInAncestors || result != null || node.parents.size() != 1){
    			break;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Wraps the result's XML in a zalmerio element and writes it to file; returns false only when
     * the license is invalid.
     */
    public boolean saveVerifierResult(VerifierResult result, String verifierId, String file) throws Exception{
    	if (!SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()){
    		return false;
    	}

		Document doc = XMLUtil.buildXml();
		Element elem = XMLUtil.createZalmerioElement(doc);
		Element elemx = result.getConfiguration(doc);
		elem.appendChild(elemx);
		doc.appendChild(elem);		
		
		XMLUtil.saveXml(doc, new File(file));
    	
		return true;
    }
    
    public VerifierResult getVerifierResult(String id){
		String file = VERIFIERS_TEMP_DIR + id +  "/results/" + id+ ".xml";

		return getVerifierResultFromFile(new File(file));
    }
    
    
	/**
	 * Uses the class named by classKey when it is present and can be built, otherwise a plain
	 * VerifierResult, then loads the element into it. A missing file or any error gives null.
	 */
	public VerifierResult getVerifierResultFromFile(File file){
		if (file == null || !file.exists())
			return null;
		VerifierResult verifierResult = null;
		FileInputStream fi = null;
		
		try{
			fi = new FileInputStream(file);
			Document doc = XMLUtil.parseXML(fi, file.getAbsolutePath());
			if (doc != null){
				Element e = (Element) doc.getElementsByTagName("VerifierResult").item(0);
				String classKey = e.getAttribute("classKey");
				if (classKey != null && classKey.length() > 0){
					Object obj = Configurator.createInstance(e);
					
					if (obj == null){
						verifierResult = new VerifierResult();
					}
					else{
						verifierResult = (VerifierResult)obj; 
					}
				}
				else{
					verifierResult = new VerifierResult();
				}
				verifierResult.setConfiguration(e);
			}
		}
		catch(Exception e){
			log.error("Failed to get verifier results from file " + file,e);
		}
		finally{
			if (fi != null){
				try{
					fi.close();
				}
				catch(Exception e){
					
				}
			}
		}
		return verifierResult;
	}
	
	/**
	 * Reads verifiers straight from disk, not from the graph, and registers a schedule for each
	 * one that has one, with member schedules of groups turned off. The first failure stops the
	 * loop and is logged.
	 */
	public void initVerifiersScheduler(){

		try{
			Verifier[] verifiers = loadAllVerifiers();

			for (int i=0;i<verifiers.length;i++){
				if (verifiers[i].getSchedOp() != null){
					updateVerifierScheduler(verifiers[i]);
				}
			}
		}
		catch(Exception e){
			log.error("Failed to init verifiers schedulers",e);
		}
	}


	protected void updateVerifierScheduler(Verifier verifier) {
		if (verifier == null)
			return;
		updateVerifierScheduler(verifier,true,false);
	}
	
	/**
	 * Passes an empty operations list, which clears the verifier's schedule. A group removed on
	 * its own (children kept) gets setChildVerifers true, but with an empty list no member
	 * schedule is changed.
	 */
	protected void removeVerifierScheduler(Verifier verifier, boolean removeChildren){
		if (verifier == null) {
			return;
		}

		boolean setChildVerifers = (verifier instanceof MultiVerifier) && !removeChildren;

		updateVerifierScheduler(verifier, new ArrayList(), setChildVerifers, true);
	}
	
	/**
	 * Expands a MultiScheduledOperation into its parts so that each operation is handled on its
	 * own.
	 */
	protected void updateVerifierScheduler(Verifier verifier,boolean setChildVerifers, boolean isRemove){
		if (verifier == null){
			return;
		}

		List <XpoScheduledOperation>scheduledOpsList = new ArrayList<XpoScheduledOperation>();
		if (verifier.getSchedOp() != null){
			XpoScheduledOperation op=verifier.getSchedOp();
			if (op instanceof MultiScheduledOperation){
				List schedOps = ((MultiScheduledOperation)op).getSchedOps();
				if (schedOps != null){
					scheduledOpsList.addAll(schedOps);
				}
			}
			else{
				scheduledOpsList.add(op);
			}
		}
		updateVerifierScheduler(verifier,scheduledOpsList,setChildVerifers, isRemove);
	}
	
	
	
   protected void updateVerifierScheduler(Verifier verifier,List <XpoScheduledOperation>scheduledOpsList,
			boolean setChildVerifers, boolean isRemove){
		if (verifier == null){
			return;
		}
		
		// A group with at least one active operation turns off its members' own schedules through
		// VerifiersHelper; a single active operation is enough.
		if ((verifier instanceof MultiVerifier) && setChildVerifers && scheduledOpsList.size() > 0 && !isRemove){
			//should disable child verifier scheduler
			XpoScheduledOperation op = null;
			for (int i=0;i<scheduledOpsList.size();i++){
				op = scheduledOpsList.get(i);
				if (op.isActive()){
					VerifiersHelper.setChildVerifersSchedulers((MultiVerifier)verifier, false);
					break;
				}
			}
		}
		updateVerifierScheduler(verifier.getId(),scheduledOpsList);
	}
	
	/**
	 * Normalises every cron trigger (optional seconds shift, start at the next fire time after
	 * now, configured misfire instruction) and then registers the operations. Without merging they
	 * go under Verifier-<id>, and an empty list clears them. With merging, monitors that share a
	 * cron string share one job.
	 */
	protected void updateVerifierScheduler(String verifierId, List<XpoScheduledOperation> scheduledOpsList){
		String id ="Verifier-" + verifierId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		
		if (scheduledOpsList != null){
			for (XpoScheduledOperation op:scheduledOpsList){
				List<Trigger> triggers = op.getTriggers();
				if (triggers != null){
					for (Trigger trigger: triggers){
						if (trigger instanceof XpoCronTrigger){
							XpoCronTrigger cronTrigger = (XpoCronTrigger)trigger;
							String cronEx = cronTrigger.getCronExpression();
							String newCronEx = "";
							try{
									newCronEx = updateCronExpression(cronEx);
									if (newCronEx != null && !newCronEx.equals(cronEx)){
										cronTrigger.setCronExpression(newCronEx);
									}
							}
							catch (Exception e){
								log.error("Failed to update cron expression " + newCronEx,e);
							}

							Date startTime = cronTrigger.getFireTimeAfter(new Date());
			    			cronTrigger.setStartTime(startTime);
			    			cronTrigger.setMisfireInstruction(MONITORS_MISFIRE_INSTRUCTION);

						}
						
					}
				}
				

			}
            
		}
		// In merge mode, the first monitor with a given cron creates the set for
		// Verifier_Merged_with_cron_<cron>, and its operation, rewritten into the merged job, is
		// registered; later monitors only join the set. A monitor is first taken out of every set,
		// so changing its cron moves it. Suspended operations and an empty list only take it out,
		// and operations without a cron trigger are skipped.
		if(VerifierManager.isMonitorMergeEnabled()) {
			if (scheduledOpsList != null && ! scheduledOpsList.isEmpty()) {
				for (XpoScheduledOperation xpoScheduledOperation : scheduledOpsList) {
					if (xpoScheduledOperation.isSuspended()) {
						removeVerifierFromMergedMap(verifierId);
						continue;
					}
					String cronExpression = getCronExpression(xpoScheduledOperation);
					id = recalculateIdForScheduler(cronExpression);
					if (StringUtil.isNotEmpty(id)) {
						Set<String> monitorsForId = mergeVerifierJobIdToListOfMonitors.get(id);
						if (monitorsForId == null) {
							monitorsForId = new HashSet<String>();
							mergeVerifierJobIdToListOfMonitors.put(id, monitorsForId);
							alterVerifierToMergedVerifierJobScheduler(xpoScheduledOperation, id);
							mgr.setScheduledOps(id, Collections.singletonList(xpoScheduledOperation));
						}
						removeVerifierFromMergedMap(verifierId);
						monitorsForId.add(verifierId);
					}
				}
			}

			if (scheduledOpsList == null || scheduledOpsList.isEmpty()){
				removeVerifierFromMergedMap(verifierId);
			}

		} else {
			mgr.setScheduledOps(id, scheduledOpsList);
		}
		
	}
	
	
 
	/**
	 * Removes the id from every merged set; sets left empty stay in the map.
	 */
	private void removeVerifierFromMergedMap(String verifierId) {
		mergeVerifierJobIdToListOfMonitors.values().
		stream().
		filter(set->set.contains(verifierId)).
		forEach(set->set.remove(verifierId));
	}


	public static boolean isMonitorMergeEnabled() {
		return Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("monitors.merge.enabled", true);
	}

	/**
	 * Maps a merged job id to the monitor ids it runs; the same id is handed to the
	 * MergedMultiVerifierJob as its key.
	 */
	public Map<String, Set<String>> mergeVerifierJobIdToListOfMonitors=new ConcurrentHashMap<>();

	/**
	 * Rewrites the operation in place. The details take the merged id, and their XML gets the name
	 * and id Monitors-With-Cron-of-<cron>, the MergedMultiVerifierJob class, and that job's
	 * configuration in place of the first child. The first trigger is renamed trigger_<id> and
	 * pointed at the job name, so the operation must have at least one trigger. XML errors are
	 * logged, and the trigger is still changed.
	 */
	private void alterVerifierToMergedVerifierJobScheduler(XpoScheduledOperation op, String id) {
		XpoJobDetails details = op.getDetails();
		MergedMultiVerifierJob newJob = new MergedMultiVerifierJob();
		newJob.setKeyToMapFromVerifierManager(id);
		String jobId = "Monitors-With-Cron-of-"+getCronExpression(op);
		details.setId(id);
		try {
			Document doc = XMLUtil.buildXml();
			Element detailsElem = details.getConfiguration(doc);
			detailsElem.setAttribute("name", jobId);
			detailsElem.setAttribute("id", jobId);
			detailsElem.setAttribute("jobClass", MergedMultiVerifierJob.class.getName());
			Element configuration = newJob.getConfiguration(XMLUtil.buildXml());
			Node node = doc.importNode(configuration, true);
			detailsElem.removeChild(detailsElem.getFirstChild());
			detailsElem.appendChild(node);
			details.setConfiguration(detailsElem);
		}
		catch(Exception e){
			log.error("Failed to alter merged verifier scheduler with id " + id,e);
		}
		Trigger trigger = op.getTriggers().get(0);
		trigger.setJobName(jobId);
		trigger.setName("trigger_"+id);
	}

	public String recalculateIdForScheduler(String cronExpression) {
		if(StringUtil.isEmpty(cronExpression)) {
			return null;
		}
		return "Verifier_Merged_with_cron_" + cronExpression;
	}

	/**
	 * Only the first trigger counts, and it must be a cron trigger; otherwise the result is empty,
	 * which recalculateIdForScheduler turns into null.
	 */
	public String getCronExpression(XpoScheduledOperation op) {
		List<Trigger> triggers = op.getTriggers();
		if (triggers != null && !triggers.isEmpty()) {
			Trigger trigger = triggers.get(0);
			if (trigger instanceof XpoCronTrigger) {
				return ((XpoCronTrigger) trigger).getCronExpression();
			}
		}
		return "";
	}

	/**
	 * Applies only to expressions whose hours field is * and whose minutes field is 0/N. Each
	 * matching call shifts the seconds by (step × earlier changes) mod 60. For example, with step
	 * 5 and changedCrons at 2, '0 0/5 * * * ?' becomes '10 0/5 * * * ?'. Non-numeric seconds are
	 * logged and the original is returned.
	 */
	protected String updateCronExpression(String cronEx) {
		Pattern cronPattern = Pattern.compile("(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+.*");
		Pattern minsPattern = Pattern.compile("0/(\\d+)");
		String result = cronEx;
		long secsToAdd = 0;
		int addSecs = ADD_SECS_TO_CRON_EXPRESSION;
		if(addSecs <= 0)
			return cronEx;
		
		Matcher m = cronPattern.matcher(cronEx);
		if (m.matches()){
			String secs = m.group(1);
			String mins = m.group(2);
			String hours = m.group(3);
			
			if (hours != null && hours.equals("*") && mins != null && mins.length()>0){
				Matcher minsM = minsPattern.matcher(mins);
				if (minsM.matches()){
					try{
						int secsInt = Integer.parseInt(secs);
						secsToAdd = addSecs * changedCrons;
						secsToAdd = secsToAdd % 60;  
						changedCrons += 1;
						secsInt += secsToAdd;
						
						String newSecs = String.valueOf(secsInt);
						result = cronEx.replaceAll("(\\w+)(\\s+.*)", newSecs + "$2");
					}
					catch(Throwable t){
						log.error("Failed to parse cron expression " + cronEx, t);
					}
				}
			}
		}
		
		return result;
	}
	
	public XpoTask[] getVerifiersTasks(){
		return getVerifiersTasks(null);
	}
	
	public XpoTask[] getVerifiersTasks(HashSet includeSet){
		return getVerifiersTasks(includeSet, null);
	}
	
	/**
	 * For a restricted user (non-admin, or with an include set), tasks come from each visible
	 * verifier's first listener and the task manager. Otherwise they are read from the Tasks
	 * element of every file and filtered by includeSet type. Task ids become
	 * <verifierId>@<taskId>, with an empty id replaced by its index, as in v1@2.
	 */
	public XpoTask[] getVerifiersTasks(HashSet includeSet,UserContext userContext){
		String dir = VERIFIERS_CONF_DIR;
		
		File mdir = new File(dir);
		File[] files = mdir.listFiles(File::isFile);
		XpoTaskManager tasksMgr = null;
		if ((userContext != null) && 
			(((userContext.getUser() != null) && !userContext.getUser().isAdmin()) 
					|| ((userContext.getIncludeSet() != null) &&  (userContext.getIncludeSet().size() > 0)))) {
				tasksMgr  = XpoTaskManager.getInstance();
			}
		List tasks  =  new ArrayList();
		
		if (files != null){
			for (int i=0;i<files.length;i++){
				List tmp = getVerifierTasksFromFile(files[i], includeSet, userContext,tasksMgr);
				if (tmp != null)
					tasks.addAll(tmp);
			}
		}
		
		return (XpoTask[])tasks.toArray(new XpoTask[tasks.size()]);
	}
	
	/**
	 * In the restricted branch includeSet is not applied, and tasksMgr must be non-null, which
	 * getVerifiersTasks ensures by testing the same condition. Any error is logged, and the tasks
	 * gathered so far are returned.
	 */
	protected List getVerifierTasksFromFile(File file,HashSet includeSet, UserContext userContext,XpoTaskManager tasksMgr){
		if (file == null || !file.exists())
			return null;
		
		FileInputStream fi = null;
		List tasks = new LinkedList();
		
		try{
				if ((userContext != null) && 
					(((userContext.getUser() != null) && !userContext.getUser().isAdmin()) 
							|| ((userContext.getIncludeSet() != null) &&  (userContext.getIncludeSet().size() > 0)))){
					Verifier verifier = getVerifierFromFile(file);
					if (verifier != null && userContext.isVerifierVisible(verifier)){
						Vector listeners = verifier.getListeners();
						if (listeners != null && listeners.size() > 0){
							VerifierTasksListener listener = (VerifierTasksListener)listeners.get(0);
							if (listener != null){
								XpoTask task = null;
								List failTasks = listener.getFailTasksId();
								String taskId = null;
								if (failTasks != null){
									for (int i=0;i<failTasks.size();i++){
										taskId = (String)failTasks.get(i);
										task = tasksMgr.getXpoTaskById(taskId);
										if (task != null){
											if (task.getId() == null || task.getId().length() == 0){
												task.setId(String.valueOf(i));
											}
											task.setId(verifier.getId() + "@" + task.getId());
											tasks.add(task);
										}
									}
								}
								List clearingTasks = listener.getClearingTasksId();
								if (clearingTasks != null){
									for (int i=0;i<clearingTasks.size();i++){
										taskId = (String)clearingTasks.get(i);
										task = tasksMgr.getXpoTaskById(taskId);
										if (task != null){
											if (task.getId() == null || task.getId().length() == 0){
												task.setId(String.valueOf(i));
											}
											task.setId(verifier.getId() + "@" + task.getId());
											tasks.add(task);
										}
									}

								}
								
							}
						}
					}
				}
				else{
					fi = new FileInputStream(file);
					Document doc = XMLUtil.parseXML(fi, file.getAbsolutePath());
					if (doc != null){
						Element	elem = (Element) doc.getElementsByTagName("Verifier").item(0);
						String verId = elem.getAttribute("id");
						Element tasksElem = XMLUtil.getFirstElementByTagName(elem, "Tasks");
						if (tasksElem != null){
							List list = XMLUtil.getChildsElementsByTagName(tasksElem, "xpoTask");
							if (list != null){
								for (int i=0;i<list.size();i++){
									Element e = (Element)list.get(i);
									XpoTask task = (XpoTask)Configurator.createInstance(e);
									if (task != null){
										task.setConfiguration(e);
										if (includeSet == null || includeSet.isEmpty() || includeSet.contains(task.getType())){
											if (task.getId() == null || task.getId().length() == 0){
												task.setId(String.valueOf(i));
											}
											task.setId(verId+"@"+task.getId());
											tasks.add(task);
										}
									}
								}

							}
						}
					}

				}
		}
		catch(Throwable e){
			log.error("Failed to get verifier from file " + file,e);
		}
		finally{
			if (fi != null){
				try{
					fi.close();
				}
				catch(Exception e){
					
				}
			}
		}
		return tasks;
	}
	
	/**
	 * Reads the verifier from its file on each call; blank ids give null.
	 */
	public XpoTask getTask(String verifierId, String taskId){
		if (verifierId == null || verifierId.length() == 0 || taskId == null || taskId.length() == 0){
			return null;
		}
		
		Verifier ver = getVerfierFromId(verifierId);
		if (ver != null)
			return ver.getTask(taskId);
		else
			return null;
	}
		
	public boolean registerVerifier(Verifier verifier){
		return registerVerifier(verifier, true);
	}
	
	/**
	 * Returns true when the caller may run. That is the case when nothing else runs under the id,
	 * when the same object is already registered, or when the running one started longer ago than
	 * monitor.regiterKill ms (default 3600000, one hour); in that last case the old run is
	 * unregistered and disposed to make room. Otherwise it returns false and, with doWait, queues
	 * the caller to be told when the running one ends.
	 */
	public boolean registerVerifier(Verifier verifier,boolean doWait){
		if (verifier == null)
			return true;
		
		synchronized(registeredVerifiers){
			if (isRegistered(verifier.getId())){
				Verifier regVer = (Verifier)registeredVerifiers.get(verifier.getId());
				if (regVer == verifier)
					return true;
				
				long regiterTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.regiterKill",3600000);
				ZalmeRioSystemProcessInfo info = regVer.getProcessInfo();
				if (info != null && regiterTimeout > 0 && (System.currentTimeMillis()-info.getStartTime() > regiterTimeout)){
					unRegisterVerifier(regVer.getId(), null);
					regVer.dispose();
					registeredVerifiers.put(verifier.getId(), verifier);
					log.error("stop old verifier after " + regiterTimeout + " millisconds for verifier " + regVer.getName());
					return true;
				}

				if (doWait){
					LinkedList waitingList = (LinkedList)waitingVerifiers.get(regVer.getId());
					if (waitingList == null){
						waitingList = new LinkedList();
						waitingVerifiers.put(regVer.getId(), waitingList);
					}
					waitingList.add(verifier);
				}
				
				return false;
			}
			else{
				registeredVerifiers.put(verifier.getId(), verifier);
			}
		}
		return true;
	}
	
	/**
	 * Ends a run: removes the id and calls verifierFinished on each queued instance with the given
	 * result, which is null when a stale run was replaced. Returns the removed verifier or null.
	 */
	public Verifier unRegisterVerifier(String verifierId,VerifierResult result ){
		
		Verifier verifier = null;
		synchronized(registeredVerifiers){
			verifier = (Verifier)registeredVerifiers.remove(verifierId);
			LinkedList waitingList = (LinkedList)waitingVerifiers.remove(verifierId);
			if (waitingList != null){
				for (int i=0;i<waitingList.size();i++){
					Verifier v = (Verifier)waitingList.get(i);
					v.verifierFinished(result);
				}
			}
		}

		return verifier;
	}
	
	public boolean isRegistered(String verifierId){
		
		synchronized(registeredVerifiers){
			return registeredVerifiers.containsKey(verifierId);
		}
	}
	
	
	/**
	 * Refreshes the writer flag, then on the cluster master replays each Verifier activity saved
	 * by add or remove. A verifier still on disk is rescheduled, a missing one gets its schedule
	 * cleared, and the activity is removed.
	 */
	public void checkForChanged(){
		monitorWriterEnabled =  Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("monitor.writer.enabled",false);

		if (Configuration.getInstance().isCluster() && Configuration.getInstance().isMaster()) {
			String[] clusterActivities = ClusterUtil.getClusterActivities("Verifier");
			if (clusterActivities != null && clusterActivities.length > 0) {
				String verifierId = null;
				for (int i = 0; i < clusterActivities.length; i++) {
					verifierId = clusterActivities[i];
					Verifier verifier = getVerfierFromId(verifierId);
					if (verifier != null) {
						updateVerifierScheduler(verifier);
					} else {
						updateVerifierScheduler(verifierId, new ArrayList());
					}
					ClusterUtil.removeClusterActivity("Verifier", verifierId);
				}
			}

		}
	}
	
	/**
	 * Keeps the ${zalmerio.root.path} placeholder unresolved; this form is what
	 * addMonitorWriterLog stores as a log directory, while getRealMonitorsLogsRootPath resolves it
	 * for file access.
	 */
	public String getMonitorsLogsRootPath(){
		String rootDir = Configuration.getInstance().getPropertiesManager().getProperty("monitor.writer.default.logsPath","${zalmerio.root.path}platform/monitors/");
		if (rootDir == null || rootDir.length() == 0){
			rootDir = VERIFIERS_TEMP_DIR;
		}
		if (!rootDir.endsWith("/")) {
			rootDir += "/";
		}
		return rootDir;
	}

	/**
	 * Resolves environment variables. An empty value falls back to the temp dir, and a trailing
	 * slash is ensured so that ids can be appended.
	 */
	public String getRealMonitorsLogsRootPath(){
		String rootDir = Configuration.getInstance().getPropertiesManager().getProperty("monitor.writer.default.logsPath","${zalmerio.root.path}platform/monitors/");
		rootDir = ZalmerioUtil.replaceWithEnvVariables(rootDir);
		if (rootDir == null || rootDir.length() == 0){
			rootDir = VERIFIERS_TEMP_DIR;
		}
		if (!rootDir.endsWith("/")) {
			rootDir += "/";
		}
		return rootDir;
	}

	/**
	 * Same resolution and fallback as the log root, using the result path property.
	 */
	public String getMonitorsResultsRootPath(){
		String rootDir = Configuration.getInstance().getPropertiesManager().getProperty("monitor.writer.default.resultPath","${zalmerio.root.path}platform/monitors/");
		rootDir = ZalmerioUtil.replaceWithEnvVariables(rootDir);
		if (rootDir == null || rootDir.length() == 0){
			rootDir = VERIFIERS_TEMP_DIR;
		}
		if (!rootDir.endsWith("/")) {
			rootDir += "/";
		}
		return rootDir;
	}

	/**
	 * Same resolution and fallback, using the data path property whose default is under
	 * data/monitors/.
	 */
	public String getMonitorsDataRootPath(){
		String rootDir = Configuration.getInstance().getPropertiesManager().getProperty(
				"monitor.writer.default.dataPath","${zalmerio.root.path}data/monitors/");
		rootDir = ZalmerioUtil.replaceWithEnvVariables(rootDir);
		if (rootDir == null || rootDir.length() == 0){
			rootDir = VERIFIERS_TEMP_DIR;
		}
		if (!rootDir.endsWith("/")) {
			rootDir += "/";
		}
		return rootDir;
	}
	
	public boolean isMonitorWriterEnabled(){
		return monitorWriterEnabled;
	}
	
	public void setMonitorWriterEnabled(boolean monitorWriterEnabled){
		this.monitorWriterEnabled = monitorWriterEnabled;
	}
	
	
    /**
     * Collects each verifier's cache search request. With the global cache property off the list
     * is empty, and on an error the requests gathered so far are kept.
     */
    public List<SearchDataRequest> getAllCacheSearchMonitorsRequest(){
    	ArrayList<SearchDataRequest> result = new ArrayList<SearchDataRequest>();
    	if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitorsSearch.globalCache.enabled", true)){
    		return result;
    	}
    	
    	try{
    		Verifier[] monitors = getAllVerifiers();
    		if (monitors != null){
    			for (Verifier monitor : monitors) {
    				SearchDataRequest searchDataRequest = monitor.getCacheSearchDataRequest();
    				if (searchDataRequest != null){
    					result.add(searchDataRequest);
    				}
    			}
    		}
    	}
    	catch(Exception e){
    		log.error("Failed to create cache for saved searches ",e);
    	}

    	return result;
    }
    
    public long getLastVerifierModified(){
    	return lastVerifierModified;
    }

	/**
	 * Returns only direct children of the root that are search monitors, that is, those no group
	 * lists, filtered by edit or view rights when a context is given.
	 */
	public Collection<Verifier> getAllSearchVerifiersWithoutParent(UserContext userContext, boolean onlyEditable) {
		Collection<Verifier> verifiers = new ArrayList<Verifier>();
		
		VerifierGraph verifierGraph = getVerifierGraph();
		VerifierNode root = verifierGraph == null ? null   : verifierGraph.root;
		if (root != null && root.childs != null) {
			ArrayList childs = root.childs;
			for (Object o : childs) {
				if (! (o instanceof VerifierNode)) {
					continue;
				}
				VerifierNode n = (VerifierNode) o;
				Verifier verifier = n.verifier;
				if (!(verifier instanceof SearchVerifier)) {
					continue;
				}
				if (userContext == null) {
					verifiers.add(verifier);
				} else {
					String verifierId = verifier.getId();
					if (onlyEditable) {
						if (userContext.isVerifierEditable(verifierId)) {
							verifiers.add(verifier);
						}
					} else if (userContext.isVerifierVisible(verifierId)) {
						verifiers.add(verifier);
					}
				}
			}
		}
		return verifiers;
	}
	
	/**
	 * Cached analytics decision for one verifier, stored in verifierStateMap.
	 */
	class State{
		protected boolean includeInAnalytics;

		public State(boolean includeInAnalytics) {
			super();
			this.includeInAnalytics = includeInAnalytics;
		}

		public boolean isIncludeInAnalytics() {
			return includeInAnalytics;
		}

		public void setIncludeInAnalytics(boolean includeInAnalytics) {
			this.includeInAnalytics = includeInAnalytics;
		}
		
	}
	
	/**
	 * Builds one risk-weighted filter collection per eligible search monitor for the given log.
	 * Returns null when the last count exceeded the limit, when there are no verifiers or loading
	 * fails, or when this call's count exceeds maxTotalAmountOfMonitorFilterAllowed (default
	 * 10000). That last case blocks later calls until a graph rebuild resets the counter.
	 */
	public FilterCollection[] getSeverityFilterCollections(UserContext userContext, String logId,RecordMask recordMask, int minRisk){
		
		if (isMonitorAmountOverflowReached()){
			return null;
		}
		Verifier[] verifiersWithoutParent = null;
		try {
			verifiersWithoutParent = getAllVerifiers();
		} catch (IOException e) {
			return null;
		}
		
		if(ArrayUtils.isEmpty(verifiersWithoutParent)) {
			return null;
		}

		List<FilterCollection> filterCollectionsList = new ArrayList<FilterCollection>();
		
		String searchQuery=null;
		SearchQueryParseResponse response=null;
		String currentSearchQuery=null;
		HashMap sourcesToQueries = null;
		String allQuery = null;
		boolean found = false;
		
		FilterCollection fc = null;
		QueryFilter queryFilter = null;
		boolean useCache = useStateCache();

		int totalFilterCounter = 0;
		
		for (Verifier verifier : verifiersWithoutParent) {
			// Risk test: with minRisk 3, risk 3 passes (>=); with minRisk 0, the risk must be
			// above 0, so risk 0 is left out.
			if ((verifier instanceof SearchVerifier) 
					&& (minRisk > 0 || verifier.getRisk() > minRisk)
					&& (minRisk <= 0 || verifier.getRisk() >= minRisk)
					&& verifier.isIncludeInAnalytics()){
				SearchVerifier searchVerifier = (SearchVerifier)verifier;
				if (searchVerifier.schedOp == null || !searchVerifier.schedOp.isActive()) {
					continue;
				}
				State state = null;
				// A cached false skips the monitor without parsing, while a cached true still goes
				// through parsing.
				if (verifierStateMap != null && useCache){
					state = verifierStateMap.get(verifier.getId());
					if (state != null && !state.includeInAnalytics){
						continue;
					}
				}
				SearchDataRequest searchDataRequest = searchVerifier.createSearchDataRequest(userContext);
				searchQuery = searchDataRequest.getQuery();
				if (StringUtils.isEmpty(searchQuery)){
					if (useCache) {
						addVerifierToStateMap(verifier, false);
					}
					continue;
				}

				response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
				
				currentSearchQuery=null;
				boolean isComplexQuery = false;
				// Every successfully parsed query is counted, including ones later skipped as
				// complex, and that count drives the overflow limit.
				if (response != null && (response.getErrorMessage()==null || response.getErrorMessage().length()==0)){
					totalFilterCounter++;
					found = false;
					ComputationComplexQuery firstNonViewQuery = response.getComplexQuery().getFirstNonViewQuery();
					// A complex query with a non-view computation is skipped and remembered as
					// excluded, unless includeBaseQueryFromComplex is on.
					if(firstNonViewQuery != null && !firstNonViewQuery.isViewChangesOnly() ) {
						isComplexQuery = true;
						if(! includeBaseQueryFromComplex()) {
							//we skip this query because it is complex.
							if (useCache) {
								addVerifierToStateMap(verifier, false);
							}
							continue;
						}
					}
					sourcesToQueries = response.getSourcesToQueries();
					allQuery = response.getAllQuery();
					// Without per-source or all-sources queries, the base search string is used,
					// or the raw query when the parse has none. Otherwise the query for logId
					// wins, with allQuery as the fallback.
					if ((sourcesToQueries == null) && (allQuery == null)) {
						DataSearchQuery dataSearchQuery = response.getComplexQuery().getSearchQuery();
						if (dataSearchQuery != null) {
							currentSearchQuery = dataSearchQuery.getSearchString();
						} else {
							currentSearchQuery = searchQuery;
						}
					} else {
						if (sourcesToQueries != null){
							if (sourcesToQueries.size() > 0){
								currentSearchQuery = (String)sourcesToQueries.get(logId);
								if (currentSearchQuery != null && currentSearchQuery.length() > 0){
									found = true;
								}
							}
						}
						if (!found && allQuery != null && allQuery.length() > 0){
							currentSearchQuery = allQuery;
						}
					}
				}
				else{
					// A parse error is cached as excluded, while a null response is not cached and
					// is tried again next time.
					if (response != null){
						if (useCache) {
							addVerifierToStateMap(verifier, false);
						}
					}
				}
				if (currentSearchQuery ==  null || currentSearchQuery.length() == 0) {
					continue;
				}
				// A complex query whose base part is only * is excluded and remembered as such.
				if(isComplexQuery && currentSearchQuery.equals("*")) {
					if (useCache) {
						addVerifierToStateMap(verifier, false);
					}
					continue;
				}
				
				// This is the first time the verifier has qualified since the last rebuild, so it
				// is remembered as included.
				if (state == null && useCache){
					addVerifierToStateMap(verifier, true);
				}

				fc = new FilterCollection();
				// The id is XPLG_MONITOR_<verifierId>, and the weight comes from getRisk; risk 3
				// gives 4 with the default table.
				fc.setId(XPLG_MONITOR_PREFIX + verifier.getId());
				fc.setName(verifier.getName());
				FilterComputationDefUnit defUnit = null;
				
				defUnit = new FilterComputationDefUnit();
				String type = "risk";
				defUnit.setType(type);
				defUnit.setWeight(getRisk(verifier.getRisk()));
				HashMap<String,FilterComputationDefUnit> defUnitsMap = new HashMap<String,FilterComputationDefUnit>();
				defUnitsMap.put(type, defUnit);
				fc.setDefUnits(defUnitsMap);

				queryFilter = new QueryFilter(currentSearchQuery,recordMask);
				fc.addFilter(queryFilter);
				
				filterCollectionsList.add(fc);
			}
		}
		
		// When the stored counter is still the reset value -1 and differs from this count, the
		// error line is written; the count then replaces the stored one.
		if (totalFilterCounter != totalMonitorsUsedInAnalyticsCounter) {
			if (totalMonitorsUsedInAnalyticsCounter == -1) {
				log.error("total amount of monitors for analytics exceeded the max allowed value, from this point monitor analytics will be disabled");
			}
			
			totalMonitorsUsedInAnalyticsCounter = totalFilterCounter;
		}
		
		if (totalFilterCounter > maxTotalAmountOfMonitorFilterAllowed()) {
			return null;
		}
		
		return filterCollectionsList.toArray(new FilterCollection[0]);
		
	}


	private State addVerifierToStateMap(Verifier verifier, boolean includeInAnalytics) {
		return  verifierStateMap.put(verifier.getId(),new State(includeInAnalytics));
	}


	/**
	 * Risks beyond the table, such as 6 with the six default entries, are returned unchanged.
	 */
	private int getRisk(int risk) {
		if (risksToAnalyticsSeverity != null && risksToAnalyticsSeverity.length > risk){
			return risksToAnalyticsSeverity[risk];
		}
		return risk;
	}


	/**
	 * Uses the count stored by the previous getSeverityFilterCollections call, so -1 after a
	 * rebuild never counts as overflow.
	 */
	public boolean isMonitorAmountOverflowReached() {
		return totalMonitorsUsedInAnalyticsCounter > maxTotalAmountOfMonitorFilterAllowed();
	}
	
	public static boolean monitorUseInAnalyticsDefaultValue() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("computation.useMonitorInAnalytics.defaultMonitorValue",true);
	}
	
	public static boolean useStateCache() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("computation.useMonitorInAnalytics.useStateCache",true);
	}

	public static boolean includeBaseQueryFromComplex() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("computation.useMonitorInAnalytics.includeBaseQueryFromComplex",false);
	}

	/**
	 * These limits are read from properties on every call, so changes apply without a restart of
	 * this manager.
	 */
	public static int maxAmountOfMonitorFilterPerLog() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("computation.useMonitorInAnalytics.maxAmountOfMonitorFilterPerLog",20);
	}

	public static int maxTotalAmountOfMonitorFilterAllowed() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("computation.useMonitorInAnalytics.maxTotalAmountOfMonitorFilterAllowed",10000);
	}

}
