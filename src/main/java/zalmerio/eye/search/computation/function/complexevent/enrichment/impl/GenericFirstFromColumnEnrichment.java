/*
 * Concrete first-column enrichment whose key is the name given through setEnrichmentName, null
 * until then.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

public class GenericFirstFromColumnEnrichment extends FirstFromColumnsEnrichment implements NamedEnrichment {
    protected String name;

    @Override
    public String getEnrichmentKey() {
        return getEnrichmentName();
    }

    @Override
    public String getEnrichmentName() {
        return name;
    }

    @Override
    public void setEnrichmentName(String name) {
        this.name = name;
    }
}
