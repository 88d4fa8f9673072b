/*
 * Concrete all-columns enrichment whose key is a name set at runtime. getEmptyMap returns null, so
 * a disabled instance returns null and complex-level merging gets no default value.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.io.Serializable;
import java.util.Map;

public class GenericAllFromColumnEnrichment extends AllFromColumnEnrichment implements NamedEnrichment {
    private String name;

    protected Map<String, Serializable> OTHERS_MAP = null;

    @Override
    public String getEnrichmentKey() {
        return getEnrichmentName();
    }


    @Override
    public Map<String, Serializable> getEmptyMap() {
        return null;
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
