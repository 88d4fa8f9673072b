package zalmerio.eye.system.health.ui;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilderFactory;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.flash.ZalmeRioChartFlashView;
import zalmerio.eye.site.ui.charts.view.js.ZalmeRioChartJSView;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.data.SystemAlertsRepositoryResponse;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepository;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionData;
import zalmerio.eye.system.health.ui.alerts.SystemHealthSystemAlertsDataDescriptionRequest;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionGroupChildrenDataUIRequest;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionGroupDataWrapper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthViewHelper {

	private static final Logger log = Logger.getLogger(SystemHealthViewHelper.class);

	private static String escapeJsString(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			// The c < 128 test matters because Character.isLetterOrDigit accepts non-ASCII
			// letters, which are escaped here instead.
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ' || c == '.' || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Builds one alerts grid row: date, level, type, positive/negative status, machine, subject,
	 * and, outside PDF export, an actions cell. Cells are filled by position, so this order must
	 * match the column order of gridTableModel. Any column left unfilled stays null in strings and
	 * styles.
	 */
	private static void updateSystemAlertsUITableRow(SystemHealthSystemAlertsDataDescriptionRequest request, SystemHealthUIRequest uiRequest, SystemAlert systemAlert,
			int index, SystemAlertsManager systemAlertsManager, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {

		String[] strings = new String[gridTableModel.getColumnsCount()];
		String[] styles = new String[gridTableModel.getColumnsCount()];
		int i = 0;
		strings[i++] = DateUtil.formatDate(systemAlert.getCreatedTimestamp());
		strings[i++] = SystemAlertsManager.getAlertLevelDisplayString(systemAlert.getLevel());
		strings[i++] = SystemAlertsManager.getAlertTypeDisplayString(systemAlert.getType());

		// The display lookup takes an int, so the boolean is mapped as positive to 1 and negative
		// to 0.
		int positiveType = systemAlert.isPositive() ? 1 : 0;
		String alertPositiveTypeDisplayString = SystemAlertsManager.getAlertPositiveTypeDisplayString(positiveType);
		// Only the status column gets a style: green for positive alerts, red for the rest. The
		// style is set before i is advanced so it lands on the same column as its text.
		styles[i] = "color:" + (systemAlert.isPositive() ? "#05c700" : "#ff0000");
		strings[i++] = alertPositiveTypeDisplayString;
		strings[i++] = systemAlert.getMachineNameUid();
		strings[i++] = systemAlert.getSubject();

		// PDF export omits the actions column, so its cell is left unset and only the plain-text
		// columns are exported.
		if (!uiRequest.isExportToPDF()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
			buffer.append("<tr>");
			String baseDirectory = uiRequest.getBaseDirectory();
			{
				// Element ids carry the row index so each row's hover help and show/hide toggles
				// reach only that row. The index must therefore be unique within the rendered
				// table.
				buffer.append("<td id=\"systemAlertDetailsLink_").append(index).append("\" style=\"vertical-align:middle; text-align:center; border:none; height:17px;\">");
				buffer.append("<a href=\"javascript:showAlertDetails({alertId:'").append(escapeJsString(systemAlert.getId())).append("'})\">");
				buffer.append("<img src=\"").append(baseDirectory).append("images/systemhealth/alertDetails.png\" border=\"0\"");
				buffer.append(" onMouseOver=\"javascript:onHelpIndicatorOver('systemAlertDetailsLink_").append(index).append("', 'true', 'Alert Details',");
				buffer.append(" 'View the details of this alert')\"");
				buffer.append(" onMouseOut=\"javascript:if(!document.all){onHelpIndicatorOver('systemAlertDetailsLink_").append(index).append("', 'false')}\"");
				buffer.append(" onMouseLeave=\"javascript:onHelpIndicatorOver('systemAlertDetailsLink_").append(index).append("', 'false')\"");
				buffer.append(" /></a>");
				buffer.append("</td>");
			}

			// The add/remove exception controls are rendered only for users holding the
			// editSystemHealth permission. Other users get only the details link.
			boolean allowIgnoreAlertAction = true;

			if (!WebSecurityManager.getInstance().isHavePermission(uiRequest.getUserContext(), "editSystemHealth")) {
				allowIgnoreAlertAction = false;
			}

			if (allowIgnoreAlertAction) {
				buffer.append("<td style=\"width:22px; height:14px; border:none;\">");
				{
					buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
					buffer.append("<tr>");
					{
						// Both the add and the remove link are always emitted, and exactly one is
						// visible, based on the alert's current ignore state. The client-side
						// ignoreAlertAction receives both ids so it can swap them after toggling,
						// without a reload.
						boolean isAlertIgnored = systemAlertsManager.shouldIgnoreAlert(systemAlert.getType(), systemAlert.getKey());

						String addLinkDisplay = isAlertIgnored ? "none" : "";
						String removeLinkDisplay = isAlertIgnored ? "" : "none";

						buffer.append("<td id=\"systemAlertExceptionAddLink_").append(index).append("\" style=\"vertical-align:middle; border:none; height:14px; display:")
								.append(addLinkDisplay).append(";\">");
						buffer.append("<a href=\"javascript:ignoreAlertAction({category:'").append(escapeJsString(uiRequest.getKey())).append("',");
						buffer.append(" action: 'add', type: '").append(escapeJsString(systemAlert.getType())).append("',");
						buffer.append(" key: '").append(escapeJsString(systemAlert.getKey())).append("',");
						buffer.append(" description: '").append(escapeJsString(systemAlert.getSubject())).append("',");
						buffer.append(" addLinkId: 'systemAlertExceptionAddLink_").append(index).append("',");
						buffer.append(" removeLinkId: 'systemAlertExceptionRemoveLink_").append(index).append("'");
						buffer.append("})\">");
						buffer.append("<img src=\"").append(baseDirectory).append("images/systemhealth/addException.png\" border=\"0\"");
						buffer.append(" onMouseOver=\"javascript:onHelpIndicatorOver('systemAlertExceptionAddLink_").append(index).append("', 'true', 'Add Exception',");
						buffer.append(" 'Add an exception on this alert in order to hide it in the future')\"");
						buffer.append(" onMouseOut=\"javascript:if(!document.all){onHelpIndicatorOver('systemAlertExceptionAddLink_").append(index).append("', 'false')}\"");
						buffer.append(" onMouseLeave=\"javascript:onHelpIndicatorOver('systemAlertExceptionAddLink_").append(index).append("', 'false')\"");
						buffer.append(" /></a>");
						buffer.append("</td>");

						buffer.append("<td id=\"systemAlertExceptionRemoveLink_").append(index).append("\" style=\"vertical-align:middle; border:none; height:14px; display:")
								.append(removeLinkDisplay).append(";\">");
						buffer.append("<a href=\"javascript:ignoreAlertAction({category:'").append(escapeJsString(uiRequest.getKey())).append("',");
						buffer.append(" action: 'remove', type: '").append(escapeJsString(systemAlert.getType())).append("',");
						buffer.append(" key: '").append(escapeJsString(systemAlert.getKey())).append("',");
						buffer.append(" addLinkId: 'systemAlertExceptionAddLink_").append(index).append("',");
						buffer.append(" removeLinkId: 'systemAlertExceptionRemoveLink_").append(index).append("'");
						buffer.append("})\">");
						buffer.append("<img src=\"").append(baseDirectory).append("images/systemhealth/removeException.png\" border=\"0\"");
						buffer.append(" onMouseOver=\"javascript:onHelpIndicatorOver('systemAlertExceptionRemoveLink_").append(index).append("', 'true', 'Remove Exception',");
						// The inner quotes are escaped for JavaScript because the tooltip text is
						// itself a single-quoted literal.
						buffer.append(" 'Undo the \\'Add Exception\\' operation')\"");
						buffer.append(" onMouseOut=\"javascript:if(!document.all){onHelpIndicatorOver('systemAlertExceptionRemoveLink_").append(index).append("', 'false')}\"");
						buffer.append(" onMouseLeave=\"javascript:onHelpIndicatorOver('systemAlertExceptionRemoveLink_").append(index).append("', 'false')\"");
						buffer.append(" /></a>");
						buffer.append("</td>");
					}
					buffer.append("</tr>");
					buffer.append("</table>");
				}
				buffer.append("</td>");
			}

			buffer.append("</tr>");
			buffer.append("</table>");

			strings[i++] = buffer.toString();
		}
		// Add the created row to the Data Table Model Rows which include all
		// data to be displayed to the User
		addGridTableModelRow(gridTableRows, strings, styles);
	}

	/**
	 * Wraps whatever the request buffer already holds in an outer table. The opening tag is
	 * inserted at position 0, so this must run after the content has been written.
	 */
	private static void updateSystemAlertsUIWrapper(SystemHealthSystemAlertsDataDescriptionRequest request) {

		StringBuilder buffer = request.getBuffer();

		// html
		buffer.insert(0, "<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		buffer.append("</table>");
	}

	/**
	 * Always fetches fresh alerts from the local repository (remotely is false), limited by the
	 * request's alert count and filter. The result is stored in the view model under
	 * "systemAlertsResponse_" + key. On failure, the error is logged and a null response is both
	 * cached and passed on for rendering.
	 */
	private static SystemHealthUIResponse getSystemAlertsGoFilterUIResponse(SystemHealthUIRequest uiRequest) {

		SystemAlertsRepositoryResponse systemAlertsResponse = null;
		SystemHealthViewModel model = uiRequest.getModel();
		HashMap<String, Object> systemAlertsModel = null;
		String key = uiRequest.getKey();

		if (model != null) {
			systemAlertsModel = model.getKeyModel(key);
		}

		// systemAlertsResponse is still null at this point, so this branch always runs.
		if (systemAlertsResponse == null) {

			try {
				boolean remotely = false;
				systemAlertsResponse = SystemAlertsManager.getInstance().getLatestAlerts(uiRequest.getNumberOfAlerts(), remotely, uiRequest.getSystemAlertsFilter());
			} catch (Exception e) {
				log.error("Failed to  get latest system alerts for filter", e);
			}

			if (model != null) {
				// save the response in the model
				if (systemAlertsModel == null) {
					systemAlertsModel = new HashMap<String, Object>();
					model.addKeyModel(key, systemAlertsModel);
				}
				systemAlertsModel.put("systemAlertsResponse_" + key, systemAlertsResponse);
			}
		}

		SystemHealthSystemAlertsDataDescriptionRequest request = new SystemHealthSystemAlertsDataDescriptionRequest();
		request.setHtml(true);
		request.setXml(uiRequest.isXml());
		request.setSystemAlertsResponse(systemAlertsResponse);
		updateSystemAlertsUITable0(request, uiRequest);

		SystemHealthUIResponse response = new SystemHealthUIResponse();
		response.setResponseText(request.getBuffer());
		response.addWidgetTableDatas(request);

		return response;
	}

	/**
	 * Renders the filtered description of the first visible data found for the key, searching
	 * repositories in order. The repository list is cached in the view model when one exists, so
	 * later requests reuse it. If no repository has visible data, an empty response is returned.
	 */
	private static SystemHealthUIResponse getCollectionDataGoFilterUIResponse(SystemHealthUIRequest uiRequest) {

		SystemHealthViewModel model = uiRequest.getModel();
		String key = uiRequest.getKey();
		SystemHealthRepository[] repositories = null;

		if (model != null) {
			repositories = model.getRepositories();
		}

		if (repositories == null) {
			repositories = ZalmeRioSystemHealth.getInstance().getAllRepositories();
			if (model != null) {
				model.setRepositories(repositories);
			}
		}

		SystemHealthRepositoryData data = null;

		for (int i = 0; i < repositories.length; i++) {
			SystemHealthRepository repository = repositories[i];
			Object obj = repository.getData(key);
			if (obj instanceof SystemHealthRepositoryData) {
				data = (SystemHealthRepositoryData) obj;
			}
			// Data that is missing or hidden is cleared before moving on. Otherwise a hidden match
			// from the last repository would survive the loop and be rendered.
			if (!(data != null && data.isVisibleInUi())) {
				data = null;
				continue;
			}
			// found data
			uiRequest.setMachineNameUid(repository.getMachineNameUid());

			break;
		}

		SystemHealthUIResponse response = new SystemHealthUIResponse();

		if (data != null) {

			SystemHealthDataDescriptionRequest request = new SystemHealthDataDescriptionRequest();

			request.setHtml(true);
			request.setXml(uiRequest.isXml());

			data.updateFilterHtmlDescriptionData(request, uiRequest);

			response.setResponseText(request.getBuffer());
			response.addWidgetTableDatas(request);
		}

		return response;
	}

	/**
	 * Renders the children of one collection group. An empty response is returned when there is no
	 * wrapper or when its data is not collection data.
	 */
	private static SystemHealthUIResponse getCollectionDataChildrenUiResponse(SystemHealthCollectionGroupChildrenDataUIRequest uiRequest) {

		SystemHealthUIResponse response = new SystemHealthUIResponse();
		SystemHealthCollectionGroupDataWrapper collectionGroupDataWrapper = uiRequest.getCollectionGroupDataWrapper();
		if (collectionGroupDataWrapper != null) {
			SystemHealthRepositoryData data = collectionGroupDataWrapper.getCollectionData();
			if (data instanceof SystemHealthRepositoryCollectionData) {
				SystemHealthDataDescriptionRequest request = new SystemHealthDataDescriptionRequest();
				request.setHtml(true);
				request.setXml(uiRequest.isXml());
				((SystemHealthRepositoryCollectionData) data).updateGroupChildrenHtmlDescriptionData(request, uiRequest);
				response.setResponseText(request.getBuffer());
				response.addWidgetTableDatas(request);
			}
		}
		return response;
	}

	/**
	 * Unlike the filter variant, this method collects a response from every repository with
	 * visible data for the key, not just the first one. A single hit stays a plain response; a
	 * second hit converts it into a multi-response that keeps the first. Returns null when no
	 * repository has visible data, and in that case no alerts section is appended.
	 */
	private static SystemHealthUIResponse getRepositoryUIResponse(SystemHealthUIRequest uiRequest) {

		SystemHealthUIResponse response = null;
		SystemHealthViewModel model = uiRequest.getModel();
		String key = uiRequest.getKey();
		SystemHealthRepository[] repositories = null;

		if (model != null) {
			repositories = model.getRepositories();
		}

		if (repositories == null) {
			repositories = ZalmeRioSystemHealth.getInstance().getAllRepositories();
			if (model != null) {
				model.setRepositories(repositories);
			}
		}
		for (int i = 0; i < repositories.length; i++) {
			SystemHealthRepository repository = repositories[i];
			Object obj = repository.getData(key);
			SystemHealthRepositoryData data = null;
			if (obj instanceof SystemHealthRepositoryData) {
				data = (SystemHealthRepositoryData) obj;
			}
			if (!(data != null && data.isVisibleInUi())) {
				continue;
			}
			// found data
			uiRequest.setMachineNameUid(repository.getMachineNameUid());

			SystemHealthUIResponse tmp = data.getUIResponse(uiRequest);
			if (response == null) {
				response = tmp;
			} else if (response instanceof SystemHealthUIMultiResponse) {
				((SystemHealthUIMultiResponse) response).addUiResponses(tmp);
			} else {
				SystemHealthUIMultiResponse multi = new SystemHealthUIMultiResponse(response);
				multi.addUiResponses(tmp);
				response = multi;
			}
		}

		if (response != null) {
			updateRepositoryDataSystemAlertsHtml(uiRequest, response);
		}

		return response;
	}

	/**
	 * Appends the latest system alerts, capped by alerts.system.ui.key.maxAlertsToDisplay (default
	 * 20), below the data's HTML, separated by a blank spacer row. This mutates uiRequest: it sets
	 * the alert count and a table id suffix built from the machine id with dots replaced, e.g.
	 * host.a.b becomes systemAlerts_host_a_b. Nothing is appended if either response has no text.
	 */
	private static void updateRepositoryDataSystemAlertsHtml(SystemHealthUIRequest uiRequest, SystemHealthUIResponse dataUiResponse) {

		int maxAlertsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("alerts.system.ui.key.maxAlertsToDisplay", 20);
		uiRequest.setNumberOfAlerts(maxAlertsToDisplay);
		String widgetTableIdSuffix = "systemAlerts_" + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(), ".", "_");
		uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);

		SystemHealthUIResponse uiResponse = getSystemAlertsUIResponse(uiRequest);
		if (uiResponse != null) {
			StringBuilder responseText = uiResponse.getResponseText();
			if (responseText != null) {
				StringBuilder buffer = dataUiResponse.getResponseText();
				if (buffer != null) {
					// add empty row
					buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
					buffer.append("<tr heigt=\"20px\">");
					{
						buffer.append("<td>&nbsp;</td>");
					}
					buffer.append("</tr>");
					buffer.append("</table>");
					buffer.append(responseText);
				}
			}
		}
	}

	/**
	 * In XML mode, the HTML is wrapped in a SystemHealthViewKeyContentResponse element, preceded
	 * by the chart infos and then the widget table data. The client parses these parts in that
	 * order. In HTML mode, only the HTML result is kept. Either way, the response text is
	 * replaced.
	 */
	private static void updateUIResponse(SystemHealthUIResponse response, boolean isXml) {

		StringBuilder responseText = new StringBuilder();

		String htmlResult = getHtmlResultString(response, isXml);

		if (isXml) {
			StringBuilder xmlPrefix = new StringBuilder();
			xmlPrefix.append("<SystemHealthViewKeyContentResponse>");

			responseText.append(xmlPrefix);

			String chartInfos = getChartInfosString(response);
			responseText.append(chartInfos);

			// widget table datas
			String widgetTableDatas = getWidgetTableDatasString(response);
			responseText.append(widgetTableDatas);

			responseText.append(htmlResult);

			StringBuilder xmlSuffix = new StringBuilder();
			xmlSuffix.append("</SystemHealthViewKeyContentResponse>");

			responseText.append(xmlSuffix);

			response.setResponseText(responseText);

		} else {
			responseText.append(htmlResult);

			response.setResponseText(responseText);
		}
	}

	/**
	 * Multi-responses contribute the chart infos of each child in order. The ChartInfos wrapper is
	 * emitted only when at least one chart produced output, so an empty result is an empty string.
	 */
	private static String getChartInfosString(SystemHealthUIResponse response) {

		StringBuilder chartInfosString = new StringBuilder();

		if (response instanceof SystemHealthUIMultiResponse) {
			List<SystemHealthUIResponse> uiResponses = ((SystemHealthUIMultiResponse) response).getUiResponses();
			if (uiResponses != null) {
				for (int i = 0; i < uiResponses.size(); i++) {
					List<SystemHealthChartInfo> chartInfos = uiResponses.get(i).getChartInfos();
					if (chartInfos != null) {
						chartInfosString.append(getChartInfosString0(chartInfos));
					}
				}
			}
		} else {
			List<SystemHealthChartInfo> chartInfos = response.getChartInfos();
			if (chartInfos != null) {
				chartInfosString.append(getChartInfosString0(chartInfos));
			}
		}

		if (chartInfosString.length() > 0) {
			chartInfosString.insert(0, "<ChartInfos>");
			chartInfosString.append("</ChartInfos>");
		}

		return chartInfosString.toString();
	}

	private static String getChartInfosString0(List<SystemHealthChartInfo> chartInfos) {

		StringBuilder chartInfosString = new StringBuilder();

		for (int i = 0; i < chartInfos.size(); i++) {
			chartInfosString.append(getChartInfoString(chartInfos.get(i)));
		}

		return chartInfosString.toString();
	}

	/**
	 * Copies the chart settings into a query and builds a view for the requested type. A failing
	 * or missing builder is logged and yields an empty string. Only flash and JS views with
	 * non-empty XML produce a ChartInfo element; the divId attribute ties that output to its
	 * target element on the page.
	 */
	private static String getChartInfoString(SystemHealthChartInfo chartInfo) {

		StringBuilder chartInfoString = new StringBuilder();

		ZalmeRioChartQuery query = new ZalmeRioChartQuery(chartInfo.getChartModel());
		query.setHeight(chartInfo.getChartHeight());
		query.setWidth(chartInfo.getChartWidth());

		query.setChartViewType(chartInfo.getChartViewType());
		query.setLineWidth(chartInfo.getLineWidth());
		query.setMarkerEnabled(chartInfo.isMarkerEnabled());
		query.setMarkerRadius(chartInfo.getMarkerRadius());
		query.setTooltipShared(chartInfo.isTooltipShared());
		query.setTooltipXDateFormat(chartInfo.getTooltipXDateFormat());
		query.setTooltipCrosshairs(chartInfo.isTooltipCrosshairs());
		query.setTooltipFormatterType(chartInfo.getTooltipFormatterType());
		query.setTooltipFormatter(chartInfo.getTooltipFormatter());
		query.setxAxisLabelsFormatter(chartInfo.getXAxisLabelsFormatter());
		query.setxAxisTickPixelInterval(chartInfo.getxAxisTickPixelInterval());
		query.setCalculateXAxisTickPositions(chartInfo.isCalculateXAxisTickPositions());
		query.setAdjustTimestampsToGMT(chartInfo.isAdjustTimestampsToGMT());

		ZalmeRioChartView view = null;

		try {
			ZalmeRioChartBuilder builder = ZalmeRioChartBuilderFactory.createChartBuilder(query.getChartViewType());
			if (builder != null) {
				view = builder.createChartView(query);
			}
		} catch (Exception e) {
			log.error("Failed to create chart view of type " + chartInfo.getChartViewType(), e);
		}

		if (view instanceof ZalmeRioChartFlashView) {

			String graphResultXML = view == null ? "" : ((ZalmeRioChartFlashView) view).getXml();

			if (graphResultXML != null && graphResultXML.length() > 0) {
				// result
				chartInfoString.append("<ChartInfo divId=\"" + chartInfo.getDivId() + "\">");

				chartInfoString.append(graphResultXML);

				chartInfoString.append("</ChartInfo>");
			}
		} else if (view instanceof ZalmeRioChartJSView) {

			String graphResultXML = view == null ? "" : ((ZalmeRioChartJSView) view).getXml();

			if (graphResultXML != null && graphResultXML.length() > 0) {
				// result
				chartInfoString.append("<ChartInfo divId=\"" + chartInfo.getDivId() + "\">");

				chartInfoString.append(graphResultXML);

				chartInfoString.append("</ChartInfo>");
			}
		}

		return chartInfoString.toString();
	}

	/**
	 * Mirrors getChartInfosString for widget table metadata. The wrapper is added only when there
	 * is at least one entry.
	 */
	private static String getWidgetTableDatasString(SystemHealthUIResponse response) {

		StringBuilder widgetTableDatasString = new StringBuilder();

		if (response instanceof SystemHealthUIMultiResponse) {
			List<SystemHealthUIResponse> uiResponses = ((SystemHealthUIMultiResponse) response).getUiResponses();
			if (uiResponses != null) {
				for (int i = 0; i < uiResponses.size(); i++) {
					List<SystemHealthUIWidgetTableData> widgetTableDatas = uiResponses.get(i).getWidgetTableDatas();
					if (widgetTableDatas != null) {
						widgetTableDatasString.append(getWidgetTableDatasString0(widgetTableDatas));
					}
				}
			}
		} else {
			List<SystemHealthUIWidgetTableData> widgetTableDatas = response.getWidgetTableDatas();
			if (widgetTableDatas != null) {
				widgetTableDatasString.append(getWidgetTableDatasString0(widgetTableDatas));
			}
		}

		if (widgetTableDatasString.length() > 0) {
			widgetTableDatasString.insert(0, "<WidgetTableDatas>");
			widgetTableDatasString.append("</WidgetTableDatas>");
		}

		return widgetTableDatasString.toString();
	}

	private static String getWidgetTableDatasString0(List<SystemHealthUIWidgetTableData> widgetTableDatas) {

		StringBuilder widgetTableDatasString = new StringBuilder();

		for (int i = 0; i < widgetTableDatas.size(); i++) {
			widgetTableDatasString.append(getWidgetTableDataString(widgetTableDatas.get(i)));
		}

		return widgetTableDatasString.toString();
	}

	/**
	 * Attribute values are appended as they are, without XML escaping, so texts containing quotes
	 * or ampersands would break the element.
	 */
	private static String getWidgetTableDataString(SystemHealthUIWidgetTableData widgetTableData) {

		StringBuilder widgetTableDataString = new StringBuilder();

		widgetTableDataString.append("<WidgetTableData");
		widgetTableDataString.append(" id=\"").append(widgetTableData.getWidgetTableId()).append("\"");
		widgetTableDataString.append(" showNumberOfResults=\"").append(widgetTableData.isShowNumberOfResults()).append("\"");
		widgetTableDataString.append(" resultsPluralText=\"").append(widgetTableData.getResultsPluralText()).append("\"");
		widgetTableDataString.append(" resultsSingularText=\"").append(widgetTableData.getResultsSingularText()).append("\"");
		widgetTableDataString.append(" numberOfResultsPerPage=\"").append(widgetTableData.getNumberOfResultsPerPage()).append("\"");
		widgetTableDataString.append(" />");

		return widgetTableDataString.toString();
	}

}
