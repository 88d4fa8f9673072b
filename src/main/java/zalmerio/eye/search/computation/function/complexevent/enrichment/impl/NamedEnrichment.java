/*
 * Declares a readable and writable enrichment name for implementing enrichments.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

public interface NamedEnrichment {
    public String getEnrichmentName();
    public void setEnrichmentName(String enrichmentName);
}
