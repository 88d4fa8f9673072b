/*
 * Health entry for one monitored path; it resolves the volume's root path, falling back to the
 * configured path, and renders the entry as a text line or as a four-column grid row with a
 * severity-colored status. The -1 defaults of both limits mean "not set" and keep those limits out
 * of the text line.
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
import zalmerio.eye.util.io.ZalmeRioFileStore;

/**
 * Health data for one monitored path. Its data object is expected to be an ZalmeRioFileStore that
 * describes the volume holding that path.
 */
public class SystemHealthRepositoryDiskStoreData extends SystemHealthRepositoryData
{
	private static final long serialVersionUID = 7885362166908491917L;

	protected String path = "";

	/**
	 * -1 means no limit is configured; the text description prints each limit only when it differs
	 * from -1.
	 */
	protected double freeLimit = -1;
	protected double percentLimit = -1;
	protected String severityDescription = "";

	public SystemHealthRepositoryDiskStoreData()
	{
		super();
	}

	public SystemHealthRepositoryDiskStoreData(String key)
	{
		super(key);
	}

	public SystemHealthRepositoryDiskStoreData(String key, Object obj)
	{
		super(key,obj);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Casts without checking, so data of another type throws ClassCastException and null data
	 * gives null.
	 */
	public ZalmeRioFileStore getFileStore()
	{
		return (ZalmeRioFileStore)data;
	}

	public String getRootPath()
	{
		return getRootPath(false);
	}
	
	/**
	 * Yields null when there is no data. With usePathIfNotExists, a null or empty root path is
	 * replaced by the configured path; e.g. no data and path "/var/log" gives null for false and
	 * "/var/log" for true.
	 */
	public String getRootPath(boolean usePathIfNotExists)
	{
		String result = data==null ? null : getFileStore().getRootPath();
	
		if ((result==null || result.length() == 0) && usePathIfNotExists)
		{
			result = getPath();
		}
		
		return result;
	}
	
	/**
	 * Writes a single line: the optional prefix and a tab, then the path, then the root path in
	 * parentheses when known, then sizes and percentages only when the data is a file store.
	 */
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request)
	{
		String prefix = request.getPrefix();

		StringBuilder buffer = request.getBuffer();

		if (prefix!=null)
		{
			buffer.append(prefix);
			buffer.append("\t");
		}
		
		buffer.append("Path = ");
		buffer.append(path);

		String rootPath = getRootPath();

		if (rootPath!=null && rootPath.length()>0)
		{			
			buffer.append(" (").append(rootPath).append(")");			
		}

		buffer.append(" - ");

		if (data!=null && data instanceof ZalmeRioFileStore )
		{
			ZalmeRioFileStore fs = (ZalmeRioFileStore)data;

			buffer.append("Total: ");
			buffer.append(formatDecimal(fs.getTotalInGB()));
			buffer.append("GB , Usage: ");
			buffer.append(formatDecimal(fs.getUsageInGB()));

			buffer.append("GB , Free: ");
			buffer.append(formatDecimal(fs.getFreeInGB()));
			buffer.append("GB , Free Percent: ");
			buffer.append(formatDecimal(fs.getFreePercent()));

			buffer.append(" %");

			if (getFreeLimit()!=-1)
			{
				buffer.append(" , Free Limit: ");
				buffer.append(formatDecimal(getFreeLimit()));
				buffer.append(" GB");
			}

			if (getPercentLimit()!=-1)
			{
				buffer.append(" , Free Percent Limit: ");
				buffer.append(formatDecimal(getPercentLimit()));
				buffer.append(" GB");
			}
		}

		appendEndOfLine(buffer,request);
	}	

	protected void updateHtmlTableHeaderDescriptionData(
			SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) 
	{				
		String[] columnNames = new String[]{"Type", "Path", "Storage Location", "Status"};
		String[] columnWidths = new String[]{"130px", "", "230px", "180px"};

		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
	}

	/**
	 * Fills cells in the order of the header columns above. Without a file store, the
	 * storage-location and status cells stay null.
	 */
	public void updateHtmlDescriptionData(
			SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) 
	{				
		String[] strings = new String[gridTableModel.getColumnsCount()];
		String[] styles = new String[gridTableModel.getColumnsCount()];

		int index = 0;

		strings[index++] = this.name;
		strings[index++] = doHTMLEncoding(path);

		if (data!=null && data instanceof ZalmeRioFileStore )
		{
			strings[index++] = getRootPath();

			String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(getSeverity(),false);
			styles[index] = "color:"+severityColor+";";

			String severityDescription = getSeverityDescription();

			if (severityDescription == null)
			{
				severityDescription = "";
			}

			int severity = getSeverity();
			String severityStr = SystemHealthStatus.getSeverityAsString(getSeverity());

			// Only severities above 1 get the description appended; e.g. severity 2 with the
			// description "low space" yields the severity string followed by " (low space)".
			if (severity>1)
			{
				severityStr = severityStr+" ("+severityDescription+")";
			}

			strings[index++] = severityStr;
		}

		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
	}

	public double getFreeLimit()
	{
		return freeLimit;
	}

	public void setFreeLimit(double freeLimit)
	{
		this.freeLimit = freeLimit;
	}

	public double getPercentLimit()
	{
		return percentLimit;
	}

	public void setPercentLimit(double percentLimit)
	{
		this.percentLimit = percentLimit;
	}

	/**
	 * Orders disk entries by path, ignoring case, and breaks ties with the superclass comparison.
	 * Any other object compares as -1.
	 */
	public int compareTo(Object o)
	{
		int result = 0;

		if (o instanceof SystemHealthRepositoryDiskStoreData)
		{
			SystemHealthRepositoryDiskStoreData other = (SystemHealthRepositoryDiskStoreData)o;

			result = getPath().toLowerCase().compareTo(other.getPath().toLowerCase());

			if (result == 0)
			{
				result = super.compareTo(o);
			}
		}
		else
		{
			result = -1;
		}

		return result;
	}

	public String getSeverityDescription()
	{
		return severityDescription;
	}

	public void setSeverityDescription(String severityDescription)
	{
		this.severityDescription = severityDescription;
	}	
}
