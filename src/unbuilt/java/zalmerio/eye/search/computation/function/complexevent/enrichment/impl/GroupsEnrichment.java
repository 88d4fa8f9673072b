/*
 * Tags events with group names drawn from configured columns. A routine event gets all values
 * found in those columns. A complex event gets the union of the groups its routine-event nodes
 * stored under "groups", or the singleton "others" collection when none did. Unlike the other
 * enrichments, a disabled instance returns "others" rather than null.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.eye.search.computation.function.complexevent.EventKeyExtractor;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexRoutineEventEnrichment;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.util.ZalmerioUtil;

public class GroupsEnrichment extends ComplexRoutineEventEnrichment {

    public static final String OTHERS = "others";
    /**
     * Shared fallback returned whenever a complex event has no groups or the enrichment is
     * disabled; callers get this same instance each time.
     */
    public static final Collection<String> OTHERS_SET = ZalmerioUtil.newHashSet(new String[]{OTHERS});
    public static final String KEY = "groups";
    public static final SearchDataMetaQuery GROUPS_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + GroupsEnrichment.KEY);

    protected Set<String> logTypeToColumnsGroup = null;

    @Override
    public Collection<String> enrichRoutineEvent(SearchDataModelComplexRoutineEvent complexEvent) {
        if (!isEnabled) {
            return OTHERS_SET;
        }
        if (CollectionUtils.isNotEmpty(logTypeToColumnsGroup)) {
            Map<String, String> columnsToValues = EventKeyExtractor.getColumnsToValues(complexEvent, logTypeToColumnsGroup);
            if (MapUtils.isNotEmpty(columnsToValues)) {
                // Returns the map's values view, so two columns holding the same group give that
                // group twice.
                return columnsToValues.values();
            }
        }
        // When enabled but without columns or matches, the result is null, not the "others"
        // fallback.
        return null;
    }

    public String getEnrichmentKey() {
        return KEY;
    }

    public void init(Object info) {
        if (info instanceof Set) {
            logTypeToColumnsGroup = (Set<String>) info;
        }
    }

    @Override
    public Collection<String> enrichFromScratch(SearchDataModelComplexEvent complexEvent) {
        if (!isEnabled) {
            return OTHERS_SET;
        }
        Collection<String> objects = null;
        List<SearchDataModelNodeEvent> nodes = complexEvent.getNodesWithoutLoading();
        for (SearchDataModelNodeEvent node : nodes) {
            // each node's enrichment value is expected to be a collection of groups
            SearchDataModelComplexRoutineEvent complexRoutineEvent = (SearchDataModelComplexRoutineEvent) node;
            Collection<String> results = (Collection<String>) complexRoutineEvent.getMetaInfo().getExtraMeta().get(getEnrichmentKey());
            if (CollectionUtils.isNotEmpty(results)) {
                if (objects == null) {
                    // The set is created lazily on the first non-empty node, and duplicates
                    // collapse, so nodes holding [a, b], [b] and nothing give {a, b}.
                    objects = new HashSet<>();
                }
                objects.addAll(results);
            }
        }
        // Covers both no nodes and nodes without groups: in either case objects is still null here
        // and "others" is returned.
        if (CollectionUtils.isEmpty(objects)) {
            return OTHERS_SET;
        }
        return objects;
    }
}
