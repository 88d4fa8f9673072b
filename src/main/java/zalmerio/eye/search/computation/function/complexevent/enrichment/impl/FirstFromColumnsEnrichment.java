/*
 * Abstract routine-level enrichment that keeps one value per routine event: the first column value
 * found among the configured columns, wrapped with the event's time. At complex level it does no
 * column extraction of its own. It scans the nodes in order, takes the first non-empty value read
 * back from their routine enrichment maps, and falls back to getDefaultValue. init supplies the
 * column set.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.eye.search.computation.function.complexevent.EventKeyExtractor;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsUtil;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexRoutineEventEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.util.StringUtil;

public abstract class FirstFromColumnsEnrichment extends ComplexRoutineEventEnrichment {

    protected Set<String> logTypeToColumns = null;

    @Override
    public boolean canEnrichAndUpdateRoutineEvent() {
        return true;
    }

    @Override
    public boolean canEnrichAndUpdateComplexEvent() {
        return true;
    }


    /**
     * Unlike the all-columns variant, a disabled enrichment returns null here rather than an empty
     * map, and the wrapper uses getTime rather than getStartTime. The chosen value is the first in
     * the iteration order of the map returned for the columns.
     */
    @Override
    protected Map<String, Serializable> enrichRoutineEventMap(SearchDataModelComplexRoutineEvent routineEvent, boolean canEnrichAndUpdate) {
        Serializable result = null;
        if (isEnabled && CollectionUtils.isNotEmpty(logTypeToColumns)) {
            // Extract the column values
            Map<String, String> columnsToValues = EventKeyExtractor.getColumnsToValues(routineEvent, logTypeToColumns);

            // Use the first value as the enrichment
            if (MapUtils.isNotEmpty(columnsToValues)) {
                result = new EnrichmentValueTimeWrapper<String>(
                        ComplexEventEnrichmentsUtil.getInternalizedObjFromCache(columnsToValues.values().iterator().next())
                        , routineEvent.getTime());
            }
        }
        if (result == null) {
            return null;
        }
        if (canEnrichAndUpdate) {
            addToEnrichmentFromRoutine(routineEvent, result);
            return null;

        }
        return Collections.singletonMap(getEnrichmentKey(), result);
    }

    @Override
    public void init(Object info) {
        if (info instanceof Set) {
            this.logTypeToColumns = (Set<String>) info;
        }
    }


    /**
     * Returns the scanned value as a singleton map under getEnrichmentKey only when it cannot
     * update in place; otherwise it writes the value and returns null.
     */
    @Override
    protected Map<String, Serializable> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent, boolean canEnrichAndUpdate) {
        Serializable value = enrichFromScratch(complexEvent);
        if (value == null) {
            return null;
        }
        if (canEnrichAndUpdate) {
            addToEnrichmentMapFromComplexEvent(complexEvent, value);
            return null;
        }
        return Collections.singletonMap(getEnrichmentKey(), value);
    }

    /**
     * Example: if the nodes hold no value, then an empty string, then x, the result is the third
     * node's wrapper. A node that is not a SearchDataModelComplexRoutineEvent throws
     * ClassCastException at the cast.
     */
    public EnrichmentAbstractValueWrapper<String> enrichFromScratch(SearchDataModelComplexEvent complexEvent) {
        if (!isEnabled) {
            return null;
        }
        List<SearchDataModelNodeEvent> nodes = complexEvent.getNodesWithoutLoading();
        for (SearchDataModelNodeEvent node : nodes) {
            SearchDataModelComplexRoutineEvent complexRoutineEvent = (SearchDataModelComplexRoutineEvent) node;
            EnrichmentAbstractValueWrapper<String> result = (EnrichmentAbstractValueWrapper<String>) getFromRoutineEnrichmentMap(complexRoutineEvent, getEnrichmentKey());
            if (result != null && StringUtil.isNotEmpty(result.getValue())) {
                return result;
            }
        }
        return getDefaultValue();
    }

    /**
     * Hook for a fallback when no node has a non-empty value; returning null leaves the complex
     * event without this key.
     */
    protected EnrichmentAbstractValueWrapper<String> getDefaultValue() {
        return null;
    }
}
