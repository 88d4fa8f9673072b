/*
 * Carries a set of boolean switches plus a search term and a parsed query result, so one object
 * can be filled in through setters and then read through getters. Every switch starts false and
 * both object fields start null, so a new instance asks for nothing until a setter turns something
 * on. The class does no checking or combining: each setter stores its value as given and each
 * getter returns it unchanged. Any rule that links one switch to another lives in the code that
 * reads them, not here.
 */
package zalmerio.eye.search.ui.helper.pojos;

import zalmerio.eye.search.SearchQueryParseResponse;

public class UpdateSearchModelRequest {
  
  /**
   * Plain fields with no link between them; setting one switch never changes another, here or
   * anywhere below.
   */
  protected boolean doUpdateModel = false;
  protected boolean doUpdateCurrentResult = false;
  protected boolean needToRemoveAllFilters = false;
  /**
   * Its getter is isHasSearchAction, so bean-style tools see a property named hasSearchAction.
   */
  protected boolean hasSearchAction = false;
  /**
   * The accessors isOngoingAction and setOngoingAction follow the bean rule for a boolean property
   * named ongoingAction. Reflection-based code therefore sees ongoingAction, not isOngoingAction.
   */
  protected boolean isOngoingAction = false;
  
  protected boolean needToUpdateSearchRequestState = false;
  
  protected boolean needToUpdateFixedIntervalName = false;
  protected boolean needToStartSearchInProgressIndicator = false;
  
  protected boolean needToUpdateSearchHistoryJsp = false;
  
  /**
   * Four separate view-state switches. A reader that must act when any of them is on has to test
   * each one, since nothing here folds them into a single value.
   */
  protected boolean needToUpdateViewState = false;
  protected boolean needToUpdateDisplaySearchPlusViewState = false;
  protected boolean needToUpdateViewTypeViewState = false;
  protected boolean needToUpdateViewGroupTypeViewState = false;
  
  /**
   * The update and reset switches for options groups are separate fields, so both can be true at
   * once. The class does not forbid that, and which one wins is left to the code reading them.
   */
  protected boolean needToUpdateOptionsGroupsViewState = false;
  protected boolean needToResetOptionsGroupsViewState = false;
  
  /**
   * A general switch followed by four narrower ones. None implies another here: turning on
   * needToUpdatePlusState leaves the filter, source, analytics and column switches false unless
   * each is set on its own.
   */
  protected boolean needToUpdatePlusState = false;
  protected boolean needToUpdatePlusFiltersState = false;
  protected boolean needToUpdatePlusSourcesState = false;
  protected boolean needToUpdatePlusAnalyticsState = false;
  protected boolean needToUpdatePlusColumnsState = false;
  
  /**
   * As with the plus switches, the broader search switch and the search JSP switch are
   * independent; setting one leaves the other false.
   */
  protected boolean needToUpdateSearchState = false;
  protected boolean needToUpdateSearchJspState = false;
  
  protected boolean needToUpdateSearchChartState = false;
  
  /**
   * Stays false unless setNeedToCreateChart is called. It is not tied to
   * needToUpdateSearchChartState, so the two may differ.
   */
  protected boolean needToCreateChart = false;
  
  /**
   * Like hasSearchAction, its getter is isHasZoomAction, so the bean property name keeps the has
   * prefix.
   */
  protected boolean hasZoomAction = false;
  
  protected boolean needToUpdateDataState = false;
  
  protected boolean needToUpdateDashboardAnalysisActiveViewState = false;
  
  protected boolean needToUpdateAllEventsCollapsedViewState = false;
  
  protected boolean needToUpdateColorMarkingViewState = false;
  
  /**
   * Same naming pattern as isOngoingAction. The accessors isUpdateOnlyTimeMenu and
   * setUpdateOnlyTimeMenu give a bean property named updateOnlyTimeMenu.
   */
  protected boolean isUpdateOnlyTimeMenu = false;
  
  /**
   * Null until setSearchTerm is called, so readers must handle null. An empty string passed in is
   * stored as given; it is not turned into null.
   */
  protected String searchTerm = null;
  
  /**
   * Also null by default. It is stored by reference, so later changes to that parse result are
   * seen through getSearchQueryParseResponse.
   */
  protected SearchQueryParseResponse searchQueryParseResponse = null;

  public boolean isDoUpdateModel() {
    return doUpdateModel;
  }

  public void setDoUpdateModel(boolean doUpdateModel) {
    this.doUpdateModel = doUpdateModel;
  }

  public boolean isDoUpdateCurrentResult() {
    return doUpdateCurrentResult;
  }

  public void setDoUpdateCurrentResult(boolean doUpdateCurrentResult) {
    this.doUpdateCurrentResult = doUpdateCurrentResult;
  }

  public boolean isNeedToRemoveAllFilters() {
    return needToRemoveAllFilters;
  }

  public void setNeedToRemoveAllFilters(boolean needToRemoveAllFilters) {
    this.needToRemoveAllFilters = needToRemoveAllFilters;
  }

  public boolean isHasSearchAction() {
    return hasSearchAction;
  }

  public void setHasSearchAction(boolean hasSearchAction) {
    this.hasSearchAction = hasSearchAction;
  }

  /**
   * The method and the field share the identifier isOngoingAction. Java allows this because
   * methods and fields live in separate namespaces.
   */
  public boolean isOngoingAction() {
    return isOngoingAction;
  }

  /**
   * The setter drops the is prefix, which pairs it with isOngoingAction as one bean property.
   */
  public void setOngoingAction(boolean isOngoingAction) {
    this.isOngoingAction = isOngoingAction;
  }

  public boolean isNeedToUpdateSearchRequestState() {
    return needToUpdateSearchRequestState;
  }

  public void setNeedToUpdateSearchRequestState(boolean needToUpdateSearchRequestState) {
    this.needToUpdateSearchRequestState = needToUpdateSearchRequestState;
  }

  public boolean isNeedToUpdateFixedIntervalName() {
    return needToUpdateFixedIntervalName;
  }

  public void setNeedToUpdateFixedIntervalName(boolean needToUpdateFixedIntervalName) {
    this.needToUpdateFixedIntervalName = needToUpdateFixedIntervalName;
  }

  public boolean isNeedToStartSearchInProgressIndicator() {
    return needToStartSearchInProgressIndicator;
  }

  public void setNeedToStartSearchInProgressIndicator(boolean needToStartSearchInProgressIndicator) {
    this.needToStartSearchInProgressIndicator = needToStartSearchInProgressIndicator;
  }

  public boolean isNeedToUpdateSearchHistoryJsp() {
    return needToUpdateSearchHistoryJsp;
  }

  public void setNeedToUpdateSearchHistoryJsp(boolean needToUpdateSearchHistoryJsp) {
    this.needToUpdateSearchHistoryJsp = needToUpdateSearchHistoryJsp;
  }

  public boolean isNeedToUpdateViewState() {
    return needToUpdateViewState;
  }

  public void setNeedToUpdateViewState(boolean needToUpdateViewState) {
    this.needToUpdateViewState = needToUpdateViewState;
  }

  public boolean isNeedToUpdateDisplaySearchPlusViewState() {
    return needToUpdateDisplaySearchPlusViewState;
  }

  public void setNeedToUpdateDisplaySearchPlusViewState(boolean needToUpdateDisplaySearchPlusViewState) {
    this.needToUpdateDisplaySearchPlusViewState = needToUpdateDisplaySearchPlusViewState;
  }

  public boolean isNeedToUpdateViewTypeViewState() {
    return needToUpdateViewTypeViewState;
  }

  public void setNeedToUpdateViewTypeViewState(boolean needToUpdateViewTypeViewState) {
    this.needToUpdateViewTypeViewState = needToUpdateViewTypeViewState;
  }

  public boolean isNeedToUpdateViewGroupTypeViewState() {
    return needToUpdateViewGroupTypeViewState;
  }

  public void setNeedToUpdateViewGroupTypeViewState(boolean needToUpdateViewGroupTypeViewState) {
    this.needToUpdateViewGroupTypeViewState = needToUpdateViewGroupTypeViewState;
  }

  public boolean isNeedToUpdateOptionsGroupsViewState() {
    return needToUpdateOptionsGroupsViewState;
  }

  public void setNeedToUpdateOptionsGroupsViewState(boolean needToUpdateOptionsGroupsViewState) {
    this.needToUpdateOptionsGroupsViewState = needToUpdateOptionsGroupsViewState;
  }

  public boolean isNeedToResetOptionsGroupsViewState() {
    return needToResetOptionsGroupsViewState;
  }

  public void setNeedToResetOptionsGroupsViewState(boolean needToResetOptionsGroupsViewState) {
    this.needToResetOptionsGroupsViewState = needToResetOptionsGroupsViewState;
  }

  public boolean isNeedToUpdatePlusState() {
    return needToUpdatePlusState;
  }

  public void setNeedToUpdatePlusState(boolean needToUpdatePlusState) {
    this.needToUpdatePlusState = needToUpdatePlusState;
  }

  public boolean isNeedToUpdatePlusFiltersState() {
    return needToUpdatePlusFiltersState;
  }

  public void setNeedToUpdatePlusFiltersState(boolean needToUpdatePlusFiltersState) {
    this.needToUpdatePlusFiltersState = needToUpdatePlusFiltersState;
  }

  public boolean isNeedToUpdatePlusSourcesState() {
    return needToUpdatePlusSourcesState;
  }

  public void setNeedToUpdatePlusSourcesState(boolean needToUpdatePlusSourcesState) {
    this.needToUpdatePlusSourcesState = needToUpdatePlusSourcesState;
  }

  public boolean isNeedToUpdatePlusAnalyticsState() {
    return needToUpdatePlusAnalyticsState;
  }

  public void setNeedToUpdatePlusAnalyticsState(boolean needToUpdatePlusAnalyticsState) {
    this.needToUpdatePlusAnalyticsState = needToUpdatePlusAnalyticsState;
  }

  public boolean isNeedToUpdatePlusColumnsState() {
    return needToUpdatePlusColumnsState;
  }

  public void setNeedToUpdatePlusColumnsState(boolean needToUpdatePlusColumnsState) {
    this.needToUpdatePlusColumnsState = needToUpdatePlusColumnsState;
  }

  public boolean isNeedToUpdateSearchState() {
    return needToUpdateSearchState;
  }

  public void setNeedToUpdateSearchState(boolean needToUpdateSearchState) {
    this.needToUpdateSearchState = needToUpdateSearchState;
  }

  public boolean isNeedToUpdateSearchJspState() {
    return needToUpdateSearchJspState;
  }

  public void setNeedToUpdateSearchJspState(boolean needToUpdateSearchJspState) {
    this.needToUpdateSearchJspState = needToUpdateSearchJspState;
  }

  public boolean isNeedToUpdateSearchChartState() {
    return needToUpdateSearchChartState;
  }

  public void setNeedToUpdateSearchChartState(boolean needToUpdateSearchChartState) {
    this.needToUpdateSearchChartState = needToUpdateSearchChartState;
  }
  
  public boolean isNeedToCreateChart() {
    return needToCreateChart;
  }

  public void setNeedToCreateChart(boolean needToCreateChart) {
    this.needToCreateChart = needToCreateChart;
  }

  public boolean isHasZoomAction() {
    return hasZoomAction;
  }

  public void setHasZoomAction(boolean hasZoomAction) {
    this.hasZoomAction = hasZoomAction;
  }

  public boolean isNeedToUpdateDataState() {
    return needToUpdateDataState;
  }

  public void setNeedToUpdateDataState(boolean needToUpdateDataState) {
    this.needToUpdateDataState = needToUpdateDataState;
  }

  public boolean isNeedToUpdateDashboardAnalysisActiveViewState() {
    return needToUpdateDashboardAnalysisActiveViewState;
  }

  public void setNeedToUpdateDashboardAnalysisActiveViewState(boolean needToUpdateDashboardAnalysisActiveViewState) {
    this.needToUpdateDashboardAnalysisActiveViewState = needToUpdateDashboardAnalysisActiveViewState;
  }

  public boolean isNeedToUpdateAllEventsCollapsedViewState() {
    return needToUpdateAllEventsCollapsedViewState;
  }

  public void setNeedToUpdateAllEventsCollapsedViewState(boolean needToUpdateAllEventsCollapsedViewState) {
    this.needToUpdateAllEventsCollapsedViewState = needToUpdateAllEventsCollapsedViewState;
  }

  public boolean isNeedToUpdateColorMarkingViewState() {
    return needToUpdateColorMarkingViewState;
  }

  public void setNeedToUpdateColorMarkingViewState(boolean needToUpdateColorMarkingViewState) {
    this.needToUpdateColorMarkingViewState = needToUpdateColorMarkingViewState;
  }

  /**
   * Method and field again share a name; the getter returns the field unchanged.
   */
  public boolean isUpdateOnlyTimeMenu() {
    return isUpdateOnlyTimeMenu;
  }

  /**
   * Pairs with isUpdateOnlyTimeMenu under the bean property name updateOnlyTimeMenu.
   */
  public void setUpdateOnlyTimeMenu(boolean isUpdateOnlyTimeMenu) {
    this.isUpdateOnlyTimeMenu = isUpdateOnlyTimeMenu;
  }

  public String getSearchTerm() {
    return searchTerm;
  }

  public void setSearchTerm(String searchTerm) {
    this.searchTerm = searchTerm;
  }

  public SearchQueryParseResponse getSearchQueryParseResponse() {
    return searchQueryParseResponse;
  }

  public void setSearchQueryParseResponse(SearchQueryParseResponse searchQueryParseResponse) {
    this.searchQueryParseResponse = searchQueryParseResponse;
  }

}
