/*
 * Contract for enrichment executors: init reports success, and getEnrichment answers a request.
 */
package zalmerio.eye.data.enrichment;

public interface EventEnrichmentExecutorInterface {
    public EventEnrichmentResponse getEnrichment(EventEnrichmentRequest request);
    public boolean init();
}
