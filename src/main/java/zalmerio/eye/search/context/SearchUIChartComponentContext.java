/*
 * Chart component state: the constructor turns on the inherited newRunReset and resetUpdateView
 * flags, and the class keeps the chart's last update time and redraw and forced view-option reload
 * flags for callers to set and read.
 */
package zalmerio.eye.search.context;

public class SearchUIChartComponentContext extends SearchComponentContext {
    public SearchUIChartComponentContext() {
        super();
        newRunReset = true;
        resetUpdateView = true;
    }

    /**
     * -1 marks a chart that has not been updated yet.
     */
    long chartLastUpdateTime = -1;
    boolean needToRedrawChart = false;
    boolean needToForceLoadViewOption = false;

    public long getChartLastUpdateTime() {
        return chartLastUpdateTime;
    }

    public void setChartLastUpdateTime(long chartLastUpdateTime) {
        this.chartLastUpdateTime = chartLastUpdateTime;
    }

    public boolean isNeedToRedrawChart() {
        return needToRedrawChart;
    }

    public void setNeedToRedrawChart(boolean needToRedrawChart) {
        this.needToRedrawChart = needToRedrawChart;
    }

    public boolean isNeedToForceLoadViewOption() {
        return needToForceLoadViewOption;
    }

    public void setNeedToForceLoadViewOption(boolean needToForceLoadViewOption) {
        this.needToForceLoadViewOption = needToForceLoadViewOption;
    }
}
