/*
 * Holds independent boolean flags in serializable form, and each flag is read and written through
 * its own is/set pair. No method reads or changes more than one field, so setting one flag never
 * alters another. A new instance starts with every flag false except the color-marking one.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;

public class SearchUIStateRequest implements Serializable {
  /**
   * The fixed UID keeps earlier serialized instances readable after fields are added, with new
   * fields read as false; a renamed or removed field loses its stored value on reading.
   */
  private static final long serialVersionUID = 6351506656818722917L;
  
  /**
   * Fields here have no initializer, so each stays false until its setter runs.
   */
  private boolean needToUpdateSearchRequestState;
  private boolean needToUpdateFixedIntervalName;
  private boolean needToUpdateSearchHistoryJsp;
  private boolean needToUpdateViewState;
  private boolean needToUpdateDisplaySearchPlusViewState;
  private boolean needToUpdateViewTypeViewState;
  private boolean needToUpdateViewGroupTypeViewState;
  private boolean needToUpdateOptionsGroupsViewState;
  /**
   * Stored apart from the update flag above; both may be true at once, and the class leaves that
   * combination to whoever reads them.
   */
  private boolean needToResetOptionsGroupsViewState;
  private boolean needToUpdatePlusState;
  
  private boolean needToUpdatePlusFiltersState;
  private boolean needToUpdatePlusSourcesState;
  private boolean needToUpdatePlusAnalyticsState;
  private boolean needToUpdatePlusColumnsState;
  private boolean needToUpdateSearchState;
  private boolean needToUpdateSearchJspState;
  private boolean needToUpdateSearchChartState;
  private boolean needToCreateChart;
  /**
   * Its getter is named isHasZoomAction, which bean introspection maps to a property named
   * hasZoomAction.
   */
  private boolean hasZoomAction;
  private boolean needToUpdateDataState;
  
  private boolean needToUpdateDashboardAnalysisActiveViewState;
  private boolean needToUpdateAllEventsCollapsedViewState;
  /**
   * The only flag that starts true, so a request built without touching it still reports this
   * update as needed; it turns off only through its setter with false.
   */
  private boolean needToUpdateColorMarkingViewState = true;
  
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
  
  /**
   * Nothing here links this flag to needToUpdateSearchChartState; a reader must check each one on
   * its own.
   */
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
 
}
