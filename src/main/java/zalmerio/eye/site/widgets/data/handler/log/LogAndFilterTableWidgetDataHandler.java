/*
 * Turns a log widget request into a query that counts the log's events per filter, and shows the
 * result as a filter/count table whose rows link to the matching events.
 * createWidgetDataHandlerRequest gathers the log id, filter ids, cache execution and time filter.
 * createWidgetUIData builds the grouped query from those parameters. The result goes through the
 * table finalizer, and populateResultLinks then attaches one link per row plus a general link,
 * reusing the request's time filter.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class LogAndFilterTableWidgetDataHandler extends LogWidgetDataHandler {
	public LogAndFilterTableWidgetDataHandler() {

	}

	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {

		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

		// When the log id cannot be applied, no request is built and null is returned, so callers
		// must handle a null request.
		if (!updateLogId(widgetDataRequest, widgetDataHandlerRequest)) {
			return null;
		}

		updateFilterIds(widgetDataRequest, widgetDataHandlerRequest);

		addRequestCacheExecution(widgetDataHandlerRequest);

		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);

		return widgetDataHandlerRequest;
	}

	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		LogWidgetDataHandler.GenerateLogUIDataQuery query = new LogWidgetDataHandler.GenerateLogUIDataQuery();

		// The query targets the log whose id was stored under this parameter name when the request
		// was built.
		String logId = widgetDataHandlerRequest.getParam("xplg_logId");
		query.logId = logId;

		FilterCollection fc = getFilterCollection(widgetDataHandlerRequest);
		query.filterCollection = fc;

		// The query groups events on this key and sorts counts in descending order; for example,
		// filters matching 10, 4 and 7 events give rows in the order 10, 7, 4.
		String extKey = SearchConstants.getExtDataKey("Filters");

		// count events per filter, largest first
		query.complexQuery = "count | group by " + extKey + " | order by count desc | show " + extKey
				+ " as Filter, Count";
		query.forward = true;

		return generateWidgetUIData(widgetDataHandlerRequest, query);
	}

	@Override
	protected void doFinal(WidgetDataHandlerRequest widgetDataHandlerRequest, SearchResultDataModel resultModel, UISearchDataResult dataResult) {
		// Rows are finalized as a table, which matches the Filter and Count columns named in the
		// query.
		doFinalTable(widgetDataHandlerRequest, resultModel, dataResult);
	}

	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
		// Error results and results that are not search results get no links at all.
		if (result instanceof UISearchDataResult && !result.isError()) {
			UISearchDataResult searchResult = (UISearchDataResult) result;
			SearchDataModelMeta searchDataModelMeta = searchResult.getSearchDataModelMeta();
			// The link column is enabled before rows are scanned, even if no row later receives a
			// link.
			searchDataModelMeta.setIncludeLinkColumn(true);

			List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();

			if (eventWrappers != null && eventWrappers.size() > 0) {

				DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();

				// Both bounds stay null when the request has no time filter, and they are passed
				// on that way.
				Date minDate = null;
				Date maxDate = null;

				if (dateFilter != null) {
					minDate = dateFilter.getMinDate();
					maxDate = dateFilter.getMaxDate();
				}

				SearchResultTableDataRow tableRow = null;
				for (int i = 0; i < eventWrappers.size(); i++) {

					tableRow = (SearchResultTableDataRow) eventWrappers.get(i).getEvent();

					// Column 0 holds the Filter value because the query lists it first; rows whose
					// value there is not an identity wrapper are left without a link.
					Object obj = tableRow.getValueAt(0);

					if (obj instanceof SearchObjectIdentityWrapper) {
						String filterId = ((SearchObjectIdentityWrapper) obj).getId();

						GridValueWrapper linkWrapper = this.createLinkWrapper(widgetDataHandlerRequest, minDate, maxDate, null, filterId, true);

						tableRow.setLinkWrapper(linkWrapper);
					}

				}
			}

			// The general link is set even when the result has no rows.
			GridValueWrapper linkWrapper = this.createGeneralLinkWrapper(widgetDataHandlerRequest);

			result.setGeneralLinkWrapper(linkWrapper);
		}
	}

	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {

		// The same response type is returned for every request.
		return 2;
	}

	@Override
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {

		// Filter messages are appended to the inherited list, and an empty list is created only
		// when there are filter messages to add, so the result can still be null.
		List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);

		List filtersValidationMessages = validateFilters(widgetDataHandlerRequest);
		if (filtersValidationMessages != null && filtersValidationMessages.size() > 0) {
			if (validationMessages == null)
				validationMessages = new ArrayList();
			validationMessages.addAll(filtersValidationMessages);
		}

		return validationMessages;
	}

}
