/*
 * Keeps system properties in an ordered list that is mirrored by the inherited dataMap, keyed by
 * property key, so the list gives display order and the map gives lookup. addProperty changes both
 * inside a lock on dataMap, and getAllData copies the list under the same lock. Output is either a
 * summary of selected name and value pairs or an HTML grid with Property, Value, Remark and Status
 * columns, in which only properties with severity above 1 get a coloured status.
 */
package zalmerio.eye.system.health.repository.info;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositoryMultiData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositorySystemInfoProperties extends SystemHealthRepositoryMultiData
{
	private static final long serialVersionUID = -9037503073156970884L;

	protected ArrayList<SystemHealthRepositorySystemProperty> properties = new ArrayList<SystemHealthRepositorySystemProperty> ();
	

	public SystemHealthRepositorySystemInfoProperties()
	{
		super();
	}

	public SystemHealthRepositorySystemInfoProperties(String key)
	{
		super(key);
	}
	
	public SystemHealthRepositorySystemInfoProperties(String key, Object data)
	{
		super(key, data);
	}
	
	


	/**
	 * @return the properties
	 */
	public ArrayList<SystemHealthRepositorySystemProperty> getProperties()
	{
		return properties;
	}

	public void addProperty(SystemHealthRepositorySystemProperty property)
	{
		// For a key already in dataMap, the list element found by indexOf is replaced in its
		// position, along with the map entry; if indexOf finds no equal element, neither one
		// changes. A new key is appended to the list, so insertion order is display order.
		synchronized (dataMap)
		{
			if(dataMap.containsKey(property.getKey()) == true)
			{
				int index = this.properties.indexOf(property);
				if(index >= 0)
				{
					this.properties.set(index, property);
					dataMap.put(property.getKey(), property);
				}
			}
			else
			{
				this.properties.add(property);
				dataMap.put(property.getKey(), property);	
			}
		}
	}
	
	public SystemHealthRepositorySystemProperty getProperty(String key)
	{
		// Casts whatever dataMap holds under the key, so an entry of another type throws
		// ClassCastException.
		return (SystemHealthRepositorySystemProperty) dataMap.get(key);
		
	}

	
	@Override
	public SystemHealthRepositoryData[] getAllData()
	{
		SystemHealthRepositoryData[] datas;
		synchronized (dataMap)
		{
			// Copies the list under the dataMap lock, so the array is in insertion order and is
			// not affected by later adds.
			datas = this.properties.toArray(new SystemHealthRepositoryData[this.properties.size()]);
		}
		return datas;
	}

	@Override
	public List<SystemHealthRepositoryData> getAllDataAsList()
	{
		// Returns a new list in insertion order, built from the properties list.
		return new ArrayList<SystemHealthRepositoryData>(this.properties);
	}
	
	/**
	 * Joins "name: value" pairs with ", ", skipping null or empty values and properties not
	 * flagged for the summary. For example, CPU "4" shown, OS "" shown and Mem "8" hidden give
	 * "CPU: 4".
	 */
	@Override
	public String getSummary()
	{
		StringBuilder buffer = new StringBuilder();
		
		ArrayList<SystemHealthRepositorySystemProperty> props = this.getProperties();
		
		for(int i = 0; i < props.size(); i++)
		{
			SystemHealthRepositorySystemProperty prop = props.get(i);
			String val = prop.getValue();
			if(val == null || val.length()==0)
			{
				continue;
			}
			
			if(prop.isShowInSummary() == false)
			{
				continue;
			}
			
			if(buffer.length() > 0)
			{
				buffer.append(", ");
			}
			
			buffer.append(prop.getName()).append(": ").append(prop.getValue());
		}
		
		return buffer.toString();
	}

	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest)
	{
		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
			buffer.append("<td style=\"padding-top:15px;\">");	
				buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
					buffer.append("<tr height=\"30px\">");
						buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\">").append(this.getName()).append("</td>");
					buffer.append("</tr>");
					buffer.append("<tr>");
					buffer.append("<td>");
					
					String widgetTableIdSuffix = uiRequest.getMachineNameUid();
					// Unlike the config section ids, there is no infix: key "os" and uid "host.a"
					// give "<timestamp>_os_host_a".
					widgetTableIdSuffix = getTimestamp() + "_" + this.getKey() + "_" + ZalmerioUtil.replaceAll(widgetTableIdSuffix, ".", "_");
					uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
					
					SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
					widgetTableData.setWidgetTableId("widgetTable_"+uiRequest.getWidgetTableIdSuffix());
					widgetTableData.setShowNumberOfResults(false);
					request.addWidgetTableData(widgetTableData);
	
					GridTableModel gridTableModel = new GridTableModel();
					
					String[] columnNames = new String[] { "Property", "Value", "Remark", "Status" };
					// The Remark column has an empty width, while the other three have fixed
					// widths.
					String[] columnWidths = new String[] { "230px", "300px", "", "70px" }; 
					
					SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
					
					List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
					for(int i = 0; i < this.properties.size(); i++)
					{
						SystemHealthRepositorySystemProperty property = this.properties.get(i);
						String[] strings = new String[gridTableModel.getColumnsCount()];
						String[] styles = new String[gridTableModel.getColumnsCount()];
						int index=0;
						strings[index++] = property.getName();
						strings[index++] = property.getValue();
					
						String remark = property.getRemark();
						if(remark == null || remark.length()==0)
						{
							// An absent remark becomes a non-breaking space, so the cell is not
							// empty.
							remark = "&nbsp;";
						}
						
						strings[index++] = remark;
						
						int severity = property.getSeverity();
						// A severity of 1 or below leaves the status cell and its style null;
						// above 1, the cell gets the severity text and the colour from
						// getSeverityHtmlColor.
						if(severity > 1)
						{
							String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(severity, false);
									
							// index is 3 here, so the style lands on the Status column before the
							// increment.
							styles[index]="color:"+severityColor+";";
							strings[index++] = SystemHealthStatus.getSeverityAsString(severity);
						}
						
						
						SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
						
					}
					
					
					
					SystemHealthViewHelper.initGridTableModelData(gridTableModel,gridTableRows);
					SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest,gridTableModel, widgetTableData);
					buffer.append("</td>");
				buffer.append("</tr>");
					
				buffer.append("</table>");
			buffer.append("</td>");
		buffer.append("</tr>");
	}

}
