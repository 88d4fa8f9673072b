/*
 * Bundles the inputs for rendering one chart: a view type, a chart query and model, window size,
 * zoom settings, selection and set-extremes function strings, and several display flags. Every
 * numeric and flag field uses a wrapper type, so each can be null to mean not supplied, which is
 * distinct from 0 or false. Unboxing an unset one into int or boolean throws NullPointerException.
 */
package zalmerio.middleware.bl.search.pojo;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;

public class UIModelChartParams {
    private String chartViewType;
    private ZalmeRioChartQuery query;
    private ZalmeRioChartModel chartModel;
    private Integer windowWidth;
    private Integer windowHeight;
    private String zoomType;
    /**
     * These are held as plain strings; this class neither checks nor runs their content.
     */
    private String selectionFunction;
    private String setExtremesFunction;
    private Boolean isZoomChart;
    private Boolean isParenthart;
    private Boolean adjustTimestampsToGMT;
    private Boolean xAxisOpposite;
    private Boolean displayMapList;
    private Boolean isLive;

    public String getChartViewType() {
        return chartViewType;
    }

    public void setChartViewType(String chartViewType) {
        this.chartViewType = chartViewType;
    }

    public ZalmeRioChartQuery getQuery() {
        return query;
    }

    public void setQuery(ZalmeRioChartQuery query) {
        this.query = query;
    }

    public ZalmeRioChartModel getChartModel() {
        return chartModel;
    }

    public void setChartModel(ZalmeRioChartModel chartModel) {
        this.chartModel = chartModel;
    }

    public Integer getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(Integer windowWidth) {
        this.windowWidth = windowWidth;
    }

    public Integer getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(Integer windowHeight) {
        this.windowHeight = windowHeight;
    }

    public String getZoomType() {
        return zoomType;
    }

    public void setZoomType(String zoomType) {
        this.zoomType = zoomType;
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

    /**
     * Because the type is Boolean rather than boolean, JavaBeans expects a "get" prefix. The
     * property name comes from the accessor, so it is zoomChart here, not isZoomChart.
     */
    public Boolean getZoomChart() {
        return isZoomChart;
    }

    public void setZoomChart(Boolean zoomChart) {
        isZoomChart = zoomChart;
    }

    /**
     * The bean property name is parenthart, taken from this accessor rather than from the field.
     */
    public Boolean getParenthart() {
        return isParenthart;
    }

    public void setParenthart(Boolean parenthart) {
        isParenthart = parenthart;
    }

    public Boolean getAdjustTimestampsToGMT() {
        return adjustTimestampsToGMT;
    }

    public void setAdjustTimestampsToGMT(Boolean adjustTimestampsToGMT) {
        this.adjustTimestampsToGMT = adjustTimestampsToGMT;
    }

    /**
     * The lowercase x after "get" makes the bean property xAxisOpposite. Under JavaBeans
     * capitalization rules, getXAxisOpposite would instead yield XAxisOpposite.
     */
    public Boolean getxAxisOpposite() {
        return xAxisOpposite;
    }

    public void setxAxisOpposite(Boolean xAxisOpposite) {
        this.xAxisOpposite = xAxisOpposite;
    }

    public Boolean getDisplayMapList() {
        return displayMapList;
    }

    public void setDisplayMapList(Boolean displayMapList) {
        this.displayMapList = displayMapList;
    }

    /**
     * Exposed as the property live, not isLive.
     */
    public Boolean getLive() {
        return isLive;
    }

    public void setLive(Boolean live) {
        isLive = live;
    }
}
