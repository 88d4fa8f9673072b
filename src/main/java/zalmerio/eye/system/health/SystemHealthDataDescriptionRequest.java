/*
 * Carries the state used while building a description of system health data: an output buffer, a
 * current prefix with one saved previous prefix, HTML, alert and XML format flags, and chart infos
 * and widget table data collected along the way. setPrefix saves the prefix it replaces so
 * setToPrevPrefix can restore it. Only one level is kept: after setPrefix("a") and setPrefix("b"),
 * setToPrevPrefix gives "a", and a second call still gives "a".
 */
package zalmerio.eye.system.health;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.system.health.ui.SystemHealthChartInfo;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;

public class SystemHealthDataDescriptionRequest
{
	//***************************************************************************************************************************
	// Fields
	//***************************************************************************************************************************
	protected String prefix = "";
	protected String prevPrefix = "";
	protected StringBuilder buffer = null;
	protected boolean isHtml = false;
	protected boolean isAlert = false;
	protected boolean isXml = false;
	
	protected List<SystemHealthChartInfo> chartInfos;
	protected List<SystemHealthUIWidgetTableData> widgetTableDatas;
	
	public SystemHealthDataDescriptionRequest()
	{
		// The buffer starts empty and stays non-null unless setBuffer passes null.
		buffer = new StringBuilder();
	}
	
	public String getPrefix()
	{
		return prefix;
	}
	
	public void setPrefix(String prefix)
	{
		this.prevPrefix = this.prefix;
		this.prefix = prefix;
	}

	public void setToPrevPrefix()
	{
		this.prefix = this.prevPrefix;
	}
	
	public String getPrevPrefix()
	{
		return prevPrefix;
	}

	public void setPrevPrefix(String prevPrefix)
	{
		this.prevPrefix = prevPrefix;
	}

	public StringBuilder getBuffer()
	{
		return buffer;
	}
	
	public void setBuffer(StringBuilder buffer)
	{
		this.buffer = buffer;
	}
	
	public boolean isHtml()
	{
		return isHtml;
	}
	
	public void setHtml(boolean isHtml)
	{
		this.isHtml = isHtml;
	}
	
	public boolean isAlert()
	{
		return isAlert;
	}
	
	public void setAlert(boolean isAlert)
	{
		this.isAlert = isAlert;
	}
	
	public boolean isXml()
	{
		return isXml;
	}
	
	public void setXml(boolean isXml)
	{
		this.isXml = isXml;
	}

	public List<SystemHealthChartInfo> getChartInfos()
	{
		return chartInfos;
	}
	
	public void setChartInfos(List<SystemHealthChartInfo> chartInfos)
	{
		this.chartInfos = chartInfos;
	}
	
	/**
	 * The list is created on the first add; until then getChartInfos returns null.
	 */
	public void addChartInfo(SystemHealthChartInfo chartInfo)
	{
		if (chartInfos == null)
		{
			chartInfos = new ArrayList<SystemHealthChartInfo>();
		}
		
		chartInfos.add(chartInfo);
	}
	
	public List<SystemHealthUIWidgetTableData> getWidgetTableDatas()
	{
		return widgetTableDatas;
	}

	public void setWidgetTableDatas(List<SystemHealthUIWidgetTableData> widgetTableDatas)
	{
		this.widgetTableDatas = widgetTableDatas;
	}

	/**
	 * Created lazily like the chart list, so getWidgetTableDatas returns null before the first
	 * add.
	 */
	public void addWidgetTableData(SystemHealthUIWidgetTableData widgetTableData)
	{
		if (widgetTableDatas == null)
		{
			widgetTableDatas = new ArrayList<SystemHealthUIWidgetTableData>();
		}
		
		widgetTableDatas.add(widgetTableData);
	}
	
	/**
	 * Clears by dropping the reference: getters return null afterwards, the next add starts a new
	 * list, and a list fetched earlier keeps its items.
	 */
	public void clearWidgetTableDatas()
	{
		widgetTableDatas = null;
	}
}
