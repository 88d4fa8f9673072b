/*
 * Serves monitor search results to a dashboard widget, as a grid table of monitors or, when the
 * result type is "monitors", as a custom chart data model with a drill-down link.
 * createWidgetDataHandlerRequest supplies a default query with [XI:...] placeholders, prepares the
 * handler request and stores the request's non-null UI input values in the filtersMap field.
 * createDataObjectForData later hands that field to the data model, so the model sees the filters
 * from the most recent createWidgetDataHandlerRequest call on the same handler instance.
 * createWidgetDataHandlerCacheRequests applies the same default query before it delegates.
 */
package zalmerio.eye.site.widgets.data.handler.monitors;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.general.models.monitors.MonitorsGadgetGridTableModel;
import zalmerio.eye.site.ui.general.models.monitors.MonitorsSearchDataModel;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.search.SearchWidgetDataHandler;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorSearchLink;

public class MonitorsSearchWidgetDataHandler extends SearchWidgetDataHandler {
	/**
	 * Request parameter that sets the output shape: "monitors" in any case selects the chart data
	 * model, and any other value or no value selects the grid table.
	 */
	public static final String PARAM_RESULT_TYPE = "xplg_resultType";
	/**
	 * Read once per handler instance from the monitor.gadget.query property, with the given text
	 * as the fallback. The fallback query contains four [XI:...] markers, so
	 * createDataObjectForData never turns on results-only mode for it.
	 */
	private String monitorsSearchQuery = Configuration.getInstance().getPropertiesManager().getProperty("monitor.gadget.query", "* in logtype.monitor in logtype.executions | " +
			"monitors | where " +
			"monitorName contains [XI:monitorName] and "
			+ "monitorRisk = [XI:monitorRisk] and "
			+ "monitorTags contains [XI:monitorTags] and "
			+ "monitorState = [XI:monitorStatus]");
	/**
	 * Filter values from the last request this instance built, keyed by UI input name. The field
	 * is null when that request had no non-null input value.
	 */
	protected Map<String, Object> filtersMap = null;

	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

		String xplgResultType = widgetDataRequest.getParam(PARAM_RESULT_TYPE);
		if (xplgResultType != null) {
			widgetDataHandlerRequest.addParam(PARAM_RESULT_TYPE, xplgResultType, true);
		}

		// The default query goes into the incoming widget request so the update calls below read
		// it as if the user had supplied it.
		if (widgetDataRequest.getParam("xplg_searchQuery") == null) {
			widgetDataRequest.addParam("xplg_searchQuery", monitorsSearchQuery);
			if ("monitors".equalsIgnoreCase(xplgResultType)) {
			}
		}

		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		// On this early return the record limit, time filter and user context are not set, and
		// filtersMap keeps its earlier value.
		if (!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)) {
			return widgetDataHandlerRequest;
		}
		updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);

		// Collect the non-null UI input values as filters for the data model
		Map<String, Object> requestFilters = null;
		// The user's data filter takes precedence, and the widget's own data filter is used only
		// when the user filter is missing.
		WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
		if (widgetDataFilter == null) {
			widgetDataFilter = widgetDataRequest.getDataFilter();
		}
		if (widgetDataFilter != null) {
			WidgetsViewUIInputs origUiInputs = widgetDataFilter.getUiInputs();
			if (origUiInputs != null) {
				HashMap<String, WidgetsViewUIInput> uiInputs = origUiInputs.getUiInputs();
				if (uiInputs != null) {
					for (Map.Entry<String, WidgetsViewUIInput> entry : uiInputs.entrySet()) {
						// Null entries and entries with a null value are skipped, so they never
						// reach the filter map.
						Object value = (entry.getValue() == null) ? null : entry.getValue().getValue();
						if (value != null) {
							// The map for this request stays null until a non-null UI input
							// value is found.
							if (requestFilters == null) {
								requestFilters = new HashMap<>();
							}
							requestFilters.put(entry.getKey(), value);
						}
					}
				}
			}
		}
		// Each call that reaches this line replaces the stored filters, with null when no input
		// had a value.
		filtersMap = requestFilters;
		return widgetDataHandlerRequest;
	}

	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String resultType = widgetDataHandlerRequest.getParam(PARAM_RESULT_TYPE);
		// The match ignores case. "table" and any unknown or missing value both give response type
		// 2, so only "monitors" yields the custom chart type.
		if (resultType != null && resultType.equalsIgnoreCase("table")) {
			return 2;
		}
		if (resultType != null && resultType.equalsIgnoreCase("monitors")) {
			return RESPONSE_TYPE_DATA_CUSTOM_CHART;
		}
		return 2;
	}

	@Override
	protected WidgetDataResponse createCustomWidgetDataResponseByType(int responseType, WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		Object dataObject = createDataObjectForData(widgetDataHandlerRequest, uiDataResult);
		WidgetDataResponse widgetDataResponse = new WidgetDataResponse();
		widgetDataResponse.setDataObject(dataObject);
		return widgetDataResponse;
	}

	protected Object createDataObjectForData(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		UISearchDataResult searchDataResult = null;
		if (uiDataResult instanceof UISearchDataResult) {
			searchDataResult = (UISearchDataResult) uiDataResult;
		}
		String resultType = widgetDataHandlerRequest.getParam(PARAM_RESULT_TYPE);
		boolean isMonitors = (resultType != null && resultType.equalsIgnoreCase("monitors"));
		// Exports always take the table path, even when the result type is "monitors".
		if (widgetDataHandlerRequest.isExport()) {
			isMonitors = false;
		}
		MonitorsSearchDataModel searchDataModel = new MonitorsSearchDataModel(searchDataResult);
		if (isMonitors) {
			GadgetMonitorSearchLink link = new GadgetMonitorSearchLink();
			link.setGadgetId(widgetDataHandlerRequest.getGadgetId());

			// Drill-down query template from the monitor.gadget.drill.down.query property. Only
			// [XPLG_SIMPLE_QUERY] is filled in here, and [XPLG_LOG] stays in the text.
			String overtimeQuery = Configuration.getInstance().getPropertiesManager().getProperty("monitor.gadget.drill.down.query",
					"([XPLG_SIMPLE_QUERY]) in log.[XPLG_LOG] | countif \"monitor status = failed\"  | display countif " +
							"as count in expression format (\"a = column.countif; if ( a > 0) THEN 1 ELSE 0\") | order by count desc | interval auto");
			// Stays "*" when the widget query is empty, or when its first part is missing or
			// empty.
			String simpleQueryReplacement = "*";
			String widgetsQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
			if (StringUtil.isNotEmpty(widgetsQuery)) {
				// Environment variables are substituted before the query is split, so the first
				// part carries the substituted values.
				widgetsQuery = ZalmerioUtil.replaceWithEnvVariables(widgetsQuery, true);
				String[] queryParts = SearchViewHelper.getSearchQueryParts(widgetsQuery);
				if (ArrayUtils.isNotEmpty(queryParts) && StringUtil.isNotEmpty(queryParts[0])) {
					simpleQueryReplacement = queryParts[0];
				}
			}
			// String.replace fills in every occurrence of the placeholder, not just the first.
			overtimeQuery = overtimeQuery.replace("[XPLG_SIMPLE_QUERY]", simpleQueryReplacement);
			link.setSearchQuery(overtimeQuery);

			DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
			// The link and REST path are attached only when both ends of the time range are set.
			// Times are epoch milliseconds, and the time zone is null without a user context.
			if (timeFilter != null && timeFilter.getMinDate() != null && timeFilter.getMaxDate() != null) {
				link.setStartTime(timeFilter.getMinDate().getTime());
				link.setEndTime(timeFilter.getMaxDate().getTime());
				String timeZoneId = null;
				UserContext uiUserContext = widgetDataHandlerRequest.getUiUserContext();
				if (uiUserContext != null) {
					timeZoneId = uiUserContext.getTimeZoneId();
				}
				link.setTimezoneId(timeZoneId);
				searchDataModel.setOvertimeTemplateLink(link);
				searchDataModel.setTemplateRestLink("rest/gadgets/monitors/monitor/detailed");
			}
		}
		// The filters come from the latest createWidgetDataHandlerRequest call on this instance,
		// not from the request object passed in here.
		searchDataModel.setFiltersMap(filtersMap);
		String query = widgetDataHandlerRequest.getParam("xplg_searchQuery");
		boolean isMonitorFunction = false;
		if (query != null && query.indexOf("monitors") > 0) {
			isMonitorFunction = true;
		}
		// Results-only mode is turned on only when a query exists, does not end with "where *" and
		// contains no "[XI:" marker. For example, "* | monitors" turns it on, while "... |
		// monitors | where *" and the default query leave it off.
		if (query != null && !query.endsWith("where *") && query.indexOf("[XI:") == -1) {
			searchDataModel.setMonitorsResultsOnly(true);
		}
		// The table path reads getMonitorsList from the model after it has been initialised.
		searchDataModel.init();
		if (isMonitors) {
			return searchDataModel.getDataModel();
		}
		MonitorsGadgetGridTableModel tableModel = new MonitorsGadgetGridTableModel(searchDataModel.getMonitorsList());
		tableModel.init();
		return tableModel;
	}

	@Override
	public GridTableModel convertToGridTableModel(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		MonitorsGadgetGridTableModel monitorsGadgetGridTableModel = null;
		try {
			// For the "monitors" result type outside an export, the chart model fails this cast.
			// The catch turns that failure, like any other exception, into a null result.
			monitorsGadgetGridTableModel = (MonitorsGadgetGridTableModel) createDataObjectForData(widgetDataHandlerRequest, uiDataResult);
		} catch (Exception e) {
			monitorsGadgetGridTableModel = null;
		}
		return monitorsGadgetGridTableModel;
	}

	@Override
	public WidgetDataHandlerRequest[] createWidgetDataHandlerCacheRequests(WidgetDataRequest widgetDataRequest) {
		// Cache requests get the same default query as interactive requests, so both run the same
		// search when no query is given.
		if (widgetDataRequest.getParam("xplg_searchQuery") == null) {
			widgetDataRequest.addParam("xplg_searchQuery", monitorsSearchQuery);
		}
		return super.createWidgetDataHandlerCacheRequests(widgetDataRequest);
	}

	@Override
	protected String updateSearchQuery(String searchQuery, ZalmerioDataSources zalmerioDataSources) {
		return searchQuery;
	}

	@Override
	protected String updateSearchQuery(WidgetDataHandlerRequest request, String searchQuery) {
		return searchQuery;
	}
}
