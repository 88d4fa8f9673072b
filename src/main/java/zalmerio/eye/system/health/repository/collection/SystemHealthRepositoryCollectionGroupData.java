/*
 * Represents an aggregate element, such as all data, an application, server, folder, collection
 * policy or log group, built by merging children through addData. Merging also counts the
 * underlying logs. The element renders itself as one grid row: its name with a JavaScript link,
 * volume columns filtered by the request's business-hours type, the latest date, and a status
 * summary colored by severity. Static lookups map each type code to labels, and unknown codes get
 * an empty string.
 */
package zalmerio.eye.system.health.repository.collection;

import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionGroupDataStatus;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequest;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequestFilter;

public class SystemHealthRepositoryCollectionGroupData extends SystemHealthRepositoryCollectionAbstractData {

	private static final long serialVersionUID = 5973928855076038505L;
	
	/**
	 * Type codes are stored in the type field, which defaults to NONE.
	 */
	public static final int NONE = 0;
	public static final int ALL = 1;
	public static final int APPLICATION = 2;
	public static final int HOST = 3;
	public static final int FOLDER = 4;
	public static final int COLLECTION_POLICY = 5;
	public static final int LOG = 6;
	
	/**
	 * Lists the types offered as filters, in display order; NONE and ALL are left out.
	 */
	public static final int[] TYPES_FOR_FILTER = new int[] {FOLDER, LOG, APPLICATION, HOST, COLLECTION_POLICY};
	
	protected int type = NONE;
	protected long logsCount = 0;
	
	public SystemHealthRepositoryCollectionGroupData() {
		super();
	}

	public SystemHealthRepositoryCollectionGroupData(String key) {
		super(key);
	}
	
	public SystemHealthRepositoryCollectionGroupData(String key, Object data) {
		super(key, data);
	}
	
	/**
	 * Codes outside 0 to 6 fall through every case and return an empty string.
	 */
	public static String getTypeDisplayName(int type) {
		String displayName = "";
		switch (type) {
		case NONE:
			displayName = "N/A";
			break;
		case ALL:
			displayName = "All";
			break;
		case APPLICATION:
			displayName = "AppTags";
			break;
		case HOST:
			displayName = "Servers";
			break;
		case FOLDER:
			displayName = "Folders";
			break;
		case COLLECTION_POLICY:
			displayName = "Collection Policies";
			break;
		case LOG:
			displayName = "Logs";
			break;
		}
		return displayName;
	}
	
	/**
	 * These labels differ from the display names only for ALL, which gives "Elements" here and
	 * "All" there.
	 */
	public static String getTypeResultsPluralText(int type) {
		String displayName = "";
		switch (type) {
		case NONE:
			displayName = "N/A";
			break;
		case ALL:
			displayName = "Elements";
			break;
		case APPLICATION:
			displayName = "AppTags";
			break;
		case HOST:
			displayName = "Servers";
			break;
		case FOLDER:
			displayName = "Folders";
			break;
		case COLLECTION_POLICY:
			displayName = "Collection Policies";
			break;
		case LOG:
			displayName = "Logs";
			break;
		}
		return displayName;
	}
	
	public static String getTypeResultsSingularText(int type) {
		String displayName = "";
		switch (type) {
		case NONE:
			displayName = "N/A";
			break;
		case ALL:
			displayName = "Element";
			break;
		case APPLICATION:
			displayName = "AppTag";
			break;
		case HOST:
			displayName = "Server";
			break;
		case FOLDER:
			displayName = "Folder";
			break;
		case COLLECTION_POLICY:
			displayName = "Collection Policy";
			break;
		case LOG:
			displayName = "Log";
			break;
		}
		return displayName;
	}
	
	/**
	 * businessHoursType stays 0, meaning totals, unless the request is a collection request that
	 * carries a filter. The children view links the name to loading this group's children;
	 * otherwise the link opens the group's detail div.
	 */
	@Override
	public void addGridTableModelRow(GridTableModel gridTableModel, List<GridValue[]> gridTableRows, SystemHealthUIRequest uiRequest) {
		
		boolean isChildrenView = false;
		int businessHoursType = 0;
		if (uiRequest instanceof SystemHealthCollectionDataUIRequest) {
			isChildrenView = ((SystemHealthCollectionDataUIRequest)uiRequest).isChildrenView();
			SystemHealthCollectionDataUIRequestFilter collectionDataFilter = ((SystemHealthCollectionDataUIRequest)uiRequest).getCollectionDataFilter();
			if (collectionDataFilter != null) {
				businessHoursType = collectionDataFilter.getBusinessHoursType();
			}
		}
		
		// Eight cells are filled in order: name, size, today, hourly, 7-day average, 7-day
		// maximum, latest date and status. The model must therefore have at least eight columns,
		// and any extra cells stay null.
		String[] strings = new String[gridTableModel.getColumnsCount()];
		String[] styles = new String[gridTableModel.getColumnsCount()];
		String[] links = new String[gridTableModel.getColumnsCount()];
		int index = 0;

		// index is still 0 here, so the link is attached to the name cell.
		if (isChildrenView) {
			// Quotes are HTML-encoded inside the link
			links[index] = "javascript:getCollectionGroupChildrenData({key: &quot;monitor_collection&quot;, parentKey: &quot;" + escapeJavaScriptString(this.getKey()) + "&quot;})";
		} else {
			// The third argument is the singular label for this group's type, for example "Server"
			// for HOST.
			links[index]="javascript:openCollectionGroupDiv('" + escapeJavaScriptString(this.getKey()) + "', '" + escapeJavaScriptString(this.getName()) + "', '" + SystemHealthRepositoryCollectionGroupData.getTypeResultsSingularText(this.getType()) + "')";
		}
		strings[index++] = doHTMLEncoding(this.getName());

		strings[index++] = this.getSizeDisplay();
		strings[index++] = getTodayDisplay(businessHoursType);
		strings[index++] = getHourlyDisplay(businessHoursType);
		strings[index++] = getAvgLast7DaysDisplay(businessHoursType);
		strings[index++] = getMaxLast7DaysDisplay(businessHoursType);
		strings[index++] = this.getMaxDateDisplay();
		
		String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(this.getSeverity(), false);
		String statusSummary = this.getStatusSummaryDisplay(uiRequest.getBaseDirectory());		
		// Only the status cell gets a style, which sets its text color from the severity.
		styles[index] = "color:" + severityColor + ";";
		strings[index++] = statusSummary;
		
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles, null, links);
	}

	private static String escapeJavaScriptString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '%' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getLogsCount() {
		return logsCount;
	}

	public void setLogsCount(long logsCount) {
		this.logsCount = logsCount;
	}

	/**
	 * A child group adds its own logsCount, and any other element counts as one log. For example,
	 * two log elements plus a group holding 5 give 7.
	 */
	@Override
	public void addData(SystemHealthRepositoryCollectionAbstractData d) {
		super.addData(d);
		if (d instanceof SystemHealthRepositoryCollectionGroupData) {
			this.logsCount += ((SystemHealthRepositoryCollectionGroupData)d).getLogsCount();
		} else {
			this.logsCount += 1;
		}
	}

	/**
	 * The status is seeded with logsCount, cast to int, at the moment it is created. addData
	 * reaches this through super.addData before adding d's logs, so the seeded count leaves out
	 * the child that caused the creation.
	 */
	@Override
	public void createDataStatus() {
		SystemHealthRepositoryCollectionGroupDataStatus groupStatus = new SystemHealthRepositoryCollectionGroupDataStatus();
		this.dataStatus = groupStatus;
		groupStatus.setLogsCount((int)this.logsCount);
	}
	
}
