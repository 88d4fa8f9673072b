/*
 * Computes per-filter match counts for one transaction paradigm. It builds an aggregation
 * configuration from the query and the paradigm's filter collections, runs a
 * TransactionAggregationManager, and turns the manager's time-frame results into one
 * TransactionFilterComputationResult per filter. The synthetic "all" filter always comes first and
 * becomes the all-result of the returned TransactionComputationResults; the other filters become
 * members. mgr is set only while compute runs, under this object's lock, so cancel can stop it
 * from another thread.
 */
package zalmerio.logic.computation.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.aggregators.TransactionAggregationManager;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class TransactionComputationUnit extends ComputationUnit {
	protected Logger log = Logger.getLogger(this.getClass());
	
	public final static long MINUTE_UNIT = 60*1000;
	public final static long HOUR_UNIT = MINUTE_UNIT*60;
	public final static long DAY_UNIT = HOUR_UNIT*24;
	
	protected DataSessionRuntime dsr = null;
	protected TransactionParadigm paradigm = null;
	protected DataSession project = null;
	protected String[] filterIds = null;
	/**
	 * When false, filterIds is ignored and every filter collection of the paradigm is used.
	 */
	protected boolean calculateFilters = true;
	protected AggregationManager mgr = null;
	
	
	public ComputationResults compute(ComputationQuery query,JobStatus jobStatus,ExecutionInfo info) throws Exception {
		isCanceled = false;
		TransactionComputationResults result=new TransactionComputationResults();
		// Reads as (dsr and project both null) or paradigm null; either way an empty result is
		// returned.
		if(dsr==null&&project==null||paradigm==null){
			return result;
		}
		
		System.out.println("compute transaction "+paradigm.getName());
		if(jobStatus!=null)
			jobStatus.addStatus("compute transaction "+paradigm.getName());
		
		
		result.setId(paradigm.getId());
		result.setName(paradigm.getName());
		result.setSteps(query.getSteps());
		result.setType("TransactionParadigm");
		result.setSavedData(false);
		
		SessionFilterManager fman = new SessionFilterManager(paradigm.getId());
		// A null list, whether filterIds is unset or filters are not calculated, falls back to
		// every collection the filter manager holds.
		String[] ids = calculateFilters?filterIds:null;
		FilterCollection filterCol;
		if(ids==null){
			List list  = fman.getFilterCollections();
			if(list!=null){
				ids = new String[list.size()];
				for(int i=0;i<list.size();i++){
					filterCol = (FilterCollection)list.get(i);
					ids[i] = filterCol.getId();
				}
			}
		}
		ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
		
		String[] healthTypes = query.getHealthTypes();
		// Health types come from the query, otherwise from the global configuration; an empty
		// configured list becomes null.
		if(healthTypes==null||healthTypes.length==0){
			healthTypes =  computeConf.getHealthTypes();
			if(healthTypes!=null&&healthTypes.length==0){
				healthTypes = null;
			}
		}
		
		ArrayList filtersList =new ArrayList();
		ArrayList idsList =new ArrayList();
		
		TransactionFilterComputationResult fResult;
		
		// The "all" filter always sits at index 0 of both lists; the loop after aggregation relies
		// on this to tell the all-result from the members.
		filterCol   = new FilterCollection();
		filterCol.addFilter(new DefaultAllFilter());
		filterCol.setId("all");
		filterCol.setName("All Filter");
		fResult =new TransactionFilterComputationResult(filterCol, healthTypes);
		idsList.add("all");
		filtersList.add(fResult);
		
		for(int i=0;ids!=null&&i<ids.length;i++){
			filterCol  = fman.getFilterCollectionById(ids[i]);
			fResult =new TransactionFilterComputationResult(filterCol, healthTypes);
			if(filterCol.haveDefUnits()){
				filtersList.add(fResult);
				idsList.add(ids[i]);
			}
		}
		
		// If only the "all" filter is left, no real filter applies, so no aggregation runs and the
		// result carries only id, name, steps and type.
		if(filtersList.size()<=1) 
			return result;
		
		ids = (String[])idsList.toArray(new String[idsList.size()]);
		TransactionFilterComputationResult filtersResult[] = 
				(TransactionFilterComputationResult[] )filtersList.toArray(new TransactionFilterComputationResult[filtersList.size()]);
		
		
		TransactionAggregationConf conf = new TransactionAggregationConf();
		conf.setTransactionParaigmId(paradigm.getId());
		
		if(this.dsr!=null){
			conf.setDataSessionRuntimeId(dsr.getId());
			conf.setProjectId(dsr.getDataSesParadigmId());
		}

		if(project!=null){
			conf.setProjectId(project.getId());	
		}

		conf.setFman(fman);
		conf.setTotal(true);
		updateAggregationDims(conf,query);

		// ids still includes "all" here; buildMultiFilterForAll creates and registers a collection
		// for it when the filter manager has none.
		if(ids!=null&&ids.length>0)
			updateAggregationFilter(fman,conf,ids);
		
		
		FilterCollection timeRule = getTimeRuleToList(fman,query);
		if(timeRule!=null){
			conf.setTimeRule(timeRule);
		}
			
		// mgr is assigned under the same lock that cancel takes, so cancel sees either this
		// manager or none.
		synchronized(this){
			mgr = new TransactionAggregationManager(conf);
		}
		
		mgr.init();
    	
		try{    	
			mgr.aggregate(false,false);
		}catch (Exception e) {
			log.error("Failed to aggregate "+paradigm.getName(),e);
			return result;
		}
    	
		
		// If isCanceled was set during aggregation, the result is returned without any filter
		// data.
		if(this.isCanceled)
			return result;
		
		long startTime = query.getStartTime() ;
		long endTime = query.getStartTime() ;
		
		for (int i=0;filtersResult!=null&&i<filtersResult.length;i++){			
			String filterId = filtersResult[i].getFilterId();
			if(filterId==null)
				filterId="";
			TimeFramesAggregatorResults timeFramesResults =mgr.getTaresult(); 
			
			// The "all" time frame gives the filter's overall start, end and total; the finer
			// frame chosen by updateAggregationDims, if any, gives the per-step counts.
			TimeFrameAggregatorResult results[] =  timeFramesResults.getTimeFrameResults("all");
			if(results!=null&&results.length>0){
				addGlobalTimeFrameResults(filtersResult[i], results, filterId,  mgr);
			};
				
			if(conf.isMinDis()){
				results =  timeFramesResults.getTimeFrameResults("minute");
				addTimeFrameResults(filtersResult[i], results, filterId,  mgr,query.getStartTime(),query.getEndTime(),query.getSteps());
			}else if(conf.isHourDis()){
				results =  timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(filtersResult[i], results, filterId,  mgr,query.getStartTime(),query.getEndTime(),query.getSteps());
			}else if(conf.isDayDis()){
				results =  timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(filtersResult[i], results, filterId,  mgr,query.getStartTime(),query.getEndTime(),query.getSteps());
			}
				
			ComputationResults r = filtersResult[i].calculate();
			
			if(r!=null){
				r.setSteps(query.getSteps());
				
				// Index 0 is the "all" filter and becomes the all-result whatever its weight;
				// other filters are added only when their all-result has a non-negative weight.
				if(i>0){
					if(r.getAllResult()!=null&& r.getAllResult().getWeight()>=0){
						result.addMemeberResult(r);
					}
				}else{
					result.setAllTotalResult(r);
				}
				
				if(startTime==0 || (r.getStartTime()>0&&r.getStartTime()<startTime))	
					startTime = r.getStartTime();
				
				if(endTime==0 || (r.getEndTime()>0&&r.getEndTime()>endTime))
					endTime = r.getEndTime();
			}
			
		}
		
	
		
//maxWeight
		LogicDefData logicDef = new LogicDefData("global", "maxWeight");
		result.setLogicDef("global", logicDef);
		
		result.updateData();
		
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		// Clearing mgr under the lock keeps a later cancel from reaching a finished manager.
		synchronized(this){
			mgr  = null;
		}
		
		return result;
	}
	
	
	// picks the coarsest time unit (day, hour, minute) that divides the query steps
	protected void updateAggregationDims(AggregationConf conf,ComputationQuery query){
		// With non-positive steps no dimension is set, so compute adds no over-time data. Example:
		// 7200000 (two hours) is not a multiple of 86400000 but is a multiple of 3600000, so hour
		// is chosen; 90000 falls to minute.
		if(query.getSteps()<=0)			
			return ;
		long steps = query.getSteps();
		 
		if(steps%DAY_UNIT==0){
			conf.setDayDis(true);
		}else if(steps%HOUR_UNIT==0){
			conf.setHourDis(true);
		}else {
			conf.setMinDis(true);
		}
	
	}
	
	/**
	 * Only the first frame is read, so results must be non-empty, which compute checks; the total
	 * is set only when that frame has a TOTAL_MATCH_LONG value for filterId.
	 */
	public void addGlobalTimeFrameResults(TransactionFilterComputationResult result,TimeFrameAggregatorResult[] results,String filterId, AggregationManager mgr){
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
		
		FilterAggregationResult fresult = mgr.getFaresult(results[0]);
		AggregationResultData data = fresult==null?null:fresult.getResultData(filterId);
		Long matchs = data==null?null:(Long)data.getResultParameter("TOTAL_MATCH_LONG");;
		if(matchs!=null)
			result.setTotal(matchs);
	}

	public void addTimeFrameResults(TransactionFilterComputationResult result,TimeFrameAggregatorResult[] results,String filterId, AggregationManager mgr,long startTime,long endTime,long steps){
		if(results!=null&&results.length>0){
			// The passed start and end are replaced: start is rounded down to a multiple of steps,
			// and end is moved past the last frame end to the next multiple, a full step further
			// when already aligned. Example with steps 3600000: a start of 5400000 gives 3600000
			// and an end of 9000000 gives 10800000, so there are two buckets.
			startTime = results[0].getStartTime() - results[0].getStartTime()%steps;
			endTime = results[results.length-1].getEndTime() + (steps - results[results.length-1].getEndTime()%steps);
		}else{
			return;
		}
		
		long currStart,currEnd;
		long total;
		FilterAggregationResult fresult;
		AggregationResultData data;
		Long matchs;
		int i=0;
		// Each frame goes to the current bucket while it starts before that bucket's end, so
		// frames must be sorted by start time. A bucket with no frames gets a total of 0, but the
		// loop stops once all frames are used, so no trailing empty buckets are added.
		for(currStart=startTime;currStart<endTime&&i<results.length;){
			currEnd=currStart+steps;
			
			total = 0;
			
			for(; i<results.length&&results[i].getStartTime()<currEnd;i++){
				
				fresult = mgr.getFaresult(results[i]);
				data = fresult==null?null:fresult.getResultData(filterId);
				matchs = data==null?null:(Long)data.getResultParameter("TOTAL_MATCH_LONG");;
				
				if(matchs!=null)
					total +=matchs;
				
			}
			result.addOverTime(currStart, currEnd, total);
			
			currStart = currEnd;
		}
		
	}
		

	protected void updateAggregationFilter(FilterManager fman,TransactionAggregationConf conf,String[] filterIds) {
		ArrayList list = new ArrayList();
		addDataFiltersFiltersToList(fman,list,filterIds);
		FilterCollection result=null;
		
		// One collection is used directly. Several are combined with OR into a new collection
		// registered with the filter manager; its id becomes the data filter, while conf filters
		// list every member id. An empty list leaves conf unchanged.
		if(list.size()==1){
			result = (FilterCollection) list.get(0);
			conf.setFilters(new String[]{result.getId()});
			conf.setFilters(true);
		}else if(list.size()>1){
			result = new FilterCollection();
			
			MultiFilter mf = new MultiFilter(fman);
			mf.setBooleanOpAsOR();
			
			FilterCollection col;
			String[] filtersIds = new String[list.size()];
			
			for(int i=0;i<list.size();i++){
				col = (FilterCollection) list.get(i);
				mf.addFilteCollection(col.getId());
				
				filtersIds[i] = col.getId();
			}
			
			result.addFilter(mf);
		
			fman.addFilterCollection(result);
			
			conf.setFilters(filtersIds);
			conf.setFilters(true);
		}
		if(result!=null)
			conf.setDataFilters(new String[]{result.getId()});
		
	}
	
	

	protected FilterCollection getTimeRuleToList(FilterManager fman,ComputationQuery query) {
		// A non-positive query time means no bound on that side; with no bound at all, no time
		// rule is returned.
		Date d =query.getStartTime() <=0?null:new Date(query.getStartTime());
		Date d1 =query.getEndTime() <=0?null:new Date(query.getEndTime());
		FilterCollection timeRule = new FilterCollection();
		if(d==null&&d1==null)
			return null;
		
		DateFilter df = new DateFilter();
		df.setMinDate(d);
		df.setMaxDate(d1);
		
		if(df!=null){
			timeRule.addFilter(df);
		}
		return timeRule;
	}
	
	protected void addDataFiltersFiltersToList(FilterManager fman,List list,String[] filtersIds){
		if(filtersIds!=null&&filtersIds.length>0){
			FilterCollection rulesCol;
			for(int i=0;i<filtersIds.length;i++){
				rulesCol = buildMultiFilterForAll(fman,new String[] {filtersIds[i]});
				if(rulesCol!=null){
					// A collection built without an id is registered with the filter manager
					// before use.
					if(rulesCol.getId()==null){
						fman.addFilterCollection(rulesCol);
					}
					list.add(rulesCol);
				}
			}
		}
	}
	
	protected FilterCollection buildMultiFilterForAll(FilterManager fman,String[] filtersIds){
		if(filtersIds.length==1){
			FilterCollection col  = fman.getFilterCollectionById(filtersIds[0]);
			// An "all" id that the manager doesn't know gets a collection matching everything,
			// registered under that id so later lookups find it.
			if(col==null&&filtersIds[0].equalsIgnoreCase("all")){
				col = new FilterCollection();
				col.setId(filtersIds[0]);
				col.setName(col.getId());
				col.addFilter(new DefaultAllFilter());
				fman.addFilterCollection(col);
			}
			
			return col;
		}
		// Several ids give an OR MultiFilter inside a new, unregistered collection that has no id.
		FilterCollection fc = new FilterCollection();
		MultiFilter mf = new MultiFilter(fman);
		for(int i=0;i<filtersIds.length;i++)
			mf.addFilteCollection(filtersIds[i]);
		
		mf.setBooleanOpAsOR();
		fc.addFilter(mf);
		
		return fc;
	}

	public String[] getFilterIds() {
		return filterIds;
	}

	public void setFilterIds(String[] filterIds) {
		this.filterIds = filterIds;
	}

	public boolean isCalculateFilters() {
		return calculateFilters;
	}

	public void setCalculateFilters(boolean calculateFilters) {
		this.calculateFilters = calculateFilters;
	}
	
	@Override
	public void cancel(){
		super.cancel();
		synchronized(this){
			// The lock pairs with compute's assignments to mgr; when no aggregation is running,
			// only super.cancel takes effect.
			if(mgr!=null)
				mgr.stop();
		}
		
	}

	public DataSessionRuntime getDsr() {
		return dsr;
	}

	public void setDsr(DataSessionRuntime dsr) {
		this.dsr = dsr;
	}

	public TransactionParadigm getParadigm() {
		return paradigm;
	}

	public void setParadigm(TransactionParadigm paradigm) {
		this.paradigm = paradigm;
	}

	public DataSession getProject() {
		return project;
	}

	public void setProject(DataSession project) {
		this.project = project;
	}

	public void computeStatistics(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception {
		
	}

}
