/*
 * A serializable set of independent boolean flags, each with a plain setter and getter, that a
 * caller fills in to say which parts of the search UI state to update, reset or create. No method
 * reads or combines another flag, so the order of setter calls does not matter and the object
 * holds no other state. Every flag starts false except needToUpdateColorMarkingViewState, which
 * starts true.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;

public class SearchUIStateRequest implements Serializable {

	/**
	 * Fixed so that recompiling the class without changing its fields keeps serialized instances
	 * readable. Under default serialization, a flag missing from an older stream reads back as
	 * false. This happens because field initializers do not run on deserialization, so even
	 * needToUpdateColorMarkingViewState comes back false in that case rather than true.
	 */
	private static final long serialVersionUID = 6351506656818722917L;

	/**
	 * Each flag is read only through its own getter; nothing in this class derives one flag from
	 * another.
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
	 * Kept separate from needToUpdateOptionsGroupsViewState. Both can be true at once, since no
	 * setter clears the other, so a consumer checking them must decide which takes precedence.
	 */
	private boolean needToResetOptionsGroupsViewState;
	/**
	 * The Plus flags below are independent of this one: setting needToUpdatePlusState does not set
	 * the filters, sources, analytics or columns flags, and setting any of those does not set it.
	 */
	private boolean needToUpdatePlusState;
	private boolean needToUpdatePlusFiltersState;
	private boolean needToUpdatePlusSourcesState;
	private boolean needToUpdatePlusAnalyticsState;
	private boolean needToUpdatePlusColumnsState;
	private boolean needToUpdateSearchState;
	private boolean needToUpdateSearchJspState;
	private boolean needToUpdateSearchChartState;
	/**
	 * Distinct from needToUpdateSearchChartState; setting one leaves the other unchanged.
	 */
	private boolean needToCreateChart;
	/**
	 * Same storage and defaults as the other flags despite the different prefix; it starts false
	 * like them.
	 */
	private boolean hasZoomAction;
	private boolean needToUpdateDataState;
	private boolean needToUpdateDashboardAnalysisActiveViewState;
	private boolean needToUpdateAllEventsCollapsedViewState;
	/**
	 * The only flag initialized to true, so a freshly constructed request asks for this update
	 * unless a caller clears it with the setter.
	 */
	private boolean needToUpdateColorMarkingViewState = true;

	/**
	 * Setters only store the given value; none of them validates it or touches any other flag.
	 */
	public void setNeedToUpdateSearchRequestState(boolean needToUpdateSearchRequestState) {
		this.needToUpdateSearchRequestState = needToUpdateSearchRequestState;
	}

	public void setNeedToUpdateFixedIntervalName(boolean needToUpdateFixedIntervalName) {
		this.needToUpdateFixedIntervalName = needToUpdateFixedIntervalName;
	}

	public void setNeedToUpdateSearchHistoryJsp(boolean needToUpdateSearchHistoryJsp) {
		this.needToUpdateSearchHistoryJsp = needToUpdateSearchHistoryJsp;
	}

	public void setNeedToUpdateViewState(boolean needToUpdateViewState) {
		this.needToUpdateViewState = needToUpdateViewState;
	}

	public void setNeedToUpdateDisplaySearchPlusViewState(boolean needToUpdateDisplaySearchPlusViewState) {
		this.needToUpdateDisplaySearchPlusViewState = needToUpdateDisplaySearchPlusViewState;
	}

	public void setNeedToUpdateViewTypeViewState(boolean needToUpdateViewTypeViewState) {
		this.needToUpdateViewTypeViewState = needToUpdateViewTypeViewState;
	}

	public void setNeedToUpdateViewGroupTypeViewState(boolean needToUpdateViewGroupTypeViewState) {
		this.needToUpdateViewGroupTypeViewState = needToUpdateViewGroupTypeViewState;
	}

	public void setNeedToUpdateOptionsGroupsViewState(boolean needToUpdateOptionsGroupsViewState) {
		this.needToUpdateOptionsGroupsViewState = needToUpdateOptionsGroupsViewState;
	}

	public void setNeedToResetOptionsGroupsViewState(boolean needToResetOptionsGroupsViewState) {
		this.needToResetOptionsGroupsViewState = needToResetOptionsGroupsViewState;
	}

	public void setNeedToUpdatePlusState(boolean needToUpdatePlusState) {
		this.needToUpdatePlusState = needToUpdatePlusState;
	}

	public void setNeedToUpdatePlusFiltersState(boolean needToUpdatePlusFiltersState) {
		this.needToUpdatePlusFiltersState = needToUpdatePlusFiltersState;
	}

	public void setNeedToUpdatePlusSourcesState(boolean needToUpdatePlusSourcesState) {
		this.needToUpdatePlusSourcesState = needToUpdatePlusSourcesState;
	}

	public void setNeedToUpdatePlusAnalyticsState(boolean needToUpdatePlusAnalyticsState) {
		this.needToUpdatePlusAnalyticsState = needToUpdatePlusAnalyticsState;
	}

	public void setNeedToUpdatePlusColumnsState(boolean needToUpdatePlusColumnsState) {
		this.needToUpdatePlusColumnsState = needToUpdatePlusColumnsState;
	}

	public void setNeedToUpdateSearchState(boolean needToUpdateSearchState) {
		this.needToUpdateSearchState = needToUpdateSearchState;
	}

	public void setNeedToUpdateSearchJspState(boolean needToUpdateSearchJspState) {
		this.needToUpdateSearchJspState = needToUpdateSearchJspState;
	}

	public void setNeedToUpdateSearchChartState(boolean needToUpdateSearchChartState) {
		this.needToUpdateSearchChartState = needToUpdateSearchChartState;
	}

	public void setNeedToCreateChart(boolean needToCreateChart) {
		this.needToCreateChart = needToCreateChart;
	}

	public void setHasZoomAction(boolean hasZoomAction) {
		this.hasZoomAction = hasZoomAction;
	}

	public void setNeedToUpdateDataState(boolean needToUpdateDataState) {
		this.needToUpdateDataState = needToUpdateDataState;
	}

	public void setNeedToUpdateDashboardAnalysisActiveViewState(boolean needToUpdateDashboardAnalysisActiveViewState) {
		this.needToUpdateDashboardAnalysisActiveViewState = needToUpdateDashboardAnalysisActiveViewState;
	}

	public void setNeedToUpdateAllEventsCollapsedViewState(boolean needToUpdateAllEventsCollapsedViewState) {
		this.needToUpdateAllEventsCollapsedViewState = needToUpdateAllEventsCollapsedViewState;
	}

	/**
	 * Passing false is the only way to suppress the color marking update, since a new instance
	 * starts with it set to true.
	 */
	public void setNeedToUpdateColorMarkingViewState(boolean needToUpdateColorMarkingViewState) {
		this.needToUpdateColorMarkingViewState = needToUpdateColorMarkingViewState;
	}
	
	
	/**
	 * Getters return the stored value with no side effects, so they can be called any number of
	 * times in any order.
	 */
	public boolean isNeedToUpdateSearchRequestState() {
		return needToUpdateSearchRequestState;
	}

	public boolean isNeedToUpdateFixedIntervalName() {
		return needToUpdateFixedIntervalName;
	}

	public boolean isNeedToUpdateSearchHistoryJsp() {
		return needToUpdateSearchHistoryJsp;
	}

	public boolean isNeedToUpdateViewState() {
		return needToUpdateViewState;
	}

	public boolean isNeedToUpdateDisplaySearchPlusViewState() {
		return needToUpdateDisplaySearchPlusViewState;
	}

	public boolean isNeedToUpdateViewTypeViewState() {
		return needToUpdateViewTypeViewState;
	}

	public boolean isNeedToUpdateViewGroupTypeViewState() {
		return needToUpdateViewGroupTypeViewState;
	}

	public boolean isNeedToUpdateOptionsGroupsViewState() {
		return needToUpdateOptionsGroupsViewState;
	}

	public boolean isNeedToResetOptionsGroupsViewState() {
		return needToResetOptionsGroupsViewState;
	}

	public boolean isNeedToUpdatePlusState() {
		return needToUpdatePlusState;
	}

	public boolean isNeedToUpdatePlusFiltersState() {
		return needToUpdatePlusFiltersState;
	}

	public boolean isNeedToUpdatePlusSourcesState() {
		return needToUpdatePlusSourcesState;
	}

	public boolean isNeedToUpdatePlusAnalyticsState() {
		return needToUpdatePlusAnalyticsState;
	}

	public boolean isNeedToUpdatePlusColumnsState() {
		return needToUpdatePlusColumnsState;
	}

	public boolean isNeedToUpdateSearchState() {
		return needToUpdateSearchState;
	}

	public boolean isNeedToUpdateSearchJspState() {
		return needToUpdateSearchJspState;
	}

	public boolean isNeedToUpdateSearchChartState() {
		return needToUpdateSearchChartState;
	}

	public boolean isNeedToCreateChart() {
		return needToCreateChart;
	}

	public boolean isHasZoomAction() {
		return hasZoomAction;
	}

	public boolean isNeedToUpdateDataState() {
		return needToUpdateDataState;
	}

	public boolean isNeedToUpdateDashboardAnalysisActiveViewState() {
		return needToUpdateDashboardAnalysisActiveViewState;
	}

	public boolean isNeedToUpdateAllEventsCollapsedViewState() {
		return needToUpdateAllEventsCollapsedViewState;
	}

	public boolean isNeedToUpdateColorMarkingViewState() {
		return needToUpdateColorMarkingViewState;
	}

}
