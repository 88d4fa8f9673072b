/*
 * Base for enrichments that reduce an event to one string taken from configured columns. A routine
 * event yields a value from its configured columns, while a complex event reuses what its
 * routine-event nodes already stored under the enrichment key. When no node has a value, the
 * complex event falls back to the subclass's empty value.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.eye.search.computation.function.complexevent.EventKeyExtractor;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexRoutineEventEnrichment;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.util.StringUtil;

public abstract class FirstFromColumnsEnrichment extends ComplexRoutineEventEnrichment {

    protected Set<String> logTypeToColumns = null;

    @Override
    public String enrichRoutineEvent(SearchDataModelComplexRoutineEvent complexEvent) {
        if (!isEnabled) {
            return null;
        }
        if (CollectionUtils.isNotEmpty(logTypeToColumns)) {
            Map<String, String> columnsToValues = EventKeyExtractor.getColumnsToValues(complexEvent, logTypeToColumns);
            if (MapUtils.isNotEmpty(columnsToValues)) {
                // With several matching columns, the value returned is whichever one the
                // extractor's map yields first in iteration.
                return columnsToValues.values().iterator().next();
            }
        }
        return null;
    }

    public void init(Object info) {
        // Only a Set is accepted; any other argument leaves the columns as they were, and while
        // they are null or empty enrichRoutineEvent returns null.
        if (info instanceof Set) {
            logTypeToColumns = (Set<String>) info;
        }
    }

    @Override
    public String enrichFromScratch(SearchDataModelComplexEvent complexEvent) {
        if (!isEnabled) {
            return null;
        }
        List<SearchDataModelNodeEvent> nodes = complexEvent.getNodesWithoutLoading();
        for (SearchDataModelNodeEvent node : nodes) {
            // Every node must be a complex routine event that stores a String or null under the
            // key, or the casts throw.
            SearchDataModelComplexRoutineEvent complexRoutineEvent = (SearchDataModelComplexRoutineEvent) node;
            // the first non-empty value found among the nodes wins
            String result = (String) complexRoutineEvent.getMetaInfo().getExtraMeta().get(getEnrichmentKey());
            if (StringUtil.isNotEmpty(result)) {
                return result;
            }
        }
        return getEmptyValue();
    }

    protected abstract String getEmptyValue();
}
