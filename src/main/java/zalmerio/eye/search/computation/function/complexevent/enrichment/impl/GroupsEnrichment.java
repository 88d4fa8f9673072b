/*
 * All-columns enrichment stored under the fixed key groups. It falls back to the shared
 * OTHERS_SET, both as the whole result while disabled and as the default value when merging nodes.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class GroupsEnrichment extends AllFromColumnEnrichment {

    public static final String KEY = "groups";

    public static final Map<String, Serializable> OTHERS_MAP = Collections.singletonMap(KEY, OTHERS_SET);

    /**
     * Meta query path built from the complex event prefixes followed by the key.
     */
    public static final SearchDataMetaQuery GROUPS_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR +
            SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + KEY);

    @Override
    public Map<String, Serializable> getEmptyMap() {
        return OTHERS_MAP;
    }

    @Override
    public String getEnrichmentKey() {
        return KEY;
    }
}
