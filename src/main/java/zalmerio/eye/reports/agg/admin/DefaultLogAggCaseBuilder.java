/*
 * Case builder for log aggregation that, during init, takes its LogAggregationConf from the task
 * unless one was already set and copies the log id and data filters from it. initFromConf needs
 * aggConf to be non-null, and the task's conf must be a LogAggregationConf for the cast in init to
 * succeed.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class DefaultLogAggCaseBuilder extends AggCaseBuilder 
{
	protected String logId;

	protected LogAggregationConf aggConf;
	
	protected String dataFilters[];

	@Override
	public void init()
	{
		super.init();
	
		// A conf set beforehand through setAggConf is kept, and without a task nothing is copied.
		if(aggConf == null && task != null)
		{
			aggConf = (LogAggregationConf)task.getConf();		
			
			initFromConf();
		}
	}
	
	protected void initFromConf()
	{
		setLogId(aggConf.getLogId());
		
		setDataFilters(aggConf.getDataFilters());
	}
	
	public String getLogId()
    {
    	return logId;
    }

	public void setLogId(String logId)
    {
    	this.logId = logId;
    }

	public LogAggregationConf getAggConf()
    {
    	return aggConf;
    }

	public void setAggConf(LogAggregationConf aggConf)
    {
    	this.aggConf = aggConf;
    }

	public String[] getDataFilters()
    {
    	return dataFilters;
    }

	public void setDataFilters(String[] dataFilters)
    {
    	this.dataFilters = dataFilters;
    }
}
