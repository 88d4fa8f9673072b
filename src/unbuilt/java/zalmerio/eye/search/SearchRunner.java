/*
 * Runs one search as a Runnable and writes its results into a SearchModel. It builds a
 * SearchDataRequest from the query, model and user settings and wraps it in an executer, which is
 * either local or job-allocated. When the over-time step is enabled, it runs the index search
 * while a SearchPlusModelUpdater thread streams progress into the model, then runs the computation
 * and publishes table and over-time UI models. The executer and updater are kept in fields, so a
 * paused search resumes on the same objects and stop() can reach them from another thread. Callers
 * set the query and user search before run(), because run() and the request builder read both.
 */
package zalmerio.eye.search;

import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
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

/**
 * Registers itself as a system process, so the process manager holds this runner and its shared
 * status object while run() is executing.
 */
public class SearchRunner implements Runnable, ZalmeRioSystemProcess {

	private static final Logger log = Logger.getLogger(SearchRunner.class);

	/**
	 * Read once per instance from configuration; it falls back to 10 when the property is absent.
	 */
	public final int THREAD_COUNT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("zalmerio.eye.search.logLoaderThreadsCount", 10);

	/**
	 * Takes effect only together with Configuration.isDynamicAllocation(), a complex query and
	 * forceRunLocal being false; all three are checked in createSearchQueryExecuter.
	 */
	public final boolean USE_DYNAMIC_JOB_ALLOCATION = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("zalmerio.eye.search.useDynamicJobAllocation", true);

	/**
	 * Codes returned by getRunningMode, derived from the two running flags below.
	 */
	public static final int NOT_RUNNING = 0;
	public static final int ALL_RUNNING = 1;
	public static final int OVER_TIME_RUNNING = 2;
	public static final int LOGS_RESULTS_RUNNING = 3;

	protected SearchModel model;

	protected UserSearch userSearch;

	protected SearchRunnerQuery query;

	/**
	 * Passed unchanged into each request through getCpuLimit.
	 */
	protected double cpuLimit = -1;

	/**
	 * A value of 0 means unset, and the request then gets requester type 1; values 2 and 4 select
	 * the gadget cache prefixes in createSearchQueryExecuter.
	 */
	protected int requesterType = 0;

	/**
	 * When false, runComplex runs no new index search; it filters, recomputes or only refreshes
	 * the results already in the model.
	 */
	protected boolean doRunOverTime = true;
	protected boolean overTimeRunning;

	protected boolean doRunLogsResults = true;
	protected boolean logsResultsRunning;

	/**
	 * Read only on the no-over-time path, where it lets a local executer recompute data from the
	 * previous index results.
	 */
	protected boolean doEditSearch = false;

	/**
	 * Polled between steps and inside the wait loops; setStop also forwards it to the current
	 * table model.
	 */
	protected boolean stop;

	/**
	 * Set by pause(); runComplex reads it once, clears it and passes the old value on as the
	 * resume argument.
	 */
	protected boolean paused = false;

	protected boolean isLive = false;

	protected SearchResourcesManager resourceMgr = null;

	/**
	 * Replaced in the constructor by the model's status when the model has one, so the runner, the
	 * executer and the process info can share one status.
	 */
	protected JobStatus status = new JobStatus();

	/**
	 * Kept across runs so that a paused search can resume on the same executer instead of building
	 * a new request.
	 */
	protected SearchQueryExecuter complexExecuter = null;

	/**
	 * A new Thread is created on each start, because a Java Thread cannot be started twice; stop()
	 * interrupts it and sets the field to null.
	 */
	protected Thread searchPlusUpdaterThread = null;
	protected SearchPlusModelUpdater searchPlusModelUpdater = null;

	protected String searchId;

	/**
	 * Set in runComplex's finally block, so it turns true on every exit path, including an early
	 * return on stop.
	 */
	protected boolean isFinished = false;

	/**
	 * A model whose fixed interval is exactly "live" puts the runner in live mode; a null model
	 * leaves the defaults in place.
	 */
	public SearchRunner(SearchModel model) {
		this.model = model;
		if (model != null) {
			String fixedInterval = model.getFixedInterval();
			setLive(fixedInterval != null && fixedInterval.equals("live"));
			if (model.getStatus() != null) {
				this.status = model.getStatus();
			}
		}
	}

	/**
	 * Chooses between two paths. With over-time disabled it filters, recomputes or refreshes the
	 * current results. Otherwise it runs an index search followed by the data computation, on a
	 * new executer or on the paused one.
	 */
	public void runComplex() {

		try {
			// The flag is captured and cleared first, so a later pause() during this run is
			// recorded fresh and is not lost when the run ends.
			boolean pause = isPaused();
			setPaused(false);

			if (isStop() || !isDoRunOverTime()) {
				if (isStop()) {
					return;

				}
				try {
					setLogsResultsRunning(true);

					// A non-empty result filter is applied to the existing result without any new
					// search.
					if (query != null && StringUtil.isNotEmpty(query.getSearchResultFilter())) {
						doSearchResultFilter();
					} else {

						SearchUITableDataModel tableModel = model.getCurrentResult().getTableDataModel();

						if (tableModel != null) {

							// Rebuilds a local executer only in edit mode, when the current table
							// is not backed by a records model and there is either no executer yet
							// or the old one still has a request.
							if (isDoEditSearch() && (tableModel.getDataModel() == null ||  !(tableModel.getDataModel() instanceof SearchResultRecordsModel)) &&       (complexExecuter == null || complexExecuter.getDataRequest() != null)) {

								// The previous index results are copied onto the new executer, so
								// the computation reruns over them without repeating the index
								// search.
								SearchDataResult dataResult = complexExecuter == null ? null : complexExecuter.getDataResult();   
								complexExecuter = createSearchQueryExecuter(true);
								if(complexExecuter.getDataResult() != null && dataResult != null) {
									complexExecuter.getDataResult().setIndexResults(dataResult.getIndexResults());
								}

								// Limits the recomputation to the log ids the model currently has
								// filtered.
								complexExecuter.getDataRequest().setFilterLogsIds(model.getFilteredLogIds());								
								runData(complexExecuter, pause);
							} else {
								// No recomputation is needed, so the existing table and over-time
								// UI models are only refreshed with an empty query.
								tableModel.update(new SearchUIQuery(), false);

								SearchUIOverTimeDataModel overtimeModel = model.getCurrentResult()
										.getOvertimeDataModel();
								if (overtimeModel != null) {

									overtimeModel.update(new SearchUIQuery(), false);
								}

							}
						}
					}
				} finally {
					// Always clears the logs-results flag for this path, even when the filter or
					// the recomputation throws.
					setLogsResultsRunning(false);
				}
				return;
			}

			// The paused executer is reused only when resuming. For example, if pause() ran and
			// then run() is called again, pause is true and complexExecuter is non-null, so the
			// old executer continues. A fresh run always builds a new one.
			if (complexExecuter == null || !pause) {
				complexExecuter = createSearchQueryExecuter();
			}

			if (!isStop() && isDoRunOverTime()) {
				// The stop and over-time flags are checked again because they may have changed
				// while the executer was being built.
				runSearchIndex(complexExecuter, pause);
			}

			if (!isStop()) {
				if (!isDoRunOverTime()) {
					runSearchPlus();
				}
				// Computation runs on the same executer, so it can use the index results that
				// runSearchIndex just produced.
				runData(complexExecuter, pause);
			}

		} catch (Exception e) {
			log.error("Failed to run complex " + query.getSearchTerm(), e);
		} finally {
			setFinished(true);
		}
	}

	/**
	 * Re-filters the current result with the query's result filter, run as a where operation, and
	 * then republishes it through updateData.
	 */
	protected void doSearchResultFilter() throws Exception {
		SearchResultDataModel resultModel = null;
		try {
			// The rest of this method works on the executer returned by clone(), which is stored
			// back in the field.
			complexExecuter = complexExecuter.clone();
			SearchDataResult dataResult = complexExecuter.getDataResult();
			// Without an existing result model there is nothing to filter, so the method returns
			// before creating an updater.
			if (dataResult == null || dataResult.getResultModel() == null) {
				return;
			}

			searchPlusModelUpdater = new SearchPlusModelUpdater(model, complexExecuter, query);

			String filterQuery = query.getSearchResultFilter();

			// The filter text is parsed into a where operation, which supplies the computation
			// function; a null function skips filtering and only republishes the data.
			WhereSearchComputationOperation op = new WhereSearchComputationOperation();
			op.setOperationData(filterQuery);
			op.updateData();
			SearchDataComputationFunction whereFunc = op.createSearchDataComputationFunction();
			if (whereFunc != null) {
				whereFunc.setDataResult(dataResult);
				// The where function writes into a clone of the result model, and that clone then
				// replaces the result model on the data result.
				resultModel = (SearchResultDataModel) dataResult.getResultModel().clone();
				whereFunc.setInputModel(resultModel);

				whereFunc.init();
				whereFunc.doFinal();

				dataResult.setResultModel(resultModel);
			}

			// The model returned here is disposed in finally; if an exception comes earlier, the
			// filtered clone from above is disposed instead.
			resultModel = updateData(complexExecuter);

		} catch (Exception e) {
			log.error("Failed to execute run data for query " + query.getSearchTerm(), e);
		} finally {

			if (resultModel != null) {
				resultModel.dispose();
			}
		}

	}

	protected SearchQueryExecuter createSearchQueryExecuter() {
		return createSearchQueryExecuter(false);
	}
	
	/**
	 * Builds the request from the query, model and user search, picks the executer type and
	 * initialises it. With forceRunLocal true, the result is always a plain SearchQueryExecuter.
	 */
	protected SearchQueryExecuter createSearchQueryExecuter(boolean forceRunLocal) {
		SearchDataRequest request = new SearchDataRequest();

		request.setQuery(query.getSearchTerm());

		request.setExecuteMode(1);

		// The requester type defaults to 1 when none was set on the runner.
		if (requesterType != 0) {
			request.setRequesterType(requesterType);
		} else {
			request.setRequesterType(1);
		}

		request.setCpuLimit(getCpuLimit());

		if (query.getTimeFilter() != null) {
			// The max-date adjustment below is made on the object returned by clone(), not on the
			// query's own filter object.
			DateFilter df = (DateFilter) query.getTimeFilter().clone();
			if (df.getMinDate() != null) {
				request.setStartTime(df.getMinDate().getTime());
			}
			if (df.getMaxDate() != null) {
				long newMaxDate = df.getMaxDate().getTime();

				// Turns the max date into an inclusive end time. For example, a max of
				// 12:00:00.000 becomes an end time of 11:59:59.999.
				newMaxDate = newMaxDate - 1;
				df.setMaxDate(new Date(newMaxDate), false);

				request.setEndTime(df.getMaxDate().getTime());
			}
			request.setLiveStartTime(df.getLiveStartTime());

			long steps = DateUtil.getDataSteps(request.getStartTime(), request.getEndTime());
			request.setStep(steps);

			String fixedInterval = model.getFixedIntervalForCacheSearch();
			if (fixedInterval == null) {
				fixedInterval = model.getFixedInterval();
			}
			String prefix = null;
			// Picks the cache interval prefix: "gdt_" for requester 2, "usrgdt_" for 4, "usr_"
			// otherwise. The gadget prefixes are dropped when the interval already carries them.
			// For example, requester 2 with "gdt_day" keeps "gdt_day", while requester 1 with
			// "day" becomes "usr_day".
			switch (requesterType) {
			case 2:

				prefix = "gdt_";
				if (fixedInterval != null && fixedInterval.startsWith(prefix)) {
					prefix = "";
				}
				break;
			case 4:

				prefix = "usrgdt_";
				if (fixedInterval != null && fixedInterval.startsWith(prefix)) {
					prefix = "";
				}
				break;
			default:
				prefix = "usr_";
			}
			request.setFixedInterval(prefix + fixedInterval);

			request.setValidateCacheTimes(query.isValidateCacheTimes());

			// A gadget drill-down that has a cache interval can switch to zero-date steps when the
			// property allows it. It is made read-only unless the useGadget property is off.
			if ((requesterType == 2
					|| requesterType == 4)
					&& model.getFixedIntervalForCacheSearch() != null && request.isGadgetDrillDown()
					&& Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("complexQuery.gadgetDrillDown.useCache", true)) {

				steps = DateUtil.getZeroDateSteps(request.getStartTime(), request.getEndTime());
				request.setStep(steps);

				if (Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("complexQuery.gadgetDrillDown.useGadget", true)) {
					request.setReadOnly(true);
				}
			}
		}

		// These model settings apply to one request only, so they are cleared once they have been
		// copied in.
		model.setValidateCacheTimes(false);
		model.setFixedIntervalForCacheSearch(null);

		if (userSearch != null) {
			request.setUserContext(userSearch.getUserContext());
			// A positive return-on-max-results value caps the results and makes the search return
			// once that cap is reached; zero or below leaves it uncapped.
			if (userSearch.getReturnOnMaxResults() > 0) {
				request.setMaxResults(userSearch.getReturnOnMaxResults());
				request.setReturnOnMaxResults(true);
			}
		}
		request.setMatchWholeWordsOnly(true);

		request.setForceUpdateDataModel(true);
		// Builds the complex query from the settings above; it is consulted below when choosing
		// the executer type.
		request.updateComplexQuery();
		request.setNeedOriginalData(model.isNeedOriginalData());

		request.setDrillDownOwnerUser(model.getDrillDownOwnerId());

		if (SearchEngineCacheManager.USE_SEARCH_ENGINE_CACHE) {
			updateRequestWithRepository(request);
		}

		// A prepared-in-advance result is attached once, and the model flag is reset so the next
		// request does not reuse it.
		if (model.isDrillDownToPreparedResult()) {
			request.setPreparedInAdvance(model.getPreparedInAdvance());
			model.setDrillDownToPreparedResult(false);
		}

		SearchQueryExecuter complexExecuter = new SearchQueryExecuter();
		if (!forceRunLocal && USE_DYNAMIC_JOB_ALLOCATION && (request.getComplexQuery().isComplexQuery())
				&& Configuration.getInstance().isDynamicAllocation()) {
			complexExecuter = new JobSearchQueryExecuter();
		}

		complexExecuter.setDataRequest(request);
		complexExecuter.setResourceMgr(getResourceMgr());

		if (model != null && model.getStatus() != null) {
			complexExecuter.setStatus(model.getStatus());
		}

		if (model != null) {
			complexExecuter.setLive(isLive());
		}
		// init() runs only after the request, resource manager, status and live flag have been set
		// on the executer.
		complexExecuter.init();

		// If initialisation changed the request's time range, that range is pushed back into the
		// model's time filter and result times, so the UI matches the search.
		if (request.isTimesUpdated() ) {
			model.getContext().updateTimeFilter(new Date(request.getStartTime()), new Date(request.getEndTime()), false);

			model.getCurrentResult().updateResultTimes(request.getStartTime(), request.getEndTime(),
					request.getStep());
		}

		return complexExecuter;
	}

	/**
	 * Attaches a cached data repository. For a read-only gadget drill-down, the lookup first runs
	 * without cache time validation. On a miss it retries as writable with validation on, then
	 * restores the caller's validation flag.
	 */
	protected void updateRequestWithRepository(SearchDataRequest request) {

		boolean validateCacheTimes = request.isValidateCacheTimes();
		if (request.isGadgetDrillDownReadOnly()) {
			request.setValidateCacheTimes(false);
		}
		SearchDataRepository searchDataRepository = SearchEngineCacheManager.getIntsance()
				.getSearchDataRepository(request);

		if (request.isGadgetDrillDownReadOnly()) {
			if (searchDataRepository == null) {
				request.setReadOnly(false);
				request.setValidateCacheTimes(true);

				searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(request);
			}
			request.setValidateCacheTimes(validateCacheTimes);
		}
		request.setRepository(searchDataRepository);
	}

	/**
	 * Runs or resumes the index search while a streaming updater thread copies progress into the
	 * model, then waits for that updater before updating paging.
	 */
	protected void runSearchIndex(SearchQueryExecuter complexExecuter, boolean resume) {
		try {

			setOverTimeRunning(true);

			SearchDataResult dataResult = complexExecuter.getDataResult();
			if (dataResult == null) {
				return;
			}

			SearchPlusModelUpdater updter = null;
			// The updater is started before the search, so results stream into the model while the
			// index search runs.
			updter = runStreamSearchPlus();

			if (!resume) {
				complexExecuter.executeIndexSearch();
			} else {
				if (model != null) {
					complexExecuter.setStatus(model.getStatus());
				}
				// A resume continues with the model's current status and not the one set at
				// creation.
				complexExecuter.resumeIndexSearch();
			}

			IndexSearchResults indexResults = dataResult.getIndexResults();

			// A non-live search stops here when it has no index results or was stopped; a live
			// search goes on waiting for the updater.
			if (!isLive() && (indexResults == null || isStop())) {
				return;
			}

			if (indexResults != null) {
				model.updateSearchTime(indexResults.getSearchTime());
			}

			if (!isStop()) {
				// Polls every 50 ms until the updater reports that the index search is complete;
				// the stop flag is checked only before the loop.
				while (!updter.isIndexSearchComplete()) {
					Thread.sleep(50);
				}
			}

			if (!isStop()) {
				model.updatePagingData();
			}

		} catch (Exception e) {
			log.error("An error occurred while searching for " + query.getSearchTerm(), e);
		} finally {

			// Cleared on every exit, so getRunningMode stops reporting over-time work even after a
			// failure.
			setOverTimeRunning(false);
		}
	}

	/**
	 * Starts an updater with no executer on a new thread, for the path where no index search is
	 * streamed.
	 */
	protected void runSearchPlus() {

		searchPlusModelUpdater = new SearchPlusModelUpdater(model, null, query);
		searchPlusModelUpdater.setLive(isLive());
		searchPlusUpdaterThread = new Thread(searchPlusModelUpdater);
		searchPlusUpdaterThread.start();
	}

	/**
	 * Reuses the existing updater, reset, across runs so it keeps its ties to the model; only the
	 * thread is new each time.
	 */
	protected SearchPlusModelUpdater runStreamSearchPlus() {

		if (searchPlusModelUpdater == null) {
			searchPlusModelUpdater = new SearchPlusModelUpdater(model, complexExecuter, query);
			searchPlusModelUpdater.setLive(isLive());
		} else {
			searchPlusModelUpdater.reset();
		}
		searchPlusUpdaterThread = new Thread(searchPlusModelUpdater);
		searchPlusUpdaterThread.start();

		return searchPlusModelUpdater;
	}

	/**
	 * Runs or resumes the computation over the index results, then publishes it through updateData
	 * unless the step counts as already running.
	 */
	protected void runData(SearchQueryExecuter complexExecuter, boolean resume) {
		// A prepared-in-advance result skips all of the index result checks below.
		boolean isDataPreparedInAdvance = model.getPreparedInAdvance() != null;
		if (!isDataPreparedInAdvance) {
			SearchDataResult dataResult = complexExecuter.getDataResult();
			if (dataResult == null || dataResult.getIndexResults() == null) {
				setLogsResultsRunning(false);
				return;
			}

			IndexSearchResults indexResults = dataResult.getIndexResults();
			// The method continues only if there are log results or the index results are basic;
			// for example, an empty logs array on a non-basic result ends it here.
			if ((indexResults == null || indexResults.getLogsResults() == null
					|| indexResults.getLogsResults().length == 0) && (indexResults == null || !indexResults.isBasic())) {
				setLogsResultsRunning(false);
				return;
			}
			if (dataResult.getStatus() == 4) {
				setLogsResultsRunning(false);
				return;
			}
		}

		SearchResultDataModel resultModel = null;
		try {

			// Starts as true, so updateData is skipped. It becomes false for a prepared result, or
			// when computation ran in non-live mode. A live run, fresh or resumed, leaves it true
			// and so is not republished here.
			boolean isAlreadyRunning = true;
			if (isDataPreparedInAdvance) {
				isAlreadyRunning = false;
			} else {
				setLogsResultsRunning(true);
			}

			if ((complexExecuter.getDataResult() == null || complexExecuter.getDataResult().getResultModel() == null
					|| resume) && !isStop()) {
				if (resume) {
					if (model != null) {
						complexExecuter.setStatus(model.getStatus());
					}
					complexExecuter.resumeExecuteComputation();
				} else {
					complexExecuter.executeComputation();
					if (!isLive()) {
						isAlreadyRunning = false;
					}
				}
				if (!isLive()) {
					isAlreadyRunning = false;
				}
			} else {

				// The result already exists and this is not a resume, so the method just waits in
				// 100 ms steps until the UI table finishes updating or the search is stopped.
				SearchUITableDataModel uiTableModel = model.getCurrentResult().getTableDataModel();
				while (!isStop() && uiTableModel.isRunUpdate()) {
					Thread.sleep(100);
				}
			}

			if (!isAlreadyRunning) {
				resultModel = updateData(complexExecuter);
			}

		} catch (Exception e) {
			log.error("Failed to execute run data for query " + query.getSearchTerm(), e);
		} finally {
			// Always clears the running flag, and disposes whatever model updateData returned.
			setLogsResultsRunning(false);
			if (resultModel != null) {
				resultModel.dispose();
			}
		}

	}

	/**
	 * Converts the executer's result into a table model and an over-time model, installs the UI
	 * models on the current result and updates paging. It returns the model that the caller must
	 * dispose.
	 */
	protected SearchResultDataModel updateData(SearchQueryExecuter complexExecuter) {
		SearchResultDataModel resultModel = null;

		if ((complexExecuter.getDataResult() == null || complexExecuter.getDataResult().getResultModel() == null)
				|| isStop()) {
			return resultModel;
		}

		resultModel = complexExecuter.getDataResult().getResultModel();

		boolean sortFromNewestToOldest = false;

		SearchResultOverTimeDataModel overtimeModel = null;

		if (resultModel != null ) {

			if (resultModel instanceof SearchResultTableDataModel) {
				SearchResultTableDataModel tableModel = (SearchResultTableDataModel) resultModel;
				// A table marked as over-time also yields an over-time model, so both views are
				// filled.
				if (tableModel.isOverTime()) {
					overtimeModel = tableModel.convertTableToOverTimeModel();
				}
			}
			if (resultModel instanceof SearchResultRecordsModel) {

				sortFromNewestToOldest = model.isSortFromNewestToOldest();
			} else if (resultModel instanceof SearchResultOverTimeDataModel) {
				// An over-time result gets the user's time zone and is then converted into a
				// table, so the table view always receives a table-shaped model.
				overtimeModel = (SearchResultOverTimeDataModel) resultModel;

				UserContext userContext = model.getContext().getUserContext();
				if (userContext != null) {
					overtimeModel.setTimeZoneId(userContext.getTimeZoneId());
				}
				resultModel = ((SearchResultOverTimeDataModel) resultModel).convertOverTimeToTableDataModel();

			} else if (resultModel instanceof SearchResultGraphDataModel) {

				resultModel = ((SearchResultGraphDataModel) resultModel).convertToTableDataModel();
			}
		}

		// UI models are built only when not stopped, and are installed only if the search is still
		// not stopped after init(), so a stopped search does not overwrite the current result.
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
			
			SearchUIOverTimeDataModel overtimeUIModel = null;

			if (!isStop()) {
				model.getCurrentResult().setTableDataModel(uiTableModel);

				if(overtimeModel != null) {
					overtimeUIModel = new SearchUIOverTimeDataModel();
					overtimeUIModel.setDataModel(overtimeModel);
					overtimeUIModel.init();
					
					model.getCurrentResult().setOvertimeDataModel(overtimeUIModel);
				}
				
			}

		
			// A single empty query refreshes both UI models so they render their new data.
			SearchUIQuery searchUIQuery = new SearchUIQuery();
			uiTableModel.update(searchUIQuery, false);
			if(overtimeUIModel != null) {
				overtimeUIModel.update(searchUIQuery, false);
			}

			long eventsCount = resultModel.eventsCount();
			// A count of -1 leaves the paging data unchanged.
			if (eventsCount != -1) {
				model.updatePagingData(eventsCount);
			}
		}
		// Copied to a local so that a concurrent stop(), which sets the field to null, cannot
		// change it between the check and the call.
		SearchPlusModelUpdater searchPlusModelUpdater = this.searchPlusModelUpdater;
		if (searchPlusModelUpdater != null) {
			// The final updaters receive the executer's own result model, not the converted table.
			searchPlusModelUpdater.runFinalUpdaters(complexExecuter.getDataResult().getResultModel());
		}

		return resultModel;
	}

	/**
	 * Computes the result and copies records into the model one by one, walking backwards from the
	 * end of the result model.
	 */
	protected void runData0(SearchQueryExecuter complexExecuter) {

		SearchDataResult dataResult = complexExecuter.getDataResult();
		if (dataResult == null || dataResult.getIndexResults() == null) {
			setLogsResultsRunning(false);
			return;
		}

		IndexSearchResults indexResults = dataResult.getIndexResults();
		if (indexResults == null || indexResults.getLogsResults() == null
				|| indexResults.getLogsResults().length == 0) {
			setLogsResultsRunning(false);
			return;
		}

		SearchResultDataModel resultModel = null;
		try {
			setLogsResultsRunning(true);

			complexExecuter.executeComputation();
			if ((complexExecuter.getDataResult() == null || complexExecuter.getDataResult().getResultModel() == null)) {
				return;
			}

			resultModel = complexExecuter.getDataResult().getResultModel();

			int count = 0;
			// The cap is paging links times records per page, lowered to maxRecordsToFetch when
			// that is positive and smaller. For example, 10 links × 20 per page gives 200, and a
			// maxRecordsToFetch of 50 brings it down to 50.
			int maxRecordsToFetch = model.getMaxPagingLinks() * model.getRecordsPerPage();

			resultModel.goEnd();

			long maxRecs = maxRecordsToFetch;
			if (model.getMaxRecordsToFetch() > 0 && model.getMaxRecordsToFetch() < maxRecs) {
				maxRecs = model.getMaxRecordsToFetch();
			}

			for (SearchDataModelRecordEvent event = (SearchDataModelRecordEvent) resultModel
					.prevEvent(); event != null && (count++ < maxRecs || maxRecs == -1)
							&& !isStop(); event = (SearchDataModelRecordEvent) resultModel.prevEvent()) {
				// Each record is cloned before it is handed to the model, and the loop ends at the
				// cap, at the first event or on stop.
				model.updateSearchResultRecord((SearchResultRecord) event.getRecResult().clone());
			}

		} catch (Exception e) {
			log.error("Failed to execute run data for query " + query.getSearchTerm(), e);
		} finally {
			setLogsResultsRunning(false);

			if (resultModel != null) {
				resultModel.dispose();
			}
		}

	}

	/**
	 * Registers the process, clears any earlier stop, runs the search and always unregisters it in
	 * finally.
	 */
	public void run() {
		ZalmeRioSystemProcessInfo processInfo = null;
		try {
			processInfo = addProcessInfo(userSearch.getUserContext());

			setStop(false);
			runComplex();

		} catch (Exception e) {
			log.error("Error occurred during execution of search " + query.getSearchTerm(), e);
		} finally {
			removeProcessInfo(processInfo);
		}
	}

	/**
	 * Pauses the executer and the updater; the flag makes the next runComplex resume rather than
	 * start over.
	 */
	public void pause() {
		if (complexExecuter != null) {
			complexExecuter.pause();
		}
		if (searchPlusModelUpdater != null) {
			searchPlusModelUpdater.pause();
		}
		paused = true;
	}

	public void stop() {
		try {
			stop(true);
		} catch (Exception e) {
			log.error("could not stop search", e);
		}
	}

	/**
	 * Sets the stop flag first so the loops exit, then stops the executer, disposes the current
	 * table model and the updater, and interrupts the updater thread. Finally it clears the
	 * running flags for the enabled steps.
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
		if (doRunOverTime) {
			setOverTimeRunning(false);
		}
		if (doRunLogsResults) {
			setLogsResultsRunning(false);
		}

	}

	public SearchRunnerQuery getQuery() {
		return query;
	}

	public void setQuery(SearchRunnerQuery query) {
		this.query = query;
	}

	public UserSearch getUserSearch() {
		return userSearch;
	}

	public void setUserSearch(UserSearch userSearch) {
		this.userSearch = userSearch;
	}

	/**
	 * Both flags set give ALL_RUNNING; otherwise the one set flag gives its own code, and none
	 * gives NOT_RUNNING.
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
	 * Forwards the flag to the current table model, so its own update work also sees the stop.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
		if (model.getCurrentResult() != null && model.getCurrentResult().getTableDataModel() != null) {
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

	/**
	 * Without a user search, this returns null, isErrorQuery returns false and the error getters
	 * return empty strings.
	 */
	public SearchQueryParseResponse getSearchQueryParseResponse() {
		return userSearch == null ? null : userSearch.getSearchQueryParseResponse();
	}

	public boolean isErrorQuery() {
		return userSearch != null && userSearch.getErrorMessage() != null;
	}

	public String getErrorTitle() {
		return userSearch != null ? userSearch.getErrorTitle() : "";
	}

	public String getErrorMessage() {
		return userSearch != null ? userSearch.getErrorMessage() : "";
	}

	public String getErrorQuery() {
		return userSearch != null ? userSearch.getErrorQuery() : "";
	}

	/**
	 * Falls back to the system user context when none is given. The process is registered under
	 * "SEARCH_ENGINE" with this runner and the shared status object.
	 */
	protected ZalmeRioSystemProcessInfo addProcessInfo(UserContext context) {
		if (context == null) {
			context = SystemUserConext.getSystemUserContext();
		}
		String name = "Search engine runner";
		CPULimitation cpuLimitation = null;

		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String desc = "Searching for " + userSearch.getSearchString();
		ZalmeRioSystemProcessInfo processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("SEARCH_ENGINE", id, name,
				desc, this, context, status, cpuLimitation, null);
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
		return processInfo;

	}

	/**
	 * Unregisters the process; a null processInfo is ignored.
	 */
	public void removeProcessInfo(ZalmeRioSystemProcessInfo processInfo) {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
		processInfo = null;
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
	 * Synchronized, unlike the other accessors, so the id can be read and written from different
	 * threads.
	 */
	public synchronized String getSearchId() {
		return searchId;
	}

	public synchronized void setSearchId(String searchId) {
		this.searchId = searchId;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean finished) {
		this.isFinished = finished;
	}

}
