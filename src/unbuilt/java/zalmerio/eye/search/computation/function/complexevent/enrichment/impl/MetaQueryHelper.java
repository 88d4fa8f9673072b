/*
 * Static helpers shared by the enrichments: one reads a routine event's value through a meta
 * query, and the other gathers the distinct non-empty String values that a complex event's nodes
 * stored under a key.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.util.StringUtil;

public class MetaQueryHelper {

    public static Object getDataForRoutineEvent(SearchDataModelComplexRoutineEvent routineEvent, SearchDataMetaQuery metaQuery) {
        Object dataBySimpleMeta = routineEvent.getDataBySimpleMeta(metaQuery);
        return dataBySimpleMeta;
    }

    public static Set<String> aggregateValuesFromNodesToSet(SearchDataModelComplexEvent complexEvent, String enrichmentKey) {
        Set<String> objects = new HashSet<>();
        List<SearchDataModelNodeEvent> nodes = complexEvent.getNodesWithoutLoading();
        for (SearchDataModelNodeEvent node : nodes) {
            SearchDataModelComplexRoutineEvent complexRoutineEvent = (SearchDataModelComplexRoutineEvent) node;
            // Each node must be a complex routine event whose value for the key is a String or
            // null, or a cast throws; empty strings are dropped.
            String result = (String) complexRoutineEvent.getMetaInfo().getExtraMeta().get(enrichmentKey);
            if (StringUtil.isNotEmpty(result)) {
                objects.add(result);
            }
        }
        return objects;
    }

}
