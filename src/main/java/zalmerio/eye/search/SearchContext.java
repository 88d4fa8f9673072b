/*
 * Holds the state of one search session by combining view, time, layout, execution and
 * saved-search sub-contexts with a string-keyed map of component contexts. Most public methods
 * delegate to one of these. Interval changes and graph zooms go through the time context and then
 * refresh the visibility of the "simpleSearchLayer" options group from the time context's
 * analytics-layer flag. Reruns drop component contexts whose reset hooks report they are stale.
 * UI-state and events-view contexts are created lazily under fixed keys in that same map, so they
 * share its lifecycle.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.context.SavedSearchContext;
import zalmerio.eye.search.context.SearchComponentContext;
import zalmerio.eye.search.context.SearchExecutionContext;
import zalmerio.eye.search.context.SearchTimeContext;
import zalmerio.eye.search.context.SearchUIChartComponentContext;
import zalmerio.eye.search.context.SearchUIViewComponentContext;
import zalmerio.eye.search.context.cep.CEPEventsUIViewUserPrefs;
import zalmerio.eye.search.context.uiviewcontext.SimpleEventsUIViewUserPrefs;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.search.ui.model.chartbuilders.SearchChartModelBuilder;
import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ui.FixedIntervalsMenu;
import zalmerio.eye.search.context.SearchEventsViewContext;

/**
 * The XML round trip is not symmetric: getConfiguration writes only the time interval attribute,
 * while setConfiguration also hands the whole element to the view context.
 */
public class SearchContext implements XmlCofingFile {
	
	protected static final Logger log = Logger.getLogger(SearchContext.class);

	public static final String SEARCH_CONTEXT_TAG = "SearchContext";
	
	/**
	 * Replaced wholesale by setSearchViewContext, so a caller that kept the old reference keeps
	 * the old object.
	 */
	protected SearchViewContext viewContext = new SearchViewContext();
	
	/**
	 * The shown setters never replace this instance; setTimeContext copies into it, so references
	 * obtained from getTimeContext stay current.
	 */
	protected SearchTimeContext timeContext = new SearchTimeContext();
	
	protected SearchLayoutContext layoutContext = new SearchLayoutContext();
	
	protected SearchExecutionContext executionContext = new SearchExecutionContext();
	
	protected SavedSearchContext savedSearchContext = new SavedSearchContext();
	
	/**
	 * Component contexts are keyed by string, and the UI-state and events-view contexts live here
	 * too. Only the prefix and rerun cleanups accept a null map; the other accessors dereference
	 * it directly.
	 */
	protected Map<String,SearchComponentContext> componentsContext = new HashMap<String,SearchComponentContext>();

	/**
	 * Plain holders for three forms of the search text; nothing here derives one from another, and
	 * reset() nulls all three.
	 */
	protected String searchTerm;
	protected String fancySearchTerm;
	protected String originalSearchTerm;
	/**
	 * Source of the time zone and pushed into the time context by setUserContext; reset() leaves
	 * it untouched.
	 */
	protected UserContext userContext;
	
	
	/**
	 * Starts at 0 and is not changed by reset().
	 */
	protected int requesterType = 0;
	
	/**
	 * Most sub-contexts are reset in place, but the layout context is replaced with a fresh
	 * instance. The component map, user context and requester type survive a reset.
	 */
	public void reset() {
		this.viewContext.reset();
		this.timeContext.reset();
		this.layoutContext = new SearchLayoutContext();
		this.executionContext.reset();
		this.savedSearchContext.reset();
		this.searchTerm = null;
		this.fancySearchTerm = null;
		this.originalSearchTerm = null;
	}
	
	// Configuration
	public static final String TIME_INTERVAL_ATT = "timeInterval";
	@Override
	public void setConfiguration(Element elem) {
		this.viewContext.setConfiguration(elem);
		if(null == elem) {
			setFixedInterval("last24Hours", true);
		} else {
			setFixedInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, "last24Hours"), true);
		}
	}
	@Override
	public Element getConfiguration(Document doc) {
		// Only the current fixed interval name is persisted, so a
		// setConfiguration/getConfiguration cycle preserves the interval but no view state.
		Element elem = doc.createElement(SEARCH_CONTEXT_TAG);
		elem.setAttribute(TIME_INTERVAL_ATT, getFixedInterval());
		return elem;
	}
	
	// ****************** SearchViewContext ***********************
	
	public SearchViewContext createSearchViewContext() {
    	// Returns a detached instance; it only takes effect after being passed to
    	// setSearchViewContext.
    	return new SearchViewContext();
    }
	
	public void setSearchViewContext(SearchViewContext viewContext) {
		setSearchViewContext(viewContext, true);
	}
	
    /**
     * With update true, the incoming context is first updated from the current one, so it must be
     * non-null. With update false, the current context is simply dropped.
     */
    public void setSearchViewContext(SearchViewContext viewContext, boolean update) {
    	if(update) {
    		viewContext.update(this.viewContext);
    	}
    	this.viewContext = viewContext;
    }
	
	public String getSearchType() {
		return this.viewContext.getSearchType();
	}
	
	public void setSearchType(String searchType) {
		this.viewContext.setSearchType(searchType);
	}
	
	public String getViewType() {
		return this.viewContext.getViewType();
	}
	
	public void setViewType(String viewType, boolean isUser) {
		// A user-initiated change first clears pending options-group updates; a programmatic
		// change (isUser false) keeps them. The same pattern appears in setViewGroupType and
		// setOptionSelection.
		if(isUser) {
			this.viewContext.clearOptionsGroupsUpdates();
		}
		this.viewContext.setViewType(viewType, isUser);
	}
	
	public boolean isDisplayLine() {
		return this.viewContext.isDisplayLine();
	}
	
	public void setDisplayLine(boolean displayLine) {
		this.viewContext.setDisplayLine(displayLine);
	}
	
	public boolean isDisplayBar() {
		return this.viewContext.isDisplayBar();
	}
	
	public void setDisplayBar(boolean displayBar) {
		this.viewContext.setDisplayBar(displayBar);
	}
	
	public boolean isDisplayPie() {
		return this.viewContext.isDisplayPie();
	}
	
	public void setDisplayPie(boolean displayPie) {
		this.viewContext.setDisplayPie(displayPie);
	}
	
	public boolean isDisplayMap() {
		return this.viewContext.isDisplayMap();
	}
	
	public void setDisplayMap(boolean displayMap) {
		this.viewContext.setDisplayMap(displayMap);
	}
	
	public String getViewGroupType() {
		return this.viewContext.getViewGroupType();
	}
	
	public void setViewGroupType(String viewGroupType, boolean isUser) {
		if(isUser) {
			this.viewContext.clearOptionsGroupsUpdates();
		}
		this.viewContext.setViewGroupType(viewGroupType, isUser);
	}
	
	public void setOptionSelection(String optionKey, boolean isSelected, boolean isUser) {
		if(isUser) {
			this.viewContext.clearOptionsGroupsUpdates();
		}
		this.viewContext.setOptionSelection(optionKey, isSelected, isUser);
	}
	
	public boolean isDisplaySummary() {
		return this.viewContext.isDisplaySummary();
	}
	
	public void setDisplaySummary(boolean displaySummary) {
		this.viewContext.setDisplaySummary(displaySummary);
	}
	
	public boolean isDisplaySummaryLine() {
		return this.viewContext.isDisplaySummaryLine();
	}
	
	public void setDisplaySummaryLine(boolean displaySummaryLine) {
		this.viewContext.setDisplaySummaryLine(displaySummaryLine);
	}
	
	public boolean isDisplaySummaryBar() {
		return this.viewContext.isDisplaySummaryBar();
	}
	
	public void setDisplaySummaryBar(boolean displaySummaryBar) {
		this.viewContext.setDisplaySummaryBar(displaySummaryBar);
	}
	
	public boolean isDisplaySplit() {
		return this.viewContext.isDisplaySplit();
	}
	
	public void setDisplaySplit(boolean displaySplit) {
		this.viewContext.setDisplaySplit(displaySplit);
	}

	public boolean isDisplaySplitLine() {
		return this.viewContext.isDisplaySplitLine();
	}

	public void setDisplaySplitLine(boolean displaySplitLine) {
		this.viewContext.setDisplaySplitLine(displaySplitLine);
	}

	public boolean isDisplaySplitBar() {
		return this.viewContext.isDisplaySplitBar();
	}

	public void setDisplaySplitBar(boolean displaySplitBar) {
		this.viewContext.setDisplaySplitBar(displaySplitBar);
	}
	
	public boolean isDisplayStack() {
		return this.viewContext.isDisplayStack();
	}

	public void setDisplayStack(boolean displayStack) {
		this.viewContext.setDisplayStack(displayStack);
	}

	public boolean isDisplayOptionsGroups() {
		return this.viewContext.isDisplayOptionsGroups();
	}
	
	public void setDisplayOptionsGroups(boolean displayOptionsGroups) {
		this.viewContext.setDisplayOptionsGroups(displayOptionsGroups);
	}
	
	public List<SearchViewOptionsGroup> getOptionsGroups() {
		return this.viewContext.getOptionsGroups();
	}
	
	public SearchViewOptionsGroup getOptionsGroup(String id) {
		return this.viewContext.getOptionsGroup(id);
	}
	
	public String getOptionsGroupSelectedOptions(String id) {
		return this.viewContext.getOptionsGroupSelectedOptions(id);
	}
	
	public void setOptionsGroups(List<SearchViewOptionsGroup> optionsGroups) {
		this.viewContext.setOptionsGroups(optionsGroups);
	}
	
	public void addOptionsGroup(SearchViewOptionsGroup optionsGroup) {
		this.viewContext.addOptionsGroup(optionsGroup);
	}
	
	public int getNumberOfVisibleOptionsGroups() {
		return this.viewContext.getNumberOfVisibleOptionsGroups();
	}

	public SearchViewOptionsGroup getOptionsGroupById(String id) {
		return this.viewContext.getOptionsGroupById(id);
	}

	public boolean isDashboardAnalysisActive() {
		return this.viewContext.isDashboardAnalysisActive();
	}

	public void setDashboardAnalysisActive(boolean dashboardAnalysisActive) {
		this.viewContext.setDashboardAnalysisActive(dashboardAnalysisActive);
	}
	
	public boolean isEventsCollapsed() {
		return this.viewContext.isEventsCollapsed();
	}

	public void setEventsCollapsed(boolean eventsCollapsed) {
		this.viewContext.setEventsCollapsed(eventsCollapsed);
	}

	
	// color marking
	public HashMap<String, FilterCollection> getColorMarkingFilters() {
		return this.viewContext.getColorMarkingFilters();
	}

	public void setColorMarkingFilters(HashMap<String, FilterCollection> colorMarkingFilters) {
		this.viewContext.setColorMarkingFilters(colorMarkingFilters);
	}
	
	public void addColorMarkingFilter(String color, String textToMark) {
		this.viewContext.addColorMarkingFilter(color, textToMark);
	}
	
	public void addColorMarkingFilter(String color, String textToMark, int colInd) {
		this.viewContext.addColorMarkingFilter(color, textToMark, colInd);
	}
	
	public void removeColorMarkingFilter(String color) {
		this.viewContext.removeColorMarkingFilter(color);
	}
	
	public SearchColorMarking getColorMarking() {
		return this.viewContext.getColorMarking();
	}

	public void setColorMarking(SearchColorMarking colorMarking) {
		this.viewContext.setColorMarking(colorMarking);
	}

	
	
	
	public SearchChartModelBuilder getChartModelBuilder() {
		return viewContext.getChartModelBuilder();
    }


	public SearchViewContext getViewContext() {
		return viewContext;
	}
	
	// ******************** SearchTimeContext ************************
	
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
	
	public String getTimeZoneId() {
		// Returns null when no user context has been set.
		if(this.userContext != null) {
			return this.userContext.getTimeZoneId();
		}
		return null;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		// Forwarding to the time context keeps its time computations on the same user, and so the
		// same time zone, as getTimeZoneId.
		this.userContext = userContext;
		if(timeContext != null) {
			this.timeContext.setUserContext(userContext);
		}
	}
	
	public long getMsToRound() {
		return timeContext.MS_TO_ROUND;
	}

	public SearchTimeContext getTimeContext() {
		return timeContext;
	}

	public void setTimeContext(SearchTimeContext timeContext) {
		// Defaults to keeping zoom-in history.
		setTimeContext(timeContext, true);
	}
	
	public void setTimeContext(SearchTimeContext timeContext, boolean keepZoomInData) {
		// Copies the given context's data into the existing instance rather than storing it, so
		// the argument itself is not retained.
		this.timeContext.updateFromSearchTimeContext(timeContext, keepZoomInData);
	}
	
	public FixedIntervalsMenu getFixedIntervalsMenu() {
		return this.timeContext.getFixedIntervalsMenu();
	}
	
	// ********************* Date functions ****************************
	
	public String getFixedIntervalByIndex(int index) {
		return this.timeContext.getFixedIntervalByIndex(index);
	}
	
	public String getFixedIntervalName() {
		return this.timeContext.getFixedIntervalName();
   	}
	
	public String getFixedIntervalValue() {
		return this.timeContext.getFixedIntervalValue();
   	}

	public String getFixedInterval() {
		return this.timeContext.getFixedInterval();
	}

	public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero) {
		// Changing the interval can change whether the analytics layer is allowed, so the options
		// group visibility is recomputed afterwards.
		this.timeContext.setFixedInterval(fixedInterval, roundMinTimeToZero);
		updateAnalyticsLayerOptionsGroupVisible();
   	}

	public String getFixedIntervalForCacheSearch() {
		return this.timeContext.getFixedIntervalForCacheSearch();
	}

	public void setFixedIntervalForCacheSearch(String fixedIntervalForCacheSearch) {
		this.timeContext.setFixedIntervalForCacheSearch(fixedIntervalForCacheSearch);
   	}

	// ********************* Graph functions ***************************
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
		this.timeContext.setTimeFilter(timeFilter);
	}

	public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
		updateTimeFilter(dateFormat, minDateStr, maxDateStr, false);
	}
	
	public void updateTimeFilter(long startTime, long endTime, boolean evenIfNull) {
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
	
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate, boolean evenIfNull) {
		// Unlike setFixedInterval, this sets "custom" directly on the time context, so the
		// analytics layer group visibility is not recomputed here.
		timeContext.updateTimeFilter(minDate, maxDate, evenIfNull);
		this.timeContext.setFixedInterval("custom", true);
	}

	/**
	 * Saves the current filter on the zoom-in stack before applying the new range, so zoomOutGraph
	 * can step back. Example: filter F0, zoom in (push F0, range F1), zoom in (push F1, range F2),
	 * zoom out restores F1, zoom out restores F0.
	 */
	public void zoomInGraph(String startTimeStr, String endTimeStr, String isParentStr, long uiSteps) {
		
		DateFilter df = getTimeFilter();
		
		boolean evenIfNull = false;
		// With no current filter, null is pushed and evenIfNull is true, so the time context
		// applies the new range even without a previous filter.
		if(df == null) {
			evenIfNull = true;
		} else {
			// A clone is stored so later changes to the live filter do not alter the saved step.
			df = (DateFilter)getTimeFilter().clone();
		}
		
		// A "true" parent flag discards earlier history, so the stack restarts from this zoom
		// level.
		if((null != isParentStr) && isParentStr.equals("true")) {
			timeContext.clearZoomInDateFilters();
		}

		timeContext.addZoomInDateFilter(df);
		timeContext.zoomInGraph(startTimeStr, endTimeStr, uiSteps, evenIfNull);
		updateAnalyticsLayerOptionsGroupVisible();
	}

	public void zoomOutGraph() {
		
		// Pops the most recent saved filter. When that yields null, for example after a zoom that
		// started without a filter, the view falls back to the "allData" interval.
		DateFilter df = timeContext.removeLastZoomInDateFilter();
		if(df != null) {
			setTimeFilter(df);
		} else {
			setFixedInterval("allData", true);
		}
		updateAnalyticsLayerOptionsGroupVisible();
	}
	
	private void updateAnalyticsLayerOptionsGroupVisible() {
		// The options group is looked up by its fixed id; if the view has no such group, nothing
		// changes.
		SearchViewOptionsGroup analyticsLayerOptionsGroup = viewContext.getOptionsGroupById("simpleSearchLayer");
		if(null != analyticsLayerOptionsGroup) {
			analyticsLayerOptionsGroup.setVisible(this.timeContext.isAllowDisplayAnalyticsLayer());
		}
	}

	public void previousGraphTime() {
		timeContext.previousGraphTime();
	}

	public void nextGraphTime() {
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

	// ********************* SearchExecutionContext ********************
	
	public SearchExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(SearchExecutionContext executionContext) {
		this.executionContext = executionContext;
	}
	
	public int getRequesterType() {
        return this.requesterType;
    }
	
	public void setRequesterType(int requesterType) {
		this.requesterType = requesterType;
	}
	
	// ************************* SearchLayoutContext ********************
	
		public SearchLayoutContext getLayoutContext() {
			return layoutContext;
		}

		public void setLayoutContext(SearchLayoutContext layoutContext) {
			this.layoutContext = layoutContext;
		}
	
    // ******************** Map for components contexts ******************
    
    public void addComponentContext(String key, SearchComponentContext context) {
    	this.componentsContext.put(key, context);
    }
    
    public SearchComponentContext getComponentContext(String key) {
    	// Returns null for an unknown key.
    	return this.componentsContext.get(key);
    }

    public SearchComponentContext getOrCreateComponentContext(String key, Function<String,SearchComponentContext> createContextFunc) {
    	// The function runs only when the key is absent or mapped to null. If it returns null,
    	// nothing is stored and null is returned.
    	return this.componentsContext.computeIfAbsent(key, createContextFunc);
    }

    public Map<String,SearchComponentContext> getComponentsContext() {
    	// Returns the live map, so changes made by a caller act directly on this context.
    	return this.componentsContext;
    }

    public void setComponentsContext(Map<String,SearchComponentContext> componentsContext) {
    	this.componentsContext = componentsContext;
    }
    
    public void removeComponentContext(String key) {
    	this.componentsContext.remove(key);
    }
    
    /**
     * Removes every entry whose key starts with any given prefix. Example: prefixes ["chart-"]
     * with keys "chart-1" and "table-1" removes only "chart-1". A null or empty prefix list does
     * nothing.
     */
    public void removeComponentsWithKeyPrefixes(List<String> contextKeyPrefixesToClean) {
    	
    	if((null != componentsContext) && CollectionUtils.isNotEmpty(contextKeyPrefixesToClean)) {
    		// Any exception, such as a null key reaching startsWith, is logged and swallowed, so
    		// entries already removed stay removed.
    		try {
    			Iterator<Map.Entry<String,SearchComponentContext>> componentsIterator = componentsContext.entrySet().iterator();
    			while(componentsIterator.hasNext()) {
    				String contextKey = componentsIterator.next().getKey();
    				for(String prefix : contextKeyPrefixesToClean) {
    					if(contextKey.startsWith(prefix)) {
    						// Removing through the iterator avoids a
    						// ConcurrentModificationException. The break stops a second remove()
    						// on the same entry, which would throw IllegalStateException.
    						componentsIterator.remove();
    						break;
    					}
    				}
    			}
    		} catch(Exception e) {
    			log.error("Could not remove components from componentsContext for prefix keys " + contextKeyPrefixesToClean, e);
    		}
    	}
    }
    
    // *********************** Saved searches data **********************
    
    public SavedSearchContext getSavedSearchContext() {
		return savedSearchContext;
	}
    
    public void setSavedSearchContext(SavedSearchContext savedSearchContext) {
		this.savedSearchContext = savedSearchContext;
	}
 
	// ******************** Reruns **************************************

    public void rerunComponentsReset() {
    	
    	if(componentsContext != null) {
	    	
	    	List<String> list = new ArrayList<String>();
	    	
	    	// resetNewRun() is called on every non-null value, so its side effects happen even for
	    	// contexts that are kept. Null values are never removed here.
	    	for (Map.Entry<String, SearchComponentContext> entry : componentsContext.entrySet()) {
	    		if(entry.getValue() != null) {
	    			if(entry.getValue().resetNewRun()) {
		    			list.add(entry.getKey());
		    		}
	    		}
	        }
	    	
	    	// Keys are collected first and removed after the loop, because removing inside the
	    	// for-each over entrySet would fail. Example: of three entries, two answering true are
	    	// removed one by one; if all three answer true, the map is cleared.
	    	if(!list.isEmpty()) {
		    	if(list.size() == componentsContext.size()) {
		    		componentsContext.clear();
		    	} else {
		    		for(String s:list) {
		    			componentsContext.remove(s);
		    		}
		    	}
	    	}
    	}
    }
    
    public void rerunViewComponentsReset() {
    	
    	if(componentsContext != null) {
	    	
	    	List<String> list = new ArrayList<String>();
	    	
	    	// Same collect-then-remove scheme as rerunComponentsReset, but driven by
	    	// resetUpdateView(), so a view-only refresh discards a different set of contexts.
	    	for (Map.Entry<String, SearchComponentContext> entry : componentsContext.entrySet()) {
	    		if(entry.getValue() != null && entry.getValue().resetUpdateView()) {
	    			list.add(entry.getKey());
	    		}
	        }
	    	
	    	if(!list.isEmpty()) {
		    	if(list.size() == componentsContext.size()) {
		    		componentsContext.clear();
		    	} else {
		    		for(String s:list) {
		    			componentsContext.remove(s);
		    		}
		    	}
	    	}
    	}
    }
    
    // ************************ for user persist prefs ****************************
    
 	public SearchUIChartComponentContext getUIChartContext() {
 		// Created lazily under a fixed key in the shared map. If a rerun cleanup drops it, the
 		// next call returns a fresh, empty instance. A different type stored under this key by
 		// addComponentContext makes the cast throw ClassCastException.
 		return (SearchUIChartComponentContext) componentsContext.computeIfAbsent("ui-state-chart-context", key -> new SearchUIChartComponentContext());
 	}
 	
    public SearchUIViewComponentContext getUIViewContext() {
    	return (SearchUIViewComponentContext) componentsContext.computeIfAbsent("ui-state-view-context", key -> new SearchUIViewComponentContext());
    }
    
    public SimpleEventsUIViewUserPrefs getSimpleEventsUIViewPrefs() {
    	// Going through getUIViewContext ensures the holding context exists before its prefs are
    	// read.
    	return getUIViewContext().getSimpleEventsUIViewPrefs();
    }
    
    public CEPEventsUIViewUserPrefs getCEPEventsUIViewPrefs() {
    	return getUIViewContext().getCEPEventsUIViewPrefs();
    }
    

	public SearchEventsViewContext getEventsContext() {
		// A hand-written get-or-create: a missing key or one mapped to null both lead to a new
		// context being stored. A value of another type under this key makes the cast throw.
		SearchEventsViewContext result = (SearchEventsViewContext) getComponentContext("events-view-context"); 
		if(result == null) {
			result = new SearchEventsViewContext();
			addComponentContext("events-view-context", result);
		}
		return result;
	}
}
