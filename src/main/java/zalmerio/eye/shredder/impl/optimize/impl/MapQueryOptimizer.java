package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.shredder.impl.optimize.StringTokenizerFactory;
import zalmerio.eye.shredder.impl.optimize.cache.QueryOptimizerCache;
import zalmerio.eye.shredder.impl.optimize.tree.TreeUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * The idea behind this optimizer is that for many of the queries there will be at least one term the query contains that
 * needs to be there. We treat this field as one to one relation. The relation is held as a mapping from term to { query }.
 * When processing a record we tokenize the record.
 * This optimizer will give us the result faster when the number and complexity of the queries we have is greater.
 * The reason for this is that if we have a query with a single term which is complex query that is run in O(M) where M is the
 * record size, then by using this optimizer, we will not run this complex query on a record which does not contain the
 * single term.
 */
public class MapQueryOptimizer extends AbstractQueryOptimizer {

    /**
     * Read once when the class loads, so changing the property later has no effect on running
     * instances; it defaults to true.
     */
    protected static boolean shouldAddLongestToken = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.mapQueryOptimizer.shouldAddLongestToken",true);
    /**
     * Created lazily on the first relevant term, so it stays null while no term has been added and
     * lookups must treat null as "no filters".
     */
    protected Map<String, Collection<QueryFilter>> termToQueryFilters = null;

    @Override
    protected boolean addTermToOptimizer(QueryFilter queryFilter, SearchTerm searchTerm) {
        boolean isAdded = false;
        if (isTermRelevant(searchTerm)) {
            String term = searchTerm.getTerm();

            // make the string point to the cache term
            term = QueryOptimizerCache.getInstance().getCachedString(term);

            if (this.termToQueryFilters == null) {
                this.termToQueryFilters = new HashMap<>();
            }

            // The full term is indexed first; the longest token is an extra key, so a record
            // matches through either one.
            addToMap(term, queryFilter);

            // For a term such as "disk full error", the tokenizer yields "disk", "full" and
            // "error", and the filter is also indexed under "error" (5 chars); on equal lengths
            // the first token wins because the comparison is strict.
            if(MapQueryOptimizer.shouldAddLongestToken) {
                StringTokenizer treeSearchTokenizer = StringTokenizerFactory.createTreeSearchTokenizer(term);

                String maxLengthWord = null;
                while (treeSearchTokenizer.hasMoreTokens()) {
                    String token = treeSearchTokenizer.nextToken();
                    if (maxLengthWord == null || maxLengthWord.length() < token.length()) {
                        maxLengthWord = token;
                    }
                }

                // Stays null when the tokenizer yields no tokens, in which case only the full term
                // is indexed.
                if (maxLengthWord != null) {
                    // make the string point to the cache term
                    maxLengthWord = QueryOptimizerCache.getInstance().getCachedString(maxLengthWord);
                    addToMap(maxLengthWord, queryFilter);
                }
            }

            isAdded = true;
        }

        // we are adding the filter to all
        if(isAdded) {
            // Only filters indexed under some key join the full set, so a filter with no relevant
            // term is left for another optimizer.
            addQueryFilterToAll(queryFilter);
        }

        return isAdded;
    }

    protected void addToMap(String term, QueryFilter queryFilter) {
        // Values are sets, so adding the same filter twice under one key, such as a term equal to
        // its own longest token, keeps one entry.
        this.termToQueryFilters.putIfAbsent(term, new HashSet<QueryFilter>());

        this.termToQueryFilters.get(term).add(queryFilter);
    }

    @Override
    protected boolean isTermRelevant(SearchTerm term) {
        boolean notOptimizerEnabled = QueryOptimizerUtil.isNotOptimizerEnabled();

        // Accepts exact matches, or terms without a wildcard, and rejects negated terms only while
        // the not-optimizer is enabled, since that optimizer handles them.
        return (!notOptimizerEnabled || !term.isNot()) &&
                (term.isExactMatch() || !term.getTerm().contains("*"));
    }

    @Override
    protected Collection<QueryFilter> getQueryFiltersForOneToken(String token, Record record) {
        // Returns the shared set from the map, not a copy, so callers must not modify it.
        return this.termToQueryFilters == null ? null : this.termToQueryFilters.get(token);
    }

    @Override
    public MapQueryOptimizer clone() throws CloneNotSupportedException {
        MapQueryOptimizer cloned = (MapQueryOptimizer) super.clone();

        if(this.termToQueryFilters != null) {
            // the clone gets its own map so later additions do not leak between instances
            cloned.termToQueryFilters = new HashMap<>();

            for(Map.Entry<String, Collection<QueryFilter>> entry: this.termToQueryFilters.entrySet()) {
                String term = entry.getKey();
                Collection<QueryFilter> queryFiltersForTerm = entry.getValue();

                if(queryFiltersForTerm!=null) {
                    // Null values are skipped, so the clone never holds a null entry.
                    cloned.termToQueryFilters.put(term, TreeUtil.cloneQueryFilters(queryFiltersForTerm));
                }
            }
        }

        return cloned;
    }
}
