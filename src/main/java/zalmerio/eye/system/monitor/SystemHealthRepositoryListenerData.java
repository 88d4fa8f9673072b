/*
 * Health entry for one listener that keeps a free-form summary and status string next to the
 * inherited name, severity, error message and update time. It renders itself as one text line or
 * as a six-cell grid row whose status and severity cells are colored by severity.
 */
package zalmerio.eye.system.monitor;

import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

public class SystemHealthRepositoryListenerData extends
		SystemHealthRepositoryData
{
	private static final long serialVersionUID = 1228191872997524901L;

	protected String summary = "";
	protected String listenerStatus = "";	
	
	public SystemHealthRepositoryListenerData()
	{
		super();
	}

	public SystemHealthRepositoryListenerData(String key)
	{
		super(key);
	}

	public SystemHealthRepositoryListenerData(String key, Object obj)
	{
		super(key, obj);
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}					

	public String getListenerStatus()
	{
		return listenerStatus;
	}

	public void setListenerStatus(String listenerStatus)
	{
		this.listenerStatus = listenerStatus;
	}

	protected void updateTextDescriptionData(
			SystemHealthDataDescriptionRequest request)
	{
		StringBuilder buffer = request.getBuffer();

		String prefix = request.getPrefix();

		if (prefix != null)
		{
			buffer.append(prefix);
		}

		// Values are appended as they are, so a null summary, status or error prints as "null".
		buffer.append("Listener = ").append(getName());
		buffer.append(" , summary = ").append(getSummary());
		buffer.append(" , status = ").append(getListenerStatus());
		buffer.append(" , severity = ").append(getSeverityString());
		buffer.append(" , error = ").append(getErrorMessage());

		appendEndOfLine(buffer,request);
	}

	/**
	 * The model must have at least six columns, or filling the cells throws; any extra cells stay
	 * null. A null or empty status or error becomes "&nbsp;", so those cells are never empty.
	 */
	public void addGridTableModelRow(
			GridTableModel gridTableModel, List<GridValue[]> gridTableRows)
	{		
		String[] strings = new String[gridTableModel.getColumnsCount()];
		String[] styles = new String[gridTableModel.getColumnsCount()];

		int index = 0;

		String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(getSeverity(),false);

		strings[index++] = doHTMLEncoding(getName());
		strings[index++] = doHTMLEncoding(getSummary());
		
		// The style is set at the current index before that cell is filled, so it lands on the
		// status cell; the same pattern colors the severity cell below.
		styles[index] = "color:"+severityColor+";";
		strings[index++] = (getListenerStatus()!=null && getListenerStatus().length()!=0 ? doHTMLEncoding(getListenerStatus()) : "&nbsp;");
		strings[index++] =  (getErrorMessage()!=null && getErrorMessage().length()!=0 ? doHTMLEncoding(getErrorMessage()) : "&nbsp;");

		strings[index++] = SystemHealthHelper.getDateInStringFormat(getLastUpdateTime());

		styles[index] = "color:"+severityColor+";";
		strings[index++] = SystemHealthStatus.getSeverityAsString(getSeverity());

		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
	}	
}
