/*
 * Result of AnomalyHandler.detect; the base handler sets its data sets to a new holder before
 * returning it.
 */
package zalmerio.eye.search.computation.function.anomaly;

public class AnomalyHandlerResponse {
    protected SearchAnomalyMetricDataSets dataSets;

    public SearchAnomalyMetricDataSets getDataSets() {
        return dataSets;
    }

    public void setDataSets(SearchAnomalyMetricDataSets dataSets) {
        this.dataSets = dataSets;
    }
}
