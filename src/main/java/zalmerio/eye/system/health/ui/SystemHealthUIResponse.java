/*
 * Builds one UI response: text accumulates in a StringBuilder, and chart infos and widget table
 * data are collected into lists. Both lists stay null until the first add, so their getters can
 * return null. The bulk add methods copy entries from a SystemHealthDataDescriptionRequest in
 * order, appending after any already held, and do nothing when the request's list is null.
 */
package zalmerio.eye.system.health.ui;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;

public class SystemHealthUIResponse
{
	private StringBuilder responseText = new StringBuilder();
	private List<SystemHealthChartInfo> chartInfos;
	private List<SystemHealthUIWidgetTableData> widgetTableDatas;
	
	public SystemHealthUIResponse()
	{
		
	}

	/**
	 * Returns the live builder, so callers append to this response's text directly.
	 */
	public StringBuilder getResponseText()
	{
		return responseText;
	}

	public void setResponseText(StringBuilder responseText)
	{
		this.responseText = responseText;
	}

	public List<SystemHealthChartInfo> getChartInfos() 
	{
		return chartInfos;
	}

	public void setChartInfos(List<SystemHealthChartInfo> chartInfos)
	{
		this.chartInfos = chartInfos;
	}

	public void addChartInfo(SystemHealthChartInfo chartInfo)
	{
		// Created on first use; the list is never made before a chart info is added.
		if(chartInfos == null)
		{
			chartInfos = new ArrayList<SystemHealthChartInfo>();
		}
		
		chartInfos.add(chartInfo);
	}

	public void addChartInfos(SystemHealthDataDescriptionRequest request)
	{
		// This local shadows the field; each entry is still stored through addChartInfo in the
		// field's list.
		List<SystemHealthChartInfo> chartInfos = request.getChartInfos();
		if(chartInfos != null)
		{
			for(int i = 0; i < chartInfos.size(); i++)
			{
				addChartInfo(chartInfos.get(i));
			}
		}
	}
	
	public List<SystemHealthUIWidgetTableData> getWidgetTableDatas() 
	{
		return widgetTableDatas;
	}

	public void setWidgetTableDatas(List<SystemHealthUIWidgetTableData> widgetTableDatas) 
	{
		this.widgetTableDatas = widgetTableDatas;
	}

	public void addWidgetTableData(SystemHealthUIWidgetTableData widgetTableData)
	{
		// Created lazily, in the same way as the chart list.
		if(widgetTableDatas ==  null)
		{
			widgetTableDatas = new ArrayList<SystemHealthUIWidgetTableData>();
		}
		
		widgetTableDatas.add(widgetTableData);
	}
	
	public void addWidgetTableDatas(SystemHealthDataDescriptionRequest request)
	{
		// This local also shadows the field, and each entry is appended through
		// addWidgetTableData.
		List<SystemHealthUIWidgetTableData> widgetTableDatas = request.getWidgetTableDatas();
		
		if(widgetTableDatas != null)
		{
			for(int i = 0; i < widgetTableDatas.size(); i++)
			{
				addWidgetTableData(widgetTableDatas.get(i));
			}
		}
	}

}
