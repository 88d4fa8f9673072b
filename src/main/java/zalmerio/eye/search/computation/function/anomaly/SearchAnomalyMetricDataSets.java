/*
 * Collects anomaly metrics in a list created on the first addMetric call; setMetrics replaces that
 * list outright. clone gives the copy its own list holding the same SearchAnomalyMetric objects,
 * so adding a metric to one object does not change the other.
 */
package zalmerio.eye.search.computation.function.anomaly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchAnomalyMetricDataSets implements Serializable, Cloneable {

    private static final long serialVersionUID = -2038230287185565019L;

    protected List<SearchAnomalyMetric> metrics;

    public List<SearchAnomalyMetric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<SearchAnomalyMetric> metrics) {
        this.metrics = metrics;
    }

    public void addMetric(SearchAnomalyMetric metric) {
        if (metrics == null) {
            metrics = new ArrayList<>();
        }
        metrics.add(metric);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchAnomalyMetricDataSets result = (SearchAnomalyMetricDataSets) super.clone();
        // A null list stays null in the copy.
        if (metrics != null) {
            result.metrics = new ArrayList<>(metrics);
        }
        return result;
    }
}
