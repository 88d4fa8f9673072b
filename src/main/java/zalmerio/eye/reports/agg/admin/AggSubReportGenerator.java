/*
 * Generates an aggregation sub-report by extending the base generator at three points. Before
 * tasks run, runTasks replaces the configured task array with mergeTasks, which puts one combined
 * task for each group of case tasks that share a merge key ahead of all the original tasks. After
 * generation the runtime's times are refreshed and, when the report has no time rule and dataDis
 * is 1, a default frame key is chosen from the time span. updateStatus folds the status of every
 * case result into the sub-report status using the status rule type.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.reports.tasks.ReportTask;

public class AggSubReportGenerator extends SubReportGenerator 
{
	public AggSubReportGenerator()
	{
		super();
	}

	public AggSubReportGenerator(SubReport subReport)
	{
		super(subReport);
	}

	@Override
	protected SubReportRuntime createEmprtySubReportRuntime()
	{
		return new AggSubReportRuntime();
	}

	/**
	 * The runtime built by the base class is refreshed with update before it is returned.
	 */
	@Override
	protected SubReportRuntime createSubReportRuntime(ReportRuntime reportRuntime)
	{
		AggSubReportRuntime runtime = (AggSubReportRuntime)super.createSubReportRuntime(reportRuntime);
		runtime.update();
		return runtime;
	}

	@Override
	public SubReportRuntime generateSubReport(ReportRuntime reportRuntime, JobStatus jobStatus)
	{
		// A null runtime from the base generator is passed through unchanged; otherwise the times
		// must be refreshed first because updateRuntimeDefaultKey reads the start and end times.
		AggSubReportRuntime runtime = (AggSubReportRuntime)super.generateSubReport(reportRuntime, jobStatus);
		if(runtime == null)
			return null;
		
		runtime.updateTimes();
		updateRuntimeDefaultKey(runtime);
		
		return runtime;
	}

	/**
	 * Acts only without a time rule and with dataDis 1. With both times positive, a span above one
	 * day (86,400,000 ms) picks "day", and any shorter span, including exactly one day, picks
	 * "hour"; for example 2 days picks "day" and 3 hours picks "hour". If either time is not
	 * positive the key becomes "all".
	 */
	protected void updateRuntimeDefaultKey(AggSubReportRuntime runtime)
	{
		AggReport aggRep = (AggReport)getSubReport().getReport();
		if( aggRep.getTimeRule() == null && aggRep.getDataDis() == 1)
		{
			if(runtime.getStartTime() > 0 && runtime.getEndTime() > 0)
			{
				long diff = runtime.getEndTime() - runtime.getStartTime();
				if(diff > AggTask.DAY_UNIT)
					runtime.setDefaultFrameKey("day");
				else
					runtime.setDefaultFrameKey("hour");	
			}else			
				runtime.setDefaultFrameKey("all");					
		}			
	}
	
	@Override
	protected void runTasks(SubReportRuntime subReportRuntime, JobStatus jobStatus)
	{
		ReportTask tasks[] = mergeTasks();
		// Cancellation is checked before each task, so tasks not yet started are skipped.
		for(int i = 0; i<tasks.length && !isCanceled; i ++)
			runTasks(subReportRuntime, jobStatus, tasks[i]);
	}

	/**
	 * Case tasks sharing a merge key are combined into a single task kept in casesTasks, while
	 * origTasks collects every configured task. Example: A and B share key K and C has none;
	 * merging A with B returns M, which is not A, so M is appended to result, giving [M, A, B, C].
	 * If mergeTasks returns the first task itself, no entry is added. A cancel mid-loop returns
	 * only the tasks seen so far.
	 */
	protected ReportTask[] mergeTasks()
	{
		ArrayList origTasks = new ArrayList();
		ArrayList result = new ArrayList();
		HashMap casesTasks = new HashMap();
		for(int i = 0 ; i<reportTask.length && !isCanceled; i ++)
		{
			if(reportTask[i] instanceof AggCaseTask)
			{
				AggCaseTask caseTask = (AggCaseTask)reportTask[i];
				String mergeKey = caseTask.getMergeKey();
				if(mergeKey != null)
				{
					AggCaseTask task = null;					
					AggCaseTask firstTask = (AggCaseTask)casesTasks.get(mergeKey);					
					if(firstTask != null)
					{	
						task = firstTask.mergeTasks(caseTask);
						if(task != firstTask)					
						{
							// A third task with the same key finds the earlier merged task in
							// result and replaces it in place, so each key contributes at most one
							// combined entry.
							int index = result.indexOf(firstTask);
							if(index >= 0)
								result.set(index, task);
							else
								result.add(task);
						}
					}else
						task = caseTask;
					
					casesTasks.put(mergeKey, task);	
				}
			}
			
			origTasks.add(reportTask[i]);
		}
		
		result.addAll(origTasks);
		return (ReportTask[])result.toArray(new ReportTask[result.size()]);
	}
	
	/**
	 * Starts from the runtime's current status and folds in each case result. With rule type 0, a
	 * result of 2 always sets 2 and a result of 1 raises only from 0; with rule type 1, a result
	 * of 1 always sets 1 and a result of 2 raises only from 0. For example, type 0 with results
	 * [1, 2] from 0 ends at 2, and type 1 with [2, 1] ends at 1. Any other rule type leaves the
	 * status unchanged.
	 */
	@Override
	protected void updateStatus(SubReportRuntime subReportRuntime)
	{
		int status = subReportRuntime.getStatus();		
		int statusType = getSubReport().getStatusRuleType();
		List list = ((AggSubReportRuntime)subReportRuntime).getCasesList();
		if(list != null)
			for(int i = 0; i < list.size(); i++)
			{
				AggCaseResult result = (AggCaseResult)list.get(i);			
				switch(statusType)
				{
					case 0:
						if(result.getStatus() == 2)
							status = 2;
						else if(result.getStatus() == 1 && status == 0)
							status = 1;	
						break;
					case 1:
						if(result.getStatus() == 2  && status == 0)
							status = 2;
						else if(result.getStatus() == 1)
							status = 1;	
						break;
				}
			}
		subReportRuntime.setStatus(status);
	}
}
