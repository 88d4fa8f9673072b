/*
 * Gathers the state of one search: the view, time, layout and execution contexts, a map of
 * component contexts keyed by string, the search term in three forms, the user context and a
 * requester type. Most methods only pass through to viewContext or timeContext, so the real rules
 * live in those classes. Interval changes made through setFixedInterval and graph zooming both
 * finish by syncing the visibility of the "simpleSearchLayer" options group with
 * timeContext.isAllowDisplayAnalyticsLayer. Only the fixed time interval goes through the XML
 * configuration round trip.
 */
package zalmerio.eye.search;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.context.SearchComponentContext;
import zalmerio.eye.search.context.SearchEventsViewContext;
import zalmerio.eye.search.context.SearchExecutionContext;
import zalmerio.eye.search.context.SearchTimeContext;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.search.ui.model.chartbuilders.SearchChartModelBuilder;
import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ui.FixedIntervalsMenu;

public class SearchContext implements XmlCofingFile {

	protected static final Logger log = Logger.getLogger(SearchContext.class);
	
	/**
	 * Element and attribute names that getConfiguration writes and setConfiguration reads back, so
	 * the two must stay in step.
	 */
	public static final String SEARCH_CONTEXT_TAG = "SearchContext"; 
	public static final String TIME_INTERVAL_ATT = "timeInterval";
	
	
	/**
	 * Backs nearly all display getters and setters; setSearchViewContext swaps it out, while reset
	 * clears it in place.
	 */
	protected SearchViewContext viewContext = new SearchViewContext(); 
	/**
	 * This class never reassigns the field: setTimeContext copies the given context into this
	 * instance instead of replacing it.
	 */
	protected SearchTimeContext timeContext = new SearchTimeContext(); 
	protected SearchLayoutContext layoutContext = new SearchLayoutContext();
	protected SearchExecutionContext executionContext = new SearchExecutionContext();
	
	/**
	 * Holds per-component state by key; getEventsContext creates its entry under
	 * "events-view-context" the first time it is needed.
	 */
	protected Map<String, SearchComponentContext> componentsContext = new HashMap();
	
	protected String searchTerm;
	protected String fancySearchTerm;
	protected String originalSearchTerm;
	protected UserContext userContext;
	protected int requesterType = 0;
	

	/**
	 * The view, time and execution contexts are reset in place, but the layout context is replaced
	 * with a new object. The user context, requester type and component contexts are kept.
	 */
	public void reset() {
		viewContext.reset();
		timeContext.reset();
		layoutContext = new SearchLayoutContext();
		executionContext.reset();
		searchTerm = null;
		fancySearchTerm = null;
		originalSearchTerm = null;
	}
	
	/**
	 * The view context receives the element even when it is null. The interval falls back to
	 * "last24Hours" both when there is no element and, through the default passed to
	 * XMLUtil.getAttribute, when the attribute is missing. Going through setFixedInterval also
	 * refreshes the analytics layer visibility.
	 */
	@Override
	public void setConfiguration(Element elem) {
		viewContext.setConfiguration(elem);
		if(elem == null){
			setFixedInterval("last24Hours", true);
		}
		else{
			setFixedInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, "last24Hours"), true);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SEARCH_CONTEXT_TAG);
		elem.setAttribute(TIME_INTERVAL_ATT, getFixedInterval());
		return elem;
	}	
	
	/**
	 * Returns a fresh context that is not attached to this search; setSearchViewContext must be
	 * called to use it.
	 */
	public SearchViewContext createSearchViewContext() {
		return new SearchViewContext();
	}
	
	public void setSearchViewContext(SearchViewContext viewContext) {
		setSearchViewContext(viewContext, true);
	}
	/**
	 * With update set, the incoming context first takes over state from the current one, and only
	 * then is the field replaced. Reversing these two steps would lose the old context before it
	 * could be copied from. The one-argument overload always updates.
	 */
	public void setSearchViewContext(SearchViewContext viewContext, boolean update) {
		if(update)
		{
			viewContext.update(this.viewContext);
		}
		this.viewContext = viewContext;
	}		
	
	public String getSearchType() {
		return viewContext.getSearchType();
	}	
	public void setSearchType(String searchType) {
		viewContext.setSearchType(searchType);
	}	
	
	public String getViewType() {
		return viewContext.getViewType();
	}	
	/**
	 * A change made by the user first clears the pending options-group updates, then applies the
	 * view type; setViewGroupType and setOptionSelection follow the same order.
	 */
	public void setViewType(String viewType, boolean isUser) {
		if(isUser)
		{
			viewContext.clearOptionsGroupsUpdates();
		}
		viewContext.setViewType(viewType, isUser);			
	}	
	public boolean isDisplayLine() {
		return viewContext.isDisplayLine();
	}	
	public void setDisplayLine(boolean displayLine) {
		viewContext.setDisplayLine(displayLine);
	}	
	public boolean isDisplayBar() {
		return viewContext.isDisplayBar();
	}	
	public void setDisplayBar(boolean displayBar) {
		viewContext.setDisplayBar(displayBar);
	}	
	
	public boolean isDisplayPie() {
		return viewContext.isDisplayPie();
	}	
	public void setDisplayPie(boolean displayPie) {
		viewContext.setDisplayPie(displayPie);
	}	
		
	public boolean isDisplayMap() {
		return viewContext.isDisplayMap();
	}	
	public void setDisplayMap(boolean displayMap) {
		viewContext.setDisplayMap(displayMap);
	}	
	
	public String getViewGroupType() {
		return viewContext.getViewGroupType();
	}	
	public void setViewGroupType(String viewGroupType, boolean isUser) {
		if(isUser)
		{
			viewContext.clearOptionsGroupsUpdates();
		}
		viewContext.setViewGroupType(viewGroupType, isUser);			
	}

	public void setOptionSelection(String optionKey, boolean isSelected, boolean isUser) {
		if(isUser)
		{
			viewContext.clearOptionsGroupsUpdates();
		}
		viewContext.setOptionSelection(optionKey, isSelected, isUser);			
	}
	
	
	public boolean isDisplaySummary() {
		return viewContext.isDisplaySummary();
	}	
	public void setDisplaySummary(boolean displaySummary) {
		viewContext.setDisplaySummary(displaySummary);
	}	
	
	public boolean isDisplaySummaryLine() {
		return viewContext.isDisplaySummaryLine();
	}	
	public void setDisplaySummaryLine(boolean displaySummaryLine) {
		viewContext.setDisplaySummaryLine(displaySummaryLine);
	}	
	
	public boolean isDisplaySummaryBar() {
		return viewContext.isDisplaySummaryBar();
	}	
	public void setDisplaySummaryBar(boolean displaySummaryBar) {
		viewContext.setDisplaySummaryBar(displaySummaryBar);
	}	
	
	
	
	public boolean isDisplaySplit() {
		return viewContext.isDisplaySplit();
	}	
	public void setDisplaySplit(boolean displaySplit) {
		viewContext.setDisplaySplit(displaySplit);
	}
	
	public boolean isDisplaySplitLine() {
		return viewContext.isDisplaySplitLine();
	}	
	public void setDisplaySplitLine(boolean displaySplitLine) {
		viewContext.setDisplaySplitLine(displaySplitLine);
	}	
	
	
	public boolean isDisplaySplitBar() {
		return viewContext.isDisplaySplitBar();
	}	
	public void setDisplaySplitBar(boolean displaySplitBar) {
		viewContext.setDisplaySplitBar(displaySplitBar);
	}	
	
	
	public boolean isDisplayStack() {
		return viewContext.isDisplayStack();
	}	
	public void setDisplayStack(boolean displayStack) {
		viewContext.setDisplayStack(displayStack);
	}	
	
	public boolean isDisplayOptionsGroups() {
		return viewContext.isDisplayOptionsGroups();
	}	
	public void setDisplayOptionsGroups(boolean displayOptionsGroups) {
		viewContext.setDisplayOptionsGroups(displayOptionsGroups);
	}	
	
	public List<SearchViewOptionsGroup> getOptionsGroups() {
		return viewContext.getOptionsGroups();
	}	
	public SearchViewOptionsGroup getOptionsGroup(String id) {
		return viewContext.getOptionsGroup(id);
	}
	public String getOptionsGroupSelectedOptions(String id) {
		return viewContext.getOptionsGroupSelectedOptions(id);
	}	
	public void setOptionsGroups(List<SearchViewOptionsGroup> optionsGroups) {
		viewContext.setOptionsGroups(optionsGroups);
	}	
	public void addOptionsGroup(SearchViewOptionsGroup optionsGroup) {
		viewContext.addOptionsGroup(optionsGroup);
	}
	public int getNumberOfVisibleOptionsGroups() {
		return viewContext.getNumberOfVisibleOptionsGroups();
	}
	public SearchViewOptionsGroup getOptionsGroupById(String id) {
		return viewContext.getOptionsGroupById(id);
	}
	
	public boolean isDashboardAnalysisActive() {
		return viewContext.isDashboardAnalysisActive();
	}
	public void setDashboardAnalysisActive(boolean dashboardAnalysisActive) {
		viewContext.setDashboardAnalysisActive(dashboardAnalysisActive);
	}

	
	public boolean isEventsCollapsed() {
		return viewContext.isEventsCollapsed();
	}	
	public void setEventsCollapsed(boolean eventsCollapsed) {
		viewContext.setEventsCollapsed(eventsCollapsed);
	}	
	
	public HashMap<String, FilterCollection> getColorMarkingFilters() {
		return viewContext.getColorMarkingFilters();
	}
	public void setColorMarkingFilters(HashMap<String, FilterCollection> colorMarkingFilters) {
		viewContext.setColorMarkingFilters(colorMarkingFilters);
	}
	public void addColorMarkingFilter(String color, String textToMark) {
		viewContext.addColorMarkingFilter(color, textToMark);
	}
	public void addColorMarkingFilter(String color, String textToMark, int colInd) {
		viewContext.addColorMarkingFilter(color, textToMark, colInd);
	}
	public void removeColorMarkingFilter(String color) {
		viewContext.removeColorMarkingFilter(color);
	}
	
	public SearchColorMarking getColorMarking() {
		return viewContext.getColorMarking();
	}
	public void setColorMarking(SearchColorMarking colorMarking) {
		viewContext.setColorMarking(colorMarking);
	}
	public SearchChartModelBuilder getChartModelBuilder() {
		return viewContext.getChartModelBuilder();
	}
	public SearchViewContext getViewContext() {
		return viewContext;
	}
	public String getSearchTerm() {
		return searchTerm;
	}
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	public String getFancySearchTerm() {
		return fancySearchTerm;
	}
	public void setFancySearchTerm(String fancySearchTerm) {
		this.fancySearchTerm = fancySearchTerm;
	}
	public String getOriginalSearchTerm() {
		return originalSearchTerm;
	}
	public void setOriginalSearchTerm(String originalSearchTerm) {
		this.originalSearchTerm = originalSearchTerm;
	}

	/**
	 * Returns null when no user context is set, so callers must handle a missing time zone.
	 */
	public String getTimeZoneId() {
		if(userContext != null)
		{
			return userContext.getTimeZoneId();
		}
		return null;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * Passes the same user context on to the time context, so time calculations use that user as
	 * well.
	 */
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
		if(timeContext != null)
		{
			timeContext.setUserContext(userContext);
		}
	}
	
	/**
	 * Reads the MS_TO_ROUND value through the time context instance.
	 */
	public long getMsToRound() {
		return timeContext.MS_TO_ROUND;
	}	
	
	public SearchTimeContext getTimeContext() {
		return timeContext;
	}
	public void setTimeContext(SearchTimeContext timeContext) {
		setTimeContext(timeContext, true);
	}	
	/**
	 * Copies the given context into the existing one; keepZoomInData chooses whether the zoom-in
	 * stack survives the copy, and the one-argument overload passes true.
	 */
	public void setTimeContext(SearchTimeContext timeContext, boolean keepZoomInData) {
		this.timeContext.updateFromSearchTimeContext(timeContext, keepZoomInData);
	}
	
	public FixedIntervalsMenu getFixedIntervalsMenu() {
		return timeContext.getFixedIntervalsMenu();
	}
	
	public String getFixedIntervalByIndex(int index) {
		return timeContext.getFixedIntervalByIndex(index);
	}
	
	public String getFixedIntervalName() {
		return timeContext.getFixedIntervalName();
	}
	
	public String getFixedIntervalValue() {
		return timeContext.getFixedIntervalValue();
	}
	public String getFixedInterval() {
		return timeContext.getFixedInterval();
	}
	
	/**
	 * After the interval changes, the analytics layer group is shown or hidden to match what the
	 * new time range allows.
	 */
	public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero) {
		timeContext.setFixedInterval(fixedInterval, roundMinTimeToZero);
		updateAnalyticsLayerOptionsGroupVisible();
	}
	
	public String getFixedIntervalForCacheSearch() {
		return timeContext.getFixedIntervalForCacheSearch();
	}
	
	public void setFixedIntervalForCacheSearch(String fixedIntervalForCacheSearch) {
		timeContext.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);
	}
	
	public boolean allowZoomInCalendar() {
		return timeContext.allowZoomInCalendar();
	}
	
	public void zoomInCalendar() {
		timeContext.zoomInCalendar();
	}
	
	public boolean allowZoomOutCalendar() {
		return timeContext.allowZoomOutCalendar();
	}
	
	public void zoomOutCalendar() {
		timeContext.zoomOutCalendar();
	}
	
	
	
	
	public DateFilter getTimeFilter() {
		return timeContext.getTimeFilter();
	}
	public void setTimeFilter(DateFilter timeFilter) {
		timeContext.setTimeFilter(timeFilter);
	}
	
	
	
	/**
	 * This overload passes evenIfNull as false.
	 */
	public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
		updateTimeFilter(dateFormat, minDateStr,  maxDateStr, false);
	}
	public void updateTimeFilter(long startTime, long endTime, boolean evenIfNull){
		timeContext.updateTimeFilter(startTime, endTime, evenIfNull);
	}
	public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr, boolean evenIfNull) {
		timeContext.updateTimeFilter(dateFormat, minDateStr, maxDateStr, evenIfNull);
		
	}
	public void updateTimeFilter(Date newMinDate, Date newMaxDate, boolean evenIfNull) {
		timeContext.updateTimeFilter(newMinDate, newMaxDate, evenIfNull);
	}
	
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate) {
		updateDefaultCustomTimeFilter(minDate, maxDate, false);
	}
	/**
	 * Sets the bounds first and then marks the interval "custom". It calls the time context
	 * directly, so updateAnalyticsLayerOptionsGroupVisible does not run here.
	 */
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate, boolean evenIfNull) {
		timeContext.updateTimeFilter(minDate, maxDate, evenIfNull);		
		timeContext.setFixedInterval("custom", true);
	}
	
		
	/**
	 * Pushes a snapshot of the current time filter onto the zoom-in stack and then zooms to the
	 * given range. Cloning keeps later changes to the live filter out of the pushed copy. With no
	 * filter, null is pushed and evenIfNull becomes true. When isParentStr is "true", the stack is
	 * cleared first, so zooming twice from the parent leaves one entry rather than two.
	 */
	public void zoomInGraph(String startTimeStr, String endTimeStr, String isParentStr, long uiSteps) {
		DateFilter df = getTimeFilter();
		boolean evenIfNull = false;
		if(df != null)
		{
			df = (DateFilter)getTimeFilter().clone();
		}
		else{
			evenIfNull = true;
		}

		if(isParentStr != null && isParentStr.equals("true"))
		{
			timeContext.clearZoomInDateFilters();
		}
		timeContext.addZoomInDateFilter(df);
		timeContext.zoomInGraph(startTimeStr, endTimeStr, uiSteps,evenIfNull);
		updateAnalyticsLayerOptionsGroupVisible();
	}
	
	/**
	 * Pops the most recent zoom filter and restores it. When none comes back, the interval falls
	 * back to "allData". Either way, the analytics layer visibility is then re-synced.
	 */
	public void zoomOutGraph() {
		DateFilter df = timeContext.removeLastZoomInDateFilter();
		if(df != null)
		{
			setTimeFilter(df);
		}
		else
		{
			setFixedInterval("allData", true);
		}
		updateAnalyticsLayerOptionsGroupVisible();
	}
	
	
	
	/**
	 * Looks up the options group by the id "simpleSearchLayer" and does nothing when the view
	 * context has no such group.
	 */
	private void updateAnalyticsLayerOptionsGroupVisible() {
		SearchViewOptionsGroup analyticsLayerOptionsGroup = viewContext.getOptionsGroupById("simpleSearchLayer");
		if(analyticsLayerOptionsGroup != null)
		{
			analyticsLayerOptionsGroup.setVisible(timeContext.isAllowDisplayAnalyticsLayer());
		}		
	}

	public void previousGraphTime(){
		timeContext.previousGraphTime();
	}

	public void nextGraphTime(){
		timeContext.nextGraphTime();
	}
	
	public long getStartTime() {
		return timeContext.getStartTime();
	}
	public void setStartTime(long startTime) {
		timeContext.setStartTime(startTime);
	}
	public long getEndTime() {
		return timeContext.getEndTime();
	}
	public void setEndTime(long endTime) {
		timeContext.setEndTime(endTime);
	}
	public boolean isValidateCacheTimes() {
		return timeContext.isValidateCacheTimes();
	}
	public void setValidateCacheTimes(boolean validateCacheTimes) {
		timeContext.setValidateCacheTimes(validateCacheTimes);
	}
	public long getDataSteps() {
		return timeContext.getDataSteps();
	}
	public void setDataSteps(long dataSteps) {
		timeContext.setDataSteps(dataSteps);
	}
	public long getUISteps() {
		return timeContext.getUISteps();
	}
	public void setUISteps(long uiSteps) {
		timeContext.setUISteps(uiSteps);
	}
	public List getZoomInDateFilters() {
		return timeContext.getZoomInDateFilters();
	}
	
	public DateFilter getLastZoomInDateFilter() {
		return timeContext.getLastZoomInDateFilter();
	}
	
	public void clearZoomInDateFilters() {		
		timeContext.clearZoomInDateFilters();
	}
	
	public boolean isAllowDisplayAnalyticsLayer() {
		return timeContext.isAllowDisplayAnalyticsLayer();
	}
	
	public SearchExecutionContext getExecutionContext() {
		return executionContext;
	}

	/**
	 * Replaces the context, and reset then resets this new instance in place.
	 */
	public void setExecutionContext(SearchExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	public int getRequesterType() {
		return requesterType;
	}

	public void setRequesterType(int requesterType) {
		this.requesterType = requesterType;
	}
	

	public SearchLayoutContext getLayoutContext() {
		return layoutContext;
	}

	public void setLayoutContext(SearchLayoutContext layoutContext) {
		this.layoutContext = layoutContext;
	}
	
	/**
	 * Using a key that is already present replaces the context stored under it.
	 */
	public void addComponentContext(String key, SearchComponentContext context) {
		componentsContext.put(key, context);
	}
	
	public SearchComponentContext getComponentContext(String key) {
		return componentsContext.get(key);
	}

	public Map<String, SearchComponentContext> getComponentsContext() {
		return componentsContext;
	}

	public void setComponentsContext(Map<String, SearchComponentContext> componentsContext) {
		this.componentsContext = componentsContext;
	}
	
	/**
	 * Creates the events context and registers it on first use, so later calls return the same
	 * instance. Anything else stored under "events-view-context" makes the cast throw a
	 * ClassCastException.
	 */
	public SearchEventsViewContext getEventsContext() {
		SearchEventsViewContext result = (SearchEventsViewContext) getComponentContext("events-view-context"); 
		if(result == null) {
			result = new SearchEventsViewContext();
			addComponentContext("events-view-context", result);
		}
		return result;
	}
	
}
