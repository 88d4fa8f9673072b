/*
 * Carries the settings for one logic run: the data session paradigm to run, the filter collection
 * whose DateFilter bounds the run's time window, and the execution mode, memory level, CPU policy
 * and alert flag. Of these, LogicEngine reads only the session paradigm id and the filter
 * collection.
 */
package zalmerio.logic.exe;

import zalmerio.eye.data.filters.FilterCollection;

public class LogicExecutionPolicy
{

	public final static int LOGIC_EXE_POLICY_SYNCH_ORDER = 0x1;

	public final static int LOGIC_EXE_POLICY_SYNCH_ORDER_TIME = 0x2;

	public final static int LOGIC_EXE_POLICY_A_SYNCH = 0x3;

	/**
	 * Defaults to the ordered-by-time mode when no mode is set.
	 */
	protected int executionPolicy = LOGIC_EXE_POLICY_SYNCH_ORDER_TIME;

	protected int maxMemoryLevel;

	protected int cpuUsePolicy;

	protected boolean generateAlerts = false;

	/**
	 * LogicEngine takes the first DateFilter found here as the run's start and end time, and
	 * passes the whole collection to the atomic manager.
	 */
	protected FilterCollection combineStartEndRule;

	/**
	 * Must name a session paradigm known to CtrlMgr, or engine init and registration return
	 * failure.
	 */
	protected String dataSessionParadigmId;

	/**
	 * @return Returns the combineStartEndRule.
	 */
	public FilterCollection getCombineStartEndRule()
	{
		return combineStartEndRule;
	}

	/**
	 * @param combineStartEndRule
	 *            The combineStartEndRule to set.
	 */
	public void setCombineStartEndRule(FilterCollection combineStartEndRule)
	{
		this.combineStartEndRule = combineStartEndRule;
	}

	public int getCpuUsePolicy()
	{
		return cpuUsePolicy;
	}

	public void setCpuUsePolicy(int cpuUsePolicy)
	{
		this.cpuUsePolicy = cpuUsePolicy;
	}

	/**
	 * @return Returns the executionPolicy.
	 */
	public int getExecutionPolicy()
	{
		return executionPolicy;
	}

	/**
	 * @param executionPolicy
	 *            The executionPolicy to set.
	 */
	public void setExecutionPolicy(int executionPolicy)
	{
		this.executionPolicy = executionPolicy;
	}

	/**
	 * @return Returns the maxMemoryLevel.
	 */
	public int getMaxMemoryLeve()
	{
		return maxMemoryLevel;
	}

	public void setMaxMemoryLevel(int maxMemoryLevel)
	{
		this.maxMemoryLevel = maxMemoryLevel;
	}

	public String getDataSessionParadigmId()
	{
		return dataSessionParadigmId;
	}

	public void setDataSessionParadigmId(String dataSessionParadigmId)
	{
		this.dataSessionParadigmId = dataSessionParadigmId;
	}

	public boolean isGenerateAlerts()
	{
		return generateAlerts;
	}

	public void setGenerateAlerts(boolean generateAlerts)
	{
		this.generateAlerts = generateAlerts;
	}

}
