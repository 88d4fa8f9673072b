/*
 * Runs this process's job pipeline, in which jobs enter initialize queues, management units
 * consume those queues, and registered working units read the management units' output queues. A
 * lazily created singleton builds the pipeline in init and then wires and starts it in start. In
 * multi-processor mode it also creates one communication service that links this node with a
 * master node, and the master saves its connection string to a properties file that other nodes
 * read. A background checker thread drops working units that fail validation and asks the
 * management units to run maintenance. gracefullClose stops intake and waits up to a timeout for
 * outstanding jobs before disposing everything.
 */
package zalmerio.eye.jobs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.jobs.core.ZalmeRioJobInitiliazeQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.managment.ZalmeRioJobManagmentUnit;
import zalmerio.eye.jobs.managment.statistics.ZalmeRioJobStatisticsManager;
import zalmerio.eye.jobs.workers.ZalmeRioJobExecutersUnit;
import zalmerio.eye.jobs.workers.ZalmeRioJobWorkers;
import zalmerio.eye.jobs.workers.ZalmeRioJobWorkingUnit;
import zalmerio.eye.jobs.workers.com.ZalmeRioJobCommunicationService;
import zalmerio.eye.jobs.workers.com.client.ZalmeRioJobClientWorkingUnit;
import zalmerio.eye.jobs.workers.com.client.ZalmeRioJobUIClientWorkingUnit;
import zalmerio.eye.jobs.workers.com.server.impl.ZalmeRioJobWorkerServer;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmeRioJobsManager  {
	protected static Logger log = Logger.getLogger(ZalmeRioJobsManager.class); 
	/**
	 * Properties file holding the key "masterConn"; start writes it on the master node, and
	 * loadMasterConn reads it on other nodes.
	 */
	public static final File MASTER_CLUSTER_PROP = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/masterInfo.prop").getAbsoluteFile();

	protected boolean multiProcessors = Configuration.getInstance().isDynamicAllocation();
	/**
	 * Sleep in milliseconds between checker thread passes; defaults to 10000.
	 */
	protected long checkForChangeTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.manager.checkForChangeTime", 10000);
	/**
	 * init overwrites this with true, so the collection queue and its management unit are always
	 * built.
	 */
	protected boolean seperateQueues = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.manager.seperateQueue", true);
	protected boolean masterOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.manager.masterOnly", false);
	/**
	 * Singleton slot; getInstance fills it even when init fails, and reInit or reinit clears it.
	 */
	private static ZalmeRioJobsManager current = null; 
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	
	/**
	 * Default intake queue for jobs that neither the collection nor the proxy routing in addJob
	 * picks up.
	 */
	protected ZalmeRioJobInitiliazeQueue initQueue = null;
	/**
	 * Intake queue for jobs whose type is "dataStoreCollection", feeding collectionManagmentUnit.
	 */
	protected ZalmeRioJobInitiliazeQueue collectionInitQueue = null;
	/**
	 * Created only on non-master nodes in multi-processor mode; addJob sends jobs without a worker
	 * id here, and the client unit consumes them.
	 */
	protected ZalmeRioJobInitiliazeQueue proxyInitQueue = null;
	
	protected ZalmeRioJobManagmentUnit managmentUnit = null;
	protected ZalmeRioJobManagmentUnit collectionManagmentUnit = null;
	
	protected ZalmeRioJobExecutersUnit executersUnit = null;
	protected ZalmeRioJobExecutersUnit collectionExecutersUnit = null;
	
	protected ZalmeRioJobWorkers workers = null;
	
	protected ZalmeRioJobCommunicationService commServerices [] = null;
	
	protected ZalmeRioJobsConfiguration config = null;
	
	protected JobsManagerCheckerThread checkerThread = null;
	
	/**
	 * Set true by gracefullClose; after that addJob, addWorker, updateStatisticsJob and
	 * changeMaster return without doing anything.
	 */
	protected boolean isClosed = false;
	
	protected String masterConn = null;
	
	
	protected long startedTime =-1;
	
	
	/**
	 * Double-checked locking: the finally publishes the instance even when init returns false or
	 * throws, so a failed or agent-mode manager is returned until reInit or reinit clears the
	 * slot.
	 */
	public static ZalmeRioJobsManager getInstance() {
		ZalmeRioJobsManager curr = current;
		if (curr == null) {
			synchronized (ZalmeRioJobsManager.class) {
				if (current == null) {
					ZalmeRioJobsManager jobsManager = new ZalmeRioJobsManager();
					try {
						if (jobsManager.init()) {
							jobsManager.start();
						}
					}finally{
						curr = current = jobsManager;
					}
				} else {
					curr = current;
				}
			}
		}
		return curr;
	}
	
	/**
	 * Builds the queues and units but starts nothing; returns false in agent mode or when any step
	 * throws, and getInstance then skips start. Each management unit gets its input queue before
	 * its own init, and initServices runs last because it relies on masterConn set by
	 * initMultiProcessing.
	 */
	protected boolean init() {
		if (Configuration.getInstance().isAgentMode()) {
			return false;
		}
		startedTime = System.currentTimeMillis();
		seperateQueues = true;
		isClosed = false;
		if (multiProcessors ) {
			initMultiProcessing();
		}
		
		managmentUnit = new ZalmeRioJobManagmentUnit("manage");
		// The master does no local execution when it is configured as master-only, or when the
		// masterOnly property is on and this node is not an allowed processor; start then
		// registers no local executers.
		if (multiProcessors && Configuration.getInstance().isMaster() && (Configuration.getInstance().isMasterOnly() || (masterOnly && !Configuration.getInstance().isAllowedProcessor(true)))) {
			executersUnit = null;
		}else {
			executersUnit = new ZalmeRioJobExecutersUnit();
			if (multiProcessors && Configuration.getInstance().isMaster()) {
				// On the master, local executers are switched to the workers queue mode when they
				// exist.
				executersUnit.setUseWorkersQueue(true);
			}
		}
		// Non-master nodes in multi-processor mode create a local workers management queue, and
		// the collection unit below gets the same setting.
		if (multiProcessors && !Configuration.getInstance().isMaster()) { //create worker local queue
			managmentUnit.setCreateWorkersManagmentQueue(true);
		}
		try {
			// Loads the jobs configuration singleton first; a failure here lands in the catch and
			// init returns false.
			ZalmeRioJobsConfiguration.getInstance();
			ZalmeRioJobInitiliazeQueue initQueue = new ZalmeRioJobInitiliazeQueue();
			initQueue.init();
			this.initQueue = initQueue;
			if (seperateQueues) {
				collectionInitQueue = new ZalmeRioJobInitiliazeQueue();
				collectionManagmentUnit = new ZalmeRioJobManagmentUnit("collection");
				if (multiProcessors && !Configuration.getInstance().isMaster()) { //create worker local queue
					collectionManagmentUnit.setCreateWorkersManagmentQueue(true);
				}
			}
			managmentUnit.setInputQueue(initQueue);
			managmentUnit.init();
			if (collectionManagmentUnit != null) { 
				collectionInitQueue.init();
				collectionManagmentUnit.setInputQueue(collectionInitQueue);
				collectionManagmentUnit.init();
			}
			workers = new ZalmeRioJobWorkers();
			initServices();
			return true;
		} catch (Throwable e) {
			log.error("Failed to init jobs manager", e);
		}
		return false;
	}
	
	public synchronized void masterChanged() {
		if (multiProcessors) {
			reinit();
		} else {
			changeMaster();
		}
	}
	protected void reinit() {
		synchronized (ZalmeRioJobsManager.class) {
			current = null;
		}
		dispose();
	}
	
	/**
	 * Replaces any previous proxy queue, then builds exactly one service in multi-processor mode:
	 * a worker server on the master, a client working unit on nodes allowed to be master or
	 * processor, and a UI client otherwise. Services are only initialised here; start or
	 * changeMaster starts them.
	 */
	protected void initServices() throws Exception {
		//init communication services

		ArrayList commList = new ArrayList();
		if (proxyInitQueue != null) {
			proxyInitQueue.dispose();
			proxyInitQueue = null;
		}
		if (multiProcessors ) {
			if (Configuration.getInstance().isMaster()) {
				ZalmeRioJobWorkerServer jobServer = new ZalmeRioJobWorkerServer();
				jobServer.setMasterConn(masterConn);
				commList.add(jobServer);
			} else {
				if (Configuration.getInstance().isAllowedMasterOrProcessor(true)) {
					if (proxyInitQueue != null) {
						proxyInitQueue.dispose();
					}
					proxyInitQueue = new ZalmeRioJobInitiliazeQueue(); 
					proxyInitQueue.init();
					ZalmeRioJobClientWorkingUnit clientUnit = new ZalmeRioJobClientWorkingUnit();
					clientUnit.setNewJobsInputQueue(proxyInitQueue);
					clientUnit.setMasterConn(masterConn);
					commList.add(clientUnit);
				} else {
					if (proxyInitQueue != null) {
						proxyInitQueue.dispose();
					}
					proxyInitQueue = new ZalmeRioJobInitiliazeQueue(); 
					proxyInitQueue.init();
					ZalmeRioJobUIClientWorkingUnit clientUnit = new ZalmeRioJobUIClientWorkingUnit();
					clientUnit.setNewJobsInputQueue(proxyInitQueue);
					clientUnit.setMasterConn(masterConn);
					commList.add(clientUnit);
				}
			}
		}
		
		// In single-process mode the array is empty, so the loops in start, dispose and
		// changeMaster do nothing.
		commServerices = (ZalmeRioJobCommunicationService [])commList.toArray(new ZalmeRioJobCommunicationService[commList.size()]);
		for (int i=0;i<commServerices.length;i++) {
			commServerices[i].init();
		}
	}
	/**
	 * On the master, reads jobs.manager.master.conn: an empty value falls back to the default base
	 * URL, otherwise each "[MASTER]" token is replaced by this node's address. Other nodes take
	 * the value from the master properties file and keep the old one when it is missing or empty.
	 * Errors are only logged.
	 */
	protected void initMultiProcessing() {
		try {
			if (Configuration.getInstance().isMaster()) {
				masterConn = Configuration.getInstance().getPropertiesManager().getProperty("jobs.manager.master.conn", "");
				if (masterConn.length() == 0) {
					masterConn = WebUtil.createDefaultBaseURL(true);
				} else {
					String host = "localhost";
					
				    try {
				    	InetAddress inetAddress = Configuration.getCurrentNodeAddress();
				    	if (inetAddress != null) {
				    		host = inetAddress.getHostAddress();
				    	} else {
				    		host = InetAddress.getLocalHost().getHostAddress();
				    	}
				    	
				    } catch (Exception e) {
				        // Any lookup failure falls back to "localhost", so the replacement below
				        // still runs.
				        host = "localhost";
				    }
				    if (host != null && host.length() > 0) {
				    	masterConn = ZalmerioUtil.replaceAll(masterConn, "[MASTER]", host);
				    }
				}
			} else {
				String conn = loadMasterConn();
				if (conn != null && conn.length() > 0 ) {
					masterConn = conn;
				}
			}
		} catch (Exception e) {
			log.error("Failed to initMultiProcessing ", e);
		}
	}

	/**
	 * Returns null when the file yields no properties or reading throws, and returns the current
	 * masterConn when the file lacks the key.
	 */
	protected String loadMasterConn() {
		try {
			Properties prop = ZalmerioUtil.getPropertiesFromFile(MASTER_CLUSTER_PROP);
			if (prop == null) {
				return null;
			}
			return prop.getProperty("masterConn", masterConn);
		} catch (Exception e) {
			log.error("Failed to read master cluster properties file " + MASTER_CLUSTER_PROP, e);
		}
		return null;
	}


	/**
	 * Management units start before addWorker wires their output queues into the executers, and
	 * services start after both. The master then saves its connection string, and the checker
	 * thread starts last. Any failure is logged, not thrown, and getInstance still returns the
	 * instance.
	 */
	protected void start() {
		try {
			
			if (managmentUnit != null) {
				managmentUnit.start();
			}
			if (executersUnit != null) {
				addWorker(executersUnit);
			}
			if (collectionManagmentUnit != null) {
				collectionManagmentUnit.start();
			}
			if (collectionExecutersUnit != null) {
				addWorker(collectionExecutersUnit);
			}
			if (commServerices != null) {
				for (int i=0;i<commServerices.length;i++) {
					commServerices[i].start();
				}
			}
			
			if (Configuration.getInstance().isMaster() &&  masterConn != null) { //save master connection String
				FileOutputStream out = null;
	        	try {
	        		// Creates the cluster configuration directory on first run so the file can be
	        		// opened.
	        		if (!MASTER_CLUSTER_PROP.getParentFile().exists()) {
	        			MASTER_CLUSTER_PROP.getParentFile().mkdirs();
	        		}
	        		out = new FileOutputStream(MASTER_CLUSTER_PROP);
	        		Properties prop = new Properties();
	        		prop.setProperty("masterConn", masterConn);
	        		prop.store(out, "Master Information");
	        	} catch (Exception e) {
	        		log.error("Failed to write master info "  + MASTER_CLUSTER_PROP, e);
	        	} finally {
	        		if (out != null) {
	        			try {out.close();} catch (Exception e){};
	        		}
	        	}
			}
			checkerThread = new JobsManagerCheckerThread("ZalmeRioJobManagerThread");
			checkerThread.start();
		} catch (Throwable e) {
			log.error("Failed to start jobs manager", e);
		}
	}
	
	/**
	 * Closes the intake queues first so no new jobs enter, then the services, the executers and
	 * the management units. Finally it stops the checker by flag and interrupt; the interrupt
	 * breaks its sleep so the loop ends at once. It does not set isClosed.
	 */
	public void dispose() {
		if (initQueue != null) {
			try {
				initQueue.dispose();
			} catch (Exception e) {
				log.error("Failed to dispose init queue", e);
			}
		}
		if (collectionInitQueue != null) {
			try {
				collectionInitQueue.dispose();
			} catch (Exception e) {
				log.error("Failed to dispose collection init queue", e);
			}
		}
		if (proxyInitQueue != null) {
			try {
				proxyInitQueue.dispose();
			} catch (Exception e) {
				log.error("Failed to dispose worker init queue", e);
			}
		}
		if (commServerices != null) {
			for (int i=0;i<commServerices.length;i++) {
				commServerices[i].dispose();
			}
		}
		if (executersUnit != null) {
			executersUnit.dispose();
		}
		
		if (managmentUnit != null) {
			managmentUnit.dispose();
		}
		if (collectionExecutersUnit != null) {
			collectionExecutersUnit.dispose();
		}
		if (collectionManagmentUnit != null) {
			collectionManagmentUnit.dispose();
		}
		if (checkerThread != null) {
			checkerThread.setCancel(true);
			checkerThread.interrupt();
		}
	}
	
	/**
	 * Routing: default queue, the collection queue for "dataStoreCollection", then the proxy queue
	 * for any job without a worker id, which overrides the other two. For example, a collection
	 * job with an empty worker id on a non-master client node goes to the proxy queue. A rejected
	 * job or a closed target queue leaves the job in CANCEL_JOB_STATE.
	 */
	public synchronized void addJob (ZalmeRioQueueJob job) throws Exception{
		if (isClosed) {
			return ;
		}
		String jobType = job != null ? job.getJobType() : null;
		if ( (job != null && jobType != null && jobType.equals("dataStoreCollection") && !SiteManagment.getInstance().getZalmerioManagment().allowNewJobs()) || Configuration.getInstance().isAgentMode()) {
			
			job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
			
			return ;
		}
		ZalmeRioJobInitiliazeQueue queue = initQueue;
		if (collectionInitQueue != null && job != null && jobType != null && jobType.equals("dataStoreCollection")) {
			queue = collectionInitQueue;
		}
		if (proxyInitQueue != null && job != null && (job.getWorkerId() == null || job.getWorkerId().length() == 0) ) {
			queue = proxyInitQueue;
		}
		if (job != null && queue != null) {
			if (queue.isClosed()) {
				job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
				return;
			}
			try {
				// State 1 is set before enqueueing, so a consumer never sees the job in its
				// earlier state; add failures are logged and rethrown.
				job.setJobState(1);
				queue.add(job);
			} catch (Exception e) {
				log.error("Failed to add job " + job,e);
				throw e;
			}
		}
	}
	
	/**
	 * Picks the collection management unit only when the collection queue exists, mirroring the
	 * routing in addJob, and does nothing if that unit has no statistics manager.
	 */
	public void updateStatisticsJob (ZalmeRioQueueJob job) {
		if (isClosed) {
			return ;
		}
		String jobType = job != null ? job.getJobType() : null;
		ZalmeRioJobManagmentUnit manage = managmentUnit;
		if (collectionInitQueue != null && job != null && jobType != null && jobType.equals("dataStoreCollection")) {
			manage = collectionManagmentUnit;
		}
		ZalmeRioJobStatisticsManager statisticsManager = manage != null ? manage.getStatisticsManager() : null;
		if (statisticsManager != null) {
			statisticsManager.updateJobFromStatistics(job);
		}
	}

	public ZalmeRioJobWorkers getWorkers() {
		return workers;
	}

	public void setWorkers(ZalmeRioJobWorkers workers) {
		this.workers = workers;
	}
	
	/**
	 * Units whose id ends in "QCollection" read only the collection output queue; all others read
	 * the general output queue and get the collection output as their store queue. The unit is put
	 * in the workers map before init and start, so the checker thread can already see it.
	 */
	public synchronized void addWorker(ZalmeRioJobWorkingUnit workingUnit) throws Exception{
		if (isClosed) {
			return ;
		}
		if (workers != null  && workingUnit != null && workingUnit.getId() != null && managmentUnit != null ) {
			if (collectionManagmentUnit != null && workingUnit.getId().endsWith("QCollection")) {
				workingUnit.setInputQueue(collectionManagmentUnit.getOuputQueue());
			} else {
				workingUnit.setInputQueue(managmentUnit.getOuputQueue());
				if (seperateQueues) {
					workingUnit.setStoreInputQueue(collectionManagmentUnit.getOuputQueue());
				}
			}
			if (multiProcessors) {
				// Local executers are logged under this machine's unique name instead of their own
				// id.
				String name = ZalmeRioJobExecutersUnit.isLocalWorker(workingUnit.getId()) ? Configuration.getMachineNameUid() : workingUnit.getId();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
						"CHANGE", "Jobs", "JOBS", workingUnit.getName() +  " was added to cluster " + name);
			}
			
			workers.addWorker(workingUnit);
			
			workingUnit.init();
			workingUnit.start();
			
		}
	}
	/**
	 * Writes the audit entry even when no unit has that id, naming it "Instance <id>"; a removed
	 * unit is disposed only after it leaves the map.
	 */
	public synchronized void removeWorker(String id) throws Exception {
		if (workers != null) {
			ZalmeRioJobWorkingUnit unit = workers.removeWorker(id);
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
					"CHANGE", "Jobs", "JOBS",( unit != null ? unit.getName() : "Instance " + id) +  " was removed from cluster");
			
			if (unit != null) {
				unit.dispose();
			}
		}
	}
	
	public ZalmeRioJobWorkingUnit getWorker(String id){
		return workers == null ? null : workers.getWorkeringUnit(id);
	}
	
	
	/**
	 * Returns a new empty list when there is no general management unit; otherwise the collection
	 * jobs are appended to the list the general unit returns.
	 */
	public List getCurrentJobs() {
		List result = managmentUnit == null ? new ArrayList() : managmentUnit.getManagmentJobs();
		if (collectionManagmentUnit != null) {
			List collectionList = collectionManagmentUnit.getManagmentJobs();
			if (collectionList != null) {
				if (result == null) {
					result = collectionList;
				} else {
					result.addAll(collectionList);
				}
			}
		}
		return result;
	}
	
	/**
	 * Each pass validates every registered working unit, removes those that fail, runs maintenance
	 * on both management units, then sleeps checkForChangeTime. Other exceptions are logged and
	 * the loop goes on; only an interrupt or the cancel flag ends it.
	 */
	class JobsManagerCheckerThread extends Thread {
		protected boolean isCancel = false;
		
		public JobsManagerCheckerThread() {}
		public JobsManagerCheckerThread(String name) {
			super(name);
		}
		public void run() {
			while( !isCancel) {
				try {
					HashMap workersMap = workers.getWorkersMap();
					Iterator iterator = workersMap.values().iterator();
					while (iterator.hasNext()) {
						ZalmeRioJobWorkingUnit unit = (ZalmeRioJobWorkingUnit) iterator.next();
						if (!unit.validate()) {
							synchronized (this) {
								// Removes the unit only if the map still holds this same object
								// under its id, so a unit that replaced it in the meantime is left
								// in place.
								if (workers.getWorkeringUnit(unit.getId()) == unit) {
									removeWorker(unit.getId());
								}
							}
						}
					}
					ZalmeRioJobManagmentUnit  unit = managmentUnit;
					if (unit != null) {
						unit.checkForMaintenance();
					}
					unit = collectionManagmentUnit;
					if (unit != null) {
						unit.checkForMaintenance();
					}
					if (!isCancel) {
						Thread.sleep(checkForChangeTime);
					}
				}catch (InterruptedException ie) {
					break;
				} catch (Exception e) {
					log.error("Failed check workers directory");
				}
			}
		}
		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
	}
	
	/**
	 * Does nothing until start has created the checker thread. If the jobs.manager.multiProcessors
	 * property differs from the current mode, it adopts it, derives the master connection when
	 * turning the mode on, and rebuilds the services. Otherwise it rebuilds them only when the
	 * file holds a non-empty connection that differs ignoring case, so "A" against "a" causes no
	 * rebuild.
	 */
	public void checkForChanged() {
		if (checkerThread == null) {
			return;
		}
		ZalmeRioJobsConfiguration.getInstance().checkForChanged();
		boolean newMultiProcessors = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.manager.multiProcessors", false);
		if (newMultiProcessors != multiProcessors) {
			multiProcessors = newMultiProcessors;
			if (multiProcessors ) {
				initMultiProcessing();
			}
			changeMaster();
		} else {
			String conn = loadMasterConn();
			if (conn != null && conn.length() > 0 && (masterConn == null || !conn.equalsIgnoreCase(masterConn))) {
				masterConn = conn;
				changeMaster();
			}
		}
		
	}
	
	
	/**
	 * Marks the manager closed and closes both intake queues, then waits a second; an interrupt
	 * there disposes at once. With lastJobsOnly the management queues are closed too and only jobs
	 * still being worked are counted, and a failure to close them disposes at once. It then polls
	 * once a second until the count reaches zero or the timeout passes. For example, a timeout of
	 * 5000 allows about five polls. It always returns true, and skips dispose when there is no
	 * general management unit.
	 */
	public boolean gracefullClose(boolean lastJobsOnly, long gracefullTimeout) {
		isClosed  = true;
		if (initQueue != null) {
			try {
				initQueue.dispose();
			} catch (Exception e) {
				log.error("Failed to dispose init queue", e);
			}
		}
		if (collectionInitQueue != null) {
			try {
				collectionInitQueue.dispose();
			} catch (Exception e) {
				log.error("Failed to dispose collection init queue", e);
			}
		}
		if (managmentUnit != null) {
			try{Thread.sleep(1000);}catch (InterruptedException e) {dispose();return true;}
			if (lastJobsOnly) {
				boolean doReturn = false; 
				try {
					managmentUnit.getManageQueue().dispose();
				} catch (Exception e) {
					doReturn = true;
				}
				try {
					if (collectionManagmentUnit != null) {
						collectionManagmentUnit.getManageQueue().dispose();
					}
				} catch (Exception e) {
					doReturn = true;
				}
				if (doReturn) {
					dispose();
					return true;
				}
			}	
			long start = System.currentTimeMillis();
			int queueSize = lastJobsOnly ? managmentUnit.getManagmentWorkingJobsCount() : managmentUnit.getManagmentJobs().size();
			if (collectionManagmentUnit != null) {
				queueSize += lastJobsOnly ? collectionManagmentUnit.getManagmentWorkingJobsCount() : collectionManagmentUnit.getManagmentJobs().size();
			}
			while (queueSize > 0 && (System.currentTimeMillis() - start) < gracefullTimeout) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
				queueSize = lastJobsOnly ? managmentUnit.getManagmentWorkingJobsCount() : managmentUnit.getManagmentJobs().size();
				if (collectionManagmentUnit != null) {
					queueSize += lastJobsOnly ? collectionManagmentUnit.getManagmentWorkingJobsCount() : collectionManagmentUnit.getManagmentJobs().size();
				}
			}
			dispose();
			return true;
		}
		return true;
	}
	
	/**
	 * Disposes the current services and builds new ones from the current masterConn, then starts
	 * them; an error leaves the node without working services and is only logged.
	 */
	public synchronized void changeMaster() {
		if (isClosed || Configuration.getInstance().isAgentMode()) {
			return;
		}
		//dispose master services, and re open for the new master
		if (commServerices != null) {
			for (int i=0;i<commServerices.length;i++) {
				commServerices[i].dispose();
			}
		}
		try {
			initServices();
			for (int i=0;i<commServerices.length;i++) {
				commServerices[i].start();
			}
		} catch (Exception e) {
			log.error("Failed to create jobs manager services on changeMaster " + Configuration.getInstance().isMaster(),e);
		}
	}
	public boolean isMultiProcessors() {
		return multiProcessors;
	}
	public void setMultiProcessors(boolean multiProcessors) {
		this.multiProcessors = multiProcessors;
	}
	/**
	 * Clears the singleton without disposing the existing instance, so the next getInstance builds
	 * a second manager while the old one keeps running.
	 */
	public static void reInit() {
		synchronized (ZalmeRioJobsManager.class) {
			current = null;
		}
	}
	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}
	
}
