/*
 * Holds the display settings for one chart as mutable fields with plain getters and setters,
 * grouped by the HighCharts option area they feed: general layout, plot options, tooltip, x axis,
 * y axis and legend, plus flags for live and gadget use. Field initializers set the defaults
 * first; the model-taking constructor and setChartModel then hand the query to the model's
 * updateZalmeRioChartQuery, so a model can adjust those defaults. No setter validates or clamps
 * its input, and object-valued settings are kept by reference.
 */
package zalmerio.eye.site.ui.charts.view;

import java.util.Properties;
import java.util.TimeZone;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;

// show chart 
public class ZalmeRioChartQuery
{
	/**
	 * Width and height start at -1 and backgroundColor at null; the setters store any int,
	 * including zero or negative, so code reading them must handle the -1 start value itself.
	 */
	protected int width                = -1;
	protected int height               = -1;
	protected String backgroundColor   = null;
	
	/**
	 * Set only through the model constructor or setChartModel, and each of these also passes this
	 * query to the model for updating when the model is not null.
	 */
	protected ZalmeRioChartModel chartModel = null;
	
	// HighCharts general options
	protected String chartViewType   = null;
	protected String zoomType        = null; // xy
	/**
	 * marginTop and marginBottom start at -1 while marginLeft and marginRight start at 0, so an
	 * untouched query holds different start values for the vertical and horizontal margins.
	 */
	protected int marginTop          = -1;
	protected int marginLeft         = 0;
	protected int marginRight        = 0;
	protected int marginBottom       = -1;
	/**
	 * This and the other formatter and positioner settings below are kept as raw strings, null by
	 * default, with no parsing or checking here; whatever reads them decides what the text must
	 * contain.
	 */
	protected String selectionFunction  = null;
	protected String setExtremesFunction  = null;
	
	protected int lineWidth             = 2;
	/**
	 * isZoomChart and isParentChart are independent flags; nothing here stops both from being true
	 * at once.
	 */
	protected boolean isZoomChart       = false;
	protected boolean isParentChart     = false;
	/**
	 * Read from configuration under widget.charts.zoom.minSlots with 15 given alongside the key;
	 * as a field initializer it runs for every new query and before the constructor body, so it is
	 * already set when the model update runs, and any exception from the lookup propagates out of
	 * the constructor.
	 */
	protected int disableMarkerMinSlots = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.zoom.minSlots", 15);
	
	// HighCharts plotOptions options
	protected boolean allowItemClick       = false;
	protected boolean allowLegendTooltip   = false;
	protected boolean markerEnabled        = true;
	protected int markerRadius             = 3;
	
	// HighCharts tooltipAttributes options
	protected boolean tooltipEnabled               = true;
	protected boolean tooltipShared                = true;
	protected String tooltipXDateFormat            = null;
	protected boolean tooltipCrosshairs            = false;
	/**
	 * Starts at -1; the setter stores any int and this class gives no meaning to particular
	 * values.
	 */
	protected int tooltipFormatterType             = -1;
	protected String tooltipFormatter              = null;
	protected String tooltipPositioner             = null;
	
	/**
	 * The alpha part 0.85 makes the tooltip slightly see-through; the setter accepts any string,
	 * so no colour format is enforced.
	 */
	protected String tooltipBackgroundColor        = "rgba(255, 255, 255, 0.85)";
	protected int tooltipBorderWidth               = 2;
	protected boolean tooltipShadow                = true;
	protected boolean tooltipUseHTML               = false;
	
	// HighCharts xAxis options
	protected boolean adjustTimestampsToGMT      = false;
	protected boolean xAxisOpposite              = false;
	protected String xAxisLineColor              = "#C0D0C0";
	protected int xAxisLineWidth                 = 2;
	protected boolean xAxisLabelEnabled          = true;
	protected String xAxisLabelsFormatter        = null;
	/**
	 * The listed angles are not enforced; setxAxisLabelRotation accepts any int.
	 */
	protected int xAxisLabelRotation             = 0; // 0, -45, -90 
	protected int xAxisLabelY                    = 20;
	
	/**
	 * Starts at -1, unlike the major and minor tick lengths below, which both start at 5.
	 */
	protected int xAxisTickPixelInterval         = -1;
	protected int xAxisTickLength                = 5;
	protected int xAxisMinorTickLength           = 5;
	
	protected boolean calculateXAxisTickPositions   = true;
	
	protected String xAxisPlotBandId               = null;
	/**
	 * Stored as long, both ends start at -1 and the band id stays null until set; no check keeps
	 * From at or below To.
	 */
	protected long xAxisPlotBandFrom               = -1; // x value
	protected long xAxisPlotBandTo                 = -1;
	/**
	 * The alpha part 0.5 draws the band half transparent over whatever lies behind it.
	 */
	protected String xAxisPlotBandColor            = "rgba(173,211,243,0.5)"; 
	
	// HighCharts yAxis options
	protected boolean yAxisLabelEnabled       = true;
	protected boolean yAxisAllowDecimals      = true;
	protected String yAxisGridLineColor       = "#C0C0C0";
	
	// HighCharts legends options
	protected boolean legendEnabled             = true;
	protected int legendBorderWidth             = 1;
	protected String legendVerticalAlign        = "bottom"; // bottom top middle
	protected String legendAlign                = "center"; // center left right
	protected String legendBackgroundColor      = null;
	protected int legendX                       = 0;
	protected int legendY                       = 0;
	/**
	 * Legend layout: horizontal or vertical; null leaves the chart's default.
	 */
	protected String layout                     = null;
	
	/**
	 * limitLabelLength starts off and displayMapList starts on; neither is read anywhere in this
	 * class.
	 */
	protected boolean limitLabelLength      = false;
	protected boolean displayMapList        = true;

	protected boolean isLive                = false;
	protected boolean isGadgets             = false;
	/**
	 * Null until set; the setter keeps the caller's Properties object itself, so later changes to
	 * it show through getExtraData.
	 */
	protected Properties extraData          = null;
	
	/**
	 * Null until set; this class applies no fallback zone, so readers must handle null.
	 */
	protected TimeZone userTimeZone             = null;
	
	/**
	 * Starts false and, like the other flags, is only stored here for readers of the query.
	 */
	protected boolean useAllTimeSlots         = false;
	
	// used to generate a chart from an External Source
	protected JSONObject externalChartJson  = null;
	
	
	/**
	 * Leaves chartModel null and runs no model update, so only the field defaults apply.
	 */
	public ZalmeRioChartQuery()
	{
		super();
	}
	
	/**
	 * The model is stored before the update call, so getChartModel already returns it while
	 * updateZalmeRioChartQuery runs.
	 */
	public ZalmeRioChartQuery(ZalmeRioChartModel chartModel)
	{
		super();
		this.chartModel = chartModel;
		// With a null model no update runs and every field keeps its initializer value.
		if(chartModel != null)
		{
			chartModel.updateZalmeRioChartQuery(this);	
		}
			
	}

	public ZalmeRioChartModel getChartModel()
	{
		return chartModel;
	}

	/**
	 * Replacing the model runs the new model's update against the current field values, which may
	 * already hold changes from an earlier model or caller; passing null only drops the reference
	 * and leaves every other field as it was.
	 */
	public void setChartModel(ZalmeRioChartModel chartModel)
	{
		this.chartModel = chartModel;
		if(chartModel != null)
		{
			chartModel.updateZalmeRioChartQuery(this);	
		}
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}


	public String getChartViewType()
	{
		return chartViewType;
	}

	public void setChartViewType(String chartViewType)
	{
		this.chartViewType = chartViewType;
	}

	public String getZoomType()
	{
		return zoomType;
	}

	public void setZoomType(String zoomType)
	{
		this.zoomType = zoomType;
	}

	public int getMarginTop()
	{
		return marginTop;
	}

	public void setMarginTop(int marginTop)
	{
		this.marginTop = marginTop;
	}

	public int getMarginLeft()
	{
		return marginLeft;
	}

	public void setMarginLeft(int marginLeft)
	{
		this.marginLeft = marginLeft;
	}

	public int getMarginRight()
	{
		return marginRight;
	}

	public void setMarginRight(int marginRight)
	{
		this.marginRight = marginRight;
	}

	public int getMarginBottom()
	{
		return marginBottom;
	}

	public void setMarginBottom(int marginBottom)
	{
		this.marginBottom = marginBottom;
	}

	public String getSelectionFunction()
	{
		return selectionFunction;
	}

	public void setSelectionFunction(String selectionFunction)
	{
		this.selectionFunction = selectionFunction;
	}

	public String getSetExtremesFunction()
	{
		return setExtremesFunction;
	}

	public void setSetExtremesFunction(String setExtremesFunction)
	{
		this.setExtremesFunction = setExtremesFunction;
	}

	public int getLineWidth()
	{
		return lineWidth;
	}

	public void setLineWidth(int lineWidth)
	{
		this.lineWidth = lineWidth;
	}

	public boolean isZoomChart()
	{
		return isZoomChart;
	}

	public void setZoomChart(boolean isZoomChart)
	{
		this.isZoomChart = isZoomChart;
	}

	public boolean isParentChart()
	{
		return isParentChart;
	}

	public void setParentChart(boolean isParentChart)
	{
		this.isParentChart = isParentChart;
	}

	/**
	 * Returns the configured or overridden value; setting it after construction affects only this
	 * query, not the configuration entry.
	 */
	public int getDisableMarkerMinSlots()
	{
		return disableMarkerMinSlots;
	}

	public void setDisableMarkerMinSlots(int disableMarkerMinSlots)
	{
		this.disableMarkerMinSlots = disableMarkerMinSlots;
	}

	public boolean isAllowItemClick()
	{
		return allowItemClick;
	}

	public void setAllowItemClick(boolean allowItemClick)
	{
		this.allowItemClick = allowItemClick;
	}

	public boolean isAllowLegendTooltip()
	{
		return allowLegendTooltip;
	}

	public void setAllowLegendTooltip(boolean allowLegendTooltip)
	{
		this.allowLegendTooltip = allowLegendTooltip;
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

	public boolean isTooltipEnabled()
	{
		return tooltipEnabled;
	}

	public void setTooltipEnabled(boolean tooltipEnabled)
	{
		this.tooltipEnabled = tooltipEnabled;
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

	public String getTooltipPositioner()
	{
		return tooltipPositioner;
	}

	public void setTooltipPositioner(String tooltipPositioner)
	{
		this.tooltipPositioner = tooltipPositioner;
	}

	public String getTooltipBackgroundColor()
	{
		return tooltipBackgroundColor;
	}

	public void setTooltipBackgroundColor(String tooltipBackgroundColor)
	{
		this.tooltipBackgroundColor = tooltipBackgroundColor;
	}

	public int getTooltipBorderWidth()
	{
		return tooltipBorderWidth;
	}

	public void setTooltipBorderWidth(int tooltipBorderWidth)
	{
		this.tooltipBorderWidth = tooltipBorderWidth;
	}

	public boolean isTooltipShadow()
	{
		return tooltipShadow;
	}

	public void setTooltipShadow(boolean tooltipShadow)
	{
		this.tooltipShadow = tooltipShadow;
	}

	public boolean isTooltipUseHTML()
	{
		return tooltipUseHTML;
	}

	public void setTooltipUseHTML(boolean tooltipUseHTML)
	{
		this.tooltipUseHTML = tooltipUseHTML;
	}

	public boolean isAdjustTimestampsToGMT()
	{
		return adjustTimestampsToGMT;
	}

	public void setAdjustTimestampsToGMT(boolean adjustTimestampsToGMT)
	{
		this.adjustTimestampsToGMT = adjustTimestampsToGMT;
	}

	public boolean isxAxisOpposite()
	{
		return xAxisOpposite;
	}

	public void setxAxisOpposite(boolean xAxisOpposite)
	{
		this.xAxisOpposite = xAxisOpposite;
	}

	public String getxAxisLineColor()
	{
		return xAxisLineColor;
	}

	public void setxAxisLineColor(String xAxisLineColor)
	{
		this.xAxisLineColor = xAxisLineColor;
	}

	public int getxAxisLineWidth()
	{
		return xAxisLineWidth;
	}

	public void setxAxisLineWidth(int xAxisLineWidth)
	{
		this.xAxisLineWidth = xAxisLineWidth;
	}

	public boolean isxAxisLabelEnabled()
	{
		return xAxisLabelEnabled;
	}

	public void setxAxisLabelEnabled(boolean xAxisLabelEnabled)
	{
		this.xAxisLabelEnabled = xAxisLabelEnabled;
	}

	public String getxAxisLabelsFormatter()
	{
		return xAxisLabelsFormatter;
	}

	public void setxAxisLabelsFormatter(String xAxisLabelsFormatter)
	{
		this.xAxisLabelsFormatter = xAxisLabelsFormatter;
	}

	public int getxAxisLabelRotation()
	{
		return xAxisLabelRotation;
	}

	public void setxAxisLabelRotation(int xAxisLabelRotation)
	{
		this.xAxisLabelRotation = xAxisLabelRotation;
	}

	public int getxAxisLabelY()
	{
		return xAxisLabelY;
	}

	public void setxAxisLabelY(int xAxisLabelY)
	{
		this.xAxisLabelY = xAxisLabelY;
	}

	public int getxAxisTickPixelInterval()
	{
		return xAxisTickPixelInterval;
	}

	public void setxAxisTickPixelInterval(int xAxisTickPixelInterval)
	{
		this.xAxisTickPixelInterval = xAxisTickPixelInterval;
	}

	public int getxAxisTickLength()
	{
		return xAxisTickLength;
	}

	public void setxAxisTickLength(int xAxisTickLength)
	{
		this.xAxisTickLength = xAxisTickLength;
	}

	public int getxAxisMinorTickLength()
	{
		return xAxisMinorTickLength;
	}

	public void setxAxisMinorTickLength(int xAxisMinorTickLength)
	{
		this.xAxisMinorTickLength = xAxisMinorTickLength;
	}

	public boolean isCalculateXAxisTickPositions()
	{
		return calculateXAxisTickPositions;
	}

	public void setCalculateXAxisTickPositions(boolean calculateXAxisTickPositions)
	{
		this.calculateXAxisTickPositions = calculateXAxisTickPositions;
	}

	public String getxAxisPlotBandId()
	{
		return xAxisPlotBandId;
	}

	public void setxAxisPlotBandId(String xAxisPlotBandId)
	{
		this.xAxisPlotBandId = xAxisPlotBandId;
	}

	public long getxAxisPlotBandFrom()
	{
		return xAxisPlotBandFrom;
	}

	public void setxAxisPlotBandFrom(long xAxisPlotBandFrom)
	{
		this.xAxisPlotBandFrom = xAxisPlotBandFrom;
	}

	public long getxAxisPlotBandTo()
	{
		return xAxisPlotBandTo;
	}

	public void setxAxisPlotBandTo(long xAxisPlotBandTo)
	{
		this.xAxisPlotBandTo = xAxisPlotBandTo;
	}

	public String getxAxisPlotBandColor()
	{
		return xAxisPlotBandColor;
	}

	public void setxAxisPlotBandColor(String xAxisPlotBandColor)
	{
		this.xAxisPlotBandColor = xAxisPlotBandColor;
	}

	public boolean isyAxisLabelEnabled()
	{
		return yAxisLabelEnabled;
	}

	public void setyAxisLabelEnabled(boolean yAxisLabelEnabled)
	{
		this.yAxisLabelEnabled = yAxisLabelEnabled;
	}

	public boolean isyAxisAllowDecimals()
	{
		return yAxisAllowDecimals;
	}

	public void setyAxisAllowDecimals(boolean yAxisAllowDecimals)
	{
		this.yAxisAllowDecimals = yAxisAllowDecimals;
	}

	public String getyAxisGridLineColor()
	{
		return yAxisGridLineColor;
	}

	public void setyAxisGridLineColor(String yAxisGridLineColor)
	{
		this.yAxisGridLineColor = yAxisGridLineColor;
	}

	public boolean isLegendEnabled()
	{
		return legendEnabled;
	}

	public void setLegendEnabled(boolean legendEnabled)
	{
		this.legendEnabled = legendEnabled;
	}

	public int getLegendBorderWidth()
	{
		return legendBorderWidth;
	}

	public void setLegendBorderWidth(int legendBorderWidth)
	{
		this.legendBorderWidth = legendBorderWidth;
	}

	public String getLegendVerticalAlign()
	{
		return legendVerticalAlign;
	}

	public void setLegendVerticalAlign(String legendVerticalAlign)
	{
		this.legendVerticalAlign = legendVerticalAlign;
	}

	public String getLegendAlign()
	{
		return legendAlign;
	}

	public void setLegendAlign(String legendAlign)
	{
		this.legendAlign = legendAlign;
	}

	public String getLegendBackgroundColor()
	{
		return legendBackgroundColor;
	}

	public void setLegendBackgroundColor(String legendBackgroundColor)
	{
		this.legendBackgroundColor = legendBackgroundColor;
	}

	public int getLegendX()
	{
		return legendX;
	}

	public void setLegendX(int legendX)
	{
		this.legendX = legendX;
	}

	public int getLegendY()
	{
		return legendY;
	}

	public void setLegendY(int legendY)
	{
		this.legendY = legendY;
	}

	public String getLayout()
	{
		return layout;
	}

	public void setLayout(String layout)
	{
		this.layout = layout;
	}

	public boolean isLimitLabelLength()
	{
		return limitLabelLength;
	}

	public void setLimitLabelLength(boolean limitLabelLength)
	{
		this.limitLabelLength = limitLabelLength;
	}

	public boolean isDisplayMapList()
	{
		return displayMapList;
	}

	public void setDisplayMapList(boolean displayMapList)
	{
		this.displayMapList = displayMapList;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public void setLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	public JSONObject getExternalChartJson()
	{
		return externalChartJson;
	}

	/**
	 * Keeps the caller's JSONObject itself rather than a copy, so later edits to that object show
	 * through getExternalChartJson.
	 */
	public void setExternalChartJson(JSONObject externalChartJson)
	{
		this.externalChartJson = externalChartJson;
	}

	public boolean isGadgets()
	{
		return isGadgets;
	}

	public void setGadgets(boolean isGadgets)
	{
		this.isGadgets = isGadgets;
	}

	public Properties getExtraData()
	{
		return extraData;
	}

	public void setExtraData(Properties extraData)
	{
		this.extraData = extraData;
	}

	public TimeZone getUserTimeZone()
	{
		return userTimeZone;
	}

	/**
	 * Stores the reference as given; passing null returns the query to having no user time zone.
	 */
	public void setUserTimeZone(TimeZone userTimeZone)
	{
		this.userTimeZone = userTimeZone;
	}

	public boolean isUseAllTimeSlots()
	{
		return useAllTimeSlots;
	}

	public void setUseAllTimeSlots(boolean useAllTimeSlots)
	{
		this.useAllTimeSlots = useAllTimeSlots;
	}

	
}
