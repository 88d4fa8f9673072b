package zalmerio.logic.exe;

import java.util.UUID;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusEvent;
import zalmerio.eye.common.JobStatusListener;

/**
 * Handle of one started logic execution: a unique id to find it by, the engine that runs it, and
 * a status of its own that follows the engine's status events, with the start and end times.
 */
public class ExecutionHandler implements JobStatusListener
{

	private final String id = UUID.randomUUID().toString();
	private LogicEngine engine;
	private JobStatus status = new JobStatus();
	private long startTime = -1;
	private long endTime = -1;

	public ExecutionHandler(LogicEngine engine)
	{
		this.engine = engine;
	}

	public String getId()
	{
		return id;
	}

	public LogicEngine getEngine()
	{
		return engine;
	}

	/**
	 * The handler's own status, as its listener saw the engine's events.
	 */
	public JobStatus getStatus()
	{
		return status;
	}

	/**
	 * The engine's status bar; null when the handler has no engine.
	 */
	public JobStatus getEngineStatus()
	{
		return engine == null ? null : engine.getStatusBar();
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * -1 while the execution runs.
	 */
	public long getEndTime()
	{
		return endTime;
	}

	public void cancel()
	{
		if (engine != null)
		{
			engine.cancel();
		}
	}

	public void pause()
	{
		if (engine != null)
		{
			engine.pause();
		}
	}

	public void resume()
	{
		if (engine != null)
		{
			engine.resume();
		}
	}

	/**
	 * Records the engine's new status; a finished or cancelled execution gets its end time.
	 */
	public void statusChanged(JobStatusEvent evt)
	{
		if (evt == null || evt.getStatus() == null)
		{
			return;
		}
		status.addStatus(evt.getStatus());
		if ("COMPLETE".equals(evt.getStatus()) || "CANCELED".equals(evt.getStatus()))
		{
			endTime = System.currentTimeMillis();
		}
	}
}
