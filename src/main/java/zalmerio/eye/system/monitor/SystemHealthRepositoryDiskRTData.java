/*
 * One measured response time for a disk path, as shown by the health UI. It stores the latest and
 * average times, which are divided by one million for the millisecond values, plus the period and
 * a severity description. It renders itself as a text line and as a four-column grid row of name,
 * path, response time and status. compareTo orders entries by descending response time, then by
 * path ignoring case.
 */
package zalmerio.eye.system.monitor;

import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

public class SystemHealthRepositoryDiskRTData extends SystemHealthRepositoryData{

	private static final long serialVersionUID = -3530596788830490831L;
	
	protected String path = "";
	/**
	 * -1 marks "not measured" for this and the next two fields; the text and HTML output test for
	 * it.
	 */
	protected long responseTime = -1;
	protected long averageResponseTime = -1;
	protected long timePeriod = -1;

	protected String severityDescription = ""; 
	
	public SystemHealthRepositoryDiskRTData() {
		super();
	}

	public SystemHealthRepositoryDiskRTData(String key) {
		super(key);
	}

	public SystemHealthRepositoryDiskRTData(String key, Object data) {
		super(key, data);
	}


	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public double getResponseTimeInMS() {
		// Floating division keeps the fraction, e.g. 2,500,000 gives 2.5.
		return responseTime / 1000000.0;
	}
	
	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}
	

	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request) {

		String prefix = request.getPrefix();
		StringBuilder buffer = request.getBuffer();
		
		if (prefix != null) {
			buffer.append(prefix);
			buffer.append("\t");
		}
		
		buffer.append("Path = ");
		buffer.append(path);
		
		buffer.append(" - ");
		
		// Unmeasured entries print only the path and the " - " separator before the line end.
		if( responseTime >= 0 ) { 
			buffer.append("Response Time: ");
			buffer.append(formatDecimal(getResponseTimeInMS()));
			buffer.append(" ms , Severity: ");
			buffer.append(SystemHealthStatus.getSeverityAsString(getSeverity()));
		}
		
		appendEndOfLine(buffer, request);
		
	}
	
	@Override
	protected void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {

		// The names and widths must stay aligned with the four values updateHtmlDescriptionData
		// writes, in the same order.
		String[] columnNames= {"Name", "Path", "Response Time", "Status"};
		String[] columnWidths = {"150px", "", "120px", "70px"};
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
		
	}
	
	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {

		// Both arrays follow the model's column count; styles entries not set below stay null.
		String strings[] = new String[gridTableModel.getColumnsCount()];
		String styles[] = new String[gridTableModel.getColumnsCount()];
		
		int index = 0;
		strings[index++] = name;
		strings[index++] = doHTMLEncoding(path);
		boolean showSeveriry = false;
		// Three cases: a measured time is shown with its severity; no time and severity -1 gives
		// an empty cell and no status; no time but a set severity shows "No access" with its
		// status.
		if ( responseTime >= 0 ) {
			// The cast drops the fraction, so 2.9 ms is formatted as 2.
			strings[index++] = doHTMLEncoding(formatTime((long)getResponseTimeInMS()));
			showSeveriry = true;
		} else if( getSeverity() == -1 ) {
			strings[index++] = "&nbsp;";
			showSeveriry = false;
		} else {
			strings[index++] = "No access";
			showSeveriry = true;
		}
		
		if (showSeveriry) {
			String severityColor = getSeverityHtmlColor(getSeverity(), false);
			// index now points at the status column, so only that cell is colored.
			styles[index] = "color:" + severityColor + ";";
			String severityDescription = getSeverityDescription();
			if (severityDescription == null) {
				severityDescription = "";
			}

			int severity = getSeverity();

			String severityStr = SystemHealthStatus.getSeverityAsString(getSeverity());
			// Severities above 1 append the description in parentheses after the severity text,
			// e.g. "… (reason)", with an empty pair when no description is set.
			if (severity > 1) {
				severityStr += (" (" + severityDescription + ")");
			}

			strings[index++] = severityStr;

		} else {
			strings[index++] = "&nbsp;";
		}

		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles );

	}



	public int compareTo(Object o) {
		
		int result = 0;
		if( o instanceof SystemHealthRepositoryDiskRTData ) {
			
			SystemHealthRepositoryDiskRTData other = (SystemHealthRepositoryDiskRTData)o;
			double rt  = this.getResponseTimeInMS();
			double ort = other.getResponseTimeInMS();
			// Reversed order so slower paths sort first: 5 ms against 3 ms gives -1.
			result = rt < ort ? 1 : (rt > ort ? -1 : 0 );
			if( result == 0 ) {
				result = this.getPath().toLowerCase().compareTo(other.getPath().toLowerCase());
				if( result == 0 ) {
					result = super.compareTo(o);
				}
			}
			
		} else if( o instanceof SystemHealthRepositoryDiskSpaceData ) {
			result = -1;
		}
		
		return result;
		
	}

	public long getAverageResponseTime() {
		return averageResponseTime;
	}

	public long getAverageResponseTimeInMS() {
		// Integer division truncates, e.g. 2,999,999 gives 2.
		return this.averageResponseTime / (1000 * 1000);
	}


	public void setAverageResponseTime(long averageResponseTime) {
		this.averageResponseTime = averageResponseTime;
	}

	public long getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(long timePeriod) {
		this.timePeriod = timePeriod;
	}
	
	/**
	 * Copies only the three timing fields; path, severity and description are left unchanged.
	 */
	protected void updateFromRTData(SystemHealthRepositoryDiskRTData data) {
		
		responseTime = data.responseTime;
		averageResponseTime = data.averageResponseTime;
		timePeriod = data.timePeriod;
		
	}

	@Override
	public String getSeverityDescription() {
		return severityDescription;
	}
	
	public void setSeverityDescription(String severityDescription) {
		this.severityDescription = severityDescription;
	}
	
}
