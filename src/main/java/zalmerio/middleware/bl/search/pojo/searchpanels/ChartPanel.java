/*
 * Bundles a Chart with its option groups, chart types, icon info and a flag that allows the chart
 * to be shown. It does not extend SearchPanel, so it has no showLoadMore flag, and it has no
 * constructor, so its references start null.
 */
package zalmerio.middleware.bl.search.pojo.searchpanels;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.Chart;
import zalmerio.middleware.bl.search.pojo.ChartIconInfo;
import zalmerio.middleware.bl.search.pojo.ChartPanelOptionsWrapper;
import zalmerio.middleware.bl.search.pojo.ChartTypes;

public class ChartPanel {
    private Chart chart;
    private List<ChartPanelOptionsWrapper> optionGroups;
    /**
     * Defaults to false, so a panel built without calling setAllowDisplayChart(true) does not
     * allow the chart.
     */
    private boolean allowDisplayChart;
    private ChartTypes chartTypes;
    private ChartIconInfo iconInfo;

    public Chart getChart() {
        return chart;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public List<ChartPanelOptionsWrapper> getOptionGroups() {
        return optionGroups;
    }

    public void setOptionGroups(List<ChartPanelOptionsWrapper> optionGroups) {
        this.optionGroups = optionGroups;
    }

    public boolean isAllowDisplayChart() {
        return allowDisplayChart;
    }

    public void setAllowDisplayChart(boolean allowDisplayChart) {
        this.allowDisplayChart = allowDisplayChart;
    }

    public ChartTypes getChartTypes() {
        return chartTypes;
    }

    public void setChartTypes(ChartTypes chartTypes) {
        this.chartTypes = chartTypes;
    }

    public ChartIconInfo getIconInfo() {
        return iconInfo;
    }

    public void setIconInfo(ChartIconInfo iconInfo) {
        this.iconInfo = iconInfo;
    }
}
