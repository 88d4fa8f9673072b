/*
 * Builds HTML table-row markup as strings for three kinds of search result events: free-text
 * records, table rows and transactions. Each builder reads values already prepared on its UI
 * wrapper and appends fixed markup in order, so every opening tag must be matched by a close on
 * each branch. An export-to-PDF flag switches each builder between a static, visible row and a
 * screen row that starts hidden and carries click handlers and toggle links. The two private
 * escapers encode values placed into HTML text, attributes and JavaScript string literals.
 */
package zalmerio.eye.search.ui.helper;

import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTransactionEventWrapper;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class HTMLTRHelper {

	/**
	 * Renders one record event as a row holding nested tables: an optional risk icon, a header
	 * with date, optional source and Log/Server/AppTags entries, the full and short record cells,
	 * and an actions cell. A caller can pass one logIdToLogPath map across many rows so each log
	 * path is looked up once; null turns that caching off.
	 */
	public static String getDataRecordEventTR(UISearchDataModelRecordEventWrapper dataRecordEventWrapper, String baseDirectory, HashMap<String, String> logIdToLogPath, boolean isShowEventFullText) {
		boolean embeded = dataRecordEventWrapper.isEmbeded();

		StringBuffer buffer = new StringBuffer();
		boolean isExportToPdf = dataRecordEventWrapper.isExportToPdf();
		// PDF rows are written visible, while screen rows start hidden with display:none.
		if (isExportToPdf){  
			buffer.append("<tr id=\"");
			buffer.append(dataRecordEventWrapper.getRowId());
			buffer.append("\" class=\""); 
			buffer.append(dataRecordEventWrapper.getRowClassName());
			buffer.append("\">");
		} else {
			buffer.append("<tr id=\"");
			buffer.append(dataRecordEventWrapper.getRowId());
			buffer.append("\" class=\""); 
			buffer.append(dataRecordEventWrapper.getRowClassName());
			buffer.append("\" style=\"display:none\">");
		}
		buffer.append("<td id=\"");
		buffer.append(dataRecordEventWrapper.getRowId());
		buffer.append("_td\">");
		buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
		buffer.append("<tr>");
		
		// add risk image
		if (dataRecordEventWrapper.isDashboardValid() && dataRecordEventWrapper.isDashboardAnalysisActive()) {
			// The icon appears only with a valid dashboard, active analysis and a risk level of 0
			// or more; at -1 the cell is left out and the row has one cell fewer. baseDirectory is
			// joined directly to the image path, so it must end with a slash.
			if (dataRecordEventWrapper.getRiskLevel() > -1) {
				buffer.append("<td class=\"sam sap\"><img border=\"0\" style=\"vertical-align:middle;\" src=\"");
				buffer.append(baseDirectory);
				buffer.append("images/search/mainTable/riskImage");
				buffer.append(dataRecordEventWrapper.getRiskBgSuffix());
				buffer.append(".png\"></td>");
			}
		}
		
		buffer.append("<td class=\""); 
		buffer.append(dataRecordEventWrapper.getGeneralClass());
		buffer.append("\">");
		buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
		buffer.append("<tr height=\"30px\">");
		buffer.append("<td>");
		buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
		buffer.append("<tr>");
		buffer.append("<td class=\"sar\">");
		buffer.append(dataRecordEventWrapper.getRecordDateStr());
		// Embedded rows add the source name after the date; the name is HTML-escaped but the style
		// string is written as given.
		if (embeded) {
			buffer.append("<span class=\"saq\" style=\"padding-left:5px;\">Source:</span>");
			buffer.append(" ");
			buffer.append("<span style=\"");
			buffer.append(dataRecordEventWrapper.getSourceStyle());
			buffer.append("\">");
			buffer.append(escapeHtml(dataRecordEventWrapper.getSourceName()));
			buffer.append("</span>");
		}
		buffer.append("</td>");
		buffer.append("<td class=\"sas\">");
		// PDF output shows log, server and app tags as inline-styled plain text with no click
		// handlers or tooltips.
		if (isExportToPdf){
			buffer.append("<span style=\"font-size: 11px; color: #000000;\">");
			buffer.append("Log.<");
			buffer.append("/span><span style=\"font-size: 11px; color: #2779f4;\">&nbsp;");
			buffer.append(escapeHtml(dataRecordEventWrapper.getLogName()));
			buffer.append("</span>");
			buffer.append("<span style=\"font-size: 11px; color: #000000;\">");
			buffer.append("&nbsp;&nbsp;Server.<");
			buffer.append("/span><span style=\"font-size: 11px; color: #2779f4;\">&nbsp;");
			buffer.append(escapeHtml(dataRecordEventWrapper.getHostName()));
			buffer.append("</span>");
			buffer.append("<span style=\"font-size: 11px; color: #000000;\">");
			buffer.append("&nbsp;&nbsp;.AppTags.<");
			buffer.append("/span><span style=\"font-size: 11px; color: #2779f4;\">&nbsp;");
			buffer.append(escapeHtml(dataRecordEventWrapper.getApplications()));
			buffer.append("</span>");
		} else {
			// set the log path
			String logPath = null;
			// The tooltip is on unless the configuration property sets it false; when off, logPath
			// stays null and no mouse handlers are written.
			boolean enableLogPathTooltip = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.enableLogPathTooltip", true);
			if (enableLogPathTooltip){
				// A non-null map works as a cache keyed by log id: a miss calls getPathToRoot and
				// stores only non-null results, so ids with no path are looked up again on every
				// row.
				if (logIdToLogPath != null){
					logPath = logIdToLogPath.get(dataRecordEventWrapper.getLogId());
					if (logPath == null){
						logPath = ModuleMembersUtil.getPathToRoot(dataRecordEventWrapper.getLogId()); 
						if (logPath != null){
							logIdToLogPath.put(dataRecordEventWrapper.getLogId(), logPath);
						}
					}
				} else {
					logPath = ModuleMembersUtil.getPathToRoot(dataRecordEventWrapper.getLogId());
				}
			}
			
			String logPathClause = "";
			if (logPath != null){
				// Paths longer than the configured width (default 100) are broken into lines; a
				// width of 0 or less keeps the path on one line.
				int maxCharactersInLine = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.logPathTooltip.maxCharactersInLine", 100);
				String tooltipText = escapeHtml(logPath);
				if (maxCharactersInLine > 0){
					if (logPath.length() > maxCharactersInLine){
						// The <br> separators inserted by the split would be escaped together with
						// the path, so the whole string is escaped first and each &lt;br&gt; is
						// then turned back into a real tag.
						tooltipText = ZalmerioUtil.replaceAll(escapeHtml(ZalmerioUtil.splitStringByLength(logPath, maxCharactersInLine, "<br>")), "&lt;br&gt;", "<br>");
					}
				}
				// The tooltip text is already HTML-escaped once; it is then JS-escaped for the
				// single-quoted literal and HTML-escaped again for the double-quoted attribute, so
				// after the browser decodes the attribute, showTooltip receives the once-escaped
				// text with working <br> tags.
				logPathClause = "onMouseOver=\"javascript:showTooltip('" + escapeHtml(escapeJs(tooltipText)) + "')\" onMouseOut=\"javascript:hideTooltip()\"";
			}
			
			// Each source link passes the lower-cased name to editSearch, escaped first for
			// JavaScript and then for HTML; in the reverse order a quote would become an entity
			// that the browser decodes back into a quote, ending the script string. getLogName and
			// getHostName must be non-null because they are lower-cased.
			String onClickClause = "onClick=\"javascript:editSearch({actionType: 'source', sourceType: " + "'0', type: 'Log', id: '" + escapeHtml(escapeJs(dataRecordEventWrapper.getLogName().toLowerCase())) + "'})\"";
			buffer.append("<span class=\"sat\">Log.</span><span class=\"sau\" ");
			buffer.append(onClickClause);
			buffer.append(" ");
			buffer.append(logPathClause);
			buffer.append(" >");
			buffer.append(escapeHtml(dataRecordEventWrapper.getLogName()));
			buffer.append("</span>");

			onClickClause = "onClick=\"javascript:editSearch({actionType: 'source', sourceType: " + "'3', type: 'Host', id: '" + escapeHtml(escapeJs(dataRecordEventWrapper.getHostName().toLowerCase())) + "'})\"";
			buffer.append("<span class=\"sat\">Server.</span><span class=\"sau\" ");
			buffer.append(onClickClause);
			buffer.append(">");
			buffer.append(escapeHtml(dataRecordEventWrapper.getHostName()));
			buffer.append("</span>");

			// Cleared so that the branch with no application names writes a span without a click
			// handler.
			onClickClause = "";
			List applicationNames = dataRecordEventWrapper.getApplicationNames();
			// A single name links through the wrapper's getApplications text; several names get
			// one link each, joined by styled commas; a null or empty list shows getApplications
			// as plain text. For example, names [A, B] give links with ids a and b separated by ",
			// ".
			if (applicationNames != null && applicationNames.size() > 0){
				if (applicationNames.size() == 1){
					onClickClause = "onClick=\"javascript:editSearch({actionType: 'source', sourceType: " + "'2', type: 'MetaData', id: '" + escapeHtml(escapeJs(dataRecordEventWrapper.getApplications().toLowerCase())) + "'})\"";
					buffer.append("<span class=\"sat\">AppTags.</span><span class=\"sau\" ");
					buffer.append(onClickClause);
					buffer.append(">");
					buffer.append(escapeHtml(dataRecordEventWrapper.getApplications()));
					buffer.append("</span>");
				} else {
					buffer.append("<span class=\"sat\">AppTags.</span>");
					for (int i=0; i<applicationNames.size(); i++){
						if (i > 0){
							buffer.append("<span style=\"font-size:11px; color:#2779f4;\">, </span>");
						}
						onClickClause = "onClick=\"javascript:editSearch({actionType: 'source', sourceType: " + "'2', type: 'MetaData', id: '" + escapeHtml(escapeJs(((String)applicationNames.get(i)).toLowerCase())) + "'})\"";
						buffer.append("<span class=\"sau\" ");
						buffer.append(onClickClause);
						buffer.append(">");
						buffer.append(escapeHtml((String)applicationNames.get(i)));
						buffer.append("</span>");
					}
				}
			} else {
				buffer.append("<span class=\"sat\">AppTags.</span><span class=\"sau\" ");
				buffer.append(onClickClause);
				buffer.append(">");
				buffer.append(escapeHtml(dataRecordEventWrapper.getApplications()));
				buffer.append("</span>");
			}
		}
		buffer.append("</td>");
		buffer.append("</tr>");
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
		buffer.append("<tr>");
		
		// On screen exactly one of the two record cells is shown. PDF export or a full-text
		// request shows the full cell; otherwise, for example, with all events collapsed, a long
		// collapsed record gets RecordCell none and ShortRecordCell block, and with events not
		// collapsed, a short record also shows the short cell.
		String recordCellDisplay = "none";
		String shortRecordCellDisplay = "none";
		if (isExportToPdf || isShowEventFullText){
			recordCellDisplay = "block";
		} else {
			if (dataRecordEventWrapper.isAllEventsCollapsed()){
				if (dataRecordEventWrapper.isLongRecord() && dataRecordEventWrapper.isCollapsed()){
					shortRecordCellDisplay = "block";
				} else {
					recordCellDisplay = "block";
				}
			} else {
				if (dataRecordEventWrapper.isLongRecord()){
					recordCellDisplay = "block";
				} else {
					shortRecordCellDisplay = "block";
				}
			}
		}
		
		// Cell ids are the row id plus RecordCell or ShortRecordCell, and the toggle links pass
		// the same row id to toggleEventCollapsed.
		buffer.append("<td id=\"");
		buffer.append(dataRecordEventWrapper.getRowId());
		buffer.append("RecordCell\" style=\"display:");
		buffer.append(recordCellDisplay);
		buffer.append(";\" class=\"");
		buffer.append("san sav saw sax");
		buffer.append("\">");
		// Rows with active analysis use the analytics-annotated HTML; either version is inserted
		// without escaping, as prepared by the wrapper.
		buffer.append(dataRecordEventWrapper.isDashboardAnalysisActive() ? dataRecordEventWrapper.getRecordDisplayHtml() : dataRecordEventWrapper.getRecordDisplayHtmlWithoutAnalytics());
		// Long records on screen get a collapse link here and an expand link in the short cell;
		// toggleEventCollapsed receives 'true' from this cell and 'false' from the short one.
		if (dataRecordEventWrapper.isLongRecord() && !isExportToPdf){
			buffer.append("&nbsp;");
			buffer.append("<a style=\"vertical-align: bottom\" href=\"javascript:toggleEventCollapsed('");
			buffer.append(dataRecordEventWrapper.getRowId());
			buffer.append("', 'true');\">");
			buffer.append("<span class=\"collapsed-event-row\" javascript:onmouseover=\"showTooltip(searchTooltips['expandCurrentEvent'])\" javascript:onmouseout=\"hideTooltip()\"></span></a>");
		}
		buffer.append("</td>");
		// PDF output omits the short cell entirely and writes only the full cell.
		if (!isExportToPdf){
			buffer.append("<td id=\"");
			buffer.append(dataRecordEventWrapper.getRowId());
			buffer.append("ShortRecordCell\" style=\"display:");
			buffer.append(shortRecordCellDisplay);
			buffer.append(";\" class=\"");
			buffer.append("san sav saw sax");
			buffer.append("\">");
			buffer.append(dataRecordEventWrapper.isDashboardAnalysisActive() ? dataRecordEventWrapper.getRecordDisplayHtmlShort() : dataRecordEventWrapper.getRecordDisplayHtmlShortWithoutAnalytics());
			if (dataRecordEventWrapper.isLongRecord()){
				buffer.append("&nbsp;");
				buffer.append("<a style=\"vertical-align: bottom\" href=\"javascript:toggleEventCollapsed('");
				buffer.append(dataRecordEventWrapper.getRowId());
				buffer.append("', 'false');\">");
				buffer.append("<span class=\"expand-event-row\" javascript:onmouseover=\"showTooltip(searchTooltips['expandCurrentEvent'])\" javascript:onmouseout=\"hideTooltip()\"></span></a>");
			}
			buffer.append("</td>");
		}
		buffer.append("</tr>");
		buffer.append("</table>");
		buffer.append("</td>");
		// PDF rows get a 20px spacer cell in place of the actions cell.
		if (isExportToPdf){
			buffer.append("<td style=\"width:20px;\">&nbsp;</td>");
		} else {
			buffer.append("<td class=\""); 
			buffer.append(dataRecordEventWrapper.getActionsClass());
			buffer.append("\">");
			buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
			buffer.append("<tr>");
			buffer.append("<td class=\"actions-container\" id=\"mainTableRowActionsListDummyCell");
			buffer.append(dataRecordEventWrapper.getRowId());
			buffer.append("\">");
			buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
			buffer.append("<tr>");
			buffer.append("<td>");
			// The two icons' onclick values come straight from the wrapper's link getters and are
			// written without escaping.
			buffer.append("<span class=\"gi gi-col-chart\" onclick=\"" + dataRecordEventWrapper.getZoomIntoLogLink() + "\"></span>");
			buffer.append("<span class=\"gi gi-zom-in-loop\" onclick=\"" + dataRecordEventWrapper.getZoomIntoDashboardLink() + "\"></span>");
			buffer.append("</td>");
			buffer.append("</tr>");
			buffer.append("</table>");
			buffer.append("</td>");
			buffer.append("</tr>");
			buffer.append("</table>");
			buffer.append("</td>");
		}
		// These closes end the inner table, the outer cell and the row opened at the top; they
		// must stay balanced with the opening tags if cells are added.
		buffer.append("</tr>");
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
		
		return buffer.toString();
	}

	/**
	 * Renders a table-data event as one cell per prepared column string, plus an optional zoom-in
	 * cell; column strings are written without escaping, and a null array yields no column cells.
	 */
	public static String getDataTableRowEventTR(UISearchDataModelTableRowEventWrapper dataTableRowEventWrapper, String baseDirectory, boolean showRowZoomIn) {
		StringBuffer buffer = new StringBuffer();
		if (dataTableRowEventWrapper.isExportToPdf()) {
			buffer.append("<tr id=\"");
			buffer.append(dataTableRowEventWrapper.getRowId());
			buffer.append("\" class=\"");
			buffer.append(dataTableRowEventWrapper.getRowClassName());
			buffer.append("\">");
		} else {
			buffer.append("<tr id=\"");
			buffer.append(dataTableRowEventWrapper.getRowId());
			buffer.append("\" class=\"");
			buffer.append(dataTableRowEventWrapper.getRowClassName());
			buffer.append("\" style=\"display:none\">");
		}

		String[] columnStrs = dataTableRowEventWrapper.getColumnStrs();
		String[] links = null;
		SearchDataModelEvent event = dataTableRowEventWrapper.getEvent();
		GridValueWrapper gridValueWrapper = null;
		SearchResultTableDataRow tableRow = null;

		// Only SearchResultTableDataRow events carry per-column links; for any other event type
		// every column stays plain text.
		if (event instanceof SearchResultTableDataRow) {
			tableRow = (SearchResultTableDataRow)event;
		}

		if (columnStrs != null) {
			for (int i = 0; i < columnStrs.length; i++) {
				String columnStr = columnStrs[i];

				// On screen, a column whose link wrapper holds exactly one non-empty link is
				// wrapped in an anchor; zero or several links, or PDF output, leave the text bare.
				if (tableRow != null && !dataTableRowEventWrapper.isExportToPdf()) {
					gridValueWrapper = tableRow.getLinkWrapperAt(i);
					if (gridValueWrapper != null) {
						links = gridValueWrapper.getLinks();
						if (links != null && links.length == 1 && links[0] != null && links[0].length() > 0) {
							columnStr = "<a href=\"" + links[0] + "\" class=\"sbn_link\">" + columnStr +  "</a>";
						}
					}
				}


				if (dataTableRowEventWrapper.isExportToPdf()) {
					buffer.append("<td class=\"sbn sbo_pdf ");
				} else {
					buffer.append("<td class=\"sbn sbo ");                	
				}
				// The sbp class marks the last cell of the row: the last column gets it only when
				// no zoom-in cell is requested. For example, with three columns and showRowZoomIn
				// false, only column index 2 gets sbp.
				buffer.append((i == columnStrs.length -1 && !showRowZoomIn ? "sbp" : ""));
				buffer.append("\">");
				buffer.append(columnStr);
				buffer.append("</td>");
			}
		}

		// The zoom-in cell uses the event's own link wrapper and is added only when it holds
		// exactly one link; when showRowZoomIn is true, event must be non-null.
		if (showRowZoomIn) {
			gridValueWrapper = event.getLinkWrapper();
			if (gridValueWrapper != null) {
				links = gridValueWrapper.getLinks();
				if (links != null && links.length == 1) {
					String columnStr = "<td class=\"sbn sbo sbp\" style=\"width:26px;text-align:left\"><a href=\"" + links[0] + "\">";
					columnStr += "<img src=\"" + baseDirectory + "images/widgets/dashboard/gadget/tableRowZoom.gif" + "\" border=\"0\"></a></td>";

					buffer.append(columnStr);
				}
			}			
		}

		buffer.append("</tr>");

		return buffer.toString();
	}

	/**
	 * Renders a transaction event: a left cell with start time, average duration and the duration
	 * in the wrapper's delta colour, and a record cell holding the transaction HTML.
	 */
	public static String getDataTransactionEventTR(UISearchDataModelTransactionEventWrapper dataTransactionEventWrapper, String baseDirectory) {
		StringBuffer buffer = new StringBuffer();

		if (dataTransactionEventWrapper.isExportToPdf()) {
			buffer.append("<tr id=\"");
			buffer.append(dataTransactionEventWrapper.getRowId());
			buffer.append("\" class=\"");
			buffer.append(dataTransactionEventWrapper.getRowClassName());
			buffer.append("\">");
		} else {
			buffer.append("<tr id=\"");
			buffer.append(dataTransactionEventWrapper.getRowId());
			buffer.append("\" class=\"");
			buffer.append(dataTransactionEventWrapper.getRowClassName());
			buffer.append("\" style=\"display:none\">");
		}
		buffer.append("<td>");
		buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
		buffer.append("<tr>");
		buffer.append("<td class=\"sap\">");
		buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
		buffer.append("<tr>");
		buffer.append("<td>");
		buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
		buffer.append("<tr>");
		buffer.append("<td class=\"sbq sav sbr\">");

		buffer.append("<nobr>Start Time: ");
		buffer.append(dataTransactionEventWrapper.getTransactionDateStr());
		buffer.append("</nobr>&nbsp;");
		buffer.append("<br></br>");
		buffer.append("<nobr>Avg. Duration: ");
		buffer.append(dataTransactionEventWrapper.getDurationAverageStr());
		buffer.append("</nobr>");
		buffer.append("<br></br>");
		buffer.append("<nobr>Duration: <span style=\"color:");
		buffer.append(dataTransactionEventWrapper.getDurationAverageDeltaColor());
		buffer.append("\">");
		buffer.append(dataTransactionEventWrapper.getDurationStr());
		buffer.append("</span></nobr>");
		// Screen rows get paired links to show and hide the transaction's events; the hide link
		// starts hidden, and both ids are built from the row id.
		if (!dataTransactionEventWrapper.isExportToPdf()) {
			buffer.append("<br></br>");
			buffer.append("<br></br>");
			buffer.append("<a id=\"");
			buffer.append(dataTransactionEventWrapper.getRowId());
			buffer.append("viewEventsLink\" href=\"");
			buffer.append(dataTransactionEventWrapper.getViewEventsLink());
			buffer.append("\" ");
			buffer.append(dataTransactionEventWrapper.getViewEventsMouseActionsString());
			buffer.append(" class=\"sbs\">Display All Events</a>");
			buffer.append("<a id=\"");
			buffer.append(dataTransactionEventWrapper.getRowId());
			buffer.append("hideEventsLink\" href=\"");
			buffer.append(dataTransactionEventWrapper.getHideEventsLink());
			buffer.append("\" ");
			buffer.append(dataTransactionEventWrapper.getHideEventsMouseActionsString());
			buffer.append(" class=\"sbs\" style=\"display:none\">Hide All Events</a>");
		}
		buffer.append("</td>");
		buffer.append("<td id=\"");
		buffer.append(dataTransactionEventWrapper.getRowId());
		buffer.append("RecordCell\" class=\"sav saw sax\">");
		// The prepared HTML carries a TRANSACTION_IMAGE_PATH placeholder, which is replaced by
		// baseDirectory plus the wrapper's image path; for example, "/app/" and "images/t.png"
		// give "/app/images/t.png".
		String transactionDisplayHtml = dataTransactionEventWrapper.getTransactionDisplayHtml();
		transactionDisplayHtml = ZalmerioUtil.replaceAll(transactionDisplayHtml, "TRANSACTION_IMAGE_PATH", baseDirectory + dataTransactionEventWrapper.getTransactionImagePath());
		buffer.append(transactionDisplayHtml);
		buffer.append("</td>");
		buffer.append("</tr>");
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
		// Screen rows add a full-width row holding an empty table, identified by the row id plus
		// TransactionEventsTable; this method writes nothing into it.
		if (!dataTransactionEventWrapper.isExportToPdf()) {
			buffer.append("<tr>");
			buffer.append("<td id=\"");
			buffer.append(dataTransactionEventWrapper.getRowId());
			buffer.append("TransactionEventsCell\" colspan=\"2\" class=\"san sbt\">");
			buffer.append("<table id=\"");
			buffer.append(dataTransactionEventWrapper.getRowId());
			buffer.append("TransactionEventsTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
			buffer.append("</table>");
			buffer.append("</td>");
			buffer.append("</tr>");
		}
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");


		return buffer.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. Null returns null, which StringBuffer.append then writes as the text null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
