/*
 * Abstract base for a cursor over search result events that can be moved forwards and backwards,
 * with subclasses supplying the actual paging through next, prev, goStart, goEnd and the reference
 * methods. Settings for a view (filter, sort, percentile, row limit, column sets, restructure,
 * link-to, event transformer) are stored on one lazily created ViewInfo. updateViewData runs those
 * settings through protected hooks in a fixed order. The hooks are empty in this class.
 * Navigation, limit references and event counts can be routed to a delegate model.
 * SearchModelIterator walks the whole result in pages of 100 from the start. clone and cloneBasic
 * produce copies that drop the resources manager and, for cloneBasic, the view and result state.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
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

public abstract class SearchResultDataModel implements Serializable, Cloneable {

	private static final long serialVersionUID = -2864171661398282353L;

	/**
	 * Transient, so it is not written when the model is serialized; it is built from the runtime
	 * class, so subclass output is labelled with the concrete type.
	 */
	protected transient Logger log = Logger.getLogger(this.getClass());

	/**
	 * Polled by SearchModelIterator.updateRows, which stops returning rows once this is set.
	 */
	protected boolean isCancel = false;
	protected boolean isPause = false;

	protected transient SearchResourcesManager resourcesManager = null;

	protected transient SearchDataResult dataResult = null;

	protected boolean reuseRef = false;

	protected String name = null;

	/**
	 * Names registered through addInnerName; the set object is shared with copies made by clone,
	 * because Object.clone copies the reference.
	 */
	protected Set innerNames = new HashSet();

	/**
	 * Passed to CPULimitation for each page the iterator loads; -1 is the value when no limit has
	 * been set.
	 */
	protected double cpuLimit = -1;

	protected boolean fastForward = false;

	/**
	 * Used only when no delegate is active; see getLimitRef and setLimitRef.
	 */
	protected SearchDataModelRef limitRef = null;

	/**
	 * Both times stay -1 until set directly or copied from a SearchDataResult in setDataResult.
	 */
	protected long startTime = -1;
	protected long endTime = -1;

	protected String timeZoneId = null;


	protected boolean isHandleOverTime = false;

	/**
	 * Null until any view setter calls createViewInfo, and every view getter returns a default
	 * while it is null.
	 */
	protected transient ViewInfo viewInfo = null;

	protected transient JobStatus status = null;

	public abstract SearchDataModelMeta getMetaData();

	public abstract long eventsCount();

	public abstract void goStart();

	public abstract void goEnd();

	public abstract SearchDataModelOperationResponse next(SearchDataModelOperationRequest searchDataModelOperationRequest);

	public abstract SearchDataModelOperationResponse prev(SearchDataModelOperationRequest searchDataModelOperationRequest);

	public abstract SearchDataModelRef getRef();

	public abstract boolean goToRef(SearchDataModelRef searchDataModelRef);

	public abstract void close();

	public abstract void dispose();

	public abstract void cancel();

	public abstract String getType();

	/**
	 * One request for a single event, reused by nextEvent() and prevEvent() so that stepping one
	 * event does not build a new request each time.
	 */
	protected transient SearchDataModelOperationRequest reuseSingleRequest = null;

	protected transient JSONObject uiPrefs = null;

	protected transient boolean isCloned = false;

	/**
	 * Cache for getRepositoryPathForKey, so the timestamped path is worked out once per instance.
	 */
	protected transient String repositoryPath = null;

	public SearchResultDataModel() {
	}

	/**
	 * Sets the event count to 1 only when the request is first built, so later callers share the
	 * same one-event request.
	 */
	protected void createReuseSingleRequest() {
		if (reuseSingleRequest == null) {
			reuseSingleRequest = new SearchDataModelOperationRequest();
			reuseSingleRequest.setNumberOfEvents(1);
		}
	}

	public SearchDataModelEvent nextEvent() {
		if (reuseSingleRequest == null) {
			createReuseSingleRequest();
		}
		return nextEvent(reuseSingleRequest);
	}

	/**
	 * Turns a page response into one event: null for a null or empty page, the single event itself
	 * for one row, and a multi-record event wrapping all rows for two or more.
	 */
	public SearchDataModelEvent nextEvent(SearchDataModelOperationRequest request) {
		SearchDataModelOperationResponse res = next(request);
		if (res != null) {
			SearchDataModelEvent[] dataEvents = res.getDataEvents();
			if (dataEvents != null && dataEvents.length > 0) {
				if (dataEvents.length == 1) {
					return dataEvents[0];
				} else {
					return SearchDataModelMultiRecordEvent.createSearchDataModelMultiRecordEvent(dataEvents);
				}
			}
		}

		return null;
	}

	public SearchDataModelEvent prevEvent() {
		if (reuseSingleRequest == null) {
			createReuseSingleRequest();
		}
		return prevEvent(reuseSingleRequest);
	}

	/**
	 * Mirror of nextEvent(request) for the backward direction, with the same rules for null, empty
	 * and multi-row pages.
	 */
	public SearchDataModelEvent prevEvent(SearchDataModelOperationRequest request) {
		SearchDataModelOperationResponse res = prev(request);
		if (res != null) {
			SearchDataModelEvent[] dataEvents = res.getDataEvents();
			if (dataEvents != null && dataEvents.length > 0) {
				if (dataEvents.length == 1) {
					return dataEvents[0];
				} else {
					return SearchDataModelMultiRecordEvent.createSearchDataModelMultiRecordEvent(dataEvents);
				}
			}
		}

		return null;
	}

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
	 * Built and initialised on first access, which also restores a manager after clone has cleared
	 * it.
	 */
	public SearchResourcesManager getResourcesManager() {
		if (resourcesManager == null) {
			resourcesManager = new SearchResourcesManager();
			resourcesManager.init();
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
	 * The start and end times follow the result's own range; a null result clears the reference
	 * but leaves the earlier times in place.
	 */
	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
		if (dataResult != null) {
			setStartTime(dataResult.getResultStartTime());
			setEndTime(dataResult.getResultEndTime());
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


	/**
	 * The null-view defaults returned here and in the other getters match the initial values in
	 * ViewInfo, so callers see the same answer before and after the view is created.
	 */
	public Comparator getViewSortComparator() {
		return viewInfo == null ? null : viewInfo.viewSortComparator;
	}

	public double getViewPercentileNumber() {
		return viewInfo == null ? 0 : viewInfo.viewPercentileNumber;
	}

	public boolean getViewPercentileUpper() {
		return viewInfo == null ? false : viewInfo.viewPercentileUpper;
	}


	public void setViewSortComparator(Comparator viewSortComparator) {
		createViewInfo();
		this.viewInfo.viewSortComparator = viewSortComparator;
	}

	/**
	 * Two or more comparators are combined into one MultiComparator; a single one is used as is; a
	 * null or empty array leaves any comparator already set unchanged.
	 */
	public void setViewSortComparators(Comparator[] viewSortComparators) {
		if (viewSortComparators != null) {
			if (viewSortComparators.length > 1) {
				MultiComparator comp = new MultiComparator(viewSortComparators);
				setViewSortComparator(comp);
			} else if (viewSortComparators.length == 1) {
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

	public boolean isViewRowsLimitFirstAndLast() {
		return viewInfo == null ? false : viewInfo.isViewRowsLimitFirstAndLast;
	}

	public void setViewRowsLimitFirstAndLast(boolean isViewRowsLimitFirstAndLast) {
		createViewInfo();
		this.viewInfo.isViewRowsLimitFirstAndLast = isViewRowsLimitFirstAndLast;
	}

	public void setEventsTransformer(SearchDataEventTransformer transformer) {
		createViewInfo();
		this.viewInfo.eventTransformer = transformer;
	}

	public SearchComputationColumnInfo[] getForEachColumns() {
		return viewInfo == null ? null : viewInfo.foreachColumns;
	}

	public void setForEachColumns(SearchComputationColumnInfo[] columns) {
		createViewInfo();
		this.viewInfo.foreachColumns = columns;
	}

	public boolean isViewForward() {
		return viewInfo == null ? true : viewInfo.viewForward;
	}

	public void setViewForward(boolean viewForward) {
		createViewInfo();
		this.viewInfo.viewForward = viewForward;
	}

	public void setViewPercentileNumber(double percentile) {
		createViewInfo();
		this.viewInfo.viewPercentileNumber = percentile;
	}

	public void setViewPercentileUpper(boolean upper) {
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
		if (viewInfo == null) {
			viewInfo = new ViewInfo();
		}
	}

	/**
	 * Order matters: rows are filtered before sorting, so percentile and the row limit act on the
	 * sorted, filtered rows, and the column steps, restructure and link-to then see only the rows
	 * that remain. Each step runs only if its setting is present, and nothing runs when no view
	 * has been set.
	 */
	public void updateViewData() {
		if (viewInfo != null) {
			filter();
			sort();
			percentile();
			limit();
			updateViewOnlyColumns();
			updateViewColumns();
			updateFormatColumns();
			restructure();
			linkTo();
		}
	}

	public void updateViewColumns() {
		if (viewInfo != null && viewInfo.viewColumns != null) {
			updateViewColumns(viewInfo);
		}
	}

	public void updateViewOnlyColumns() {
		if (viewInfo != null && viewInfo.viewOnlyColumns != null) {
			updateViewOnlyColumns(viewInfo);
		}
	}

	public void updateFormatColumns() {
		if (viewInfo != null && viewInfo.formatColumns != null) {
			updateFormatColumns(viewInfo);
		}
	}


	protected void updateViewColumns(ViewInfo viewInfo) {

	}

	protected void updateViewOnlyColumns(ViewInfo viewInfo) {

	}

	protected void updateFormatColumns(ViewInfo viewInfo) {

	}


	public void updateEventsTransformer() {
		if (viewInfo != null && viewInfo.eventTransformer != null) {
			updateEventsTransformer(viewInfo);
		}
	}


	protected void updateEventsTransformer(ViewInfo viewInfo) {

	}

	public void sort() {
		if (viewInfo != null && viewInfo.viewSortComparator != null) {
			sort(viewInfo);
		}
	}

	protected void sort(ViewInfo viewInfo) {

	}

	/**
	 * A limit of 0 passes this check and reaches the hook; only a negative value, such as the
	 * default -1, skips it.
	 */
	public void limit() {
		if (viewInfo != null && viewInfo.viewRowsLimit >= 0) {
			limit(viewInfo);
		}
	}

	protected void limit(ViewInfo viewInfo) {

	}

	/**
	 * Unlike the limit, the percentile step needs a strictly positive number, so the default 0
	 * skips it.
	 */
	public void percentile() {
		if (viewInfo != null && viewInfo.viewPercentileNumber > 0) {
			percentile(viewInfo);
		}
	}

	protected void percentile(ViewInfo viewInfo) {

	}

	public void filter() {
		if (viewInfo != null && viewInfo.eventsFilter != null) {
			filter(viewInfo);
		}
	}

	protected void filter(ViewInfo viewInfo) {

	}

	public void restructure() {
		if (viewInfo != null && viewInfo.restructureInfo != null) {
			restructure(viewInfo);
		}
	}

	public void linkTo() {
		if (viewInfo != null && viewInfo.searchResultLinkToInfo != null) {
			linkTo(viewInfo);
		}
	}

	protected void restructure(ViewInfo viewInfo) {

	}

	protected void linkTo(ViewInfo viewInfo) {

	}


	/**
	 * Returns null here; a caller must check for null unless the concrete type returns a copy.
	 */
	public SearchResultDataModel cleanCopy() {
		return null;
	}

	public boolean shouldCalculateIndexResults() {
		return false;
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
		innerNames.add(name);
	}

	public boolean isInnerNameExists(String name) {
		return innerNames.contains(name);
	}

	public HashMap getColumnsGroupsToMembers() {
		return null;
	}

	public void clear() {
		uiPrefs = null;
	}

	/**
	 * When set, and supportDelegateModel returns true, the last-reference and limit-reference
	 * calls go to this model instead of this instance.
	 */
	protected transient SearchResultDataModel delegateDataModel = null;

	/**
	 * In this class supportDelegateModel returns false, so this returns null unless a subclass
	 * enables delegation.
	 */
	public SearchDataModelRef getLastRef() {
		if (delegateDataModel != null && supportDelegateModel()) {
			return delegateDataModel.getLastRef();
		}

		return null;
	}

	public void updateLastRef() {
		if (delegateDataModel != null && supportDelegateModel()) {
			delegateDataModel.updateLastRef();
		}
	}

	public SearchDataModelRef getLimitRef() {
		if (delegateDataModel != null && supportDelegateModel()) {
			return delegateDataModel.getLimitRef();
		}

		return limitRef;
	}

	/**
	 * Writes to the delegate instead of the local field while delegation is active, so the local
	 * limitRef can be stale for as long as the delegate is in use.
	 */
	public void setLimitRef(SearchDataModelRef limitRef) {
		if (delegateDataModel != null && supportDelegateModel()) {
			delegateDataModel.setLimitRef(limitRef);
		} else {
			this.limitRef = limitRef;
		}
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
	 * super.clone copies every field, transient ones included, so the copy shares viewInfo,
	 * dataResult, innerNames and the delegate with the original. Only the resources manager is
	 * cleared, so that it is rebuilt lazily, and limitRef gets its own clone. If any step throws,
	 * the exception is dropped and the result holds whatever had been assigned by then, which is
	 * null if super.clone itself failed.
	 */
	public Object clone() throws CloneNotSupportedException {
		SearchResultDataModel result = null;
		try {
			result = (SearchResultDataModel) super.clone();
			if (resourcesManager != null) {
				result.resourcesManager = null;
			}

			if (limitRef != null) {
				result.limitRef = (SearchDataModelRef) limitRef.clone();
			}

			result.isCloned = true;
		} catch (Exception ex) {

		}

		return result;
	}

	/**
	 * Copy through clone without view settings or search result, so the copy reports default view
	 * values and has no request for the execution-mode checks. The start and end times copied
	 * earlier are kept.
	 */
	public SearchResultDataModel cloneBasic() {
		SearchResultDataModel result = null;
		try {
			result = (SearchResultDataModel) this.clone();
			result.viewInfo = null;
			result.dataResult = null;
		} catch (Exception ex) {

		}

		return result;
	}

	public boolean isSourcesSeperateSupported() {
		return false;
	}

	public String[] getSources() {
		return null;
	}

	public SearchResultDataModel createModelBySource(String source) {
		return null;
	}

	public SearchResultDataModel createModelBySource(String source, DataReference startRef, DataReference endRef) {
		return null;
	}

	public DataReference getDataReferenceBySource(String source, Object ref) {
		return null;
	}

	public SearchResultDataModel createModelBySources(Set<String> logsIds) {
		return null;
	}

	public SearchDataModelEvent[] getFirstLastEvents(int eventsCount) {
		return null;
	}

	protected int getExecutionMode() {
		// -1 stands for "no request available", both here and in getRequestType, and matches none
		// of the values the mode checks below accept.
		return dataResult != null && dataResult.getRequest() != null ? dataResult.getRequest().getExecuteMode() : -1;
	}

	protected int getRequestType() {
		return dataResult != null && dataResult.getRequest() != null ? dataResult.getRequest().getRequesterType() : -1;
	}

	/**
	 * True for execution modes 3, 2 or 6; for mode 0 the answer comes from the requester type
	 * instead, true only when that is 2. Example: execute mode 0 with requester type 2 returns
	 * true, while a missing request gives -1 and returns false.
	 */
	protected boolean isExecuteGadget() {
		int mode = getExecutionMode();
		boolean result = (mode == 3 ||
				mode == 2 ||
				mode == 6);

		if (result == false) {
			if (mode == 0) {
				mode = getRequestType();
				if (mode == 2) {
					return true;
				}
			}
		}

		return result;
	}

	/**
	 * A result that already has a computation output model always answers false, whatever the
	 * request flag says.
	 */
	protected boolean isUpdatingMergeResultOnly() {
		if (dataResult != null && dataResult.getComputationOutputDataModel() != null) {
			return false;
		}
		return dataResult != null && dataResult.getRequest() != null ? dataResult.getRequest().isUpdatingMergeResultOnly() : false;
	}

	protected boolean isExecuteMonitor() {
		int mode = getExecutionMode();
		return mode == 4;
	}

	protected boolean isExecuteSearch() {
		int mode = getExecutionMode();
		return mode == 1;
	}

	protected boolean getRequesterGadget() {
		int mode = getRequestType();
		return mode == 2;
	}

	/**
	 * This reads the execution mode, not the requester type, so it returns the same as
	 * isExecuteSearch.
	 */
	protected boolean getRequesterSearch() {
		int mode = getExecutionMode();
		return mode == 1;
	}


	public boolean ignoreCpuLimitation() {
		return false;
	}

	public ViewInfo getViewInfo() {
		return viewInfo;
	}

	public void setViewInfo(ViewInfo viewInfo) {
		this.viewInfo = viewInfo;
	}

	public boolean isAllowSeperateSingleSource() {
		return false;
	}

	/**
	 * Base version only calls dispose; subclasses can override to release more.
	 */
	public void fulldispose() {
		dispose();
	}

	/**
	 * Only sets the flag; it is up to the paging code in subclasses to check isPause.
	 */
	public void pause() {
		this.setPause(true);
	}

	public void resume() {
		this.setPause(false);
	}

	public boolean isPause() {
		return isPause;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	public SearchDataModelRef transformRef(SearchDataModelRef ref, boolean isGlobalCache) {
		return ref;
	}

	public JSONObject getUiPrefs() {
		return uiPrefs;
	}

	public void setUiPrefs(JSONObject uiPrefs) {
		this.uiPrefs = uiPrefs;
	}

	/**
	 * A null json is ignored. With doMerge and existing prefs, the new json is merged into the
	 * existing object in place through ZalmerioUtil.mergeJson. Otherwise json replaces the prefs
	 * by reference.
	 */
	public void addUIPrefs(JSONObject json, boolean doMerge) {
		if (json != null) {
			if (doMerge) {
				JSONObject tmpJson = getUiPrefs();
				if (tmpJson != null) {
					ZalmerioUtil.mergeJson(tmpJson, json);
					this.uiPrefs = tmpJson;
				} else {
					this.uiPrefs = json;
				}
			} else {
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

	/**
	 * Gives back a fresh response with nothing set, whatever the request.
	 */
	public SearchDataModelOperationResponse empty(SearchDataModelOperationRequest request) {
		return new SearchDataModelOperationResponse();
	}

	public void optimizeMemory() {

	}

	public boolean isAllowToSave() {
		return false;
	}

	public boolean isHandleOverTime() {
		return isHandleOverTime;
	}

	public void setHandleOverTime(boolean handleOverTime) {
		isHandleOverTime = handleOverTime;
	}

	public boolean shouldAddLink() {
		return false;
	}

	public boolean isSupportPreviousResult() {
		return true;
	}

	public boolean isSupportTimeFrames() {
		return false;
	}

	public boolean isSupportTimeFramesStatistics() {
		return false;
	}

	/**
	 * The default path is the configured root, then "temp/largeList/" plus getType(), then the
	 * current time in milliseconds. When the search request has a repository, the repository
	 * instead builds the path for that same group. Both results are cached, so later calls return
	 * the first path even if the time or request changes. The local repositoryPath hides the field
	 * until the final assignment.
	 */
	protected String getRepositoryPathForKey() {
		if (repositoryPath != null) {
			return repositoryPath;
		}

		String query = "";

		String group = "temp/largeList/" + this.getType();
		String repositoryPath = Configuration.ZALMERIO_ROOT_PATH + "/" + group + "/" + System.currentTimeMillis();

		if (getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getRepository() != null) {

			SearchDataRepositoryRequest searchDataRepositoryRequest = new SearchDataRepositoryRequest(group, null);
			repositoryPath = getDataResult()
					.getRequest()
					.getRepository()
					.getRepositoryPath(searchDataRepositoryRequest);
		}

		this.repositoryPath = repositoryPath;

		return repositoryPath;
	}

	/**
	 * The page source used by SearchModelIterator; subclasses can override it to give the iterator
	 * a different stream than next itself.
	 */
	public SearchDataModelOperationResponse outterNext(SearchDataModelOperationRequest request) {
		return this.next(request);
	}

	/**
	 * Inner class, so each iterator drives the cursor of the enclosing model it was created from.
	 * Creating one and calling hasNext rewinds that model through goStart.
	 */
	public final class SearchModelIterator implements Iterator<SearchDataModelEvent> {

		/**
		 * The current page and the read position in it; a null array means iteration has not
		 * started yet.
		 */
		protected SearchDataModelEvent[] rowsArr = null;
		int index = 0;

		// loads the next page of events into rowsArr
		protected void updateRows() {
			// Asks for 100 events per page. The response is fetched before the cancel check, so a
			// cancelled model still serves one more request whose rows are discarded.
			ArrayList list = new ArrayList();
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(100);

			CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());

			SearchDataModelOperationResponse res = SearchResultDataModel.this.outterNext(opRequest);

			try {
				// A null, empty or cancelled response leaves the list empty, and the empty page
				// then ends iteration for good.
				if (isCancel() == false && res != null && res.getDataEvents() != null && res.getDataEvents().length > 0) {
					// Applied once per non-empty page, before its rows are copied. If it throws
					// InterruptedException, the page stays empty and iteration ends.
					cpuLimitation.processCPU();
					SearchDataModelEvent[] dataEvents = res.getDataEvents();
					if (dataEvents != null) {
						for (int j = 0; j < dataEvents.length; j++) {
							SearchDataModelEvent searchDataModelEvent = dataEvents[j];
							list.add(searchDataModelEvent);
						}
					}
				}
			} catch (InterruptedException ex) {

			}
			rowsArr = (SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]);
			index = 0;
		}

		public boolean hasNext() {
			// The first call rewinds the model and loads page one. Later calls load the next page
			// only once the current one has been read out. Example: 250 events give pages of 100,
			// 100 and 50, then an empty page makes hasNext false.
			if (rowsArr == null) {
				SearchResultDataModel.this.goStart();
				updateRows();
			} else {
				if (rowsArr.length == 0) { // no rows
					return false;
				}
				if (index >= rowsArr.length) { // need to retrieve the next page
					updateRows();
				}
			}

			return rowsArr.length > 0;
		}

		/**
		 * Returns null instead of throwing once the events run out, so loops must stop on hasNext
		 * or check for null.
		 */
		public SearchDataModelEvent next() {
			if (hasNext()) {
				if (index < rowsArr.length) {
					return rowsArr[index++];
				}
			}

			return null;
		}

		/**
		 * Does nothing; events cannot be removed through this iterator.
		 */
		public void remove() {

		}
	}

	protected SearchModelIterator getIterator() {
		return new SearchModelIterator();
	}

	/**
	 * Builds a new array of the same length holding each transformed event and sets it on the
	 * response. A null response or an empty events array is left as it is.
	 */
	protected void transformResult(SearchDataModelOperationResponse result) {
		if (viewInfo != null && viewInfo.eventTransformer != null) {
			if (result != null && ArrayUtils.isNotEmpty(result.dataEvents)) {
				SearchDataModelEvent[] dataEvents = result.getDataEvents();
				SearchDataModelEvent[] newDataEvents = new SearchDataModelEvent[dataEvents.length];
				for (int i = 0; i < dataEvents.length; i++) {
					newDataEvents[i] = viewInfo.eventTransformer.transform(dataEvents[i]);
				}
				result.setDataEvents(newDataEvents);
			}
		}
	}

	public SearchDataEventTransformer createDefaultEventTransformer() {
		return null;
	}

	public SearchResultDataModel getDelegateDataModel() {
		return delegateDataModel;
	}

	public void setDelegateDataModel(SearchResultDataModel delegateDataModel) {
		this.delegateDataModel = delegateDataModel;
	}

	/**
	 * Fetches the previous page from the delegate and applies this model's own transformer to it;
	 * returns null when there is no delegate.
	 */
	protected SearchDataModelOperationResponse delegatePrev(SearchDataModelOperationRequest request) {
		if (delegateDataModel != null) {
			SearchDataModelOperationResponse prev = delegateDataModel.prev(request);
			transformResult(prev);
			return prev;
		}

		return null;
	}

	protected SearchDataModelOperationResponse delegateNext(SearchDataModelOperationRequest request) {
		if (delegateDataModel != null) {
			SearchDataModelOperationResponse prev = delegateDataModel.next(request);
			transformResult(prev);
			return prev;
		}

		return null;
	}

	/**
	 * When the delegate reports -1 for its count, the number of events matched in its index
	 * results is used if present. Example: eventsCount -1 with 42 matched returns 42. With no
	 * delegate the result is -1.
	 */
	protected long getDelegateEventsCount() {
		if (delegateDataModel != null) {
			long result = delegateDataModel.eventsCount();
			if (result == -1 && delegateDataModel.getDataResult() != null) {
				if (delegateDataModel.getDataResult().getIndexResults() != null) {
					result = delegateDataModel.getDataResult().getIndexResults().getNumberOfEventsMatched();
				}
			}

			return result;
		}

		return -1;
	}

	public SearchResultDataModel getOutputModel() {
		return this;
	}

	public boolean supportDelegateModel() {
		return false;
	}

	public SearchResultDataModel getTotalEventAsModel() {
		return null;
	}


	/**
	 * Plain holder for the view settings, with public fields read directly by the hooks. The
	 * defaults (-1 limit, 0 percentile, forward true, null elsewhere) are the values that make
	 * updateViewData skip each step.
	 */
	public static class ViewInfo {

		public SearchComputationColumnInfo[] viewOnlyColumns = null;
		public SearchComputationColumnInfo[] viewColumns = null;
		public SearchComputationColumnInfo[] formatColumns = null;
		public SearchComputationColumnInfo[] foreachColumns = null;
		public Comparator viewSortComparator = null;
		public long viewRowsLimit = -1;
		public boolean isViewRowsLimitFirstAndLast = false;
		public boolean viewForward = true;
		public SearchDataEventFilter eventsFilter = null;
		public double viewPercentileNumber = 0;
		public boolean viewPercentileUpper = false;
		public RestructureInfo restructureInfo = null;
		public SearchResultLinkToInfo searchResultLinkToInfo = null;
		public SearchDataEventTransformer eventTransformer;
	}
}
