/*
 * Builds transaction aggregation case tasks: createTask supplies a TranAggCaseTask, and
 * createAggCaseTask attaches this builder's aggregation conf to it.
 */
package zalmerio.logic.reports.agg.admin;

import zalmerio.eye.reports.agg.admin.AggCaseTask;

public class TranAggCaseBuilder extends DefaultTranAggCaseBuilder
{
	public AggCaseTask createAggCaseTask()
	{
		TranAggCaseTask tranTask = (TranAggCaseTask)super.createAggCaseTask();
		tranTask.setConf(getAggConf());
		return tranTask; 
	}
	
	protected AggCaseTask createTask()
	{
		return new TranAggCaseTask();
	}

}
