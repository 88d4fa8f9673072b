/*
 * Abstract routine-level enrichment that wraps every value found in a configured set of columns
 * with the routine event's start time. At complex level it merges the nodes' values under the
 * lowercased enrichment key. init supplies the column set, and subclasses supply getEmptyMap. That
 * map is returned while disabled, and its first value serves as the merge default. Both update
 * flags return true, so results are normally written into the event rather than returned as a map.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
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
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A class that enriches a complex event with a specific key and uses multiple key paths
 * to compute the enrichment collection
 */
public abstract class AllFromColumnEnrichment extends ComplexRoutineEventEnrichment {

    public static final String OTHERS = "others";

    /**
     * A single shared static set holding one wrapper for OTHERS, built without a time;
     * GroupsEnrichment uses it as its empty and default value.
     */
    public static final HashSet<EnrichmentAbstractValueWrapper<String>> OTHERS_SET =
            ZalmerioUtil.newHashSet(new EnrichmentValueTimeWrapper<String>(OTHERS));

    /**
     * Column set given to init; while it is null or empty, routine enrichment produces no value.
     */
    protected Set<String> logTypeToColumnsGroup = null;

    @Override
    public boolean canEnrichAndUpdateRoutineEvent() {
        return true;
    }

    @Override
    public boolean canEnrichAndUpdateComplexEvent() {
        return true;
    }


    /**
     * Example: columns yielding a and b give a collection of two wrappers, while only a gives that
     * wrapper alone, which is why post-processing accepts both shapes. In the update case the
     * value is written through addToEnrichmentFromRoutine and null is returned. Otherwise it is
     * returned under getEnrichmentKey, not the lowercased key used at complex level.
     */
    @Override
    public Map<String, Serializable> enrichRoutineEventMap(SearchDataModelComplexRoutineEvent routineEvent, boolean canEnrichAndUpdate) {
        if (!isEnabled) {
            return getEmptyMap();
        }

        Serializable result = null;
        if (CollectionUtils.isNotEmpty(logTypeToColumnsGroup)) {
            // Extract the column values
            Map<String, String> columnsToValues = EventKeyExtractor.getColumnsToValues(routineEvent, logTypeToColumnsGroup);

            // Create the set of enrichment
            if (MapUtils.isNotEmpty(columnsToValues)) {

                // Lazily created collection
                Collection<EnrichmentAbstractValueWrapper<String>> wrappers = null;
                for (String colValue : columnsToValues.values()) {
                    EnrichmentAbstractValueWrapper<String> wrapper = new EnrichmentValueTimeWrapper<>(ComplexEventEnrichmentsUtil.getInternalizedObjFromCache(colValue)
                            , routineEvent.getStartTime());
                    if (wrappers == null) {
                        wrappers = ComplexEventEnrichmentsUtil.getSerializableRoutineCollection();
                    }
                    wrappers.add(wrapper);


                }
                if (wrappers != null) {
                    if (wrappers.size() == 1) {
                        result = (Serializable) wrappers.iterator().next();
                    } else {
                        result = (Serializable) wrappers;
                    }
                }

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

    /**
     * May return null; whatever it returns is handed back as is while the enrichment is disabled.
     */
    protected abstract Map<String, Serializable> getEmptyMap();

    /**
     * Only a Set replaces the columns; any other argument keeps the previous value, and the
     * unchecked cast does not check element types.
     */
    @Override
    public void init(Object info) {
        if (info instanceof Set) {
            this.logTypeToColumnsGroup = (Set<String>) info;
        }
    }

    /**
     * When disabled, the empty map is returned. Otherwise the nodes' wrappers are merged with the
     * empty map's first value as default (OTHERS_SET for groups, null for generic names). Null is
     * returned both after writing in place and when nothing was merged.
     */
    @Override
    protected Map<String, Serializable> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent, boolean canEnrichAndUpdate) {
        if (!isEnabled) {
            return getEmptyMap();
        }
        Serializable defaultValue = MapUtils.isNotEmpty(getEmptyMap()) ? getEmptyMap().values().iterator().next() : null;
        Serializable value = ComplexEventEnrichmentsUtil.getMergedWrappers(complexEvent, getLowerCaseEnrichmentKey(),
                defaultValue);
        if (value != null) {
            if (!canEnrichAndUpdate) {
                return Collections.singletonMap(getLowerCaseEnrichmentKey(), value);
            }
            addToEnrichmentMapFromComplexEvent(complexEvent, value);
        }
        return null;
    }


}
