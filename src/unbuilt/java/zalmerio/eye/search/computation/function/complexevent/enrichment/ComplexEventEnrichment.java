/*
 * Base type for enrichments that compute one named value from a complex event; subclasses supply
 * the key and override the hooks they need.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentConfig;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public abstract class ComplexEventEnrichment {
    protected EnrichmentConfig config;
    /**
     * Computed during construction by calling the abstract getEnrichmentKey, so a subclass's key
     * must not depend on its own instance fields, which are not yet assigned at that point.
     */
    protected boolean isEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.enrichments." + getEnrichmentKey() + ".enabled", true);

    public abstract String getEnrichmentKey();

    public void init(Object info) {
    }

    public Object enrichFromScratch(SearchDataModelComplexEvent complexEvent){
        return "enrichFromScratch was not implemented for key" + getEnrichmentKey();
    };

    /**
     * Returns null for a null result because Map.of rejects null values; otherwise returns an
     * immutable one-entry map under the enrichment key.
     */
    public Map<String, Object> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent) {
        Object value = enrichFromScratch(complexEvent);
        if (value == null) {
            return null;
        }
        return Map.of(getEnrichmentKey(), value);
    }

    public Object lazyEnrichFromScratch(SearchDataModelComplexEvent complexEvent, String extKey) {
        return null;
    };

    public EnrichmentConfig getConfig() {
        return config;
    }

    public void setConfig(EnrichmentConfig config) {
        this.config = config;
    }
}
