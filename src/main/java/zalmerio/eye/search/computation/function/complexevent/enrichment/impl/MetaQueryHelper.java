/*
 * Reads values for complex-event enrichment. One static method fetches a single meta value from a
 * routine event; the other gathers an extra-meta value from every node of a complex event into one
 * value or a collection. The class holds no state.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsUtil;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;

public class MetaQueryHelper {
    /**
     * Strings go through the shared internalized-object cache, other Serializable values are
     * returned unchanged, and anything else, including null, gives null.
     */
    public static Serializable getDataForRoutineEvent(SearchDataModelComplexRoutineEvent routineEvent, SearchDataMetaQuery metaQuery) {
        Object dataBySimpleMeta = routineEvent.getDataBySimpleMeta(metaQuery);
        if (dataBySimpleMeta instanceof String) {
            return ComplexEventEnrichmentsUtil.getInternalizedObjFromCache((String) dataBySimpleMeta);
        } else if (dataBySimpleMeta instanceof Serializable) {
            return (Serializable) dataBySimpleMeta;
        }
        return null;
    }

    public static Serializable aggregateValuesFromNodesToSet(SearchDataModelComplexEvent complexEvent, String enrichmentKey) {
        Collection<Serializable> objects = null;
        List<SearchDataModelNodeEvent> nodes = complexEvent.getNodesWithoutLoading();
        for (SearchDataModelNodeEvent node : nodes) {
            // Every node is cast to a routine event, so a node of another type throws
            // ClassCastException.
            SearchDataModelComplexRoutineEvent complexRoutineEvent = (SearchDataModelComplexRoutineEvent) node;
            Serializable enrichmentForRoutine = complexRoutineEvent.getMetaInfo().getExtraMetaByKey(enrichmentKey);
            if (enrichmentForRoutine != null) {
                if (objects == null) {
                    objects = ComplexEventEnrichmentsUtil.getSerializableComplexEventCollection();
                }
                ComplexEventEnrichmentsUtil.updateCollectionWithSerializable(objects, enrichmentForRoutine);
            }
        }
        // A single element is unwrapped, null is returned when no node carried the key, and
        // otherwise the whole collection is returned.
        if (objects != null && objects.size() == 1) {
            return objects.iterator().next();
        }
        return (Serializable) objects;
    }
}
