/*
 * Extends transaction statistics with enrichment values grouped under string keys, each key
 * holding a HashSet so duplicate values collapse. The map is created lazily on first add or merge,
 * so it stays null until something is stored. Merging two statistics first merges the parent
 * counters and then unions their enrichment sets key by key.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMetaStatistics;

public class SearchDataModelComplexEventMetaStatistics extends SearchDataModelTransactionsMetaStatistics {


    private static final long serialVersionUID = -2361256347241825350L;

    protected Map<String, Collection<Serializable>> enrichmentsMap = null;

    public Map<String, Collection<Serializable>> getEnrichmentsMap() {
        return enrichmentsMap;
    }

    public void setEnrichmentsMap(Map<String, Collection<Serializable>> enrichmentsMap) {
        this.enrichmentsMap = enrichmentsMap;
    }

    /**
     * A repeated value for the same key is stored once, because each collection is a HashSet.
     */
    public void addEnrichment(String key, Serializable value) {
        if (enrichmentsMap == null) {
            createEnrichmentsMap();
        }
        Collection<Serializable> collection = getAndCreateCollection(key);

        collection.add(value);

    }

    protected void createEnrichmentsMap() {
        enrichmentsMap = new HashMap<String, Collection<Serializable>>();
    }

    /**
     * Requires enrichmentsMap to be non-null; callers create it first.
     */
    protected Collection<Serializable> getAndCreateCollection(String key) {
        Collection<Serializable> collection = enrichmentsMap.get(key);
        if (collection == null) {
            collection = new HashSet<Serializable>();
            enrichmentsMap.put(key, collection);
        }
        return collection;
    }


    @Override
    public void merge(SearchDataModelTransactionsMetaStatistics statistics) {
        // Parent statistics are merged first; enrichments are merged only when the other object is
        // also the complex-event type.
        super.merge(statistics);
        if (statistics instanceof SearchDataModelComplexEventMetaStatistics) {
            SearchDataModelComplexEventMetaStatistics other = (SearchDataModelComplexEventMetaStatistics) statistics;
            if (other.enrichmentsMap != null && !other.enrichmentsMap.isEmpty()) {
                if (this.enrichmentsMap == null) {
                    createEnrichmentsMap();
                }

                Set<Map.Entry<String, Collection<Serializable>>> entrySet = other.enrichmentsMap.entrySet();
                for (Map.Entry<String, Collection<Serializable>> entry : entrySet) {

                    String key = entry.getKey();

                    // For a key that is new here, the other's collection object is stored as it
                    // is. For a key that already exists, its values are added into the existing
                    // set.
                    if (!this.enrichmentsMap.containsKey(key)) {
                        this.enrichmentsMap.put(key, entry.getValue());
                    } else {
                        Collection<Serializable> collection = getAndCreateCollection(key);
                        collection.addAll(entry.getValue());
                    }
                }
            }
        }
    }

}
