/*
 * Schedules and runs search-engine indexing of the logs listed by SearchEngineManager, either as a
 * global pass or as an incremental (delta) pass chosen by the task's XML configuration. The
 * scheduled path, execute, does no indexing itself; it hands a queue job to the jobs manager.
 * executeSingleThreaded and createThreadsUtilization index directly and share one selection rule:
 * indexing must be allowed, the log must not already be in progress, and with useIfIndex it must
 * already be indexed. Both then keep only logs on the hosts this machine runs for.
 * setConfiguration sets incrementalIndexing and useIfIndex, which both paths read, and
 * createThreadsUtilization fills threadsUtilization, which executeMultiThreadedLogsIndexing runs
 * and then clears.
 */
package zalmerio.eye.automation.tasks.indexing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexerRunner;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingMultiJobBuilder;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.eye.util.resource.ThreadsResourceLimitation;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * When executed, this task will query all log profiles and index all logs.
 */
public class SearchEngineIndexingTask extends XpoTask {

	static Logger log = Logger.getLogger(SearchEngineIndexingTask.class);
	
	/** Is incremental rebuild */
	public static final String IS_INCREMENTAL_ATT = "isIncremental";
	
	/** Use if index */
	public static final String USE_IF_INDEX_ATT = "useIfIndex";
	
		
	/**
	 * Key used with ResourceManager for three things: the runner-node check, the set of hosts this
	 * machine serves, and the thread limitation.
	 */
	protected final String RESOURCE_MANAGER_KEY = "THREADS*;*indexer";

	protected static long counter = 0;

	/** Is it incremental indexing */
	protected boolean incrementalIndexing;

	/** Should index only logs that are already indexed */
	protected boolean useIfIndex = false;

	/** Lock */
	protected final static Object Lock = new Object();

	/** Is optimization allowed at indexing (Global) */
	protected boolean optimizeDuringGlobalIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringGlobalIndexing",true);
	
	/** Is optimization allowed at indexing (Delta) */
	protected boolean optimizeDuringDeltaIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringDeltaIndexing",true);
	
	/** Minimum docs to perform optimization (per index) */
	protected int minDocsToForceOptimizationDuringGlobalIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minDocsToForceOptimizationDuringGlobalIndexing",-1);
	
	/** Minimum docs to perform optimization (per index) */
	protected int minDocsToForceOptimizationDuringDeltaIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minDocsToForceOptimizationDuringDeltaIndexing",-1);
	
	/** Should reindex by global indexing */
	protected boolean reindexByGlobalIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.reindexByGlobalIndexing",false);
	
	/** If true and indexing is incremental => check also size of data to index */
	protected boolean checkSizeToIndex = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.task.checkSizeToIndex",true);
	
	/** Threads utilization */
	protected ThreadsUtilization threadsUtilization;
	
	/** Whether indexing runs multi-threaded */
	protected boolean multiThreaded;
	
	/**
	 * Returns false unless index.task.enabled is true. In agent mode the answer comes from
	 * isAgentMode. Otherwise the master runs the task, and so does any machine that
	 * ResourceManager reports as a runner node for RESOURCE_MANAGER_KEY.
	 */
	@Override
	public boolean shouldBeExecuted() {
		boolean enabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.task.enabled", false);

		if (enabled){

			if (Configuration.getInstance().isAgentMode()){
				return isAgentMode();
			}

			boolean isMaster =  Configuration.getInstance().isMaster();

			return isMaster || ResourceManager.getInstance().isRunnerNode(Configuration.getMachineNameUid(),RESOURCE_MANAGER_KEY);
		}else{
			return false;
		}
		
		
	}
	
	/**
	 * Stops early when the task is disabled or the license check fails; otherwise the work runs
	 * inside the queued job that executeJobs adds.
	 */
	@Override
	public void execute() {
		
		
		if (isDisabled()){
			return;
		}

		//check license here true/false
		if (!shouldBeExecutedByLicense()){
			return;
		}
		
		executeJobs();
		
		
	}
	
	
	/**
	 * Create a job builder and add its queue job to the jobs manager
	 */
	protected void executeJobs(){
		
		// The same string selects the builder's indexing type and names the group in the error
		// log.
		String type = incrementalIndexing? "delta" : "global";
		
		// Any failure while building or adding the job is caught and logged, so execute returns
		// normally.
		try{
			
			ZalmeRioIndexingMultiJobBuilder builder = new ZalmeRioIndexingMultiJobBuilder();
			builder.setUseIfIndex(useIfIndex);
			builder.setIndexingType(type);
			
			ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
			
		}catch(Exception e){
			log.error("Failed to add indexing job for group "+type);
		}
		
	}
	
	/**
	 * Execute but single threaded
	 */
	public void executeSingleThreaded() {

		// The single-threaded path checks the SearchEngine component license on its own and does
		// not use shouldBeExecutedByLicense.
		boolean indexingEnabled = SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid("SearchEngine");
		
		if (!indexingEnabled) {
			return;
		}

		// Lock is static, so at most one single-threaded pass runs at a time across all instances
		// of this task.
		synchronized (Lock) {
			
		
			// Declared outside the loop so the catch below can name the log being handled; an
			// exception there ends the whole pass, not just that log.
			String logId = "";
			
			IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			
			try {
				
				SiteManagment mgmt = SiteManagment.getInstance();
				HashMap<String, String> logs = null;
				
				
				logs = SearchEngineManager.getInstance().getLogs();
				
				String machineNameUid = Configuration.getMachineNameUid();
				// A null set means no host restriction; the cache lookup is then skipped and every
				// selected log is handled.
				HashSet<String> hostsSet = ResourceManager.getInstance().getRunnerHostsSet(machineNameUid, RESOURCE_MANAGER_KEY);
				
				HostsManager hostsManager = HostsManager.getInstance();
				
				for(Iterator it=logs.values().iterator();it.hasNext();){
					logId = (String)it.next();

					if (indexer.isIndexedAllowed(new IndexedObject(logId))){

						IndexInformation info = indexer.getIndexInformation(new IndexedObject(logId));
						
						// Example: with useIfIndex false, any log not in progress is taken; with
						// useIfIndex true, a log that was never indexed is skipped.
						boolean shouldBeIndexed = !info.isInProgress()&& (!useIfIndex || info.isIndexed());

						if (shouldBeIndexed){

							HostInfo hostInfo = hostsSet == null ? null : hostsManager.getLogsHostFromCache(logId);
							// A log whose host is not in the cache is still indexed even when a
							// host set exists.
							if (hostsSet==null || hostInfo==null || hostsSet.contains(hostInfo.getHost())){
								
								LinearBrowsingManager lbm = null;
								boolean setIndexingRequestOk = false;
								try {
									lbm = mgmt.getLogBrowserManager(logId);
									if (lbm!=null) {
										
										// The log's linear data source is refreshed before the
										// request is built from lbm.
										lbm.getLinearDataBuilder().getLinearDataSource().update();
										
										IndexingRequest indReq = new LogIndexingRequest(lbm,false);
										
										// If the adapter rejects the request, nothing is indexed
										// for this log.
										setIndexingRequestOk = indexer.setIndexingRequest(indReq);
										
										if (setIndexingRequestOk){
											
											if (incrementalIndexing) {
												
												IndexStatus indexStatus = indexer.getIndexStatus(new IndexedObject(lbm));
												
												// A delta pass goes ahead when the status is
												// NEED_TO_INDEX or AUTO_INDEX, when there is data
												// left to index, or when checkSizeToIndex is off.
												// Example: some other status, zero size and
												// checkSizeToIndex true means the log is skipped. A
												// null status always skips.
												if (indexStatus!=null && (indexStatus.getStatus()==IndexStatus.NEED_TO_INDEX || indexStatus.getStatus()==IndexStatus.AUTO_INDEX || indexStatus.getSizeToIndex()>0 || !checkSizeToIndex)){
													
													// The request is set a second time before
													// optimization is chosen; a false result skips the
													// log.
													setIndexingRequestOk = indexer.setIndexingRequest(indReq);
													
													if (setIndexingRequestOk){
															((LogIndexingRequest)indReq).setDoOptimization(optimizeDuringDeltaIndexing);
													}else{
														// continue still passes through the finally block,
														// so lbm is disposed.
														continue;
													}
													
												}else{
													//up to date, no need to index
													continue;
												}
												
											} else {
												((LogIndexingRequest)indReq).setDoOptimization(optimizeDuringGlobalIndexing);
											}
											
											log.debug("start indexing log "+lbm.getName()+" at "+new Date()+"("+(System.currentTimeMillis())+")" );
											// Runs the request most recently set on the adapter.
											indexer.index();
											log.debug("finished indexing log "+lbm.getName()+" at "+new Date()+"("+(System.currentTimeMillis())+")");
										}
										
									}
								} finally {
									// Disposes the browser manager on every path out of the try,
									// including continue and exceptions.
									if (lbm != null) {
										lbm.dispose();
									}
								}
								
								
							}
							
						}//end is indexed
					}//end index allowed

				}//end for	
			}catch(Exception e){
				log.error("Failed to execute indexing for log "+logId,e);
			}
		}
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		String incr = elem.getAttribute(IS_INCREMENTAL_ATT);
		// Only a case-insensitive "true" enables incremental mode; any other value leaves it
		// false.
		incrementalIndexing = (incr != null && incr.equalsIgnoreCase("true")) ? true : false;
		
		//only if incremental then can use index if
		if (incrementalIndexing){
			// useIfIndex applies only to delta passes; a global task always resets it to false.
			useIfIndex = XMLUtil.getAttribute(elem,USE_IF_INDEX_ATT,false);
		}else{
			useIfIndex = false;
		}
		
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Writes the runtime class name, so a subclass records its own class.
		elem.setAttribute("classKey", this.getClass().getName());
		// A global task writes neither attribute, and setConfiguration reads that back as
		// non-incremental with useIfIndex false.
		if (incrementalIndexing) {
			elem.setAttribute(IS_INCREMENTAL_ATT, "true");
			elem.setAttribute(USE_IF_INDEX_ATT, String.valueOf(useIfIndex));
		}
		return elem;
	}

	protected ThreadsResourceLimitation getThreadsResourceLimitation(){
		ResourceManager resourceMgr = ResourceManager.getInstance();
		String key = RESOURCE_MANAGER_KEY;
		return (ThreadsResourceLimitation)resourceMgr.getResourceLimitation(key, true);
	}
	
	/**
	 * Builds the queue and runs it; a null result (a CPU limit is set) runs nothing. Any Throwable
	 * is logged, and the finally block clears threadsUtilization so the next call builds a fresh
	 * one.
	 */
	protected void executeMultiThreadedLogsIndexing() {

		try { 

			
			createThreadsUtilization();
			
			if (threadsUtilization != null) {
				threadsUtilization.run();
			}
			
		} catch (Throwable t) {
			log.error("Failed to execute multi threaded indexing", t);
		}finally{
			//reset so it will be created each time
			threadsUtilization = null;
		}
	}
	
	/**
	 * Build the threads utilization over the indexing queue, or null if a CPU limit is configured
	 */
	protected ThreadsUtilization createThreadsUtilization(){
		
		// Reads cpuLimit first and falls back to linearRecords.cpuLimit. Example: cpuLimit unset
		// (-1) and linearRecords.cpuLimit 0.5 gives 0.5, so the method returns null.
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
		
		if (cpuLimit == -1){
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		
		if (cpuLimit != -1){
			return null;
		}else{
			
			HashMap<String, String> logs = SearchEngineManager.getInstance().getLogs();
			
			List<String> list = new LinkedList<String>();
			
			IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			
			// Uses the same selection rule as executeSingleThreaded.
			for(Iterator it=logs.values().iterator();it.hasNext();){
				String logId = (String)it.next();

				if (indexer.isIndexedAllowed(new IndexedObject(logId))){

					IndexInformation info = indexer.getIndexInformation(new IndexedObject(logId));
					
					boolean shouldBeIndexed = !info.isInProgress()&& (!useIfIndex || info.isIndexed());

					if (shouldBeIndexed){
						list.add(logId);
					}
				}
			}
			
			String[] logIds = list.toArray(new String[list.size()]);
			
			// Groups the selected log ids by host; the thread ceiling for "indexer" is worked out
			// from that grouping.
			HashMap<String, HostInfo> hosts = HostsManager.getInstance().getLogsByHosts(logIds);
			final int numThreads = ThreadsUtilization.getMaxNumberOfThreads(hosts,"indexer",true);

			OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
			
			Iterator it = hosts.entrySet().iterator();
			
			int numberOfLogs= 0;
			
			HashSet<String> lbmIds = new HashSet<String>();
			
			String machineNameUid = Configuration.getMachineNameUid();
			HashSet<String> hostsSet = ResourceManager.getInstance().getRunnerHostsSet(machineNameUid, RESOURCE_MANAGER_KEY);
			while (it.hasNext()) {
				Map.Entry<String, HostInfo> entry = (Map.Entry<String, HostInfo>) it.next();
				
				String hostId = entry.getKey();
				
				// Hosts outside this machine's runner set are skipped; a null set keeps every
				// host.
				if (hostsSet==null || hostsSet.contains(hostId)){

					HostInfo host = entry.getValue();

					ArrayList<String> logsList = host.getLogIds();
					for (int i=0; i<logsList.size(); i++) {

						String lbmId = logsList.get(i);

						if (!lbmIds.contains(lbmId)) {

							try {
								// The count is raised before the delta check. Example: 5 logs, 3
								// of them up to date, gives numberOfLogs 5 but only 2 runners
								// queued.
								numberOfLogs++;
								
								LogIndexerRunner indexerRunner = new LogIndexerRunner();

								LogIndexingRequest indReq =new LogIndexingRequest(lbmId,false);

								if (incrementalIndexing) {
									IndexStatus indexStatus = indexer.getIndexStatus(new IndexedObject(lbmId));

									// Same delta condition as in executeSingleThreaded, but
									// checked by log id without building a browser manager.
									if(indexStatus!=null && (indexStatus.getStatus()==IndexStatus.NEED_TO_INDEX || indexStatus.getStatus()==IndexStatus.AUTO_INDEX || indexStatus.getSizeToIndex()>0 || !checkSizeToIndex)){
										indReq.setDoOptimization(optimizeDuringDeltaIndexing);
										
										indReq.setInitiator("Delta indexing");
										// Only delta requests are told not to wait when the log is
										// already being indexed.
										indReq.setWaitIfIndexing(false);
									}else{
										//up to date, no need to index
										continue;
									}

								} else {
									indReq.setDoOptimization(optimizeDuringGlobalIndexing);
									indReq.setInitiator("Global indexing");
								}

								indexerRunner.setRequest(indReq);
								// Each runner is queued under its host id, so the queue groups the
								// work by host.
								q.push(indexerRunner, hostId);

							} catch (Exception e) {
								// A failure for one log is logged and the loop moves on to the
								// next log.
								log.error("Failed to get log module member for "+lbmId, e);
							}
						}
					}//end for logs
				}
			}//end hosts
			
			// The thread count is the smaller of the ceiling and the log count. Example: a ceiling
			// of 4 with 2 logs gives 2 threads.
			threadsUtilization = new ThreadsUtilization("indexer",Math.min(numThreads, numberOfLogs),q);
			// Passes the task's status on to the threads utilization.
			threadsUtilization.setJobStatus(status);
			return threadsUtilization;
		}
	}
	
	public boolean isUseIfIndex() {
		return useIfIndex;
	}

	public void setUseIfIndex(boolean useIfIndex) {
		this.useIfIndex = useIfIndex;
	}

	public boolean isMultiThreaded() {
		return multiThreaded;
	}

	public void setMultiThreaded(boolean multiThreaded) {
		this.multiThreaded = multiThreaded;
	}
	
	
	
}
