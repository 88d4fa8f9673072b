package zalmerio.middleware.bl.search.pojo;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.enums.AnalyticsAction;

/**
 * Details of one analytic: the actions that can be applied to it and its chart. Both stay null
 * when the search has no such analytic.
 */
public class SearchAnalyticTable {

    private String id;
    private List<AnalyticsAction> actions;
    private Chart chart;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<AnalyticsAction> getActions() {
        return actions;
    }

    public void setActions(List<AnalyticsAction> actions) {
        this.actions = actions;
    }

    public Chart getChart() {
        return chart;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }
}
