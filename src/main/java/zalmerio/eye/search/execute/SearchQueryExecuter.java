/*
 * Runs one search request in this process: init aligns the request times, creates the result
 * holder and a resource manager, and executeSearch builds a SearchComputation and runs it while
 * the search is listed as a system process. The stage methods (index search, model computation and
 * their resume forms) create a missing result or computation when first needed, so they can be
 * called one by one, which the job-queue subclass relies on. stop, pause and dispose forward to
 * the computation, and dispose releases the resource manager only when this executer created it.
 */
package zalmerio.eye.search.execute;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputation;
import zalmerio.eye.search.computation.SearchComputationRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SearchQueryExecuter  implements ZalmeRioSystemProcess, Cloneable{
	protected Logger log = Logger.getLogger(getClass());
	protected SearchDataRequest dataRequest = null;
	protected SearchDataResult dataResult = null;
	protected SearchComputation searchComputation = null;
	protected boolean runInBackground = false;
	protected ZalmeRioSystemProcessInfo processInfo = null;
	/**
	 * Shared with the computation request and the process info, so progress written by the
	 * computation shows up in both; subclasses may install a handler on it.
	 */
	protected JobStatus status = new JobStatus();
	/**
	 * Set by stop and never reset except by init; resume checks it to skip the model stage after a
	 * stop.
	 */
	protected boolean isCancel = false;
	protected ComplexSearchQuery complexQuery = null;
	protected SearchResourcesManager resourceMgr = null;
	/**
	 * Ownership flag: true only when createSearchResourceManage made the manager, so dispose
	 * releases it only then.
	 */
	protected boolean isCreatedResources = false;
	protected boolean isDisposed = false;
	protected boolean isLive = false;
	protected boolean isUI = false;
	/**
	 * Calling init again clears isCancel, so a stopped executer can run again.
	 */
	public void init() {
		if(status == null) {
			status = new JobStatus();
		}
		updateRequest();
		if(dataResult == null) {
			createSearchDataResult();
		}
		if(resourceMgr == null) {
			createSearchResourceManage();
		}
		isCancel = false;
	}
	
	/**
	 * When enabled and the complex query has a positive minimum step, raises the request step to
	 * that minimum, aligns the start time with DateUtil.getStartTimeByStep and, outside live mode,
	 * aligns the end time by the configured logic: "floor" by default, "ceil", or "none". Search
	 * mode (1) uses the search logic, "none" by default, unless the query is a statistics query;
	 * other modes may take a monitor override. Each change sets the times-updated flag.
	 */
	protected void updateRequest() {
		if((dataRequest != null) && (dataRequest.getStartTime() > 0)) {
			ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
			if(complexQuery != null) {
				long minStep = complexQuery.getMinStep();
				if((minStep > 0) && (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.init.updateMinStep.enabled", false))) {
					if(minStep > dataRequest.getStep()) {
						dataRequest.setStep(minStep);
					}
					long startTime = DateUtil.getStartTimeByStep(dataRequest.getStartTime(), minStep);
					if(startTime != dataRequest.getStartTime()) {
						dataRequest.setStartTime(startTime);
						dataRequest.setTimesUpdated(true);
					}
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.init.updateMinStep.changeEndTime", true) && (dataRequest.getExecuteMode() != SearchDataRequest.EXECUTE_MODE_SEARCH_LIVE)) {
						boolean isSearch = dataRequest.getExecuteMode() == 1;
						String logic = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.init.updateMinStep.changeEndTime.logic", "floor");
						if(isSearch) {
							if(!complexQuery.isStatisticsQuery()) {
								logic = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.init.updateMinStep.changeEndTime.search.logic", "none");
							}
						}else {
							if(dataRequest.isMonitor()) {
								String monitorLogic = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.init.updateMinStep.changeEndTime.monitor.logic", "");
								if(StringUtil.isNotEmpty(monitorLogic)) {
									logic = monitorLogic;
								}
							}
						}
						if(StringUtil.isNotEmpty(logic) && !logic.equalsIgnoreCase("none")) {
							long reqEndTime = dataRequest.getEndTime();
							// An end time ending in 999 ms is moved up by one before aligning, for
							// example 59999 becomes 60000.
							if((reqEndTime % 1000) == 999) {
								reqEndTime = reqEndTime + 1;
							}
							long endTime = DateUtil.getStartTimeByStep(reqEndTime, minStep);
							// "ceil" moves to the next step only when alignment changed the value,
							// so an end time already on a step boundary stays put.
							if(logic.equalsIgnoreCase("ceil") && (endTime != reqEndTime)) {
								endTime = DateUtil.getNextTimeByStep(endTime, minStep);
							}
							// The comparison is against the request's original end time, so the
							// 999 bump alone counts as a change.
							if(endTime != dataRequest.getEndTime()) {
								dataRequest.setEndTime(endTime);
								dataRequest.setTimesUpdated(true);
							}
						}
					}
				}
			}
		}
	}
	protected void createSearchDataResult() {
		this.dataResult = new SearchDataResult();
		this.dataResult.setRequest(dataRequest);
		this.dataResult.generateDescription();

	}
	
	protected void createSearchResourceManage() {
		this.resourceMgr = new SearchResourcesManager();
		this.resourceMgr.init();
		this.isCreatedResources = true;
	}
	
	public void execute() {
		// In the background a new thread runs the search and this call returns at once; otherwise
		// it blocks until the search ends.
		if(runInBackground) {
			Thread executeThread = new Thread(new Runnable() {
				public void run() {
					executeSearch();
				}
			});;
			
			executeThread.start();
		}else {
			executeSearch();
		}

	}
	public void executeSearch() {
		// The result holder is created before the request check, so getDataResult is not null even
		// when there is no request.
		if(dataResult == null) {
			createSearchDataResult();
		}
		if(dataRequest == null) {
			return;
		}
		try {
			addProcessInfo();
			createSearchComputation();
			searchComputation.doSearch();
		}catch(Throwable e) {
			log.error("Failed to execute search for " + dataResult.getResultDescription(), e);
			// Status 2 marks the result as failed; the finally block still removes the process
			// entry.
			dataResult.setStatus(2);
		}finally {
			removeProcessInfo();
		}
	}
	
	
	protected void createSearchComputation() throws Exception {

		// Each call builds a new computation, replacing any previous one, and gives it this
		// executer's status and resource manager.
		SearchComputationRequest computionRequest = new SearchComputationRequest();
		computionRequest.setDataRequest(dataRequest);
		computionRequest.setStatus(getStatus());
		searchComputation = new SearchComputation();
		searchComputation.setResourceMgr(resourceMgr);
		searchComputation.setLive(this.isLive());
		searchComputation.initSearch(computionRequest, dataResult);
	}
	
	public void executeIndexSearch() throws Exception {
		if(dataResult == null) {
			createSearchDataResult();
		}
		if(dataRequest == null) {
			return;
		}
		// Reuses the computation made by an earlier stage, so index search and model computation
		// work on the same state.
		if(searchComputation == null) {
			createSearchComputation();
		}
		searchComputation.runIndexSearch();
	}
	
	public void resumeIndexSearch() throws Exception {
		if(dataResult == null) {
			createSearchDataResult();
		}
		if(dataRequest == null) {
			return;
		}
		if(searchComputation == null) {
			createSearchComputation();
		}
		searchComputation.resumeIndexSearch();
	}

	public void executeComputation() throws Exception {
		if(dataResult == null) {
			createSearchDataResult();
		}
		if(dataRequest == null) {
			return;
		}
		if(searchComputation == null) {
			createSearchComputation();
		}
		searchComputation.executeModels();
	}

	public void resumeExecuteComputation() throws Exception {
		if(dataResult == null) {
			createSearchDataResult();
		}
		if(dataRequest == null) {
			return;
		}
		if(searchComputation == null) {
			createSearchComputation();
		}
		// The status may have been replaced or given a new handler since the computation was
		// built, so it is handed over again before resuming.
		searchComputation.updateStatus(status);
		searchComputation.resumeExecuteModels();
	}	
	
	protected ComplexSearchQuery createComplexQuery(){
		// Builds the request's complex query on first use and caches the result in the
		// complexQuery field.
		if(dataRequest.getComplexQuery() == null) {
			dataRequest.updateComplexQuery();
		}
		complexQuery = dataRequest.getComplexQuery();;
		return complexQuery;
	}
	
	public void addProcessInfo() {
		// Needs dataRequest and dataResult to be set; the description is generated if still empty,
		// and global-cache requests get a "Cache " prefix.
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		if(dataResult.getResultDescription().length() == 0) {
			dataResult.generateDescription();
		}
		String desc = (dataRequest.isGlobalCache() ? "Cache " : "") + "Search execute " + dataResult.getResultDescription();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("SEARCH_ENGINE", id, (dataRequest.isGlobalCache() ? "Cache "  : "") + "Search Query Executer", desc, this, dataRequest.getUserContext(),status,null);
		if(processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}
	
	public void removeProcessInfo() {
		// processInfo is not cleared afterwards, so a later call removes the same entry again.
		if(processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}

	/** Getter for property dataRequest.
	 *  @return Value of property dataRequest.
	 */
	public SearchDataRequest getDataRequest() {
		return dataRequest;
	}

	/** Setter for property dataRequest.
	 *  @param dataRequest New value of property dataRequest.
	 */
	public void setDataRequest(SearchDataRequest dataRequest) {
		this.dataRequest = dataRequest;
	}

	/** Getter for property dataResult.
	 *  @return Value of property dataResult.
	 */
	public SearchDataResult getDataResult() {
		return dataResult;
	}

	/** Setter for property dataResult.
	 *  @param dataResult New value of property dataResult.
	 */
	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	/** Getter for property runInBackground.
	 *  @return Value of property runInBackground.
	 */
	public boolean isRunInBackground() {
		return runInBackground;
	}

	/** Setter for property runInBackground.
	 *  @param runInBackground New value of property runInBackground.
	 */
	public void setRunInBackground(boolean runInBackground) {
		this.runInBackground = runInBackground;
	}

	public void stop() {
		this.isCancel = true;
		if(this.searchComputation != null) {
			this.searchComputation.stop();
		}
	}
	public void pause() {
		if(this.searchComputation != null) {
			this.searchComputation.pause();
		}
	}
	
	public void resume() {
		if(dataRequest == null) {
			return;
		}
		try {
			addProcessInfo();
			resumeIndexSearch();
			// If stop was called during the index stage, the model stage is skipped.
			if(!this.isCancel) {
				resumeExecuteComputation();
			}
		}catch(Throwable e) {
			log.error("Failed to resume search for " + (dataResult == null ? "" : dataResult.getResultDescription()), e);
			if(dataResult != null) {
				dataResult.setStatus(2);
			}
		}finally {
			removeProcessInfo();
		}
	}
	
	public void dispose() {
		// Stops first so a running computation ends before it is disposed.
		stop();
		if(this.searchComputation != null) {
			this.searchComputation.dispose();
		}
		if(isCreatedResources()) {
			if(this.resourceMgr != null) {
				this.resourceMgr.dispose();
				this.resourceMgr = null;
			}
		}
		this.isDisposed = true;
	}
	/** Getter for property complexQuery.
	 *  @return Value of property complexQuery.
	 */
	public ComplexSearchQuery getComplexQuery() {
		return complexQuery;
	}

	/** Setter for property complexQuery.
	 *  @param complexQuery New value of property complexQuery.
	 */
	public void setComplexQuery(ComplexSearchQuery complexQuery) {
		this.complexQuery = complexQuery;
	}

	/** Getter for property resourceMgr.
	 *  @return Value of property resourceMgr.
	 */
	public SearchResourcesManager getResourceMgr() {
		return resourceMgr;
	}
	
	

	/** Setter for property resourceMgr.
	 *  @param resourceMgr New value of property resourceMgr.
	 */
	public void setResourceMgr(SearchResourcesManager resourceMgr) {
		this.resourceMgr = resourceMgr;
		// A manager set from outside is marked as not owned, so dispose leaves it to its owner.
		this.isCreatedResources = false;
	}
	
	

	/** Getter for property isCreatedResources.
	 *  @return Value of property isCreatedResources.
	 */
	public boolean isCreatedResources() {
		return isCreatedResources;
	}

	/** Setter for property isCreatedResources.
	 *  @param isCreatedResources New value of property isCreatedResources.
	 */
	public void setCreatedResources(boolean isCreatedResources) {
		this.isCreatedResources = isCreatedResources;
	}

	protected void finalize() throws Throwable {
		super.finalize();
		// Releases the computation and any owned resource manager if dispose was never called.
		if(!this.isDisposed) {
			dispose();
		}
	}

	/** Getter for property status.
	 *  @return Value of property status.
	 */
	public JobStatus getStatus() {
		return status;
	}

	/** Setter for property status.
	 *  @param status New value of property status.
	 */
	public void setStatus(JobStatus status) {
		this.status = status;
	}

	/** Getter for property isLive.
	 *  @return Value of property isLive.
	 */
	public boolean isLive() {
		return isLive;
	}

	/** Setter for property isLive.
	 *  @param isLive New value of property isLive.
	 */
	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}
	
	
	/** Getter for property isUI.
	 *  @return Value of property isUI.
	 */
	public boolean isUI() {
		return isUI;
	}

	/** Setter for property isUI.
	 *  @param isUI New value of property isUI.
	 */
	public void setUI(boolean isUI) {
		this.isUI = isUI;
	}

	/**
	 * Returns false only when the query mentions one of the configured stream function names
	 * (default "datastream,analyticstream") and the enhancements bridge reports them not yet
	 * loaded; in every other case it returns true.
	 */
	public static boolean checkForQueryStreamLoaded(String query) {
		if(StringUtil.isNotEmpty(query)) {
			String waitForStream = Configuration.getInstance().getPropertiesManager().getProperty("bridge.stream.functions", "datastream,analyticstream");
			if(StringUtil.isNotEmpty(waitForStream) && StringUtil.isNotEmpty(query)) {
				// Only the query is lowercased, so the configured names match only as lowercase
				// text; for example "DataStream(x)" becomes "datastream(x)" and matches the
				// default list.
				query = query.toLowerCase();
				boolean checkForStream = false;
				String[] arr = waitForStream.split(",");
				if(arr != null) {
					for(String s : arr) {
						if(query.contains(s)) {
							checkForStream = true;
							break;
						}
					}
					if(checkForStream) {
						if(!EnhancementsBridgeServiceManager.checkForLoading(true)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * Shallow copy except for the data result, which is cloned so the two executers do not write
	 * into one result. The request and resource manager stay shared; the copy does not own the
	 * resource manager and creates its own computation.
	 */
	public SearchQueryExecuter clone() throws CloneNotSupportedException {
		SearchQueryExecuter result = (SearchQueryExecuter)super.clone();
		result.searchComputation = null;
		result.isCreatedResources = false;
		if(result.getDataResult() != null) {
			result.setDataResult(result.getDataResult().clone());
		}
		return result;
	}
}
