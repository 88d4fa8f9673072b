/*
 * Holds one repository configuration section as two lists, info entries and error members, and
 * renders them as indented text, as an HTML block or as a one-line summary. The text output moves
 * the request prefix one tab deeper, lets each info and member write itself, and then restores the
 * prefix. The HTML output nests a header row, an info grid and, only when errors exist, a paged
 * errors grid. Each grid is registered with the request as widget table data, with an id built
 * from the timestamp, key and machine uid. The key decides the info grid's column headings and how
 * getSummary picks its count.
 */
package zalmerio.eye.system.health.repository.config;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryDefaultConfigData extends SystemHealthRepositoryData
{
	private static final long serialVersionUID = -1239647879554459588L;
	
	/**
	 * The key of this object is compared against these constants to choose the info grid headings
	 * and the summary rules; any other key gets the generic headings.
	 */
	public static final String LOGS_KEY="logs";
	public static final String MONITORS_KEY = "monitors";
	public static final String COLLECTIONS_KEY = "collections";
	public static final String REPORTS_KEY = "reports";
	public static final String SAVED_SEARCH_KEY="savedSearch";
	public static final String GADGETS_KEY = "gadgets";
	
	/**
	 * Info entries in insertion order; each one becomes a grid row of name and value, and
	 * getSummary reads entry 0, or entry 1 for the gadgets key.
	 */
	protected List<SystemHealthRepositoryConfigInfo> infosList = new ArrayList<SystemHealthRepositoryConfigInfo>();
	/**
	 * Members reported as errors; the first one supplies the errors grid header, and the list size
	 * appears in the text heading and in the summary.
	 */
	protected List<SystemHealthRepositoryConfigMemberData> errorMembersList = new ArrayList<SystemHealthRepositoryConfigMemberData>();

	public SystemHealthRepositoryDefaultConfigData()
	{
		super();
	}
	
	

	public SystemHealthRepositoryDefaultConfigData(String key)
	{
		super(key);
	}



	public SystemHealthRepositoryDefaultConfigData(String key, Object data)
	{
		super(key, data);
	}



	public List<SystemHealthRepositoryConfigInfo> getInfosList()
	{
		return infosList;
	}

	public void setInfosList(List<SystemHealthRepositoryConfigInfo> infosList)
	{
		this.infosList = infosList;
	}
	
	/**
	 * Appends, so the order of calls is the row order and decides which entry getSummary reads.
	 */
	public void addInfo(SystemHealthRepositoryConfigInfo info)
	{
		infosList.add(info);
	}

	public List<SystemHealthRepositoryConfigMemberData> getErrorMembersList()
	{
		return errorMembersList;
	}

	public void setErrorMembersList(List<SystemHealthRepositoryConfigMemberData> errorMembersList)
	{
		this.errorMembersList = errorMembersList;
	}

	/**
	 * Writes nothing when both lists are empty. Each block raises the prefix by one tab and then
	 * calls setToPrevPrefix to undo it; without that call, later siblings would stay indented.
	 */
	@Override
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request)
	{
		if(infosList.size() > 0)
		{
			request.setPrefix(request.getPrefix() + "\t");
			for(int i = 0; i < infosList.size(); i++)
			{
				SystemHealthRepositoryConfigInfo info = infosList.get(i);
				info.updateTextDescription(request);
			}
			request.setToPrevPrefix();
		}
		
		if(errorMembersList.size() > 0)
		{
			StringBuilder builder = request.getBuffer();
			// The errors heading sits at the caller's indent, so three members give the line
			// "Errors (3):", with each member written one tab deeper below it.
			builder.append(request.getPrefix()).append("Errors (").append(this.errorMembersList.size()).append("):");
			appendEndOfLine(builder, request);
			
			request.setPrefix(request.getPrefix() + "\t");
			for(int i = 0; i < errorMembersList.size(); i++)
			{
				SystemHealthRepositoryConfigMemberData memberdata = errorMembersList.get(i);
				memberdata.updateTextDescription(request);
			}
			
			request.setToPrevPrefix();
		}

	}

	
	/**
	 * Builds one outer row holding a nested table: a 30px header cell with the section name, then
	 * the info rows, then the error rows. The two inner calls must run in this order, between the
	 * table's open and close tags.
	 */
	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest)
	{
		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
			buffer.append("<td style=\"padding:0 10px;\">");	
				buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
					buffer.append("<tr height=\"30px\">");
						buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\">").append(this.getName()).append("</td>");
					buffer.append("</tr>");
					updateHtmlDescriptionInfoData(request, uiRequest);
					updateHtmlDescriptionErrorsData(request, uiRequest);
				buffer.append("</table>");
			buffer.append("</td>");
		buffer.append("</tr>");
	}
	
	private void updateHtmlDescriptionInfoData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest)
	{
		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
			buffer.append("<td>");
				buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
					buffer.append("<tr>");
						buffer.append("<td>");
							String widgetTableIdSuffix = uiRequest.getMachineNameUid();
							// For key "logs" and machine uid "host.a.b" this gives
							// "<timestamp>_logs_info_host_a_b", with the dots of the uid swapped
							// for underscores; the "_info_" infix keeps this id apart from the
							// "_members_" id of the errors grid.
							widgetTableIdSuffix = getTimestamp() + "_" + this.getKey() + "_info_" + ZalmerioUtil.replaceAll(widgetTableIdSuffix, ".", "_");

							uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
							
							SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
							widgetTableData.setWidgetTableId("widgetTable_"+uiRequest.getWidgetTableIdSuffix());
							widgetTableData.setShowNumberOfResults(false);
							request.addWidgetTableData(widgetTableData);
			
							GridTableModel gridTableModel = new GridTableModel();
							// Columns must be set before rows, because each row's arrays are sized
							// from getColumnsCount.
							updateHtmlDescriptionInfoDataTableHeader(gridTableModel);

			
							List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
							for(int i = 0; i < infosList.size(); i++)
							{
								SystemHealthRepositoryConfigInfo info = infosList.get(i);
								String[] strings = new String[gridTableModel.getColumnsCount()];
								String[] styles = new String[gridTableModel.getColumnsCount()];
								int index = 0;
								strings[index++] = info.getName();
								strings[index++] = info.getValue();
										
								SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
							}
			
							SystemHealthViewHelper.initGridTableModelData(gridTableModel,gridTableRows);

							SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(),uiRequest,gridTableModel, widgetTableData);
						buffer.append("</td>");
					buffer.append("</tr>");
				buffer.append("</table>");
			buffer.append("</td>");
		buffer.append("</tr>");
	}
	
	private void updateHtmlDescriptionInfoDataTableHeader(GridTableModel gridTableModel)
	{
		// These generic headings apply to any unmatched key. The widths are the same for every
		// key: empty for the first column and 160px for the count.
		String[] columnNames = new String[] { "Type", "Count"};
		String[] columnWidths = new String[] { "", "160px" }; 
		
		// Reads the inherited key field directly, so a null key throws NullPointerException here.
		if(this.key.equals(LOGS_KEY))
		{
			columnNames = new String[] { "Log Type", "# of Logs"};
		}
		
		else if(this.key.equals(MONITORS_KEY))
		{
			columnNames = new String[] { "Monitor Type", "# of Monitors"};
		}
		
		else if(this.key.equals(COLLECTIONS_KEY))
		{
			columnNames = new String[] { "Collection Policy Name", "# of Log Collectors"};
		}
		
		else if(this.key.equals(REPORTS_KEY))
		{
			columnNames = new String[] { "Report Type", "# of Reports"};
		}
		else if(this.key.equals(SAVED_SEARCH_KEY))
		{
			columnNames = new String[] { "Saved Searches", "# of Saved Searches"};
		}
		
		else if(this.key.equals(GADGETS_KEY))
		{
			columnNames = new String[] { "App Type", "# of Apps"};
		}
		
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
	}
	
	private void updateHtmlDescriptionErrorsData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest)
	{
		// Returning early leaves no errors header or grid for a section without errors, and it
		// guarantees that the get(0) call below has an element.
		if(this.errorMembersList.isEmpty() == true)
		{
			return;
		}
		
		StringBuilder buffer = request.getBuffer();
		
		buffer.append("<tr height=\"15px\"><td>&nbsp;</td></tr>");
		buffer.append("<tr height=\"30px\">");
		buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\">");
		
		String baseDirectory = uiRequest.getBaseDirectory();
		// A PDF export takes the icon path from the base URL instead of the base directory.
		if(uiRequest.isExportToPDF()==true)
		{
			baseDirectory = uiRequest.getBaseUrl();
		}
		
		buffer.append("<img src=\"").append(baseDirectory).append("images/systemhealth/notificationTableIcon.png\" border=\"0\">&nbsp;");
		buffer.append(this.getName()).append(" Problems");
		buffer.append("</td>");
		buffer.append("</tr>");
		
		buffer.append("<tr>");
		buffer.append("<td>");
				buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
					buffer.append("<tr>");
						buffer.append("<td>");
							String widgetTableIdSuffix = uiRequest.getMachineNameUid();
							widgetTableIdSuffix = getTimestamp() + "_" + this.getKey() + "_members_" + ZalmerioUtil.replaceAll(widgetTableIdSuffix, ".", "_");
							uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
							
							SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
							widgetTableData.setWidgetTableId("widgetTable_"+uiRequest.getWidgetTableIdSuffix());
							// Unlike the info grid, the errors grid shows a result count labelled
							// "Error" or "Errors" and pages ten rows at a time.
							widgetTableData.setShowNumberOfResults(true);
							widgetTableData.setResultsPluralText("Errors");
							widgetTableData.setResultsSingularText("Error");
							widgetTableData.setNumberOfResultsPerPage(10);
			
							request.addWidgetTableData(widgetTableData);
			
							GridTableModel gridTableModel = new GridTableModel();
							// The header comes from the first member alone, so the rows of every
							// member are laid out by those columns.
							errorMembersList.get(0).updateHtmlTableHeaderDescriptionData(request, gridTableModel);
			
			
							List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
							for(int i = 0; i < errorMembersList.size(); i++)
							{
								SystemHealthRepositoryConfigMemberData memberdata = errorMembersList.get(i);
								// Each member appends its rows to the shared gridTableRows instead
								// of returning them.
								memberdata.updateHtmlDescriptionData(request, uiRequest, gridTableModel, gridTableRows);
			
							}
			
			
							SystemHealthViewHelper.initGridTableModelData(gridTableModel,gridTableRows);
							SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(),uiRequest,gridTableModel,widgetTableData);
						buffer.append("</td>");
					buffer.append("</tr>");
			buffer.append("</table>");
		buffer.append("</td>");
	buffer.append("</tr>");
	}


	/**
	 * Builds "name: count", followed by " (n errors)" when errors exist. The name is "Logs" for
	 * the logs key and getName otherwise. The count is the entry at index 0, or at index 1 for
	 * gadgets, and a count of 0 returns an empty string at once, dropping any error suffix. For
	 * collections and monitors, the count is instead the sum of every entry's integer value with
	 * non-numeric values skipped, so "3", "x" and "4" give 7. A non-numeric single value is shown
	 * as it is. With too few entries only the error part is written, e.g. " (2 errors)".
	 */
	@Override
	public String getSummary()
	{
		StringBuilder buffer = new StringBuilder();
		
		String key = this.getKey();
		int index=0;
		String name = "";
		if(key.equals(LOGS_KEY))
		{
			name = "Logs";
		}
		else
		{
			name = this.getName();
		}
		if(key.equals(GADGETS_KEY))
		{
			index = 1;
		}
		if(this.infosList.size() > index)
		{
			if(buffer.length() > 0)
			{
				buffer.append(" , ");
			}
			
			
			String value = this.infosList.get(index).getValue();
			if(key.equals(COLLECTIONS_KEY)||key.equals(MONITORS_KEY))
			{
				// The local list shadows the field but is the same list, taken through the getter.
				List<SystemHealthRepositoryConfigInfo> infosList = this.getInfosList();
				int count = 0;
				for(int i = 0; i < infosList.size(); i++) 
				{
					value = infosList.get(i).getValue();
					try
					{
						int intValue = Integer.parseInt(value);
						count += intValue;
					}
					catch (Exception e)
					{
						
					}
				}
				
				if(count == 0)
				{
					return "";
				}
				
				value = String.valueOf(count);
			
			}
			else
			{
				try
				{
					int intValue = Integer.parseInt(value);
					if(intValue==0)
					{
						return "";
					}
				}
				catch (Exception e)
				{
					
				}
			}
			
			buffer.append(name).append(": ").append(value);
		}
		
		if(this.errorMembersList.size() > 0)
		{
			buffer.append(" (").append(this.errorMembersList.size()).append(" errors").append(")");
		}
		
		return buffer.toString();
	}

}
