/*
 * Runs several transaction aggregation cases as one aggregation. Tasks sharing a merge key are
 * collected, each case's data filters become a filter collection, these are OR-combined in one
 * SessionFilterManager, and a single TransactionAggregationManager aggregates over them. Its
 * results are then handed back to each task together with that task's filter id, split into the
 * overall frame and the minute, hour and day distributions the conf enables. The paradigm, runtime
 * and project ids come from the first task, and the shared mgr field is set and cleared while
 * holding this object's monitor.
 */
package zalmerio.logic.reports.agg.admin;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.filters.DefaultNoneFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.aggregators.TransactionAggregationManager;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

public class MergeTranAggCaseTask extends TranAggCaseTask
{
	protected ArrayList tasksList = new ArrayList();
	protected String 	mergeKey = null;
	
	protected String dataSessionRuntimeId ;
	protected String transactionParaigmId  ;
	protected String projectId;
	
	public MergeTranAggCaseTask()
	{
	
	}

	/**
	 * The first task sets the merge key and ids, and its conf must be a
	 * TransactionAggregationConf. A task built with the no-argument constructor has a null
	 * paradigm id, so run logs and returns.
	 */
	public MergeTranAggCaseTask(TranAggCaseTask task)
	{
		appendTask(task);
		mergeKey = task.getMergeKey();
		TransactionAggregationConf tranConf = (TransactionAggregationConf)task.getConf();
		transactionParaigmId = tranConf.getTransactionParaigmId();
		dataSessionRuntimeId = tranConf.getDataSessionRuntimeId();
		projectId = tranConf.getProjectId();		
	}

	public void appendTask(TranAggCaseTask task)
	{
		tasksList.add(task);
	}
	
	public void run(JobStatus jobStatus) 
	{
		AggReport aggReport = (AggReport) getAggSubReport().getReport();
		// Snapshot of the list, so tasks appended after this point are not part of this run.
		TranAggCaseTask[] tasks = (TranAggCaseTask[])tasksList.toArray(new TranAggCaseTask[tasksList.size()]);
		
		// Each case result is refreshed before the merged results are added to it below.
		for(int i=0;i<tasks.length;i++)
			tasks[i].updateAggCaseResult();
			
		TransactionAggregationConf conf = new TransactionAggregationConf();
		TransactionParadigm tranParadigm = ((transactionParaigmId == null) ? null : BrainConfigurationRepository.getRepository().getTransactionParadigmById(transactionParaigmId));
		if(tranParadigm == null)
		{
			log.error("No transaction for merge transaction agg case task - " + transactionParaigmId);
			return;
		}
		conf.setTransactionParaigmId(transactionParaigmId);
		conf.setDataSessionRuntimeId(dataSessionRuntimeId);
		conf.setProjectId(projectId);
		
		SessionFilterManager fman = new SessionFilterManager(transactionParaigmId, true);
			
		conf.setFman(fman);
		conf.setTotal(true);
		conf.setExpression(false);
		HashMap casesToFilters = new HashMap();
		
		// Fills casesToFilters with case id to filter collection id; the result loop below relies
		// on it.
		updateAggregationFilter(fman,tasks,conf,casesToFilters);
		updateAggregationConf(conf,aggReport);
	
		// The time rule is cloned, so the aggregation works on its own copy of the report's rule.
		if(aggReport.getTimeRule() != null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());
				
		synchronized (this) 
		{
			mgr = new TransactionAggregationManager(conf);	
		}
		mgr.init();

		jobStatus.setCurrentStatus("Processing cases for transaction - " + tranParadigm.getName());
		
			
		try {
				// A failure ends the run without updating any case or status.
				mgr.aggregate(false,false);
			}
		catch(Exception e){
			log.error("Failed to aggregate " + getCaseId(),e);
			return;
		}
		if(isCanceled)
			return;
		//	Updating cases
			
		for(int i=0;i<tasks.length;i++)
		{
			// Cases with no data filters have no entry and use the empty filter id.
			String filterId = (String)casesToFilters.get(tasks[i].getCaseId());
			if(filterId == null)
				filterId ="";
				
			AggCaseResult caseResult = tasks[i].getResult();
			TransactionAggregationConf caseConf = (TransactionAggregationConf)tasks[i].getConf(); 
			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
			
			if (results != null && results.length > 0)
				tasks[i].addGlobalTimeFrameResults(caseResult, caseConf, results, filterId,mgr);
				
				
			// Each enabled distribution adds its frames to every case; the flags come from the
			// conf as set by updateAggregationConf.
			if (conf.isMinDis())
			{
				results = timeFramesResults.getTimeFrameResults("minute");
				tasks[i].addTimeFrameResults(caseResult,caseConf,"minute",results,filterId,mgr);
			}	
			if (conf.isHourDis())
			{
				results = timeFramesResults.getTimeFrameResults("hour");
				tasks[i].addTimeFrameResults(caseResult,caseConf,"hour",results,filterId,mgr);
			}	
			if (conf.isDayDis())
			{
				results = timeFramesResults.getTimeFrameResults("day");
				tasks[i].addTimeFrameResults(caseResult,caseConf,"day",results,filterId,mgr);				
			}
		}
		if(!isCanceled)
			updateStatus(tasks);
		
		synchronized (this) 
		{
			mgr = null;
		}
	}

	public String getMergeKey()
	{
		return mergeKey;
	}

	/**
	 * Merging changes and returns this task; the argument must be a TranAggCaseTask.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task) 
	{
		appendTask((TranAggCaseTask)task);
		return this;
	}
	
	/**
	 * Example: case A with filters [f1] and case B with [f2, f3] give two collections, f1's own
	 * and a new OR collection for B. With two entries, a third OR collection over both is
	 * registered, and the conf filters become f1 and B's collection id. With no filtered cases the
	 * conf filters are left as they were.
	 */
	protected void updateAggregationFilter(FilterManager fman,TranAggCaseTask[] tasks,TransactionAggregationConf conf,HashMap casesToFilters)
	{
		ArrayList list = new ArrayList();
		for(int i=0; i< tasks.length ; i++)
		{
			addMultiFilterForAll(fman,tasks[i],list,casesToFilters);
		}
		
		FilterCollection result = null;
		if(list.size() == 1){
			result = (FilterCollection)list.get(0);
			conf.setFilters(new String[] { result.getId() });
			conf.setFilters(true);
		}
		else if(list.size() > 1)
		{
			result = new FilterCollection();
			MultiFilter mf = new MultiFilter(fman);
			mf.setBooleanOpAsOR();
			String[] filtersIds = new String[list.size()];
			
			for(int i=0;i<list.size();i++)
			{
				FilterCollection col = (FilterCollection)list.get(i);
				mf.addFilteCollection(col.getId());
				filtersIds[i] = col.getId();
			}
			result.addFilter(mf);
			
			fman.addFilterCollection(result);
			// Here conf gets the ids of the individual collections, while the combined OR
			// collection is only registered with fman.
			conf.setFilters(filtersIds);
			conf.setFilters(true);
		}
	}
	
	protected void addMultiFilterForAll(FilterManager fman,TranAggCaseTask task,ArrayList list,HashMap casesToFilters)
	{
		// Cases without a conf or without data filters add nothing and get no entry in
		// casesToFilters.
		if(task.getConf() == null)
			return;

		String[] filterIds = task.getConf().getDataFilters();
		FilterCollection col = ((filterIds == null || filterIds.length == 0) ? null : buildMultiFilterForAll(fman,filterIds));
		if(col != null)
		{
			// A collection without an id is registered with fman before its id is recorded.
			if(col.getId() == null)
				fman.addFilterCollection(col);
			list.add(col);
			casesToFilters.put(task.getCaseId(),col.getId());
		}
	}
	
	/**
	 * Only one of the ids needs to exist in fman; then all ids, known or not, go into the OR
	 * filter. If none exist, a collection holding a DefaultNoneFilter is returned unregistered,
	 * and a single known id returns its existing collection unchanged.
	 */
	protected FilterCollection buildMultiFilterForAll(FilterManager fman,String[] filtersIds)
	{
		boolean find = false;
		for(int i=0; i< filtersIds.length; i++)
			if(fman.getFilterCollectionById(filtersIds[i]) != null)
			{
				find = true;
				break;
			}
		
		if(!find)
		{
			FilterCollection fc = new FilterCollection();
			fc.addFilter(new DefaultNoneFilter());
			return fc;
		}

		if(filtersIds.length ==1)
			return fman.getFilterCollectionById(filtersIds[0]);
		
		FilterCollection fc = new FilterCollection();
		MultiFilter mf = new MultiFilter(fman);
		for(int i=0; i< filtersIds.length ; i++)
			mf.addFilteCollection(filtersIds[i]);
		
		mf.setBooleanOpAsOR();			
		fc.addFilter(mf);
		fman.addFilterCollection(fc);
	
		return fc;
	}
	
	/**
	 * Tasks whose result is null are skipped.
	 */
	public void updateStatus(TranAggCaseTask[] tasks)
	{
		for(int i=0;i<tasks.length ;i++)
		{
			if(tasks[i].getResult() != null) 
				tasks[i].updateStatus(tasks[i].getResult());
		}
	}
}
