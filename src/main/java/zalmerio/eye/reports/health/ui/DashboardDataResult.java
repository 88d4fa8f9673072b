package zalmerio.eye.reports.health.ui;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dashboard computation results of a time range: the range, its step, and the results of the
 * logs and of the hosts.
 */
public class DashboardDataResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected long startTime;
	protected long endTime;
	protected long steps;
	protected ArrayList logResults = new ArrayList();
	protected ArrayList hostResults = new ArrayList();

	public DashboardDataResult()
	{
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getSteps()
	{
		return steps;
	}

	public void setSteps(long steps)
	{
		this.steps = steps;
	}

	public ArrayList getLogResults()
	{
		return logResults;
	}

	public void setLogResults(ArrayList logResults)
	{
		this.logResults = logResults;
	}

	public ArrayList getHostResults()
	{
		return hostResults;
	}

	public void setHostResults(ArrayList hostResults)
	{
		this.hostResults = hostResults;
	}
}
