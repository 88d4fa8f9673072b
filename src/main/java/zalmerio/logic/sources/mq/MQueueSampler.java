/*
 * Placeholder sampler that yields no data. Its record, id, job status and rules are all null, and
 * its rule setters do nothing. It only tracks the running flag, which close clears, and the
 * monitoring-linger mode.
 */
package zalmerio.logic.sources.mq;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.ModelSampler;

public class MQueueSampler implements ModelSampler
{
	protected boolean modeMonitoringLinger = false;	
	protected boolean isRunning = true;
	
	public FilterCollection getDataRules()
	{
		return null;
	}

	public void initSamplerWithRules()
	{
		
	}

	public void close()
	{
		isRunning=false;		
	}

	public void setDataRules(FilterCollection flc)
	{
		
	}

	/**
	 * Always null, so a merging sampler treats this child as an empty slot.
	 */
	public DataObj buildNextDataObj()
	{	
		return null;
	}

	public String getId()
	{	
		return null;
	}

	public JobStatus getJobStatus()
	{
		return null;
	}
	
	@Override
	public void setModeMonitoringLinger(boolean _modeMon) {		
		modeMonitoringLinger = _modeMon;
	}
	
	public boolean isModeMonitor()
	{
		return modeMonitoringLinger;
	}

	@Override
	public boolean isRunning() {		
		return isRunning;
	}

}
