/*
 * Serves monitor-alert search results to a dashboard widget, either as a grid table or, when the
 * result type is "alerts", as a custom chart data model. createWidgetDataHandlerRequest fills in a
 * default alerts query and copies the result type onto the handler request.
 * getWidgetDataResponseType then picks the response type from that parameter, and
 * createDataObjectForData turns the search result into the chosen model.
 * createCustomWidgetDataResponseByType and convertToGridTableModel both reuse that model.
 */
package zalmerio.eye.site.widgets.data.handler.monitors;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.general.models.monitors.MonitorsAlertsGadgetGridTableModel;
import zalmerio.eye.site.ui.general.models.monitors.MonitorsAlertsSearchDataModel;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.search.SearchWidgetDataHandler;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorAlertLink;

public class MonitorsAlertsSearchWidgetDataHandler extends SearchWidgetDataHandler {
	/**
	 * Request parameter that sets the output shape: "alerts" in any case selects the chart data
	 * model, and any other value or no value selects the grid table.
	 */
	public static final String PARAM_RESULT_TYPE = "xplg_resultType";
	/**
	 * Read once when the handler is built, from the monitor.alerts.gadget.query property with the
	 * given text as the fallback, and used only when the incoming request carries no query of its
	 * own.
	 */
	private String monitorAlertSearchQuery = Configuration.getInstance().getPropertiesManager().getProperty("monitor.alerts.gadget.query",
			"* in logtype.monitor in logtype.executions | alerts | last 100");

	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		String xplgResultType = widgetDataRequest.getParam(PARAM_RESULT_TYPE);
		if (xplgResultType != null) {
			widgetDataHandlerRequest.addParam(PARAM_RESULT_TYPE, xplgResultType, true);
		}
		// The default query is written into the incoming widget request, not the handler request,
		// so the update calls below read it the same way as a query the user supplied.
		if (widgetDataRequest.getParam("xplg_searchQuery") == null) {
			widgetDataRequest.addParam("xplg_searchQuery", monitorAlertSearchQuery);
		}
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		// When the query can't be applied, the request comes back without a record limit, time
		// filter or user context, so later steps find no time filter.
		if (!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)) {
			return widgetDataHandlerRequest;
		}
		updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);
		return widgetDataHandlerRequest;
	}

	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String resultType = widgetDataHandlerRequest.getParam(PARAM_RESULT_TYPE);
		// The match ignores case. "table" and any unknown or missing value both give response type
		// 2, so only "alerts" yields the custom chart type.
		if (resultType != null && resultType.equalsIgnoreCase("table")) {
			return 2;
		}
		if (resultType != null && resultType.equalsIgnoreCase("alerts")) {
			return RESPONSE_TYPE_DATA_CUSTOM_CHART;
		}
		return 2;
	}

	@Override
	protected WidgetDataResponse createCustomWidgetDataResponseByType(int responseType, WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		// Whatever model createDataObjectForData built, chart or table, becomes the response's
		// data object.
		Object dataObject = createDataObjectForData(widgetDataHandlerRequest, uiDataResult);
		WidgetDataResponse widgetDataResponse = new WidgetDataResponse();
		widgetDataResponse.setDataObject(dataObject);
		return widgetDataResponse;
	}

	protected Object createDataObjectForData(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		UISearchDataResult searchDataResult = null;
		// Any other result kind leaves searchDataResult null, and that null is passed to the data
		// model as it is.
		if (uiDataResult instanceof UISearchDataResult) {
			searchDataResult = (UISearchDataResult) uiDataResult;
		}
		String resultType = widgetDataHandlerRequest.getParam(PARAM_RESULT_TYPE);
		boolean isMonitors = (resultType != null && resultType.equalsIgnoreCase("alerts"));
		// Exports always take the table path, even when the result type is "alerts".
		if (widgetDataHandlerRequest.isExport()) {
			isMonitors = false;
		}
		MonitorsAlertsSearchDataModel searchDataModel = new MonitorsAlertsSearchDataModel(searchDataResult);
		if (isMonitors) {
			GadgetMonitorAlertLink link = new GadgetMonitorAlertLink();
			link.setGadgetId(widgetDataHandlerRequest.getGadgetId());
			DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
			// The drill-down link and its REST path are attached only when both ends of the time
			// range are set, and otherwise the chart model is built without them. Start and end
			// are epoch milliseconds from Date.getTime(), and the time zone stays null when there
			// is no user context.
			if (timeFilter != null && timeFilter.getMinDate() != null && timeFilter.getMaxDate() != null) {
				link.setStartTime(timeFilter.getMinDate().getTime());
				link.setEndTime(timeFilter.getMaxDate().getTime());
				String timeZoneId = null;
				UserContext uiUserContext = widgetDataHandlerRequest.getUiUserContext();
				if (uiUserContext != null) {
					timeZoneId = uiUserContext.getTimeZoneId();
				}
				link.setTimezoneId(timeZoneId);
				searchDataModel.setEventsTemplateLink(link);
				searchDataModel.setTemplateRestLink("rest/gadgets/monitors/alert/detailed");
			}
		}
		// Runs after the optional link is set. The table path then reads getAlertsArray from the
		// model once it has been initialised.
		searchDataModel.init();
		if (isMonitors) {
			return searchDataModel.getDataModel();
		}
		MonitorsAlertsGadgetGridTableModel tableModel = new MonitorsAlertsGadgetGridTableModel(searchDataModel.getAlertsArray());
		tableModel.init();
		return tableModel;
	}

	@Override
	public GridTableModel convertToGridTableModel(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		MonitorsAlertsGadgetGridTableModel monitorsAlertsGadgetGridTableModel = null;
		try {
			// For the "alerts" result type outside an export, createDataObjectForData returns the
			// chart model. The cast then throws, and the catch turns that failure, like any other
			// exception, into a null result.
			monitorsAlertsGadgetGridTableModel = (MonitorsAlertsGadgetGridTableModel) createDataObjectForData(widgetDataHandlerRequest, uiDataResult);
		} catch (Exception e) {
			monitorsAlertsGadgetGridTableModel = null;
		}
		return monitorsAlertsGadgetGridTableModel;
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
