/*
 * Turns one dashboard gadget into an HTML fragment for an export, with page-break styling when the
 * target is PDF. update() first gets the gadget's data in one of three ways: from an "embeded"
 * entry in the external params, from a data object set by the caller, or by fetching it with
 * widgetDataRequest. It then reduces that data to gadgetResponse, a JSON object with id, type and
 * optional content. appendGadgetsHTML() wraps that response in header markup and a body. The body
 * is a chart image, or whatever getNonChartGadgetHTML produces: events, table or transactions
 * markup, a matching "gadgetsExport" script's output, or a no-data table. Callers configure an
 * instance through its setters, or get one from createExportHTML, and must call update() before
 * appendGadgetsHTML().
 */
package zalmerio.eye.site.widgets.view.export;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.transaction.WidgetTransactionsDataResult;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.types.ImageXYChart;
import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.html.WidgetHTMLDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.data.ui.WidgetRecordsDataResult;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewHelper;
import zalmerio.eye.site.widgets.view.export.scripts.ScriptWidgetsViewGadgetExport;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

public class WidgetsViewGadgetExportHTML {
	
	private Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Read for its name in error logs, for export layout info, and to look gadgets up by id.
	 */
	protected WidgetsView dashboard = null;
	/**
	 * Gadget descriptor JSON; its "id" and "header" entries feed the response id and the header
	 * title and time text.
	 */
	protected JSONObject gadgetObj = null;
	/**
	 * When it holds an "embeded" key, that value becomes gadgetResponse directly. The object is
	 * also passed through to export scripts.
	 */
	protected JSONObject externalParamsObj = null;
	
	/**
	 * Used to fetch data when no data object was supplied. appendGadgetsHTML also sends it again
	 * to read the result timestamp.
	 */
	protected WidgetDataRequest widgetDataRequest = null;
	/**
	 * Raw data result; its runtime class decides the response type that update() records.
	 */
	protected Object widgetDataObj = null; 
	
	protected int numberOfGadgets = 1;
	/**
	 * Zero-based position of this gadget among numberOfGadgets; together they decide which
	 * page-break style the wrapper div gets.
	 */
	protected int currentyGadgetNumber = 0;  
	
	protected WidgetDataFilter dataFilter = null;
	
	protected boolean pinToTop = false;
	protected boolean isExportToPdf = true;
	/**
	 * Width in pixels, where -1 means unset. It is sent as windowWidth for transactions and used
	 * as the chart image width outside PDF.
	 */
	protected int gadgetWidth = -1;
	/**
	 * Relative chart image path. A non-empty value is what makes appendGadgetsHTML render the
	 * gadget as a chart.
	 */
	protected String imageFileName = null;
	
	/**
	 * Normalized {id, type, content} response; while it is null, appendGadgetsHTML returns an
	 * empty string.
	 */
	protected JSONObject gadgetResponse = null;
	
	protected boolean pageBreakAfterEachGadget = false;
	
	protected String baseUrl = null;
	
	protected PortalGadget gadget = null;
	
	/**
	 * Row cap for the events, table and transactions renderers; -1 means no cap.
	 */
	protected int maxNumberOfResults = -1;
	
	public WidgetsViewGadgetExportHTML() {
		super();
	}
	
	/**
	 * Does nothing when neither a PortalGadget nor descriptor JSON is set. The gadget id comes
	 * from the PortalGadget when present, otherwise from the JSON.
	 */
	public void update() {
		if (gadget == null && gadgetObj == null)
			return;
		String gadgetId = gadget == null ? (String)gadgetObj.get("id") : gadget.getId();
		
		// An embedded response is taken as-is and returns early, so the gadget lookup by id at the
		// end is skipped as well.
		if (externalParamsObj != null && externalParamsObj.containsKey("embeded")) {
			gadgetResponse = (JSONObject)externalParamsObj.get("embeded");
			return;
		}
		
		// The response is built only once; a response set through setGadgetResponse is kept
		// unchanged.
		if (gadgetResponse == null) {
			if (widgetDataObj == null && widgetDataRequest != null) {
				// The request is marked as an export before fetching. Only status 0 stores the
				// data, so any other status leaves widgetDataObj null and gadgetResponse unbuilt.
				widgetDataRequest.setExport(true);
				WidgetDataResponse widgetDataResponse = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetData(widgetDataRequest);
				if (widgetDataResponse != null && widgetDataResponse.getStatus() == 0) {
					widgetDataObj = widgetDataResponse.getDataObject();
				}
			}
		
			// Exactly one branch of the instanceof chain runs, the first that matches, and each
			// branch sets the type string that getNonChartGadgetHTML later dispatches on.
			if (widgetDataObj != null) {
				JSONObject contentObj = null;
				String responseType = null;
				if (widgetDataObj instanceof WidgetRecordsDataResult) {
					// The content helpers get a fresh request with zoom disabled rather than the
					// caller's request.
					WidgetDataRequest request = new WidgetDataRequest();
					request.setAllowZoom(false);
					WidgetRecordsDataResult recordsDataResult = (WidgetRecordsDataResult)widgetDataObj;
					List<UISearchDataModelEventWrapper> searchResultEventWrappers = recordsDataResult == null ? null : recordsDataResult.getSearchResultEventWrappers();
					// With no event wrappers the content stays null but the type is still
					// "events", so the renderer later prints "No data available".
					if (searchResultEventWrappers != null && searchResultEventWrappers.size() > 0) {
						contentObj = WidgetsViewHelper.getGadgetContentEventsJson(request, null, recordsDataResult, gadget);
					}
					responseType = "events";
				} else if (widgetDataObj instanceof GridTableModel) {
					GridTableModel model = (GridTableModel)widgetDataObj;
					if (model != null && model.getRowsCount() > 0) {
						WidgetDataRequest request = new WidgetDataRequest();
						request.setAllowZoom(false);
						contentObj = WidgetsViewHelper.getGadgetContentTableJson(request, null, model, gadget);
					}
					responseType = "table";
				} else if (widgetDataObj instanceof WidgetTransactionsDataResult) {
					WidgetTransactionsDataResult widgetTransactionDataResult = (WidgetTransactionsDataResult)widgetDataObj;
					List<UISearchDataModelEventWrapper> transactionEventWrappers = widgetTransactionDataResult.getTransactionEventWrappers();
					if (transactionEventWrappers != null && transactionEventWrappers.size() > 0) {
						WidgetDataRequest request = new WidgetDataRequest();
						request.setAllowZoom(false);
						// windowWidth is sent only for a positive width, so the default -1 leaves
						// the param absent.
						if (gadgetWidth > 0)
							request.addParam("windowWidth", String.valueOf(gadgetWidth));
						
						contentObj = WidgetsViewHelper.getGadgetContentTransactionsJson(request, null, widgetTransactionDataResult, gadget);
					}
					responseType = "transactions";
				} else if (widgetDataObj instanceof ZalmeRioChartModel) {
					ZalmeRioChartModel chartModel = (ZalmeRioChartModel)widgetDataObj;
					// The base directory is set on the model before its image path is read.
					chartModel.setBaseDirectory(baseUrl);
					// The chart's own image path is used only when the caller left imageFileName
					// null or empty, and only for ImageXYChart charts.
					if ((imageFileName == null || imageFileName.length() == 0) && chartModel.getChart() != null && chartModel.getChart() instanceof ImageXYChart) {
						imageFileName = ((ImageXYChart)chartModel.getChart()).getImagePath();
					}
					if (imageFileName != null) {
						// Paths are moved under temp/charts unless they already start with "temp".
						// For example, "c1.png" becomes "temp/charts/c1.png", while
						// "temp/charts/c1.png" is left as is.
						if (!imageFileName.startsWith("temp"))
							imageFileName = "temp/charts/" + imageFileName;
					}
					
					if (imageFileName == null) {
						log.error("Failed to get chart image for gadget HTML, dashboard: " + dashboard.getName() + ", gadget: " + gadgetObj);
					}
					responseType = "chart";
				} else if (widgetDataObj instanceof WidgetHTMLDataResult) {
					// Content is attached only when the helper put at least one entry into the
					// temporary object.
					responseType = "htmlResult";
					JSONObject tmp = new JSONObject();
					WidgetsViewHelper.updateExternalContentJson(gadget, tmp);
					if (!tmp.isEmpty())
						contentObj = tmp;
				} else if (widgetDataObj instanceof ZalmeRioDataModel){
					ZalmeRioDataModel dataModel = (ZalmeRioDataModel)widgetDataObj;
					// The type comes from the model itself, so it can match a gadgetsExport
					// script's gadget type.
					responseType = dataModel.getResponseType();
					JSONObject contentObject = new JSONObject();
					// Unlike the other branches, this one passes the caller's widgetDataRequest to
					// the content helper.
					contentObj = WidgetsViewHelper.getGadgetContentGeneralJson(widgetDataRequest, null, dataModel, gadget);
				} else {
					// For an unrecognized class the type is "empty", which renders as "No data
					// available" unless a script claims that type.
					responseType = "empty";
				}
				// The response is built even when content is null; only the "content" key is then
				// left out.
				gadgetResponse = new JSONObject();
				gadgetResponse.put("id", gadgetId);
				if (contentObj != null)
					gadgetResponse.put("content", contentObj);
				gadgetResponse.put("type", responseType);
			}
		}
		// When only descriptor JSON was given, the PortalGadget is resolved from the dashboard by
		// id.
		if (gadget == null && dashboard != null)
			gadget = dashboard.getGadgetById(gadgetId); 
	}
	
	/**
	 * Requires gadgetObj and gadget to be set, and dashboard as well for non-chart gadgets.
	 * Returns "" until update() or the setter has produced a response.
	 */
	public String appendGadgetsHTML() {
		String gadgetId = (String)gadgetObj.get("id");
		if (gadgetResponse == null)
			return "";

		StringBuffer buffer = new StringBuffer();
		// The data is requested again here only to read its timestamp for the "Last Refreshed"
		// text.
		WidgetDataResponse widgetDataResponse = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetData(widgetDataRequest);
		// Whether the gadget is a chart depends on imageFileName, not on the response type.
		boolean isChartGadget = imageFileName != null && imageFileName.length() > 0;
		
		buffer.append("<div class=\"gadget-wrapper\"");
		
		// Page-break styles apply only to PDF. With pageBreakAfterEachGadget, every gadget except
		// the last breaks after itself. Otherwise, with 3 gadgets: index 0 breaks; index 1 gets a
		// 33mm bottom margin if it is a chart, or a break if not; index 2 gets nothing. A single
		// gadget gets no style.
		if (isExportToPdf) {
			if (pageBreakAfterEachGadget) {
				if (currentyGadgetNumber < numberOfGadgets -1)
					buffer.append(" style=\"page-break-after:always;\"");
			} else {
				if (numberOfGadgets > 1) {
					if (currentyGadgetNumber == 0)
						buffer.append(" style=\"page-break-after:always;\"");
					else if (currentyGadgetNumber < numberOfGadgets -1) {
						if (isChartGadget)
							buffer.append(" style=\"margin-bottom:33mm;\"");
						else
							buffer.append(" style=\"page-break-after:always;\"");
					}
				}
			}
		}
		buffer.append(">");
		buffer.append("<div class=\"gadget-wrapper-in\">");
		
		// The pinned class is used only outside PDF export.
		buffer.append("<div class=\"").append(pinToTop && !isExportToPdf ? "gadget-pin" : "gadget").append("\">");
		buffer.append("<div >");
		buffer.append("<div class=\"gadget-hdr\">");
		// These defaults stay when the descriptor has no header.
		String title = "N/A";
		String timeInfo = "N/A";
		String messageInfo = "N/A";
		
		JSONObject headerObj = (JSONObject)gadgetObj.get("header");
		if (headerObj != null) {
			// A missing title is null here and is rendered as "null", because escapeHtml uses
			// String.valueOf.
			title = (String)headerObj.get("xplg_title");
			timeInfo = (String)headerObj.get("timeinfo");
				
			// The filter's time range replaces the header's time text unless its display text is
			// null, empty or "Default".
			if (dataFilter != null) {
				String timeRange = dataFilter.getTimeRange();
				if (timeRange != null) {
					String timeRangeDisplayText = DateUtil.getTimeFrameKeyDisplayText(timeRange);
					if (timeRangeDisplayText != null && !timeRangeDisplayText.equals("Default") && !timeRangeDisplayText.equals(""))
						timeInfo = timeRangeDisplayText;
				}
					
			}			
			// A missing response or a timestamp of zero or less shows "N/A"; any other value is
			// formatted with DateUtil.sdfMinutes.
			long resultTimestamp = widgetDataResponse == null ? -1 : widgetDataResponse.getTimestamp();
			String resultTime = "N/A";
			if (resultTimestamp > 0)
				resultTime = DateUtil.sdfMinutes.format(new Date(resultTimestamp));
			messageInfo = "Last Refreshed: " + resultTime;

		}
			
		// The title image is drawn at 44x44 pixels from baseUrl plus the gadget's image path, and
		// only when both the name and the path are non-empty.
		String titleImageName = gadget.getTitleImageName();
		if (titleImageName != null && titleImageName.length() > 0) {
			String titleImagePath = gadget.getTitleImagePath(titleImageName);
			if (titleImagePath != null && titleImagePath.length() > 0) {
				buffer.append("<div class=\"gadget-title-image\">");
				buffer.append("<img src=\"").append(baseUrl).append(titleImagePath).append("\" border=\"0\" width=\"44px\" height=\"44px\" />");
				buffer.append("</div>");
			}
		}
			
		buffer.append("<div class=\"gadget-title-wrapper\">");
		buffer.append("<div class=\"gadget-title\">").append(escapeHtml(title)).append("</div>");
		buffer.append("<div class=\"gadget-info\">");
		// The landscape class is added only when the dashboard's export info says the export is
		// landscape; every link in that chain must be non-null.
		buffer.append("<div class=\"gadget-info-time ").append((dashboard != null && dashboard.getWidgetsInfo() != null && dashboard.getWidgetsInfo().getExportInfo() != null && dashboard.getWidgetsInfo().getExportInfo().isLandscapeExport() ? "gadget-info-time-landscape" : "")).append("\"><span>").append(timeInfo).append("</span></div>");
		buffer.append("<div class=\"gadget-info-msg\"><span>").append(messageInfo).append("</span></div>");
		buffer.append("</div>");
		buffer.append("</div>");
		buffer.append("</div>");
				
		if (isChartGadget) {
			// The cast relies on widgetDataObj being a chart model whenever imageFileName is set.
			ZalmeRioChartModel chartModel = (ZalmeRioChartModel)widgetDataObj;
			chartModel.setBaseDirectory(baseUrl);
			if ((imageFileName == null || imageFileName.length() == 0) && chartModel.getChart() != null && chartModel.getChart() instanceof ImageXYChart) {
				imageFileName = ((ImageXYChart)chartModel.getChart()).getImagePath();
			}
			String imagePath = imageFileName;
			// Applies the same temp/charts prefix rule as update(), but to a local copy, so the
			// field is not changed.
			if (imagePath != null && !imagePath.startsWith("temp"))
				imagePath = "temp/charts/" + imagePath;
			if (imagePath == null) {
				log.error("Failed to get chart image for gadget HTML, dashboard: " + dashboard.getName() + ", gadget title: " + title);
			}
			buffer.append("<div class=\"gadget-init\">");
	        buffer.append("<div class=\"gadget-cnt\">");
	        buffer.append("<div class=\"gadget-cnt-chart\">");
	        // In PDF the image fills the container width; otherwise it uses gadgetWidth in pixels,
	        // which prints as -1px if the width was never set.
	        if (isExportToPdf)
	        	buffer.append("<img border=\"0\" width=\"100%\" src=\"").append(baseUrl + imagePath).append("\">"); 
	        else
	        	buffer.append("<img border=\"0\" width=\"").append(gadgetWidth).append("px\" src=\"").append(baseUrl + imagePath).append("\">");
	        buffer.append("</div>");
	        buffer.append("</div>");
	        buffer.append("</div>");
		} else {
	        buffer.append("<div>");
			buffer.append("<div class=\"gadget-cnt\">");
			// This local variable shadows the field and is used only to check that the dashboard
			// knows the id. The markup itself comes from gadgetResponse.
			PortalGadget gadget = dashboard.getGadgetById(gadgetId);
			if (gadget != null) {
				String nonChartGadgetHTML = getNonChartGadgetHTML();
				buffer.append(nonChartGadgetHTML);
			}
			buffer.append("</div>");
			buffer.append("</div>");
		}
		// These four closing tags end, in order, the unnamed inner div, the gadget div,
		// gadget-wrapper-in and gadget-wrapper.
		buffer.append("</div>");
		buffer.append("</div>");
		
		buffer.append("</div>");
		buffer.append("</div>");
		
		return buffer.toString();
	}
	
	/**
	 * Expects gadgetResponse to be non-null. A missing type is treated as an empty string, which
	 * falls through to the script lookup and then to the no-data table.
	 */
	public String getNonChartGadgetHTML() {
		StringBuffer buffer = new StringBuffer();
		String type = (String)gadgetResponse.get("type");
		if (type == null)
			type = "";
		
		if (type.equals("events")) {
			appendWidgetRecordsDataResultHTML(buffer);
		} else if (type.equals("table")) {
			appendGridTableModelHTML(buffer);
		} else if (type.equals("transactions")) {
			appendWidgetTransactionsDataResult(buffer);
		} else {
			// Each script in the "gadgetsExport" group is turned into an export object in list
			// order. The first whose gadget type matches the response type, ignoring case, renders
			// the body and ends the method.
			ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("gadgetsExport");
			List<ZalmerioScriptWrapper> list = groupWrapper == null ? null : groupWrapper.getScriptsInfoList();
			if (list != null && !list.isEmpty()) {
				for (int i = 0; i < list.size(); i++) {
					ZalmerioScriptWrapper info = list.get(i);
					ScriptWidgetsViewGadgetExport export = ScriptWidgetsViewGadgetExport.createScriptGadgetExport(info);
					if (export != null && type != null && type.equalsIgnoreCase(export.getGadgetType())) {
						appendWidgetScriptHTML(buffer, export);
						return buffer.toString();
					}
				}
			}
			
			// Reached when no script matches the type or the group is missing or empty.
			buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
			buffer.append("<tr>");
			buffer.append("<td class=\"gadget-table-td-no-data\">No data available</td>");
			buffer.append("</tr>");
			buffer.append("</table>");
		}
		return buffer.toString();
	}
	
	/**
	 * The script gets the content (which may be null), the descriptor and the external params; a
	 * null result appends nothing.
	 */
	protected void appendWidgetScriptHTML(StringBuffer buffer, ScriptWidgetsViewGadgetExport exportScript) {
		JSONObject jsonObj = (JSONObject)gadgetResponse.get("content");
		String result = exportScript.export(jsonObj, gadgetObj, externalParamsObj);
		if (result != null)
			buffer.append(result);
	}
	
	/**
	 * Null content yields a no-data table, but content without gridOptions or data returns with
	 * nothing appended. The count label uses the full array size even when rows are capped. For
	 * example, 250 events with a cap of 100 shows "250 Events" and 100 rows, while exactly 1 shows
	 * "1 Event".
	 */
	protected void appendWidgetRecordsDataResultHTML(StringBuffer buffer) {
		JSONObject eventsJsonObj = (JSONObject)gadgetResponse.get("content");
		try {
			if (eventsJsonObj != null) {
				JSONObject gridOptionsObj = (JSONObject)eventsJsonObj.get("gridOptions");
				if (gridOptionsObj == null) {
					return;
				}
				
				JSONArray dataArrObj = (JSONArray)gridOptionsObj.get("data");
				if (dataArrObj == null) {
					return;
				}
				
				int numberOfResults = dataArrObj.size();
				String resultsStr = " Events";
				if (numberOfResults == 1)
					resultsStr = " Event";
								
				buffer.append("<div>");
				
				buffer.append("<table class=\"gadget-table-title\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
				buffer.append("<tr>");
				buffer.append("<td class=\"pagination-desc\">");
				buffer.append(numberOfResults + resultsStr);
				buffer.append("</td>");
				buffer.append("</tr>");
				buffer.append("</table>");
				
				buffer.append("<table class=\"gadget-table-table\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
				for (int i = 0; i < numberOfResults; i++) {
					// The loop still walks every index but emits only the first maxNumberOfResults
					// rows.
					if (maxNumberOfResults == -1 || i < maxNumberOfResults) {
						JSONObject eventObj = (JSONObject)dataArrObj.get(i);
						
						buffer.append("<tr>");
						buffer.append("<td class=\"gadget-events-event-cell\">");
						
						buffer.append("<div class=\"gadget-events-header\">");
						buffer.append("<div class=\"gadget-events-header-date\">");
						// Date, application, host and log values are HTML-escaped;
						// eventDisplayHtml is inserted as markup, without escaping.
						buffer.append(escapeHtml(eventObj.get("eventDate")));
						buffer.append("</div>");
						
						buffer.append("<div class=\"gadget-events-header-meta\">");
						buffer.append("<div>");
						buffer.append("<span class=\"gadget-events-header-meta-header\">APP</span>");
						buffer.append("<span class=\"gadget-events-header-meta-content\">&nbsp;").append(escapeHtml(eventObj.get("eventApplications"))).append("</span>");
						buffer.append("</div>");
						
						buffer.append("<div>");
						buffer.append("<span class=\"gadget-events-header-meta-header\">SER</span>");
						buffer.append("<span class=\"gadget-events-header-meta-content\">&nbsp;").append(escapeHtml(eventObj.get("eventHost"))).append("&nbsp;</span>");
						buffer.append("</div>");
						
						buffer.append("<div>");
						buffer.append("<span class=\"gadget-events-header-meta-header\">LOG</span>");
						buffer.append("<span class=\"gadget-events-header-meta-content\">&nbsp;").append(escapeHtml(eventObj.get("eventLog"))).append("&nbsp;</span>");
						buffer.append("</div>");
						
						buffer.append("</div>");						
						buffer.append("</div>");
						
						buffer.append("<div class=\"gadget-events-content\">");
						buffer.append(eventObj.get("eventDisplayHtml"));
						buffer.append("</div>");
						
						buffer.append("</td>");
						buffer.append("</tr>");
					}
				}
				
				buffer.append("</table>");
				buffer.append("</div>");
				
			} else {
				buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
				buffer.append("<tr>");
				buffer.append("<td class=\"gadget-table-td-no-data\">No data available</td>");
				buffer.append("</tr>");
				buffer.append("</table>");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Renders table content from gridOptions.columnDefs and gridOptions.data. A missing
	 * gridOptions, columnDefs or data returns with nothing appended, while null content gives the
	 * no-data block.
	 */
	protected void appendGridTableModelHTML(StringBuffer buffer) {
		JSONObject tableJsonObj = (JSONObject)gadgetResponse.get("content");
		String baseDirectory = "";
		try {
			if (tableJsonObj != null) {
				WidgetDataRequest request = new WidgetDataRequest();
				request.setAllowZoom(false);
				
				JSONObject gridOptionsObj = (JSONObject)tableJsonObj.get("gridOptions");
				if (gridOptionsObj == null) {
					return;
				}
				
				JSONArray columnDefsArrObj = (JSONArray)gridOptionsObj.get("columnDefs");
				JSONArray dataArrObj = (JSONArray)gridOptionsObj.get("data"); 				
				if (columnDefsArrObj == null || dataArrObj == null) {
					return;
				}
								
				int numberOfResults = dataArrObj.size();
				String resultsStr = " Results";
				if (numberOfResults == 1)
					resultsStr = " Result";
				
				buffer.append("<div class=\"gadget-table\">");
				buffer.append("<table class=\"gadget-table-title\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
				buffer.append("<tr>");
				buffer.append("<td class=\"pagination-desc\">");
				// Produces for example "12 Results Found" or "1 Result Found".
				buffer.append(numberOfResults + resultsStr + " Found");
				buffer.append("</td>");
				buffer.append("</tr>");
				buffer.append("</table>");
				
				buffer.append("<table class=\"gadget-table-table\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
							
				int columnsCount = columnDefsArrObj.size();
				
				// When this property is on, each cell's text is prefixed with "[column name] ".
				// The names are collected while header cells are rendered.
				boolean includeColumnNameInTableRows = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.pdf.exportToPDFIncludeColumnNameInTableRows", false);
				String[] columnNames = null;
				if (includeColumnNameInTableRows)
					columnNames = new String[columnsCount];
								
				// When this property is on, the single thead is replaced by a header row repeated
				// before every data row.
				boolean includeColumnNamesInEachTableRow = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.pdf.exportToPDFIncludeColumnNamesInEachTableRow", false);
				if (!includeColumnNamesInEachTableRow) {
					buffer.append("<thead>");
					buffer.append("<tr>");
					
					for (int i = 0; i < columnsCount; i++) {
						JSONObject columnDefObj = (JSONObject)columnDefsArrObj.get(i);
						String style = "";
						String widthStyle = "";
						String w = (String)columnDefObj.get("width");
						// Empty, "-1" and "*" widths are ignored, and "px" is added when missing.
						// For example, "120" gives "width: 120px" and "80px" gives "width: 80px".
						if (w != null && !w.equals("") && !w.equals("-1") && !w.equals("*")) {
							if (!w.endsWith("px"))
								w += "px";
							widthStyle = "width: " + w;
						}
							
						if (widthStyle.length() > 0)
							style = "style=\"" + widthStyle + "\"";	
							
						String columnName = (String)columnDefObj.get("displayName");
						if (columnNames != null)
							columnNames[i] = columnName;
							
						buffer.append("<th class=\"gadget-table-th\" ").append(style).append("><span>").append(escapeHtml(columnName)).append("</span></th>");
					}
					buffer.append("</tr>");
					buffer.append("</thead>");
				}
				
				for (int j = 0;  j < numberOfResults; j++) {
					if (maxNumberOfResults == -1 || j < maxNumberOfResults) {
						if (includeColumnNamesInEachTableRow) {
							buffer.append("<tr>");
							for (int i = 0; i < columnsCount; i++) {
									JSONObject columnDefObj = (JSONObject)columnDefsArrObj.get(i);
									String style = "";
									String widthStyle = "";
									String w = (String)columnDefObj.get("width");
									if (w != null && !w.equals("") && !w.equals("-1") && !w.equals("*")) {
										if (!w.endsWith("px"))
											w += "px";
										widthStyle = "width: " + w;
									}
										
									if (widthStyle.length() > 0)
										style = "style=\"" + widthStyle + "\"";	
										
									String columnName = (String)columnDefObj.get("displayName");
									if (columnNames != null)
										columnNames[i] = columnName;
									
									// Only the header row repeated before the first data row gets
									// the extra "first" class.
									String rowClass = j == 0 ? "gadget-table-th-each-row gadget-table-th-each-row-first" : "gadget-table-th-each-row";	
									buffer.append("<th class=\"").append(rowClass).append("\" ").append(style).append("><span>").append(escapeHtml(columnName)).append("</span></th>");
							}
							buffer.append("</tr>");
						}
						buffer.append("<tr valign=\"top\">");
						// Each row is an array of cell objects. The cell count comes from the row
						// rather than columnDefs, since cells may carry a colspan.
						JSONArray rowArrayObj = (JSONArray)dataArrObj.get(j);
						
						int rowColumnsCount = rowArrayObj.size();
						for (int i = 0; i < rowColumnsCount; i++) {
							JSONObject cellObj = (JSONObject)rowArrayObj.get(i);
							String value = (String)cellObj.get("value");
							String classNames = (String)cellObj.get("classNames"); 
							String type = (String)cellObj.get("type");
							Boolean dummyBoolean = (Boolean)cellObj.get("dummy");
							boolean dummy = dummyBoolean != null && dummyBoolean.booleanValue();
							String colspan = (String)cellObj.get("colspan");
							String style = (String)cellObj.get("styles"); 
							// Cells flagged dummy produce no td at all.
							if (!dummy) {
								String text = "";
								if (value != null) {
									text = value;
									// Newlines become <br/> so multi-line values keep their line
									// breaks.
									text = ZalmerioUtil.replaceAll(text, "\n", "<br/>");
									// Replace relative image paths with the base directory
									if (text.indexOf("\"..") != -1) {										
										text = ZalmerioUtil.replaceAll(text, "\"../../../../../../", "\"" + baseDirectory);
										text = ZalmerioUtil.replaceAll(text, "\"../../../../../", "\"" + baseDirectory);
										text = ZalmerioUtil.replaceAll(text, "\"../../../../", "\"" + baseDirectory);
										text = ZalmerioUtil.replaceAll(text, "\"../../../", "\"" + baseDirectory);
										text = ZalmerioUtil.replaceAll(text, "\"../../", "\"" + baseDirectory);
										text = ZalmerioUtil.replaceAll(text, "\"../", "\"" + baseDirectory);
									}								
									// Blank text becomes a non-breaking space so the cell has
									// content. A null value leaves the text empty and skips the
									// column prefix.
									if (text.trim().equals("")) {							
										text = "&nbsp;";
									}
									if (columnNames != null) {
										text = "[" + escapeHtml(columnNames[i]) + "] " + text;
									}
								}
								// The cell's own styles are appended after the base padding. For
								// example, "color:red" gives style="padding:2mm 8px 1mm;;
								// color:red".
								String styleClause = "padding:2mm 8px 1mm;";
								if (style != null && style.length() > 0)
									styleClause += ("; " + style);
								if (styleClause.length() > 0)
									styleClause = "style=\"" + styleClause + "\"";
								
								String colspanClause = "";
								if (colspan != null && colspan.length() > 0)
									colspanClause += colspan;
								if (colspanClause.length() > 0)
									colspanClause = "colspan=\"" + colspanClause + "\"";
								
								String backgroundClass = "";
								// Even rows (0, 2, 4 and so on) get the highlighted background
								// class.
								if (j % 2 == 0)
									backgroundClass += "gadget-table-td-highlighted";
								
								buffer.append("<td class=\"gadget-table-td gadget-table-wrap-text ").append(backgroundClass).append("\" ").append(styleClause).append(" ").append(colspanClause).append("> ").append(text).append(" </td>");
							}
						}
						buffer.append("</tr>");
					}
				}
				buffer.append("</table>");
				buffer.append("</div>");
			} else {
				buffer.append("<div class=\"gadget-table\">");
				buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
				buffer.append("<tr>");
				buffer.append("<td class=\"gadget-table-td-no-data\">No data available</td>");
				buffer.append("</tr>");
				buffer.append("</table>");
				buffer.append("</div>");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Same null and missing-key handling as the events renderer, with a
	 * "Transaction"/"Transactions" count label that also ignores the row cap.
	 */
	protected void appendWidgetTransactionsDataResult(StringBuffer buffer) {
		JSONObject transactionsJsonObj = (JSONObject)gadgetResponse.get("content");
		try {
			if (transactionsJsonObj != null) {
				JSONObject gridOptionsObj = (JSONObject)transactionsJsonObj.get("gridOptions");
				if (gridOptionsObj == null) {
					return;
				}
				
				JSONArray dataArrObj = (JSONArray)gridOptionsObj.get("data");
				if (dataArrObj == null) {
					return;
				}
				
				int numberOfResults = dataArrObj.size();
				String resultsStr = " Transactions";
				if (numberOfResults == 1)
					resultsStr = " Transaction";
												
				buffer.append("<div class=\"gadget-table\">");
				buffer.append("<table class=\"gadget-table-title\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
				buffer.append("<tr>");
				buffer.append("<td class=\"pagination-desc\">");
				buffer.append(numberOfResults + resultsStr);
				buffer.append("</td>");
				buffer.append("</tr>");
				buffer.append("</table>");
				
				buffer.append("<table class=\"gadget-table-table\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
								
				for (int i = 0; i < numberOfResults; i++) {
					if (maxNumberOfResults == -1 || i < maxNumberOfResults) {
						JSONObject transactionObj = (JSONObject)dataArrObj.get(i);
						
						String imageSrc = "";
						String imageStyle = "style=\"\"";
						String imageLocation = "";
		
						// imageSrc is read only for PDF. Otherwise the img src is baseUrl alone,
						// and a missing imageSrc prints as "null" through string concatenation.
						if (isExportToPdf) {
							imageSrc = (String)transactionObj.get("imageSrc");
						}							
						String imageStr = "<img src=\"" + baseUrl + imageSrc + "\" border=\"0\" " + imageStyle + " " + imageLocation + "></img>";
						
						buffer.append("<tr class=\"gadget-transaction-tr\">");
						buffer.append("<td class=\"gadget-transaction-info-td\">");
						buffer.append("<div>");
						buffer.append("<div><span>Start Time: ").append(transactionObj.get("transactionTime")).append("</span></div>"); 
						// Duration is colored with durationAverageDeltaColor and shown next to the
						// average duration in parentheses.
						buffer.append("<div><div style=\"float:left; color:").append(transactionObj.get("durationAverageDeltaColor")).append("\">").append(transactionObj.get("duration")).append("</div><div style=\"float:left;\" class=\"gadget-transaction-avg-duration\">(Avg. Duration ").append(transactionObj.get("durationAverage")).append(")</div></div>");
						buffer.append("</div>");
						buffer.append("</td>");
						buffer.append("<td class=\"gadget-transaction-td\">");
							
						buffer.append(imageStr);
						
						buffer.append("</td>");
						buffer.append("</tr>");
					}
				}
							
				buffer.append("</table>");
				buffer.append("</div>");
			} else {
				buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
				buffer.append("<tr>");
				buffer.append("<td class=\"gadget-table-td-no-data\">No data available</td>");
				buffer.append("</tr>");
				buffer.append("</table>");
			}
					
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Escapes the five HTML-significant characters; a null value becomes the text "null". For
	 * example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public WidgetsView getDashboard() {
		return dashboard;
	}

	public void setDashboard(WidgetsView dashboard) {
		this.dashboard = dashboard;
	}

	public JSONObject getGadgetObj() {
		return gadgetObj;
	}

	public void setGadgetObj(JSONObject gadgetObj) {
		this.gadgetObj = gadgetObj;
	}

	public WidgetDataRequest getWidgetDataRequest() {
		return widgetDataRequest;
	}

	public void setWidgetDataRequest(WidgetDataRequest widgetDataRequest) {
		this.widgetDataRequest = widgetDataRequest;
	}

	public int getNumberOfGadgets() {
		return numberOfGadgets;
	}

	public void setNumberOfGadgets(int numberOfGadgets) {
		this.numberOfGadgets = numberOfGadgets;
	}

	public int getCurrentyGadgetNumber() {
		return currentyGadgetNumber;
	}

	/**
	 * Zero-based index, compared with numberOfGadgets - 1 to detect the last gadget.
	 */
	public void setCurrentyGadgetNumber(int currentyGadgetNumber) {
		this.currentyGadgetNumber = currentyGadgetNumber;
	}

	public WidgetDataFilter getDataFilter() {
		return dataFilter;
	}

	public void setDataFilter(WidgetDataFilter dataFilter) {
		this.dataFilter = dataFilter;
	}

	public boolean isPinToTop() {
		return pinToTop;
	}

	public void setPinToTop(boolean pinToTop) {
		this.pinToTop = pinToTop;
	}

	public boolean isExportToPdf() {
		return isExportToPdf;
	}

	public void setExportToPdf(boolean isExportToPdf) {
		this.isExportToPdf = isExportToPdf;
	}

	public int getGadgetWidth() {
		return gadgetWidth;
	}

	public void setGadgetWidth(int gadgetWidth) {
		this.gadgetWidth = gadgetWidth;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	/**
	 * A non-empty value makes appendGadgetsHTML treat the gadget as a chart, and it is not
	 * overwritten by update().
	 */
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public JSONObject getGadgetResponse() {
		return gadgetResponse;
	}

	/**
	 * A non-null value set here makes update() skip building its own response.
	 */
	public void setGadgetResponse(JSONObject gadgetResponse) {
		this.gadgetResponse = gadgetResponse;
	}
	
	public boolean isPageBreakAfterEachGadget() {
		return pageBreakAfterEachGadget;
	}

	public void setPageBreakAfterEachGadget(boolean pageBreakAfterEachGadget) {
		this.pageBreakAfterEachGadget = pageBreakAfterEachGadget;
	}
	
	public PortalGadget getGadget() {
		return gadget;
	}

	public void setGadget(PortalGadget gadget) {
		this.gadget = gadget;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public int getMaxNumberOfResults() {
		return maxNumberOfResults;
	}

	/**
	 * Pass -1 to render every row.
	 */
	public void setMaxNumberOfResults(int maxNumberOfResults) {
		this.maxNumberOfResults = maxNumberOfResults;
	}

	public Object getWidgetDataObj() {
		return widgetDataObj;
	}

	public void setWidgetDataObj(Object widgetDataObj) {
		this.widgetDataObj = widgetDataObj;
	}

	public JSONObject getExternalParamsObj() {
		return externalParamsObj;
	}

	public void setExternalParamsObj(JSONObject externalParamsObj) {
		this.externalParamsObj = externalParamsObj;
	}


	/**
	 * The helper class named by the gadget is instantiated through ClassResourceManager and cast
	 * to this type. If the gadget is null, names no helper, or the load fails (which is logged),
	 * the base class is used instead. The gadget is set on the result in every case, even when it
	 * is null.
	 */
	public static WidgetsViewGadgetExportHTML createExportHTML(PortalGadget gadget) {
		WidgetsViewGadgetExportHTML result = null;
		if (gadget != null && gadget.getExportHtmlHelper() != null) {
			result = (WidgetsViewGadgetExportHTML)ClassResourceManager.createObject(gadget.getExportHtmlHelper());
			if (result == null) {
				Logger.getLogger(WidgetsViewGadgetExportHTML.class).error("Failed to load gadget export html helper " + gadget.getExportHtmlHelper());
			}
		}
		if (result == null) {
			result = new WidgetsViewGadgetExportHTML();
		}
		result.setGadget(gadget);
		return result;
	}
}
