/*
 * Runs a data session's transaction paradigms one after another. init() resolves the session, the
 * runtime and its date window, and the list of paradigms, then init(int) builds, for a single
 * paradigm, an AtomicBuildingManager that publishes messages and a Cortex that subscribes to them
 * through a queue owned by a LogicCommunactionManager. generateData starts both components. When
 * the cortex reports COMPLETE, CortecStatusListener either rebuilds the components for the next
 * paradigm or ends the run. Callers must set the policy before init, and init must succeed before
 * generateData, cancel, pause or resume. statusBar tracks which paradigm is running out of how
 * many, while progressBar is the atomic manager's own status.
 */
package zalmerio.logic.exe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusEvent;
import zalmerio.eye.common.JobStatusListener;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.util.BlockingQueue;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicBuildingManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.com.CommunactionManager;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.com.Subscriber;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Logic engine is taking session paradigm , and selected policy to execute the
 * algorithm .
 */
public class LogicEngine
{
	public static final String RUNNING = "RUNNING";
	public static final String PAUSED = "PAUSED";
	public static final String COMPLETE = "COMPLETE";
	public static final String FAILED = "FAILED";
	public static final String CANCELED = "CANCELED";

	public static final String CANCEL = "CANCEL";
	public static final String PAUSE = "PAUSE";
	public static final String RESUME = "RESUME";

	protected DataSession sessionParadigm;
	protected LogicExecutionPolicy logicExePolicy;
	protected JobStatus statusBar = null;
	protected JobStatus progressBar = null;
	protected DataSessionRuntime dataSesRuntime;
	protected ArrayList listeners;
	protected Cortex cortex = null;
	protected AtomicBuildingManager atomicManager = null;
	protected CommunactionManager commManager = null;
	/**
	 * Resolved paradigms in run order; only the entry at tranCurrPos is active at a time.
	 */
	protected TransactionParadigm[] transPdgmArr = new TransactionParadigm[0];
	/**
	 * Index of the active paradigm; -1 means none has been set up, and isLastTransaction treats
	 * that as the end.
	 */
	protected int tranCurrPos = -1;

	Logger log = Logger.getLogger(LogicEngine.class);

	/**
	 * init transaction paradigm environment by selected logical execution
	 * policy
	 */
	public boolean init()
	{
		// Returns false if the policy has no session id, if the session is unknown, if the session
		// lists no paradigms, or if none of its paradigm ids resolve.
		String sessionParadigmId = logicExePolicy.getDataSessionParadigmId();
		if (sessionParadigmId == null) return false;
		CtrlMgr ctr = CtrlMgr.getInstance();
		DataSession ds = ctr.getDataSessionById(sessionParadigmId);
		if (ds == null) return false;
		setSessionParadigm(ds);
		// A runtime is created here only when the caller did not supply one; ExecutionManager
		// always supplies one.
		if (dataSesRuntime == null)
		{
			dataSesRuntime = new DataSessionRuntime();

			dataSesRuntime.setDataSesParadigmId(sessionParadigmId);
			setDataSessionRuntime(dataSesRuntime);
		}
		DataSessionRuntime runtime = this.getDataSessionRuntime();
		// init start/end time from policy
		LogicExecutionPolicy lep = this.getLogicExePolicy();
		if (lep != null)
		{
			FilterCollection fc = lep.getCombineStartEndRule();
			List list = (fc == null) ? null : fc.getByName("DateFilter");
			if (list != null && list.size() > 0)
			{
				// Only the first DateFilter is used; a null min or max date leaves the runtime's
				// start or end time unchanged.
				DateFilter datefl = (DateFilter) ((RecordFilter) list.get(0)).clone();
				datefl.updateMinTime();
				Date minDate = datefl.getMinDate();
				if (minDate != null) runtime.setStartTime(minDate.getTime());
				Date maxDate = datefl.getMaxDate();
				if (maxDate != null) runtime.setEndTime(maxDate.getTime());
			}
		}
		ctr.addRuntimeDataSession(runtime);

		String[] tparadigms = ctr.getTransactionParadigmForSessionPradigm(logicExePolicy.getDataSessionParadigmId());
		if (tparadigms == null || tparadigms.length == 0) return false;
		BrainConfigurationRepository bconf = BrainConfigurationRepository.getRepository();
		ArrayList transList = new ArrayList();
		TransactionParadigm tran = null;
		transPdgmArr = new TransactionParadigm[tparadigms.length];
		for (int i = 0; i < tparadigms.length; i++)
		{
			tran = bconf.getTransactionParadigmById(tparadigms[i]);
			// Unknown ids are skipped: ids [a, b, c] with b unresolved give a two-entry array, so
			// positions run 0 to 1 and the status total is 2.
			if (tran != null) transList.add(tran);
		}
		transPdgmArr = (TransactionParadigm[]) transList.toArray(new TransactionParadigm[transList.size()]);
		if (transPdgmArr.length > 0)
		{
			init(0);
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Rebuilds all per-paradigm state for the given position. An out-of-range position still
	 * stores the index but builds nothing, leaving the previous components in place.
	 */
	protected void init(int tranCurrPos)
	{
		Runtime.getRuntime().gc();
		this.tranCurrPos = tranCurrPos;
		if (transPdgmArr == null || tranCurrPos < 0 || tranCurrPos >= transPdgmArr.length)
		{
			return;
		}
		// The atomic manager is given a one-element array, so each pass processes only the current
		// paradigm.
		TransactionParadigm[] transPdgmCurrArr = new TransactionParadigm[] { transPdgmArr[tranCurrPos] };
		// The shared brain data repository is reset before the new repository for this paradigm is
		// fetched from it.
		BrainDataRepository.reset();
		commManager = createCommunactionManager();
		atomicManager = new AtomicBuildingManager(getDataSessionRuntime(), transPdgmCurrArr, logicExePolicy.getCombineStartEndRule());
		atomicManager.setPublisher(commManager.getPublisher());
		atomicManager.setConfigurationManager(ConfigMgr.getInstance().getAtomicConfigManager());
		atomicManager.init();
		Runtime.getRuntime().gc();
		JobStatus newStatusBar = new JobStatus();
		newStatusBar.addStatus("RUNNING");
		newStatusBar.setTotalSize(transPdgmArr.length);
		// Position is one-based: index 1 of 3 paradigms shows position 2 of total 3.
		newStatusBar.setPosition(tranCurrPos + 1);

		progressBar = atomicManager.getJobStatus();
		statusBar = newStatusBar;

		BrainSessionConfigurationRepository sessionConfigRep = new BrainSessionConfigurationRepository();
		sessionConfigRep.initTransactionParadigm(transPdgmArr[tranCurrPos].getId());

		BrainSessionDataRepository dataRep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, sessionConfigRep);
		cortex = new Cortex(dataRep, sessionConfigRep);
		cortex.setSubscriber(commManager.getSubscriber());
		cortex.setConfigurationManager(ConfigMgr.getInstance().getBrainConfigBuilder());

		CortecStatusListener cortecStatusListener = new CortecStatusListener();
		// The listener is attached before cortex.init, so status changes raised during init are
		// delivered to it.
		cortex.addJobStatusListener(cortecStatusListener);
		cortex.init();
	}

	/**
	 * Each call builds a new manager with its own queue, so every paradigm pass starts with an
	 * empty channel; subclasses can override this to supply another channel.
	 */
	protected CommunactionManager createCommunactionManager()
	{
		return new LogicCommunactionManager();
	}

	/**
	 * start generate transaction data.
	 */
	public DataSessionRuntime generateData()
	{
		atomicManager.start();
		cortex.start();

		return getDataSessionRuntime();
	}

	/**
	 * Each component is stopped in its own try block, so a failure stopping the atomic manager
	 * still lets the cortex stop and dispose; the references are kept until destroy.
	 */
	public void close()
	{
		try
		{
			if (atomicManager != null)
			{
				atomicManager.stop();
			}
		} catch (Exception e)
		{
			log.error("Failed to stop atomic manager", e);
		}
		try
		{
			if (cortex != null)
			{
				cortex.stop();
				cortex.dispose();
			}
		} catch (Exception e)
		{
			log.error("Failed to stop cortex manager", e);
		}
	}

	public void destroy()
	{
		atomicManager = null;
		cortex = null;
		commManager = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Order matters: the status is set before the event fires, the components are stopped before
	 * listeners learn of the cancel, and listeners are cleared only after being notified, so
	 * ExecutionManager's listener still receives CANCELED.
	 */
	public void cancel()
	{
		statusBar.addStatus("CANCELED");
		close();
		JobStatusEvent event = new JobStatusEvent(this, "CANCELED");
		this.fireJobStatusEvent(event);
		clearListeners();
		destroy();
	}

	/**
	 * Only records the status and notifies listeners; the running components are not touched here.
	 */
	public void pause()
	{
		statusBar.addStatus("PAUSED");
		JobStatusEvent event = new JobStatusEvent(this, "PAUSED");
		this.fireJobStatusEvent(event);
	}

	public void resume()
	{
		statusBar.addStatus("RUNNING");
		JobStatusEvent event = new JobStatusEvent(this, "RUNNING");
		this.fireJobStatusEvent(event);
	}

	public DataSessionRuntime getDataSessionRuntime()
	{
		return dataSesRuntime;
	}

	public void setDataSessionRuntime(DataSessionRuntime _dataSesRuntime)
	{
		this.dataSesRuntime = _dataSesRuntime;
	}

	/**
	 * The list is created lazily; null listeners and duplicates are ignored.
	 */
	public void addJobStatusListener(JobStatusListener listener)
	{

		if (listeners == null) listeners = new ArrayList();

		if (listener != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeJobStatusListener(JobStatusListener listener)
	{
		if (listener == null) return;
		if (listeners == null) return;
		listeners.remove(listener);
	}

	public void clearListeners()
	{
		if (listeners != null) listeners.clear();
	}

	public void fireJobStatusEvent(JobStatusEvent evt)
	{

		// Listeners are called in registration order on the caller's thread.
		if (evt == null || listeners == null) return;
		for (int i = 0; i < listeners.size(); i++)
		{
			((JobStatusListener) listeners.get(i)).statusChanged(evt);
		}
	}

	public LogicExecutionPolicy getLogicExePolicy()
	{
		return logicExePolicy;
	}

	public void setLogicExePolicy(LogicExecutionPolicy logicExePolicy)
	{
		this.logicExePolicy = logicExePolicy;
	}

	public JobStatus getProgressBar()
	{
		return progressBar;
	}

	public void setProgressBar(JobStatus progressBar)
	{
		this.progressBar = progressBar;
	}

	public DataSession getSessionParadigm()
	{
		return sessionParadigm;
	}

	public void setSessionParadigm(DataSession sessionParadigm)
	{
		this.sessionParadigm = sessionParadigm;
	}

	public JobStatus getStatusBar()
	{
		return statusBar;
	}

	public void setStatusBar(JobStatus statusBar)
	{
		this.statusBar = statusBar;
	}

	public void err(String message)
	{
		log.error(message);
	}

	// inner listener class
	class CortecStatusListener implements JobStatusListener
	{
		/**
		 * Reacts only to COMPLETE. On the last paradigm it tears down the run the same way cancel
		 * does, but with COMPLETE; otherwise it moves on. With 3 paradigms, index 1 is not last,
		 * so index 2 is built; at index 2, 2 >= 2 ends the run. The event it fires has this
		 * listener, not the engine, as its source.
		 */
		public void statusChanged(JobStatusEvent evt)
		{
			String status = evt.getStatus();
			if (status == LogicEngine.COMPLETE)
			{
				if (isLastTransaction())
				{
					statusBar.addStatus("COMPLETE");
					close();
					JobStatusEvent event = new JobStatusEvent(this, "COMPLETE");
					fireJobStatusEvent(event);
					clearListeners();
					destroy();
				} else
				{
					generateNextTransactionParadigm();
				}
			}
		}
	}

	protected boolean isLastTransaction()
	{
		// True when nothing was initialised or the index is at or past the final entry.
		return tranCurrPos == -1 || tranCurrPos >= transPdgmArr.length - 1;
	}

	protected void generateNextTransactionParadigm()
	{
		if (!isLastTransaction())
		{
			// The old components are stopped before init replaces them with those for the next
			// paradigm.
			close();
			init(tranCurrPos + 1);
			generateData();
		}
	}

	/**
	 * Writes thirty rounds of three error log lines for three segments, each round under a random
	 * session id, sleeping 150 ms between segments.
	 */
	public static void main(String[] args) throws Exception
	{
		Configuration.getInstance();
		final String msg1 = "(CollectionManagerRepository.java1053) - Current repository table status: {511=[CMD_NET_Mon_DnsServer], 509=[BB_HR_Lis_CPU_Dynamic, BB_HR_Lis_Disks_Dynamic, BB_HR_Lis_NTEventLog, BB_HR_Lis_Processes_Dynamic, BB_HR_Lis_Services_Dynamic]} [ExecuteThread: '12' for queue: 'default']";
		final String msg2 = "(CollectionManagerRepository.java1054) - Current active patterns: [BB_HR_Lis_CPU_Dynamic, BB_HR_Lis_Disks_Dynamic, BB_HR_Lis_NTEventLog, BB_HR_Lis_Processes_Dynamic, BB_HR_Lis_Services_Dynamic, CMD_NET_Mon_DnsServer] [ExecuteThread: '12' for queue: 'default']";
		final String msg3 = "(CollectionManagerRepository.java904) - PQL trigger printout: [OBJECT: id='UNKNOWN' class='pattern' subsystem=5] [ExecuteThread: '12' for queue: 'default']";
		LogicEngine log = new LogicEngine();
		long[] sesId = new long[30];
		Random r = new Random(System.currentTimeMillis());
		for (int i = 0; i < sesId.length; i++)
		{
			sesId[i] = r.nextLong();
			log.err("SessionId: " + sesId[i] + " Segment: server_1 data: " + msg1);
			Thread.sleep(150l);
			log.err("SessionId: " + sesId[i] + " Segment: server_2 data: " + msg2);
			Thread.sleep(150l);
			log.err("SessionId: " + sesId[i] + " Segment: server_3 data: " + msg3);
		}
	}

	class LogicCommunactionManager implements CommunactionManager
	{
		public LogicCommunactionManager()
		{

		}

		/**
		 * Queue capacity comes from logic.atomicToCortex.com.size and defaults to 10; a
		 * non-numeric value makes Integer.parseInt throw while the manager is being built.
		 */
		final BlockingQueue queue = new BlockingQueue(Integer.parseInt(Configuration.getInstance().getPropertiesManager().getProperty("logic.atomicToCortex.com.size", "10")));

		/**
		 * Each call returns a new publisher object, but every one pushes into this manager's
		 * single queue.
		 */
		public Publisher getPublisher()
		{
			return new Publisher()
			{

				public void publish(CommunicationMessage obj)
				{
					queue.push(obj);
				}
			};
		}

		public Subscriber getSubscriber()
		{
			return new Subscriber()
			{

				public CommunicationMessage get()
				{
					return (CommunicationMessage) queue.pop();
				}

				// Disposing any subscriber disposes the shared queue, which affects every
				// publisher of this manager as well.
				public void dispose()
				{
					queue.dispose();
				}
			};
		}
	}

	/**
	 * Reads and writes the same field as getDataSessionRuntime and setDataSessionRuntime.
	 */
	public DataSessionRuntime getDataSesRuntime()
	{
		return dataSesRuntime;
	}

	public void setDataSesRuntime(DataSessionRuntime dataSesRuntime)
	{
		this.dataSesRuntime = dataSesRuntime;
	}

	public TransactionParadigm[] getTransPdgmArr()
	{
		return transPdgmArr;
	}

	public void setTransPdgmArr(TransactionParadigm[] transPdgmArr)
	{
		this.transPdgmArr = transPdgmArr;
	}
}
