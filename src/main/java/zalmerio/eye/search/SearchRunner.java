/*
 * Runs one search as a background job and writes its results into the SearchModel's UI table and
 * over-time models. run() registers the job with the system process manager, clears the stop flag,
 * calls runComplex() and then deregisters. runComplex() either runs the index search and then the
 * data computation through a SearchQueryExecuter, or re-renders or re-filters results the model
 * already holds. The executer, the SearchPlusModelUpdater with its thread, and the stop and paused
 * flags are shared between these steps and with pause() and stop(). A run that follows pause()
 * resumes the kept executer instead of building a new one.
 */
package zalmerio.eye.search;

import java.util.Date;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.eventlimit.SearchEventLimiter;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.execute.JobSearchQueryExecuter;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.operation.WhereSearchComputationOperation;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.SearchUIInformation;
import zalmerio.eye.search.ui.model.SearchUIOverTimeDataModel;
import zalmerio.eye.search.ui.model.SearchUIQuery;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusModelUpdater;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SearchRunner implements Runnable, ZalmeRioSystemProcess {

	private static final Logger log=Logger.getLogger(SearchRunner.class);
	/**
	 * Each of these is read from the configuration when the runner is constructed; the second
	 * argument is the default used when the property is absent.
	 */
	public final int THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.logLoaderThreadsCount", 10);
	public final boolean USE_DYNAMIC_JOB_ALLOCATION = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.useDynamicJobAllocation", true);
	/**
	 * In the edit-search branch of runComplex, this decides whether a fresh SearchPlusModelUpdater
	 * is built before runData; rerunSearchResultFilter decides whether the result filter is
	 * applied again afterwards.
	 */
	public final boolean recreatePlusModelIfNeeded = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.recreatePlusModelIfNeeded", true);
	public final boolean rerunSearchResultFilter = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.rerunSearchResultFilter", true);

	/**
	 * Values returned by getRunningMode, derived from the overTimeRunning and logsResultsRunning
	 * flags.
	 */
	public static final int NOT_RUNNING = 0;
	public static final int ALL_RUNNING = 1;
	public static final int OVER_TIME_RUNNING = 2;
	public static final int LOGS_RESULTS_RUNNING = 3;

	protected SearchModel model;

	protected UserSearch userSearch;

	protected SearchRunnerQuery query; // search query that is running
	/**
	 * Copied into every request by createSearchQueryExecuter through getCpuLimit.
	 */
	protected double cpuLimit = -1;
	/**
	 * Zero means the request gets requester type 1; values 2 and 4 select the gadget cache
	 * prefixes in createSearchQueryExecuter.
	 */
	protected int requesterType = 0;
	
	/**
	 * When true, runComplex runs the index search and then the computation; when false, it takes
	 * the branch that only filters or re-renders existing results.
	 */
	protected boolean doRunOverTime = true;
	/**
	 * True only while runSearchIndex is executing.
	 */
	protected boolean overTimeRunning;
	protected boolean doRunLogsResults = true;
	protected boolean logsResultsRunning;
	 
	/**
	 * Allows runComplex to rebuild the data with a local executer when the current table does not
	 * hold a records model.
	 */
	protected boolean doEditSearch = false;

	/**
	 * Checked between steps and inside the wait loops. It is written through setStop, which also
	 * passes it to the current table model.
	 */
	protected boolean stop;
	/**
	 * Set by pause(). runComplex reads and clears it to decide between resuming and starting over.
	 */
	protected boolean paused = false;
	/**
	 * Set in the constructor when the model's fixed interval is "live". It changes the early
	 * returns in runSearchIndex and whether runData calls updateData.
	 */
	protected boolean isLive=false;
	
	protected SearchResourcesManager resourceMgr=null;
	
	/**
	 * Replaced by the model's status when one exists, and handed to the process info so the
	 * manager sees the same status object.
	 */
	protected JobStatus status = new JobStatus();
	
	/**
	 * Kept across runs so that a run after pause() can resume with the same executer.
	 */
	protected SearchQueryExecuter complexExecuter = null;
	protected Thread searchPlusUpdaterThread = null;
	protected SearchPlusModelUpdater searchPlusModelUpdater = null;
	protected String searchId;
	/**
	 * Set in the finally block of runComplex, so it becomes true whether the run succeeded or
	 * failed.
	 */
	protected boolean isFinished=false;
	
	/**
	 * A null model is accepted here, but the other methods, setStop included, dereference model
	 * without a check.
	 */
	public SearchRunner(SearchModel model) {
		this.model = model;
		if (model != null) {
			String fixedInterval=model.getFixedInterval();
			setLive(fixedInterval!=null&&fixedInterval.equals("live"));
			if(model.getStatus()!=null) {
				status=model.getStatus();
			}
		}
	}
	
	/**
	 * Main entry point, called by run(). The paused flag is captured and cleared first, so one
	 * resume is consumed per pause.
	 */
	public void runComplex() {
		try {
			boolean pause = isPaused();
			setPaused(false);
				if (!isStop() && isDoRunOverTime()) {
					// A new executer is built unless one exists and this run resumes it.
					if (complexExecuter == null || !pause) {
						complexExecuter = createSearchQueryExecuter();
					}
					if (!isStop() && isDoRunOverTime()) {
						runSearchIndex(complexExecuter, pause);
					}
					if (!isStop()) {
										
						if (!isDoRunOverTime()) { //in case we didn't run over time
							searchPlusModelUpdater = new SearchPlusModelUpdater(model, complexExecuter, query);
						}
						
						// The pause value is passed on so that the computation resumes too, not
						// only the index search.
						runData(complexExecuter, pause);
					}
				} else {
					// Runs when over-time is disabled or a stop was requested; the inner stop
					// check leaves only the filter or re-render path.
					if (!isStop()) {
						try {
							setLogsResultsRunning(true);
							// The filter is applied only when its text is non-empty and the model
							// has no filtered log ids yet.
							if(query!=null&&StringUtil.isNotEmpty(query.getSearchResultFilter())&&CollectionUtils.isEmpty(model.getFilteredLogIds())) {
								doSearchResultFilter();
							}
							else {
								SearchUITableDataModel tableModel=model.getCurrentResult().getTableDataModel();
								if(tableModel!=null) {
									// Rebuild only for an edit search whose table lacks a records
									// model, and only when there is no executer or the current one
									// has a request.
									if(isDoEditSearch()&&(tableModel.getDataModel()==null||!(tableModel.getDataModel() instanceof SearchResultRecordsModel))&&(complexExecuter==null||complexExecuter.getDataRequest()!=null)) {
										// The old data result is captured before the field is
										// overwritten by the new executer.
										SearchDataResult dataResult=complexExecuter==null?null:complexExecuter.getDataResult();
										
										// forceRunLocal keeps this rebuild off the job-based
										// executer.
										complexExecuter = createSearchQueryExecuter(true);										
										
										// The previous index results are carried over, so runData,
										// which returns early without index results, computes over
										// them without a new index search.
										if(complexExecuter.getDataResult()!=null&&dataResult!=null) {
											complexExecuter.getDataResult().setIndexResults(dataResult.getIndexResults());
										}
										// Restricts the computation to the logs already selected
										// in the model.
										complexExecuter.getDataRequest().setFilterLogsIds(model.getFilteredLogIds());							
										
										if(recreatePlusModelIfNeeded) {
											searchPlusModelUpdater=new SearchPlusModelUpdater(model, complexExecuter, query);
										}
										
										runData(complexExecuter, pause);									
										
										if(rerunSearchResultFilter && query!=null&&StringUtil.isNotEmpty(query.getSearchResultFilter())) {
											doSearchResultFilter();
										}
		
									}
									else {
										// Otherwise the existing UI models are only refreshed with
										// an empty query.
										tableModel.update(new SearchUIQuery(), false);
										SearchUIOverTimeDataModel overtimeModel=model.getCurrentResult().getOvertimeDataModel();
										if(overtimeModel!=null) {
											overtimeModel.update(new SearchUIQuery(), false);
										}
									}
								}
							}
						}
						finally {
							// Clears the logs flag on every exit from this branch, exceptions
							// included.
							setLogsResultsRunning(false);
						}
					}
				}
		}
		catch(Exception ex) {
			log.error("Failed to run complex "+query.getSearchTerm() ,ex);
		}
		finally {
			// Marks the job finished even after an exception.
			setFinished(true);
		}
	}

	/**
	 * Applies the query's search-result filter. If the configuration flag is on and the complex
	 * query uses saved searches with a delegate data model, the filter is merged into the search
	 * term and a full run is repeated. Otherwise the filter is run as a where-computation on a
	 * copy of the current result model. In both cases the UI is refreshed through updateData.
	 */
	protected void doSearchResultFilter() throws Exception{
		SearchResultDataModel resultModel = null;
		try {
			// Works on a clone of the current executer, and the clone replaces the field.
			complexExecuter=complexExecuter.clone();
			SearchDataResult dataResult=complexExecuter.getDataResult();
			// Without an existing result model there is nothing to filter.
			if(dataResult==null||dataResult.getResultModel()==null) return;
			
			
			if( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.searchResultFilter.savedSearch.runWithQuery", true)					
					&&complexExecuter.getDataRequest()!=null
		        	&&complexExecuter.getDataRequest().getComplexQuery()!=null
		        	&&complexExecuter.getDataRequest().getComplexQuery().isUsingSavedSearches()
		        	&&dataResult.getResultModel().getDelegateDataModel()!=null) {
				String filterQuery=query.getSearchResultFilter();

				// Example: filter "error" with term "* | count" gives "error | count", and with
				// term "host=a" gives "error AND host=a". The query's term stays changed after
				// this method.
				String searchTerm=query.getSearchTerm().trim();
				if(searchTerm.startsWith("* ")) {
					query.setSearchTerm(filterQuery+searchTerm.substring(1));
				}
				else {
					query.setSearchTerm(filterQuery+" AND "+searchTerm);	
				}
				
				boolean origRunOverTime=isDoRunOverTime();
				
				// Forces the over-time path for this nested run; the finally block restores the
				// caller's value.
				doRunOverTime=true;
				
				try {
					// With an empty filter, the cloned executer's current result is published
					// again without a new search.
					if(query.isUseEmptyFilter()) {
						resultModel=updateData(complexExecuter);
						return;
					}

					// The new executer reads the combined search term set above.
					complexExecuter=createSearchQueryExecuter(); 
										
					if (!isStop() && isDoRunOverTime()) {
						runSearchIndex(complexExecuter, false); 
					}
					 
					if (!isStop()) {						
						if (!isDoRunOverTime()) { //in case we didn't run over time
							runSearchPlus();
						}
						
						runData(complexExecuter, false);
					}
				}
				finally {
					doRunOverTime=origRunOverTime;	
				}

				return;
			}
			else {
			
				if(complexExecuter.getDataRequest()!=null) {
					complexExecuter.getDataRequest().setFilterLogsIds(model.getFilteredLogIds());
				}
				// Binds a new updater to the cloned executer; updateData later calls its final
				// updaters.
				searchPlusModelUpdater=new SearchPlusModelUpdater(model, complexExecuter, query);
				String filterQuery=query.getSearchResultFilter();
				
				// Parses the filter text into a where operation, which supplies the computation
				// function.
				WhereSearchComputationOperation op = new WhereSearchComputationOperation();
				op.setOperationData(filterQuery);
				op.updateData();
				
				SearchDataComputationFunction whereFunc = op.createSearchDataComputationFunction();
				if (whereFunc != null) {
					whereFunc.setDataResult(dataResult);
					
					// The filter runs on a clone of the result model, and the clone then becomes
					// the data result's model.
					resultModel=(SearchResultDataModel)dataResult.getResultModel().clone();
					
					whereFunc.setInputModel(resultModel);
					whereFunc.init();							
					whereFunc.doFinal();
					
					dataResult.setResultModel(resultModel);					
				}
				
				// The model returned by updateData is disposed in the finally block. If the
				// where-function fails, the filtered clone is disposed instead.
				resultModel= updateData(complexExecuter); 
			}
		}
		catch(Exception ex){
			log.error("Failed to execute run data for query " + query.getSearchTerm(), ex);
		}
		finally {			
			if (resultModel != null) {	
				resultModel.dispose();
			}						
		}
	}

	protected SearchQueryExecuter createSearchQueryExecuter() {
		return createSearchQueryExecuter(false);
	}
	
	/**
	 * Builds a SearchDataRequest from the query, its time filter, the model and userSearch, then
	 * wraps it in an executer. forceRunLocal prevents the job-based executer from being chosen.
	 */
	protected SearchQueryExecuter createSearchQueryExecuter(boolean forceRunLocal) {
		SearchDataRequest request = new SearchDataRequest();
		request.setQuery(query.getSearchTerm());
		request.setExecuteMode(1);
		request.setSearchLimitInfo(query.getSearchLimitInfo());
		if(requesterType!=0) {
			request.setRequesterType(requesterType);
		}
		else {
			request.setRequesterType(1);
		}
		
		request.setCpuLimit(getCpuLimit());
		
		if (query.getTimeFilter() != null) {
			// The filter is cloned so that moving the max date does not change the query's own
			// filter.
			DateFilter df = (DateFilter)query.getTimeFilter().clone();
			if (df.getMinDate() != null) {
				request.setStartTime(df.getMinDate().getTime());
			}
			if (df.getMaxDate() != null) {
				long newMaxDate=df.getMaxDate().getTime();
				// Example: a max of 10:00:00.000 gives an end time of 09:59:59.999.
				newMaxDate--; // step back one millisecond from the max date
				
				df.setMaxDate(new Date(newMaxDate), false);
				
				request.setEndTime(df.getMaxDate().getTime());
			}
			
			request.setLiveStartTime(df.getLiveStartTime());
			// The step size is derived from the start and end times just set.
			long steps = DateUtil.getDataSteps(request.getStartTime(), request.getEndTime());			
			request.setStep(steps);
			
			// The cache-search interval takes precedence over the fixed interval. Both are
			// one-shot, because the model's values are cleared after the time-filter block.
			String fixedInterval=model.getFixedIntervalForCacheSearch();
			if(fixedInterval==null) {
				fixedInterval=model.getFixedInterval();
			}
			
			String prefix=null;
			// Prefixes the interval by requester type. Type 2 with "day" gives "gdt_day"; an
			// interval already starting with "gdt_" is left unchanged. Other types with an event
			// limit of 1000 and the prefix flag on give "usr_limit1000_day".
			switch(requesterType) {
			case 2:
					prefix="gdt_";
					if(fixedInterval!=null&&fixedInterval.startsWith(prefix)) {
						prefix="";
					}
				break;
			case 4:
					prefix="usrgdt_";
					if(fixedInterval!=null&&fixedInterval.startsWith(prefix)) {
						prefix="";
					}
				break;
			default: // ad usr_ to all not gadget search request				
				prefix="usr_";
				if(request.isEventLimitApplied()) {					
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.searchLimitation.cache.addPrefix", true)) {
						prefix=prefix+"limit"+request.getSearchLimitInfo().getMaxNumOfEvents()+"_";
					}
				}
			}
			
			request.setFixedInterval(prefix+fixedInterval);
			
			request.setValidateCacheTimes(query.isValidateCacheTimes());
			
			// For a gadget drill-down that has a cache interval, zero-date steps are used and the
			// request may be marked read-only, which changes the repository lookup.
			if( 
						(requesterType==2 || requesterType==SearchDataRequest.REQUESTER_TYPE_USER_GADGET)
					&&model.getFixedIntervalForCacheSearch()!=null
					&&request.isGadgetDrillDown()						
					&&Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.gadgetDrillDown.useCache", true)
				) {
				steps = DateUtil.getZeroDateSteps(request.getStartTime(), request.getEndTime());			
				request.setStep(steps);
				
				if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.gadgetDrillDown.useGadget", true)) {
					request.setReadOnly(true);
				}
			}
		}
		// These one-shot model values are cleared so that the next executer built does not reuse
		// them.
		model.setValidateCacheTimes(false);
		model.setFixedIntervalForCacheSearch(null);
		
		if(userSearch!=null) {
			request.setUserContext(userSearch.getUserContext());
			
			// A positive maximum makes the request stop when that many results are reached.
			if(userSearch.getReturnOnMaxResults()>0) {
				request.setMaxResults(userSearch.getReturnOnMaxResults());
				request.setReturnOnMaxResults(true);
			}
		}
		
		request.setMatchWholeWordsOnly(true);
		request.setForceUpdateDataModel(true);
		// Must come after the query fields are set, because getComplexQuery is read below to
		// choose the executer type.
		request.updateComplexQuery();
		request.setNeedOriginalData(model.isNeedOriginalData());
		request.setDrillDownOwnerUser(model.getDrillDownOwnerId());
		
		// The repository is looked up only when the search engine cache is enabled.
		if(SearchEngineCacheManager.USE_SEARCH_ENGINE_CACHE) {
			updateRequestWithRepository(request);
		}
		
		// Prepared data is consumed once: the drill-down flag is cleared after being copied to the
		// request.
		if (model.isDrillDownToPreparedResult()) {
			request.setPreparedInAdvance(model.getPreparedInAdvance());
			model.setDrillDownToPreparedResult(false);
		}
				
		SearchQueryExecuter complexExecuter = new SearchQueryExecuter();
		
		// The job executer is used only when the run is not forced local, both dynamic-allocation
		// settings are on, and the query is complex.
		if(!forceRunLocal&&USE_DYNAMIC_JOB_ALLOCATION&&request.getComplexQuery().isComplexQuery()&&Configuration.getInstance().isDynamicAllocation()) {			
			complexExecuter=new JobSearchQueryExecuter();
		}
		
		
		complexExecuter.setDataRequest(request);
		complexExecuter.setResourceMgr(getResourceMgr());
		if(model!=null&&model.getStatus()!=null){
			complexExecuter.setStatus(model.getStatus());
		}
		if(model!=null){
			complexExecuter.setLive(isLive());
		}
		// init runs only after the request, resource manager, status and live flag are set.
		complexExecuter.init();
		
		// When init changed the request times, they are written back to the model's time filter
		// and current result.
		if(request.isTimesUpdated()){
			model.getContext().updateTimeFilter(new Date(request.getStartTime()), new Date(request.getEndTime()), false);
			model.getCurrentResult().updateResultTimes(request.getStartTime(), request.getEndTime(), request.getStep());
		}
		
		return complexExecuter;
	}

	/**
	 * Finds the cached data repository for the request. A read-only gadget drill-down is first
	 * looked up without cache-time validation. If nothing is found, the lookup is repeated as
	 * writable with validation, and the original validation flag is restored afterwards.
	 */
	protected void updateRequestWithRepository(SearchDataRequest request) {
		boolean validateCacheTimes=request.isValidateCacheTimes();
		if(request.isGadgetDrillDownReadOnly()) {
			request.setValidateCacheTimes(false);
		}
		
		SearchDataRepository searchDataRepository=SearchEngineCacheManager.getIntsance().getSearchDataRepository(request);
		
		if(request.isGadgetDrillDownReadOnly()) {
			if(searchDataRepository==null) { // retry without read-only and with cache time validation
				request.setReadOnly(false);
				request.setValidateCacheTimes(true);
				searchDataRepository=SearchEngineCacheManager.getIntsance().getSearchDataRepository(request);
			}
			
			request.setValidateCacheTimes(validateCacheTimes);
		}
			
		request.setRepository(searchDataRepository);
	}
	
	/**
	 * Starts the streaming updater thread, then runs or resumes the index search, records the
	 * search time, waits for the updater to finish consuming the index search, and updates paging.
	 */
	protected void runSearchIndex(SearchQueryExecuter complexExecuter, boolean resume) {
		try {
			setOverTimeRunning(true);
			SearchDataResult dataResult=complexExecuter.getDataResult();
			// Without a data result there is nothing to search; the finally block still clears the
			// running flag.
			if(dataResult==null){				
				return;
			}
			SearchPlusModelUpdater updter = null;
			// The updater is started before the search so that it can follow results as they
			// arrive.
			updter = runStreamSearchPlus();
			
			if(!resume) {							
				complexExecuter.executeIndexSearch();
			}
			else {
				if(model!=null){
					complexExecuter.setStatus(model.getStatus());
				}
				complexExecuter.resumeIndexSearch();				
			}
			
			IndexSearchResults indexResults = dataResult.getIndexResults();						
			// In live mode the method continues even when it is stopped or has no index results;
			// the later stop checks still apply.
			if(!isLive()) {
				if((indexResults==null||isStop())) return;
			}
			
			if(indexResults!=null) {
				model.updateSearchTime(indexResults.getSearchTime());
			}
						
			// need to wait to updates to finish
			
			if(!isStop()) {
				// Polls every 50 ms until the updater reports that the index search is complete.
				while(!updter.isIndexSearchComplete()) {
					Thread.sleep(50);
				}
			}			
			if(!isStop()) {
				model.updatePagingData();
			}			
		}
		catch(Exception ex){
			log.error("An error occurred while searching for "+query.getSearchTerm(), ex);
		}
		finally {
			setOverTimeRunning(false);
		}
	}
	
	/**
	 * Creates an updater with no executer, runs it on its own thread, and replaces the updater
	 * field.
	 */
	protected void runSearchPlus(){
		searchPlusModelUpdater = new SearchPlusModelUpdater(model, null, query);
		searchPlusModelUpdater.setLive(isLive());
		searchPlusUpdaterThread = new Thread(searchPlusModelUpdater);
		searchPlusUpdaterThread.start();		
	}
	
	/**
	 * Reuses the existing updater after a reset, or creates one bound to the executer field. In
	 * both cases it is started on a new thread and returned to the caller to wait on.
	 */
	protected SearchPlusModelUpdater runStreamSearchPlus(){
		if(searchPlusModelUpdater==null) {
			searchPlusModelUpdater = new SearchPlusModelUpdater(model, complexExecuter, query);
			searchPlusModelUpdater.setLive(isLive());
		}
		else {
			searchPlusModelUpdater.reset(); // new iteration - make abble again
		}
		searchPlusUpdaterThread = new Thread(searchPlusModelUpdater);
		searchPlusUpdaterThread.start();
		return searchPlusModelUpdater;
	}

	/**
	 * Runs or resumes the computation and then publishes the results through updateData. When data
	 * was prepared in advance, the index-result guards are skipped.
	 */
	protected void runData(SearchQueryExecuter complexExecuter, boolean resume) {
		boolean isDataPreparedInAdvance = model.getPreparedInAdvance() != null;
		if (!isDataPreparedInAdvance) {
			SearchDataResult dataResult=complexExecuter.getDataResult();
			if(dataResult==null||dataResult.getIndexResults()==null){
				setLogsResultsRunning(false);
				return;
			}
			IndexSearchResults indexResults = dataResult.getIndexResults();
			// Empty logs results end the run, unless the index results are basic or marked to be
			// ignored.
			if(indexResults==null||indexResults.getLogsResults()==null||indexResults.getLogsResults().length==0) {
				if(!(indexResults!=null&&(indexResults.isBasic()||indexResults.isIgnoreIndexResults()))) {
					setLogsResultsRunning(false);
					return;
				}
			}
			if(dataResult.getStatus()==SearchDataResult.OVERFLOW_MAX_RESULTS_STATUS){
				setLogsResultsRunning(false);
				return;
			}
		}
		SearchResultDataModel resultModel = null;
		
		try {		
			// While this stays true, updateData is not called. It becomes false for prepared data,
			// or after a computation outside live mode; in live mode the results are not published
			// here.
			boolean isAlreadyRunning = true;
			
			if (isDataPreparedInAdvance) {
				isAlreadyRunning=false;
			}
			else {
				setLogsResultsRunning(true);
			}
			
			// Java precedence reads this as (result model exists and not resuming) or stopped. In
			// that case nothing is computed, and the method waits only for the table's running
			// update.
			if(complexExecuter.getDataResult()!=null&&complexExecuter.getDataResult().getResultModel()!=null&&!resume||isStop()){

				SearchUITableDataModel uiTableModel = model.getCurrentResult().getTableDataModel();
				while (!isStop()&&uiTableModel.isRunUpdate()) {
					Thread.sleep(100);
				}
			}
			else
			{
				if(!resume) {
					complexExecuter.executeComputation();
					if (!isLive()) {
						isAlreadyRunning=false;
					}
				}
				else{
					if(model!=null){
						complexExecuter.setStatus(model.getStatus());
					}
					complexExecuter.resumeExecuteComputation();
				}
				
				if(!isLive()) {
					isAlreadyRunning=false;
				}
								
			}
			
			if(!isAlreadyRunning) {
				// The returned model is disposed in the finally block.
				resultModel= updateData(complexExecuter); 
			}			
		} catch (Exception ex) {
			log.error("Failed to execute run data for query " + query.getSearchTerm(), ex);
		} finally {
			setLogsResultsRunning(false);
			if (resultModel != null) {	
				resultModel.dispose();
			}						
		}
	}
	
	/**
	 * Converts the executer's result model to table form, builds the UI table model and, when one
	 * applies, the over-time UI model, then installs both on the current result. It caps over-time
	 * events, updates paging and runs the final updaters. It returns the model placed in the
	 * table, which the caller disposes.
	 */
	protected SearchResultDataModel updateData(SearchQueryExecuter complexExecuter) {
		
		SearchResultDataModel resultModel=null;
		if (complexExecuter.getDataResult() != null &&complexExecuter.getDataResult().getResultModel() != null&&!isStop()) {
			resultModel = complexExecuter.getDataResult().getResultModel();

			boolean sortFromNewestToOldest = false;

			SearchResultOverTimeDataModel overtimeModel=null;
			if (resultModel != null) {
								
				// A table flagged as over-time also gets an over-time copy for the chart.
				if(resultModel instanceof SearchResultTableDataModel){
					SearchResultTableDataModel tableModel=(SearchResultTableDataModel)resultModel;
					if(tableModel.isOverTime()) {
						overtimeModel=tableModel.convertTableToOverTimeModel();
					}
				}
				
				// Records keep the model's sort order. An over-time model feeds the chart with the
				// user's time zone and is converted for the table. A graph is converted to a
				// table.
				if (resultModel instanceof SearchResultRecordsModel) {
					sortFromNewestToOldest = model.isSortFromNewestToOldest();
				} else if (resultModel instanceof SearchResultOverTimeDataModel) {
					overtimeModel = (SearchResultOverTimeDataModel) resultModel;
					UserContext userContext=model.getContext().getUserContext();					
					if(userContext!=null){
						overtimeModel.setTimeZoneId(userContext.getTimeZoneId());
					}
					
					resultModel = ((SearchResultOverTimeDataModel) resultModel).convertOverTimeToTableDataModel();
				} else if(resultModel instanceof SearchResultGraphDataModel){
					resultModel=((SearchResultGraphDataModel) resultModel).convertToTableDataModel();
				}
				
				// A converted model may lack its data result, so the executer's result is
				// attached.
				if(resultModel.getDataResult()==null) {
					resultModel.setDataResult(complexExecuter.getDataResult());
				}
			}

			if (!isStop()) {
				SearchUITableDataModel uiTableModel = new SearchUITableDataModel();

				SearchUIInformation searchInformation = new SearchUIInformation();
				searchInformation.setMaxPagingLinks(model.getMaxPagingLinks());
				searchInformation.setMaxRecordsToFetch(model.getMaxRecordsToFetch());
				searchInformation.setNumberOfPages(model.getNumberOfPages());
				searchInformation.setRecordsPerPage(model.getRecordsPerPage());
				searchInformation.setSortFromNewestToOldest(sortFromNewestToOldest);

				uiTableModel.setDataModel(resultModel);
				uiTableModel.setUiInformation(searchInformation);
				
				uiTableModel.init();
				
				SearchUIOverTimeDataModel overtimeUIModel=null;
				if (!isStop()) {
					model.getCurrentResult().setTableDataModel(uiTableModel);
					if(overtimeModel!=null){  
						
						// Defaults to 100, and zero or less disables the cap. Example: 250 events
						// with a limit of 100 calls tempLimit(100, true). Without the clone flag,
						// the limit is applied to the model object itself, which can be the
						// executer's result model.
						int eventLimit=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.overtime.eventsLimit",100);
						if(eventLimit>0) {
							try {
							SearchResultDataModel totalEventAsModel = overtimeModel.getTotalEventAsModel();
								if(totalEventAsModel!=null) {
									long eventsCount = totalEventAsModel.eventsCount();
										
									if(eventsCount>eventLimit) {
										boolean clone=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.overtime.eventsLimit.clone",false);
										if(clone) {
											overtimeModel=(SearchResultOverTimeDataModel)overtimeModel.clone();
										}
										
										boolean limitUsingFirstAndLast=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.overtime.eventsLimit.limitUsingFirstAndLast",true);
										overtimeModel.tempLimit(eventLimit, limitUsingFirstAndLast);
									}
								}
							}
							catch(Exception ex) {
								log.error("Could not limit the overtime result in the search runner",ex);
							}
						}
						
						overtimeUIModel=new SearchUIOverTimeDataModel();
						overtimeUIModel.setDataModel(overtimeModel);
						overtimeUIModel.init();
						model.getCurrentResult().setOvertimeDataModel(overtimeUIModel);
					}
				}
				// The same empty query refreshes both UI models.
				SearchUIQuery searchUIQuery = new SearchUIQuery();
				uiTableModel.update(searchUIQuery, false);
				if(overtimeUIModel!=null){
					overtimeUIModel.update(searchUIQuery, false);
				}
								
				// A count of -1 leaves paging unchanged.
				long eventsCount = resultModel.eventsCount();
				if (eventsCount != -1) {
					model.updatePagingData(eventsCount);
				}
			}
			
			// Read into a local because stop() can set the field to null at any time.
			SearchPlusModelUpdater searchPlusModelUpdater = this.searchPlusModelUpdater;
			if (searchPlusModelUpdater != null) {
				// The final updaters receive the executer's original model, not the converted
				// table.
				searchPlusModelUpdater.runFinalUpdaters(complexExecuter.getDataResult().getResultModel());
			}
		}
		return resultModel;
	}

	/**
	 * Runs the computation and copies records into the model, walking backwards from the last
	 * event and cloning each record. Example: 10 paging links times 50 records per page gives 500,
	 * and a model maximum of 200 lowers it to 200.
	 */
	protected void runData0(SearchQueryExecuter complexExecuter) {
		SearchDataResult dataResult=complexExecuter.getDataResult();
		if(dataResult==null||dataResult.getIndexResults()==null){
			setLogsResultsRunning(false);
			return;
		}
		IndexSearchResults indexResults = dataResult.getIndexResults();
		if(indexResults==null||indexResults.getLogsResults()==null||indexResults.getLogsResults().length==0) {
			setLogsResultsRunning(false);
			return;
		}

		SearchResultDataModel resultModel = null;
		
		try {			
			setLogsResultsRunning(true);
			// ---------------- run log results ----
			complexExecuter.executeComputation();
			if (complexExecuter.getDataResult() != null && complexExecuter.getDataResult().getResultModel() != null) {
				resultModel = complexExecuter.getDataResult().getResultModel();

				int count = 0;

				int maxRecordsToFetch = model.getMaxPagingLinks() * model.getRecordsPerPage();
				
				resultModel.goEnd();
				long maxRecs = maxRecordsToFetch;
				if (model.getMaxRecordsToFetch() > 0 && model.getMaxRecordsToFetch() < maxRecs) {
					maxRecs = model.getMaxRecordsToFetch();
				}

				for (SearchDataModelRecordEvent event = (SearchDataModelRecordEvent) resultModel.prevEvent(); event != null && (count++ < maxRecs || maxRecs == -1)
						&& !isStop(); event = (SearchDataModelRecordEvent) resultModel.prevEvent()) {
					model.updateSearchResultRecord((SearchResultRecord) event.getRecResult().clone());					
				}				
			}								
		} 
		catch (Exception ex) {
			log.error("Failed to execute run data for query " + query.getSearchTerm(), ex);
		} 
		finally {			
			setLogsResultsRunning(false);
			if (resultModel != null) {	
				resultModel.dispose();
			}						
		}
	}

	/**
	 * Requires userSearch to be set, because its user context is read before the try block can log
	 * anything. The process info is removed even when the run fails.
	 */
	@Override
	public void run() {
		ZalmeRioSystemProcessInfo processInfo=null;
		
		try {
			processInfo=addProcessInfo(userSearch.getUserContext());
			
			setStop(false);
			runComplex();
		} catch (Exception ex) {
			log.error("Error occurred during execution of search " + query.getSearchTerm(), ex);
		} finally {
			removeProcessInfo(processInfo);
		}
	}

	/**
	 * Pauses the executer and the updater; the flag makes the next runComplex resume them.
	 */
	public void pause() {
		if(complexExecuter!=null)
			complexExecuter.pause();
		if (searchPlusModelUpdater != null) {
			searchPlusModelUpdater.pause();
		}
		paused=true;
	}
	
	@Override
	public void stop() {
		try {
			stop(true);
		}
		catch(Exception ex) {
			log.error("could not stop search",ex);
		}
	}
	
	/**
	 * Sets the stop flag, which also reaches the table model, stops the executer, and disposes the
	 * table model. It disposes the updater and interrupts its thread. Running flags are cleared
	 * only for the phases that are enabled.
	 */
	public void stop(boolean dispose) {
		setStop(true);
		if (complexExecuter != null) {
			complexExecuter.stop();
		}
		if (model.getCurrentResult() != null && model.getCurrentResult().getTableDataModel() != null) {
			model.getCurrentResult().getTableDataModel().dispose();
		}
		if (searchPlusUpdaterThread != null) {
			if (searchPlusModelUpdater != null) {
				searchPlusModelUpdater.dispose();
				searchPlusModelUpdater = null;
			}
			searchPlusUpdaterThread.interrupt();						
			searchPlusUpdaterThread = null;
		}
		
		
		if(doRunOverTime)
			setOverTimeRunning(false);
		if(doRunLogsResults)
			setLogsResultsRunning(false);
	}

	public SearchRunnerQuery getQuery() {
		return query;
	}

	public void setQuery(SearchRunnerQuery query) {
		this.query = query;
	}

	public UserSearch getUserSearch(){
		return userSearch;
	}
	
	public void setUserSearch(UserSearch userSearch) {
		this.userSearch = userSearch;
	}
	
	/**
	 * Both flags give ALL_RUNNING; otherwise whichever single flag is set decides the mode.
	 */
	public int getRunningMode() {
		if (isOverTimeRunning() && isLogsResultsRunning()) {
			return ALL_RUNNING;
		} else if (isOverTimeRunning()) {
			return OVER_TIME_RUNNING;
		} else if (isLogsResultsRunning()) {
			return LOGS_RESULTS_RUNNING;
		}

		return NOT_RUNNING;
	}

	public boolean isDoRunOverTime() {
		return doRunOverTime;
	}

	public void setDoRunOverTime(boolean doRunOverTime) {
		this.doRunOverTime = doRunOverTime;
	}

	public boolean isOverTimeRunning() {
		return overTimeRunning;
	}

	public void setOverTimeRunning(boolean overTimeRunning) {
		this.overTimeRunning = overTimeRunning;
	}

	public boolean isDoRunLogsResults() {
		return doRunLogsResults;
	}

	public void setDoRunLogsResults(boolean doRunLogsResults) {
		this.doRunLogsResults = doRunLogsResults;
	}

	public boolean isLogsResultsRunning() {
		return logsResultsRunning;
	}

	public void setLogsResultsRunning(boolean logsResultsRunning) {
		this.logsResultsRunning = logsResultsRunning;
	}
	
	public boolean isDoEditSearch() {
		return doEditSearch;
	}

	public void setDoEditSearch(boolean doEditSearch) {
		this.doEditSearch = doEditSearch;
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * The flag is also given to the current table model, so its own loops stop. The model must not
	 * be null.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
		if(model.getCurrentResult()!=null&&model.getCurrentResult().getTableDataModel()!=null){
			model.getCurrentResult().getTableDataModel().setStop(stop);
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

	public SearchQueryParseResponse getSearchQueryParseResponse() {
		return userSearch==null?null:userSearch.getSearchQueryParseResponse();
	}

	/**
	 * True only when userSearch exists and has an error message; the getters below return "" when
	 * userSearch is null.
	 */
	public boolean isErrorQuery() {
		return userSearch!=null&&userSearch.getErrorMessage()!=null;
	}
	
	public String getErrorTitle() {
		return userSearch!=null?userSearch.getErrorTitle():"";
	}
	
	public String getErrorMessage() {
		return userSearch!=null?userSearch.getErrorMessage():"";
	}
	
	public String getErrorQuery() {
		return userSearch!=null?userSearch.getErrorQuery():"";
	}

	/**
	 * Falls back to the system user context when none is given. It registers the process under
	 * "SEARCH_ENGINE" with the next id, the description and the shared status, and returns null
	 * when no info was created.
	 */
	protected ZalmeRioSystemProcessInfo addProcessInfo(UserContext context) {
				
		if(context==null) {
			context=SystemUserConext.getSystemUserContext();
		}
		
		String name="Search engine runner";
		
		CPULimitation cpuLimitation=null;
		
		String id=ZalmeRioSystemMnager.getInstance().getNextId();
		
		String desc=getSearchDesc();
		
		ZalmeRioSystemProcessInfo processInfo=ZalmeRioSystemProcessInfo.createProcessInfo("SEARCH_ENGINE", id, name, desc, this,context, status, cpuLimitation, null);
		
		if(processInfo!=null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
		
		return processInfo;
	}
	
	/**
	 * Example: "Searching for x (eventLimit=noLimit, dateRange=all data)"; the parenthesised part
	 * is added only when a query is set.
	 */
	private String getSearchDesc() {		
		StringBuilder sb=new StringBuilder("Searching for "+userSearch.getSearchString());
		
		if(query!=null) {
			sb.append(" (eventLimit=");
			if(query.getSearchLimitInfo()!=null&&SearchEventLimiter.shouldLimitEvents(query.getSearchLimitInfo().getMaxNumOfEvents())) {
				sb.append(query.getSearchLimitInfo().getMaxNumOfEvents());
			}
			else {
				sb.append("noLimit");
			}
			
			sb.append(", dateRange=");
			DateFilter timeFilter=query.getTimeFilter();
			if(timeFilter!=null) {
				sb.append(timeFilter.getMinDate()!=null?DateUtil.formatDate(timeFilter.getMinDate().getTime()):"noStartDate");
				sb.append("-");
				sb.append(timeFilter.getMaxDate()!=null?DateUtil.formatDate(timeFilter.getMaxDate().getTime()):"noEndDate");
			}
			else {
				sb.append("all data");
			}
			
			sb.append(")");
		}
		
		return sb.toString();
	}
	/**
	 * A null info is ignored.
	 */
	public void removeProcessInfo(ZalmeRioSystemProcessInfo processInfo) {
		if(processInfo!=null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
		processInfo=null;
	}

	public SearchResourcesManager getResourceMgr() {
		return resourceMgr;
	}

	public void setResourceMgr(SearchResourcesManager resourceMgr) {
		this.resourceMgr = resourceMgr;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public int getRequesterType() {
		return requesterType;
	}

	public void setRequesterType(int requesterType) {
		this.requesterType = requesterType;
	}

	/**
	 * Both accessors synchronize on the runner instance.
	 */
	public synchronized String getSearchId() {
		return searchId;
	}

	public synchronized void setSearchId(String searchId) {
		this.searchId = searchId;
	}

	/**
	 * Becomes true when runComplex exits, and only setFinished resets it.
	 */
	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean finished) {
		isFinished = finished;
	}	
}
