/*
 * Client side of a job worker. It connects to a master over HTTP or through a per-worker message
 * directory, then runs a thread that repeatedly asks sendNextWorkingMessage how long to wait. When
 * an input queue is set, a second thread drains that queue into newJobs. masterConn must be set
 * before init, and init before start; with no masterConn, init returns before creating any client
 * or thread. Subclasses supply the job request and state handling and share workingJobs,
 * changedJobsList and newJobs under changedLock, while dispose cancels both loops, closes the
 * client and threads, and stops every job still in workingJobs.
 */
package zalmerio.eye.jobs.workers.com.client;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;
import zalmerio.eye.jobs.workers.ZalmeRioJobWorkingUnit;
import zalmerio.eye.jobs.workers.com.ZalmeRioJobCommunicationService;
import zalmerio.eye.jobs.workers.com.client.impl.ZalmeRioJobMessagingClient;
import zalmerio.eye.jobs.workers.com.client.producers.ZalmeRioJobsInitProducerHandler;
import zalmerio.eye.messaging.fs.ZalmerioFileSystemMessageClient;
import zalmerio.eye.messaging.http.ZalmeRioServerPoolHttpClientCommunication;

public abstract class ZalmeRioJobAbstractClientWorkingUnit extends ZalmeRioJobCommunicationService implements ZalmeRioJobRunnableFactory, ZalmeRioJobStateListener {
	
	/**
	 * Read from configuration when the instance is created, defaulting to 3.
	 */
	protected int jobsLevelCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.levelsCount", 3);
	protected ZalmeRioJobThreadsUtilization threadsUtilization = null;
	protected ZalmeRioJobThreadsUtilization newJobsThreadsUtilization = null;
	
	protected ZalmeRioJobWorkerClient clientComm = null;
	protected boolean isCancel = false;
	protected boolean isInitiliaze = false;
	
	protected String workerId = null;
	protected ArrayList changedJobsList = null;
	protected ArrayList<ZalmeRioQueueJob> newJobs=null;
	/**
	 * Guards workingJobs and newJobs, which the polling thread, the new-jobs thread and job state
	 * callbacks can all reach.
	 */
	protected Object changedLock = new Object();
	protected ZalmeRioJobsQueue newJobsInputQueue= null;
	
	protected String masterConn=null;
	
	protected HashMap <String, ZalmeRioQueueJob> workingJobs= new HashMap<String, ZalmeRioQueueJob>();
	
	protected long lastSendSystemStatus=-1;
	
	/**
	 * Time of the first connection error in the current run of failures, reset to -1 after a
	 * successful request; writeWorkingError uses it to throttle logging.
	 */
	protected long lastConnectionErrorTimestamp=-1;
	
	/**
	 * Resets cancellation and takes the worker id from the machine name UID. An existing
	 * clientComm, such as one given through setClientComm, is kept. Otherwise a connection string
	 * starting with "http" gets an HTTP client with a trailing slash added and registration
	 * properties attached, and any other value uses a file system client over
	 * temp/jobs/workers/<workerId> under the root path. The working thread pool uses this object
	 * as its runnable factory.
	 */
	@Override
	public void init() throws Exception {
		this.isCancel = false;
		
		workerId = Configuration.getMachineNameUid();
		
		if (masterConn == null || masterConn.length() == 0) {
			return;
		}
		
		if (clientComm == null) {

			// This is a prefix test, so an "https" address also takes this branch.
			if (masterConn.startsWith("http")) {

				Properties prop = new Properties();

				if (!masterConn.endsWith("/")) {
					masterConn +="/";
				}
				prop.setProperty("zalmerioURL", masterConn);
				prop.setProperty("writeErrors", "false");

				ZalmeRioServerPoolHttpClientCommunication httpComm = new ZalmeRioServerPoolHttpClientCommunication(prop);
				httpComm.setAgent(true);
				httpComm.setRegisterProp(createRegisterProperties());

				ZalmeRioJobMessagingClient comm = new ZalmeRioJobMessagingClient();

				comm.setComm(httpComm);
				this.clientComm = comm;
				

			} else {
				File dir = new File (Configuration.ZALMERIO_ROOT_PATH + "temp/jobs/workers");
				// Creates only the shared parent directory; the per-worker directory is passed to
				// the file system client as its messages directory.
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				File queueDir = new File (Configuration.ZALMERIO_ROOT_PATH + "temp/jobs/workers/" + workerId);
				
				ZalmeRioJobMessagingClient comm = new ZalmeRioJobMessagingClient();
				Properties prop = new Properties();
				prop.setProperty("messagesDirectory", queueDir.getAbsolutePath());
				
				comm.setComm(new ZalmerioFileSystemMessageClient(prop));
				
				this.clientComm = comm;
				
			}
		}
		
		
		if (this.clientComm != null) {
			clientComm.init();
		}
		
		threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobClientWorkingUnit", this, 1, 1);
		threadsUtilization.init();
		// The new-jobs thread is created only if the input queue was set before init.
		if (newJobsInputQueue != null) {
			newJobsThreadsUtilization =  new ZalmeRioJobThreadsUtilization("ZalmeRioJobClientNewJobsUnit",new NewJobClientRunnableFactory(), 1, 1);
			newJobsThreadsUtilization.init();
		}
	}

	@Override
	public void start() throws Exception {
		if (clientComm != null) {
			clientComm.start();
		}
		if (threadsUtilization != null) {
			threadsUtilization.start();
		}
		if (newJobsThreadsUtilization != null) {
			newJobsThreadsUtilization.start();
		}
	}

	@Override
	public void dispose() {
		// Set first so both runnable loops see cancellation before their threads are disposed.
		isCancel = true;
		if (clientComm != null) {
			clientComm.dispose();
		}
		if (threadsUtilization != null) {
			threadsUtilization.dispose();
		}
		if (newJobsThreadsUtilization != null) {
			newJobsThreadsUtilization.dispose();
		}
		stoppedWorkingJobs();
	}
	
	/**
	 * Copies the jobs while holding changedLock and stops them after releasing it, so stopJob runs
	 * without the lock. Each job is stopped with reason RESCHED_JOB, and a failure is logged
	 * without halting the rest.
	 */
	protected void stoppedWorkingJobs() {
		ArrayList<ZalmeRioQueueJob> jobs = new ArrayList<ZalmeRioQueueJob>(); 
		synchronized (changedLock) {
			jobs.addAll(workingJobs.values());
		}
		for (ZalmeRioQueueJob zalmeRioQueueJob : jobs) {
			try {
				zalmeRioQueueJob.stopJob(ZalmeRioQueueJob.Reason.RESCHED_JOB);
			} catch (Exception e) {
				log.error("Failed to stop job " + zalmeRioQueueJob);
			}
		}
	}

	@Override
	public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
		ZalmeRioJobClientWorkingRunnable executer = new ZalmeRioJobClientWorkingRunnable(this);
		return executer;
	}

	public ZalmeRioJobWorkerClient getClientComm() {
		return clientComm;
	}

	public void setClientComm(ZalmeRioJobWorkerClient clientComm) {
		this.clientComm = clientComm;
	}
	
	protected boolean isUI() {
		return false;
	}

	/**
	 * Sends an init message carrying the worker id, the local working unit's timestamp and the UI
	 * flag. The unit counts as initialized only when the producer reports no error. It returns
	 * false without sending anything when no "ZalmeRioLocalWorkingUnit" worker is registered.
	 * Connection failures go through the throttled writeWorkingError, and other errors are logged.
	 */
	public boolean sendInitWorkingUnit() {
		
		this.isInitiliaze = false;
		
		try {
			
			// Jobs still running locally are stopped before the unit re-registers with the master.
			stoppedWorkingJobs();
			
			ZalmeRioJobsManager jobsMgr = ZalmeRioJobsManager.getInstance();
			ZalmeRioJobWorkingUnit workerUnit = jobsMgr.getWorker("ZalmeRioLocalWorkingUnit");
			if (workerUnit == null) {
				return false;
			}
			
			ZalmeRioJobsInitProducerHandler producer = new ZalmeRioJobsInitProducerHandler(workerId);
			producer.setWorkerTimestamp(workerUnit.getWorkerTimestamp());
			producer.setUi(isUI());
			
			clientComm.sendMessage(producer);
			
			String error = producer.getError();
			
			if (error == null || error.length() == 0) {
				this.isInitiliaze = true;
			} else {
				
				if (!writeWorkingError(producer.getCause())) {
					log.error("Failed to send init working with error " + error);
				}
			}

		} catch (Exception e) {
			log.error("Failed to initiliaze working unit", e);
		}
		
		return isInitiliaze();
	}
	
	public abstract boolean sendJobsRequest() throws Exception;
	
	/**
	 * Performs one polling step and returns the sleep time in milliseconds for the working loop.
	 * It returns -1, which ends the loop, when there is no client, and 1000 after a failed
	 * reconnect or an exception. It returns 30000 while initialization keeps failing, 100 when
	 * sendJobsRequest returns false and 10 when it returns true. Being synchronized, only one step
	 * runs at a time on this unit.
	 */
	public synchronized long sendNextWorkingMessage() {

		if (clientComm == null) {
			
			return -1; // stop working
		}
		
		// Tries to reconnect with init then start, and checks the connection again before going
		// on.
		if (!clientComm.isConnected()) {
			
			clientComm.init();
			clientComm.start();
			
			if (!clientComm.isConnected()) {
				return 1000;
			}
		}
		
		try {
			
			if (!isInitiliaze()) {
				sendInitWorkingUnit();
				
				if (!isInitiliaze()) {
					return 30*1000;
				}
				lastConnectionErrorTimestamp=-1;
			}
			
			boolean result = sendJobsRequest();
			lastConnectionErrorTimestamp=-1;
			
			if (!result) {
				return 100;
			} 

		} catch (Exception e) {
			
			if (!writeWorkingError(e.getCause())) {
				log.error("Failed to send next  working message" , e);
			}
			return 1000;
		}
		
		return 10;
	}
	
	/**
	 * Handles only ConnectException and SocketException, returning true so callers skip their own
	 * logging. With the default 60000 ms window, the first error in a run only records its time. A
	 * later error is logged once more than 60000 ms have passed since the recorded time, which
	 * then moves forward. A setting of -1 logs every such error, and any other throwable or null
	 * returns false.
	 */
	protected boolean writeWorkingError(Throwable e) {
		
		if (e != null && (e instanceof ConnectException || e instanceof SocketException)) {
			
			long timeFromLastError = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.processor.client.errorsWriteTime", 60000);
			if ((timeFromLastError ==-1) || (lastConnectionErrorTimestamp > 0 && System.currentTimeMillis() - lastConnectionErrorTimestamp > timeFromLastError)) {
				log.error("Failed to send next  working message" , e);
				lastConnectionErrorTimestamp = System.currentTimeMillis();
			} else {
				if (lastConnectionErrorTimestamp <= 0) {
					lastConnectionErrorTimestamp = System.currentTimeMillis();
				}
			}
			
			return true;
		}
		return false;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public synchronized boolean isInitiliaze() {
		return isInitiliaze;
	}

	public synchronized void setInitiliaze(boolean isInitiliaze) {
		this.isInitiliaze = isInitiliaze;
	}
	
	/**
	 * Passes on only events whose source is a ZalmeRioQueueJob, to the subclass hook.
	 */
	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) {
		
		if (!(event.getSource() instanceof ZalmeRioQueueJob)) {
			return;
		}
		ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();
		if (job == null) {
			return;
		}
		
		stateChanged(event, job);
	}
	
	protected abstract void stateChanged(ZalmeRioJobStateEvent event, ZalmeRioQueueJob job);
	
	public ZalmeRioJobsQueue getNewJobsInputQueue() {
		return newJobsInputQueue;
	}

	public void setNewJobsInputQueue(ZalmeRioJobsQueue newJobsInputQueue) {
		this.newJobsInputQueue = newJobsInputQueue;
	}
	
	/**
	 * Null jobs are dropped. The list is created lazily under changedLock, so newJobs stays null
	 * until the first job arrives.
	 */
	public void addNewJob(ZalmeRioQueueJob job) {
		if (job == null) {
			return ;
		}
		
		synchronized (changedLock) {
			if (newJobs == null) {
				newJobs = new ArrayList<ZalmeRioQueueJob>();
			}
			newJobs.add(job);
		}
	}
	/**
	 * Lets the second thread pool create runnables bound to the enclosing unit, separate from the
	 * working runnables the unit itself produces.
	 */
	class NewJobClientRunnableFactory implements ZalmeRioJobRunnableFactory {

		@Override
		public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
			ZalmeRioJobClientNewJobsRunnable executer = new ZalmeRioJobClientNewJobsRunnable(ZalmeRioJobAbstractClientWorkingUnit.this);
			return executer;
		}
		
	}

	public String getMasterConn() {
		return masterConn;
	}

	public void setMasterConn(String masterConn) {
		this.masterConn = masterConn;
	}
	
 }
