/*
 * Groups the optional sub-states of the search page's extra panels (filters, sources, columns and
 * analytics) behind wrappers that tolerate nulls. Only the sources state exists at construction.
 * Filters, columns and analytics stay null until a createEmpty call, a setter or an add call
 * builds them. The add, update and setActiveFiltersMaxSize methods create the missing container
 * before delegating, and the count methods report 0 for a missing one. The
 * setDisplayLoadMore...Link methods do nothing when their container is absent, so the columns or
 * analytics state has to exist first for the flag to stick.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;

public class SearchUIPlusState implements Serializable{
	private static final long serialVersionUID = -2422049854058832825L;
	
	protected SearchUIPlusFiltersState filtersState;
	/**
	 * This is the only sub-state built eagerly, but setSourcesState can still replace it with
	 * null, which is why updateSourceState checks it again.
	 */
	protected SearchUIPlusSourcesState sourcesState = new SearchUIPlusSourcesState();
	protected SearchUIPlusColumnsState columnsState;
	protected SearchUIPlusAnalyticsState analyticsState;
	
	/**
	 * Calling this repeatedly is harmless: an existing filters state, with its filters, is kept
	 * rather than reset.
	 */
	public void createEmptyFiltersState() {
		if (filtersState == null) {
			filtersState = new SearchUIPlusFiltersState();
		}		
	}
	
	public SearchUIPlusFiltersState getFiltersState() {
		return filtersState;
	}

	public void setFiltersState(SearchUIPlusFiltersState filtersState) {
		this.filtersState = filtersState;
	}

	public void addFilterState(SearchUIPlusFilterState filterState) {
		if (filtersState == null) {
			filtersState = new SearchUIPlusFiltersState();
		}
		filtersState.addFilterState(filterState);
	}
	
	/**
	 * Returns 0 without creating a container, so asking for a count never allocates state; when a
	 * container exists, it decides the count from includeSourceFilters.
	 */
	public int getNumberOfFilters(boolean includeSourceFilters) {
		if (filtersState == null) {
			return 0;
		}
		return filtersState.getNumberOfFilters(includeSourceFilters);
	}

	public void setActiveFiltersMaxSize(int activeFiltersMaxSize) {
		if (filtersState == null) {
			filtersState = new SearchUIPlusFiltersState();
		}
		filtersState.setActiveFiltersMaxSize(activeFiltersMaxSize);
	}

	public SearchUIPlusSourcesState getSourcesState() {
		return sourcesState;
	}

	public void setSourcesState(SearchUIPlusSourcesState sourcesState) {
		this.sourcesState = sourcesState;
	}

	public void updateSourceState(int type, String zalmerioType, int numberOfSources, int numberOfSelectedSources) {
		if (sourcesState == null) {
			sourcesState = new SearchUIPlusSourcesState();
		}
		sourcesState.updateSourceState(type, zalmerioType, numberOfSources, numberOfSelectedSources);
	}
	
	public void createEmptyColumnsState() {
		if (columnsState == null) {
			columnsState = new SearchUIPlusColumnsState();
		}		
	}

	public SearchUIPlusColumnsState getColumnsState() {
		return columnsState;
	}

	public void setColumnsState(SearchUIPlusColumnsState columnsState) {
		this.columnsState = columnsState;
	}

	public void addColumnState(SearchUIPlusColumnState columnState) {
		if (columnsState == null) {
			columnsState = new SearchUIPlusColumnsState();
		}
		columnsState.addColumnState(columnState);
	}
	
	public int getNumberOfColumnStates() {
		if (columnsState == null) {
			return 0;
		}
		return columnsState.getNumberOfColumnStates();
	}

	/**
	 * Unlike the add methods, this does not create the columns state, so calling it before
	 * createEmptyColumnsState or addColumnState drops the flag.
	 */
	public void setDisplayLoadMoreColumnsLink(boolean displayLoadMoreLink) {
		if (columnsState != null) {
			columnsState.setDisplayLoadMoreLink(displayLoadMoreLink);
		}
	}
	
	public void createEmptyAnalyticsState() {
		if (analyticsState == null) {
			analyticsState = new SearchUIPlusAnalyticsState();
		}		
	}
	
	public SearchUIPlusAnalyticsState getAnalyticsState() {
		return analyticsState;
	}

	public void setAnalyticsState(SearchUIPlusAnalyticsState analyticsState) {
		this.analyticsState = analyticsState;
	}

	public void addAnalyticState(SearchUIPlusAnalyticState analyticState) {
		if (analyticsState == null) {
			analyticsState = new SearchUIPlusAnalyticsState();
		}
		analyticsState.addAnalyticState(analyticState);
	}
	
	public int getNumberOfAnalyticStates() {
		if (analyticsState == null) {
			return 0;
		}
		return analyticsState.getNumberOfAnalyticStates();
	}

	public void setDisplayLoadMoreAnalyticsLink(boolean displayLoadMoreLink) {
		if (analyticsState != null) {
			analyticsState.setDisplayLoadMoreLink(displayLoadMoreLink);
		}
	}
	
}
