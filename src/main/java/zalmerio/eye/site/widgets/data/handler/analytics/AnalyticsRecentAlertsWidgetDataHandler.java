/*
 * Lists recent dashboard alerts for the requesting user as a three-column table of target,
 * severity and time, each row carrying an image link that zooms to the analytics dashboard for the
 * alert's object and time span. The request gets only the basic fields, with caching off and no
 * time filter validation. createWidgetUIData fetches the alerts, builds the column layout with
 * createTableMeta, turns each alert into a row through getTableRows and wraps each row as an
 * event. When no alerts come back, it returns an error result instead.
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.reports.health.ui.DashboardAlert;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.ZalmerioUtil;

public class AnalyticsRecentAlertsWidgetDataHandler extends AnalyticsWidgetDataHandler {

	@Override
	public List validateTimeFilter(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		//no need any time filter
		return null;
	}
	
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		widgetDataHandlerRequest.setUseCache(false);
		//no need any specific fields
		
		//update basic fields that are expected to be added by default
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		
		return widgetDataHandlerRequest;
	}
	
	@Override
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		UISearchDataResult dataResult = null;
		// A null or empty alert list leads to the plain result carrying "No alerts exist" rather
		// than an empty table.
		List recentAlerts = DashboardAlertsManager.getInstance().getRecentAlerts(widgetDataHandlerRequest.getUserContext(), 10);
		if (recentAlerts != null && recentAlerts.size()>0) {
			dataResult = new UISearchTableDataResult();
			SearchDataModelTableMeta tableMeta = createTableMeta(widgetDataHandlerRequest);
			dataResult.setSearchDataModelMeta(tableMeta);
			List<SearchResultTableDataRow> tableRows = getTableRows(widgetDataHandlerRequest, recentAlerts, tableMeta);
			if (tableRows != null) {
				// Rows are wrapped in the same order getTableRows produced them, which is the
				// order of the alert list.
				for (int i=0; i<tableRows.size(); i++) {
					UISearchDataModelTableRowEventWrapper tableRowEventWrapper = new UISearchDataModelTableRowEventWrapper();
					tableRowEventWrapper.setEvent(tableRows.get(i));
					dataResult.addSearchResultEventWrapper(tableRowEventWrapper);
				}
			}
		} else {
			dataResult = new UISearchDataResult();
			dataResult.setErrorMessage("No alerts exist");
		}
		return dataResult;
	}
	
	private SearchDataModelTableMeta createTableMeta(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		SearchDataModelTableMeta tableMeta = new SearchDataModelTableMeta();
		// The column order here has to match the order of the data array filled in getTableRows.
		SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[3];
		columns[0] = new SearchDataMetaColumnInfo("Target", "string", "");
		columns[1] = new SearchDataMetaColumnInfo("Severity", "string", "");
		columns[2] = new SearchDataMetaColumnInfo("Time", "string", "");
		tableMeta.setColumns(columns);
		// The link column is shown only when zooming is allowed, although getTableRows attaches a
		// link wrapper to every row either way.
		tableMeta.setIncludeLinkColumn(widgetDataHandlerRequest.isAllowZoom());
		return tableMeta;
	}
	
	private List<SearchResultTableDataRow> getTableRows(WidgetDataHandlerRequest widgetDataHandlerRequest, List recentAlerts, SearchDataModelTableMeta tableMeta) {
		List<SearchResultTableDataRow> tableRows = new ArrayList<>();
		DashboardAlert alert = null;
		SearchResultTableDataRow tableRow = null;
		for (int i=0; i<recentAlerts.size(); i++) {
			// The list is untyped, so any element that is not a DashboardAlert throws
			// ClassCastException here.
			alert = (DashboardAlert)recentAlerts.get(i);
			tableRow = new SearchResultTableDataRow();
			tableRow.setMeta(tableMeta);
			
			String typeDisplay = alert.getZalmerioObjectTypeDisplay();
			String name = alert.getZalmerioObjectName();
			// The name is passed through ZalmerioUtil.updateAsHtmlString before the emptiness
			// check, so the check applies to the converted value.
			name = ZalmerioUtil.updateAsHtmlString(name);
			
			// An empty name becomes "Global" when the type display is empty or "Global", and
			// "&nbsp;" otherwise; for example, a type display of "Global" with a null name gives
			// the cell "Global Global".
			if (name == null || name.length()==0) {
				if (typeDisplay == null || typeDisplay.length()==0 || typeDisplay.equals("Global")) {
					name = "Global";
				} else {
					name = "&nbsp;";
				}
			}
			
			// The risk value drives both the text and the color of the bold severity cell.
			double risk = alert.getRisk();
			String riskColor = HealthViewModelHelper.getRiskColor(risk);
			String formattedRisk = HealthViewModelHelper.getFormattedRisk(risk);
			GridValueWrapper riskWrapper = new GridValueWrapper();
			riskWrapper.setValue(formattedRisk);
			riskWrapper.addStyle("color", riskColor);
			riskWrapper.addStyle("font-weight", "bold");
			
			String executionTimeStr = alert.getExecutionTimeStr();
			
			String analyticsCompId = "Analytics";
			int numberOfLinks = 1;
			String[] links = new String[numberOfLinks];
			String[] tooltips = new String[numberOfLinks];
			String[] imagePaths = new String[numberOfLinks];
			
			// The nested dashboard parameters are joined with "XPLG_AMP" instead of "&", the same
			// scheme the over-time widget uses, so they stay inside the forward value.
			links[0] = "[BASE_DIRECTORY]" + "componentAction.jsp?" + "selectedCompId=" + analyticsCompId + "&" + "forward=" + "root.jsp?"+"mainPage="+"dashboard/view/loadObjectDashboardModel.jsp%3F"+"params=" + "objectType=" + alert.getZalmerioObjectType() + "XPLG_AMP" + "objectId=" + alert.getZalmerioObjectId() + "XPLG_AMP" + "startTime=" + alert.getStartTime() + "XPLG_AMP" + "endTime=" + alert.getEndTime();
			tooltips[0] = "Show alert";
			imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";
			
			GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
			
			// The values follow the column order Target, Severity, Time set in createTableMeta.
			Object[] data = new Object[3];
			data[0] = typeDisplay + " " + name;
			data[1] = riskWrapper;
			data[2] = executionTimeStr;
			tableRow.setData(data);
			
			tableRow.setLinkWrapper(linkWrapper);
			
			tableRows.add(tableRow);
		}
		return tableRows;
	}

	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// The response type is always 2, whatever the request holds.
		return 2;
	}
}
