/*
 * Moves log collections through a staged pipeline. Wrappers for each log id wait in a waiting
 * container, are moved into a running container by issuing threads, and end in a completed
 * container. A cleaning thread drains that container, finalizes the queue job and wakes any caller
 * waiting on it. The reader, parser, writer and disposer pools and two bounded queues are built by
 * init and reach their runnables through a keyed data map. A management thread polls running
 * adapters every five seconds and interrupts stalled reads, parses or writes, and stateChanged
 * schedules indexing, dashboard, consumer and forwarding jobs when a collection job completes.
 */
package zalmerio.eye.data.store.collection.engine;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.consumers.DataConsumerHelper;
import zalmerio.eye.data.forwarders.DataForwardersHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.store.collection.DataSourceResultsParser;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreCollectionWriter;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.collection.core.AdaptersContainer;
import zalmerio.eye.data.store.collection.core.BlockingAdaptersContainer;
import zalmerio.eye.data.store.collection.core.SimpleAdaptersContainer;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.data.store.collection.core.StoreCollectionBlockingQueue;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.jobs.core.ZalmeRioJobExecutionInformation;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.workers.ZalmeRioJobExecutersUnit;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.util.LbmCompareResult;

/**
 * Registers itself as a listener on every job that is queued with a wrapper, so job completion
 * reaches stateChanged; init must run before any job is added because it creates the containers,
 * queues and threads.
 */
public class StoreCollectionRunner implements ZalmeRioJobStateListener {

	
	/**
	 * Bounded container drained by the general issuing thread; its capacity comes from init,
	 * either MAX_NUMBER_OF_LIVE_ADAPTERS or, with dynamic allocation, the running capacity plus an
	 * optional extra.
	 */
	protected AdaptersContainer waitingAdapters; //queued adapters
	/**
	 * Filled through addIfPossible, so when it has no room a user-priority wrapper falls back to
	 * waitingAdapters instead of being dropped.
	 */
	protected AdaptersContainer userWaitingAdapters; //queued adapters run by users
	/**
	 * Has a base capacity plus an extra share reserved for user runs; the management thread scans
	 * its wrappers for timeouts.
	 */
	protected AdaptersContainer runningAdapters; //adapters in "run" state
	/**
	 * Unbounded sink for every wrapper that is skipped, interrupted, failed or done; the cleaning
	 * thread is its only consumer here.
	 */
	protected AdaptersContainer completedAdapters; //completed adapters, to be cleaned
	
	/**
	 * Serves both as the set of finished job ids and as the wait/notify monitor between
	 * waitForExecution and notifyJob.
	 */
	protected HashSet<String> storeCollectionJobs = new HashSet<String>(); //ids of waiting store collection jobs
	/**
	 * Keyed by job id and guarded by its own monitor; entries are removed by pop, so each job's
	 * wrapper reaches either stateChanged or the cleaning thread once.
	 */
	protected HashMap<String,StoreCollectionAdapterExecutionWrapper> jobsToExecutionWrappers = new HashMap<String,StoreCollectionAdapterExecutionWrapper>();
	/**
	 * Keyed by log id; an entry lives from registration until the cleaning thread pops it, and
	 * waitForExecutionWrapperToComplete polls for its removal.
	 */
	protected HashMap<String,StoreCollectionAdapterExecutionWrapper> executionWrappers = new HashMap<String,StoreCollectionAdapterExecutionWrapper>();
	
	/**
	 * Sized as processors times READER_THREADS_PER_CPU, truncated, with a minimum of one.
	 */
	protected ThreadPoolExecutor readerThreadsPool; //threads used for reading and building data packets
	protected ThreadPoolExecutor parserThreadsPool; //threads used for parsing, transforming and collecting log record persistencies
	protected ThreadPoolExecutor writerThreadsPool; //threads used for writing log record persistencies
	protected ThreadPoolExecutor disposerThreadsPool; //threads used for asynchronously disposing of collection adapters
	
	/**
	 * Capacity is either the configured size or five per parser thread;
	 * MAX_NUMBER_OF_CONCURRENT_ADAPTER_DS_RESULTS is passed as its second argument.
	 */
	protected StoreCollectionBlockingQueue dsResultsQueue; //queue of ds results: data packets of built from raw data records
	protected StoreCollectionBlockingQueue logRecordPersistenciesQueue; //queue of log records to be written to the data store database
	
	/**
	 * Issuing thread for waitingAdapters.
	 */
	protected Thread issuingThread;
	/**
	 * Issuing thread for userWaitingAdapters, so user requests are not stuck behind the scheduled
	 * queue.
	 */
	protected Thread userAdapterIssuingThread;
	protected Thread cleaningThread;
	protected Thread managementThread;
	
	/**
	 * Built once by the static initializer and passed to every dashboard job.
	 */
	protected static ComputationQuery computationQuery;
	
	/**
	 * Every worker loop runs only while this equals RUNNING; the int default of zero equals
	 * RUNNING, so threads loop as soon as they are started.
	 */
	protected int runState;
	
	/**
	 * Gates the System.out tracing throughout the class.
	 */
	protected boolean print = false;
	
	/**
	 * When true, the issuing thread calls init on a wrapper before placing it in the running
	 * container, and a failed init sends it to completedAdapters.
	 */
	protected boolean initAdapterUponIssuing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.initAdapterUponIssuing",false); 
	
	/**
	 * Values for runState; RUNNING is zero, matching the field's default.
	 */
	static final int RUNNING = 0; //running
	static final int SHUTDOWN = 1;
	static final int STOP = 2;
	static final int TERMINATED = 3;


	/**
	 * Keys of the map handed to pool runnables so they can find the shared containers, queues and
	 * disposer pool.
	 */
	public static final String WAITING_ADAPTERS = "WAITING_ADAPTERS";
	public static final String RUNNING_ADAPTERS = "RUNNING_ADAPTERS";
	public static final String COMPLETED_ADAPTERS = "COMPLETED_ADAPTERS";
	public static final String DS_RESULTS_QUEUE = "DS_RESULTS_QUEUE";
	public static final String LOG_RECORD_PERSISTENCIES_QUEUE = "LOG_RECORD_PERSISTENCIES_QUEUE";
	public static final String DISPOSER_THREADS_POOL = "DISPOSER_THREADS_POOL";
	
	/**
	 * Waiting capacity used when dynamic allocation is off.
	 */
	public static int MAX_NUMBER_OF_LIVE_ADAPTERS = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfLiveAdapters", 100);
	/**
	 * Capacity of userWaitingAdapters.
	 */
	public static int MAX_ADDITIONAL_NUMBER_OF_LIVE_ADAPTERS_FOR_USERS  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxAdditonalNumberOfLiveAdaptersForUsers", 10);
	/**
	 * -1 means derived in init: with 8 processors and the per-CPU default of 2 this gives 16.
	 */
	public static int MAX_NUMBER_OF_RUNNING_ADAPTERS = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfRunningAdapters", -1);
	public static int MAX_NUMBER_OF_RUNNING_ADAPTERS_PER_CPU = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfRunningAdaptersPerCpu", 2);
	/**
	 * -1 means derived in init: with 8 processors and the per-CPU default of 1 this gives 8 extra
	 * running slots for users.
	 */
	public static int MAX_ADDITIONAL_NUMBER_OF_RUNNING_ADAPTERS_FOR_USERS = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxAdditionalNumberOfRunningAdaptersForUsers", -1);
	public static int MAX_ADDITIONAL_NUMBER_OF_RUNNING_ADAPTERS_FOR_USERS_PER_CPU = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxAdditionalNumberOfRunningAdaptersForUsersPerCpu", 1);
	public static int MAX_READER_THREADS_POOL_CAPACITY  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxReaderThreadsPoolCapacity", 40);
	//the following properties represent the thread pool size computing factors, to be used by multiplication with total number of cpus
	public static double READER_THREADS_PER_CPU  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("data.store.collection.readerThreadsPerCpu", 1.0);
	/**
	 * Per-CPU factors are multiplied by the processor count and truncated: 3 processors times 0.5
	 * gives 1.5, truncated to 1; 1 processor gives 0, which is raised to 1.
	 */
	public static double PARSER_THREADS_PER_CPU  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("data.store.collection.parserThreadsPerCpu", 0.5);
	public static double WRITER_THREADS_PER_CPU  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("data.store.collection.writerThreadsPerCpu", 0.5);
	/**
	 * Values below one are replaced in initThreadsPools: a core or max size of 1, and a timeout of
	 * 60000 ms.
	 */
	public static int CORE_NUMBER_OF_DISPOSER_THREADS  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.coreNumberOfDisposerThreads", 1);
	public static int MAX_NUMBER_OF_DISPOSER_THREADS  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfDisposerThreads", 20);
	public static int DISPOSER_THREADS_TIMEOUT  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.disposerThreadsTimeout", 60000);
	
	//queues
	protected static int MAX_DS_RESULTS_QUEUE_SIZE  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxDsResultsQueueSize", -1); //if set to -1 the size is derived from the parser threads pool size
	/**
	 * -1 by default; passed unchanged to the data packet queue.
	 */
	protected static int MAX_NUMBER_OF_CONCURRENT_ADAPTER_DS_RESULTS  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.MaxNumberOfConcurrentAdapterDsResults", -1); 
	/**
	 * Default is 80, so the writer-derived size applies only when this is set to -1.
	 */
	protected static int MAX_LOG_RECORDS_PERSISTENCIES_QUEUE_SIZE  = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxLogRecordPersistenciesQueueSize", 80); //if set to -1 the size is derived from the writer threads pool size
	
	/**
	 * Milliseconds a parser or writer may go without activity, counted from its last recorded end
	 * time, before the management thread interrupts the collection; the default is ten minutes.
	 */
	public static int EXECUTION_TIMEOUT =  
	    Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.executionTimeout", 600000);
	//maximum waiting time for adapter completion 
	public static int MAX_WAITING_TIME_FOR_ADAPTER_COMPLETION =  
	    Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxWaitingTimeForAdapterCompletion", 60000);
	
	protected static final Logger log = Logger.getLogger(StoreCollectionRunner.class);
	
	/**
	 * Separate named logger that receives the periodic getSnapshot text.
	 */
	protected static final Logger dataStoreAtivityLog = Logger.getLogger("datastoreactivity");
	
	/**
	 * Default is 300000 ms, five minutes; -1 turns snapshot logging off, and it is checked only
	 * after each five-second sleep.
	 */
	protected static final int activityLoggingInterval = 
    Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.ActivityLoggingInterval", 60 * 1000 * 5);
	
	/**
	 * Master switch for all follow-up jobs in stateChanged.
	 */
	protected static final boolean allowDataConsumersRun = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.runDataConsumers", true);
	
	/**
	 * When false, follow-up jobs are not scheduled for wrappers reporting live mode.
	 */
	protected static final boolean allowDataConsumersRunInLiveMode = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.runDataConsumersinLiveMode",true);
	
	protected static boolean ALLOW_ANALYTICS_JOB_HIGH_PRIORITY = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.allowAnalyticsJobHighPriority", true);
	
	
	/**
	 * Builds the containers, then queues, then pools, then threads. The order matters:
	 * createRunnableDataMap captures the current container and queue references, so they must
	 * exist before initThreadsPools. Returns false if queue or pool setup reports failure, with no
	 * thread started.
	 */
	public boolean init()
	{
		int numberOfRunningAdapters = MAX_NUMBER_OF_RUNNING_ADAPTERS;
		// -1 means scale with processors, e.g. 4 processors times 2 per CPU gives 4 * 2 = 8.
		if (numberOfRunningAdapters == -1)
		{
			int numProcessors = Configuration.getInstance().getAvailableProcessors();
			numberOfRunningAdapters = numProcessors * MAX_NUMBER_OF_RUNNING_ADAPTERS_PER_CPU; 
 		}
		
		int numberOfAdditionalRunningAdaptersForUsers = MAX_ADDITIONAL_NUMBER_OF_RUNNING_ADAPTERS_FOR_USERS;
		if (numberOfAdditionalRunningAdaptersForUsers == -1)
		{
			int numProcessors = Configuration.getInstance().getAvailableProcessors();
			numberOfAdditionalRunningAdaptersForUsers = numProcessors * MAX_ADDITIONAL_NUMBER_OF_RUNNING_ADAPTERS_FOR_USERS_PER_CPU; 
 		}
		
		int numberOfWaitingAdapters = MAX_NUMBER_OF_LIVE_ADAPTERS;
		
		// With dynamic allocation the waiting capacity follows the running capacity, e.g. 16
		// running plus an additional 4 gives 20; a non-positive additional value, or a running
		// count of zero or less, adds nothing.
		if (Configuration.getInstance().isDynamicAllocation())
		{
		  numberOfWaitingAdapters = numberOfRunningAdapters;
		  int additionNumber = 
		  	Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.maxNumberOfRunningAdaptersAdditional", -1);
		  if (additionNumber > 0 && numberOfWaitingAdapters > 0)
		  	numberOfWaitingAdapters += additionNumber;
		}
		
		waitingAdapters = new BlockingAdaptersContainer(numberOfWaitingAdapters, false);
		userWaitingAdapters = new BlockingAdaptersContainer(MAX_ADDITIONAL_NUMBER_OF_LIVE_ADAPTERS_FOR_USERS, false);
		// The running container gets the base running count plus the user-only extra computed
		// above.
		runningAdapters = new BlockingAdaptersContainer(numberOfRunningAdapters, numberOfAdditionalRunningAdaptersForUsers, true);
		completedAdapters = new SimpleAdaptersContainer();
		// Queues come before pools because the pools' data map takes the queue references.
		if (!initQueues())
			return false;
		if (!initThreadsPools())
			return false;
		
		// Both issuing threads share one class, but each drains only the container passed to it.
		issuingThread = new CollectionRunnerIssuingThread(waitingAdapters);
		issuingThread.setName("CollectionRunnerIssuingThread");
		
		userAdapterIssuingThread = new CollectionRunnerIssuingThread(userWaitingAdapters);
		userAdapterIssuingThread.setName("CollectionRunnerIssuingThreadForUsers");
		
		cleaningThread = new CollectionRunnerCleaningThread();
		cleaningThread.setName("CollectionRunnerCleaningThread");
		
		managementThread = new CollectionRunnerManagmentThread();
		managementThread.setName("CollectionRunnerManagmentThread");
		
		// Threads start only after every shared structure exists, since they read the containers
		// right away.
		issuingThread.start();
		userAdapterIssuingThread.start();
		cleaningThread.start();
		managementThread.start();
		
		return true;
	}
	
	/**
	 * When MAX_DS_RESULTS_QUEUE_SIZE is -1 the packet queue holds five entries per parser thread:
	 * 6 processors times 0.5 gives 3 threads, so capacity 15. The persistence queue follows the
	 * same rule with the writer factor. Always returns true.
	 */
	protected boolean initQueues()
	{
		if (MAX_DS_RESULTS_QUEUE_SIZE != -1)
	  {
			dsResultsQueue = new StoreCollectionBlockingQueue(MAX_DS_RESULTS_QUEUE_SIZE, MAX_NUMBER_OF_CONCURRENT_ADAPTER_DS_RESULTS);
		}
		else
		{
			int numProcessors = Configuration.getInstance().getAvailableProcessors();
			int parserThreadsPoolSize = (int) (numProcessors * PARSER_THREADS_PER_CPU);
			// Guards the truncation to zero on small machines, e.g. 1 processor times 0.5.
			if (parserThreadsPoolSize < 1)
				parserThreadsPoolSize = 1;
			dsResultsQueue = new StoreCollectionBlockingQueue(parserThreadsPoolSize * 5, MAX_NUMBER_OF_CONCURRENT_ADAPTER_DS_RESULTS);
		}
		
		if (MAX_LOG_RECORDS_PERSISTENCIES_QUEUE_SIZE != -1)
	  {
			logRecordPersistenciesQueue = new StoreCollectionBlockingQueue(MAX_LOG_RECORDS_PERSISTENCIES_QUEUE_SIZE);
		}
		else
		{
			int numProcessors = Configuration.getInstance().getAvailableProcessors();
			int writerThreadsPoolSize = (int) (numProcessors * WRITER_THREADS_PER_CPU);
			if (writerThreadsPoolSize < 1)
				writerThreadsPoolSize = 1;
			// Five entries per writer thread, e.g. 2 writer threads give 10.
			logRecordPersistenciesQueue = new StoreCollectionBlockingQueue(writerThreadsPoolSize * 5);
		}
		
		return true;
	}
	
	/**
	 * Computes the pool sizes from the processor count, clamps each to at least one, and creates
	 * the pools. The disposer pool is created first and stored in the data map under
	 * DISPOSER_THREADS_POOL, so the reader, parser and writer pools built afterwards receive a map
	 * that already holds it. Always returns true.
	 */
	protected boolean initThreadsPools()
	{
		HashMap<String, Object> runnableDataMap = createRunnableDataMap();
		
		int numProcessors = Configuration.getInstance().getAvailableProcessors();
		
		// The int cast truncates, e.g. 3 processors times 1.0 gives 3, and 3 times 0.5 gives 1.
		int readerThreadsPoolSize = (int) (numProcessors * READER_THREADS_PER_CPU);
		if (readerThreadsPoolSize < 1)
			readerThreadsPoolSize = 1;
		int parserThreadsPoolSize = (int) (numProcessors * PARSER_THREADS_PER_CPU);
		if (parserThreadsPoolSize < 1)
			parserThreadsPoolSize = 1;
		int writerThreadsPoolSize = (int) (numProcessors * WRITER_THREADS_PER_CPU);
		if (writerThreadsPoolSize < 1)
			writerThreadsPoolSize = 1;
		
		int disposerThreadsCorePoolSize = CORE_NUMBER_OF_DISPOSER_THREADS;
		if (disposerThreadsCorePoolSize < 1)
		{
			disposerThreadsCorePoolSize = 1;
		}
		
		int disposerThreadsMaxPoolSize = MAX_NUMBER_OF_DISPOSER_THREADS;
		if (disposerThreadsMaxPoolSize < 1)
		{
			disposerThreadsMaxPoolSize = 1;
		}
		
		// A non-positive configured timeout falls back to 60000 ms.
		long disposerThreadsTimeout = DISPOSER_THREADS_TIMEOUT;
		if (disposerThreadsTimeout < 1)
		{
			disposerThreadsTimeout = 60000L;
		}
		
		//creating threads pools
		if(print)
			System.out.println("Creating reader threads pool of size " + readerThreadsPoolSize);
		disposerThreadsPool = StoreCollectionThreadsPool.getStoreCollectionThreadsPool("STORE_DISPOSER", disposerThreadsCorePoolSize, disposerThreadsMaxPoolSize, disposerThreadsTimeout, runnableDataMap, false);
		if (runnableDataMap != null)
			runnableDataMap.put(DISPOSER_THREADS_POOL, disposerThreadsPool);
		
		readerThreadsPool = StoreCollectionThreadsPool.getStoreCollectionThreadsPool("STORE_READER", readerThreadsPoolSize,  runnableDataMap);
		if(print)
			System.out.println("Creating parser threads pool of size " + parserThreadsPoolSize);
		parserThreadsPool = StoreCollectionThreadsPool.getStoreCollectionThreadsPool("STORE_PARSER", parserThreadsPoolSize,  runnableDataMap);
		if(print)
			System.out.println("Creating writer threads pool of size " + writerThreadsPoolSize);
    writerThreadsPool = StoreCollectionThreadsPool.getStoreCollectionThreadsPool("STORE_WRITER", writerThreadsPoolSize,  runnableDataMap);	

    return true;
	}
	
	/**
	 * Returns a new map on each call holding the waiting, running and completed containers and
	 * both queues; the management thread calls it again when it builds a replacement reader, so
	 * the new reader sees the same shared structures.
	 */
	protected HashMap<String, Object> createRunnableDataMap()
	{
		HashMap<String, Object> runnableMap = new HashMap<String, Object>(); 
		runnableMap.put(WAITING_ADAPTERS, waitingAdapters);
		runnableMap.put(RUNNING_ADAPTERS, runningAdapters);
		runnableMap.put(COMPLETED_ADAPTERS, completedAdapters);
		runnableMap.put(DS_RESULTS_QUEUE, dsResultsQueue);
		runnableMap.put(LOG_RECORD_PERSISTENCIES_QUEUE, logRecordPersistenciesQueue);
		
		return runnableMap;
	}
	
	/**
	 * Entry point for a collection request. A non-recollect wrapper whose collection is not
	 * allowed goes straight to completedAdapters with consumers disabled. A user-priority request
	 * first interrupts any collection of the same log and waits for it to clear. Any other request
	 * for a log already waiting or running finishes its job without collecting. Otherwise the
	 * wrapper is queued, registered and, when synchronous, waited on.
	 */
	public void addCollectionAdapterJob(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		ZalmeRioQueueJob job = adapterExecutionWrapper.getJob();
		String id = adapterExecutionWrapper.getId();
		// Recollect wrappers bypass the license and volume check here.
		if (!adapterExecutionWrapper.isRecollect() && !shouldRunCollection(id))
		{
			// Turning consumers off keeps stateChanged from scheduling follow-up jobs for this
			// skipped run.
			adapterExecutionWrapper.setInitiateDataConsumers(false);
			completedAdapters.add(adapterExecutionWrapper);
			return;
		}
		boolean isUserPriority = (adapterExecutionWrapper.isUserPriority());
		boolean added = false;
		if (isUserPriority)
		{
			// interruptCollection hands the current wrapper to the cleaning thread, and the wait
			// polls until that thread pops the log id, for at most
			// MAX_WAITING_TIME_FOR_ADAPTER_COMPLETION.
			interruptCollection(id);
			if (!waitForExecutionWrapperToComplete(id))
			{
				// On timeout the new request is dropped and its job finished, so the job does not
				// stay pending.
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext() , "CHANGE", "Data store collection", "DATA_STORE_COLLECTION", "Log " + id + " is already being collected and could not be stopped - returning");
				job.setJobState(ZalmeRioQueueJob.FINISH_JOB_STATE);
				return;
			}
		}
		else
		{
			// Only the general waiting and running containers are checked here; a duplicate in
			// userWaitingAdapters is caught by the contains check below instead.
			StoreCollectionAdapterExecutionWrapper currentWrapper = waitingAdapters.get(id);
			if (currentWrapper == null)
			{
				currentWrapper = runningAdapters.get(id);
			}

			if (currentWrapper != null)
			{
				String logNameAndId = currentWrapper.getLbmName() + " (" + currentWrapper.getLbmId() + ")";
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext() , "CHANGE", "Data store collection", "DATA_STORE_COLLECTION", "Log " + logNameAndId + " is already being collected - returning");
				job.setJobState(ZalmeRioQueueJob.FINISH_JOB_STATE);
				return;
			}
		}

		// A wrapper that reaches this check while its log id is still in any container is only
		// marked skipped; it is neither queued nor registered.
		if (waitingAdapters.contains(id) || userWaitingAdapters.contains(id)
				|| runningAdapters.contains(id))
		{
			adapterExecutionWrapper.setSkipped();
		}
		else 
		{
			if (isUserPriority)
			{
				 // addIfPossible reports false when the user container cannot take the wrapper,
				 // which sends it to the general waiting container below.
				 added = userWaitingAdapters.addIfPossible(adapterExecutionWrapper);
			}
			if (!added)
			{
				waitingAdapters.add(adapterExecutionWrapper);
			}
			// Only wrappers with a job are registered in both maps and get this listener, so a
			// job-less wrapper is never seen by stateChanged or getAdapterExecutionWrapper.
			if (job != null)
			{
				job.addZalmeRioJobStateListener(this);
				addAdapterExecutionWrapper(adapterExecutionWrapper);
				addAdapterExecutionWrapperByJob(job.getJobId(), adapterExecutionWrapper);
			}
			// A wrapper without a job always runs synchronously; waitForExecution then creates a
			// job so the cleaning thread has something to signal.
			boolean runSynchroniously = (job == null || adapterExecutionWrapper.isRunSynchroniously());
			if(runSynchroniously)
				waitForExecution(adapterExecutionWrapper);
		}
	}
	
	/**
	 * A recollect wrapper is only flagged interrupted, while other wrappers are stopped directly;
	 * an unknown log id does nothing.
	 */
	public void stopCollectionJog(String lbmId)
	{
		StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = getAdapterExecutionWrapper(lbmId);
		if (adapterExecutionWrapper != null)
		{
			if (adapterExecutionWrapper.isRecollect())
			{
				adapterExecutionWrapper.setInterrupted(true);
			}
			else
			{
				adapterExecutionWrapper.stop();
			}
		}
	}
	
	/**
	 * Polls once per second until the log id is gone from executionWrappers, which the cleaning
	 * thread does when it pops it; with the 60000 ms default that is about sixty checks.
	 * Interrupts during the sleep are ignored and the loop continues. On timeout it logs a fatal
	 * message with a Throwable for its stack trace and returns false.
	 */
	protected boolean waitForExecutionWrapperToComplete(String lbmId)
	{
		long start = System.currentTimeMillis();
		long curr = start;
		StoreCollectionAdapterExecutionWrapper wrapper = null;
		while (curr - start < MAX_WAITING_TIME_FOR_ADAPTER_COMPLETION)
		{
			wrapper = getAdapterExecutionWrapper(lbmId);
			// Returns true at once when nothing is registered for the log.
			if (wrapper == null)
				return true;
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{}
			curr = System.currentTimeMillis();
		}
		
		log.fatal("Adapter of " + lbmId + " did not complete after " + MAX_WAITING_TIME_FOR_ADAPTER_COMPLETION + " ms", new Throwable());
		
		return false;
	}
	
	/**
	 * The job and log maps each use their own monitor because the issuing, cleaning and job-state
	 * threads all touch them.
	 */
	protected void addAdapterExecutionWrapperByJob(String jobId, StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		synchronized(jobsToExecutionWrappers)
		{
		 jobsToExecutionWrappers.put(jobId, adapterExecutionWrapper);
		}
	}
	
	/**
	 * Removal rather than lookup means a given registration is delivered once, to stateChanged or
	 * to the cleaning thread, whichever pops it first.
	 */
	protected StoreCollectionAdapterExecutionWrapper popAdapterExecutionWrapperByJob(String jobId)
	{
		StoreCollectionAdapterExecutionWrapper wrapper;
		synchronized(jobsToExecutionWrappers)
		{
			 wrapper = jobsToExecutionWrappers.remove(jobId);
		}
		return wrapper;
	}
	
	/**
	 * Keyed by log id, so a later wrapper for the same log replaces the earlier one; a
	 * recollection wrapper uses this to take the original's place. Null is ignored.
	 */
	protected void addAdapterExecutionWrapper(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		if (adapterExecutionWrapper != null)
		{
			synchronized (executionWrappers)
			{
				executionWrappers.put(adapterExecutionWrapper.getLbmId(), adapterExecutionWrapper);
			}
		}
	}
	
	public StoreCollectionAdapterExecutionWrapper getAdapterExecutionWrapper(String lbmId)
	{
		StoreCollectionAdapterExecutionWrapper wrapper;
		synchronized (executionWrappers)
		{
			wrapper = executionWrappers.get(lbmId);
		}
		return wrapper;
	}
	
	protected StoreCollectionAdapterExecutionWrapper popAdapterExecutionWrapper(String lbmId)
	{
		StoreCollectionAdapterExecutionWrapper wrapper;
		synchronized (executionWrappers)
		{
			wrapper = executionWrappers.remove(lbmId);
		}
		return wrapper;
	}
	
	/**
	 * Flags the wrapper interrupted, removes its process info, closes its adapter and queues it in
	 * completedAdapters so the cleaning thread finalizes it. For ids starting with "*internal" the
	 * listener logs are interrupted first, through recursive calls. A log with no registered
	 * wrapper is left alone; the result is always true.
	 */
	public boolean interruptCollection(String lbmId)
	{
		StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = getAdapterExecutionWrapper(lbmId);
		if (adapterExecutionWrapper != null)
		{
			if (lbmId.startsWith("*internal"))
			{
				interruptListenerCollection(lbmId);
			}
			
			adapterExecutionWrapper.setInterrupted(true);
			adapterExecutionWrapper.removeProcessInfo();
			StoreCollectionAdapter adapter = adapterExecutionWrapper.getStoreCollectionAdapter();
			if (adapter != null)
			{
				adapter.close();
			}
			completedAdapters.add(adapterExecutionWrapper);
		}
		return true;
	}
	
	/**
	 * Each listener log id returned for the internal log goes through interruptCollection; a null
	 * or empty list does nothing and still returns true.
	 */
	protected boolean interruptListenerCollection(String lbmId)
	{
		String listenerLbmIds[] = ListenersManagerHelper.getListenerLogs(lbmId);
		if (listenerLbmIds != null && listenerLbmIds.length > 0)
		{
			for (int i=0;i<listenerLbmIds.length;i++)
			{
				interruptCollection(listenerLbmIds[i]);
			}
		}
		
		return true;
	}

	
	/**
	 * Blocks the caller until notifyJob adds this job's id to storeCollectionJobs. The wait wakes
	 * at least every 30 seconds to recheck, so a missed notify delays the caller by at most that
	 * long. An InterruptedException ends the wait even though the collection may not be done.
	 */
	protected void waitForExecution(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		ZalmeRioQueueJob job = adapterExecutionWrapper.getJob();
		if (job == null)
		{
			// The synthetic id is the log id, an underscore and the current millis, e.g.
			// "42_1000"; this job is not registered with the listener, so it produces no follow-up
			// jobs.
			job = new ZalmeRioQueueJob();
			job.setJobId(adapterExecutionWrapper.getId() + "_"+ System.currentTimeMillis());	
			adapterExecutionWrapper.setJob(job);
			// The caller waits here, so the cleaning thread must notify this job.
			adapterExecutionWrapper.setRunSynchroniously(true);
		}
		//we need to wait till the job is processed
		synchronized(storeCollectionJobs)
		{
			// Counts loop passes only so the "entered waiting" trace is printed once.
			int notificationCount = 0;
			for(;;)
			{
				if (storeCollectionJobs.contains(job.getJobId()))
				{
					if(print)
						System.out.println(new Date() + " - Data store collection of log " + adapterExecutionWrapper.getId() + " and job " + job.getJobId() + " complete");
					return;
				}
				else
				{
					if (notificationCount == 0)
					{
						if(print)
							System.out.println(new Date() + " - Data store collection of log "  + adapterExecutionWrapper.getId() + " and job " + job.getJobId() + " entered waiting");
					}
					notificationCount++;
				}
				
				try
				{
					storeCollectionJobs.wait((1000 * 30));
				} catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}

	/**
	 * The id stays in the set after notifyAll, so a caller that starts waiting after the notify
	 * still returns at once; a null job is ignored.
	 */
	protected void notifyJob(ZalmeRioQueueJob job)
	{
		if (job != null)
		{
			synchronized(storeCollectionJobs)
			{
				storeCollectionJobs.add(job.getJobId());
				storeCollectionJobs.notifyAll();
			}
		}
	}
	
	/**
	 * Acts only when the job has completed. Popping the wrapper by job id means follow-ups are
	 * scheduled at most once per registration. Nothing is scheduled for interrupted wrappers or
	 * for ignored or canceled jobs. When the run brought no new data, the LogInfo flags for
	 * missing analytics, indexing or consumer data decide whether consumers are forced. The
	 * summary is audited and statistics written before any job is added.
	 */
	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) 
	{
		ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();
		
		if (job.isJobCompleted())
		{
			StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = popAdapterExecutionWrapperByJob(job.getJobId());
			
			if (adapterExecutionWrapper != null && !adapterExecutionWrapper.isInterrupted() && !job.isIgnored() && !job.isCanceled())
			{
				LogInfo logInfo = LogsManager.getInstance().getLogInfo(adapterExecutionWrapper.getId());
				boolean forceDataConsumers = false;
				boolean missingAnalyticsData = false;
				boolean missingIndexingData = false;
				boolean missingDataConsumerData = false;
				if (!adapterExecutionWrapper.isHasNewData())
				{
					missingAnalyticsData = logInfo.isAnalyticsDataMissing();
					missingIndexingData = logInfo.isIndexingMissing();
					missingDataConsumerData = logInfo.isDataConsumerMissing();
				}
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext() , "CHANGE", "Data store collection", "DATA_STORE_COLLECTION", adapterExecutionWrapper.getExecutionSummary());
				adapterExecutionWrapper.writeStatisticsInformation();
				
				// Only missing analytics or indexing data forces consumers. For example, with no
				// new data, indexing missing and analytics present, force is true: the indexing
				// job is added, and the dashboard job is skipped unless the wrapper itself forces
				// consumers.
				forceDataConsumers = missingAnalyticsData || missingIndexingData;
				
				// Follow-ups need consumers allowed globally and, for live wrappers, in live mode,
				// plus a wrapper that wants consumers and finished ok, and at least one reason to
				// run: forced, new data, a rerun or the wrapper's own force flag.
				if (allowDataConsumersRun && (!adapterExecutionWrapper.isLive() || allowDataConsumersRunInLiveMode) && 
						adapterExecutionWrapper.isInitiateDataConsumers() && adapterExecutionWrapper.isOk() &&
						(forceDataConsumers || adapterExecutionWrapper.isHasNewData() || 
								adapterExecutionWrapper.isRerunDataConsumers() || adapterExecutionWrapper.isForceDataConsumers()) &&
						logInfo != null)
				{
					// A rerun deletes the existing index before the indexing job is added, so the
					// index is rebuilt from scratch.
					if (logInfo.isUseIndexing())
					{
						if (adapterExecutionWrapper.isRerunDataConsumers())
						{
							LogDataStoreHelper.removeLogIndex(logInfo.getLbmId());
						}
						// Without forcing, every enabled consumer runs; when forcing, only those
						// whose data is missing run, unless the wrapper demands all of them.
						if (!forceDataConsumers || missingIndexingData || adapterExecutionWrapper.isForceDataConsumers())
						{
							addIndexingJob(job, adapterExecutionWrapper);
						}
					}
					
					boolean runAnalytics = logInfo.isUseAnalytics() && 
						SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
					
					// The dashboard job also runs when the site reports that the dashboard needs
					// to run, even for logs that do not use analytics.
					if (runAnalytics || SiteManagment.getInstance().getZalmerioManagment().isDashboardNeedToRun())
					{
						
						if (adapterExecutionWrapper.isRerunDataConsumers())
						{
							LogDataStoreHelper.removeLogAnalytics(logInfo.getLbmId());
				    }
					
						if (!forceDataConsumers || missingAnalyticsData || adapterExecutionWrapper.isForceDataConsumers())
						{
							addDashboardJob(job, adapterExecutionWrapper);
						}
					}
					
					if (logInfo.isUseDataConsumer() && 
							SiteManagment.getInstance().getZalmerioManagment().isDataConsumerValidAndComponentExists())
					{
						if (adapterExecutionWrapper.isRerunDataConsumers())
						{
							LogDataStoreHelper.removeLogDataConsumer(logInfo.getLbmId());
				    }
					
						// missingDataConsumerData matters only when forcing was triggered by the
						// analytics or indexing flag.
						if (!forceDataConsumers || missingDataConsumerData || adapterExecutionWrapper.isForceDataConsumers())
						{
							addDataConsumerJob(job, adapterExecutionWrapper);
						}
					 } 
					
					if (adapterExecutionWrapper.isRerunDataConsumers())
					{
						LogDataStoreHelper.removeDataForwardConsumer(logInfo.getLbmId());
					}
					
					// Forwarding is added whenever the outer condition holds, with no missing-data
					// filter.
					addDataForwardingJob(job, adapterExecutionWrapper);
				}
			}
		}
 	}

	/**
	 * Indexes the wrapper's log id, passing the wrapper's consumer job level together with the
	 * parent job's level and user.
	 */
	protected void addIndexingJob(ZalmeRioQueueJob job, StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
 		DefaultIndexingHelper.addIndexingJob(job, adapterExecutionWrapper.getId(), job.getUser(),
			adapterExecutionWrapper.getConsumerJobLevel(), job.getJobLevel(), -2L);
	}
	
  /**
   * Every dashboard job shares the static computationQuery built at class load.
   */
  protected void addDashboardJob(ZalmeRioQueueJob job, StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
  {
  	DashboardAdminHelper.addDashboardJob(adapterExecutionWrapper.getId(), computationQuery, job.getUser(), 
  		adapterExecutionWrapper.getConsumerJobLevel(), job.getJobLevel(), -2L);
  	
  }

  /**
   * For internal listener logs, forwarding jobs go to each log the writer collected rather than to
   * the listener id itself; if the adapter or writer is null or nothing was collected, no
   * forwarding job is added. Any other log gets one job for its own id.
   */
  protected void addDataForwardingJob(ZalmeRioQueueJob job, StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
  {
  	String lbmId = adapterExecutionWrapper.getId();
  	if (lbmId.startsWith("*internal") && lbmId.contains("listener"))
  	{
  		StoreCollectionAdapter storeCollectionAdapter = adapterExecutionWrapper.getStoreCollectionAdapter();
 			if (storeCollectionAdapter != null && storeCollectionAdapter.getWriter() != null)
 			{
 				StoreCollectionWriter writer = storeCollectionAdapter.getWriter();
 				Collection<StoreCollectionAdapter> collectedAdapters = writer.getCollectedAdapters();
 				if (CollectionUtils.isNotEmpty(collectedAdapters))
 				{
 					for (StoreCollectionAdapter adapter: collectedAdapters)
 					{
 						DataForwardersHelper.addDataForwardingJob(job, adapter.getLbmId(), job.getUser(), adapterExecutionWrapper.getConsumerJobLevel(), job.getJobLevel());
 					}
 				}
 			}
  	}
  	else
		  DataForwardersHelper.addDataForwardingJob(job, lbmId, job.getUser(), adapterExecutionWrapper.getConsumerJobLevel(), job.getJobLevel());
  }
  
  /**
   * Adds a consumer job for the wrapper's log id, passing the same levels and user as the other
   * follow-up jobs.
   */
  protected void addDataConsumerJob(ZalmeRioQueueJob job, StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
  {
  	DataConsumerHelper.addDataConsumerJob(job, adapterExecutionWrapper.getId(), job.getUser(), 
		adapterExecutionWrapper.getConsumerJobLevel(), job.getJobLevel(), -2L);
  	
  }
	
  /**
   * Runs once at class load, so a later change to the dashboard or computation properties does not
   * affect queries sent from this class.
   */
  static
	{
		 computationQuery = createDashboardQuery();		 
	}
  
	/**
	 * Reads the step size, defaulting to 300000, and the four run flags, each defaulting to true,
	 * from properties, then takes the hour and day merge settings from ComputationConfiguration.
	 */
	protected static ComputationQuery createDashboardQuery()
	{
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		ComputationQuery query = new ComputationQuery();
		long steps = propertyMgr.getPropertyAsLong("dashboard.defaultSteps", 300000L);
    query.setSteps(steps);
    query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
    query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
    query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
    query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));

    
    ComputationConfiguration compConf = ComputationConfiguration.getInstance();
    query.setMergeHourResults(compConf.isMergeHourResults());
    query.setMergeDayResults(compConf.isMergeDayResults());
    
		return query;
	}
	
	/**
	 * Takes wrappers from its own container. A log with no info, or one that is imported with
	 * committed data and needs no verification, goes straight to completedAdapters. For a log
	 * needing verification it chooses between recollecting from the online source, recollecting
	 * through a new wrapper, or rerunning consumers, then puts the result into runningAdapters.
	 * Any Throwable sends the wrapper to completedAdapters so the cleaning thread still finalizes
	 * its job.
	 */
	class CollectionRunnerIssuingThread extends Thread
	{
		AdaptersContainer waitingAdapters;

		public CollectionRunnerIssuingThread(AdaptersContainer waitingAdapters)
		{
			this.waitingAdapters = waitingAdapters;
		}
		
		@Override
		public void run()
		{
			while (runState == RUNNING)
			{
				// A null result just repeats the loop.
				StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = waitingAdapters.next();

				if (adapterExecutionWrapper != null)
				{
					try
					{

						String lbmId = adapterExecutionWrapper.getLbmId();
						LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
						if (logInfo == null || 
								(logInfo.isImported() && logInfo.hasDataCommit() && !logInfo.isNeedToVerifyData()))
						{
							completedAdapters.add(adapterExecutionWrapper);
							continue;
						} 
						
						// Only non-recollect wrappers are verified; a wrapper already marked
						// recollect only has its consumer data deleted before being issued.
						if (!adapterExecutionWrapper.isRecollect() && logInfo.isNeedToVerifyData())
						{
 							LbmCompareResult compareResult = null;
							try
							{
								// If verification throws, the wrapper is completed without
								// collecting.
								compareResult = LogDataStoreHelper.verifyRecollectionNeed(lbmId);
							}
							catch (Exception e)
							{
								log.error("Failed to verify recollection need of log " + logInfo.getLbmName() 
										+ " (" + logInfo.getLbmId() + ")");
								completedAdapters.add(adapterExecutionWrapper);
								continue;
							}
							
							boolean recollect = false;
							boolean recollectFromOnline = false;
							boolean rerunConsumers = false;
							// A null comparison result leaves every flag false, so the wrapper is
							// issued as a plain collection.
							if (compareResult != null)
							{
								recollect = compareResult.isNeedToRecollect();
								if (recollect)
								{
 									recollectFromOnline = compareResult.isCollectFromOnline();
 								}
								else
								{
									// Rerunning consumers is considered only when no recollection
									// is needed.
									rerunConsumers = compareResult.isNeedToRerunConsumers();
 								}
								 
								if(recollectFromOnline)
								{
									// When online recollection is disallowed, the whole
									// recollection is turned off and the wrapper is issued as a
									// plain collection.
									boolean allowRecollectionFromOnline = 
										Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.allowRecollectionFromOnline", true);
									if (!allowRecollectionFromOnline)
									{
										recollect = false;
									}
								}
							}
							 
							if (recollect)
							{
								// Consumer data is deleted before recollecting so index,
								// analytics, consumer and forwarding data are all rebuilt from the
								// new data.
								deleteConsumersData(lbmId);
								if(recollectFromOnline)
								{
									// When collection is not allowed, the wrapper is completed
									// only if the skip condition above holds; otherwise it is
									// issued unchanged, without the recollect flags.
									if (!LogDataStoreHelper.isCollectionAllowed(logInfo))
									{
										if (logInfo == null || 
												(logInfo.isImported() && logInfo.hasDataCommit() && !logInfo.isNeedToVerifyData()))
										{
									  	completedAdapters.add(adapterExecutionWrapper);
											continue;
										}
									}
									else
									{
										adapterExecutionWrapper.setRecollect(true);
										adapterExecutionWrapper.setUseOnlineDataSourceToRecollect(true);
									}
								}
								else
								{
									// The replacement wrapper shares the original's job and is
									// registered under the same log id, replacing the original in
									// executionWrappers; the original stays under the job id,
									// where the cleaning thread later finds it and resubmits it.
									StoreCollectionAdapterExecutionWrapper recollectionAdapterExecutionWrapper = createRecollectAdapterWrapper(lbmId, adapterExecutionWrapper);
									if (recollectionAdapterExecutionWrapper == null)
							  	{
                      completedAdapters.add(adapterExecutionWrapper);
                      continue;
							  	}
							  	else
							  	{
							  		adapterExecutionWrapper = recollectionAdapterExecutionWrapper;
							  		addAdapterExecutionWrapper(recollectionAdapterExecutionWrapper);
							  	}
								}
							}
			 				else if (rerunConsumers)
			 				{
			 					// stateChanged reads this flag to delete and rebuild each kind of
			 					// consumer data.
			 					adapterExecutionWrapper.setRerunDataConsumers(true);
			 				}
						}
						else if (adapterExecutionWrapper.isRecollect())
						{
							deleteConsumersData(lbmId);
						}
						
							if (initAdapterUponIssuing)
							{
								adapterExecutionWrapper.setRunning();
								boolean initOk = adapterExecutionWrapper.init();
								if (initOk)
								{
									runningAdapters.add(adapterExecutionWrapper);
								}
								else
								{
									completedAdapters.add(adapterExecutionWrapper);
								}
							}
							else
								runningAdapters.add(adapterExecutionWrapper);
				 	}
					catch(Throwable e)
					{
						String lbmInfo = adapterExecutionWrapper.getLbmName() + " (" + adapterExecutionWrapper.getLbmId() + ")";
						log.error("Error issueing collector " + lbmInfo , e);
							completedAdapters.add(adapterExecutionWrapper);
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns false when a limited license has exceeded its data volume; otherwise the result
	 * comes from the per-log permission check.
	 */
	protected boolean shouldRunCollection(String lbmId)
	{
		if (ZalmerioLicenseManager.getInstance().isLimitedLicense() &&
				SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded())
			return false;
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		
		return LogDataStoreHelper.isCollectionAllowed(logInfo);
	}
	
	/**
	 * Copies the filter query, job, executers unit and original status from the original wrapper,
	 * and marks the copy as a recollection that starts consumers. A null id or a failure while
	 * building returns null, and the caller then completes the original.
	 */
	protected StoreCollectionAdapterExecutionWrapper createRecollectAdapterWrapper(String lbmId, StoreCollectionAdapterExecutionWrapper originalAdapterExecutionWrapper)
	{
		if (lbmId != null)
		{
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			try
			{		
				String dataFilterQuery = originalAdapterExecutionWrapper.getDataFilterQuery();
				ZalmeRioQueueJob job = originalAdapterExecutionWrapper.getJob();
				StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = new StoreCollectionAdapterExecutionWrapper(lbmId, dataFilterQuery, job);
				adapterExecutionWrapper.setInitiateDataConsumers(true);
				adapterExecutionWrapper.setRecollect(true);
				adapterExecutionWrapper.setJobExecutersUnit(originalAdapterExecutionWrapper.getJobExecutersUnit());
				adapterExecutionWrapper.setOrigStatus(originalAdapterExecutionWrapper.getOrigStatus());
				
				return adapterExecutionWrapper;
			}
			catch (Throwable e)
			{
			 log.error("Failed create recollection job for " + logInfo.getLbmName() + "(" + lbmId + ")", e);	
			 return null;
			}
		}
		return null;
	}
	
	/**
	 * Drains completedAdapters. Each wrapper is closed out once: it is marked complete, its
	 * adapter is set complete or complete with errors, and its log id is popped from
	 * executionWrappers. The wrapper is then finalized or, for a finished recollection done
	 * through a replacement wrapper, the original is resubmitted through addCollectionAdapterJob.
	 * A synchronous caller is notified last, whatever happened before.
	 */
	class CollectionRunnerCleaningThread extends Thread
	{
		@Override
		public void run()
		{
			while (runState == RUNNING)
			{
				try
				{
    			StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = completedAdapters.next();
    
    			if (adapterExecutionWrapper != null)
    			{
    				// A wrapper can reach completedAdapters more than once, since
    				// interruptCollection adds it wherever it currently is; these flags make
    				// repeats do nothing.
    				if (adapterExecutionWrapper.isFinalized() || adapterExecutionWrapper.isComplete())
    			  {
    					//already cleaned up - nothing more to do
    					continue;
    				}

    				String lbmId = adapterExecutionWrapper.getLbmId();
    				
    				boolean collectable = shouldRunCollection(lbmId);
    				
    				StoreCollectionAdapterExecutionWrapper originalExecutionWrapper = null;
    				ZalmeRioQueueJob job = adapterExecutionWrapper.getJob();
    				
    				// Applies only to a still-collectable, uninterrupted recollection through a
    				// replacement wrapper; popping the original by job id takes it away from
    				// stateChanged, and the resubmission below registers it again.
    				if (collectable && !adapterExecutionWrapper.isInterrupted() && adapterExecutionWrapper.isRecollect()
    						&& !adapterExecutionWrapper.isUseOnlineDataSourceToRecollect() && job != null)
    				{
							//get the original wrapper
							originalExecutionWrapper = popAdapterExecutionWrapperByJob(job.getJobId());
							if (originalExecutionWrapper != null)
							{
								String executionSummary = adapterExecutionWrapper.getExecutionSummary();
								if (executionSummary != null && executionSummary.length() > 0)
								{
									originalExecutionWrapper.setPreviousExecutionSummary(executionSummary);
								}
							}
    				}
    				
						// Marked complete before the adapter is touched, so a duplicate entry is
						// skipped even if closing fails.
						adapterExecutionWrapper.setComplete(); 
    				 
    				try
    				{
    				
	    				StoreCollectionAdapter adapter = adapterExecutionWrapper.getStoreCollectionAdapter();
	    				if (adapter != null)
	    				{
	    					//adapter knows when it's completed - this condition checks if it's completed due to an error
	    					if(!adapterExecutionWrapper.isError() && !adapterExecutionWrapper.isInterrupted())
	    					{
	    						adapter.setComplete();
	    					}
	    					else
	    					{
	    				  	adapter.setCompleteWithErrors();
	    					}
	    					if(print)
	    						System.out.println(new Date() + " - " + adapter.getExecutionSummary());
	    				} 
    				} catch(Throwable e)
    				{
    					 log.error("Failed to close adapter " + adapterExecutionWrapper.getId(), e );
    				} finally
    				{
	    				// Removing the log id lets waitForExecutionWrapperToComplete return true
	    				// and allows a new collection of the same log.
	    				popAdapterExecutionWrapper(lbmId);
	    				
	    				try
			      	{
	          if (!adapterExecutionWrapper.isInterrupted())
	         	{
	             	// An interrupted wrapper is always finalized; an uninterrupted one is
	             	// finalized unless an original wrapper was recovered, in which case the
	             	// original runs again and carries the job.
	             	if (originalExecutionWrapper == null)
	             	{
	             	 finalizeExecutionWrapper(adapterExecutionWrapper);
		            } 
	             	else
	             	{
	             		addCollectionAdapterJob(originalExecutionWrapper);
	             	}
	             }	
	    	       else
	    	       {
	    	     	  finalizeExecutionWrapper(adapterExecutionWrapper);
	    	       }
			     	 }
	    	       finally 
	    	       {
	    	       	  
	    	       	  // In a finally so a synchronous caller is released even if finalization
	    	       	  // throws.
	    	       	  if (adapterExecutionWrapper.isRunSynchroniously())
	    	       	    notifyJob(adapterExecutionWrapper.getJob());
	    	       }
    				}
    			} 
    			else
    			{
    				try
    				{
     					// Sleeps 100 ms when the container returns nothing, instead of looping at
     					// once.
     					Thread.sleep(100);
    				} catch (InterruptedException e)
    			{
    			}
    			}
				} catch(Throwable e)
				{
					 // Catches everything so one bad wrapper does not end the cleaning loop.
					 log.error("Error occurred during store collection adapter execution wrapper cleanup", e);
				}
			 }	
			}
		
		/**
		 * The check and set under the wrapper's monitor let only one caller finalize a wrapper. A
		 * still-collectable, uninterrupted recollection done through a replacement wrapper returns
		 * early, because its original wrapper will complete the job. Otherwise the executers unit
		 * is updated and the job state set: an interrupted recollection is canceled, and any other
		 * run records execute time and result, then is finished or canceled depending on whether
		 * the job was stopped.
		 */
		protected void finalizeExecutionWrapper(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
		{
   	  synchronized (adapterExecutionWrapper)
   	  {
   	  	if (adapterExecutionWrapper.isFinalized())
   	  		return;
   	  	adapterExecutionWrapper.setFinalized(true);
   	  }
   	  
     	String lbmId = adapterExecutionWrapper.getLbmId();	
     	if (shouldRunCollection(lbmId) && !adapterExecutionWrapper.isInterrupted() && 
     		adapterExecutionWrapper.isRecollect() && !adapterExecutionWrapper.isUseOnlineDataSourceToRecollect())
     	{
     		return;
     	}
     	ZalmeRioQueueJob job = adapterExecutionWrapper.getJob();
     	ZalmeRioJobExecutersUnit unit = adapterExecutionWrapper.getJobExecutersUnit();
     	// Without a job or an executers unit there is nothing to update.
     	if (job == null || unit == null)
     	{
     	}
     	else
     	{
     		if (adapterExecutionWrapper.isRecollect() && adapterExecutionWrapper.isInterrupted())
     		{
     			// The unit is updated before the state changes, as in the normal path below.
     			unit.updateWaitingThread(job, adapterExecutionWrapper.getJobLevel());
     			job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
     		}
     		else
     		{
				try
				{
					ZalmeRioJobStatistics statistics = job.getStatistics();
					long start = adapterExecutionWrapper.getStartTime();
					ZalmeRioJobTaskResponse res = new ZalmeRioJobTaskResponse(1);
					long end = System.currentTimeMillis();
					long executeTime = end - start;
					
					if (statistics != null)
					{
						// Execute time is recorded only when a positive start time was kept, e.g.
						// started at 1000 and ended at 4000 gives 3000 ms.
						if (start > 0)
								statistics.setExecuteTime(executeTime);
					}
					
					ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
					if (executionInformation != null)
					{
						if (res != null && res.getResultType() == 2)
						{
						 executionInformation.setResultType(ZalmeRioJobExecutionInformation.FAIL);
						 if (res.getMessage() != null)
							 executionInformation.setFailureReason(res.getMessage());
						}
						else
						{
							executionInformation.setResultType(2);
						}
					}
	
				} catch (Throwable e)
				{
					log.error("Failed to execute job " + job, e);
					ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
					if (executionInformation != null)
					{
						executionInformation.setResultType(ZalmeRioJobExecutionInformation.FAIL);
						if (e.getMessage() != null)
							 executionInformation.setFailureReason(e.getMessage());					}
				} finally
				{
					// In a finally so the executers unit is updated and the job leaves its running
					// state even when recording results throws.
					unit.updateWaitingThread(job, adapterExecutionWrapper.getJobLevel());
					
					if (job.isStopped())
					{
						job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
					}
					else
					{
						job.setJobState(ZalmeRioQueueJob.FINISH_JOB_STATE);
						SystemHealthHelper.updateJobInfo(job);
					}
					// Restores the status captured from the original wrapper onto the job.
					job.setJobStatus(adapterExecutionWrapper.getOrigStatus());
				}
     		}
     	}
		}
	}
	
	/**
	 * Every five seconds scans running adapters whose reader is initialized and running. A read
	 * timeout cancels the collection unless the adapter is already canceling and its reader is not
	 * yet interrupted. Once all data is read, a parser idle longer than EXECUTION_TIMEOUT is
	 * cancelled, and after the parser completes the writer is checked the same way. Ids are
	 * collected during the scan and interrupted only afterwards, so the running container is not
	 * changed mid-iteration; the thread also logs periodic snapshots.
	 */
	class CollectionRunnerManagmentThread extends Thread
	{
		/**
		 * Time of the last snapshot, set when the thread is built, so the first snapshot comes one
		 * interval after start.
		 */
		long time = System.currentTimeMillis();
         @Override
         public void run()
		{
			while (runState == RUNNING)
			{
				try
				{
					HashMap<String, StoreCollectionAdapterExecutionWrapper> adapterWrappers = runningAdapters.getWrappers();
					HashSet<String> adaptersToInterrupt = new HashSet<String>();
				
					if (adapterWrappers != null && adapterWrappers.size() > 0)
					{
		 				Iterator<StoreCollectionAdapterExecutionWrapper> it = adapterWrappers.values().iterator();
						StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = null;
						while (it.hasNext())
						{
							
							boolean removeReaderThread = false;
							
							adapterExecutionWrapper = it.next();
							if (adapterExecutionWrapper != null)
							{
								StoreCollectionAdapter adapter = adapterExecutionWrapper.getStoreCollectionAdapter();
								if (adapter != null)
								{
									PerformanceValidationUnit performanceValidationUnit;
									if (adapter.isReaderInitialized() && adapter.isRunning())
									{
										String lbmId = adapter.getLbmId();
										StoreDataSourceReader reader = adapter.getReader();
										performanceValidationUnit = reader != null ? reader.getPerformanceValidationUnit() : null; 
										//monitaring timeout of data readings
										if( performanceValidationUnit != null && reader != null && reader.readTimeout())
										{
											if(print)
												System.out.println(new Date() + " - Adapter " + adapter.getId() + " is reading data " + performanceValidationUnit.getCurrentRunningTime() +  " ms");
											
											// An adapter already canceling whose reader has not
											// seen the interruption takes the reader-replacement
											// path instead of being cancelled again.
											if (adapter.isCancel() && !reader.isCollectionInterrupted())
											{
												// Reader is blocking forever - create a new reader thread
												if (removeReaderThread)
												{
													// Replacement takes the stuck runnable out of the
													// reader pool and adds a new reader built from a
													// fresh data map.
													StoreCollectionRunnable storeCollectionRunnable = reader.getStoreCollectionRunnable();
													if (storeCollectionRunnable != null)
													{
														if(print)
															System.out.println(new Date() + " - Removing current reader thread "+storeCollectionRunnable.toString()+" of collection of " + adapter.getId() + " due to read timeout" + " (" + performanceValidationUnit.getCurrentRunningTime() +  " ms)");
														log.error("Removing current reader thread "+storeCollectionRunnable.toString() + " of collection of " + adapter.getId() + " due to read timeout" + " (" + performanceValidationUnit.getCurrentRunningTime() +  " ms)", new Exception());
														readerThreadsPool.remove(storeCollectionRunnable);
														HashMap<String, Object> runnableDataMap = createRunnableDataMap();
														StoreCollectionThreadsPool storeCollectionThreadsPool = (StoreCollectionThreadsPool) readerThreadsPool;
														storeCollectionThreadsPool.addStoreReader(runnableDataMap);
													}
												}
											}
											else
											{ 
												// Any other read timeout queues the log for
												// interruption after the scan.
												adaptersToInterrupt.add(lbmId);
												if(print)
													System.out.println(new Date() + " - Canceling collection of "+adapter.getId() + " due to read timeout" + " (" + performanceValidationUnit.getCurrentRunningTime() +  " ms)");
												log.error("Canceling collection of "+adapter.getId() + " due to read timeout" + " (" + performanceValidationUnit.getCurrentRunningTime() +  " ms)", new Exception());
 											}
										} 
										
										// Parser time is checked only after the reader has read
										// everything, so a long read is not counted as a parser
										// stall.
										if (reader != null && reader.isAllDataRead())
										{
											//monitoring timeout of parsing 
											DataSourceResultsParser parser = adapter.getParser();
											if (parser != null)
											{
												if (!parser.isCompleted())
												{
													performanceValidationUnit = parser != null ? parser.getPerformanceValidationUnit() : null;
													
													if (performanceValidationUnit != null)
													{
														// End time serves as the last activity, and -1 means
														// none yet, so nothing is timed. With the default
														// 600000 ms, activity 660000 ms ago gives a diff
														// above the limit and the log is interrupted.
														long lastWriterActivity = performanceValidationUnit.getEndTime();
														if (lastWriterActivity != -1)
														{
															long diff = System.currentTimeMillis()-lastWriterActivity;
															if ( diff > EXECUTION_TIMEOUT)
															{
																adaptersToInterrupt.add(lbmId);
																if(print)
																	System.out.println(new Date() + " - Canceling collection of "+adapter.getId() + " due to parser timeout (" + diff +  " ms)");
																log.error("Canceling collection of "+adapter.getId() + " due to parser timeout (" + diff +  " ms)", new Exception());
															}
														}
													}
												}
												else
												{
													//monitoring timeout of writing 
													StoreCollectionWriter writer = adapter.getWriter();						
													
													// The writer is checked only after the parser
													// completes, using the same idle rule.
													if (!writer.isCompleted())
			              	{
														performanceValidationUnit = writer != null ? writer.getPerformanceValidationUnit() : null;
														
														if (performanceValidationUnit != null)
														{
															long lastWriterActivity = performanceValidationUnit.getEndTime();
															if (lastWriterActivity != -1)
															{
																long diff = System.currentTimeMillis()-lastWriterActivity;
																if ( diff > EXECUTION_TIMEOUT)
																{
																	adaptersToInterrupt.add(lbmId);
																	if(print)
																		System.out.println(new Date() + " - Canceling collection of "+adapter.getId() + " due to writer timeout (" + diff +  " ms)");
																	log.error("Canceling collection of "+adapter.getId() + " due to writer timeout (" + diff +  " ms)", new Exception());
																}
															}
														}
			              	}
												}
											}
											
										}
									}
								}
							}
						}
					}
					
					// Each queued id goes through interruptCollection, which closes the adapter
					// and hands the wrapper to the cleaning thread.
					if (adaptersToInterrupt.size() > 0)
					{
						Iterator<String> it = adaptersToInterrupt.iterator();
						
						while (it.hasNext())
						{
							String lbmId = it.next();
							interruptCollection(lbmId);
						}
					}
					
					try
					{
						// Fixed five-second poll; an interrupt only shortens one sleep.
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e)
					{
					}

					// Snapshot logging happens at most once per interval and only when info
					// logging is on; any failure while building the snapshot is swallowed so
					// monitoring continues.
					if (activityLoggingInterval != -1)
					{
						long curr = System.currentTimeMillis();
					  if (curr - time >= activityLoggingInterval)
					  {
					  	time = curr;
					  	if (dataStoreAtivityLog.isInfoEnabled())
					  	{
					  		try
							  	{
							  			
							  		dataStoreAtivityLog.info(getSnapshot());
							  	} catch (Throwable e)
							  	{
							  		
							  	}
					  	}
					  }
					}
				} catch (Throwable t)
				{
					log.error("Error occured in CollectionRunnerManagementThread", t);
				}
			}
		}
	}

	/**
	 * Removes the index, analytics, consumer and forwarding data of a log so that a recollection
	 * rebuilds all of them.
	 */
	protected void deleteConsumersData(String lbmId)
	{
		LogDataStoreHelper.removeLogIndex(lbmId);
		LogDataStoreHelper.removeLogAnalytics(lbmId);
		LogDataStoreHelper.removeLogDataConsumer(lbmId);
		LogDataStoreHelper.removeDataForwardConsumer(lbmId);
 	}
	
	HashMap<String, PerformanceValidationUnit> performanceValidationUnits = new HashMap<String, PerformanceValidationUnit>();
	/**
	 * Call only after init, since the containers, queues and disposer pool are null before it. The
	 * text covers the waiting, running and completed containers, the disposer pool and both
	 * queues; the user waiting container and the reader, parser and writer pools are not included.
	 */
	public  String getSnapshot()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Containers:\n");
		sb.append("Waiting adapters: " + this.waitingAdapters.getSnapshot() + "\n");
		sb.append("Running adapters: " + this.runningAdapters.getSnapshot() + "\n");
		sb.append("Completed adapters: " + this.completedAdapters.getSnapshot() + "\n");
		sb.append("Threads pools:\n");
		sb.append("Disposers threads pool: " + ((StoreCollectionThreadsPool)this.disposerThreadsPool).getSnapshot() + "\n");
		sb.append("Queues:\n");
		sb.append("Data packets queue: " + this.dsResultsQueue.getSnapshot() + "\n");
		sb.append("Log record persistencies queue: " + this.logRecordPersistenciesQueue.getSnapshot());
		
		return sb.toString();
	}
}
