/*
 * Bundles the settings for one chart: type names, a json-simple JSONObject, a view type, tooltip
 * options, size numbers, several strings and flags. Every field is stored as given, and nothing
 * here computes, checks or links one field to another. Primitive fields start at 0 or false, so a
 * fresh Chart has zero height and width and is not marked for creation.
 */
package zalmerio.middleware.bl.search.pojo;

import org.json.simple.JSONObject;

public class Chart {
    private String chartType;
    private String dataType;
    /**
     * json-simple's JSONObject extends HashMap, and the getter returns the stored instance, so a
     * caller's edits change this chart's JSON.
     */
    private JSONObject chartJson;
    private String viewType;
    /**
     * The field names start with is but the accessors drop it (isZoomChart/setZoomChart), so
     * bean-style tools see properties named zoomChart, parentChart and needToCreateChart.
     */
    private boolean isZoomChart;
    private boolean isParentChart;
    private boolean allowLegendTooltip;
    /**
     * A plain int code with no range check; any value is kept, 0 by default.
     */
    private int tooltipFormatterType;
    private String tooltipPositioner;
    /**
     * Held as an int, so a fractional minimum has to be turned into a whole number before it is
     * set.
     */
    private int minYValue;
    /**
     * Height and width have no unit or bound enforced here; a value of 0 stays 0.
     */
    private int chartHeight;
    private int chartWidth;
    private String selectionFunction;
    private String setExtremesFunction;
    private String tooltipWrapperDiv;
    /**
     * Stays false until setNeedToCreateChart(true) is called.
     */
    private boolean isNeedToCreateChart;

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public JSONObject getChartJson() {
        return chartJson;
    }

    public void setChartJson(JSONObject chartJson) {
        this.chartJson = chartJson;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public boolean isZoomChart() {
        return isZoomChart;
    }

    public void setZoomChart(boolean zoomChart) {
        isZoomChart = zoomChart;
    }

    public boolean isParentChart() {
        return isParentChart;
    }

    public void setParentChart(boolean parentChart) {
        isParentChart = parentChart;
    }

    public boolean isAllowLegendTooltip() {
        return allowLegendTooltip;
    }

    public void setAllowLegendTooltip(boolean allowLegendTooltip) {
        this.allowLegendTooltip = allowLegendTooltip;
    }

    public int getTooltipFormatterType() {
        return tooltipFormatterType;
    }

    public void setTooltipFormatterType(int tooltipFormatterType) {
        this.tooltipFormatterType = tooltipFormatterType;
    }

    public String getTooltipPositioner() {
        return tooltipPositioner;
    }

    public void setTooltipPositioner(String tooltipPositioner) {
        this.tooltipPositioner = tooltipPositioner;
    }

    public int getMinYValue() {
        return minYValue;
    }

    public void setMinYValue(int minYValue) {
        this.minYValue = minYValue;
    }

    public int getChartHeight() {
        return chartHeight;
    }

    public void setChartHeight(int chartHeight) {
        this.chartHeight = chartHeight;
    }

    public int getChartWidth() {
        return chartWidth;
    }

    public void setChartWidth(int chartWidth) {
        this.chartWidth = chartWidth;
    }

    public String getSelectionFunction() {
        return selectionFunction;
    }

    public void setSelectionFunction(String selectionFunction) {
        this.selectionFunction = selectionFunction;
    }

    public String getSetExtremesFunction() {
        return setExtremesFunction;
    }

    public void setSetExtremesFunction(String setExtremesFunction) {
        this.setExtremesFunction = setExtremesFunction;
    }

    public String getTooltipWrapperDiv() {
        return tooltipWrapperDiv;
    }

    public void setTooltipWrapperDiv(String tooltipWrapperDiv) {
        this.tooltipWrapperDiv = tooltipWrapperDiv;
    }

    public boolean isNeedToCreateChart() {
        return isNeedToCreateChart;
    }

    public void setNeedToCreateChart(boolean needToCreateChart) {
        isNeedToCreateChart = needToCreateChart;
    }
}
