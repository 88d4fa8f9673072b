/*
 * Keeps a single registry of running logic executions, keyed by handler id.
 * registerExecutionRequest builds a LogicEngine from a policy, wraps it in an ExecutionHandler,
 * stores it, and starts data generation. An EngineStatusListener attached to each engine forwards
 * status events to its handler and drops the entry once the engine reports COMPLETE or CANCELED.
 * Every read or write of the shared map synchronizes on the map itself, and lookups return
 * snapshots so callers can iterate without holding the lock.
 */
package zalmerio.logic.exe;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusEvent;
import zalmerio.eye.common.JobStatusListener;
import zalmerio.eye.site.ApplicationStatusListener;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class ExecutionManager implements ApplicationStatusListener
{

	/**
	 * Maps handler id to ExecutionHandler; an entry lives from registration until its engine
	 * reports COMPLETE or CANCELED.
	 */
	private HashMap idToExecHandlers = new HashMap();
	private static ExecutionManager current = new ExecutionManager();

	private ExecutionManager()
	{
		// Registers the singleton with the site manager as an application status listener when the
		// class is loaded.
		SiteManagment.getInstance().addApplicatonStatusListener(this);
	}

	public static synchronized ExecutionManager getInstance()
	{
		return current;
	}

	/**
	 * Returns null when the policy is null, when the session paradigm has no transaction
	 * paradigms, or when engine.init fails; otherwise returns a handler whose engine has already
	 * been started.
	 */
	public ExecutionHandler registerExecutionRequest(LogicExecutionPolicy logicExePolicy)
	{
		if (logicExePolicy == null) return null;
		String dataSessionParadigmId = logicExePolicy.getDataSessionParadigmId();

		// check if transaction paradigm list is not empty
		CtrlMgr ctrlMgr = CtrlMgr.getInstance();
		String[] selectedTrans = ctrlMgr.getTransactionParadigmForSessionPradigm(dataSessionParadigmId);

		// This check comes before any engine is built, so a session paradigm with no transaction
		// paradigms allocates nothing.
		if (selectedTrans == null || selectedTrans.length == 0) return null;

		// get the data session to use
		DataSession ds = ctrlMgr.getDataSessionById(dataSessionParadigmId);
		DataSessionRuntime dsr = new DataSessionRuntime();
		dsr.setDataSesParadigmId(dataSessionParadigmId);
		dsr.setCreatedTime(System.currentTimeMillis());

		LogicEngine engine = new LogicEngine();
		engine.setLogicExePolicy(logicExePolicy);
		engine.setDataSessionRuntime(dsr);
		engine.setSessionParadigm(ds);

		if (!engine.init()) return null;

		ExecutionHandler execHandler = new ExecutionHandler(engine);
		engine.getStatusBar().addStatus("RUNNING");
		execHandler.getStatus().addStatus("RUNNING");
		execHandler.setStartTime(System.currentTimeMillis());
		// The listener is attached before generateData, so status changes from the started engine
		// reach the handler.
		engine.addJobStatusListener(new EngineStatusListener(execHandler));
		synchronized (idToExecHandlers)
		{
			// The handler goes into the map before generation starts; a COMPLETE or CANCELED event
			// that arrives earlier would find nothing to remove, and the entry would then stay in
			// the map.
			idToExecHandlers.put(execHandler.getId(), execHandler);
		}
		engine.generateData();

		return execHandler;
	}

	public ExecutionHandler getExecutionHandler(String id)
	{
		if (id == null) return null;
		synchronized (idToExecHandlers)
		{
			return (ExecutionHandler) idToExecHandlers.get(id);
		}
	}

	public ExecutionHandler[] getAllExecutionHandlers()
	{
		return getAllExecutionHandlers(null, false);
	}

	/**
	 * Copies the values under the lock, then filters outside it. If env is given, the set is
	 * narrowed to the user's EXECUTION_HANDLERS attribute; when that attribute is absent, no user
	 * filtering is applied. With onlyRunning, handlers whose engine status is RUNNING or PAUSED
	 * are kept, so handlers A RUNNING, B PAUSED and C with a null status give [A, B]. The order of
	 * the result is not defined.
	 */
	public ExecutionHandler[] getAllExecutionHandlers(UserEnvironment env, boolean onlyRunning)
	{
		HashSet set;
		synchronized (idToExecHandlers)
		{
			set = new HashSet(idToExecHandlers.values());
		}
		if (env != null)
		{
			HashSet userSet = (HashSet) env.getTempAttribute("EXECUTION_HANDLERS", false);
			if (userSet != null)
			{
				set.retainAll(userSet);
			}
		}

		List list;
		if (!onlyRunning)
		{
			list = new LinkedList(set);
		} else
		{
			list = new LinkedList();
			for (Iterator it = set.iterator(); it.hasNext();)
			{
				ExecutionHandler handler = (ExecutionHandler) it.next();
				JobStatus jobStatus = handler.getEngineStatus();
				if (jobStatus != null)
				{
					String status = jobStatus.getCurrentStatus();
					if (status != null && (status.equals("RUNNING") || status.equals("PAUSED")))
					{
						list.add(handler);
					}
				}
			}
		}

		return (ExecutionHandler[]) list.toArray(new ExecutionHandler[list.size()]);
	}

	/**
	 * env must be non-null because it is dereferenced directly; a user with no EXECUTION_HANDLERS
	 * attribute owns no handlers.
	 */
	public boolean isUserHandler(UserEnvironment env, ExecutionHandler handler)
	{
		if (handler == null) return false;
		HashSet userSet = (HashSet) env.getTempAttribute("EXECUTION_HANDLERS", false);
		if (userSet == null)
		{
			return false;
		}

		return userSet.contains(handler);
	}

	/**
	 * Cancels from a snapshot array, so removals from the map made by the listener during
	 * cancellation do not affect the loop.
	 */
	public void shutdown()
	{
		ExecutionHandler[] handlers = getAllExecutionHandlers();
		for (int i = 0; i < handlers.length; i++)
		{
			handlers[i].cancel();
		}

	}

	class EngineStatusListener implements JobStatusListener
	{
		ExecutionHandler handler;

		public EngineStatusListener(ExecutionHandler handler)
		{
			this.handler = handler;
		}

		/**
		 * Passes every event on to the handler first, then removes the handler only for the two
		 * terminal statuses; PAUSED and RUNNING leave it registered.
		 */
		public void statusChanged(JobStatusEvent evt)
		{
			if (handler != null)
			{
				handler.statusChanged(evt);

				if (evt.getStatus() == "COMPLETE" || evt.getStatus() == "CANCELED")
				{
					synchronized (idToExecHandlers)
					{
						idToExecHandlers.remove(handler.getId());
					}
				}
			}

		}
	}
}
