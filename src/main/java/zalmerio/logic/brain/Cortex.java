/*
 * Runs the brain's processing loop for one data session, turning atomic models into routines and
 * transactions. init builds the correlators, status, rules, life-cycle, cleaner and event managers
 * in dependency order, then wires the transaction writers and loads the workflow. start launches
 * FlowHandler threads; each takes messages from the subscriber given by setSubscriber, builds
 * routines through RoutineCorrelator and runs each through the workflow or processRoutine. A
 * "Finished" admin message calls doFinished, which forwards the finish downstream, waits for the
 * writers and sets the status to COMPLETE. Listeners are notified on each status change.
 */
package zalmerio.logic.brain;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusEvent;
import zalmerio.eye.common.JobStatusListener;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.BlockingQueue;
import zalmerio.eye.workflow.WorkFlowContext;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkFlowConfiguration;
import zalmerio.eye.workflow.ZalmerioWorkFlowManager;
import zalmerio.eye.workflow.helpers.FieldMapper;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.brain.repository.writers.DefaultTransactionWriterFactory;
import zalmerio.logic.brain.repository.writers.MultiTransactionWriters;
import zalmerio.logic.brain.timer.LifeCycleMgr;
import zalmerio.logic.brain.timer.OfflineLifeCycleMgr;
import zalmerio.logic.brain.timer.OnlineLifeCycleMgr;
import zalmerio.logic.com.CommunactionManager;
import zalmerio.logic.com.CommunicationAdminMessage;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.com.Subscriber;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;
import zalmerio.logic.util.db.PoolingDBAccount;

public class Cortex  {
	public static final String BRAIN_COMP_ELE = "BrainComp";
	
	public static final int NOT_STARTED_STATUS = 0;
	public static final int STARTED_STATUS = 1;
	public static final int STOPPED_STATUS = 2;
	public static final int FINISHED_STATUS = 3;
	
	protected Logger		log = Logger.getLogger(getClass());
	
	protected BrainConfigurationBuilder configurationBuilder;
	protected Subscriber subscriber;
	
	protected RoutineCorrelator			 routineCorrelator;
	protected TransactionCorrelator		 tranCorrelator;
	protected RulesManager				 rulesManager;
	protected StatusManager				 statusManager;
	protected CleanerManager 			 cleaner;
	protected EventMgr					 eventMgr;
	protected LifeCycleMgr 				 lifeCycMgr = null;	
	
	/**
	 * Worker runnables; init always creates exactly one, and start pairs each with a new thread at
	 * the same index in threads.
	 */
	protected FlowHandler[] handlers;
	protected Thread[] threads;	
	
	/**
	 * True unless the session runtime has an id other than "0"; it picks the online or offline
	 * life-cycle manager and the database media policy in FlowHandler.
	 */
	protected boolean isOnline = true; 

	protected String status = "UNKNOWN";
	protected ArrayList listeners;

	protected CortexCommunactionManager			 commManager;
	protected MultiTransactionWriters 			 writers;
	
	/**
	 * Media policy for online sessions: 1 (the default) opens media and closes it again when idle,
	 * 2 keeps it open, and any other value never opens it.
	 */
	protected int keepOnlineMediaOpen = 
		Configuration.propertiesManager.getPropertyAsInt("logic.cortex.keepOnlineMediaOpen",1); 	
	
	protected BrainSessionDataRepository brainDataSesRepository = null;
	protected BrainSessionConfigurationRepository brainSessionConfigRepository = null;
	 
	protected ZalmerioWorkFlowConfiguration workFlow;
	
	public Cortex(
			BrainSessionDataRepository _brainDataSesRepository,
			BrainSessionConfigurationRepository _brainSessionConfigRepository) {
		this.brainDataSesRepository = _brainDataSesRepository;
		this.brainSessionConfigRepository = _brainSessionConfigRepository;
		
		// A null session or session id "0" keeps the cortex online; for example id "7" makes it
		// offline.
		DataSessionRuntime session = brainDataSesRepository.getTransactionHandler().getDataSessionRuntime();
		if (session != null &&
			!(session.getId().equals("0"))) {
			isOnline = false;
		}
	}
		
	/**
	 * Must run before start, and the order matters: cleaner needs lifeCycMgr and statusManager,
	 * and tranCorrelator needs cleaner.
	 */
	public void init() {	
		status = "UNKNOWN";
		
		routineCorrelator = new RoutineCorrelator(brainDataSesRepository);
		routineCorrelator.init();

		rulesManager = new RulesManager(brainDataSesRepository);
		rulesManager.init();

		statusManager = new StatusManager(
				brainDataSesRepository,
				brainSessionConfigRepository);
		statusManager.init();
		
		if (isOnline) {
			lifeCycMgr = new OnlineLifeCycleMgr(brainDataSesRepository);
		} else {
			lifeCycMgr = new OfflineLifeCycleMgr(brainDataSesRepository);
		}
		lifeCycMgr.init();
		
		cleaner = new CleanerManager(brainDataSesRepository,lifeCycMgr,statusManager);
		cleaner.init();

		eventMgr = new EventMgr(brainDataSesRepository);
		eventMgr.init();
		
		tranCorrelator = new TransactionCorrelator(brainDataSesRepository,cleaner);
		tranCorrelator.init();
		
		commManager = new CortexCommunactionManager();
		
		boolean useWriters = true;
		if (useWriters) {
			DefaultTransactionWriterFactory writerFactory = new DefaultTransactionWriterFactory();
			writerFactory.setRep(brainDataSesRepository);
			writers = new MultiTransactionWriters();
			// Writers consume from the same bounded queue that the cleaner publishes transactions
			// into below.
			writers.setSubscriber(commManager.getSubscriber());
			writers.setFactory(writerFactory);
			
			cleaner.setTranPublisher(commManager.getPublisher());
			// Non-online sessions always get true; online ones get true only when
			// logic.cortex.writeOnlineToDb is false, and that property defaults to true.
			boolean isOffline = true;
			if (isOnline) {
				boolean writeOnlineToDb = 
					Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("logic.cortex.writeOnlineToDb", true);
				isOffline = !writeOnlineToDb;
			}
			
			brainDataSesRepository.getTransactionHandler().setOffline(isOffline);
			brainDataSesRepository.getRoutineHandler().setOffline(isOffline);
			brainDataSesRepository.getEdgeHandler().setOffline(isOffline);
		}
		
		
		
		ZalmerioWorkFlowManager manager;
		manager = new ZalmerioWorkFlowManager(
				new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/workflow/CortexWorkFlow.xml"));
		//set the configurations.
		WorkFlowContext context = ZalmerioWorkFlowConfiguration.createContext();
		
		// Exposes the managers under fixed names so the workflow tasks in CortexWorkFlow.xml can
		// reach them.
		FieldMapper mapper = context.getFieldMapper();
		mapper.setNew("BrainDataSessionRep", brainDataSesRepository);	
		
		mapper.setNew("CortexRulesManager", rulesManager);
		mapper.setNew("CortexStatusManager", statusManager);
		mapper.setNew("CortexLifeCycleManager", lifeCycMgr);
		mapper.setNew("CortexEventManager", eventMgr);
		mapper.setNew("CortexCleanerManager", cleaner);
		mapper.setNew("CortexTranCorrelator", tranCorrelator);
		workFlow = manager.getZalmerioWorkFlowConfiguration(context);
		
		handlers = new FlowHandler[1];
		for (int i = 0 ; i < handlers.length; i++) {
			handlers[i] = new FlowHandler();
		}
	}


	/**
	 * Requires init and setSubscriber first, since the handlers read the subscriber field and
	 * iterate handlers.
	 */
	public void start() {
		setStatus("RUNNING");

		lifeCycMgr.start();

		if (writers != null) {
			writers.start();
		}
		
		threads = new Thread[handlers.length];
		for (int i = 0 ; i < handlers.length; i++) {
			handlers[i].setOperationStart();
			threads[i] = new Thread(handlers[i]);
			threads[i].start();
		}
	}
	
	public void stop() {
		for (int i = 0 ; i < handlers.length; i++) {
			handlers[i].stopOperation();
			// The interrupt is sent while holding the handler's monitor, so it can only land
			// between messages or during subscriber.get, not inside one item's processing. The
			// handler's own thread is skipped because it would interrupt itself.
			if (threads[i] != Thread.currentThread()) {
				synchronized (handlers[i]) {
					threads[i].interrupt();
				}
			}
		}
		
		lifeCycMgr.stop();

		if (writers != null) {
			writers.stop();
		}		
		
		setStatus("STOPPED");
	}

	public BrainConfigurationBuilder getConfigurationBuilder() {
		return configurationBuilder;
	}
	
	public void setConfiguration(Element elem) {
		
	}
	
	public void setConfigurationManager(
			BrainConfigurationBuilder configurationBuilder) {
		this.configurationBuilder = configurationBuilder;
	}
	
	public Subscriber getSubscriber() {
		return subscriber;
	}
	
	public void setSubscriber(Subscriber subscriber) {
		this.subscriber = subscriber;
	}
	
	/**
	 * Rebuilds in-memory state from the repository: it replays uninitialized routines, refreshes
	 * status and rules from the last modified transactions, and registers every non-dummy
	 * transaction and every routine with the life-cycle manager.
	 */
	protected void initFirstOperations() {
		Routine[] routines = 
			brainDataSesRepository.getRoutineHandler().getUnInitRoutinesList(true);
		processRoutines(routines);
		
		Transaction[] lastTrans = 
			brainDataSesRepository.getTransactionHandler().getLastModifiedTransactions(1);
		for (int i = 0; i < lastTrans.length ; i++) {
			statusManager.updateStatus(lastTrans[i]);			
			rulesManager.updateRules(lastTrans[i]);
		}
		
		Transaction[] allTransaction = 
			brainDataSesRepository.getTransactionHandler().getAllTransactions();
		for (int i = 0; i < allTransaction.length ; i++) {
			if (allTransaction[i].isDummy()) {
				continue;
			}
			lifeCycMgr.addTransaction(allTransaction[i]);
		}

		Routine[] allRoutines = 
			brainDataSesRepository.getRoutineHandler().getAllRoutines();
		for (int i = 0; i < allRoutines.length ; i++) {			
			lifeCycMgr.addRoutine(allRoutines[i], false);
		}
	}
	
	/**
	 * A null array does nothing; a failure in one routine is logged and the remaining routines
	 * still run.
	 */
	protected void processRoutines(Routine[] routines) {
		long start = System.currentTimeMillis();
		if (routines == null) {
			return;
		}
		for (int i = 0; i < routines.length ; i++) {
			try {
				processWorkFlowRoutine(routines[i]);
			} catch(Exception ex){
				log.error("Failed in process routine " + routines[i],ex);
			}
		}
		long end = System.currentTimeMillis();
		if (log.isDebugEnabled()) {
			log.debug("time to process routines = " + (end - start));
		}
	}
	
	/**
	 * Binds the routine as "Routine" and runs the "cortex" task; processRoutine is used only when
	 * no workflow was loaded.
	 */
	protected void processWorkFlowRoutine(Routine routine) {
		if (workFlow != null) {
			WorkFlowContextRuntime runtime = new WorkFlowContextRuntime() ;
			runtime.getFieldMapper().setNew("Routine", routine);
			try {
				workFlow.executeTask("cortex", runtime, true);
			} catch(Exception ex) {
				log.error("Failed to processWorkFlowRoutine",ex);
			}
		}
		else {		
			processRoutine(routine);
		}		
	}
	
	/**
	 * Transaction updates happen only when the correlator returns a transaction, but the
	 * life-cycle clock advances for every routine. Routines in system state 2 are also registered
	 * with the life-cycle manager.
	 */
	protected void processRoutine(Routine routine) {
		Transaction tran = tranCorrelator.updateTransaction(routine); 
		if (tran != null) {	
			statusManager.updateStatus(tran);			
			statusManager.updateStatusForRoutine(routine);
			rulesManager.updateRules(tran);
			if (tran.isNew()) {
				lifeCycMgr.addTransaction(tran);
			}
			if (routine.getSystemState() == 2) {
				lifeCycMgr.addRoutine(routine);
			}
			cleaner.doClean(tran);
		}
		
		lifeCycMgr.updateTime(routine.getCreatedTimeStamp());
	}

	public void configurationChanged() {
		
	}	

	/**
	 * Disposing the queue also affects every publisher and subscriber handed out by commManager,
	 * since they all share it.
	 */
	public void dispose() {
		clearJobStatusListeners();
		if (brainDataSesRepository != null) {
			brainDataSesRepository.clear();
		}
		if (writers != null) {
			writers.dispose();
		}
		if (commManager != null) {
			commManager.queue.dispose();
		}
	}
	
	/**
	 * Every getPublisher and getSubscriber call returns a new wrapper around one bounded queue,
	 * whose capacity comes from logic.cortexToWriter.com.size (default 10). A non-numeric value
	 * makes the constructor throw.
	 */
	class CortexCommunactionManager implements CommunactionManager {
		final BlockingQueue queue = 
			new BlockingQueue(Integer.parseInt(Configuration.getInstance().getPropertiesManager().getProperty("logic.cortexToWriter.com.size", "10"))); 
		
		public CortexCommunactionManager() {
		
		}
		
		public Publisher getPublisher() {
			return new Publisher() {
				public void publish(CommunicationMessage obj) {					
					queue.push(obj);					
				}				
			};
		}
		
		public Subscriber getSubscriber() {
			return new Subscriber() {
				public CommunicationMessage get() { 
					return (CommunicationMessage)queue.pop();
				}
				public void dispose() {
					queue.dispose();
				}
			};
		}
	}
	
	class FlowHandler implements Runnable {		
		protected boolean isRunning = true;		
		
		protected AtomicModel atomic;
		
		/**
		 * Message type 1 carries an AtomicModel to process. Type 2 is an admin message: a String
		 * "Finished" ends the thread after doFinished, and null data counts as idle.
		 */
		public void run() {
			DBMedia db = null;
			
			DBAccount relevantAccount = brainDataSesRepository.getDBAccount();
			double cpuLimit = ConfigMgr.getInstance().getCpuLimit();
			boolean isPoolingAccount = (relevantAccount != null && relevantAccount instanceof PoolingDBAccount);
			
			// ratio of idle time to work time needed to stay under the cpu limit
			double cpuLimitFactor = -1;
			// Example: cpuLimit 25 gives factor (100-25)/25 = 3. If diff is 200 ms, the handler
			// sleeps 600 ms. A limit outside 0 to 100 leaves the factor at -1, so it never sleeps.
			if (cpuLimit > 0 && cpuLimit < 100) {
				cpuLimitFactor = (100 - cpuLimit) / cpuLimit;
			}
			
			long start = System.currentTimeMillis();
			if (writers != null) {
				writers.start = start;
			}
			long end = 0;
			int routinesCount = 0;
			try {
				while (isRunning) {
					try {
						CommunicationMessage msg  = null;
						// While an atomic is already held, no message is fetched, so msg stays
						// null and the held atomic is dropped below.
						if (atomic == null) {
							msg = subscriber.get();
						}
						synchronized (this) {
							if (msg == null) {
								if (atomic != null) {
									atomic = null;
								}
								continue;
							}
							
							if (msg.getType() == 1) {
								atomic = (AtomicModel)msg.getData();
							}
							else if (msg.getType() == 2) {
								String data = (String)msg.getData();
								if (data != null) {
									//create the db.
									if (db == null &&
										(!isOnline || keepOnlineMediaOpen())) {
										// Media is opened per thread only for non-pooling
										// accounts. If the new media turns out to be a connection
										// pool, it is closed and the account is treated as pooling
										// from then on, so no more per-thread media is created.
										if (!isPoolingAccount) {
											db = LogicMediaManager.getInstance().createNewMedia(
													relevantAccount,Thread.currentThread());
											if (db != null) {
												isPoolingAccount = db.isConnectionPool();
												if (isPoolingAccount) {
													LogicMediaManager.getInstance().closeMedia(db);
													db = null;
												}
											}
										}	
									}
																			
									CommunicationAdminMessage adminMessage = (CommunicationAdminMessage)msg;
									if (data.equals("Finished")) {											
										try {
											doFinished(adminMessage.getTimestamp());
										} catch(Exception ex) {
											log.error("Failed to doFinished",ex);
										}
										isRunning = false;
										return;
									}
								}
								else {
									// Under the on-demand policy, an idle admin message releases
									// the online media until the next atomic arrives.
									if (isOnline && 
										keepOnlineMediaOpenOnDemand()) {
										if (db != null) {
											LogicMediaManager.getInstance().closeMedia(db);
											db = null;
										}
									}
								}
							}
							if (atomic != null) {
								if (db == null &&
									(!isOnline || keepOnlineMediaOpen())) {
									if (!isPoolingAccount) {
										db = LogicMediaManager.getInstance().createNewMedia(
												relevantAccount,Thread.currentThread());
										if (db != null) {
											isPoolingAccount = db.isConnectionPool();
											if (isPoolingAccount) {
												LogicMediaManager.getInstance().closeMedia(db);
												db = null;
											}
										}
									}											
								}
																
								// diff is measured from when run began, and the sleep happens
								// inside the synchronized block, so stop waits for it to end
								// before interrupting.
								routinesCount++;
								processRoutines(
										routineCorrelator.buildRoutine(atomic));
								
								atomic = null;
								
								end = System.currentTimeMillis();
								long diff = end - start;		
								
								if (cpuLimitFactor > 0) {
									long delayTime = (long)(cpuLimitFactor * diff);
									if (delayTime > 0) {
										Thread.sleep(delayTime);
									}
								}
							}
							else {
								if (isOnline && 
									keepOnlineMediaOpenOnDemand()) {
									if (db != null) {
										LogicMediaManager.getInstance().closeMedia(db);
										db = null;
									}
								}
							}
						}
					} catch(Exception ex) {
						// An interrupt from stop ends the loop; any other failure is logged, and
						// the atomic is discarded so the next message can be read.
						if (ex instanceof InterruptedException) {									
							break;
						}
						log.error("Failed while Cortex flow is running with atomic " + atomic,ex);
						atomic = null;
					}
					finally {
						// With a pooling account, media opened during an iteration is closed at
						// the end of that same iteration.
						if (isPoolingAccount && db != null) {
							LogicMediaManager.getInstance().closeMedia(db);
							db = null;
						}
					}
				}
			}
			finally {
				// Closes any media still held, whether the loop ended by interrupt, by stop or by
				// "Finished".
				if (db != null) {
					LogicMediaManager.getInstance().closeMedia(db);
				}
				if (log.isDebugEnabled()) {
					String timeStr = 
						"Cortex end for session "+ 
						brainDataSesRepository.getDataSessionRuntime().getId() + 
						" in " + (System.currentTimeMillis() - start)
						+ " , " + CleanerManager.count + " , " + routinesCount;
					log.debug(timeStr);
				}
			}
		}
		
		public void setOperationStart() {
			isRunning = true;
		}
		
		public void stopOperation() {
			isRunning = false;
		}	
	};
	
	/**
	 * Failures in the status and cleaner steps are logged only. The "Finished" message is still
	 * sent on the writers' queue, and the cortex still waits for the writers before reporting
	 * COMPLETE.
	 */
	protected void doFinished(long timestamp) {
		try {
			statusManager.doAdminStatus(1, timestamp);
			cleaner.doFinished();
		} catch(Exception ex) {
			log.error("Failed to doFinished",ex);
		}

		CommunicationAdminMessage adminMsg 
			= new CommunicationAdminMessage(
					-1L,
					2,
					"Finished");

		
		
		commManager.getPublisher().publish(adminMsg);
		
		if (writers != null) {
			writers.waitFoFinish();
		}

		
		setStatus("COMPLETE");
	}
	
	public String getStatus() {
		return this.status;
	}
	
	/**
	 * Notifies only when newStatus is a different String reference from the current status.
	 */
	protected void setStatus(String newStatus) {
		if (status == newStatus) {
			return;
		}
		this.status = newStatus;
		fireJobStatusEvent();
	}
	
	/**
	 * Ignores null and duplicate listeners, but creates the list on the first call either way.
	 */
	public void addJobStatusListener(JobStatusListener listener) { 
		if (listeners == null) {
			listeners = new ArrayList();
		}
		if (listener == null) return;
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeJobStatusListener(JobStatusListener listener) {
		if (listener == null) return;
		if (listeners == null) return;
		listeners.remove(listener);
	}
	
	public void clearJobStatusListeners() {
		if (listeners == null) return;
		listeners.clear();
	}

	public void fireJobStatusEvent() {
		fireJobStatusEvent(new JobStatusEvent(this, getStatus()));
	}
	
	/**
	 * Listeners are called in registration order; an exception from one propagates to the caller
	 * and the later listeners are skipped.
	 */
	public void fireJobStatusEvent(JobStatusEvent evt) {
		if (evt == null) 		  return;
		if (listeners == null) return;
		for (int i=0;i<listeners.size();++i) {
			((JobStatusListener)listeners.get(i)).statusChanged(evt);
		}
	}
	
	protected boolean keepOnlineMediaOpenOnDemand() {
		return ((keepOnlineMediaOpen == 1));
	}
	
	protected boolean keepOnlineMediaAlwaysOpen() {
		return ((keepOnlineMediaOpen == 2));
	}
	
	protected boolean keepOnlineMediaOpen() {
		return keepOnlineMediaOpenOnDemand() || keepOnlineMediaAlwaysOpen();
	}
}
