/*
 * Drives the search-plus side panel for one search, run as a Runnable on its own thread. run()
 * waits for the executer's index results, optionally sets up record streaming into a table model,
 * and then feeds each IndexSearchResultsDiff to the search model while rebuilding the sources and
 * column models. After the stream ends it rebuilds those models once more and may load analytics.
 * The cancel, paused and live flags are read between steps, so another thread can stop or adjust a
 * running pass. indexSearchComplete becomes true once the index phase ends or an early exit is
 * taken, which lets callers poll for it. Call reset() before reusing an instance and dispose() to
 * stop it.
 */
package zalmerio.eye.search.ui.model.plus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.computation.impl.AnalyticsTypeHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardDataQuery;
import zalmerio.eye.reports.health.ui.DashboardDataResult;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchRunnerQuery;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.IndexSearchResultsDiff;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.MultiSearchModelDataUpdater;
import zalmerio.eye.search.ui.model.SearchUIInformation;
import zalmerio.eye.search.ui.model.SearchUIQuery;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.plus.analytics.SearchPlusAnalyticsModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnSourceFunction;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourcesModel;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.VirtualHostWrapper;

/**
 * The Class SearchPlusModelUpdater.
 */
public class SearchPlusModelUpdater implements Runnable
{
	
	/** The Constant log. */
	private static final Logger log = Logger.getLogger(SearchPlusModelUpdater.class);
	
	/** The search model. */
	protected SearchModel searchModel;
	
	/** The executer. */
	protected SearchQueryExecuter executer = null;
	
	/** The query. */
	protected SearchRunnerQuery query = null;
	
	/** The index search complete. */
	protected boolean indexSearchComplete = false;
	
	/** The search ui model complete. */
	protected boolean searchUIModelComplete = false;
	
	/** The column name to priority. */
	protected HashMap<String,Integer> columnNameToPriority=new HashMap<String, Integer>();
	
	/** The column names. */
	protected List<String> columnNames=new ArrayList<String>();
	
	/** The ui table model. */
	SearchUITableDataModel uiTableModel=null;
	
	/** The update source folders during streaming. */
	protected boolean updateSourceFoldersDuringStreaming = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.searchPlus.updateSourceFoldersDuringStreaming",false);
	
	/** The is live. */
	protected boolean isLive=false;
	
	/** The live steps. */
	protected long liveSteps=Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.liveSteps",1000);

	/** The show analytics if paused. */
	protected boolean showAnalyticsIfPaused=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.searchPlus.showAnalyticsIfPaused",false);
	
	/** The paused. */
	protected boolean paused;
	
	/** The cancel. */
	protected boolean cancel;
	
	/** The multi updater. */
	protected MultiSearchModelDataUpdater multiUpdater = null;
	
	/**
	 * Instantiates a new search plus model updater.
	 *
	 * @param searchModel the search model
	 * @param executer the executer
	 * @param query the query
	 */
	public SearchPlusModelUpdater(SearchModel searchModel, SearchQueryExecuter executer, SearchRunnerQuery query)
	{
		// Fields are assigned first because initSearchUpdaters, called at the end, passes
		// searchModel and executer to the multi-updater.
		this.searchModel=searchModel;
		this.executer=executer;
		this.query=query;
		// Each entry has the form pattern=priority, and the pattern is later used as a regular
		// expression against column names. For example, with the default value the entry
		// "text.*=10" stores pattern "text.*" with priority 10.
		String columnNameToPriorityStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.searchPlus.columnNameToPriority","text.*=10,message.*=10");
		String columnNameToPrioritySeparator = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.searchPlus.columnNameToPrioritySeparator",",");
		if(columnNameToPriorityStr!=null && columnNameToPriorityStr.length()>0)
		{
			try{
				// String.split treats the configured separator as a regular expression, so
				// separators with regex meaning need escaping in the property.
				String [] columnNameToPriorityArr=columnNameToPriorityStr.split(columnNameToPrioritySeparator);
				if(columnNameToPriorityArr!=null && columnNameToPriorityArr.length>0)
				{
					for(int i=0;i<columnNameToPriorityArr.length;i++)
					{
						String tmp[]=columnNameToPriorityArr[i].split("=");
						// Entries without exactly one "=" are skipped without any log message.
						if(tmp!=null && tmp.length==2)
						{
							String name=tmp[0].toLowerCase();
							// A non-numeric priority makes the Integer constructor throw. The
							// catch below then stops parsing, but entries already added are kept.
							this.columnNameToPriority.put(name, new Integer(tmp[1]));
							// columnNames keeps the configured order, and
							// updateColumnModelPriority depends on that order because the first
							// matching pattern wins.
							this.columnNames.add(name);
						}
					}
				}
			}catch (Exception e) {
				log.error("Failed to parse property zalmerio.eye.search.ui.searchPlus.columnNameToPriority with value "+columnNameToPriorityStr+" and separator "+columnNameToPrioritySeparator,e);
			}
		}
		// Runs last so that the multi-updater is initialised with the fields assigned above.
		initSearchUpdaters();
	}
	
	/**
	 * Reset.
	 */
	public void reset()
	{
		// Clears the run-state flags so that run() can be executed again on this instance.
		setCancel(false);
		setIndexSearchComplete(false);
		setPaused(false);
		if(this.executer!=null)
		{
			SearchDataResult dataResult=this.executer.getDataResult();
			if(dataResult!=null)
			{
				IndexSearchResults indexResults=dataResult.getIndexResults();
				if(indexResults!=null)
				{
					// Marks the shared index results as incomplete again before the next pass.
					indexResults.setComplete(false);
					if(isLive())
					{
						// In live mode the earlier log results are replaced by an empty array, so
						// the next pass starts with no results.
						indexResults.setLogsResults(new LogSearchResult[]{});
					}
				}
			}
		}
	}

	/**
	 * Dispose.
	 */
	public void dispose()
	{
		// Set before stopping the multi-updater, so loops in run and the update methods exit at
		// their next isCancel check.
		this.cancel=true;
		if(multiUpdater!=null)
		{
			// Each call has its own catch, so a failure in stop() does not prevent dispose() from
			// running. Both exceptions are discarded.
			try {
				multiUpdater.stop();
			}catch (Exception e) {}
			try {
				multiUpdater.dispose();
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Checks if is cancel.
	 *
	 * @return true, if is cancel
	 */
	public boolean isCancel() {
		// Read between steps and inside every long loop of this class.
		return cancel;
	}

	/**
	 * Sets the cancel.
	 *
	 * @param cancel the new cancel
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// Early exits still set indexSearchComplete, so a caller polling isIndexSearchComplete
		// does not wait forever.
		if(searchModel==null || searchModel.getSearchPlusModel()==null)
		{
			indexSearchComplete=true;
			return;
		}
		SearchResult currentResult=searchModel.getSearchResult();
		if(currentResult==null)
		{
			indexSearchComplete=true;
			return;
		}
		SearchPlusModel searchPlusModel=this.searchModel.getSearchPlusModel();
		if(searchPlusModel!=null)
		{
			// Clears the resetting flag at the start of the pass. The RuntimeException handler at
			// the end of run reads this flag.
			searchPlusModel.setResetting(false);
		}
		// Becomes false for queries that do not use the index, which skips analytics in the second
		// phase.
		boolean runAnalytics=true;
		Set<String> logIds = null;
		try {
			if(this.executer!=null)
			{
				SearchDataResult dataResult=this.executer.getDataResult();
				if(dataResult==null)
				{
					// This return is inside the try, so the finally still marks the index phase
					// complete, while the second phase below is skipped.
					return;
				}
				IndexSearchResults indexResults=dataResult.getIndexResults();
				// Outside live mode this polls every 100 ms until index results appear or the pass
				// is cancelled. In live mode the wait happens later, after streaming has been set
				// up.
				while(!isLive() && !isCancel() && indexResults==null)
				{
					Thread.sleep(100);
					indexResults=dataResult.getIndexResults();
				}
				
				ComplexSearchQuery complexQuery=(this.executer.getDataRequest()==null?null:this.executer.getDataRequest().getComplexQuery());
				if(complexQuery==null || complexQuery.getSearchQuery()==null)
				{
					return;
				}
				// Queries that do not use the index still stream their results, but the analytics
				// step is disabled.
				if(!complexQuery.isUseIndex())
				{
					runAnalytics=false;
				}
				DataSearchQuery searchQuery=complexQuery.getSearchQuery(); 
				
				// Outside live mode indexResults can still be null here only if the wait above
				// ended through cancellation, and then this block is skipped.
				if(isLive() || indexResults!=null)
				{
					if(indexResults!=null)
					{
						boolean includeAllLogs=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.searchPlus.analytics.includeAllLogs",false);
						// When enabled, analytics covers every log that was searched instead of
						// only the logs with matches, because this set takes precedence in the
						// second phase.
						if(includeAllLogs)
						{
							logIds = indexResults.getAllSearchedLogIds();
						}
					}
					List queries=complexQuery.getComputationQueries();
					// Queries with computation queries count as complex, and no record streaming
					// is set up for them.
					boolean isComplex=(queries!=null && queries.size()>0);
					SearchResultRecordsModel recordsModel=null;
					boolean streamEvents=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.streamEvents",true);
					// Record streaming is used only for plain queries, when streamEvents is on and
					// the search was not prepared in advance.
					if(!isComplex && streamEvents && !SearchViewHelper.isPreparedInAdvance(searchModel))
					{
						this.executer.executeComputation();
						SearchResultDataModel resultModel=this.executer.getDataResult().getResultModel();
						if(resultModel instanceof SearchResultRecordsModel)
						{
							recordsModel=(SearchResultRecordsModel)resultModel;
							// The cursor starts at the beginning for oldest-to-newest order and at
							// the end for newest-to-oldest order, so streamed records arrive in
							// display order.
							boolean isForward=!searchModel.isSortFromNewestToOldest();
							if(isForward)
							{
								recordsModel.goStart();
							}else
							{
								recordsModel.goEnd();
							}
							recordsModel.startStreaming();
							// uiTableModel is a field, so the table model and its paging settings
							// are built once and reused on later runs of the same instance.
							if(uiTableModel==null)
							{
								uiTableModel=new SearchUITableDataModel();
								SearchUIInformation searchInformation = new SearchUIInformation();
								searchInformation.setMaxPagingLinks(searchModel.getMaxPagingLinks());
								searchInformation.setMaxRecordsToFetch(searchModel.getMaxRecordsToFetch());
								searchInformation.setNumberOfPages(searchModel.getNumberOfPages());
								searchInformation.setRecordsPerPage(searchModel.getRecordsPerPage());
								searchInformation.setSortFromNewestToOldest(searchModel.isSortFromNewestToOldest());
								uiTableModel.setDataModel(resultModel);
								uiTableModel.setUiInformation(searchInformation);
								uiTableModel.init();
							}
							// The table is attached to the current result only if the pass was not
							// cancelled, and searchUIModelComplete records that this happened.
							if(!isCancel())
							{
								searchModel.getCurrentResult().setTableDataModel(uiTableModel);
								SearchUIQuery searchUIQuery=new SearchUIQuery();
								uiTableModel.update(searchUIQuery,true);
								searchUIModelComplete=true;
							}
						}
					}
					// In live mode the index results are fetched only after streaming setup,
					// polling every 100 ms until they exist or the pass is cancelled.
					if(isLive())
					{
						indexResults=dataResult.getIndexResults();
						while(!isCancel() && indexResults==null)
						{
							Thread.sleep(100);
							indexResults=dataResult.getIndexResults();
						}
					}
					if(indexResults!=null)
					{
						IndexSearchResultsDiff diff;
						HashSet<String> filteredLogIds = searchPlusModel.getFilteredLogIds();
						// Each wait passes the previous diff and a 200 argument. The loop forwards
						// every incomplete diff until a complete one arrives, a null is returned,
						// or the pass is cancelled.
						diff = indexResults.waitForUpdateResults(200, null);
						while(diff !=null && !diff.isComplete() && !isCancel())
						{
							updateStreaming(diff, indexResults, searchQuery, currentResult, searchPlusModel, recordsModel, filteredLogIds);
							diff = indexResults.waitForUpdateResults(200, diff);
						}
						// Handles the last diff, the complete one or the one that was current at
						// cancellation. updateStreaming ignores a null diff.
						updateStreaming(diff,indexResults, searchQuery, currentResult, searchPlusModel, recordsModel, filteredLogIds);
						if(recordsModel!=null)
						{
							// Ends streaming only after the last diff has been pushed.
							recordsModel.finishStreaming();
						}
					}
				}
			}
		}
		catch(InterruptedException e)
		{
			// Interruption ends the pass without the second phase. The finally still sets
			// indexSearchComplete.
			return;
		}catch(Exception e)
		{
			// Other exceptions are only logged, and the second phase below still runs with
			// whatever was collected.
			log.error("Faild to run search update plus model",e);
		}finally
		{
			indexSearchComplete=true;
		}
		// Second phase: rebuilds the models from the final state of the current result.
		try{
			SearchResultDataModel dataModel=null;
			if(currentResult!=null && currentResult.getTableDataModel()!=null && currentResult.getTableDataModel().getDataModel()!=null)
			{
				dataModel=currentResult.getTableDataModel().getDataModel();
			}
			boolean isComplex=false;
			// A records model means a non-complex search, and any other data model means complex.
			// With no data model the flag stays false.
			if(dataModel instanceof SearchResultRecordsModel)
			{
				isComplex=false;
			}else if(dataModel!=null)
			{
				isComplex=true;
			}
			searchPlusModel.setComplex(isComplex);
			int numberOfLogs=currentResult.getNumberOfLogsMatched();
			HashMap logsInfos=new HashMap();
			HashMap searchResultLogInfos = currentResult.getSearchResultLogInfos();
			
			// When the result has no log infos but the data model lists sources, minimal log infos
			// are created from those source ids so that the panels still get entries.
			if(dataModel != null && MapUtils.isEmpty(searchResultLogInfos))
			{
				String[] sources = dataModel.getSources();
				if(ArrayUtils.isNotEmpty(sources))
				{
					for (String logId : sources) 
					{
						SearchResultLogInfo searchResultLogInfo = SearchUtil.createSearchResultLogInfo(logId,null,false);
						if(searchResultLogInfo != null)
						{
							currentResult.addSearchResultLogInfo(searchResultLogInfo);
						}
					}
					searchResultLogInfos = currentResult.getSearchResultLogInfos();
				}
			}

			// Copies the entries into a new map, so the updates below work on a snapshot of the
			// log infos.
			logsInfos.putAll(searchResultLogInfos);
			// The final rebuild always resolves folders, whereas updates during streaming do so
			// only when updateSourceFoldersDuringStreaming is set.
			updateSourcesModels(numberOfLogs, logsInfos, searchPlusModel, true);
			updateColumnModels(numberOfLogs, logsInfos, searchPlusModel);
			runSearchUpdaters(currentResult,dataModel);
			long startTime=currentResult.getStartTime();
			long endTime=currentResult.getEndTime();
			long uiSteps=currentResult.getUISteps();
			// Analytics runs only for index searches outside live mode, and when paused only if
			// showAnalyticsIfPaused is set.
			if(runAnalytics && !isLive() && (!paused || showAnalyticsIfPaused))
			{
				if(searchPlusModel.isAnalyticsValid())
				{
					// The log ids collected when includeAllLogs is set take precedence. Otherwise
					// the keys of the log-info map are used, and an empty map means no analytics.
					if(logIds == null)
					{
						Set tmp = logsInfos.keySet();
						if(tmp!=null && tmp.size()>0)
						{
							logIds = new HashSet<String>(tmp);
						}
					}
					if(logIds!=null)
					{
						updateAnalyticsModels(numberOfLogs, logIds, startTime, endTime, uiSteps, searchPlusModel);
					}
				}
			}
		}catch(RuntimeException e)
		{
			// Runtime errors are logged and rethrown unless the model is being reset, in which
			// case they are silently dropped.
			if(searchPlusModel!=null && !searchPlusModel.isResetting())
			{
				log.error("error in SearchPlusModelUpdater#run()",e);
				throw e;
			}else
			{
				//No need to throw since resetting
			}
		}
	}
	
	/**
	 * Update streaming.
	 *
	 * @param diff the diff
	 * @param indexResults the index results
	 * @param searchQuery the search query
	 * @param currentResult the current result
	 * @param searchPlusModel the search plus model
	 * @param recordsModel the records model
	 * @param filteredLogIds the filtered log ids
	 */
	protected void updateStreaming(IndexSearchResultsDiff diff, IndexSearchResults indexResults, DataSearchQuery searchQuery, SearchResult currentResult, SearchPlusModel searchPlusModel,SearchResultRecordsModel recordsModel, HashSet<String> filteredLogIds) 
	{
		// A null diff, which waitForUpdateResults can return, is ignored.
		if(diff==null)
		{
			return;
		}
		LogSearchResult[] allResults=diff.getResults();
		if(allResults!=null && allResults.length>0)
		{
			// Live state here comes from the records model, not from this updater's isLive flag.
			// Without streaming it is false.
			boolean isLive=recordsModel!=null && recordsModel.isLive();
			// The search model always receives the full unfiltered results. Only the records
			// stream below is filtered.
			updateSearchResults(indexResults, searchQuery, currentResult, searchPlusModel, allResults, isLive);
			if(recordsModel!=null)
			{
				// An empty or null filter streams every result. Otherwise only results whose log
				// id is in the filter are kept. For example, with filter {a} and results from logs
				// a, b, a, two records are streamed.
				if(filteredLogIds==null || filteredLogIds.size()<=0)
				{
				}else
				{
					List<LogSearchResult> tmp=new ArrayList<LogSearchResult>();
					for(int i=0;i<allResults.length;i++)
					{
						if(filteredLogIds.contains(allResults[i].getLogId()))
						{
							tmp.add(allResults[i]);
						}
					}
					allResults=tmp.toArray(new LogSearchResult[tmp.size()]);
				}
				recordsModel.updateStreaming(allResults);
			}
		}
	}
	
	/**
	 * Update search results.
	 *
	 * @param indexResults the index results
	 * @param searchQuery the search query
	 * @param currentResult the current result
	 * @param searchPlusModel the search plus model
	 * @param allResults the all results
	 * @param isLive the is live
	 */
	protected void updateSearchResults(IndexSearchResults indexResults, DataSearchQuery searchQuery, SearchResult currentResult, SearchPlusModel searchPlusModel, LogSearchResult[] allResults, boolean isLive) 
	{
		// A value of -1 for either time means it is unknown, and then the result time range is not
		// updated.
		long startTime=indexResults.getResultStartTime();
		long endTime=indexResults.getResultEndTime();
		LogSearchResult tmp=null;
		// Time buckets are recomputed only when there is no time filter or the stream is live.
		if((query.getTimeFilter()==null || isLive)
				&& startTime!=-1 && endTime!=-1)
		{
			// Live mode uses the fixed liveSteps (default 1000). Otherwise DateUtil picks a step
			// for the range, where -1 means no usable step.
			long steps=(isLive()?liveSteps:DateUtil.getSteps(startTime, endTime, -1, -1, 30));
			if(steps!=-1)
			{
				// The start is aligned to the step, and the end is moved forward in whole steps
				// until it reaches endTime. For example, with an aligned start of 5000, step 1000
				// and endTime 7300, the end goes 6000, 7000, 8000 and stops at 8000.
				long startTimeByStep = DateUtil.getStartTimeByStep(startTime,steps);
				long endTimeByStep = startTimeByStep + steps;
				for (; endTimeByStep < endTime; endTimeByStep+=steps){}
				// The step is recomputed over the aligned range. If it changed, the alignment is
				// redone once with the new step.
				long newSteps = (isLive()?liveSteps:DateUtil.getSteps(startTimeByStep, endTimeByStep, -1, -1, 30));
				if(steps != newSteps)
				{
					steps = newSteps;
					startTimeByStep = DateUtil.getStartTimeByStep(startTimeByStep,steps);
					endTimeByStep = startTimeByStep + steps;
					for (; endTimeByStep < endTime; endTimeByStep+=steps){}
				}
				if(!isCancel())
				{
					searchModel.updateResultTimes(startTimeByStep, endTimeByStep, steps);
				}
			}
		}
		String searchString=searchQuery.getSearchString();
		HashMap sourcesToQueris=searchQuery.getSourcesToQueries();
		String allQuery = searchQuery.getAllQuery();
		String logSearchString = null;
		for(int i=0;i<allResults.length && !isCancel();i++)
		{
			tmp=allResults[i];
			// Live streams and unfiltered searches accept every result. Otherwise a result is kept
			// only if its start time is within the filter's inclusive minimum and maximum dates.
			if(isLive() || query.getTimeFilter()==null || (tmp.getStartTime()>=query.getTimeFilter().getMinDate().getTime() && tmp.getStartTime()<=query.getTimeFilter().getMaxDate().getTime()))
			{
				// The query text per log is resolved as the source-specific query, then the
				// all-sources query, then the overall search string.
				if(sourcesToQueris==null)
				{
					logSearchString=searchString;
				}else
				{
					logSearchString=(String)sourcesToQueris.get(tmp.getLogId());
					if(logSearchString==null)
					{
						logSearchString = allQuery;
					}
					if(logSearchString==null)
					{						
						logSearchString=searchString;
					}
				}
				if(!isCancel())
				{
					searchModel.updateLogResult(tmp, logSearchString);
				}
			}
		}
		// After each batch the panels are rebuilt from the current log infos. Folders are resolved
		// only if configured, and updaters run with a null data model because streaming has not
		// finished.
		int numberOfLogs=currentResult.getNumberOfLogsMatched();
		HashMap logsInfos=new HashMap();
		logsInfos.putAll(currentResult.getSearchResultLogInfos());
		updateSourcesModels(numberOfLogs, logsInfos, searchPlusModel, updateSourceFoldersDuringStreaming);
		updateColumnModels(numberOfLogs, logsInfos, searchPlusModel);
		searchModel.updatePagingData();
		
		runSearchUpdaters(currentResult, null);
	}
	
	/**
	 * Update sources models.
	 *
	 * @param numberOfLogs the number of logs
	 * @param logsInfos the logs infos
	 * @param searchPlusModel the search plus model
	 * @param updateSourceFolders the update source folders
	 */
	protected void updateSourcesModels(int numberOfLogs, HashMap logsInfos, SearchPlusModel searchPlusModel, boolean updateSourceFolders)
	{
		// Sets the updating flag for the whole rebuild. The finally clears it even after an
		// exception.
		if(searchPlusModel==null || isCancel())
		{
			return;
		}
		searchPlusModel.setUpdatingSourcesModels(true);
		try{
			SiteManagment siteManagment=SiteManagment.getInstance();
			MetaDataManager metaDataMgr=siteManagment.getMetaDataMgr();
			HostsManager hostsManager=HostsManager.getInstance();
			// Four new models are built on each call and swapped in together, so entries from
			// earlier calls do not carry over.
			SearchPlusSourcesModel logsModel=new SearchPlusSourcesModel(0,"Log","Logs");
			SearchPlusSourcesModel foldersModel=new SearchPlusSourcesModel(1,"Module","Folders");
			SearchPlusSourcesModel applicationsModel=new SearchPlusSourcesModel(2,"MetaData","AppTags");
			SearchPlusSourcesModel serversModel=new SearchPlusSourcesModel(SearchPlusModel.SOURCE_TYPE_SERVER,"Host","Servers");
			// With no matched logs the empty models are still installed, which clears the previous
			// sources.
			if(numberOfLogs>0)
			{
				if(logsInfos!=null && logsInfos.size()>0)
				{
					Iterator it=logsInfos.values().iterator();
					SearchResultLogInfo logInfo=null;
					SearchPlusSourceModel logSourceModel=null;
					String logId=null;
					String logName=null;
					List<String> logIds=new ArrayList<String>();

					HashMap logsToModules=new HashMap();
					{
						// First pass: adds one log entry per info, using the lower-cased log name
						// as id and "log." plus the name as filter term, and collects log ids for
						// folder lookup.
						while(it.hasNext() && !isCancel())
						{
							logInfo=(SearchResultLogInfo)it.next();
							logId=logInfo.getLogId();
							logName=logInfo.getLogName();
							logIds.add(logInfo.getLogId());
							
							logSourceModel=new SearchPlusSourceModel();
							logSourceModel.setSourceType(0);
							logSourceModel.setType("Log");
							logSourceModel.setId(logName.toLowerCase());
							logSourceModel.setName(logName);
							logSourceModel.setFrequency(logInfo.getSearchTermFrequency());
							logSourceModel.setSearchTerm("log."+logName);
							logSourceModel.setVisible(true);
							
							logsModel.addSource(logSourceModel,logId);
						}
						if(updateSourceFolders)
						{
							// Folders are resolved under the common parent of all the logs,
							// falling back to "rootModule". updateLogsTopParents fills
							// logsToModules with one top folder per log.
							String commonModuleId = siteManagment.getCommonParentModule(logIds);
							if(commonModuleId==null)
							{
								commonModuleId="rootModule";
							}
							
							siteManagment.updateLogsTopParents(logIds, commonModuleId, logsToModules, null, searchModel.getUserContext());
						}
					}
					// Second pass over the same infos, for folders, app tags and servers.
					it=logsInfos.values().iterator();
					while(it.hasNext() && !isCancel())
					{
						logInfo=(SearchResultLogInfo)it.next();
						logId=logInfo.getLogId();
						
						if(updateSourceFolders)
						{
							String moduleId=(String)logsToModules.get(logInfo.getLogId());
							// Logs without a folder, or whose folder is the root, get no folder
							// entry.
							if(moduleId!=null && !moduleId.equals("rootModule"))
							{
								try {
									zalmerio.eye.Module module=siteManagment.getModuleFromId(moduleId);
									if(module!=null)
									{
										String moduleName=module.getName();
										
										SearchPlusSourceModel folderSourceModel=new SearchPlusSourceModel();
										folderSourceModel.setSourceType(1);
										folderSourceModel.setType("Module");
										folderSourceModel.setId(moduleName.toLowerCase());
										folderSourceModel.setName(moduleName);
										folderSourceModel.setFrequency(logInfo.getSearchTermFrequency());
										folderSourceModel.setSearchTerm("folder."+moduleName);
										folderSourceModel.setVisible(true);
										
										foldersModel.addSource(folderSourceModel,logId);
									}
								} catch (IOException e) {
									// A failed module lookup is logged and affects only this log's
									// folder entry.
									log.error("Failed to get module from id "+moduleId,e);
								}
							}
						}
						
						List<String> applicationIds = logInfo.getApplicationIds();
						if(applicationIds!=null && applicationIds.size()>0)
						{
							String applicationId=null;
							MetaData application=null;
							SearchPlusSourceModel applicationSourceModel;
							for(int i=0;i<applicationIds.size();i++)
							{
								applicationId=applicationIds.get(i);
								// Application ids with no metadata are skipped.
								application=metaDataMgr.getMetaData(applicationId);
								if(application!=null)
								{
									String applicationName=application.getName();
									applicationSourceModel=new SearchPlusSourceModel();
									applicationSourceModel.setSourceType(2);
									applicationSourceModel.setType("MetaData");
									applicationSourceModel.setId(applicationName.toLowerCase());
									applicationSourceModel.setName(applicationName);
									applicationSourceModel.setFrequency(logInfo.getSearchTermFrequency());
									applicationSourceModel.setSearchTerm("apptag."+applicationName);
									applicationSourceModel.setVisible(true);
									applicationsModel.addSource(applicationSourceModel,logId);
								}
							}
						}
						
						SearchPlusSourceModel serverSourceModel=null;
						
						Collection<String> hostNames = new HashSet<String>();

						// Virtual-host names take precedence. The account host name is the
						// fallback, and an empty name adds no server entry.
						if(HostsManager.isVirtualHostEnabled())
						{
							VirtualHostWrapper virtualHostWrapper = hostsManager.getCachedHostsForLog(logId);
							if(virtualHostWrapper!=null)
							{
								hostNames=virtualHostWrapper.getHostNames();
							}
						}
						if(hostNames == null || hostNames.isEmpty())
						{
							hostNames = new HashSet<String>();
							String hostName = logInfo.getAccountHostName();
							if(hostName!=null && hostName.length()>0)
							{
								hostNames.add(hostName);
							}
						}
						
						for (String hostName : hostNames)
						{
							serverSourceModel=new SearchPlusSourceModel();
							serverSourceModel.setSourceType(SearchPlusModel.SOURCE_TYPE_SERVER);
							serverSourceModel.setType("Host");
							serverSourceModel.setId(hostName.toLowerCase());
							serverSourceModel.setName(hostName);
							serverSourceModel.setFrequency(logInfo.getSearchTermFrequency());
							serverSourceModel.setSearchTerm("server."+hostName);
							serverSourceModel.setVisible(true);
							serversModel.addSource(serverSourceModel,logId);
						}
					}
				}
			}
			// Models are replaced under the searchPlusModel lock, and only if the pass was not
			// cancelled.
			if(!isCancel())
			{
				synchronized (searchPlusModel) 
				{
					searchPlusModel.updateSourcesModel(0, logsModel);
					searchPlusModel.updateSourcesModel(1, foldersModel);
					searchPlusModel.updateSourcesModel(2, applicationsModel);
					searchPlusModel.updateSourcesModel(SearchPlusModel.SOURCE_TYPE_SERVER, serversModel);
				}
			}
		}finally{
			// Sorting and clearing the flag run even when cancelled or failing, so the panel
			// leaves its updating state.
			searchPlusModel.sortSourcesModels();
			searchPlusModel.setUpdatingSourcesModels(false);
		}
	}
	
	/**
	 * Update column models.
	 *
	 * @param numberOfLogs the number of logs
	 * @param logsInfos the logs infos
	 * @param searchPlusModel the search plus model
	 */
	protected void updateColumnModels(int numberOfLogs, HashMap logsInfos, SearchPlusModel searchPlusModel)
	{
		if(searchPlusModel==null || isCancel())
		{
			return;
		}
		searchPlusModel.setUpdatingColumnModels(true);
		// Existing column models are cleared before the rebuild, so after this call only columns
		// found here remain.
		searchPlusModel.clearColumnModels();
		try{
			if(numberOfLogs>0)
			{
				if(logsInfos!=null && logsInfos.size()>0)
				{
					boolean addFtypesToModel = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.searchPlus.groupBy.addFtypesToModel",true);
					Iterator it=logsInfos.values().iterator();
					SearchResultLogInfo logInfo=null;
					RecordMask recordMask=null;
					int index;
					MaskColumn maskColumn;
					SearchPlusColumnModel columnModel;
					String columnType;
					String type;
					String name;
					CustomizationManager customizationManager=null;
					while(it.hasNext() && !isCancel())
					{
						logInfo=(SearchResultLogInfo)it.next();
						recordMask=logInfo.getRecordMask();
						customizationManager=logInfo.getCustomizationManager();
						if(recordMask!=null)
						{
							// customizationManager maps each mask column to its customized
							// position. -1 means the column is hidden, and it is skipped.
							for(int i=0;i<recordMask.getCulomnsNumber() && !isCancel();i++)
							{
								if(customizationManager!=null)
								{
									index=customizationManager.getCustomizedColFromIndex(i);
								}else
								{
									index=i;
								}
								if(index!=-1)
								{
									maskColumn=recordMask.getMaskColumn(i);
									columnType=maskColumn.getType();
									columnModel=new SearchPlusColumnModel();
									type=null;
									if(columnType!=null)
									{
										// Date columns are never offered. Number columns map to
										// XPLG_NUMBER, other typed columns to XPLG_STRING, and an
										// untyped column keeps a null type.
										if(columnType.equals("date"))
										{
											continue;
										}else if(columnType.equals("number"))
										{
											type="XPLG_NUMBER";
										}else
										{
											type="XPLG_STRING";
										}
									}
									name=maskColumn.getName().toLowerCase();
									// The original position stored is the mask index i, not the
									// customized index.
									addColumnModel(searchPlusModel, logInfo, i, maskColumn, columnModel, type, name);
									if(addFtypesToModel)
									{
										String[] fieldTypesList = maskColumn.getFieldTypesList();
										if(ArrayUtils.isNotEmpty(fieldTypesList))
										{
											for (String fieldType : fieldTypesList) 
											{
												// Each field type of the column adds an extra model
												// named "ftype." plus the type. A clone is used
												// because addColumnModel sets the name on the object
												// it is given.
												addColumnModel(searchPlusModel, logInfo, i, maskColumn, (SearchPlusColumnModel)columnModel.clone(), type, "ftype."+fieldType);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}finally
		{
			searchPlusModel.sortColumnModels();
			searchPlusModel.setUpdatingColumnModels(false);
		}
	}
	
	/**
	 * Adds the column model.
	 *
	 * @param searchPlusModel the search plus model
	 * @param logInfo the log info
	 * @param i the i
	 * @param maskColumn the mask column
	 * @param columnModel the column model
	 * @param type the type
	 * @param name the name
	 */
	private void addColumnModel(SearchPlusModel searchPlusModel, SearchResultLogInfo logInfo, int i,
			MaskColumn maskColumn, SearchPlusColumnModel columnModel,
			String type, String name) {
		// Columns whose type has no registered source functions are not added.
		List<SearchPlusColumnSourceFunction> functions = searchPlusModel.getColumnSourceFunctions(type);
		if(functions!=null && functions.size()>0)
		{
			columnModel.setType(type);
			columnModel.setName(name);

			columnModel.setOriginalPosition(i);
			updateColumnModelPriority(columnModel, maskColumn);
			// Only positive priorities are added, together with a source entry for the column's
			// log.
			if(columnModel.getPriority()>0)
			{
				SearchPlusColumnSourceModel source=new SearchPlusColumnSourceModel("Log",logInfo.getLogId(),logInfo.getLogName());
				columnModel.addSource(source);
				if(!isCancel())
				{
					synchronized (searchPlusModel) 
					{
						searchPlusModel.addColumnModel(columnModel);
					}
				}
			}
		}
	}
	
	/**
	 * Update column model priority.
	 *
	 * @param columnModel the column model
	 * @param maskColumn the mask column
	 */
	protected void updateColumnModelPriority(SearchPlusColumnModel columnModel, MaskColumn maskColumn)
	{
		// Starts from DEFAULT_PRIORITY. The first configured pattern that matches the whole
		// lower-cased name replaces it. For example, "textbody" matches "text.*" and gets 10,
		// while "mytext" does not match because String.matches needs a full match.
		int priority=SearchPlusColumnModel.DEFAULT_PRIORITY;
		if(columnNames!=null && columnNames.size()>0 && maskColumn!=null)
		{
			String name=maskColumn.getName().toLowerCase();
			String columnName;
			for(int i=0;i<columnNames.size();i++)
			{
				columnName=columnNames.get(i);
				if(name.matches(columnName))
				{
					Integer tmp=columnNameToPriority.get(columnName);
					if(tmp!=null)
					{
						priority=tmp.intValue();
						break;
					}
				}
			}
		}
		columnModel.setPriority(priority);
	}
	
		
	/**
	 * Update analytics models.
	 *
	 * @param numberOfLogs the number of logs
	 * @param logIds the log ids
	 * @param startTime the start time
	 * @param endTime the end time
	 * @param uiSteps the ui steps
	 * @param searchPlusModel the search plus model
	 */
	protected void updateAnalyticsModels(int numberOfLogs, Set<String> logIds, long startTime, long endTime, long uiSteps, SearchPlusModel searchPlusModel)
	{
		if(searchPlusModel==null || isCancel())
		{
			return;
		}
		searchPlusModel.setUpdatingAnalyticsModels(true);
		// Analytics models are cleared first. The finally sorts them and clears the updating flag.
		searchPlusModel.clearAnalyticsModels();
		try{
			if(numberOfLogs>0 )
			{
				if(logIds!=null && logIds.size()>0)
				{
					// Positive steps below 300000 are raised to 300000, for example 60000 becomes
					// 300000. Zero or negative steps are passed on unchanged.
					if(uiSteps>0 && uiSteps<300000L)
					{
						uiSteps = 300000L;
					}
					
					// A null result means there are too many logs and truncation is disabled, so
					// no dashboard query is made.
					HashSet<String> dataQueryLogIds = getDataQueryLogIds(logIds,startTime, endTime, uiSteps);
					if(dataQueryLogIds!=null)
					{
						DashboardDataQuery dataQuery = new DashboardDataQuery();
						dataQuery.setStartTime(startTime);
						dataQuery.setEndTime(endTime);
						dataQuery.setSteps(uiSteps);
						dataQuery.setMembers(dataQueryLogIds);
						dataQuery.setUserContext(searchModel.getUserContext());
						dataQuery.setIncludeHosts(false);
						
						// Loading external data afterwards is turned off in large-scale mode,
						// whatever the property says.
						boolean loadExternalAfter = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.searchPlus.analytics.loadExternalAfter",true)&&!Configuration.getInstance().isLargeScale();
						dataQuery.setLoadExternalAfter(loadExternalAfter);
						
						DashboardDataResult result=DashboardDataManager.getInstance().getDashboardData(dataQuery);
						if(result!=null)
						{
							ArrayList results = result.getLogResults();
							if(results!=null && results.size() > 0)
							{
								boolean includeAnalyticsLayer = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.includeAnalyticsLayer",true);
								ComputationResults logResults;
								TopComputationResult[] topResultsElements;
								String type;
								SearchPlusAnalyticsModel analyticsModel;
								for(int i=0;i<results.size() && !isCancel();i++)
								{
									logResults=(ComputationResults)results.get(i);
									topResultsElements=logResults.getTopResults();
									if(topResultsElements!=null)
									{
										for(int j=0;j<topResultsElements.length;j++)
										{
											type=topResultsElements[j].getType();
											// Only knowledge and filter-type top results become
											// analytics models.
											if(AnalyticsTypeHelper.isKnowledge(type) || AnalyticsTypeHelper.isFilterFromAnyType(type))
											{
												analyticsModel=new SearchPlusAnalyticsModel();
												analyticsModel.setType(topResultsElements[j].getType());
												analyticsModel.setId(topResultsElements[j].getId());
												analyticsModel.setName(topResultsElements[j].getName());
												analyticsModel.setTotal(topResultsElements[j].getTotal());
												analyticsModel.setWeight(topResultsElements[j].getWeight());
												analyticsModel.setStartTime(logResults.getStartTime());
												analyticsModel.setEndTime(logResults.getEndTime());
												analyticsModel.setSteps(logResults.getSteps());
												analyticsModel.setSources(topResultsElements[j].getSources());
												
												if(!isCancel())
												{
													synchronized (searchPlusModel) 
													{
														searchPlusModel.addAnalyticsModel(analyticsModel);
													}
												}
											}
										}
									}
									// With the analytics layer enabled, each log's computation
									// results are passed to the search model whatever their
									// top-result types.
									if(includeAnalyticsLayer)
									{
										searchModel.addLogComputationResults(logResults.getId(),logResults);
									}
								}
							}
						}
					}
				}
			}
		}finally
		{
			searchPlusModel.sortAnalyticsModels();
			searchPlusModel.setUpdatingAnalyticsModels(false);
		}
	}
	
	/**
	 * Gets the data query log ids.
	 *
	 * @param logIds the log ids
	 * @param startTime the start time
	 * @param endTime the end time
	 * @param uiSteps the ui steps
	 * @return the data query log ids
	 */
	private HashSet<String> getDataQueryLogIds(Set<String> logIds, long startTime,
			long endTime, long uiSteps) {
		HashSet<String> dataQueryLogIds = null;
		// Limits default to 200 logs without cached dashboard data and 500 with it. For example,
		// 350 logs with a cache pass unchanged, while 350 without a cache are truncated to the 200
		// limit or, if truncation is off, cause a null result.
		int maxNumberOfLogsWithoutCache = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.analytics.maxNumberOfLogsWithoutCache",200);
		int numberOfResults = logIds.size();
		if(numberOfResults>maxNumberOfLogsWithoutCache)
		{
			boolean truncateResultsWhenExceeded = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.searchPlus.analytics.truncateResultsWhenExceeded",true);
			boolean hasCachedResults = DashboardDataManager.getInstance().hasCachedResults(startTime, endTime, uiSteps);
			if(hasCachedResults)
			{
				int maxNumberOfLogsWithCache = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.analytics.maxNumberOfLogsWithCache",500);
				if(numberOfResults>maxNumberOfLogsWithCache)
				{
					if(truncateResultsWhenExceeded)
					{
						dataQueryLogIds = getTruncatedLogIdsSet(logIds, maxNumberOfLogsWithCache);
					}else 
					{
						return null;
					}
				}
			}else if(numberOfResults>maxNumberOfLogsWithoutCache)
			{
				if(truncateResultsWhenExceeded)
				{
					dataQueryLogIds = getTruncatedLogIdsSet(logIds, maxNumberOfLogsWithoutCache);
				}else 
				{
					return null;
				}
			}
		}
		if(dataQueryLogIds == null)
		{
			// Under the limits the ids are copied into a new set unchanged.
			dataQueryLogIds = new HashSet<String>(logIds);
		}
		return dataQueryLogIds;
	}
	
	/**
	 * Gets the truncated log ids set.
	 *
	 * @param logIds the log ids
	 * @param limit the limit
	 * @return the truncated log ids set
	 */
	private HashSet<String> getTruncatedLogIdsSet(Set<String> logIds,int limit) 
	{
		if(logIds == null)
		{
			return new HashSet<String>();
		}
		// A limit above the set size returns a full copy. Otherwise elements are taken in the
		// set's iteration order, so which ids are kept is not defined.
		if(limit>logIds.size())
		{
			return new HashSet<String>(logIds);
		}
		HashSet<String> result = new HashSet<String>();
		int count = 0;
		Iterator<String> it = logIds.iterator();
		while(count++<limit && it.hasNext())
		{
			if(count==1)
			{
				it.next();
			}else
			{
				result.add(it.next());
			}
		}
		return result;
	}

	/**
	 * Checks if is index search complete.
	 *
	 * @return true, if is index search complete
	 */
	public boolean isIndexSearchComplete() {
		// Set to true by every exit path of run's index phase and reset to false by reset().
		return indexSearchComplete;
	}

	/**
	 * Sets the index search complete.
	 *
	 * @param indexSearchComplete the new index search complete
	 */
	public void setIndexSearchComplete(boolean indexSearchComplete) {
		this.indexSearchComplete = indexSearchComplete;
	}

	/**
	 * Checks if is live.
	 *
	 * @return true, if is live
	 */
	public boolean isLive() {
		// Read by run() to pick the waiting order and to skip analytics, and by
		// updateSearchResults to use liveSteps and to skip the time filter.
		return isLive;
	}

	/**
	 * Sets the live.
	 *
	 * @param isLive the new live
	 */
	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

	/**
	 * Pause.
	 */
	public void pause() {
		// Within this class, paused only affects whether analytics is loaded at the end of run.
		setPaused(true);
	}

	/**
	 * Checks if is paused.
	 *
	 * @return true, if is paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * Sets the paused.
	 *
	 * @param paused the new paused
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	/**
	 * Inits the search updaters.
	 */
	protected void initSearchUpdaters()
	{
		if(searchModel!=null)
		{
			try {
				// The search model's multi-updater is cloned, so this updater initialises and
				// drives its own instance with this search's model and executer. Failures are
				// logged.
				this.multiUpdater=searchModel.getMultiUpdaters();
				if(this.multiUpdater!=null)
				{
					this.multiUpdater=this.multiUpdater.clone();
					this.multiUpdater.init(searchModel, executer);
				}
			} catch (Exception e) {
				log.error("Failed to init search updaters for "+(query==null?"":query.getSearchTerm()),e);
			}
		}
	}
	
	/**
	 * Run search updaters.
	 *
	 * @param currentResult the current result
	 * @param dataModel the data model
	 */
	protected void runSearchUpdaters(SearchResult currentResult, SearchResultDataModel dataModel)
	{
		if(this.multiUpdater!=null)
		{
			try {
				// Called with a null data model during streaming and with the final data model at
				// the end of run. Errors are logged and not rethrown.
				this.multiUpdater.updateWithResult(currentResult, dataModel);
			} catch (Exception e) {
				log.error("Failed to update search updaters for "+(query==null?"":query.getSearchTerm()),e);
			}
		}
	}
	
	/**
	 * Run final updaters.
	 *
	 * @param dataModel the data model
	 */
	public void runFinalUpdaters(SearchResultDataModel dataModel)
	{
		SearchModel searchModel=this.searchModel;
		// Takes the current result from the search model at call time. Errors from the final
		// update are logged and not rethrown.
		SearchResult currentResult=searchModel.getCurrentResult();
		if(this.multiUpdater!=null)
		{
			try {
				this.multiUpdater.updateFinalResult(currentResult, dataModel);
			} catch (Exception e) {
				log.error("Failed to run final search updaters for "+(query==null?"":query.getSearchTerm()),e);
			}
		}
	}
}
