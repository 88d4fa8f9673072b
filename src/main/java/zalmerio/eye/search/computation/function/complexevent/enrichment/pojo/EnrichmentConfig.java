/*
 * Mutable settings bean for enrichment: a map from each display name to its list of aliases, and a
 * list of keys. Both stay null until their setters are called.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.pojo;

import java.util.List;
import java.util.Map;

public class EnrichmentConfig {

    private Map<String, List<String>> displayNameToAliases;
    private List<String> lazyKeys;

    public Map<String, List<String>> getDisplayNameToAliases() {
        return displayNameToAliases;
    }

    public void setDisplayNameToAliases(Map<String, List<String>> displayNameToAliases) {
        this.displayNameToAliases = displayNameToAliases;
    }

    public List<String> getLazyKeys() {
        return lazyKeys;
    }

    public void setLazyKeys(List<String> lazyKeys) {
        this.lazyKeys = lazyKeys;
    }
}
