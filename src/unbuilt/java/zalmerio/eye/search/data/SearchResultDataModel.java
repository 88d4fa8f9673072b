package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchResultLinkToInfo;
import zalmerio.eye.search.computation.function.restructure.RestructureInfo;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.MultiComparator;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class SearchResultDataModel implements Serializable, Cloneable{
	private static final long serialVersionUID = -2864171661398282353L;
	protected transient Logger log = Logger.getLogger(this.getClass());
	protected boolean isCancel = false;
	protected boolean isPause = false;
	protected transient SearchResourcesManager resourcesManager = null;
	protected transient SearchDataResult dataResult = null;
	protected boolean reuseRef = false;
	protected String name = null;
	//inner usage for join/union functions to keep unique names - we keep names that already exists in order to append _x in the attached model
	protected Set innerNames = new HashSet();
	protected double cpuLimit = -1;
	protected boolean fastForward = false;
	protected SearchDataModelRef limitRef = null;
	protected long startTime = -1;
	protected long endTime = -1;
	protected String timeZoneId = null; //in order to show appropriate time in UI - we keep it when serialized
	protected boolean isHandleOverTime = false;
	
	/**
	 * The view settings are transient, so they are lost on serialization; updateViewData then does
	 * nothing until they are set again.
	 */
	protected transient ViewInfo viewInfo = null;
	protected transient JobStatus status = null;
	protected transient SearchDataModelOperationRequest reuseSingleRequest = null;
	
	protected transient JSONObject uiPrefs = null;
	protected transient boolean isCloned = false;
	protected transient String repositoryPath = null;
	
	public abstract SearchDataModelMeta getMetaData();
	public abstract long eventsCount();
	public abstract void goStart();
	public abstract void goEnd();
	public abstract SearchDataModelOperationResponse next(SearchDataModelOperationRequest request);
	public abstract SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request);
	
	public abstract SearchDataModelRef getRef();
	public abstract boolean goToRef(SearchDataModelRef ref);
	public abstract void close();
	
	/**
	 * Dispose memory taken by this object
	 */
	public abstract void dispose();
	
	/**
	 * Cancel the operations of this data model (stop IO and execution)
	 */
	public abstract void cancel();
	public abstract String getType();

	/**
	 * A single shared request for one event, reused by the no-argument nextEvent and prevEvent to
	 * avoid allocating a request per call. Because it is shared, this is not safe for concurrent
	 * callers.
	 */
	protected void createReuseSingleRequest() {
		if (this.reuseSingleRequest == null) {
			this.reuseSingleRequest = new SearchDataModelOperationRequest();
			this.reuseSingleRequest.setNumberOfEvents(1);
		}
	}
	
	public SearchDataModelEvent nextEvent() {
		if (this.reuseSingleRequest == null) {
			createReuseSingleRequest();
		}
		return nextEvent(this.reuseSingleRequest);
	}

	/**
	 * Returns null when nothing is read. A batch of several events is wrapped into one
	 * multi-record event, so callers always get a single event object.
	 */
	public SearchDataModelEvent nextEvent(SearchDataModelOperationRequest request) {
		SearchDataModelOperationResponse res = next(request);
		if (res != null) {
			SearchDataModelEvent[] dataEvents = res.getDataEvents();
			if (dataEvents != null && dataEvents.length > 0) {
				if (dataEvents.length == 1) {
					return dataEvents[0];
				}
				else {
					return SearchDataModelMultiRecordEvent.createSearchDataModelMultiRecordEvent(dataEvents);
				}
			}
		}
		
		return null;
	}

	public SearchDataModelEvent prevEvent() {
		if (this.reuseSingleRequest == null) {
			createReuseSingleRequest();
		}
		return prevEvent(reuseSingleRequest);
	}
	
	/**
	 * Mirrors nextEvent: null for no events, and one multi-record event for several.
	 */
	public SearchDataModelEvent prevEvent(SearchDataModelOperationRequest request) {

		SearchDataModelOperationResponse res = prev(request);
		if (res != null) {
			SearchDataModelEvent[] dataEvents = res.getDataEvents();
			if (dataEvents != null && dataEvents.length > 0) {
				if (dataEvents.length == 1) {
					return dataEvents[0];
				}
				else {
					return SearchDataModelMultiRecordEvent.createSearchDataModelMultiRecordEvent(dataEvents);
				}
			}
		}
		
		return null;
		
	}

	/**
	 * Used internally by computation model in order to get the total result after evaluating everything
	 * @return
	 */
	public SearchDataModelEvent getTotalEvent() {
		return null;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
	
	/**
	 * The manager is created and initialized lazily on first use. This is also how a clone, whose
	 * manager is nulled, gets its own manager.
	 */
	public SearchResourcesManager getResourcesManager() {
		if (this.resourcesManager == null) {
			this.resourcesManager = new SearchResourcesManager();
			this.resourcesManager.init();
		}
		return resourcesManager;
	}
	public void setResourcesManager(SearchResourcesManager resourcesManager) {
		this.resourcesManager = resourcesManager;
	}
	public SearchDataResult getDataResult() {
		return dataResult;
	}
	/**
	 * Setting a non-null result overwrites startTime and endTime with the result's times. Setting
	 * null leaves the previous times untouched.
	 */
	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
		if (this.dataResult != null) {
			//Set defaults times from result
			setStartTime(this.dataResult.getResultStartTime());
			setEndTime(this.dataResult.getResultEndTime());
		}
	}
	public boolean isReuseRef() {
		return reuseRef;
	}
	public void setReuseRef(boolean reuseRef) {
		this.reuseRef = reuseRef;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setLinkToInfo(SearchResultLinkToInfo searchResultLinkToInfo) {
		createViewInfo();
		this.viewInfo.searchResultLinkToInfo = searchResultLinkToInfo;
	}
	public void setRestructureInfo(RestructureInfo restructureInfo) {
		createViewInfo();
		this.viewInfo.restructureInfo = restructureInfo;
	}
	public void setViewColumns(SearchComputationColumnInfo[] viewColumns) {
		createViewInfo();
		this.viewInfo.viewColumns = viewColumns;
	}
	public void setViewOnlyColumns(SearchComputationColumnInfo[] viewColumns) {
		createViewInfo();
		this.viewInfo.viewOnlyColumns = viewColumns;
	}
	public void setFormatColumns(SearchComputationColumnInfo[] formatColumns) {
		createViewInfo();
		this.viewInfo.formatColumns = formatColumns;
	}
	public Comparator getViewSortComparator() {
		return viewInfo == null ? null : viewInfo.viewSortComparator;
	}
	
	public double getViewPercentileNumber() {
		return viewInfo == null ? 0 :viewInfo.viewPercentileNumber;
	}
	
	public boolean getViewPercentileUpper() {
		return viewInfo == null ? false :viewInfo.viewPercentileUpper;
	}

	public void setViewSortComparator(Comparator viewSortComparator) {
		createViewInfo();
		this.viewInfo.viewSortComparator = viewSortComparator;
	}
	
	/**
	 * With more than one comparator they are chained into one MultiComparator; with exactly one it
	 * is used directly. A null or empty array leaves the current comparator unchanged rather than
	 * clearing it.
	 */
	public void setViewSortComparators(Comparator [] viewSortComparators) {
		if (viewSortComparators!=null) {
			if (viewSortComparators.length>1) {
				MultiComparator comp = new MultiComparator(viewSortComparators);
				setViewSortComparator(comp);
			} else if (viewSortComparators.length==1) {
				setViewSortComparator(viewSortComparators[0]);
			}
		}
	}

	public long getViewRowsLimit() {
		return viewInfo == null ? -1 : viewInfo.viewRowsLimit;
	}

	public void setViewRowsLimit(long viewRowsLimit) {
		createViewInfo();
		this.viewInfo.viewRowsLimit = viewRowsLimit;
	}
	
	public SearchComputationColumnInfo[] getForEachColumns() {
		return viewInfo == null ? null : viewInfo.foreachColumns;
	}

	public void setForEachColumns(SearchComputationColumnInfo[] columns) {
		createViewInfo();
		this.viewInfo.foreachColumns = columns;
	}

	/**
	 * With no view settings the direction defaults to forward, matching the ViewInfo default.
	 */
	public boolean isViewForward() {
		return viewInfo == null ? true :  viewInfo.viewForward;
	}

	public void setViewForward(boolean viewForward) {
		createViewInfo();
		this.viewInfo.viewForward = viewForward;
	}

	
	public void setViewPercentileNumber(double percentile){
		createViewInfo();
		this.viewInfo.viewPercentileNumber = percentile;
	}
	
	public void setViewPercentileUpper(boolean upper){
		createViewInfo();
		this.viewInfo.viewPercentileUpper = upper;
	}

	
	public SearchComputationColumnInfo[] getViewColumns() {
		return viewInfo == null ? null : viewInfo.viewColumns;
	}
	
	public SearchComputationColumnInfo[] getViewOnlyColumns() {
		return viewInfo == null ? null : viewInfo.viewOnlyColumns;
	}
	
	public SearchComputationColumnInfo[] getFormatColumns() {
		return viewInfo == null ? null : viewInfo.formatColumns;
	}
	
	public SearchDataEventFilter getViewEventsFilter() {
		return viewInfo == null ? null : viewInfo.eventsFilter;
	}
	
	public RestructureInfo getRestructureInfo() {
		return viewInfo == null ? null : viewInfo.restructureInfo;
	}
	
	public SearchResultLinkToInfo getLinkToInfo() {
		return viewInfo == null ? null : viewInfo.searchResultLinkToInfo;
	}

	public void setViewEventsFilter(SearchDataEventFilter eventsFilter) {
		createViewInfo();
		this.viewInfo.eventsFilter = eventsFilter;
	}	
	
	protected void createViewInfo() {
		if (this.viewInfo == null) {
			this.viewInfo = new ViewInfo();
		}
	}
	
	/**
	 * The order matters: rows are filtered before sorting so the sort and percentile see only
	 * matching events, and the row limit is applied after the percentile so it cuts the final
	 * ordered set. Column steps run on the limited rows, and restructure and linkTo run last on
	 * the finished view. Nothing runs when no view setting was ever made.
	 */
	public void updateViewData() {
		if (this.viewInfo!=null) {
			filter();
			sort();
			percentile();
			limit();
			//for each view
			updateViewOnlyColumns();
			updateViewColumns();
			updateFormatColumns();
			//These should be at end
			restructure();
			linkTo();
		}
	}
	
	public void updateViewColumns() {
		if (this.viewInfo != null && this.viewInfo.viewColumns != null) {
			updateViewColumns(this.viewInfo);
		}
	}
	
	public void updateViewOnlyColumns() {
		if (this.viewInfo != null && this.viewInfo.viewOnlyColumns != null) {
			updateViewOnlyColumns(this.viewInfo);
		}
	}
	
	public void updateFormatColumns() {
		if (this.viewInfo != null && this.viewInfo.formatColumns != null) {
			updateFormatColumns(this.viewInfo);
		}
	}
	protected void updateViewColumns(ViewInfo viewInfo) {
		
	}
	
	protected void updateViewOnlyColumns(ViewInfo viewInfo) {
		
	}
	
	protected void updateFormatColumns(ViewInfo viewInfo) {
		
	}
	
	public void sort() {
		if (this.viewInfo != null && this.viewInfo.viewSortComparator != null) {
			sort(this.viewInfo);
		}
	}
	
	protected void sort(ViewInfo viewInfo) {
		
	}
	
	public void limit() {
		// A limit of 0 still applies and can empty the view; only a negative value (default -1)
		// disables it.
		if (this.viewInfo != null && this.viewInfo.viewRowsLimit >= 0) {
			limit(this.viewInfo);
		}
	}
	
	protected void limit(ViewInfo viewInfo) {
		
	}
	
	public void percentile() {
		// Only a positive percentile triggers the step, and the default of 0 disables it.
		if (this.viewInfo != null && this.viewInfo.viewPercentileNumber > 0) {
			percentile(this.viewInfo);
		}
	}
	
	protected void percentile(ViewInfo viewInfo) {
		
	}
	
	public void filter() {
		if (this.viewInfo != null && this.viewInfo.eventsFilter != null) {
			filter(this.viewInfo);
		}
	}
	
	protected void filter(ViewInfo viewInfo) {
		
	}
	
	public void restructure() {
		if (this.viewInfo != null && this.viewInfo.restructureInfo != null) {
			restructure(this.viewInfo);
		}
	}
	
	public void linkTo() {
		if (this.viewInfo != null && this.viewInfo.searchResultLinkToInfo != null) {
			linkTo(this.viewInfo);
		}
	}
	
	protected void restructure(ViewInfo viewInfo) {
		
	}
	
	protected void linkTo(ViewInfo viewInfo) {
		
	}

	
	/**
	 * Clean copy is similar to clone() but in addition it cleans the object from all
	 * view and other references
	 * Full cloned object can be heavy containing all references with no need in case of computation model 
	 * @return
	 */
	public SearchResultDataModel cleanCopy() {
		return null;
	}
	
	/**
	 * Should we return indexes (sequential numbers) back for the front
	 * @return
	 */
	public boolean shouldCalculateIndexResults() {
		return false;
	}
	

	/**
	 * Holds the input of view data, used by updateViewData()
	 * viewColumns - is the view on the result, contains the set of columns we should show
	 *
	 */
	public static class ViewInfo {
		public SearchComputationColumnInfo[] viewOnlyColumns = null;
		public SearchComputationColumnInfo[] viewColumns = null;
		public SearchComputationColumnInfo[] formatColumns = null;
		public SearchComputationColumnInfo[] foreachColumns = null;
		public Comparator viewSortComparator = null;
		public long viewRowsLimit = -1;
		public boolean viewForward = true; //the default direction is forward
		public SearchDataEventFilter eventsFilter = null;
		public double viewPercentileNumber = 0;
		public boolean viewPercentileUpper = false;
		public RestructureInfo restructureInfo = null;
		public SearchResultLinkToInfo searchResultLinkToInfo = null;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public boolean allowCached() {
		return false;
	}
	
	/**
	 * In some situation the reed uses the fast mode 
	 * - keep the reading only tools that makes sense running fast mode (like data counters)
	 * @return
	 */
	public boolean isFastForward() {
		return fastForward;
	}

	public void setFastForward(boolean fastForward) {
		this.fastForward = fastForward;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public Set getInnerNames() {
		return innerNames;
	}
	
	public void setInnerNames(Set innerNames) {
		this.innerNames = innerNames;
	}
	
	public void addInnerName(String name) {
		this.innerNames.add(name);
	}
	
	public boolean isInnerNameExists(String name) {
		return this.innerNames.contains(name);
	}

	
	public HashMap getColumnsGroupsToMembers() {
		return null;
	}
	
	/**
	 * Only clears the UI preferences; the model's data and position are kept.
	 */
	public void clear() {
		uiPrefs = null;
	}
	
	public SearchDataModelRef getLastRef() {
		return null;
	}
	
	public void updateLastRef() {
		
	}

	public SearchDataModelRef getLimitRef() {
		return limitRef;
	}

	public void setLimitRef(SearchDataModelRef limitRef) {
		this.limitRef = limitRef;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	
	
	public void preSerialize() {
		
	}
	
	public void postSerialize() {
		
	}
	
	/**
	 * The shallow copy shares every field except the ones reset here. The resources manager is
	 * dropped so the clone lazily creates its own in getResourcesManager(), and limitRef is cloned
	 * because it is mutable position state. Any failure is swallowed and null is returned, so
	 * callers must check the result.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchResultDataModel result = null;
		try {
			result = (SearchResultDataModel)super.clone();
			if (this.resourcesManager != null) {
				result.resourcesManager = null; //This will cause this model to open its own manger on request
			}
			if (this.limitRef != null) {
				result.limitRef = (SearchDataModelRef) this.limitRef.clone();
			}
			result.isCloned = true;
		}
		catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Like clone() but also drops the view settings and the data result, so the copy has no view
	 * steps and no default times. It returns null if cloning fails.
	 */
	public SearchResultDataModel cloneBasic() {
		SearchResultDataModel result = null;
		try {
			result = (SearchResultDataModel)this.clone();
			result.viewInfo = null;
			result.dataResult = null;
		}
		catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Check if this model separated by sources
	 * @return
	 */
	public boolean isSourcesSeperateSupported() {
		return false;
	}
	
	/**
	 * Must be implemented for SourceSeperate
	 * @return
	 */
	public String [] getSources() {
		return null;
	}
	
	/**
	 * Must be implemented for SourceSeperate - creates a data model by specific logs id
	 * @param source
	 * @return
	 */
	public SearchResultDataModel createModelBySource(String source) {
		return null;
	}
	
	/**
	 * Must be implemented for SourceSeperate - creates a data model by specific SourceMeta id
	 * @param source
	 * @param startRef use to start the created model from a specific ref
	 * @param endRef use to end the reading for the created model at a specific ref
	 * @return
	 */
	public SearchResultDataModel createModelBySource(String source, DataReference startRef, DataReference endRef) {
		return null;
	}
	
	/**
	 * create data reference using source id and ref - this function is required for SourceSeperate
	 * @param source
	 * @param ref depends on the data model implementation, can be a simple number or something complex depends on requirements
	 * @return
	 */
	public DataReference getDataReferenceBySource(String source, Object ref) {
		return null;
	}
	

	public SearchResultDataModel createModelBySources(Set<String> logsIds) {
		return null;
	}
	
	/**
	 * Improve first events - In case of parser we can do it in very fast way without real 'parsing' and significantly faster (agent fast and easy seeking)
	 * This method can be overriding and provides more efficient try to provide first events if possible
	 * For file based data model, we do the following:
	 *   read first events, if root ref is provided - do it in seek and fast to ref and read events
	 *   read last events, if root ref is provided - do it in seek and read events, otherwise we read if not already read
	 * @param eventsCount
	 * @return
	 */
	public SearchDataModelEvent[] getFirstLastEvents(int eventsCount) {
		return null;
	}

	/**
	 * Returns -1 when there is no data result or request, so every isExecute* check below is false
	 * in that case.
	 */
	protected int getExecutionMode() {
		return this.dataResult != null && this.dataResult.getRequest() != null ? this.dataResult.getRequest().getExecuteMode() : -1;
	}
	
	protected int getRequestType() {
		return this.dataResult != null && this.dataResult.getRequest() != null ? this.dataResult.getRequest().getRequesterType() : -1;
	}
	
	/**
	 * Modes 2, 3 and 6 count as a gadget execution. Only when the mode is 0 does the check fall
	 * back to the requester type, where 2 also means gadget. If there is no result or request, the
	 * mode is -1 and the answer is false.
	 */
	protected boolean isExecuteGadget() {
		int mode = getExecutionMode();
		boolean result =  (mode == 3 || mode == 2 ||  mode == 6);
		if (!result && mode ==  0) {
			//Fall back to the requester type
			mode = getRequestType();
			if (mode == 2) {
				return true;
			}
		}
		return result;
	}
	
	protected boolean isExecuteMonitor() {
		int mode = getExecutionMode();
		return (mode == 4);
	}
	
	protected boolean isExecuteSearch() {
		int mode = getExecutionMode();
		return (mode == 1);
	}

	//This is not mode - but our request is activated from gadget and not from search
	protected boolean getRequesterGadget() {
		int mode = getRequestType();
		return (mode == 2);
	}

	//This is not mode - but our request is activated from gadget and not from search
	protected boolean getRequesterSearch() {
		int mode = getExecutionMode();
		return (mode == 1);
	}
	
	public ViewInfo getViewInfo() {
		return viewInfo;
	}

	public void setViewInfo(ViewInfo viewInfo) {
		this.viewInfo = viewInfo;
	}
	
	/**
	 * Itis allowed to separate sources - the source is seprated during execution (used for 
	 * simulation of long running models only)
	 * Especially for high cost of logs
	 * @return
	 */
	public boolean isAllowSeperateSingleSource() {
		return false;
	}
	
	/**
	 * By default this does the same as dispose(); subclasses may release more.
	 */
	public void fulldispose() {
		dispose();
	}
	
	/**
	 * Suspend the data model from IO or doing processing
	 */
	public void pause() {
		setPause(true);
	}
	
	/**
	 * Resume (from suspend state) the data model to IO or doing processing
	 */
	public void resume() {
		setPause(false);		
	}
	
	
	public boolean isPause() {
		return isPause;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}
	/**
	 * A response had prepared a new ref that is related to a specific execution (e.g. refs to parts of several sources)
	 * In this case we get this ref and it allows to change it into a real ref (not pseudo ref that is just reflect some meta data to recreate the model)
	 * @param ref
	 * @param isGlobalCache 
	 * @return
	 */
	public SearchDataModelRef transformRef(SearchDataModelRef ref, boolean isGlobalCache) {
		return ref;
	}
	
	
	public JSONObject getUiPrefs() {
		return this.uiPrefs;
	}
	
	public void setUiPrefs(JSONObject uiPrefs) {
		this.uiPrefs = uiPrefs;
	}
	
	
	/**
	 * With doMerge set and existing prefs, the incoming JSON is merged into the existing object,
	 * which stays the stored one. Otherwise the incoming object replaces it. A null argument
	 * leaves the prefs unchanged.
	 */
	public void addUIPrefs(JSONObject json, boolean doMerge) {
		
		if (json != null) {
			if (doMerge) {
				JSONObject tmpJson = getUiPrefs();
				if (tmpJson != null) {
					//Here we also need to merge into the existing uiPrefs
					ZalmerioUtil.mergeJson(tmpJson, json);
					this.uiPrefs = tmpJson;
				}
				else {
					this.uiPrefs = json;
				}
			}
			else {
				this.uiPrefs = json;
			}
		}
	}
	
	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
	
	public SearchDataModelOperationResponse empty(SearchDataModelOperationRequest request) {
		//Create an empty response
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		return result;
	}
	
	/**
	 * Release memory used for dynamically allocated structures
	 * This is important for long running datamodels (like file datamodel) that can cause memory leaks
	 * when reading big data stirngs in loop
	 */
	public void optimizeMemory() {
		
	}

	public boolean isAllowToSave() {
		return false;
	}
	
	public boolean isHandleOverTime() {
		return isHandleOverTime;
	}
	
	public void setHandleOverTime(boolean handleOverTime) {
		this.isHandleOverTime = handleOverTime;
	}
	
	/**
	 * Return true is we allow to add link to the next gadget (quick summary)
	 * @return
	 */
	public boolean shouldAddLink() {
		return false;
	}	
	
	public boolean isSupportPreviousResult() {
		return true;
	}

	/**
	 * If supported, we support filtering, slicing or view by time frames
	 * @return
	 */
	public boolean isSupportTimeFrames() {
		return false;
	}	
	/**
	 * If supported, we support initiate time frames statistics from that model
	 * Most models follows here the isSupportTimeFrames property
	 * @return
	 */
	public boolean isSupportTimeFramesStatistics() {
		return false;
	}

	/**
	 * The path is computed once and cached for the lifetime of this object. The default is under
	 * the root path, grouped by model type, with the current millisecond time appended to make it
	 * unique. When the request carries a repository, the repository's path for the same group is
	 * used instead.
	 */
	protected String getRepositoryPathForKey() {
		if (this.repositoryPath != null) {
			return this.repositoryPath;
		}
		String query = "";
		String group = "temp/largeList/" +  getType();
		String repositoryPath = Configuration.ZALMERIO_ROOT_PATH + "/" + group + "/" + System.currentTimeMillis();
		if (getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getRepository() != null) {
			//Use repository resources specification save it in the request local filesystem path
			SearchDataRepositoryRequest searchDataRepositoryRequest = new SearchDataRepositoryRequest(group, null); //Do not include unique id here
			repositoryPath = getDataResult().getRequest().getRepository().getRepositoryPath(searchDataRepositoryRequest);
		}
		this.repositoryPath = repositoryPath;
		return repositoryPath;
	}
	
	/**
	 * Execute next but without any views etc. in order to get 'file' very plain
	 * @param request
	 * @return
	 */
	public SearchDataModelOperationResponse outterNext(SearchDataModelOperationRequest request) {
		return next(request);
	}

	/**
	 * Simple iterator without ranges limitation
	 */
	public final class SearchModelIterator implements Iterator<SearchDataModelEvent> {

		protected SearchDataModelEvent[] rowsArr = null;
		int index = 0;

		/**
		 * Reads up to 100 events through outterNext, so view settings do not shape the rows. On
		 * cancel, a null response, no events or an InterruptedException from the CPU throttle,
		 * rowsArr becomes an empty array, and hasNext then reports the end of the data.
		 */
		protected void updateRows() {
			ArrayList list = new ArrayList();
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(100);
			CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());

			SearchDataModelOperationResponse res =  outterNext(opRequest);
			try {
				if (!isCancel() && res != null && res.getDataEvents() !=null && res.getDataEvents().length > 0) {
					// Throttles per batch read using getCpuLimit(), whose default is -1; the
					// throttle runs only when a batch has events.
					cpuLimitation.processCPU();
					SearchDataModelEvent[] dataEvents = res.getDataEvents();
					if (dataEvents != null) {
						for (int j=0;j<dataEvents.length;j++) {
							SearchDataModelEvent searchDataModelEvent = dataEvents[j];
							list.add(searchDataModelEvent);
						}
					}
				}
			}
			catch (InterruptedException e) {
			}
			
			this.rowsArr = (SearchDataModelEvent[])list.toArray(new SearchDataModelEvent[list.size()]);
			this.index = 0;
		}
		
		@Override
		public boolean hasNext() {
			// On the first call the model is rewound with goStart() before the first batch is
			// read, so iteration always begins at the start regardless of where the cursor was
			// left. After one batch comes back empty, rowsArr stays empty and every later call
			// returns false without reading again.
			if (this.rowsArr == null) {
				goStart();
				updateRows();
			}
			else if (this.rowsArr.length == 0) {
				return false;
			}
			else if (this.index >= this.rowsArr.length) {
				updateRows();
			}
			return this.rowsArr.length > 0;
		}

		@Override
		public SearchDataModelEvent next() {
			// Returns null rather than throwing NoSuchElementException when the data is exhausted,
			// so callers must check for null.
			if (hasNext() && index < rowsArr.length) {
				return rowsArr[index++];
			}
			return null;
		}

		@Override
		public void remove() {
			
		}
	}

	protected SearchModelIterator getIterator() {
		return new SearchModelIterator();
	}


}
