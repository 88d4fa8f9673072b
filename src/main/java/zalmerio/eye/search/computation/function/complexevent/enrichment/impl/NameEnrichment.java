/*
 * Supplies the key "name" to the inherited FirstFromColumnsEnrichment behaviour and publishes the
 * prefixed meta query that addresses its result, built the same way as the other enrichments'
 * queries.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class NameEnrichment extends FirstFromColumnsEnrichment {

    public static final String KEY = "name";

    public static final SearchDataMetaQuery NAME_ENRICHMENT_META_QUERY =
        new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + KEY);

    @Override
    public String getEnrichmentKey() {
        return KEY;
    }

}
