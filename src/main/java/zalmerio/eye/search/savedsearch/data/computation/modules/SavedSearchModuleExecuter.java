/*
 * Runs one saved-search module around an optional SearchQueryExecuter and records the outcome. run
 * and update both call init first, which creates fresh running info and initialises the executer.
 * Control then passes through execute: shouldExecute, preRunExecuter, runExecuter and
 * postRunExecuter. postRunExecuter wraps the outcome in a result with a data result id, publishes
 * it into the request's shared data under savedResultKey, and writes result.json under the
 * repository path. Protected hooks return defaults here: no first-time actions, history,
 * first-info file or data info, so subclasses switch those on.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchExecutionInfo;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriteRequest;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriter;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriterFactory;
import zalmerio.eye.search.savedsearch.data.computation.conf.ModuleConfHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

/**
 * Every hook defaults to off or empty, so a plain instance only executes the query, times it,
 * shares the result and writes result.json.
 */
public class SavedSearchModuleExecuter implements ZalmeRioSystemProcess {

	protected Logger log = Logger.getLogger(getClass());

	protected SavedSearchDataRequest savedSearchRequest = null;
	protected SearchQueryExecuter queryExecuter = null;
	protected String savedResultKey = null;
	protected SavedSearchModuleConf moduleConf = null;
	protected SavedSearchModuleExecuterRunningInfo runningInfo = null;
	/**
	 * Set only when shouldExecuteUpdateForLastResultId finds the main module's result id newer
	 * than the stored one; holds the stored info from that check.
	 */
	protected SavedSearchModuleExecuterResultInfo updateFromLastResultInfo = null;
	
	/**
	 * Read once per instance at construction; when true, lifecycle steps and debugPrint write to
	 * standard output.
	 */
	protected boolean printDebugToConsole = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.printDebugToConsole", false);
	
	public SavedSearchModuleExecuter() {

	}

	public SavedSearchModuleExecuter(SavedSearchDataRequest savedSearchRequest) {
		this.savedSearchRequest = savedSearchRequest;
	}

	public void run() {
		init();
		execute();
	}
	
	/**
	 * Same as run, but it goes through executeUpdate, which proceeds only when the main module has
	 * produced a newer result id than the one last stored for this module.
	 */
	public void update() {
		init();
		executeUpdate();
	}
	
	/**
	 * Gates in order: the subclass opt-in (false here), then init, then the query error check.
	 * preRunExecuter stamps the start time, but the query is not run; only an empty result is
	 * written.
	 */
	public void performFirstTimeActions(SavedSearchWriteRequest writeRequest) {
		if(!shouldExecuteFirstTimeActions())
			return;
		
		init();
		if (queryExecuter != null) {
			if(!shouldExecute())
				return;
			
			preRunExecuter(queryExecuter);
			
			updateWriteRequestForFirstTimeActions(writeRequest);
		}
	}
	
	protected void updateWriteRequestForFirstTimeActions(SavedSearchWriteRequest writeRequest) {
		SavedSearch savedSearch = writeRequest.getSavedSearch();
		try {
			// Any null along the executer, data result, request or complex query chain skips the
			// first-time write without logging.
			if(getQueryExecuter() == null || getQueryExecuter().getDataResult() == null || getQueryExecuter().getDataResult().getRequest() == null || 
					getQueryExecuter().getDataResult().getRequest().getResultComplexQuery() == null || 
					getQueryExecuter().getDataResult().getRequest().getComplexQuery().getResultComplexQuery().getLastNonViewQuery() == null)
					return;
			
			ComputationComplexQuery lastNonViewQuery = getQueryExecuter().getDataResult().getRequest().getComplexQuery().getResultComplexQuery().getLastNonViewQuery();
			// Builds a computation function for the last non-view query without feeding data
			// through it, so the model read below is the empty result the error messages refer to.
			SearchDataComputationFunction function =  SearchComputationHelper.createFunction(lastNonViewQuery, null, null, 100d, null);
			if (function == null) {
				log.error("no function so could not write empty result for savedSearchId = " + savedSearch.getId() + ", moduleConf = " + moduleConf);
				return;
			}
			function.init();
			// doFinal is called only for queries with a show view, finalising the empty model
			// before it is read.
			if (lastNonViewQuery.hasShowView())
				function.doFinal(new SearchDataDoFinalRequest());
			
			SearchResultDataModel resultModel = function.getResultModel();
			// Over-time models are converted to table form before writing.
			resultModel = updateResultModelForFirstTimeActions(resultModel);
			if (resultModel == null) {
				log.error("no resultModel so could not write empty result for savedSearchId = " + savedSearch.getId() + ", moduleConf = " + moduleConf);
				return;
			}
			
			// The writer is chosen from the same module config that supplies persistence;
			// writeRequest is mutated in place, so the caller sees these fields afterwards.
			writeRequest.setSearchResultDataModel(resultModel);
			writeRequest.setPersistence(moduleConf.getPersistence());
			writeRequest.setModuleConf(moduleConf);
			SavedSearchWriter writer = SavedSearchWriterFactory.create(moduleConf);
			writer.performFirstTimeActions(writeRequest);
		}catch (Throwable t) {
			// Any Throwable, including Errors, is logged and swallowed, so first-time actions
			// never propagate to the caller; the null guard covers a request without a saved
			// search.
			log.error("Could not updateWriteRequestForFirstTimeActions. moduleConf = " + moduleConf + ", savedSearchId = " + (savedSearch == null ? null : savedSearch.getId()), t);
		}
	}
	
	protected SearchResultDataModel updateResultModelForFirstTimeActions(SearchResultDataModel resultModel) {
		if(resultModel instanceof SearchResultOverTimeDataModel) {
			SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel)resultModel;
			resultModel = overtimeModel.convertOverTimeToTableDataModel();
		}
		return resultModel;
	}
	
	protected boolean shouldExecuteFirstTimeActions() {
		return false;
	}
	
	/**
	 * Creates a new running info on each call so timings never carry over; without init,
	 * runningInfo stays null and all timing steps are skipped.
	 */
	public void init() {
		runningInfo = new SavedSearchModuleExecuterRunningInfo();
		if (queryExecuter != null)
			init(queryExecuter);
	}

	/**
	 * Replaces the held executer and initialises it; passing null clears it, which turns execute
	 * into a no-op.
	 */
	public void init(SearchQueryExecuter executer) {
		queryExecuter = executer;
		if (queryExecuter != null)
			queryExecuter.init();
	}

	/**
	 * A false preRunExecuter aborts before the query runs; postRunExecuter runs only if
	 * runExecuter returns normally.
	 */
	public void execute() {
		if (queryExecuter != null) {
			if(!shouldExecute())
				return;
			
			if (!preRunExecuter(queryExecuter))
				return;
			runExecuter(queryExecuter);
			postRunExecuter(queryExecuter);
		}
	}
	
	public void executeUpdate() {
		if(!shouldExecuteUpdate())
			return;
		
		if(printDebugToConsole && queryExecuter != null)
			printMessage("starting update from last failure", queryExecuter);
		execute();
	}
	
	protected boolean shouldExecuteUpdate() {
		boolean result = shouldExecute();
		if(result) {
			result = shouldExecuteUpdateForLastResultId();
		}
		return result;
	}
	
	/**
	 * Compares the ids as Strings. Generated ids are "data_" plus a yyyyMMddHHmmssSSS timestamp,
	 * so an id generated a millisecond later compares greater and the update runs. Missing shared
	 * data, main result or either id returns false.
	 */
	protected boolean shouldExecuteUpdateForLastResultId() {
		if(savedSearchRequest != null && savedSearchRequest.getSharedData() != null) {
			SavedSearchModuleExecuterResult mainModuleExecuterResult  = savedSearchRequest.getSharedData().getMainModuleExecuterResult();
			if(mainModuleExecuterResult != null) {
				// Passing null makes getLastResultInfo build a throwaway result from the request
				// only to resolve paths; the outer check already guarantees savedSearchRequest is
				// non-null.
				SavedSearchModuleExecuterResultInfo lastResultInfo = getLastResultInfo(null);
				if(lastResultInfo != null && mainModuleExecuterResult.getDataResultId() != null && lastResultInfo.getDataResultId() != null) {
					int compare = mainModuleExecuterResult.getDataResultId().compareTo(lastResultInfo.getDataResultId());
					if(compare > 0) {
						updateFromLastResultInfo = lastResultInfo;
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean shouldRerunLastFailure() {
		return false;
	}
	
	/**
	 * Only a non-empty error message on the complex query blocks the run; with no executer or no
	 * complex query this returns true.
	 */
	protected boolean shouldExecute() {
		if (queryExecuter != null && queryExecuter.getComplexQuery() != null) {
			if (StringUtil.isNotEmpty(queryExecuter.getComplexQuery().getErrorMessage()))
				return false;
		}

		return true;
	}


	/**
	 * Stamps the start time; the base always returns true, so an override returning false cancels
	 * execute before the query runs.
	 */
	protected boolean preRunExecuter(SearchQueryExecuter executer) {
		if(printDebugToConsole) printMessage("start execute", executer);

		if (runningInfo != null) {
			runningInfo.setStartRunning(System.currentTimeMillis());
		}

		return true;
	}

	protected void runExecuter(SearchQueryExecuter executer) {
		if (executer != null)
			executer.execute();
	}
	
	/**
	 * Only the executer is null-checked; its data request and repository are dereferenced
	 * directly.
	 */
	protected void printMessage(String message, SearchQueryExecuter executer) {
		if (executer != null) {
			System.out.println(message + " " + executer.getDataRequest().getRepository().getPath());
		}
	}

	/**
	 * Order matters. The end time is copied into end of data processing, so the two timings match
	 * unless an override changes them. The id is assigned before the result is published, so later
	 * modules see it. End running is stamped again after the hooks, so running time includes the
	 * hooks and sharing but not the JSON write.
	 */
	protected void postRunExecuter(SearchQueryExecuter executer) {

		if(printDebugToConsole) printMessage("completed execute to run", executer);

		if (runningInfo != null) {
			runningInfo.setEndRunning(System.currentTimeMillis());
			runningInfo.setEndDataProcessing(runningInfo.getEndRunning());
		}

		SavedSearchModuleExecuterResult savedResult = createSaveResult(executer);
		if (savedResult != null) {
			updateSaveResult(savedResult);
			savedResult.setRunningInfo(runningInfo);
			saveResult(executer, savedResult);

			updateWithExecuteResult(executer, savedResult);
			updateMetaWithExecuteResult(executer, savedResult);

			if (runningInfo != null) {
				runningInfo.setEndRunning(System.currentTimeMillis());
			}

			saveRunningInfo(executer, savedResult);
		}
	}

	/**
	 * With an executer the result carries its request and data result. Without one it carries only
	 * the saved search's data request and a null data result. It returns null when neither exists,
	 * and then postRunExecuter records nothing.
	 */
	protected SavedSearchModuleExecuterResult createSaveResult(SearchQueryExecuter executer) {
		if (executer != null)
			return new SavedSearchModuleExecuterResult(executer.getDataRequest(), executer.getDataResult());
		else if (savedSearchRequest != null) 
			return new SavedSearchModuleExecuterResult(savedSearchRequest.getSearchDataRequest(), null);
		return null;
	}
	
	protected void updateSaveResult(SavedSearchModuleExecuterResult savedResult) {
		updateSaveResultWithId(savedResult);
	}
	
	/**
	 * Keeps an id already set. Otherwise it reuses the main module's id from shared data, or
	 * generates one, so modules of one run share the main module's id when it exists.
	 */
	protected void updateSaveResultWithId(SavedSearchModuleExecuterResult savedResult) {
		if(savedResult != null && StringUtil.isEmpty(savedResult.getDataResultId())) {
			savedResult.setDataResultId(getMainResultId(true));
		}
	}

	protected void updateWithExecuteResult(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
	}

	protected void updateMetaWithExecuteResult(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
	}

	/**
	 * History must be saved before result.json is overwritten, because saveHistoryRunning reads
	 * the previous contents of that same file. First info is written afterwards and only if
	 * absent.
	 */
	protected void saveRunningInfo(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
		File f = getResultInfoFile(executer, savedResult);
		if(f != null) {
			SavedSearchModuleExecuterResultInfo info = getSavedSearchModuleExecuterResultInfo(executer, savedResult);
			if(info != null) {
				if(isNeedSaveHistoryInfo())
					saveHistoryRunning(executer, savedResult, info, f);
				
				JSONUtil.writeObjectToJsonFile(info, f.getAbsolutePath());
				
				if(isNeedSaveFirstInfo())
					saveFirstInfo(executer, savedResult, info, f);
			}
		}
	}

	protected boolean isNeedSaveHistoryInfo() {
		return false;
	}

	/**
	 * Moves the previous contents of result.json into the history file, unless they carry the same
	 * data result id as the new info, so re-saving one result adds no duplicate.
	 */
	protected void saveHistoryRunning(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult, SavedSearchModuleExecuterResultInfo info, File current) {
		if(current.exists()) {
			// An unreadable or empty previous file yields null here, and then the history file is
			// left untouched.
			SavedSearchModuleExecuterResultInfo prevInfo = JSONUtil.parseJSON(SavedSearchModuleExecuterResultInfo.class, current.getAbsolutePath());
			if(prevInfo != null) {
				if(prevInfo.getDataResultId() != null && prevInfo.getDataResultId().equals(info.getDataResultId()))
					return;


				File historyFile = getHistoryResultInfoFile(executer, savedResult);
				SavedSearchModuleExecuterHistoryResultInfo historyInfo = null;
				if(historyFile.exists()) {
					historyInfo = JSONUtil.parseJSON(SavedSearchModuleExecuterHistoryResultInfo.class, historyFile.getAbsolutePath());
				}

				if(historyInfo == null) {
					historyInfo = new SavedSearchModuleExecuterHistoryResultInfo();
				}
				List<SavedSearchModuleExecuterResultInfo> history = historyInfo.getHistory();
				if(history == null) {
					history = new ArrayList<>();
				}

				int maxInfoPerHistory = getMaxInfoPerHistory(); 
				// Removes one entry, the oldest, before appending. With the default limit 10 and
				// 10 stored entries, entry 0 is dropped and the previous info becomes the tenth; a
				// longer list keeps its length.
				if(history.size() >= maxInfoPerHistory) {
					history.remove(0);
				}

				history.add(prevInfo);

				historyInfo.setHistory(history);


				JSONUtil.writeObjectToJsonFile(historyInfo, historyFile.getAbsolutePath());

			}
		}
	}

	/**
	 * Read on every call, so a configuration change applies to the next save; the default is 10.
	 */
	protected int getMaxInfoPerHistory() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.moduleExecuter.history.maxInfo", 10);
	}


	protected File getResultInfoFile(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
		return getCommonResultInfoFile(savedResult);
	}

	protected File getCommonResultInfoFile(SavedSearchModuleExecuterResult savedResult) {
		return getSavedSearchPath(savedResult, "result.json");
	}

	protected File getHistoryResultInfoFile(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
		return getCommonHistoryResultInfoFile(savedResult);
	}

	protected File getCommonHistoryResultInfoFile(SavedSearchModuleExecuterResult savedResult) {
		return getSavedSearchPath(savedResult, "resultHistory.json");
	}

	protected boolean isNeedSaveFirstInfo() {
		return false;
	}
	
	/**
	 * Written once: an existing firstResult.json is never overwritten, so it keeps the info from
	 * the earliest run that saved one.
	 */
	protected void saveFirstInfo(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult, SavedSearchModuleExecuterResultInfo info, File current) {
		File f = getFirstResultInfoFile(savedResult);
		if(f != null) {
			f = f.getAbsoluteFile();
			if(f.exists()) 
				return;//already exists
			
			JSONUtil.writeObjectToJsonFile(info, f.getPath());
		}
	}
	
	protected File getFirstResultInfoFile(SavedSearchModuleExecuterResult savedResult) {
		return getSavedSearchPath(savedResult, "firstResult.json");
	}
	
	
	/**
	 * With a module config, the info comes from the manager, keyed by saved search id and module
	 * key; otherwise result.json under the repository path is read. savedSearchRequest must be
	 * non-null in both branches.
	 */
	protected SavedSearchModuleExecuterResultInfo getLastResultInfo(SavedSearchModuleExecuterResult savedResult) {
		if(savedResult == null) {
			savedResult = new SavedSearchModuleExecuterResult(savedSearchRequest.getSearchDataRequest(), null); //create result only for paths
		}
		
		if(moduleConf != null) {
			return SavedSearchManager.getInstance().getSavedSearchResultInfoForModule(savedSearchRequest.getSearchDataRequest().getSavedSearchId(), moduleConf.getKey());
		}
		
		File f = getCommonResultInfoFile(savedResult);
		return ModuleConfHelper.readAndParseResultFromFolder(f.getAbsolutePath());
	}

	/**
	 * The update time comes from the result (the useSavedSearchResultUpdate property, default
	 * true, is passed through) when positive. Otherwise it is the current time, which is also
	 * written back to savedResult so both agree.
	 */
	protected SavedSearchModuleExecuterResultInfo getSavedSearchModuleExecuterResultInfo(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {

		SavedSearchModuleExecuterResultInfo result = new SavedSearchModuleExecuterResultInfo();
		result.updateFromSavedSearch(savedResult.getDataRequest().getSavedSearch());
		long updateTime = savedResult.getResultUpdateTime(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.runOnSavedSearch.useSavedSearchResultUpdate", true));
		if (updateTime > 0)
			result.setResultUpdateTime(updateTime);
		else {
			result.setResultUpdateTime(System.currentTimeMillis());
			savedResult.setResultUpdateTime(result.getResultUpdateTime());
		}

		SearchDataResult dataResult = savedResult.getDataResult();
		if (dataResult != null) {
			// Start and end are copied only when positive, leaving the fields at their defaults
			// for results without a time range.
			if (dataResult.getResultStartTime() > 0) {
				result.setStartTime(dataResult.getResultStartTime());
				result.setStartResultTime(DateUtil.formatDate(dataResult.getResultStartTime()));
			}
			if (dataResult.getResultEndTime() > 0) {
				result.setEndTime(dataResult.getResultEndTime());
				result.setEndResultTime(DateUtil.formatDate(dataResult.getResultEndTime()));
			}
		}

		if (savedResult.getRunningInfo() != null) {
			result.setRunningTime(savedResult.getRunningInfo().getRunningTime());
			result.setDataProcessingTime(savedResult.getRunningInfo().getDataProcessingTime());
		}
		
		result.setDataResultId(savedResult.getDataResultId());

		SavedSearchModuleExecuterResultDataInfo dataInfo = getDataInfo(executer, savedResult);
		if (dataInfo != null)
			result.setDataInfo(dataInfo);

		// Source execution info, when present, overrides the update time and, by default, the
		// start and end times. It is skipped when there is no shared data.
		if(savedSearchRequest.getSharedData() != null && savedSearchRequest.getSharedData().getSourceExecutionInfo() != null && needToUpdateSourceExecutionInfo(result, savedResult)) 
			updateWithSourceExecutionInfo(result, savedResult);

		return result;
	}

	/**
	 * The configuration flag defaults to true; the arguments are unused here but available to
	 * overrides.
	 */
	protected boolean needToUpdateSourceExecutionInfo(SavedSearchModuleExecuterResultInfo result, SavedSearchModuleExecuterResult savedResult) {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.runOnSavedSearch.updateWithSourceInfo", true);
	}
	
	/**
	 * The update time is always replaced by the source's; start and end, with their formatted
	 * strings, are replaced too unless the hook below is overridden to return false.
	 */
	protected void updateWithSourceExecutionInfo(SavedSearchModuleExecuterResultInfo result, SavedSearchModuleExecuterResult savedResult){
		SearchExecutionInfo sourceExecutionInfo = savedSearchRequest.getSharedData().getSourceExecutionInfo();
		if(sourceExecutionInfo != null) {
			result.setResultUpdateTime(sourceExecutionInfo.getResultUpdateTime());

			if(needToUpdateStartEndWithSourceExecutionInfo(result, savedResult)) {
				result.setStartTime(sourceExecutionInfo.getStartTime());
				result.setStartResultTime(DateUtil.formatDate(sourceExecutionInfo.getStartTime()));
				result.setEndTime(sourceExecutionInfo.getEndTime());
				result.setEndResultTime(DateUtil.formatDate(sourceExecutionInfo.getEndTime()));
			}
		}
	}
	
	protected boolean needToUpdateStartEndWithSourceExecutionInfo(SavedSearchModuleExecuterResultInfo result, SavedSearchModuleExecuterResult savedResult) {
		return true;
	}

	protected SavedSearchModuleExecuterResultDataInfo getDataInfo(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
		return null;
	}


	/**
	 * Publishes only when a key is set, creating shared data on first use so later modules of the
	 * same request can read this result.
	 */
	protected void saveResult(SearchQueryExecuter executer, SavedSearchModuleExecuterResult result) {
		if (StringUtil.isNotEmpty(getSavedResultKey())) {
			SavedSearchModuleSharedData sharedData = savedSearchRequest.getSharedData();
			if (sharedData == null) {
				sharedData = new SavedSearchModuleSharedData();
				savedSearchRequest.setSharedData(sharedData);
			}

			sharedData.putModuleExecuteResult(getSavedResultKey(), result);
		}
	}

	public SavedSearchDataRequest getSavedSearchRequest() {
		return savedSearchRequest;
	}

	public SavedSearchModuleExecuter setSavedSearchRequest(SavedSearchDataRequest savedSearchRequest) {
		this.savedSearchRequest = savedSearchRequest;
		return this;
	}

	public SearchQueryExecuter getQueryExecuter() {
		return queryExecuter;
	}

	public void setQueryExecuter(SearchQueryExecuter queryExecuter) {
		this.queryExecuter = queryExecuter;
	}

	public String getSavedResultKey() {
		return savedResultKey;
	}

	public void setSavedResultKey(String savedResultKey) {
		this.savedResultKey = savedResultKey;
	}

	@Override
	public void stop() {
		if (queryExecuter != null)
			queryExecuter.stop();
	}

	public SavedSearchModuleConf getModuleConf() {
		return moduleConf;
	}

	public void setModuleConf(SavedSearchModuleConf moduleConf) {
		this.moduleConf = moduleConf;
	}

	public void completed() {

	}

	/**
	 * Resolves a name against the repository path. It returns null when the name, data request or
	 * repository is missing, and then saveRunningInfo and saveFirstInfo write nothing.
	 */
	protected File getSavedSearchPath(SavedSearchModuleExecuterResult savedResult, String relativePath) {
		if(relativePath != null && savedResult.getDataRequest() != null && savedResult.getDataRequest().getRepository() != null) {
			File path = savedResult.getDataRequest().getRepository().getPath();
			return new File(path, relativePath);
		}
		return null;
	}

	/**
	 * Two calls within the same millisecond return the same id.
	 */
	protected String generateResultId() {
		return "data_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * Prefers the main module's id from shared data; without one it generates a new id only if
	 * asked, else it returns null.
	 */
	protected String getMainResultId(boolean generateIfNotExists) {
		SavedSearchModuleExecuterResult result  = (savedSearchRequest == null || savedSearchRequest.getSharedData() == null  ? null : savedSearchRequest.getSharedData().getMainModuleExecuterResult());
		if(result != null && StringUtil.isNotEmpty(result.getDataResultId()))
			return result.getDataResultId();
		
		if(generateIfNotExists)
			return generateResultId();
			
		return null;
	}

	
	/**
	 * nextEvent is called before the count is checked, so one event beyond maxEvents is consumed
	 * from the model but not printed; for example, with maxEvents 2 a third event is read and then
	 * the loop ends.
	 */
	protected void printModel(String source, SearchResultDataModel model, int maxEvents) {
		System.out.println("############## START " + source + "#############");
		if(model != null) {
			if(model instanceof SearchResultOverTimeDataModel) {
				SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel)model;
				model = overtimeModel.convertOverTimeToTableDataModel();
			}
			System.out.println("eventsCount = " + model.eventsCount());
			model.goStart();
			
			SearchDataModelEvent event = null;
			int i = 0;
			while((event = model.nextEvent()) != null && i < maxEvents) {
				i++;
				System.out.println(i + " event = " + event);
			}
		}else {
			System.out.println("No model");
		}
		System.out.println("############## END " + source + "#############");
	}
	
	/**
	 * Prints only when printDebugToConsole was set at construction.
	 */
	protected void debugPrint(String msg) {
		if(printDebugToConsole)
			System.out.println(msg);
	}

}
