/*
 * Holds the state of one search session shown in a UI and runs searches in background threads to
 * fill it. This state covers the current and previous search contexts, paging, display flags, the
 * search-plus filter model and the full and filtered results. updateModel compares context with
 * previousContext and, when the time range or search term differ, doSearchInternal stops or pauses
 * the running search, builds a SearchRunner, sets up the view through a SearchModelApplier and
 * starts a new thread. Most accessors first forward to zoomModel, a child SearchModel made by
 * zoomInGraph, so while zoomed most reads and writes reach the child. Runner callbacks such as
 * updateLogResult, updateResultTimes and updateSearchResultRecord write into searchResult and,
 * when it exists, searchPlusResult. Side threads stop stale live searches and dispose log browsing
 * managers that were kept open after a search.
 */
package zalmerio.eye.search;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.reports.health.ui.HealthViewResultElement;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.search.builder.SearchModelApplier;
import zalmerio.eye.search.builder.SearchModelDefaultApplier;
import zalmerio.eye.search.builder.SearchModelTrixApplier;
import zalmerio.eye.search.context.DataViewMode;
import zalmerio.eye.search.context.SearchEventsViewContext;
import zalmerio.eye.search.context.SearchExecutionContext;
import zalmerio.eye.search.context.SearchTimeContext;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryParser;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.ui.SearchContextConfigurationRequest;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.MultiSearchModelDataUpdater;
import zalmerio.eye.search.ui.model.SearchUIInformation;
import zalmerio.eye.search.ui.model.SearchUIOverTimeDataModel;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.model.plus.query.SearchPlusQueryModelRequest;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponseContent;
import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.search.ui.views.SearchViewsConfiguration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.ui.FixedIntervalsMenu;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

/**
 * Setters that change the time range, search term or search type first copy the old value into
 * previousContext and then change context. needToSearch depends on that pairing, so a new setter
 * that changes context without saving the old value into previousContext will not trigger a new
 * search.
 */
public class SearchModel {

	protected static final Logger log = Logger.getLogger(SearchModel.class);

	/**
	 * These settings are instance fields, so each new SearchModel reads them again from
	 * configuration when it is built. When KEEP_SEARCHED_LBMS_OPEN is true, addSearchedLbm starts
	 * a disposer thread that closes log browsing managers after a search. When it is false, no
	 * disposer is started.
	 */
	public final boolean KEEP_SEARCHED_LBMS_OPEN = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"zalmerio.eye.search.keepSearchedLbmsOpen", true);
	public final boolean PROCESS_KNOWLEDGE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"zalmerio.eye.search.processKnowledge", true);
	public final int MAX_RECORDS_TO_FETCH = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"zalmerio.eye.search.maxRecordsToFetch", 100);
	/**
	 * This value and SORT_NO_DATE_FIRST seed the fields sortFromNewestToOldest and
	 * sortNoDateFirst. Those fields can then be changed per model through their setters.
	 */
	public final boolean SORT_FROM_NEWEST_TO_OLDEST = Configuration
			.getInstance().getPropertiesManager().getPropertyAsBoolean(
					"zalmerio.eye.search.sortFromNewestToOldest", true);
	public final boolean SORT_NO_DATE_FIRST = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"zalmerio.eye.merge.sortNoDateFirst", true);
	/**
	 * Comma-separated list of page sizes, with a default of four values. This class only stores
	 * it, and other code can read it.
	 */
	public final String RECORDS_PER_PAGE_VALUES = Configuration.getInstance()
			.getPropertiesManager().getProperty(
					"zalmerio.eye.search.recordsPerPageValues", "10,25,50,100");
	/**
	 * doSearchInternal applies DEFAULT_RECORDS_PER_PAGE to ordinary searches and
	 * DEFAULT_LIVE_RECORDS_PER_PAGE to live searches. The live size is skipped when a complex
	 * query is blocked in live mode.
	 */
	public final int DEFAULT_RECORDS_PER_PAGE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"zalmerio.eye.search.defaultRecordsPerPage", 25);
	public final int DEFAULT_LIVE_RECORDS_PER_PAGE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"zalmerio.eye.search.defaultLiveRecordsPerPage", 100);
	/**
	 * The value -1.0 means no limit is passed on. createSearchRunner calls setCpuLimit only when
	 * the configured value differs from it.
	 */
	public final double SEARCH_CPU_LIMIT = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsDouble(
					"zalmerio.eye.search.cpuLimit", -1.0d);
	/**
	 * Number of milliseconds the live watcher thread sleeps between two checks of the last data
	 * response time.
	 */
	public final long LIVE_SEARCH_CHECK_INTERVAL = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsLong(
					"zalmerio.eye.search.liveSearchCheckInterval", 1000L);
	/**
	 * Age limits in milliseconds for the last live data response. The defaults are 30000 while
	 * running and 300000 while paused. Past the limit, the live watcher stops the search.
	 */
	public final long MAX_LIVE_SEARCH_UPDATE_AGE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsLong(
					"zalmerio.eye.search.maxLiveSearchUpdateAge", 30000L);
	public final long MAX_PAUSED_LIVE_SEARCH_UPDATE_AGE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsLong(
					"zalmerio.eye.search.maxPausedLiveSearchUpdateAge", 300000L);
	/**
	 * When false, buildSearchModelApplier never picks SearchModelTrixApplier, even for a query
	 * whose complex form reports isTrix.
	 */
	public final boolean WORK_WITH_LAYOUT = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"zalmerio.eye.search.workWithLayout", true);


	/**
	 * Action names below are compared with equals in doSearchInternal, updateCurrentResult and
	 * isStopLiveAction. Renaming a value also changes what those branches react to.
	 */
	public static final String ACTION_SEARCH = "search";
	public static final String ACTION_STOP_SEARCH = "stopSearch";
	public static final String ACTION_LOAD_DATA = "loadData";
	public static final String ACTION_REFRESH_DATA = "refreshData";
	public static final String ACTION_CHANGE_VIEW_TYPE = "changeViewType";
	public static final String ACTION_CHANGE_VIEW_GROUP_TYPE = "changeViewGroupType";
	public static final String ACTION_CHANGE_OPTION_SELECTION = "changeOptionSelection";
	public static final String ACTION_TOGGLE_DASHBOARD_ANALYSIS = "toggleDashboardAnalysis";
	public static final String ACTION_TOGGLE_EVENTS_COLLAPSED = "toggleEventsCollapsed";
	public static final String ACTION_SET_CURRENT_NODE = "setCurrentNode";
	public static final String ACTION_ZOOM_IN_CALENDAR = "zoomInCalendar";
	public static final String ACTION_ZOOM_OUT_CALENDAR = "zoomOutCalendar";
	public static final String ACTION_CHANGE_FIXED_INTERVAL = "changeFixedInterval";
	public static final String ACTION_CHANGE_CALENDAR = "changeCalendar";
	public static final String ACTION_ZOOM_IN_GRAPH = "zoomInGraph";
	public static final String ACTION_ZOOM_OUT_GRAPH = "zoomOutGraph";
	public static final String ACTION_PREVIOUS_GRAPH_TIME = "previousGraphTime";
	public static final String ACTION_NEXT_GRAPH_TIME = "nextGraphTime";
	public static final String ACTION_CHANGE_RECORDS_PER_PAGE = "changeRecordsPerPage";
	public static final String ACTION_SELECT_MAIN_TABLE_NODE = "selectMainTableNode";
	public static final String ACTION_UNSELECT_MAIN_TABLE_NODE = "unselectMainTableNode";
	public static final String ACTION_ZOOM_INTO_ELEMENT = "zoomIntoElement";
	public static final String ACTION_ZOOM_OUT_OF_ELEMENT = "zoomOutOfElement";
	public static final String ACTION_SHOW_PREV_RESULTS_GROUP = "showPrevResultsGroup";
	public static final String ACTION_SHOW_PREV_RESULTS = "showPrevResults";
	public static final String ACTION_SHOW_NEXT_RESULTS = "showNextResults";
	public static final String ACTION_SHOW_NEXT_RESULTS_GROUP = "showNextResultsGroup";
	public static final String ACTION_SHOW_PAGE_RESULTS = "showPageResults";
	public static final String ACTION_ACTIVATE_FILTER_BY = "activateFilterBy";
	public static final String ACTION_CLEAR_FILTER_BY = "clearFilterBy";
	public static final String ACTION_EDIT_SEARCH = "editSearch";
	public static final String ACTION_FILTER_SEARCH = "filterSearch";
	public static final String ACTION_UPDATE_VIEW = "updateView";
	public static final String ACTION_TOGGLE_LEFT_DIV = "toggleLeftDiv";
	public static final String ACTION_LOAD_MORE = "loadMore";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_RESUME = "resume";
	public static final String ACTION_MARK_COLOR = "markColor";
	public static final String ACTION_CLEAR_COLOR = "clearColor";

	/**
	 * Static counter shared by every SearchModel. It changes only inside the synchronized
	 * getCounter.
	 */
	private static int COUNTER = 0;

	protected boolean addSearchesToHistory = false;
	/**
	 * previousContext keeps the time context, search term and search type from before the last
	 * change. needToSearch compares it with context.
	 */
	protected SearchContext context = new SearchContext();
	protected SearchContext previousContext = new SearchContext();

	/**
	 * Starts from the configured default and is overwritten by doSearchInternal on each new
	 * search, using the live or normal size.
	 */
	protected int recordsPerPage = DEFAULT_RECORDS_PER_PAGE;
	protected int maxPagingLinks = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"zalmerio.eye.search.numberOfPagesInPageGroup", 15);

	/**
	 * Zero-based page index, the group of pages shown in the pager, and the direction of the last
	 * group move. numberOfPages stays -1 until updatePagingData computes it.
	 */
	protected int currentRecordsPage = 0;
	protected int currentRecordsPageGroup = 0;
	protected boolean pagingNext = true;
	protected int numberOfPages = -1;
	protected long maxRecordsToFetch = -1;
	protected boolean sortFromNewestToOldest = SORT_FROM_NEWEST_TO_OLDEST;
	protected boolean sortNoDateFirst = SORT_NO_DATE_FIRST;

	protected int searchHistoryListMaxSize = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"zalmerio.eye.search.ui.widget.searchHistoryListMaxSize", 100);
	protected int searchHistoryListGroupSize = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"zalmerio.eye.search.ui.widget.searchHistoryListGroupSize",
					10);
	/**
	 * Visible history list lengths for the "timestamp" and "executions" lists. Each starts at one
	 * group and grows by searchHistoryListGroupSize.
	 */
	protected int searchHistoryListTimestampMaxIndex = searchHistoryListGroupSize;
	protected int searchHistoryListExecutionsMaxIndex = searchHistoryListGroupSize;

	/**
	 * The runner of the search in progress and the thread that runs it. Edit, zoom and paging
	 * steps replace both with fresh copies.
	 */
	protected Thread searchRunnerThread;
	protected SearchRunner searchRunner;
	/**
	 * First runner of an edit chain. handleEditSearch copies from it so that each edit starts from
	 * the settings of the original search. createSearchRunner(request) clears it when a new search
	 * begins.
	 */
	protected SearchRunner originalSearchRunner;
	protected Thread liveSearchRunnerThread;

	/**
	 * Raw map from log id to SearchedLbm, and also the monitor that guards it. All the
	 * searched-LBM methods synchronize on this same object.
	 */
	protected HashMap searchedLbms = new HashMap();
	protected Thread searchedLbmsDisposerThread;
	protected SearchedLbmsDisposer searchedLbmsDisposer;

	/**
	 * searchResult holds every record found. searchPlusResult is a narrowed copy built from the
	 * selected sources and is null when no filter applies. getCurrentResult prefers the narrowed
	 * copy.
	 */
	protected SearchResult searchResult;
	protected SearchResult searchPlusResult;

	protected SearchPlusModel searchPlusModel = new SearchPlusModel();
	protected SearchResourcesManager resourceMgr = null;
	/**
	 * Wall-clock time set by createSearchResult. updateResultTimes uses it to stretch an
	 * open-ended range up to the time the search started.
	 */
	protected long searchExecutionTime;
	protected AutoCompleteSearchQueryParser autoCompleteSearchQueryParser = null;

	protected HashMap<Integer, String> searchQueryMarkStyleByType;
	protected JobStatus status = new JobStatus();

	protected SearchUIState previousUIState;
	protected SearchUIState currentUIState;

	protected SearchViewUIDataResponseContent previousDataResponseContent;
	protected SearchViewUIDataResponseContent currentDataResponseContent;

	/**
	 * isZoomModel marks a child made by zoomInGraph. zoomModel is the parent's link to that child,
	 * and parentModel is the child's link back to the parent.
	 */
	protected boolean isZoomModel = false;
	protected SearchModel zoomModel;
	protected SearchModel parentModel;

	protected boolean paused = false;
	/**
	 * Time of the last live data response in milliseconds, or -1 for none. The live watcher
	 * ignores the value while it is -1.
	 */
	protected long lastDataResponseUpdate = -1;

	protected boolean isDrillDownToPreparedResult = false;
	protected SearchResultDataModel preparedInAdvance = null;
	protected String drillDownOwnerId;

	protected SearchModelCustomStatus customStatus = null;
	protected MultiSearchModelDataUpdater multiUpdaters = new MultiSearchModelDataUpdater();

	private String searchId;

	protected SearchConfigWrapper config;

	/**
	 * Only stored by setExternalRunner. No method in this class reads it.
	 */
	protected Future<?> externalRunner;

	/**
	 * Builds a model that does not add searches to the history list.
	 */
	public SearchModel() {
		this(false);
	}

	/**
	 * Reads the default time interval from the search engine configuration into context. It also
	 * loads the mark styles used for query parts.
	 */
	public SearchModel(boolean addSearchesToHistory) {
		init(addSearchesToHistory);
	}


	/**
	 * The builder defaults to adding searches to the history, while the no-argument constructor
	 * defaults to not adding them.
	 */
	public static SearchModelBuilder createBuilder() {
		return new SearchModelBuilder();
	}

	public static class SearchModelBuilder {

		private SearchModelBuilder() {
		}

		boolean addToSearchHistory = true;
		private String searchId = null;

		public SearchModelBuilder addToSearchHistory(boolean addToSearchHistory) {
			this.addToSearchHistory = addToSearchHistory;
			return this;
		}

		public SearchModelBuilder setSearchId(String searchId) {
			this.searchId = searchId;
			return this;
		}

		/**
		 * Builds the model through the history-flag constructor, so init runs, and then sets the
		 * search id, which may be null.
		 */
		public SearchModel build() {
			SearchModel searchModel = new SearchModel(this.addToSearchHistory);
			searchModel.setSearchId(this.searchId);
			return searchModel;
		}
	}


	/**
	 * Builds a zoom child. The runner, threads, searched-LBM map and multiUpdaters are shared with
	 * other by reference, while the view, time and execution contexts and the search-plus model
	 * are cloned. init is not called, so searchQueryMarkStyleByType stays null,
	 * addSearchesToHistory stays false and previousContext starts empty.
	 */
	public SearchModel(SearchModel other) {
		this.searchRunnerThread = other.searchRunnerThread;
		this.searchRunner = other.searchRunner;
		this.searchedLbms = other.searchedLbms;

		this.originalSearchRunner = other.originalSearchRunner;

		this.searchedLbmsDisposerThread = other.searchedLbmsDisposerThread;
		this.searchedLbmsDisposer = other.searchedLbmsDisposer;

		this.context.setSearchViewContext(other.getContext().getViewContext().clone(), false);
		this.context.setTimeContext((SearchTimeContext) other.getContext()
				.getTimeContext().clone());
		this.context.setExecutionContext((SearchExecutionContext) other
				.getContext().getExecutionContext().clone());
		// Passing false twice takes other's own context term. It skips its search-plus query and
		// any zoom child it may have.
		this.context.setSearchTerm(other.getSearchTerm(false, false));
		this.context.setFancySearchTerm(other.getFancySearchTerm());
		this.context.setOriginalSearchTerm(other.getOriginalSearchTerm());
		this.context.setUserContext(other.getUserContext());
		this.context.setRequesterType(other.getRequesterType());

		this.searchPlusModel = (SearchPlusModel) other.getSearchPlusModel()
				.clone();
		this.resourceMgr = other.getResourceMgr();

		this.multiUpdaters = other.multiUpdaters;
	}

	/**
	 * Sets the fixed interval with true as its second argument, which setFixedInterval names
	 * roundMinTimeToZero. Only the two non-copy constructors call init.
	 */
	private void init(boolean addSearchesToHistory) {
		SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager
				.getInstance().getConfiguration();
		context.setFixedInterval(searchEngineConfiguration.getTimeInterval(),
				true);
		this.addSearchesToHistory = addSearchesToHistory;

		this.searchQueryMarkStyleByType = SearchViewHelper
				.getSearchQueryMarkStyleByType();
	}

	/**
	 * Cleanup runs in this order: the zoom child, the LBM disposer and its thread, the live
	 * watcher thread, all searched LBMs, and then the resource manager. The search runner and its
	 * thread are not touched here.
	 */
	@Override
	public void finalize() {
		if (zoomModel != null)
			zoomModel.finalize();
		if (searchedLbmsDisposer != null)
			searchedLbmsDisposer.stop();
		if (searchedLbmsDisposerThread != null)
			searchedLbmsDisposerThread.interrupt();
		if (liveSearchRunnerThread != null)
			liveSearchRunnerThread.interrupt();
		disposeAllSearchedLbms();
		if (resourceMgr != null) {
			resourceMgr.dispose();
		}
	}

	/**
	 * The zoom child is reset and dropped before this model's own state is cleared. Both contexts
	 * and the paging return to their start values, and the current search is stopped with full
	 * disposal of the records model.
	 */
	public void reset() {
		if (zoomModel != null) {
			zoomModel.reset();
			zoomModel = null;
		}
		context.reset();
		previousContext.reset();
		currentRecordsPage = 0;
		currentRecordsPageGroup = 0;
		pagingNext = true;
		numberOfPages = -1;
		stopCurrentSearch(true);
	}

	public void dispose() {
		reset();
	}

	public boolean updateModel(String action, UserContext userContext) {
		return updateModel(action, userContext, null);
	}

	public boolean updateModel(String action, UserContext userContext, String searchId) {
		return updateModel(new SearchModelRequest(action, userContext, searchId));
	}

	/**
	 * Always returns true. A zoom child handles the request entirely on its own. Otherwise a
	 * search runs only when the time range or the search term changed, and a named interval is
	 * first recomputed so that it ends at the present time.
	 */
	public boolean updateModel(SearchModelRequest request) {
		if (zoomModel != null)
			return zoomModel.updateModel(request);
		if (needToSearch()) {
			updateTimeByFixedIntervalIfNeeded();
			doSearch(request);
		}
		return true;
	}

	private boolean needToSearch() {
		if (timeSettingsHaveChanged())
			return true;
		if (searchTermHasChanged())
			return true;
		return false;
	}

	/**
	 * Any difference in start or end time gives true, and so does a change in the number of steps.
	 * For example, a previous range of 10:00 to 11:00 and a current range of 10:15 to 11:00 differ
	 * in start, so the result is true. Only an identical range with the same step count gives
	 * false.
	 */
	private boolean timeSettingsHaveChanged() {
		long startTime = context.getStartTime();
		long endTime = context.getEndTime();
		long previousStartTime = previousContext.getStartTime();
		long previousEndTime = previousContext.getEndTime();
		boolean startTimeChanged = false;
		boolean endTimeChanged = false;
		if (previousStartTime != startTime)
			startTimeChanged = true;
		if (previousEndTime != endTime)
			endTimeChanged = true;
		if (previousStartTime > startTime || previousEndTime < endTime
				|| filterStepHasChanged()) {
			return true;
		} else if (startTimeChanged || endTimeChanged) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the step count of the current range with that of the previous range. Two ranges of
	 * different length usually differ in step count.
	 */
	private boolean filterStepHasChanged() {
		long startTime = context.getStartTime();
		long endTime = context.getEndTime();
		long steps = ReportHelper.getSteps(startTime, endTime);
		long previousStartTime = previousContext.getStartTime();
		long previousEndTime = previousContext.getEndTime();
		long previousSteps = DateUtil.getSteps(previousStartTime,
				previousEndTime);
		return steps != previousSteps;
	}

	/**
	 * A null term and an empty term count as the same here. Previous "error" with current "" gives
	 * true, previous null with current "x" gives true, and previous null with current "" gives
	 * false. Otherwise plain equals decides.
	 */
	private boolean searchTermHasChanged() {
		String searchTerm = context == null ? null : context.getSearchTerm();
		String previousSearchTerm = previousContext != null ? previousContext
				.getSearchTerm() : null;
		if (previousSearchTerm != null) {
			if (searchTerm == null || searchTerm.length() == 0) {
				return true;
			}
			if (!searchTerm.equals(previousSearchTerm)) {
				return true;
			}
		} else if (searchTerm != null && searchTerm.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * For named intervals only, which excludes "allData", "custom" and null, the range is
	 * recomputed. Midnight rounding is kept when the current filter starts at the beginning of a
	 * day. setFixedInterval also saves the old time context into previousContext, resets paging
	 * and clears zoom-in filters.
	 */
	private void updateTimeByFixedIntervalIfNeeded() {
		String fixedInterval = getFixedInterval();
		boolean isFixedInterval = fixedInterval != null
				&& !fixedInterval.equals("allData")
				&& !fixedInterval.equals("custom");
		if (isFixedInterval) {
			boolean roundMinTimeToZero = false;
			DateFilter dateFilter = getTimeFilter();
			if (dateFilter != null) {
				roundMinTimeToZero = DateUtil.isBeginningOfDay(dateFilter
						.getMinDate());
			}
			setFixedInterval(fixedInterval, roundMinTimeToZero);
		}
	}

	/**
	 * Holds the monitor of this model for the whole search setup only when the request asks for a
	 * synchronized search.
	 */
	private void doSearch(SearchModelRequest request) {
		if (request.isSynchronizedSearch()) {
			synchronized (this) {
				doSearchInternal(request);
			}
		} else {
			doSearchInternal(request);
		}
	}

	/**
	 * Handles three kinds of request: pause, resume, and any other action, which starts a new
	 * search. A new search stops the old runner, resets UI state, paging and status, and builds a
	 * new runner. It then updates the search-plus model, adds the term to the history, sets up the
	 * view and starts the runner thread.
	 */
	private void doSearchInternal(SearchModelRequest request) {
		String action = request.getAction();
		boolean isPause = action != null && action.equals(ACTION_PAUSE);
		boolean isResume = action != null && action.equals(ACTION_RESUME);

		// A pause sent while already paused is turned into a resume, so repeating the same action
		// toggles between the two states.
		if (isPause && paused) {
			paused = false;
			isPause = false;
			isResume = true;
		}

		boolean createSearchInResume = false;
		// Any action other than pause or resume, including null, clears paused and stops the old
		// search with full disposal before new state is built.
		if (!isPause && !isResume) {
			paused = false;
			stopCurrentSearch(true);
			resetUIStates();
			resetPaging();
			status = new JobStatus();
		} else if (isResume) {
			// resuming a result that is not a records model starts it over with a fresh result
			SearchUITableDataModel uiTableModel = getCurrentResult().getTableDataModel();
			if(uiTableModel != null && uiTableModel.getDataModel() != null && !(uiTableModel.getDataModel() instanceof SearchResultRecordsModel)) {
				resetUIStates();
				resetPaging();
				status = new JobStatus();
				createSearchInResume = true;
			}

		}
		// Resume and pause reuse the existing runner. A new runner is made only when there is none
		// or when the action starts a new search.
		if (searchRunner == null || (!isPause && !isResume)) {
			//if two requests to search created (under a short time-scale) we need to process only the latest one
			synchronized (this) {
				boolean shouldCreateRunner = false;
				// searchRunner is read and replaced under the lock on this. Two requests that
				// arrive close together are therefore compared one after the other.
				if (searchRunner != null) {
					String currentRunningSearchId = searchRunner.getSearchId();
					String requestSearchId = request.getSearchId();
					try {
						// Ids are compared as numbers. A running search with a null id is always
						// replaced. Otherwise both ids must be non-empty and the request id
						// larger: running "17" with request "20" is replaced, while request "15"
						// or an empty request id returns without starting anything. A non-numeric
						// id throws, is logged, and also returns.
						if (currentRunningSearchId == null || (StringUtil.isNotEmpty(currentRunningSearchId) && StringUtil.isNotEmpty(requestSearchId) && Long.parseLong(
								currentRunningSearchId) < Long.parseLong(requestSearchId))) {
							//new search
							SearchRunner finalSearchRunner = searchRunner;
							searchRunner.stop();
							// If the old runner has not finished, a pool task calls stop again
							// every stopTimeToSleep milliseconds until it finishes or the tries
							// run out. With the defaults of 5000 ms and 24 tries, this lasts about
							// two minutes. The check can be turned off through configuration.
							if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.doSearch.synchronized.enabled", true) && !searchRunner.isFinished()) {
								Configuration.generalCacheThreadPool.submit(() -> {
									int maxNumOfTimesToStop = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
											"zalmerio.eye.search.doSearch.stop.maxNumOfTimes", 24);
									long millisToSleep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.doSearch.stopTimeToSleep", 5000);
									while (!finalSearchRunner.isFinished() && maxNumOfTimesToStop-- > 0) {
										try {
											Thread.sleep(millisToSleep);
											if (!finalSearchRunner.isFinished()) {
												finalSearchRunner.stop();
											}
										} catch (Exception ignored) {
										}
									}
								});
							}
							shouldCreateRunner = true;
						}
					} catch (Exception e) {
						log.error("could not stop a running search with searchId = " + currentRunningSearchId, e);
					}
				} else {
					shouldCreateRunner = true;
				}
				if (!shouldCreateRunner) {
					return;
				}
				searchRunner = createSearchRunner(request);
			}
			// In live mode, a complex query gets an error title and message on its UserSearch and
			// keeps the current page size. Other live searches get the live page size, and
			// non-live searches get the normal one.
			if (isLive()) {
				boolean blockSearch = false;
				UserSearch userSearch = searchRunner.getUserSearch();
				if (userSearch != null) {
					String fixedInterval = getFixedInterval();
					if (fixedInterval != null && fixedInterval.equals("live")) {
						SearchQueryParseResponse searchQueryParseResponse = searchRunner
								.getSearchQueryParseResponse();
						if (searchQueryParseResponse != null
								&& searchQueryParseResponse.isComplexQuery()) {
							blockSearch = true;
							userSearch.setErrorTitle("Cannot run search: ");
							userSearch
									.setErrorMessage("A complex search cannot run in Live mode");
						}
					}
				}
				if (!blockSearch)

					setRecordsPerPage(DEFAULT_LIVE_RECORDS_PER_PAGE);

			} else {
				setRecordsPerPage(DEFAULT_RECORDS_PER_PAGE);
			}
		}
		if (isPause) {
			pauseCurrentSearch();
		} else {
			// For a query the runner marks as an error, the search-plus model keeps the raw term
			// with no complex query, and no runner thread is started on this path.
			if (searchRunner.isErrorQuery()) {
				String searchTerm = getSearchTerm(false);
				searchPlusModel.setSearchQuery(searchTerm);
				searchPlusModel.setComplexSearchQuery(null);
			} else {
				// Any earlier filtered result is dropped, so getCurrentResult shows the full
				// result of the new search.
				searchPlusResult = null;
				// These actions define a new search scope, so the filter selections from the
				// previous search are thrown away with a fresh SearchPlusModel.
				if (action != null && action.length() > 0 && !isPause
						&& !isResume
						&& (action.equals(ACTION_SEARCH)
						|| action.equals(ACTION_CHANGE_FIXED_INTERVAL)
						|| action.equals(ACTION_CHANGE_CALENDAR)
						|| action.equals(ACTION_PREVIOUS_GRAPH_TIME) || action
						.equals(ACTION_NEXT_GRAPH_TIME))) {
					searchPlusModel = new SearchPlusModel();
				}
				String searchTerm = getSearchTerm(false);
				boolean isSearchAction = action != null
						&& action.equals(ACTION_SEARCH);
				boolean isSearchPlusModelEmpty = searchPlusModel
						.getSearchQuery() == null
						|| searchPlusModel.getSearchQuery().length() == 0;
				// A null term never counts as changed. The parsed complex query is stored again
				// only when this is an explicit search, the model's query is empty, or the term
				// differs from it.
				boolean isSearchPlusModelChanged = searchTerm == null ? false
						: !searchTerm.equals(searchPlusModel.getSearchQuery());

				if (isSearchAction || isSearchPlusModelEmpty
						|| isSearchPlusModelChanged) {
					searchPlusModel.setSearchQuery(searchTerm);
					SearchQueryParseResponse response = searchRunner
							.getSearchQueryParseResponse();
					if (response == null) {
						searchPlusModel.setComplexSearchQuery(null);
					} else {
						searchPlusModel.setComplexSearchQuery(response.getComplexQuery());
					}

					searchPlusModel.setUserContext(request.getUserContext());
				}
				// The term is added to the history only on an explicit search action with a
				// non-empty term, and only when isAddSearchesToHistory is true.
				if (searchTerm != null && searchTerm.length() > 0
						&& isAddSearchesToHistory() && isSearchAction) {
					SearchHistoryManager.getInstance().addSearchTerm(
							request.getUserContext(), searchTerm);
				}
				// The arguments let the search-plus query, sources included, replace the plain
				// term, and let a zoom child supply it.
				SearchRunnerQuery runnerQuery = createRunnerQuery(true, false,
						true);
				// createRunnerQuery returns null only when building the SearchRunnerQuery itself
				// throws. In that case no runner thread starts.
				if (runnerQuery != null) {
					SearchModelApplier searchModelApplier = buildSearchModelApplier(
							runnerQuery);
					// The view context and layout are set up before the runner thread starts, so
					// the appliers have configured the model before any data arrives.
					updateSearchViewContext(
							searchRunner.getSearchQueryParseResponse(),
							searchModelApplier);
					searchRunner.setDoRunOverTime(request.isDoRunOverTime());
					searchRunner.setDoRunLogsResults(
							request.isDoRunLogsResults());
					searchRunner.setDoEditSearch(false);
					// A plain resume keeps the existing result so that records keep adding to it.
					// A resume that replaced a non-records model, and every new search, gets a new
					// empty result.
					if (!isResume || createSearchInResume) {
						createSearchResult();
					}
					searchRunner.setQuery(runnerQuery);
					// The running flags are set before the thread starts, so status polling
					// reports the parts as running from the first moment.
					if (searchRunner.isDoRunOverTime()) {
						searchRunner.setOverTimeRunning(true);
					}
					if (searchRunner.isDoRunLogsResults()) {
						searchRunner.setLogsResultsRunning(true);
					}
					searchRunnerThread = new Thread(searchRunner);

					searchRunnerThread.start();

					if (isLive()) {
						initLiveSearchRunnerThread();
					}
				}
			}

		}
	}


	/**
	 * Double-checked creation under the lock on this keeps at most one live watcher per model. The
	 * watcher clears the field itself when it exits, so a later live search can start a new one.
	 */
	protected void initLiveSearchRunnerThread() {
		if (liveSearchRunnerThread == null) {
			synchronized (this) {
				if (liveSearchRunnerThread == null) {
					liveSearchRunnerThread = new Thread() {
						@Override
						public void run() {
							long prevLastDataResponseUpdate = -1;
							// One pass runs every LIVE_SEARCH_CHECK_INTERVAL milliseconds. For
							// example, with the last update at t=0 and the search not paused, the
							// check at t=31000 sees an age of 31000, which is above 30000, and
							// stops the search. Later passes that see the same timestamp do not
							// stop it again, because prevLastDataResponseUpdate now equals it.
							while (true) {
								if (isLive()
										&& getLastDataResponseUpdate() != -1) {
									long curr = System.currentTimeMillis();
									long currLastDataResponseUpdate = getLastDataResponseUpdate();
									long maxUpdateAge=isPaused()?MAX_PAUSED_LIVE_SEARCH_UPDATE_AGE:MAX_LIVE_SEARCH_UPDATE_AGE;
									if (curr
											- currLastDataResponseUpdate > maxUpdateAge
											&& prevLastDataResponseUpdate < currLastDataResponseUpdate) {
										stopCurrentSearch(true);
										prevLastDataResponseUpdate = currLastDataResponseUpdate;
									}
								} else if (!isLive()) {
									setLastDataResponseUpdate(-1);
									synchronized (SearchModel.this) {
										if (!isLive()) {
											if (liveSearchRunnerThread == this) {
												liveSearchRunnerThread = null;
											}
											return;
										}
									}
								}
								try {
									Thread.sleep(LIVE_SEARCH_CHECK_INTERVAL);
								} catch (InterruptedException e) {
									synchronized (SearchModel.this) {
										if (liveSearchRunnerThread == this) {
											liveSearchRunnerThread = null;
										}
									}
									return;
								}
							}
						}
					};
					liveSearchRunnerThread.start();
				}
			}
		}
	}

	/**
	 * Always returns a non-null applier. A query the runner marks as an error always gets the
	 * default applier. Otherwise the Trix applier is used only when the search-plus complex query
	 * reports isTrix and WORK_WITH_LAYOUT is on.
	 */
	private SearchModelApplier buildSearchModelApplier(SearchRunnerQuery runnerQuery) {
		SearchModelApplier searchModelApplier = null;
		if (searchRunner != null && searchRunner
				.isErrorQuery()) {
			searchModelApplier = new SearchModelDefaultApplier();
		} else {
			ComplexSearchQuery complexSearchQuery = this.searchPlusModel.getComplexSearchQuery();
			if (complexSearchQuery != null && complexSearchQuery.isTrix() && WORK_WITH_LAYOUT ) {
				searchModelApplier = new SearchModelTrixApplier();
			} else {
				searchModelApplier = new SearchModelDefaultApplier();
			}
		}
		searchModelApplier.setSearchModel(this);
		searchModelApplier.setRunnerQuery(runnerQuery);
		return searchModelApplier;
	}

	/**
	 * All display flags are cleared first. When configuration and a parsed complex query are
	 * present, a view is then created: "ComplexFunction" for complex non-transaction queries and
	 * "SimpleSearch" for the rest. The color marking of the previous view is kept. The applier
	 * then applies the layout, the updaters and the execution context, in that order.
	 */
	private void updateSearchViewContext(
			SearchQueryParseResponse parseResponse, SearchModelApplier searchModelApplier) {
		resetSearchViewContext();
		SearchEngineConfiguration searchEngineConiguration = SearchEngineManager
				.getInstance().getConfiguration();
		SearchViewsConfiguration viewsConfiguration = searchEngineConiguration == null ? null : searchEngineConiguration.getViewsConfiguration();
		SearchViewContext currViewContext = context.getViewContext();
		SearchColorMarking colorMarking = currViewContext != null ? currViewContext.getColorMarking() : null;
		// The view made here stays in use only when neither configured branch below replaces it.
		SearchViewContext viewContext = context.createSearchViewContext();
		ComplexSearchQuery complexQuery = parseResponse == null ? null : parseResponse
				.getComplexQuery();
		if (complexQuery != null) {
			if (viewsConfiguration != null) {
				if (complexQuery.isComplexQuery() && !complexQuery.isTransaction()) {
					SearchContextConfigurationRequest request = new SearchContextConfigurationRequest(true, "ComplexFunction");
					request.setComplexQuery(complexQuery);
					viewContext = viewsConfiguration.createSearchView(request);
					viewContext.setColorMarking(colorMarking);
					context.setSearchViewContext(viewContext);
				} else {
					viewContext = viewsConfiguration.createSearchView(new SearchContextConfigurationRequest(true, "SimpleSearch"));
					viewContext.setColorMarking(colorMarking);
					context.setSearchViewContext(viewContext);
					// Live simple searches turn off every chart and summary flag again after the
					// configured view is set. The line chart flag is left as the view set it.
					if(isLive()){
						setDisplayBar(false);
						setDisplayPie(false);
						setDisplayMap(false);
						setDisplaySummary(false);
						setDisplaySummaryLine(false);
						setDisplaySummaryBar(false);
						setDisplaySplit(false);
						setDisplaySplitLine(false);
						setDisplaySplitBar(false);
						setDisplayStack(false);
						setDisplayOptionsGroups(false);
					}
				}
			}
		}

		searchModelApplier.applyLayout();
		searchModelApplier.applyUpdaters();
		searchModelApplier.applyExecutionContext();
	}

	/**
	 * Uses the public setters, so a zoom child's flags are cleared along with this model's own
	 * flags.
	 */
	private void resetSearchViewContext() {
		setDisplayLine(false);
		setDisplayBar(false);
		setDisplayPie(false);
		setDisplayMap(false);
		setDisplaySummary(false);
		setDisplaySummaryLine(false);
		setDisplaySummaryBar(false);
		setDisplaySplit(false);
		setDisplaySplitLine(false);
		setDisplaySplitBar(false);
		setDisplayStack(false);
		setDisplayOptionsGroups(false);
	}

	/**
	 * Stops the runner and interrupts its thread, first in the zoom child and then here. With
	 * fullDispose, the records model of the full result also releases its data. A false value, as
	 * used by updateCurrentResult, keeps that data for reuse.
	 */
	public void stopCurrentSearch(boolean fullDispose) {
		if (zoomModel != null) {
			zoomModel.stopCurrentSearch(fullDispose);
		}
		if (searchRunner != null) {
			searchRunner.stop();
		}
		if (searchRunnerThread != null) {
			searchRunnerThread.interrupt();
		}
		if (fullDispose && searchResult != null) {
			SearchUITableDataModel uiTableModel = searchResult.getTableDataModel();
			SearchResultDataModel resultModel = uiTableModel == null ? null : uiTableModel.getDataModel();
			if(resultModel instanceof SearchResultRecordsModel){
				((SearchResultRecordsModel)resultModel).fulldispose();
			}
		}
	}

	/**
	 * Sets the flag even when no runner exists, so the next pause request is read as a resume.
	 */
	public void pauseCurrentSearch() {
		if (searchRunner != null) {
			searchRunner.pause();
		}
		this.paused = true;
	}

	/**
	 * Builds an empty result with three root elements, "Log", "MetaData" and "Host", all with the
	 * same steps and range. The slot arrays are computed once on the Log root and shared by the
	 * other two roots, so every root charts the same time slots. The execution time recorded here
	 * bounds later range stretching in updateResultTimes.
	 */
	private void createSearchResult() {
		searchResult = new SearchResult();
		searchExecutionTime = System.currentTimeMillis();
		SearchResultElement rootNodeResultElementLogs = new SearchResultElement();
		rootNodeResultElementLogs.setId("Log");
		rootNodeResultElementLogs.setName("Logs");
		rootNodeResultElementLogs.setType("Log");
		rootNodeResultElementLogs.setSteps(context.getUISteps());
		rootNodeResultElementLogs.setStartTime(context.getStartTime());
		rootNodeResultElementLogs.setEndTime(context.getEndTime());
		rootNodeResultElementLogs.updateStartTimesBySlots();
		searchResult.setRootNodeResultElement(rootNodeResultElementLogs);

		SearchResultElement rootNodeResultElementApplications = new SearchResultElement();
		rootNodeResultElementApplications.setId("MetaData");
		rootNodeResultElementApplications.setName("AppTags");
		rootNodeResultElementApplications.setType("MetaData");
		rootNodeResultElementApplications.setSteps(context.getUISteps());
		rootNodeResultElementApplications.setStartTime(context.getStartTime());
		rootNodeResultElementApplications.setEndTime(context.getEndTime());
		rootNodeResultElementApplications
				.setStartTimesBySlots(rootNodeResultElementLogs
						.getStartTimesBySlots());
		rootNodeResultElementApplications
				.setStepsBySlots(rootNodeResultElementLogs.getStepsBySlots());
		searchResult
				.setRootNodeResultElement(rootNodeResultElementApplications);

		SearchResultElement rootNodeResultElementServers = new SearchResultElement();
		rootNodeResultElementServers.setId("Host");
		rootNodeResultElementServers.setName("Servers");
		rootNodeResultElementServers.setType("Host");
		rootNodeResultElementServers.setSteps(context.getUISteps());
		rootNodeResultElementServers.setStartTime(context.getStartTime());
		rootNodeResultElementServers.setEndTime(context.getEndTime());
		rootNodeResultElementServers
				.setStartTimesBySlots(rootNodeResultElementLogs
						.getStartTimesBySlots());
		rootNodeResultElementServers.setStepsBySlots(rootNodeResultElementLogs
				.getStepsBySlots());
		searchResult.setRootNodeResultElement(rootNodeResultElementServers);

		searchResult.setStartTime(context.getStartTime());
		searchResult.setEndTime(context.getEndTime());
		searchResult.setDataSteps(context.getDataSteps());
		searchResult.setUISteps(context.getUISteps());
		// Computes the first page of records with the current paging state. For a new search, that
		// state has just been reset to page 0.
		searchResult.updateCurrentPageRecords(recordsPerPage, maxPagingLinks,
				currentRecordsPage, currentRecordsPageGroup, pagingNext,
				isEventsCollapsed());
		searchResult.setProcessKnowledge(PROCESS_KNOWLEDGE);
		searchResult.setLive(isLive());
	}

	/**
	 * Rebuilds the filtered result. With no selected source, the filter is dropped and paging
	 * follows the full Log count. Otherwise the three roots are copied by identity and time range
	 * only, and then per-log data is copied for each filtered log id. An empty filter set also
	 * drops the filtered result.
	 */
	private void updateSearchPlusResult() {
		if (searchPlusModel.getNumberOfSelectedSources() == 0) {
			resetPaging();
			if (searchResult != null
					&& searchResult.getRootNodeResultElement("Log") != null)
				updatePagingData(searchResult
						.getRootNodeResultElement("Log").getSearchTermFrequency());
			searchPlusResult = null;
		} else {
			// Needs a searchResult that holds all three roots. The Host and MetaData roots are
			// read without a null check.
			SearchResult tmpSearchPlusResult = new SearchResult();
			SearchResultElement tmpRootNodeResultElementLogs = searchResult
					.getRootNodeResultElement("Log");
			SearchResultElement rootNodeResultElementLogs = new SearchResultElement();
			rootNodeResultElementLogs.setId(tmpRootNodeResultElementLogs
					.getId());
			rootNodeResultElementLogs.setName(tmpRootNodeResultElementLogs
					.getName());
			rootNodeResultElementLogs.setType(tmpRootNodeResultElementLogs
					.getType());
			rootNodeResultElementLogs.setSteps(tmpRootNodeResultElementLogs
					.getSteps());
			rootNodeResultElementLogs
					.setStartTime(tmpRootNodeResultElementLogs
							.getStartTime());
			rootNodeResultElementLogs.setEndTime(tmpRootNodeResultElementLogs
					.getEndTime());
			rootNodeResultElementLogs.updateStartTimesBySlots();
			tmpSearchPlusResult.setRootNodeResultElement(rootNodeResultElementLogs);

			SearchResultElement tmpRootNodeResultElementApplications = searchResult
					.getRootNodeResultElement("MetaData");
			SearchResultElement rootNodeResultElementApplications = new SearchResultElement();
			rootNodeResultElementApplications
					.setId(tmpRootNodeResultElementApplications.getId());
			rootNodeResultElementApplications
					.setName(tmpRootNodeResultElementApplications.getName());
			rootNodeResultElementApplications
					.setType(tmpRootNodeResultElementApplications.getType());
			rootNodeResultElementApplications
					.setSteps(tmpRootNodeResultElementApplications.getSteps());
			rootNodeResultElementApplications
					.setStartTime(tmpRootNodeResultElementApplications
							.getStartTime());
			rootNodeResultElementApplications
					.setEndTime(tmpRootNodeResultElementApplications
							.getEndTime());
			rootNodeResultElementApplications.setStartTimesBySlots(rootNodeResultElementLogs.getStartTimesBySlots());
			rootNodeResultElementApplications.setStepsBySlots(rootNodeResultElementLogs.getStepsBySlots());
			tmpSearchPlusResult
					.setRootNodeResultElement(rootNodeResultElementApplications);

			SearchResultElement tmpRootNodeResultElementServers = searchResult
					.getRootNodeResultElement("Host");
			SearchResultElement rootNodeResultElementServers = new SearchResultElement();
			rootNodeResultElementServers.setId(tmpRootNodeResultElementServers
					.getId());
			rootNodeResultElementServers
					.setName(tmpRootNodeResultElementServers.getName());
			rootNodeResultElementServers
					.setType(tmpRootNodeResultElementServers.getType());
			rootNodeResultElementServers
					.setSteps(tmpRootNodeResultElementServers.getSteps());
			rootNodeResultElementServers
					.setStartTime(tmpRootNodeResultElementServers
							.getStartTime());
			rootNodeResultElementServers
					.setEndTime(tmpRootNodeResultElementServers
							.getEndTime());
			rootNodeResultElementServers.setStartTimesBySlots(rootNodeResultElementLogs.getStartTimesBySlots());
			rootNodeResultElementServers.setStepsBySlots(rootNodeResultElementLogs.getStepsBySlots());
			tmpSearchPlusResult
					.setRootNodeResultElement(rootNodeResultElementServers);

			tmpSearchPlusResult.setStartTime(searchResult.getStartTime());
			tmpSearchPlusResult.setEndTime(searchResult.getEndTime());
			tmpSearchPlusResult.setDataSteps(searchResult.getDataSteps());
			tmpSearchPlusResult.setUISteps(searchResult.getUISteps());

			// Paging goes back to the first page before the filtered page records are computed.
			resetPaging();
			tmpSearchPlusResult.updateCurrentPageRecords(recordsPerPage,
					maxPagingLinks, currentRecordsPage, currentRecordsPageGroup,
					pagingNext, isEventsCollapsed());
			tmpSearchPlusResult.setProcessKnowledge(searchResult
					.isProcessKnowledge());

			HashSet<String> filteredLogIds = searchPlusModel
					.getFilteredLogIds();
			if (filteredLogIds != null && filteredLogIds.size() > 0 && tmpRootNodeResultElementLogs != null) {
				tmpSearchPlusResult.setFilteredLogIds(filteredLogIds);

				// Locks the same object that updateLogResult locks, so runner updates cannot
				// change searchResult while it is being copied.
				synchronized (searchResult) {
					HealthViewResult tmpHealthViewResultLogs = searchResult
							.getHealthViewResult("Log");
					Iterator iterator = filteredLogIds.iterator();
					while (iterator.hasNext()) {
						String logId = (String) iterator.next();
						SearchResultLogInfo logInfo = searchResult
								.getSearchResultLogInfo(logId);
						SearchResultElement resultElementLog = tmpRootNodeResultElementLogs
								.getResultElementById(logId);
						// Log info is copied only for logs that appear both in the result and
						// under the Log root.
						if (logInfo != null && resultElementLog != null) {
							tmpSearchPlusResult.updateSearchResultLogInfo(
									logInfo, resultElementLog);
						}

						if (tmpHealthViewResultLogs != null) {
							HealthViewResultElement logResultElement = tmpHealthViewResultLogs
									.getResultElementById(logId);
							if (logResultElement != null) {
								ComputationResults logComputationResults = logResultElement
										.getComputationResults();
								if (logComputationResults != null) {
									tmpSearchPlusResult
											.addLogComputationResults(logId,
													logComputationResults);
								}
							}
						}

						// This block runs once for each filtered log id. Each pass replaces the
						// table and over-time models set by the previous pass.
						if (searchResult.getTableDataModel() != null) {
							SearchUITableDataModel uiTableModel = new SearchUITableDataModel();
							SearchUIInformation searchInformation = new SearchUIInformation();
							searchInformation.setMaxPagingLinks(getMaxPagingLinks());
							searchInformation.setMaxRecordsToFetch(getMaxRecordsToFetch());
							searchInformation.setNumberOfPages(getNumberOfPages());
							searchInformation.setRecordsPerPage(getRecordsPerPage());
							searchInformation
									.setSortFromNewestToOldest(this.sortFromNewestToOldest);
							SearchResultDataModel resultModel = searchResult
									.getTableDataModel().getDataModel();
							// Records models are narrowed to the filtered sources and refreshed.
							// Other model types are placed in the new UI table model as they are,
							// shared with the full result.
							if (resultModel instanceof SearchResultRecordsModel) {
								resultModel = ((SearchResultRecordsModel) resultModel)
										.createModelBySources(getFilteredLogIds());
								resultModel.updateViewData();
							}
							uiTableModel.setDataModel(resultModel);

							uiTableModel.setUiInformation(searchInformation);
							uiTableModel.init();
							tmpSearchPlusResult.setTableDataModel(uiTableModel);

							SearchUIOverTimeDataModel overtimeModel = searchResult.getOvertimeDataModel();
							if(overtimeModel != null){
								SearchUIOverTimeDataModel uiOvertimeModel = new SearchUIOverTimeDataModel();
								uiOvertimeModel.setDataModel(overtimeModel.getDataModel());
								uiOvertimeModel.init();
								tmpSearchPlusResult.setOvertimeDataModel(uiOvertimeModel);
							}
						}
						// Page count follows the matched-record count of the filtered Log root.
						if(tmpSearchPlusResult.getRootNodeResultElement("Log")!=null)
							updatePagingData(tmpSearchPlusResult.getRootNodeResultElement("Log").getSearchTermFrequency());
					}
					searchPlusResult = tmpSearchPlusResult;
				}
			} else {
				searchPlusResult = null;
			}
		}
	}

	private void createResourceManager() {
		resourceMgr = new SearchResourcesManager();
		resourceMgr.init();
	}

	/**
	 * Builds a runner for a new search. An edit-search action reads the term from the search-plus
	 * model, and other actions read the plain context term. The resource manager is created lazily
	 * on first use. The edit chain is cleared here, so the first edit after this search saves the
	 * new runner as the original.
	 */
	private SearchRunner createSearchRunner(SearchModelRequest request) {
		originalSearchRunner = null;
		if (resourceMgr == null) {
			createResourceManager();
		}
		SearchRunner searchRunner = new SearchRunner(this);
		UserSearch userSearch = new UserSearch();
		boolean useSearchPlusModel = false;
		String action = request.getAction();
		if (action != null && action.equals(ACTION_EDIT_SEARCH)) {
			useSearchPlusModel = true;
		}
		userSearch.setSearchString(getSearchTerm(useSearchPlusModel,
				useSearchPlusModel, true));
		if (context.getTimeFilter() != null) {
			// A clone is used so the context filter is not changed. One millisecond is taken off
			// the end, so a filter ending at 12:00:00.000 searches up to 11:59:59.999 and leaves
			// out the exact end time.
			DateFilter df = (DateFilter) context.getTimeFilter().clone();
			long newMaxDate = df.getMaxDate().getTime();
			newMaxDate--;
			df.setMaxDate(new Date(newMaxDate), false);
			SearchTerm dateFilterSearchTerm = df.getFilterEntriesAsSearchTerm();
			if (dateFilterSearchTerm != null) {
				userSearch.setDateSearch(dateFilterSearchTerm);
			}
		}
		userSearch.setUserContext(request.getUserContext());
		userSearch.setOnlyIndexed(true);
		userSearch.setFindAllWords(false);
		userSearch.setMatchWholeWordsOnly(true);
		userSearch.setQuickGroupByLogs(false);
		userSearch.setSearchMode(1);
		userSearch.setUseQueryFilterParser(true);
		// Whether to stop at the maximum result count comes from the request. The sources are
		// synced into the queries after the search string is set.
		userSearch.setReturnOnMaxResults(request.getReturnOnMaxResults());
		userSearch.updateSourcesToQueries();
		searchRunner.setUserSearch(userSearch);
		searchRunner.setResourceMgr(getResourceMgr());
		searchRunner.setSearchId(request.getSearchId());

		if (SEARCH_CPU_LIMIT != -1.0d) {
			searchRunner.setCpuLimit(SEARCH_CPU_LIMIT);
		}
		searchRunner.setRequesterType(getRequesterType());
		return searchRunner;
	}

	/**
	 * Copies another runner's settings into a new runner that belongs to this model. The query,
	 * resource manager, user search and complex executer are shared by reference. The search id is
	 * not among the copied fields.
	 */
	private SearchRunner createSearchRunner(SearchRunner other) {
		SearchRunner searchRunner = new SearchRunner(this);
		searchRunner.setCpuLimit(other.cpuLimit);
		searchRunner.setDoEditSearch(other.doEditSearch);
		searchRunner.setDoRunLogsResults(other.doRunLogsResults);
		searchRunner.setDoRunOverTime(other.doRunOverTime);
		searchRunner.setQuery(other.query);
		searchRunner.setRequesterType(other.requesterType);
		searchRunner.setResourceMgr(other.resourceMgr);
		searchRunner.setUserSearch(other.userSearch);
		searchRunner.complexExecuter = other.complexExecuter;
		return searchRunner;
	}

	/**
	 * Exceptions are logged rather than thrown, so a query may come back with only some of its
	 * fields set.
	 */
	private SearchRunnerQuery createRunnerQuery(boolean useSearchPlusModel,
			boolean useSearchPlusModelNoSources,
			boolean useZoomModel) {
		SearchRunnerQuery runnerQuery = null;
		try {
			runnerQuery = new SearchRunnerQuery();
			String searchTerm = getSearchTerm(useSearchPlusModel,
					useSearchPlusModelNoSources, useZoomModel);
			runnerQuery.setSearchTerm(searchTerm);

			runnerQuery.setTimeFilter(context.getTimeFilter());
			runnerQuery.setValidateCacheTimes(context.isValidateCacheTimes());
		} catch (Exception e) {
			log.error("Failed to get index logs", e);
		}
		return runnerQuery;
	}

	/**
	 * 0 when there is no runner. The zoom child's runner wins while zoomed.
	 */
	public int getRunningMode() {
		if (zoomModel != null) {
			return zoomModel.getRunningMode();
		}
		if (searchRunner != null) {
			return searchRunner.getRunningMode();
		}
		return 0;
	}

	public boolean isOverTimeRunning() {
		if (zoomModel != null) {
			return zoomModel.isOverTimeRunning();
		}
		if (searchRunner != null) {
			return searchRunner.isOverTimeRunning();
		}
		return false;
	}

	public boolean isLogsResultsRunning() {
		if (zoomModel != null) {
			return zoomModel.isLogsResultsRunning();
		}
		if (searchRunner != null) {
			return searchRunner.isLogsResultsRunning();
		}
		return false;
	}

	public SearchResult getCurrentResult() {
		return getCurrentResult(true);
	}

	/**
	 * The zoom child's result wins when useZoomResult is true. Otherwise the filtered result wins
	 * over the full one.
	 */
	public SearchResult getCurrentResult(boolean useZoomResult) {
		if (zoomModel != null && useZoomResult) {
			return zoomModel.getCurrentResult();
		}
		if (searchPlusResult != null) {
			return searchPlusResult;
		}
		return searchResult;
	}

	public SearchResult getSearchResult() {
		return getSearchResult(true);
	}

	/**
	 * Unlike getCurrentResult, this ignores the filtered result.
	 */
	public SearchResult getSearchResult(boolean useZoomResult) {
		if (zoomModel != null && useZoomResult) {
			return zoomModel.getSearchResult();
		}
		return searchResult;
	}

	public SearchPlusModel getSearchPlusModel() {
		return getSearchPlusModel(true);
	}

	public SearchPlusModel getSearchPlusModel(boolean useZoomModel) {
		if (zoomModel != null && useZoomModel) {
			return zoomModel.getSearchPlusModel();
		}
		return searchPlusModel;
	}

	/**
	 * Replaces either the child's model or this model's own, never both.
	 */
	public void setSearchPlusModel(SearchPlusModel searchPlusModel) {
		if (zoomModel != null) {
			zoomModel.setSearchPlusModel(searchPlusModel);
		} else {
			this.searchPlusModel = searchPlusModel;
		}
	}

	/**
	 * While zoomed, this and the similar selection methods below change both the child's
	 * search-plus model and this model's own, so the parent keeps the same selections after
	 * zoom-out.
	 */
	public void updateSelectedSource(int sourceType, String type, String id) {
		if (zoomModel != null) {
			zoomModel.updateSelectedSource(sourceType, type, id);
		}
		searchPlusModel.updateSelectedSource(sourceType, type, id);
	}

	/**
	 * Reads that return a value take only the zoom child's answer while zoomed.
	 */
	public int getNumberOfSelectedSources() {
		if (zoomModel != null) {
			return zoomModel.getNumberOfSelectedSources();
		}
		return searchPlusModel.getNumberOfSelectedSources();
	}

	public void addSelectedColumnModel(String columnType, String columnName,
			String functionId) {
		if (zoomModel != null) {
			zoomModel.addSelectedColumnModel(columnType, columnName, functionId);
		}
		searchPlusModel.addSelectedColumnModel(columnType, columnName,
				functionId);
	}

	public void removeSelectedColumnModel(String columnType, String columnName,
			String functionId) {
		if (zoomModel != null) {
			zoomModel.removeSelectedColumnModel(columnType, columnName,
					functionId);
		}
		searchPlusModel.removeSelectedColumnModel(columnType, columnName,
				functionId);
	}

	public void addSelectedAnalyticsModel(String key, int queryType) {
		if (zoomModel != null) {
			zoomModel.addSelectedAnalyticsModel(key, queryType);
		}
		searchPlusModel.addSelectedAnalyticsModel(key, queryType);
	}

	public void removeSelectedAnalyticsModel(String key, int queryType) {
		if (zoomModel != null) {
			zoomModel.removeSelectedAnalyticsModel(key, queryType);
		}
		searchPlusModel.removeSelectedAnalyticsModel(key, queryType);
	}

	public void addSelectedQueryModel(SearchPlusQueryModelRequest request) {
		if (zoomModel != null) {
			zoomModel.addSelectedQueryModel(request);
		}
		searchPlusModel.addSelectedQueryModel(request);
	}

	public void removeSelectedQueryModel(String sourceType, String key,
			int queryType) {
		if (zoomModel != null) {
			zoomModel.removeSelectedQueryModel(sourceType, key, queryType);
		}
		searchPlusModel.removeSelectedQueryModel(sourceType, key, queryType);
	}

	public int getNumberOfSelectedFilters(boolean includeSourceModels) {
		if (zoomModel != null) {
			return zoomModel.getNumberOfSelectedFilters(includeSourceModels);
		}
		return searchPlusModel
				.getNumberOfSelectedModels(includeSourceModels);
	}

	public void clearAllFilters() {
		removeAllFilters();
	}

	public void removeAllFilters() {
		if (zoomModel != null) {
			zoomModel.removeAllFilters();
		}
		searchPlusModel.removeAllFilters();
	}

	public HashSet<String> getFilteredLogIds() {
		if (zoomModel != null) {
			return zoomModel.getFilteredLogIds();
		}
		return searchPlusModel.getFilteredLogIds();
	}

	public boolean isUpdatingSourcesModels() {
		if (zoomModel != null) {
			return zoomModel.isUpdatingSourcesModels();
		}
		return searchPlusModel.isUpdatingSourcesModels();
	}

	public boolean isUpdatingColumnModels() {
		if (zoomModel != null) {
			return zoomModel.isUpdatingColumnModels();
		}
		return searchPlusModel.isUpdatingColumnModels();
	}

	public boolean isUpdatingAnalyticsModels() {
		if (zoomModel != null) {
			return zoomModel.isUpdatingAnalyticsModels();
		}
		return searchPlusModel.isUpdatingAnalyticsModels();
	}

	public void increaseNumberOfActiveFiltersToDisplay() {
		if (zoomModel != null) {
			zoomModel.increaseNumberOfActiveFiltersToDisplay();
		}
		searchPlusModel.increaseNumberOfActiveFiltersToDisplay();
	}

	public void increaseNumberOfAnalyticsModelsToDisplay() {
		if (zoomModel != null) {
			zoomModel.increaseNumberOfAnalyticsModelsToDisplay();
		}
		searchPlusModel.increaseNumberOfAnalyticsModelsToDisplay();
	}

	public void increaseNumberOfColumnModelsToDisplay() {
		if (zoomModel != null) {
			zoomModel.increaseNumberOfColumnModelsToDisplay();
		}
		searchPlusModel.increaseNumberOfColumnModelsToDisplay();
	}

	/**
	 * getSearchResult already resolves to the zoom child's result while zoomed. The parent's own
	 * result therefore gets the time only when no child exists.
	 */
	public void updateSearchTime(float searchTime) {
		if (zoomModel != null) {
			zoomModel.updateSearchTime(searchTime);
		}
		getSearchResult().setSearchTime(searchTime);
	}

	/**
	 * With no time filter, a range ending before the search began is stretched. End becomes the
	 * step slot of the execution time plus one step, and endTimeByStep moves from the start slot
	 * in whole steps until it reaches that end. For example, steps of 60000 and an end 425000 ms
	 * after the start slot give 8 steps, an end of slot+480000. Start is replaced only when the
	 * step size changes.
	 */
	public void updateResultTimes(long startTime, long endTime, long steps) {
		if (zoomModel != null) {
			zoomModel.updateResultTimes(startTime, endTime, steps);
		} else {
			// without a time filter, extend the result range up to the search execution time
			if (context.getTimeFilter() == null) {
				if (endTime < searchExecutionTime) {
					endTime = DateUtil.getStartTimeByStep(searchExecutionTime, steps) + steps;
					long startTimeByStep = DateUtil.getStartTimeByStep(startTime, steps);
					long endTimeByStep = startTimeByStep + steps;
					while (endTimeByStep < endTime) {
						endTimeByStep = endTimeByStep + steps;
					}
					// A new step size is computed for the stretched range. If it differs, the walk
					// is repeated with it and both start and end are replaced with the
					// slot-aligned values.
					long newSteps = DateUtil.getSteps(startTimeByStep, endTimeByStep, -1, -1,
							30);
					if (steps != newSteps) {
						steps = newSteps;
						startTimeByStep = DateUtil.getStartTimeByStep(
								startTimeByStep, steps);
						endTimeByStep = startTimeByStep + steps;
						while (endTimeByStep < endTime) {
							endTimeByStep = endTimeByStep + steps;
						}
						startTime = startTimeByStep;
						endTime = endTimeByStep;
					}
				}
			}
			// Both the full and the filtered result receive the same range and step size.
			getSearchResult().updateResultTimes(startTime, endTime, steps);
			if (searchPlusResult != null) {
				searchPlusResult.updateResultTimes(startTime, endTime, steps);
			}
		}

	}

	/**
	 * A log counts as visible unless a non-empty filter set leaves it out. The full result always
	 * merges the data, and the filtered result only for visible logs. Page records are recomputed
	 * after each merge, under the searchResult lock that updateSearchPlusResult also holds.
	 */
	public void updateLogResult(LogSearchResult logSearchResult,
			String searchString) {
		boolean isVisible = true;
		HashSet<String> filteredLogIds = searchPlusModel
				.getFilteredLogIds();
		if (filteredLogIds != null && filteredLogIds.size() > 0
				&& !filteredLogIds.contains(logSearchResult.getLogId())) {
			isVisible = false;
		}
		if (zoomModel != null) {
			zoomModel.updateLogResult(logSearchResult, searchString);
		} else {
			synchronized (searchResult) {
				getSearchResult().updateLogSearchResult(logSearchResult,
						searchString);
				getSearchResult().updateCurrentPageRecords(recordsPerPage,
						maxPagingLinks, currentRecordsPage,
						currentRecordsPageGroup, pagingNext, isEventsCollapsed());
				if (searchPlusResult != null && isVisible) {
					searchPlusResult.updateLogSearchResult(logSearchResult,
							searchString);
					searchPlusResult.updateCurrentPageRecords(recordsPerPage,
							maxPagingLinks, currentRecordsPage,
							currentRecordsPageGroup, pagingNext, isEventsCollapsed());
				}
			}
		}
	}

	/**
	 * Reads the Log root of the current result, which is the filtered one when present. That root
	 * must exist.
	 */
	public void updatePagingData() {
		if (zoomModel != null) {
			zoomModel.updatePagingData();
		} else {
			SearchResultElement rootNodeResultElement = getCurrentResult()
					.getRootNodeResultElement("Log");
			long searchTermFrequency = rootNodeResultElement
					.getSearchTermFrequency();
			updatePagingData(searchTermFrequency);
		}
	}

	/**
	 * Pages = ceil(results / recordsPerPage). For example, 101 results at 25 per page gives 5
	 * pages, and 0 results gives 0 pages. Live searches always show one page.
	 */
	public void updatePagingData(long numberOfResults) {
		if (zoomModel != null) {
			zoomModel.updatePagingData(numberOfResults);
		} else {
			// live results are shown on a single page
			if (isLive()) {
				numberOfPages = 1;
			} else {
				numberOfPages = (int) Math.ceil(((double) numberOfResults)
						/ recordsPerPage);
			}
		}
	}

	/**
	 * New records take the current collapse state before they are added, so they match records
	 * that setEventsCollapsed already changed.
	 */
	public void updateSearchResultRecord(SearchResultRecord searchResultRecord) {
		if (zoomModel != null) {
			zoomModel.updateSearchResultRecord(searchResultRecord);
		} else {
			searchResultRecord.getUiData().setCollapsed(isEventsCollapsed());
			getCurrentResult().addSearchResultRecord(searchResultRecord);
			getCurrentResult().updateCurrentPageRecords(recordsPerPage,
					maxPagingLinks, currentRecordsPage,
					currentRecordsPageGroup, pagingNext, isEventsCollapsed());
		}
	}

	/**
	 * Every action except the display-only ones first stops the search without full disposal.
	 * Graph zoom, edit and filter rebuild the result and start an edit runner. Other actions go
	 * through paging: a paging runner starts when the result asks for one or when the pager moves
	 * a group. The page group is then recomputed, so page 17 with 15 links gives group 1.
	 */
	public void updateCurrentResult(String action, String actionType,
			UserContext userContext) {
		if(isStopLiveAction(action)){
			stopCurrentSearch(false);
		}
		if (zoomModel != null) {
			zoomModel.updateCurrentResult(action, actionType, userContext);
		} else {
			if (action.equals(ACTION_ZOOM_IN_GRAPH)) {
				resetUIStates();
				updateZoomResult();
				handleEditSearch(null);
			} else if (action.equals(ACTION_ZOOM_OUT_GRAPH)) {
				resetUIStates();
				updateZoomResult();
				handleEditSearch(null);
			} else if (action.equals(ACTION_EDIT_SEARCH)) {
				resetUIStates();
				updateEditSearchResult(actionType);
				handleEditSearch(actionType);
			} else if (action.equals(ACTION_FILTER_SEARCH)) {
				resetUIStates();
				updateEditSearchResult(actionType);
				handleEditSearch(actionType);
			} else {

				boolean shouldHandlePaging = getCurrentResult()
						.shouldHandlePaging(maxPagingLinks, currentRecordsPage,
								currentRecordsPageGroup);
				if (shouldHandlePaging
						|| action.equals(ACTION_SHOW_PREV_RESULTS_GROUP)
						|| action.equals(ACTION_SHOW_NEXT_RESULTS_GROUP)) {
					handlePaging();
				}
				currentRecordsPageGroup = currentRecordsPage
						/ maxPagingLinks;
				getCurrentResult().updateCurrentPageRecords(recordsPerPage,
						maxPagingLinks, currentRecordsPage,
						currentRecordsPageGroup, pagingNext, isEventsCollapsed());
			}
		}
	}

	/**
	 * Returns false for display-only actions, which must not stop the current search.
	 */
	private boolean isStopLiveAction(String action) {
		// action must not be null, since equals is called on it.
		return !action.equals(ACTION_TOGGLE_DASHBOARD_ANALYSIS) &&
				!action.equals(ACTION_TOGGLE_EVENTS_COLLAPSED) &&
				!action.equals(ACTION_MARK_COLOR) &&
				!action.equals(ACTION_CLEAR_COLOR) &&
				!action.equals(ACTION_SHOW_PAGE_RESULTS) ;
	}

	/**
	 * Gives the zoomed view a new result that matches the zoomed range before the edit runner
	 * refills it.
	 */
	private void updateZoomResult() {
		createSearchResult();
		updateSearchPlusResult();
		searchPlusModel.prepareForSearch();
	}

	/**
	 * Edits of type "source" or "filter" only narrow existing data. They keep the current result
	 * and skip the over-time rerun.
	 */
	private boolean isEditActionType(String actionType) {
		return actionType != null
				&& (actionType.equals("source") || actionType
						.equals("filter"));
	}

	/**
	 * Source and filter edits keep the existing result and only rebuild the filtered copy. Other
	 * edits start over with an empty result and prepare the search-plus model for a new search.
	 */
	private void updateEditSearchResult(String actionType) {
		boolean isEditSource = isEditActionType(actionType);
		if (!isEditSource) {
			createSearchResult();
		}
		updateSearchPlusResult();
		if (!isEditSource) {
			searchPlusModel.prepareForSearch();
		}
	}

	/**
	 * The first runner is restored or saved before copying, so each edit starts from the original
	 * search settings rather than the previous edit. The search-plus query without sources is used
	 * when sources are selected but columns are not. The user search and the view context are
	 * rebuilt only when an action type is given, which graph zoom does not do.
	 */
	private void handleEditSearch(String actionType) {
		boolean isEditSource = isEditActionType(actionType);
		boolean hasSelectedSources = searchPlusModel.getNumberOfSelectedSources() > 0;
		boolean hasSelectedColumns = searchPlusModel.getNumberOfSelectedColumns() > 0;
		if (originalSearchRunner != null) {
			searchRunner = originalSearchRunner;
		} else {
			originalSearchRunner = searchRunner;
		}
		searchRunner = createSearchRunner(searchRunner);
		SearchRunnerQuery runnerQuery = createRunnerQuery(true, hasSelectedSources
				&& !hasSelectedColumns, true);
		searchRunner.setQuery(runnerQuery);
		SearchModelApplier searchModelApplier = buildSearchModelApplier(runnerQuery);
		if (searchModelApplier != null) {
			searchModelApplier.setActionType(actionType);
		}
		if (actionType != null) {
			searchRunner.userSearch.setSearchString(runnerQuery.getSearchTerm());
			searchRunner.userSearch.updateSourcesToQueries();
			updateSearchViewContext(searchRunner.getSearchQueryParseResponse(), searchModelApplier);
		}
		searchRunner.setDoRunOverTime(!isEditSource);
		searchRunner.setDoRunLogsResults(true);
		searchRunner.setDoEditSearch(true);
		searchRunner.setOverTimeRunning(!isEditSource);
		searchRunner.setLogsResultsRunning(true);
		searchRunnerThread = new Thread(searchRunner);
		searchRunnerThread.start();
	}

	/**
	 * A copy of the current runner fetches log results only, with no over-time data, for the new
	 * page.
	 */
	private void handlePaging() {
		searchRunner = createSearchRunner(searchRunner);
		searchRunner.setDoRunOverTime(false);
		searchRunner.setDoRunLogsResults(true);
		searchRunner.setDoEditSearch(false);
		searchRunner.setLogsResultsRunning(true);
		searchRunnerThread = new Thread(searchRunner);
		searchRunnerThread.start();
	}

	/**
	 * Synchronized on the class, so concurrent callers get distinct values that run from 1 to 999
	 * and then wrap to 0.
	 */
	public static synchronized long getCounter() {
		COUNTER = (COUNTER + 1) % 1000;
		return COUNTER;
	}

	public boolean isAddSearchesToHistory() {
		if (zoomModel != null) {
			return zoomModel.isAddSearchesToHistory();
		}
		return addSearchesToHistory;
	}

	public void setAddSearchesToHistory(boolean addSearchesToHistory) {
		if (zoomModel != null) {
			zoomModel.setAddSearchesToHistory(addSearchesToHistory);
		} else {
			this.addSearchesToHistory = addSearchesToHistory;
		}
	}

	public SearchContext getContext() {
		if (zoomModel != null) {
			return zoomModel.getContext();
		}
		return context;
	}

	public void setContext(SearchContext context) {
		if (zoomModel != null) {
			zoomModel.setContext(context);
		} else {
			this.context = context;
		}
	}

	public int getRecordsPerPage() {
		if (zoomModel != null) {
			return zoomModel.getRecordsPerPage();
		}
		return recordsPerPage;
	}

	/**
	 * Recomputes the page count after a size change. Table models with rows count their rows, and
	 * other results use the Log root frequency.
	 */
	public void setRecordsPerPage(int recordsPerPage) {
		if (zoomModel != null) {
			zoomModel.setRecordsPerPage(recordsPerPage);
		}
		this.recordsPerPage = recordsPerPage;
		if (getCurrentResult() != null) {
			SearchUITableDataModel uiTableModel = getCurrentResult()
					.getTableDataModel();
			if (uiTableModel == null) {
				updatePagingData();
			} else {
				SearchResultDataModel resultModel = uiTableModel.getDataModel();
				if (resultModel instanceof SearchResultTableDataModel) {
					List rows = ((SearchResultTableDataModel) resultModel)
							.getRows();
					if (rows != null) {
						updatePagingData(rows.size());
						return;
					}
				}
				updatePagingData();
			}
			resetPaging();
		}
	}

	public int getMaxPagingLinks() {
		if (zoomModel != null) {
			return zoomModel.getMaxPagingLinks();
		}
		return maxPagingLinks;
	}

	public int getCurrentRecordsPage() {
		if (zoomModel != null) {
			return zoomModel.getCurrentRecordsPage();
		}
		return currentRecordsPage;
	}

	/**
	 * Out-of-range pages are ignored. With numberOfPages 4, only 0 to 3 are accepted, and nothing
	 * is accepted while numberOfPages is still -1.
	 */
	public void setCurrentRecordsPage(int currentRecordsPage) {
		if (zoomModel != null) {
			zoomModel.setCurrentRecordsPage(currentRecordsPage);
		} else {
			if (currentRecordsPage >= 0 && currentRecordsPage < numberOfPages) {
				this.currentRecordsPage = currentRecordsPage;
			}
		}
	}

	public int getCurrentRecordsPageGroup() {
		if (zoomModel != null) {
			return zoomModel.getCurrentRecordsPageGroup();
		}
		return currentRecordsPageGroup;
	}

	/**
	 * Moves to the first page of the previous group. With 15 links, page 35 goes to 35 - 15 - 5 =
	 * 15 and page 20 goes to 0. A negative result leaves the page as it was, while the group still
	 * goes down.
	 */
	public void decreaseCurrentRecordsPageGroup() {
		if (zoomModel != null) {
			zoomModel.decreaseCurrentRecordsPageGroup();
		} else {
			if (currentRecordsPageGroup > 0) {
				currentRecordsPageGroup--;
				pagingNext = false;
				int newRecordsPage = currentRecordsPage - maxPagingLinks
						- (currentRecordsPage % maxPagingLinks);
				if (newRecordsPage >= 0) {
					currentRecordsPage = newRecordsPage;
				}
			}
		}
	}

	public void decreaseCurrentRecordsPage() {
		if (zoomModel != null) {
			zoomModel.decreaseCurrentRecordsPage();
		} else {
			if (currentRecordsPage > 0) {
				currentRecordsPage--;
			}
		}
	}

	public void increaseCurrentRecordsPage() {
		if (zoomModel != null) {
			zoomModel.increaseCurrentRecordsPage();
		} else {
			currentRecordsPage++;
		}
	}

	/**
	 * Moves to the first page of the next group, limited to the last page. With 15 links, page 20
	 * goes to 20 + (15 - 5) = 30, and with 25 pages it is limited to 24.
	 */
	public void increaseCurrentRecordsPageGroup() {
		if (zoomModel != null) {
			zoomModel.increaseCurrentRecordsPageGroup();
		} else {
			currentRecordsPageGroup++;
			pagingNext = true;
			int newRecordsPage = currentRecordsPage
					+ (maxPagingLinks - (currentRecordsPage % maxPagingLinks));
			currentRecordsPage = newRecordsPage;
			if (currentRecordsPage >= numberOfPages) {
				currentRecordsPage = numberOfPages - 1;
			}
		}
	}

	public boolean isPagingNext() {
		if (zoomModel != null) {
			return zoomModel.isPagingNext();
		}
		return pagingNext;
	}

	private void resetPaging() {
		currentRecordsPage = 0;
		currentRecordsPageGroup = 0;
		pagingNext = true;
	}

	public int getNumberOfPages() {
		if (zoomModel != null) {
			return zoomModel.getNumberOfPages();
		}
		return numberOfPages;
	}

	/**
	 * Returns a copy taken under the map lock, so callers can iterate it while LBMs are added or
	 * removed.
	 */
	protected HashMap getSearchedLbms() {
		synchronized (searchedLbms) {
			return (HashMap) searchedLbms.clone();
		}
	}

	/**
	 * Used by the disposer. When no LBM is left, the disposer is told to stop and both fields are
	 * cleared, so the next addSearchedLbm starts a new one.
	 */
	protected HashMap getDisposerSearchedLbms() {
		synchronized (searchedLbms) {
			HashMap result = (HashMap) searchedLbms.clone();
			if (result.isEmpty()) {
				searchedLbmsDisposer.setStop(true);
				searchedLbmsDisposer = null;
				searchedLbmsDisposerThread = null;
			}
			return result;
		}
	}

	protected SearchedLbm getSearchedLbm(String logId) {
		synchronized (searchedLbms) {
			return (SearchedLbm) searchedLbms.get(logId);
		}
	}

	/**
	 * Calls getSearchedLbm while already holding the same monitor, which Java locks allow.
	 */
	protected LogBrowsingManager getSearchedLbmObject(String logId) {
		synchronized (searchedLbms) {
			SearchedLbm searchedLbm = getSearchedLbm(logId);
			if (searchedLbm != null) {
				return searchedLbm.getLbm();
			}
			return null;
		}
	}

	/**
	 * An entry for the same log id replaces the earlier one. The disposer thread is started lazily
	 * on the first add while none is running.
	 */
	protected void addSearchedLbm(SearchedLbm searchedLbm) {
		synchronized (searchedLbms) {
			searchedLbms.put(searchedLbm.getLogId(), searchedLbm);
			if (searchedLbmsDisposer == null && KEEP_SEARCHED_LBMS_OPEN) {
				searchedLbmsDisposer = new SearchedLbmsDisposer(this);
				searchedLbmsDisposerThread = new Thread(searchedLbmsDisposer);
				searchedLbmsDisposerThread.start();
			}
		}
	}

	protected void updateSearchedLbmLastUsageTimestamp(String logId,
			long timestamp) {
		synchronized (searchedLbms) {
			SearchedLbm searchedLbm = getSearchedLbm(logId);
			if (searchedLbm != null) {
				searchedLbm.setLastUsageTimestamp(timestamp);
			}
		}
	}

	/**
	 * With a positive interval, an LBM used within that interval is kept: with an interval of
	 * 60000 and a last use 40000 ms ago, nothing happens. Zero or -1 disposes at once. The map
	 * entry is removed even when the LBM object is null.
	 */
	protected void disposeSearchedLbm(String logId, long checkForIterval) {
		synchronized (searchedLbms) {
			SearchedLbm searchedLbm = getSearchedLbm(logId);
			if (searchedLbm != null) {
				if (checkForIterval > 0
						&& System.currentTimeMillis()
								- searchedLbm.getLastUsageTimestamp() <= checkForIterval) {
					return;
				}
				LogBrowsingManager lbm = searchedLbm.getLbm();
				if (lbm != null) {
					lbm.dispose();
				}
				searchedLbms.remove(logId);
			}
		}
	}

	protected void disposeAllSearchedLbms() {
		if (searchedLbms != null) {
			synchronized (searchedLbms) {
				// Iterates over a copy because disposeSearchedLbm removes entries from the live
				// map.
				Iterator it = ((HashMap) searchedLbms.clone()).keySet().iterator();
				String logId = null;
				while (it.hasNext()) {
					logId = (String) it.next();
					disposeSearchedLbm(logId, -1);
				}
				searchedLbms.clear();
			}
		}
	}

	/**
	 * Only the disposer thread itself can clear the fields, so an exiting disposer cannot detach a
	 * newer one.
	 */
	protected void clearDisposer() {
		synchronized (searchedLbms) {
			if (searchedLbmsDisposerThread != null
					&& searchedLbmsDisposerThread == Thread.currentThread()) {
				searchedLbmsDisposerThread = null;
				searchedLbmsDisposer = null;
			}
		}
	}

	public long getMaxRecordsToFetch() {
		if (zoomModel != null) {
			return zoomModel.getMaxRecordsToFetch();
		}
		return maxRecordsToFetch;
	}

	public void setMaxRecordsToFetch(long maxRecordsToFetch) {
		if (zoomModel != null) {
			zoomModel.setMaxRecordsToFetch(maxRecordsToFetch);
		}
		this.maxRecordsToFetch = maxRecordsToFetch;
	}

	public boolean isSortFromNewestToOldest() {
		if (zoomModel != null) {
			return zoomModel.isSortFromNewestToOldest();
		}
		return sortFromNewestToOldest;
	}

	public void setSortFromNewestToOldest(boolean sortFromNewestToOldest) {
		if (zoomModel != null) {
			zoomModel.setSortFromNewestToOldest(sortFromNewestToOldest);
		}
		this.sortFromNewestToOldest = sortFromNewestToOldest;
	}

	public boolean isSortNoDateFirst() {
		if (zoomModel != null) {
			return zoomModel.isSortNoDateFirst();
		}
		return sortNoDateFirst;
	}

	/**
	 * Unlike the other sort setter, this one never forwards to the zoom child.
	 */
	public void setSortNoDateFirst(boolean sortNoDateFirst) {
		this.sortNoDateFirst = sortNoDateFirst;
	}

	/**
	 * "timestamp" and "executions" return their current visible length. Any other non-null type
	 * returns one group. type must not be null.
	 */
	public int getSearchHistoryListSize(String type) {
		if (type.equals("timestamp")) {
			return searchHistoryListTimestampMaxIndex;
		} else if (type.equals("executions")) {
			return searchHistoryListExecutionsMaxIndex;
		}
		return searchHistoryListGroupSize;
	}

	/**
	 * Grows the named list by one group, for example from 10 to 20. The configured maximum is not
	 * checked here.
	 */
	public void increaseSearchHistoryListSize(String type) {
		if (type.equals("timestamp")) {
			searchHistoryListTimestampMaxIndex = searchHistoryListTimestampMaxIndex
					+ searchHistoryListGroupSize;
		} else if (type.equals("executions")) {
			searchHistoryListExecutionsMaxIndex = searchHistoryListExecutionsMaxIndex
					+ searchHistoryListGroupSize;
		}
	}

	public int getSearchHistoryListMaxSize() {
		return searchHistoryListMaxSize;
	}

	public int getSearchHistoryListGroupSize() {
		return searchHistoryListGroupSize;
	}

	public boolean isDisplaySearchPlus() {
		if (zoomModel != null) {
			return zoomModel.isDisplaySearchPlus();
		}
		return searchPlusModel.isDisplaySearchPlus();
	}

	public void setDisplaySearchPlus(boolean displaySearchPlus) {
		if (zoomModel != null) {
			zoomModel.setDisplaySearchPlus(displaySearchPlus);
		}
		searchPlusModel.setDisplaySearchPlus(displaySearchPlus);
	}

	/**
	 * The error getters return false or an empty string when no runner exists.
	 */
	public boolean isErrorQuery() {
		if (zoomModel != null) {
			return zoomModel.isErrorQuery();
		}
		return searchRunner != null ? searchRunner.isErrorQuery() : false;
	}

	public String getErrorTitle() {
		if (zoomModel != null) {
			return zoomModel.getErrorTitle();
		}
		return searchRunner != null ? searchRunner.getErrorTitle() : "";
	}

	public String getErrorMessage() {
		if (zoomModel != null) {
			return zoomModel.getErrorMessage();
		}
		return searchRunner != null ? searchRunner.getErrorMessage() : "";
	}

	public String getErrorQuery() {
		if (zoomModel != null) {
			return zoomModel.getErrorQuery();
		}
		return searchRunner != null ? searchRunner.getErrorQuery() : "";
	}

	public String getSearchType() {
		if (zoomModel != null) {
			return zoomModel.getSearchType();
		}
		return context.getSearchType();
	}

	/**
	 * The old type is copied into previousContext before the change, the same way as for terms and
	 * time contexts.
	 */
	public void setSearchType(String searchType) {
		if (zoomModel != null) {
			zoomModel.setSearchType(searchType);
		}
		previousContext.setSearchType(context.getSearchType());
		context.setSearchType(searchType);
	}

	public String getViewType() {
		if (zoomModel != null) {
			return zoomModel.getViewType();
		}
		return context.getViewType();
	}

	public void setViewType(String viewType) {
		if (zoomModel != null) {
			zoomModel.setViewType(viewType);
		}
		context.setViewType(viewType, true);
	}

	public boolean isDisplayLine() {
		if (zoomModel != null) {
			return zoomModel.isDisplayLine();
		}
		return context.isDisplayLine();
	}

	public void setDisplayLine(boolean displayLine) {
		if (zoomModel != null) {
			zoomModel.setDisplayLine(displayLine);
		}
		context.setDisplayLine(displayLine);
	}

	public boolean isDisplayBar() {
		if (zoomModel != null) {
			return zoomModel.isDisplayBar();
		}
		return context.isDisplayBar();
	}

	public void setDisplayBar(boolean displayBar) {
		if (zoomModel != null) {
			zoomModel.setDisplayBar(displayBar);
		}
		context.setDisplayBar(displayBar);
	}

	public boolean isDisplayPie() {
		if (zoomModel != null) {
			return zoomModel.isDisplayPie();
		}
		return context.isDisplayPie();
	}

	public void setDisplayPie(boolean displayPie) {
		if (zoomModel != null) {
			zoomModel.setDisplayPie(displayPie);
		}
		context.setDisplayPie(displayPie);
	}

	public boolean isDisplayMap() {
		if (zoomModel != null) {
			return zoomModel.isDisplayMap();
		}
		return context.isDisplayMap();
	}

	public void setDisplayMap(boolean displayMap) {
		if (zoomModel != null) {
			zoomModel.setDisplayMap(displayMap);
		}
		context.setDisplayMap(displayMap);
	}

	public String getViewGroupType() {
		if (zoomModel != null) {
			return zoomModel.getViewGroupType();
		}
		return context.getViewGroupType();
	}

	public void setViewGroupType(String viewGroupType) {
		if (zoomModel != null) {
			zoomModel.setViewGroupType(viewGroupType);
		}
		context.setViewGroupType(viewGroupType, true);
	}

	public void setOptionSelection(String optionKey, boolean isSelected) {
		if (zoomModel != null) {
			zoomModel.setOptionSelection(optionKey, isSelected);
		}
		context.setOptionSelection(optionKey, isSelected, true);
	}

	public void setOptionSelection(String optionKey, boolean isSelected,
			boolean isUser) {
		if (zoomModel != null) {
			zoomModel.setOptionSelection(optionKey, isSelected, isUser);
		}
		context.setOptionSelection(optionKey, isSelected, isUser);
	}

	public boolean isDisplaySummary() {
		if (zoomModel != null) {
			return zoomModel.isDisplaySummary();
		}
		return context.isDisplaySummary();
	}

	public void setDisplaySummary(boolean displaySummary) {
		if (zoomModel != null) {
			zoomModel.setDisplaySummary(displaySummary);
		}
		context.setDisplaySummary(displaySummary);
	}

	public boolean isDisplaySummaryLine() {
		if (zoomModel != null) {
			return zoomModel.isDisplaySummaryLine();
		}
		return context.isDisplaySummaryLine();
	}

	public void setDisplaySummaryLine(boolean displaySummaryLine) {
		if (zoomModel != null) {
			zoomModel.setDisplaySummaryLine(displaySummaryLine);
		}
		context.setDisplaySummaryLine(displaySummaryLine);
	}

	public boolean isDisplaySummaryBar() {
		if (zoomModel != null) {
			return zoomModel.isDisplaySummaryBar();
		}
		return context.isDisplaySummaryBar();
	}

	public void setDisplaySummaryBar(boolean displaySummaryBar) {
		if (zoomModel != null) {
			zoomModel.setDisplaySummaryBar(displaySummaryBar);
		}
		context.setDisplaySummaryBar(displaySummaryBar);
	}

	public boolean isDisplaySplit() {
		if (zoomModel != null) {
			return zoomModel.isDisplaySplit();
		}
		return context.isDisplaySplit();
	}

	public void setDisplaySplit(boolean displaySplit) {
		if (zoomModel != null) {
			zoomModel.setDisplaySplit(displaySplit);
		}
		context.setDisplaySplit(displaySplit);
	}

	public boolean isDisplaySplitLine() {
		if (zoomModel != null) {
			return zoomModel.isDisplaySplitLine();
		}
		return context.isDisplaySplitLine();
	}

	public void setDisplaySplitLine(boolean displaySplitLine) {
		if (zoomModel != null) {
			zoomModel.setDisplaySplitLine(displaySplitLine);
		}
		context.setDisplaySplitLine(displaySplitLine);
	}

	public boolean isDisplaySplitBar() {
		if (zoomModel != null) {
			return zoomModel.isDisplaySplitBar();
		}
		return context.isDisplaySplitBar();
	}

	public void setDisplaySplitBar(boolean displaySplitBar) {
		if (zoomModel != null) {
			zoomModel.setDisplaySplitBar(displaySplitBar);
		}
		context.setDisplaySplitBar(displaySplitBar);
	}

	public boolean isDisplayStack() {
		if (zoomModel != null) {
			return zoomModel.isDisplayStack();
		}
		return context.isDisplayStack();
	}

	public void setDisplayStack(boolean displayStack) {
		if (zoomModel != null) {
			zoomModel.setDisplayStack(displayStack);
		}
		context.setDisplayStack(displayStack);
	}

	public boolean isDisplayOptionsGroups() {
		if (zoomModel != null) {
			return zoomModel.isDisplayOptionsGroups();
		}
		return context.isDisplayOptionsGroups();
	}

	public void setDisplayOptionsGroups(boolean displayOptionsGroups) {
		if (zoomModel != null) {
			zoomModel.setDisplayOptionsGroups(displayOptionsGroups);
		}
		context.setDisplayOptionsGroups(displayOptionsGroups);
	}

	public List<SearchViewOptionsGroup> getOptionsGroups() {
		if (zoomModel != null) {
			return zoomModel.getOptionsGroups();
		}
		return context.getOptionsGroups();
	}

	public SearchViewOptionsGroup getOptionsGroup(String id) {
		if (zoomModel != null) {
			return zoomModel.getOptionsGroup(id);
		}
		return context.getOptionsGroup(id);
	}

	public String getOptionsGroupSelectedOptions(String id) {
		if (zoomModel != null) {
			return zoomModel.getOptionsGroupSelectedOptions(id);
		}
		return context.getOptionsGroupSelectedOptions(id);
	}

	public void setOptionsGroups(List<SearchViewOptionsGroup> optionsGroups) {
		if (zoomModel != null) {
			zoomModel.setOptionsGroups(optionsGroups);
		}
		context.setOptionsGroups(optionsGroups);
	}

	public void addOptionsGroup(SearchViewOptionsGroup optionsGroup) {
		if (zoomModel != null) {
			zoomModel.addOptionsGroup(optionsGroup);
		}
		context.addOptionsGroup(optionsGroup);
	}

	public int getNumberOfVisibleOptionsGroups() {
		if (zoomModel != null) {
			return zoomModel.getNumberOfVisibleOptionsGroups();
		}
		return context.getNumberOfVisibleOptionsGroups();
	}

	public boolean isDashboardAnalysisActive() {
		if (zoomModel != null) {
			return zoomModel.isDashboardAnalysisActive();
		}
		return context.isDashboardAnalysisActive();
	}

	/**
	 * Changing the analysis mode also clears the UI display data of every record in the current
	 * result.
	 */
	public void setDashboardAnalysisActive(boolean dashboardAnalysisActive) {
		if (zoomModel != null) {
			zoomModel.setDashboardAnalysisActive(dashboardAnalysisActive);
		}
		context.setDashboardAnalysisActive(dashboardAnalysisActive);
		clearRecordsDisplayHtml();
	}

	private void clearRecordsDisplayHtml() {
		SearchResult searchResult = getCurrentResult();
		if (searchResult != null) {
			List searchResultRecords = searchResult.getSearchResultRecords();
			if (searchResultRecords != null && searchResultRecords.size() > 0) {
				SearchResultRecord searchResultRecord = null;
				for (int i = 0; i < searchResultRecords.size(); i++) {
					searchResultRecord = (SearchResultRecord) searchResultRecords
							.get(i);
					searchResultRecord.clearUIDisplayData();
				}
			}
		}
	}

	public boolean isEventsCollapsed() {
		if (zoomModel != null) {
			return zoomModel.isEventsCollapsed();
		}
		return context.isEventsCollapsed();
	}

	/**
	 * Only records on the current page are changed here. Records added later take the flag in
	 * updateSearchResultRecord.
	 */
	public void setEventsCollapsed(boolean eventsCollapsed) {
		if (zoomModel != null) {
			zoomModel.setEventsCollapsed(eventsCollapsed);
		}
		context.setEventsCollapsed(eventsCollapsed);
		SearchResult currentResult = getCurrentResult();
		if (currentResult != null) {
			List currentPageRecords = currentResult
					.getCurrentPageRecords();
			if (currentPageRecords != null && currentPageRecords.size() > 0) {
				SearchResultRecord resultRecord = null;
				for (int i = 0; i < currentPageRecords.size(); i++) {
					resultRecord = (SearchResultRecord) currentPageRecords
							.get(i);
					resultRecord.getUiData().setCollapsed(eventsCollapsed);
				}
			}
		}
	}

	public String getSearchTerm() {
		return getSearchTerm(true);
	}

	public String getSearchTerm(boolean useSearchPlusModel) {
		return getSearchTerm(useSearchPlusModel, true);
	}

	public String getSearchTerm(boolean useSearchPlusModel, boolean useZoomModel) {
		return getSearchTerm(useSearchPlusModel, false, useZoomModel);
	}

	/**
	 * A non-empty search-plus query replaces the context term. The "no sources" variant drops
	 * source parts. While zoomed, the child's term is returned through the one-argument form.
	 */
	public String getSearchTerm(boolean useSearchPlusModel,
			boolean useSearchPlusModelNoSource,
			boolean useZoomModel) {
		if (zoomModel != null && useZoomModel) {
			return zoomModel.getSearchTerm(useSearchPlusModel);
		}
		String searchTerm = context.getSearchTerm();
		if (useSearchPlusModel && searchPlusModel != null) {
			String searchPlusSearchQuery = useSearchPlusModelNoSource ? searchPlusModel
					.getSearchPlusSearchQueryNoSources() : searchPlusModel
					.getSearchPlusSearchQuery();
			if (searchPlusSearchQuery != null
					&& searchPlusSearchQuery.length() > 0) {
				searchTerm = searchPlusSearchQuery;
			}
		}
		return searchTerm;
	}

	public String[] getSearchTermParts() {
		if (zoomModel != null) {
			return zoomModel.getSearchTermParts();
		}
		if (searchPlusModel == null) {
			return null;
		}
		return searchPlusModel.getSearchQueryParts();
	}

	/**
	 * searchTerm must not be null. An unchanged term does nothing. A changed one saves the old
	 * term in previousContext, which makes needToSearch true, and resets paging.
	 */
	public void setSearchTerm(String searchTerm) {
		if (!searchTerm.equals(context.getSearchTerm())) {
			if (zoomModel != null) {
				zoomModel.setSearchTerm(searchTerm);
			}
			previousContext.setSearchTerm(context.getSearchTerm());
			context.setSearchTerm(searchTerm);
			resetPaging();
		}
	}

	public String getFancySearchTerm() {
		if (zoomModel != null) {
			return zoomModel.getFancySearchTerm();
		}
		return context.getFancySearchTerm();
	}

	/**
	 * The comparison also counts a change to or from null, unlike setSearchTerm.
	 */
	public void setFancySearchTerm(String fancySearchTerm) {
		if ((fancySearchTerm == null && context.getFancySearchTerm() != null)
				|| (fancySearchTerm != null && !fancySearchTerm
						.equals(context.getFancySearchTerm()))) {
			if (zoomModel != null) {
				zoomModel.setFancySearchTerm(fancySearchTerm);
			}
			previousContext.setFancySearchTerm(context.getFancySearchTerm());
			context.setFancySearchTerm(fancySearchTerm);
		}
	}

	public String getOriginalSearchTerm() {
		if (zoomModel != null) {
			return zoomModel.getOriginalSearchTerm();
		}
		return context.getOriginalSearchTerm();
	}

	public void setOriginalSearchTerm(String originalSearchTerm) {
		if ((originalSearchTerm == null && context.getOriginalSearchTerm() != null)
				|| (originalSearchTerm != null && !originalSearchTerm
						.equals(context.getOriginalSearchTerm()))) {
			if (zoomModel != null) {
				zoomModel.setOriginalSearchTerm(originalSearchTerm);
			}
			previousContext.setOriginalSearchTerm(context
					.getOriginalSearchTerm());
			context.setOriginalSearchTerm(originalSearchTerm);
		}
	}

	/**
	 * Looks at getSearchTerm(), so a non-empty search-plus query makes the search non-empty even
	 * when the context term is empty.
	 */
	public boolean isEmptySearch() {
		if (zoomModel != null) {
			return zoomModel.isEmptySearch();
		}
		return getSearchTerm() == null || getSearchTerm().length() == 0;
	}

	public long getMsToRound() {
		if (zoomModel != null) {
			return zoomModel.getMsToRound();
		}
		return context.getMsToRound();
	}

	public FixedIntervalsMenu getFixedIntervalsMenu() {
		return context.getFixedIntervalsMenu();
	}

	public String getFixedIntervalByIndex(int index) {
		if (zoomModel != null) {
			return zoomModel.getFixedIntervalByIndex(index);
		}
		return context.getFixedIntervalByIndex(index);
	}

	public String getFixedIntervalName() {
		if (zoomModel != null) {
			return zoomModel.getFixedIntervalName();
		}
		return context.getFixedIntervalName();
	}

	public String getFixedIntervalValue() {
		if (zoomModel != null) {
			return zoomModel.getFixedIntervalValue();
		}
		return context.getFixedIntervalValue();
	}

	public String getFixedInterval() {
		if (zoomModel != null) {
			return zoomModel.getFixedInterval();
		}
		return context.getFixedInterval();
	}

	/**
	 * The child and this model both take the interval. This model also saves its old time context,
	 * resets paging and drops its zoom-in filters through clearZoomInDateFilters, which forwards
	 * to the child when one exists.
	 */
	public void setFixedInterval(String fixedInterval,
			boolean roundMinTimeToZero) {
		if (zoomModel != null) {
			zoomModel.setFixedInterval(fixedInterval, roundMinTimeToZero);
		}
		previousContext.setTimeContext(context.getTimeContext());
		context.setFixedInterval(fixedInterval, roundMinTimeToZero);
		resetPaging();
		clearZoomInDateFilters();
	}

	public String getFixedIntervalForCacheSearch() {
		if (zoomModel != null) {
			return zoomModel.getFixedIntervalForCacheSearch();
		}
		return context.getFixedIntervalForCacheSearch();
	}

	public void setFixedIntervalForCacheSearch(
			String fixedIntervalForCacheSearch) {
		if (zoomModel != null) {
			zoomModel.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);
		}
		context.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);
	}

	public boolean isValidateCacheTimes() {
		if (zoomModel != null) {
			return zoomModel.isValidateCacheTimes();
		}
		return context.isValidateCacheTimes();
	}

	public void setValidateCacheTimes(boolean validateCacheTimes) {
		if (zoomModel != null) {
			zoomModel.setValidateCacheTimes(validateCacheTimes);
		}
		context.setValidateCacheTimes(validateCacheTimes);
	}

	public boolean allowZoomInCalendar() {
		if (zoomModel != null) {
			return zoomModel.allowZoomInCalendar();
		}
		return context.allowZoomInCalendar();
	}

	/**
	 * Like the other time changes in the parent, the old time context is saved before the change
	 * so that needToSearch sees the difference.
	 */
	public void zoomInCalendar() {
		if (zoomModel != null) {
			zoomModel.zoomInCalendar();
		} else {
			previousContext.setTimeContext(context.getTimeContext());
			context.zoomInCalendar();
			resetPaging();
		}
	}

	public boolean allowZoomOutCalendar() {
		if (zoomModel != null) {
			return zoomModel.allowZoomOutCalendar();
		}
		return context.allowZoomOutCalendar();
	}

	public void zoomOutCalendar() {
		if (zoomModel != null) {
			zoomModel.zoomOutCalendar();
		} else {
			previousContext.setTimeContext(context.getTimeContext());
			context.zoomOutCalendar();
			resetPaging();
		}
	}

	/**
	 * null for a top-level model. A zoom child returns its parent's filter.
	 */
	public DateFilter getParentTimeFilter() {
		if (parentModel == null) {
			return null;
		}
		return parentModel.getTimeFilter();
	}

	public DateFilter getTimeFilter() {
		if (zoomModel != null) {
			return zoomModel.getTimeFilter();
		}
		return context.getTimeFilter();
	}

	public void setTimeFilter(DateFilter timeFilter) {
		if (zoomModel != null) {
			zoomModel.setTimeFilter(timeFilter);
		} else {
			previousContext.setTimeContext(context.getTimeContext());
			context.setTimeFilter(timeFilter);
			resetPaging();
		}
	}

	public void updateTimeFilter(String dateFormat, String minDateStr,
			String maxDateStr) {
		updateTimeFilter(dateFormat, minDateStr, maxDateStr, false);
	}

	public void updateTimeFilter(long startTime, long endTime, boolean evenIfNull) {
		if (zoomModel != null) {
			zoomModel.updateTimeFilter(startTime, endTime, evenIfNull);
		}
		else {
			previousContext.setTimeContext(context.getTimeContext());
			context.updateTimeFilter(startTime, endTime, evenIfNull);
			resetPaging();
			clearZoomInDateFilters();
		}
	}

	public void updateTimeFilter(String dateFormat, String minDateStr,
			String maxDateStr, boolean evenIfNull) {
		if (zoomModel != null) {
			zoomModel.updateTimeFilter(dateFormat, minDateStr, maxDateStr,
					evenIfNull);
		} else {
			previousContext.setTimeContext(context.getTimeContext());
			context.updateTimeFilter(dateFormat, minDateStr, maxDateStr,
					evenIfNull);
			resetPaging();
			clearZoomInDateFilters();
		}
	}

	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate) {
		updateDefaultCustomTimeFilter(minDate, maxDate, false);
	}

	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate,
			boolean evenIfNull) {
		if (zoomModel != null) {
			zoomModel.updateDefaultCustomTimeFilter(minDate, maxDate,
					evenIfNull);
		} else {
			previousContext.setTimeContext(context.getTimeContext());
			context.updateDefaultCustomTimeFilter(minDate, maxDate, evenIfNull);
			resetPaging();
		}
	}

	/**
	 * True only for the interval named "live". It follows the zoom child's interval while zoomed,
	 * and doSearchInternal, the watcher thread and paging all depend on it.
	 */
	public boolean isLive() {
		String fixedInterval = getFixedInterval();
		return fixedInterval != null && fixedInterval.equals("live");
	}

	/**
	 * The step size comes from the parent's own result when isParentStr is "true". Otherwise it
	 * comes from the current result, including any zoom child. It stays -1 when there is no
	 * result.
	 */
	public void zoomInGraph(String startTimeStr, String endTimeStr,
			String isParentStr) {
		long uiSteps = -1;
		boolean isParent = isParentStr != null
				&& isParentStr.equals("true");
		SearchResult currentResult = getCurrentResult(!isParent);
		if (currentResult != null) {
			uiSteps = currentResult.getUISteps();
		}
		zoomInGraph(startTimeStr, endTimeStr, isParentStr, uiSteps);
	}

	/**
	 * A top-level model creates a zoom child on the first zoom and passes every later zoom on to
	 * it. The child has isZoomModel set and records each zoom level in its own context, with
	 * paging reset.
	 */
	public void zoomInGraph(String startTimeStr, String endTimeStr,
			String isParentStr, long uiSteps) {
		if (isZoomModel) {
			previousContext.setTimeContext(context.getTimeContext());
			context.zoomInGraph(startTimeStr, endTimeStr, isParentStr, uiSteps);
			resetPaging();
		} else {
			if (zoomModel == null) {
				zoomModel = new SearchModel(this);
				zoomModel.isZoomModel = true;
				zoomModel.parentModel = this;
				zoomModel.searchPlusModel.setZoomModel(true);
			}
			if (zoomModel != null) {
				zoomModel.zoomInGraph(startTimeStr, endTimeStr, isParentStr,
						uiSteps);
			}
		}
	}

	/**
	 * The child steps back one zoom level. The parent disposes of it once no zoom-in filter is
	 * left, after which calls reach the parent's own state again.
	 */
	public void zoomOutGraph() {
		if (zoomModel != null) {
			zoomModel.zoomOutGraph();
			if (zoomModel.getZoomInDateFilters() == null
					|| zoomModel.getZoomInDateFilters().size() == 0) {
				resetZoomModel();
			}
		} else {
			previousContext.setTimeContext(context.getTimeContext());
			context.zoomOutGraph();
			resetPaging();
		}
	}

	public List getZoomInDateFilters() {
		if (zoomModel != null) {
			return zoomModel.getZoomInDateFilters();
		}
		return context.getZoomInDateFilters();
	}

	public DateFilter getLastZoomInDateFilter() {
		if (zoomModel != null) {
			return zoomModel.getLastZoomInDateFilter();
		}
		return context.getLastZoomInDateFilter();
	}

	public void clearZoomInDateFilters() {
		if (zoomModel != null) {
			zoomModel.clearZoomInDateFilters();
		} else {
			context.clearZoomInDateFilters();
		}
	}

	public boolean isAllowDisplayAnalyticsLayer() {
		if (zoomModel != null) {
			return zoomModel.isAllowDisplayAnalyticsLayer();
		}
		return context.isAllowDisplayAnalyticsLayer();
	}

	/**
	 * Unlike the calendar zoom methods, previous and next graph time leave the current page
	 * unchanged.
	 */
	public void previousGraphTime() {
		if (zoomModel != null) {
			zoomModel.previousGraphTime();
		} else {
			previousContext.setTimeContext(context.getTimeContext());
			context.previousGraphTime();
		}
	}

	public void nextGraphTime() {
		if (zoomModel != null) {
			zoomModel.nextGraphTime();
		} else {
			previousContext.setTimeContext(context.getTimeContext());
			context.nextGraphTime();
		}
	}

	public UserContext getUserContext() {
		if (zoomModel != null) {
			return zoomModel.getUserContext();
		}
		return context.getUserContext();
	}

	public void setUserContext(UserContext userContext) {
		if (zoomModel != null) {
			zoomModel.setUserContext(userContext);
		}
		context.setUserContext(userContext);
	}

	public int getRequesterType() {
		if (zoomModel != null) {
			return zoomModel.getRequesterType();
		}
		return context.getRequesterType();
	}

	public void setRequesterType(int requesterType) {
		if (zoomModel != null) {
			zoomModel.setRequesterType(requesterType);
		}
		context.setRequesterType(requesterType);
	}

	public HashMap<String, FilterCollection> getColorMarkingFilters() {
		if (zoomModel != null) {
			return zoomModel.getColorMarkingFilters();
		}
		return context.getColorMarkingFilters();
	}

	public void setColorMarkingFilters(
			HashMap<String, FilterCollection> colorMarkingFilters) {
		if (zoomModel != null) {
			zoomModel.setColorMarkingFilters(colorMarkingFilters);
		}
		context.setColorMarkingFilters(colorMarkingFilters);
	}

	public void addColorMarkingFilter(String color, String textToMark) {
		if (zoomModel != null) {
			zoomModel.addColorMarkingFilter(color, textToMark);
		}
		context.addColorMarkingFilter(color, textToMark);
	}

	public void addColorMarkingFilter(String color, String textToMark,
			int colInd) {
		if (zoomModel != null) {
			zoomModel.addColorMarkingFilter(color, textToMark, colInd);
		}
		context.addColorMarkingFilter(color, textToMark, colInd);
	}

	public void removeColorMarkingFilter(String color) {
		if (zoomModel != null) {
			zoomModel.removeColorMarkingFilter(color);
		}
		context.removeColorMarkingFilter(color);
	}

	public SearchColorMarking getColorMarking() {
		if (zoomModel != null) {
			return zoomModel.getColorMarking();
		}
		return context.getColorMarking();
	}

	public void setColorMarking(SearchColorMarking colorMarking) {
		if (zoomModel != null) {
			zoomModel.setColorMarking(colorMarking);
		}
		context.setColorMarking(colorMarking);
	}

	public SearchResourcesManager getResourceMgr() {
		if (zoomModel != null) {
			return zoomModel.getResourceMgr();
		}
		return resourceMgr;
	}

	public void setResourceMgr(SearchResourcesManager resourceMgr) {
		if (zoomModel != null) {
			zoomModel.setResourceMgr(resourceMgr);
		}
		this.resourceMgr = resourceMgr;
	}

	/**
	 * Double-checked lazy creation under the lock on this. The parser gets the user context that
	 * is current when it is first requested.
	 */
	public AutoCompleteSearchQueryParser getAutoCompleteSearchQueryParser() {
		if (zoomModel != null) {
			return zoomModel.getAutoCompleteSearchQueryParser();
		}
		if (autoCompleteSearchQueryParser == null) {
			synchronized (this) {
				if (autoCompleteSearchQueryParser == null) {
					autoCompleteSearchQueryParser = new AutoCompleteSearchQueryParser();
					autoCompleteSearchQueryParser.setUserContext(getUserContext());
				}
			}
		}
		return autoCompleteSearchQueryParser;
	}

	public HashMap<Integer, String> getSearchQueryMarkStyleByType() {
		return searchQueryMarkStyleByType;
	}

	public void setSearchQueryMarkStyleByType(
			HashMap<Integer, String> searchQueryMarkStyleByType) {
		this.searchQueryMarkStyleByType = searchQueryMarkStyleByType;
	}

	public JobStatus getStatus() {
		if (zoomModel != null) {
			return zoomModel.getStatus();
		}
		return status;
	}

	public String getCurrentStatus() {
		if (zoomModel != null) {
			return zoomModel.getCurrentStatus();
		}
		return status.getCurrentStatus();
	}

	public SearchUIState getPreviousUIState() {
		if (zoomModel != null) {
			return zoomModel.getPreviousUIState();
		}
		return previousUIState;
	}

	public void setPreviousUIState(SearchUIState previousUIState) {
		if (zoomModel != null) {
			zoomModel.setPreviousUIState(previousUIState);
		} else {
			this.previousUIState = previousUIState;
		}
	}

	public SearchUIState getCurrentUIState() {
		if (zoomModel != null) {
			return zoomModel.getCurrentUIState();
		}
		return currentUIState;
	}

	public void setCurrentUIState(SearchUIState currentUIState) {
		if (zoomModel != null) {
			zoomModel.setCurrentUIState(currentUIState);
		} else {
			this.currentUIState = currentUIState;
		}
	}

	public SearchViewUIDataResponseContent getPreviousDataResponseContent() {
		if (zoomModel != null) {
			return zoomModel.getPreviousDataResponseContent();
		}
		return previousDataResponseContent;
	}

	public void setPreviousDataResponseContent(
			SearchViewUIDataResponseContent previousDataResponseContent) {
		if (zoomModel != null) {
			zoomModel.setPreviousDataResponseContent(previousDataResponseContent);
		} else {
			this.previousDataResponseContent = previousDataResponseContent;
		}
	}

	public SearchViewUIDataResponseContent getCurrentDataResponseContent() {
		if (zoomModel != null) {
			return zoomModel.getCurrentDataResponseContent();
		}
		return currentDataResponseContent;
	}

	public void setCurrentDataResponseContent(
			SearchViewUIDataResponseContent currentDataResponseContent) {
		if (zoomModel != null) {
			zoomModel.setCurrentDataResponseContent(currentDataResponseContent);
		} else {
			this.currentDataResponseContent = currentDataResponseContent;
		}
	}

	/**
	 * Maps the current result's table model to a code: 0 for records, 2 for transactions, 1 for
	 * other models, and -1 when there is no model.
	 */
	public int getDataType() {
		int dataType = -1;
		SearchResult currentResult = getCurrentResult();
		if (currentResult != null && currentResult.getTableDataModel() != null && currentResult
				.getTableDataModel().getDataModel() != null) {
			SearchUITableDataModel tableDataModel = currentResult
					.getTableDataModel();
			SearchResultDataModel dataModel = tableDataModel.getDataModel();
			if (dataModel != null) {
				if (dataModel instanceof SearchResultRecordsModel) {
					dataType = 0;
				} else if (dataModel instanceof SearchResultTransactionsModel) {
					dataType = 2;
				} else {
					dataType = 1;
				}
			}
		}
		return dataType;
	}

	public boolean isZoomModel() {
		return isZoomModel;
	}

	public SearchModel getZoomModel() {
		return zoomModel;
	}

	public void resetZoomModel() {
		resetZoomModel(false);
	}

	/**
	 * With keepTimeContext, the child's time context is copied into this model's context before
	 * the child is disposed, so the parent keeps the zoomed range.
	 */
	public void resetZoomModel(boolean keepTimeContext) {
		if (zoomModel != null) {
			if (keepTimeContext) {
				context.setTimeContext(
						zoomModel.getContext().getTimeContext(), false);
			}
			zoomModel.dispose();
			zoomModel = null;
		}
	}

	public SearchModel getParentModel() {
		return parentModel;
	}

	/**
	 * While zoomed, only the child's UI and data states are cleared.
	 */
	public void resetUIStates() {
		if (zoomModel != null) {
			zoomModel.resetUIStates();
		} else {
			resetUIState();
			resetDataState();
		}
	}

	public void resetUIState() {
		if (zoomModel != null) {
			zoomModel.resetUIState();
		} else {
			setCurrentUIState(null);
			setPreviousUIState(null);
		}
	}

	public void resetDataState() {
		if (zoomModel != null) {
			zoomModel.resetDataState();
		} else {
			setCurrentDataResponseContent(null);
			setPreviousDataResponseContent(null);
		}
	}

	public void addLogComputationResults(String logId,
			ComputationResults computationResults) {
		if (zoomModel != null) {
			zoomModel.addLogComputationResults(logId, computationResults);
		} else {
			getCurrentResult().addLogComputationResults(logId,
					computationResults);
		}
	}

	public HealthViewResult getHealthViewResult(String type) {
		if (zoomModel != null) {
			return zoomModel.getHealthViewResult(type);
		}
		return getCurrentResult().getHealthViewResult(type, true);
	}

	/**
	 * Not forwarded to the zoom child. The live watcher reads this model's own flag to choose
	 * between the two age limits.
	 */
	public boolean isPaused() {
		return paused;
	}

	public long getLastDataResponseUpdate() {
		return lastDataResponseUpdate;
	}

	public void setLastDataResponseUpdate(long lastDataResponseUpdate) {
		this.lastDataResponseUpdate = lastDataResponseUpdate;
	}

	public SearchResultDataModel getPreparedInAdvance() {
		return preparedInAdvance;
	}

	public void setPreparedInAdvance(SearchResultDataModel preparedInAdvance) {
		this.preparedInAdvance = preparedInAdvance;
	}

	public boolean isDrillDownToPreparedResult() {
		return isDrillDownToPreparedResult;
	}

	public void setDrillDownToPreparedResult(boolean drillDownToPreparedResult) {
		isDrillDownToPreparedResult = drillDownToPreparedResult;
	}

	public String getDrillDownOwnerId() {
		return drillDownOwnerId;
	}

	public void setDrillDownOwnerId(String drillDownOwnerId) {
		this.drillDownOwnerId = drillDownOwnerId;
	}

	public SearchModelCustomStatus getCustomStatus() {
		return customStatus;
	}

	public void setCustomStatus(SearchModelCustomStatus customStatus) {
		this.customStatus = customStatus;
	}

	/**
	 * Whether the original data is needed: when raw data is displayed or when
	 * it is forced by configuration.
	 */
	public boolean isNeedOriginalData() {
		// getContext() returns the zoom child's context while zoomed, so its view mode counts.
		SearchEventsViewContext eventsContext = getContext().getEventsContext();
		return DataViewMode.RAW_DATA == eventsContext.getDataViewMode() || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.forceAddOriginalData", false);
	}

	public void setDataViewMode(DataViewMode dataViewMode) {
		SearchEventsViewContext eventsContext = getContext().getEventsContext();
		eventsContext.setDataViewMode(dataViewMode);
	}

	public MultiSearchModelDataUpdater getMultiUpdaters() {
		return multiUpdaters;
	}

	public void setMultiUpdaters(MultiSearchModelDataUpdater multiUpdaters) {
		this.multiUpdaters = multiUpdaters;
	}

	public String getSearchId() {
		return searchId;
	}

	public void setSearchId(String searchId) {
		this.searchId = searchId;
	}

	public SearchConfigWrapper getConfig() {
		return config;
	}

	public void setConfig(SearchConfigWrapper config) {
		this.config = config;
	}

	public void setExternalRunner(Future<?> externalRunner) {
		this.externalRunner = externalRunner;
	}

	public SearchRunner getOriginalSearchRunner() {
		return originalSearchRunner;
	}

	public void setOriginalSearchRunner(SearchRunner originalSearchRunner) {
		this.originalSearchRunner = originalSearchRunner;
	}

	/**
	 * True once an edit, zoom or filter has saved the first runner, and false again after
	 * createSearchRunner(request) starts a new search.
	 */
	public boolean haveOriginalModel(){
		return originalSearchRunner!=null;
	}

}
