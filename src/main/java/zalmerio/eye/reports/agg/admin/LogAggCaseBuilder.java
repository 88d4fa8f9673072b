/*
 * Log aggregation case builder that also carries a useInMerge flag, true by default, copied from
 * the task during init and passed on to each LogAggCaseTask it creates along with the aggregation
 * conf.
 */
package zalmerio.eye.reports.agg.admin;

public class LogAggCaseBuilder extends DefaultLogAggCaseBuilder
{
	protected boolean useInMerge = true;
	
	public LogAggCaseBuilder()
	{
	}
	
	@Override
	public void initFromConf()
	{
		super.initFromConf();
		
		setUseInMerge(task.isUseInMerge());
	}
	
	
	@Override
	public AggCaseTask createAggCaseTask()
	{
		// The cast holds because createTask below returns a LogAggCaseTask, which the base builder
		// uses to create the task; a subclass changing createTask must keep that type.
		LogAggCaseTask logTask = (LogAggCaseTask)super.createAggCaseTask();
		logTask.setConf(getAggConf());
		logTask.setUseInMerge(useInMerge);
		
		return logTask;
	}

	@Override
	protected AggCaseTask createTask()
	{
		return new LogAggCaseTask();
	}

	/**
     * @return the useInMerge
     */
    public boolean isUseInMerge()
    {
    	return useInMerge;
    }

	/**
     * @param useInMerge the useInMerge to set
     */
    public void setUseInMerge(boolean useInMerge)
    {
    	this.useInMerge = useInMerge;
    }	
}
