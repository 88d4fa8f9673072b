/*
 * Complex-level enrichment stored under cepId that gathers the parts of each node's cep key into
 * time-stamped wrappers. The static getMergedWrappers does the collecting and can be called
 * without an instance. enrichFromScratchMap either returns its result as a map or writes it into
 * the event.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventKey;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsUtil;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;

public class IdsComplexEventEnrichment extends ComplexEventEnrichment {
    public static final String KEY = "cepId";
    public static final SearchDataMetaQuery IDS_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(
            SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR +
                    SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + KEY);


    @Override
    public String getEnrichmentKey() {
        return KEY;
    }

    /**
     * While disabled, a new mutable empty map is returned; a null merged value yields null in both
     * modes.
     */
    @Override
    protected Map<String, Serializable> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent, boolean canEnrichAndUpdate) {
        if (!isEnabled) {
            return new HashMap<>();
        }
        Serializable value = getMergedWrappers(complexEvent);
        if (value != null) {
            if (!canEnrichAndUpdate) {
                return Collections.singletonMap(getEnrichmentKey(), value);
            }
            addToEnrichmentMapFromComplexEvent(complexEvent, value);
        }
        return null;
    }

    /**
     * Example: node keys splitting into a,b and b,c produce four wrappers, each carrying its own
     * node's time. All four pass through updateWithOneWrapper into the same String-keyed map.
     */
    public static Serializable getMergedWrappers(SearchDataModelComplexEvent complexEvent) {

        List<SearchDataModelNodeEvent> nodes = complexEvent.getNodesWithoutLoading();


        // Create Id collection for enrichment

        Map<String, EnrichmentAbstractValueWrapper<String>> valueToWrapper = new HashMap<>();

        for (SearchDataModelNodeEvent node : nodes) {
            // Get all cep keys for this event and use it for enriched ids
            SearchDataModelComplexRoutineEvent complexRoutineEvent = (SearchDataModelComplexRoutineEvent) node;
            // Each node must be a SearchDataModelComplexRoutineEvent with meta info, since the
            // cast and getMetaInfo are applied without checks.
            String cepKey = complexRoutineEvent.getMetaInfo().getCepKey();
            String[] partsFromKey = ComplexEventKey.getPartsFromKey(cepKey);
            for (String keyPart : partsFromKey) {

                EnrichmentValueTimeWrapper<?> wrapper = new EnrichmentValueTimeWrapper<>(
                        keyPart, node.getTime());
                ComplexEventEnrichmentsUtil.updateWithOneWrapper(wrapper, valueToWrapper);

            }
        }

        Collection<EnrichmentAbstractValueWrapper<String>> wrappers = valueToWrapper == null ? null : valueToWrapper.values();

        // The map's values become the result; useSetForComplexEventCollection decides which kind
        // of collection getSerializableCollection builds.
        return (Serializable) ComplexEventEnrichmentsUtil.getSerializableCollection(ComplexEventEnrichmentsUtil.useSetForComplexEventCollection, wrappers);

    }
}
