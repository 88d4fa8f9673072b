/*
 * Holds per-listener health records and renders them as a one-line summary, an indented text block
 * and an HTML fragment containing a sorted grid table. Each renderer first copies the list into an
 * array. An empty list yields an empty summary, no text at all, or a single placeholder cell in
 * HTML. The text path shifts the shared request prefix one tab deeper while the entries write
 * themselves. The HTML path registers a widget table descriptor on the request, sets up six
 * columns, lets each entry append its own row, and then hands the model to the view helper.
 */
package zalmerio.eye.system.monitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryListenersData extends SystemHealthRepositoryData {
	private static final long serialVersionUID = -3499870114129125113L;
	/**
	 * Every renderer calls toArray and size on this list without a null check, so it must hold a
	 * list whenever one of them runs.
	 */
	protected ArrayList<SystemHealthRepositoryListenerData> listeners = new ArrayList<SystemHealthRepositoryListenerData>();
	
	public SystemHealthRepositoryListenersData() {
	}
	public SystemHealthRepositoryListenersData(String key) {
		super(key);
	}
	public SystemHealthRepositoryListenersData(String key, Object data) {
		super(key, data);
	}
	
	public ArrayList<SystemHealthRepositoryListenerData> getListeners() {
		return listeners;
	}
	public void setListeners(
			ArrayList<SystemHealthRepositoryListenerData> listeners) {
		this.listeners = listeners;
	}
	
	@Override
	public String getSummary() {
		SystemHealthRepositoryListenerData[] listenersData = listeners
				.toArray(new SystemHealthRepositoryListenerData[listeners
						.size()]);
		StringBuilder buffer = new StringBuilder();
		// An empty list skips this block, so the summary is the empty string.
		if (listenersData != null && listenersData.length > 0) {
			buffer.append("Listeners: ").append(listenersData.length);
			int errorsCount = 0;
			for (int i = 0; i < listenersData.length; i++) {
				SystemHealthRepositoryListenerData systemHealthRepositoryListenerData = listenersData[i];
				// Any positive severity counts as an error. For example, entries with severities
				// 0, 2 and 1 give "Listeners: 3, Errors: 2".
				if(systemHealthRepositoryListenerData.getSeverity() > 0) {
					errorsCount++;
				}
			}
			// The count has just been appended, so the buffer is never empty here and the
			// separator is always written.
			if(buffer.length() > 0) {
				buffer.append(", ");
			}
			if(errorsCount > 0) {
				buffer.append("Errors: ").append(errorsCount);
			} else {
				buffer.append("No errors");
			}
		}
		return buffer.toString();
	}
	
	@Override
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request) {
		SystemHealthRepositoryListenerData[] listenersData = listeners
				.toArray(new SystemHealthRepositoryListenerData[listeners
						.size()]);
		if (listenersData != null && listenersData.length > 0) {
			StringBuilder buffer = request.getBuffer();
			String prefix = request.getPrefix();
			if (prefix != null) {
				buffer.append(prefix);
			}
			buffer.append("Listeners: (");
			buffer.append(listenersData.length);
			buffer.append(")");
			appendEndOfLine(buffer, request);
			// Each entry's line is indented one tab deeper than the header. setToPrevPrefix
			// restores the caller's prefix afterwards, so the two calls must stay paired or later
			// sections inherit the extra tab.
			request.setPrefix(prefix
					+ "\t");
			for (int j = 0; j < listenersData.length; j++) {
				listenersData[j].updateTextDescriptionData(request);
			}
			request.setToPrevPrefix();
		}
	}
	
	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
		SystemHealthRepositoryListenerData[] listenersData = listeners
				.toArray(new SystemHealthRepositoryListenerData[listeners
						.size()]);
		if (listenersData != null && listenersData.length > 0) {
			buffer.append("<td style=\"padding-top:15px;\">");
			buffer
					.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
			buffer.append("<tr height=\"20px\">");
			updateListenersHtmlDescriptionData(request, uiRequest, listenersData);
			buffer.append("</tr>");
			buffer.append("</table>");
			buffer.append("</td>");
		} else {
			// With no listeners the row still gets a cell, so the surrounding table layout stays
			// intact.
			buffer.append("<td style=\"padding-top:15px;\" class=\"SYSTEM_HEALTH_TEXT\">No listeners information is available</td>");
		}
		buffer.append("</tr>");
	}

	protected void updateListenersHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
			SystemHealthUIRequest uiRequest, SystemHealthRepositoryListenerData[] listenersData) {
		StringBuilder buffer = request.getBuffer();
		buffer.append("<td>");
		buffer
				.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
		if (listenersData != null && listenersData.length > 0) {
			buffer.append("<tr>");
			buffer.append("<td>");
			buffer
					.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
			buffer.append("<tr height=\"30px\">");
			buffer
					.append("<td class=\"SYSTEM_HEALTH_HEADER\">Listeners Information</td>");
			buffer.append("</tr>");
			buffer.append("<tr>");
			buffer.append("<td>");

			// For example, timestamp 1700 and machine uid "a.b" give suffix "1700_a_b" and table
			// id "widgetTable_1700_a_b". The suffix is also stored on uiRequest, where the view
			// helper can read it.
			String widgetTableIdSuffix = getTimestamp()+"_"+ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(),".","_");
			uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
			SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
			widgetTableData.setWidgetTableId("widgetTable_"+uiRequest.getWidgetTableIdSuffix());
			widgetTableData.setShowNumberOfResults(true);
			widgetTableData.setResultsPluralText("Listeners");
			widgetTableData.setResultsSingularText("Listener");
			request.addWidgetTableData(widgetTableData);

			GridTableModel gridTableModel = new GridTableModel();
			String[] columnNames = new String[] {"Name", "Summary", "State" , "Error", "Last Update Time" , "Status"};
			// Widths are matched to columnNames by position, so both arrays must keep the same
			// order and length.
			String[] columnWidths = new String[] {"150px", "", "70", "200px" , "130px" ,"70px"};
			SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel,columnNames,columnWidths);
			if(listenersData.length > 1) {
				// Sorts the array copy by the entries' natural ordering, so the listeners field
				// keeps its original order.
				Arrays.sort(listenersData);
			}
			List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
			for (int i = 0; i < listenersData.length; i++) {
				// Each entry appends its own row, and the rows must supply values in the six
				// column positions declared above.
				listenersData[i].addGridTableModelRow(gridTableModel,gridTableRows);
			}
			
			SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
			SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel,
					widgetTableData);

			buffer.append("</td>");
			buffer.append("</tr>");
			buffer.append("</table>");
			buffer.append("</td>");
			buffer.append("</tr>");
		}
		buffer.append("</table>");
		buffer.append("</td>");
	}
}
