/*
 * View step that filters the result model's events with a textual query. initViewModel builds a
 * new SimpleSearchDataEventFilter from the columns and the query and installs it on the model. The
 * filter gets the user context of the model's originating request when that can be reached. After
 * final processing the model's filter is run.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultWhereFunction extends SearchDataComputationViewFunction {

	private static final long serialVersionUID = -1064800068551109696L;

	
	protected SearchComputationColumnInfo[] columns=null;
	/**
	 * Empty by default; the event filter builds nothing from an empty or null query, so every
	 * event is then rejected.
	 */
	protected String whereQuery="";
	
	public SearchResultWhereFunction()
	{
		
	}

	public SearchResultWhereFunction(String whereQuery) {
		this();
		this.whereQuery = whereQuery;
	}

	@Override
	protected void initViewModel(SearchResultDataModel model) {
		// A fresh filter is built on each call, so changed query or columns take effect the next
		// time the model is configured.
		SimpleSearchDataEventFilter eventsFilter=new SimpleSearchDataEventFilter();
		
		eventsFilter.setColumns(columns);
		eventsFilter.setFilter(whereQuery);
		// Each link is checked for null; any missing link leaves the user context null.
		eventsFilter.setUserContext(model!=null && model.getDataResult()!=null && model.getDataResult().getRequest()!=null ? model.getDataResult().getRequest().getUserContext() : null);
		
		model.setViewEventsFilter(eventsFilter);
	}
	
	@Override
	protected void updateFinalView(SearchDataDoFinalRequest request) {
		// Runs only when a result model exists.
		if (getResultModel()!=null)
			getResultModel().filter();
	}


	public String getWhereQuery() {
		return whereQuery;
	}

	public void setWhereQuery(String whereQuery) {
		this.whereQuery = whereQuery;
	}

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}
	
	@Override
	protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
		return getColumns();
	}
	
}
