/*
 * Runs anomaly detection through a chain of detect overloads: the public one creates a response,
 * the next attaches a new data-set holder to it, and the innermost does nothing here and can be
 * overridden to fill that holder.
 */
package zalmerio.eye.search.computation.function.anomaly;

public class AnomalyHandler {

    public AnomalyHandler() {

    }

    public AnomalyHandlerResponse detect(AnomalyHandlerRequest request) throws Exception {

        AnomalyHandlerResponse response = new AnomalyHandlerResponse();
        detect(response, request);
        return response;
    }

    protected void detect(AnomalyHandlerResponse response, AnomalyHandlerRequest request) throws Exception {
        SearchAnomalyMetricDataSets results = new SearchAnomalyMetricDataSets();
        detect(results, request);
        response.setDataSets(results);
    }

    protected void detect(SearchAnomalyMetricDataSets results, AnomalyHandlerRequest request) throws Exception {

    }
}
