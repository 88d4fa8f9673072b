/*
 * Holds the settings for drawing one chart: the element id it goes into, the data model, title,
 * size, view type, and line, marker, tooltip and x-axis options. Nothing here computes or checks
 * anything; each field is read and written through its own getter and setter. Defaults give a line
 * width of 2, markers on with radius 3, a shared tooltip with crosshairs, x-axis tick positions
 * calculated and timestamps not shifted to GMT.
 */
package zalmerio.eye.system.health.ui;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;

public class SystemHealthChartInfo
{
	private String divId;
	private ZalmeRioChartModel chartModel;
	private String chartTitle;
	/**
	 * Width and height have no initializer, so both are 0 until set.
	 */
	private int chartWidth;
	private int chartHeight;
	/**
	 * Null until set; no view type is chosen by default.
	 */
	private String chartViewType;
	private int lineWidth = 2;
	/**
	 * Clicks on chart items are off unless enabled.
	 */
	private boolean allowItemClick = false;
	
	private boolean markerEnabled = true;
	private int markerRadius = 3;
	
	private boolean tooltipShared = true;
	/**
	 * Null until set, as are both formatter strings below.
	 */
	private String tooltipXDateFormat = null;
	private boolean tooltipCrosshairs = true;
	
	/**
	 * Starts at -1 and is stored as given; no range is checked here.
	 */
	private int tooltipFormatterType = -1;
	private String tooltipFormatter = null;
	
	private String xAxisLabelsFormatter = null;
	/**
	 * Starts at -1 and, like every other value here, is kept exactly as passed to the setter.
	 */
	private int xAxisTickPixelInterval = -1;
	private boolean calculateXAxisTickPositions = true;
	
	
	/**
	 * False by default, so timestamps are left as they are unless a caller turns this on.
	 */
	private boolean adjustTimestampsToGMT = false;
	
	public SystemHealthChartInfo()
	{
		
	}

	public String getDivId()
	{
		return divId;
	}

	public void setDivId(String divId)
	{
		this.divId = divId;
	}

	public ZalmeRioChartModel getChartModel()
	{
		return chartModel;
	}

	public void setChartModel(ZalmeRioChartModel chartModel)
	{
		this.chartModel = chartModel;
	}

	public String getChartTitle()
	{
		return chartTitle;
	}

	public void setChartTitle(String chartTitle)
	{
		this.chartTitle = chartTitle;
	}

	public int getChartWidth()
	{
		return chartWidth;
	}

	public void setChartWidth(int chartWidth)
	{
		this.chartWidth = chartWidth;
	}

	public int getChartHeight()
	{
		return chartHeight;
	}

	public void setChartHeight(int chartHeight)
	{
		this.chartHeight = chartHeight;
	}

	public String getChartViewType()
	{
		return chartViewType;
	}

	public void setChartViewType(String chartViewType)
	{
		this.chartViewType = chartViewType;
	}

	public int getLineWidth()
	{
		return lineWidth;
	}

	public void setLineWidth(int lineWidth)
	{
		this.lineWidth = lineWidth;
	}

	public boolean isAllowItemClick()
	{
		return allowItemClick;
	}

	public void setAllowItemClick(boolean allowItemClick)
	{
		this.allowItemClick = allowItemClick;
	}

	public boolean isMarkerEnabled()
	{
		return markerEnabled;
	}

	public void setMarkerEnabled(boolean markerEnabled)
	{
		this.markerEnabled = markerEnabled;
	}

	public int getMarkerRadius()
	{
		return markerRadius;
	}

	public void setMarkerRadius(int markerRadius)
	{
		this.markerRadius = markerRadius;
	}

	public boolean isTooltipShared()
	{
		return tooltipShared;
	}

	public void setTooltipShared(boolean tooltipShared)
	{
		this.tooltipShared = tooltipShared;
	}

	public String getTooltipXDateFormat()
	{
		return tooltipXDateFormat;
	}

	public void setTooltipXDateFormat(String tooltipXDateFormat) 
	{
		this.tooltipXDateFormat = tooltipXDateFormat;
	}

	public boolean isTooltipCrosshairs() 
	{
		return tooltipCrosshairs;
	}

	public void setTooltipCrosshairs(boolean tooltipCrosshairs) 
	{
		this.tooltipCrosshairs = tooltipCrosshairs;
	}

	public int getTooltipFormatterType()
	{
		return tooltipFormatterType;
	}

	public void setTooltipFormatterType(int tooltipFormatterType)
	{
		this.tooltipFormatterType = tooltipFormatterType;
	}

	public String getTooltipFormatter()
	{
		return tooltipFormatter;
	}

	public void setTooltipFormatter(String tooltipFormatter)
	{
		this.tooltipFormatter = tooltipFormatter;
	}

	public String getXAxisLabelsFormatter()
	{
		return xAxisLabelsFormatter;
	}

	public void setXAxisLabelsFormatter(String xAxisLabelsFormatter)
	{
		this.xAxisLabelsFormatter = xAxisLabelsFormatter;
	}

	/**
	 * This accessor pair is spelled with a lowercase x after get and set, unlike
	 * getXAxisLabelsFormatter, so callers must use these exact names.
	 */
	public int getxAxisTickPixelInterval()
	{
		return xAxisTickPixelInterval;
	}

	public void setxAxisTickPixelInterval(int xAxisTickPixelInterval)
	{
		this.xAxisTickPixelInterval = xAxisTickPixelInterval;
	}

	public boolean isCalculateXAxisTickPositions()
	{
		return calculateXAxisTickPositions;
	}

	public void setCalculateXAxisTickPositions(boolean calculateXAxisTickPositions)
	{
		this.calculateXAxisTickPositions = calculateXAxisTickPositions;
	}

	public boolean isAdjustTimestampsToGMT() 
	{
		return adjustTimestampsToGMT;
	}

	public void setAdjustTimestampsToGMT(boolean adjustTimestampsToGMT) 
	{
		this.adjustTimestampsToGMT = adjustTimestampsToGMT;
	}

	

}
