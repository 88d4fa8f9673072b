/*
 * Holds chart display settings as a mutable bean with one getter and one setter for every field:
 * margins, background colour, line width, markers, tooltip, x and y axis, legend and a single
 * x-axis plot band. Every field is a boxed type (Integer, Long, Boolean or String), so each starts
 * as null, and null is the only way to tell a value that was never set from one that was. The
 * class has no logic of its own, with no defaults, validation or links between fields, so the
 * order of setter calls never changes the result.
 */
package zalmerio.middleware.bl.search.pojo;

public class UIVisualChartParams {
    /**
     * Declaring the four margins in one statement still gives four separate nullable Integers, so
     * a new instance has no margins until each setter is called.
     */
    private Integer marginTop, marginLeft, marginRight, marginBottom;
    private String backgroundColor;
    private Integer lineWidth;
    /**
     * These flags are Boolean, not boolean, so they have three states: true, false and null for
     * never set. Code such as if (getMarkerEnabled()) unboxes the value and throws
     * NullPointerException when the flag is null.
     */
    private Boolean allowItemClick, allowLegendTooltip, markerEnabled;
    private Integer markerRadius;
    private Boolean tooltipEnabled, tooltipShared, tooltipCrosshairs;
    /**
     * No constants or range checks exist for this number in the class, so any Integer, including a
     * negative one, is stored and returned unchanged.
     */
    private Integer tooltipFormatterType;
    /**
     * These strings are kept exactly as set, with no parsing or trimming, so an empty string and
     * null stay distinct.
     */
    private String tooltipFormatter, tooltipPositioner, tooltipBackgroundColor;
    private Integer tooltipBorderWidth;
    private Boolean tooltipShadow, tooltipUseHTML;
    /**
     * Accessors for the xAxis fields keep a lowercase x after get or set, as in getxAxisLineColor.
     * From that name java.beans.Introspector derives the property xAxisLineColor, which matches
     * the field. A name like getXAxisLineColor would yield XAxisLineColor instead, because its
     * first two letters are upper case.
     */
    private String xAxisLineColor;
    private Integer xAxisLineWidth;
    private Boolean xAxisLabelEnabled;
    private String xAxisLabelsFormatter;
    private Integer xAxisLabelRotation;
    private Integer xAxisLabelY;
    private Integer xAxisTickPixelInterval, xAxisTickLength, xAxisMinorTickLength;
    /**
     * One declaration mixes an x-axis flag with two y-axis flags, but they are independent fields.
     * calculateXAxisTickPositions has a normally capitalised accessor, unlike the xAxis fields
     * above.
     */
    private Boolean calculateXAxisTickPositions, yAxisLabelEnabled, yAxisAllowDecimals;
    private String yAxisGridLineColor;
    private Boolean legendEnabled;
    private Integer legendBorderWidth;
    private String legendVerticalAlign, legendAlign, legendBackgroundColor;
    /**
     * Legend positions are stored as given, sign included, and null means unset.
     */
    private Integer legendX, legendY;
    private Boolean limitLabelLength;
    private String xAxisPlotBandId;
    /**
     * The plot band bounds are Long rather than Integer, so they hold 64-bit values. Nothing here
     * relates from to to, and either one may be null while the other is set.
     */
    private Long xAxisPlotBandFrom, xAxisPlotBandTo;
    private String xAxisPlotBandColor;

    /**
     * Each getter returns its field directly, so on a fresh instance it returns null.
     */
    public Integer getMarginTop() {
        return marginTop;
    }

    /**
     * Each setter assigns its argument as is, without copying or checking it, and passing null
     * clears the value.
     */
    public void setMarginTop(Integer marginTop) {
        this.marginTop = marginTop;
    }

    public Integer getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(Integer marginLeft) {
        this.marginLeft = marginLeft;
    }

    public Integer getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(Integer marginRight) {
        this.marginRight = marginRight;
    }

    public Integer getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(Integer marginBottom) {
        this.marginBottom = marginBottom;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Integer getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(Integer lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Boolean getters use the get prefix rather than is, because java.beans.Introspector accepts
     * is only for primitive boolean. The get prefix is what lets the boxed flags be seen as
     * readable properties.
     */
    public Boolean getAllowItemClick() {
        return allowItemClick;
    }

    public void setAllowItemClick(Boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
    }

    public Boolean getAllowLegendTooltip() {
        return allowLegendTooltip;
    }

    public void setAllowLegendTooltip(Boolean allowLegendTooltip) {
        this.allowLegendTooltip = allowLegendTooltip;
    }

    public Boolean getMarkerEnabled() {
        return markerEnabled;
    }

    public void setMarkerEnabled(Boolean markerEnabled) {
        this.markerEnabled = markerEnabled;
    }

    public Integer getMarkerRadius() {
        return markerRadius;
    }

    public void setMarkerRadius(Integer markerRadius) {
        this.markerRadius = markerRadius;
    }

    public Boolean getTooltipEnabled() {
        return tooltipEnabled;
    }

    public void setTooltipEnabled(Boolean tooltipEnabled) {
        this.tooltipEnabled = tooltipEnabled;
    }

    public Boolean getTooltipShared() {
        return tooltipShared;
    }

    public void setTooltipShared(Boolean tooltipShared) {
        this.tooltipShared = tooltipShared;
    }

    public Boolean getTooltipCrosshairs() {
        return tooltipCrosshairs;
    }

    public void setTooltipCrosshairs(Boolean tooltipCrosshairs) {
        this.tooltipCrosshairs = tooltipCrosshairs;
    }

    public Integer getTooltipFormatterType() {
        return tooltipFormatterType;
    }

    public void setTooltipFormatterType(Integer tooltipFormatterType) {
        this.tooltipFormatterType = tooltipFormatterType;
    }

    public String getTooltipFormatter() {
        return tooltipFormatter;
    }

    public void setTooltipFormatter(String tooltipFormatter) {
        this.tooltipFormatter = tooltipFormatter;
    }

    public String getTooltipPositioner() {
        return tooltipPositioner;
    }

    public void setTooltipPositioner(String tooltipPositioner) {
        this.tooltipPositioner = tooltipPositioner;
    }

    public String getTooltipBackgroundColor() {
        return tooltipBackgroundColor;
    }

    public void setTooltipBackgroundColor(String tooltipBackgroundColor) {
        this.tooltipBackgroundColor = tooltipBackgroundColor;
    }

    public Integer getTooltipBorderWidth() {
        return tooltipBorderWidth;
    }

    public void setTooltipBorderWidth(Integer tooltipBorderWidth) {
        this.tooltipBorderWidth = tooltipBorderWidth;
    }

    public Boolean getTooltipShadow() {
        return tooltipShadow;
    }

    public void setTooltipShadow(Boolean tooltipShadow) {
        this.tooltipShadow = tooltipShadow;
    }

    public Boolean getTooltipUseHTML() {
        return tooltipUseHTML;
    }

    public void setTooltipUseHTML(Boolean tooltipUseHTML) {
        this.tooltipUseHTML = tooltipUseHTML;
    }

    public String getxAxisLineColor() {
        return xAxisLineColor;
    }

    public void setxAxisLineColor(String xAxisLineColor) {
        this.xAxisLineColor = xAxisLineColor;
    }

    public Integer getxAxisLineWidth() {
        return xAxisLineWidth;
    }

    public void setxAxisLineWidth(Integer xAxisLineWidth) {
        this.xAxisLineWidth = xAxisLineWidth;
    }

    public Boolean getxAxisLabelEnabled() {
        return xAxisLabelEnabled;
    }

    public void setxAxisLabelEnabled(Boolean xAxisLabelEnabled) {
        this.xAxisLabelEnabled = xAxisLabelEnabled;
    }

    public String getxAxisLabelsFormatter() {
        return xAxisLabelsFormatter;
    }

    public void setxAxisLabelsFormatter(String xAxisLabelsFormatter) {
        this.xAxisLabelsFormatter = xAxisLabelsFormatter;
    }

    public Integer getxAxisLabelRotation() {
        return xAxisLabelRotation;
    }

    public void setxAxisLabelRotation(Integer xAxisLabelRotation) {
        this.xAxisLabelRotation = xAxisLabelRotation;
    }

    public Integer getxAxisLabelY() {
        return xAxisLabelY;
    }

    public void setxAxisLabelY(Integer xAxisLabelY) {
        this.xAxisLabelY = xAxisLabelY;
    }

    public Integer getxAxisTickPixelInterval() {
        return xAxisTickPixelInterval;
    }

    public void setxAxisTickPixelInterval(Integer xAxisTickPixelInterval) {
        this.xAxisTickPixelInterval = xAxisTickPixelInterval;
    }

    public Integer getxAxisTickLength() {
        return xAxisTickLength;
    }

    public void setxAxisTickLength(Integer xAxisTickLength) {
        this.xAxisTickLength = xAxisTickLength;
    }

    public Integer getxAxisMinorTickLength() {
        return xAxisMinorTickLength;
    }

    public void setxAxisMinorTickLength(Integer xAxisMinorTickLength) {
        this.xAxisMinorTickLength = xAxisMinorTickLength;
    }

    public Boolean getCalculateXAxisTickPositions() {
        return calculateXAxisTickPositions;
    }

    public void setCalculateXAxisTickPositions(Boolean calculateXAxisTickPositions) {
        this.calculateXAxisTickPositions = calculateXAxisTickPositions;
    }

    public Boolean getyAxisLabelEnabled() {
        return yAxisLabelEnabled;
    }

    public void setyAxisLabelEnabled(Boolean yAxisLabelEnabled) {
        this.yAxisLabelEnabled = yAxisLabelEnabled;
    }

    public Boolean getyAxisAllowDecimals() {
        return yAxisAllowDecimals;
    }

    public void setyAxisAllowDecimals(Boolean yAxisAllowDecimals) {
        this.yAxisAllowDecimals = yAxisAllowDecimals;
    }

    public String getyAxisGridLineColor() {
        return yAxisGridLineColor;
    }

    public void setyAxisGridLineColor(String yAxisGridLineColor) {
        this.yAxisGridLineColor = yAxisGridLineColor;
    }

    public Boolean getLegendEnabled() {
        return legendEnabled;
    }

    public void setLegendEnabled(Boolean legendEnabled) {
        this.legendEnabled = legendEnabled;
    }

    public Integer getLegendBorderWidth() {
        return legendBorderWidth;
    }

    public void setLegendBorderWidth(Integer legendBorderWidth) {
        this.legendBorderWidth = legendBorderWidth;
    }

    public String getLegendVerticalAlign() {
        return legendVerticalAlign;
    }

    public void setLegendVerticalAlign(String legendVerticalAlign) {
        this.legendVerticalAlign = legendVerticalAlign;
    }

    public String getLegendAlign() {
        return legendAlign;
    }

    public void setLegendAlign(String legendAlign) {
        this.legendAlign = legendAlign;
    }

    public String getLegendBackgroundColor() {
        return legendBackgroundColor;
    }

    public void setLegendBackgroundColor(String legendBackgroundColor) {
        this.legendBackgroundColor = legendBackgroundColor;
    }

    public Integer getLegendX() {
        return legendX;
    }

    public void setLegendX(Integer legendX) {
        this.legendX = legendX;
    }

    public Integer getLegendY() {
        return legendY;
    }

    public void setLegendY(Integer legendY) {
        this.legendY = legendY;
    }

    public Boolean getLimitLabelLength() {
        return limitLabelLength;
    }

    public void setLimitLabelLength(Boolean limitLabelLength) {
        this.limitLabelLength = limitLabelLength;
    }

    public String getxAxisPlotBandId() {
        return xAxisPlotBandId;
    }

    public void setxAxisPlotBandId(String xAxisPlotBandId) {
        this.xAxisPlotBandId = xAxisPlotBandId;
    }

    /**
     * The bound is returned as a Long object, so unboxing it to long throws NullPointerException
     * when it was never set.
     */
    public Long getxAxisPlotBandFrom() {
        return xAxisPlotBandFrom;
    }

    public void setxAxisPlotBandFrom(Long xAxisPlotBandFrom) {
        this.xAxisPlotBandFrom = xAxisPlotBandFrom;
    }

    public Long getxAxisPlotBandTo() {
        return xAxisPlotBandTo;
    }

    public void setxAxisPlotBandTo(Long xAxisPlotBandTo) {
        this.xAxisPlotBandTo = xAxisPlotBandTo;
    }

    public String getxAxisPlotBandColor() {
        return xAxisPlotBandColor;
    }

    public void setxAxisPlotBandColor(String xAxisPlotBandColor) {
        this.xAxisPlotBandColor = xAxisPlotBandColor;
    }
}
