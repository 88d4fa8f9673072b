/*
 * Types a complex event by the first value found in its configured columns, or "noType" when no
 * node holds one.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class TypeEnrichment extends FirstFromColumnsEnrichment {
    public static final String NO_TYPE = "noType";
    public static final String KEY = "type";
    /**
     * The query name is formed from the two CEP prefixes followed by "type".
     */
    public static final SearchDataMetaQuery TYPE_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + TypeEnrichment.KEY);

    public String getEnrichmentKey() {
        return KEY;
    }

    @Override
    protected String getEmptyValue() {
        return NO_TYPE;
    }
}
