/*
 * Indexes prefix terms written with a single trailing star, such as "abc*", under the prefix
 * without the star. At record time it does not look up tokens. It overrides the tokenizer-level
 * hook and tests the whole field value against every stored prefix, merging the filters of each
 * prefix that matches. Filters accepted here are also added to all filters, and clone copies the
 * map and its filter collections so copies stay independent.
 */
package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.shredder.impl.optimize.cache.QueryOptimizerCache;
import zalmerio.eye.shredder.impl.optimize.tree.TreeUtil;
import zalmerio.eye.util.search.SearchTerm;

public class StartsWithQueryOptimizer extends AbstractQueryOptimizer {

    /**
     * Maps a prefix with its star removed, such as "abc", to the filters that require it. It stays
     * null until the first relevant term.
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

            // Drops the single trailing star, so "abc*" is stored as "abc". isTermRelevant
            // guarantees the term has at least one character before the star, so the key is never
            // empty.
            addToMap(term.substring(0, term.length() - "*".length()), queryFilter);

            isAdded = true;
        }

        // we are adding the filter to all
        if(isAdded) {
            addQueryFilterToAll(queryFilter);
        }

        return isAdded;
    }

    @Override
    protected boolean isTermRelevant(SearchTerm term) {
        if (!QueryOptimizerUtil.isStartsWithOptimizerEnabled())
            return false;

        boolean notOptimizerEnabled = QueryOptimizerUtil.isNotOptimizerEnabled();
        String termStr = term.getTerm();

        // For example, "ab*" is accepted. "a*b*" is rejected because its first star is at index 1,
        // not 3, and "*" alone is rejected. Exact-match terms and wildcard-free terms are also
        // rejected.
        return (!notOptimizerEnabled || !term.isNot()) &&
                !term.isExactMatch() && !termStr.equals("*") &&
                termStr.endsWith("*") && termStr.indexOf("*") == termStr.length()-1
                ;
    }

    protected void addToMap(String term, QueryFilter queryFilter) {
        // A HashSet per prefix, so adding the same filter twice for one prefix stores it once.
        this.termToQueryFilters.putIfAbsent(term, new HashSet<QueryFilter>());

        this.termToQueryFilters.get(term).add(queryFilter);
    }


    @Override
    protected Collection<QueryFilter> getQueryFiltersForRecordByTokenizer(Record record, Collection<QueryFilter> relevantQueryFilters, String field, StringTokenizer stringTokenizer) {
        // With no prefixes stored or no field value, the incoming candidates are returned
        // unchanged. The tokenizer is never used here.
        if(this.termToQueryFilters==null || field ==null){
            return relevantQueryFilters;
        }

        // go over all terms and check if field startsWith
        for(Map.Entry<String, Collection<QueryFilter>> e: this.termToQueryFilters.entrySet()) {
            // Each stored prefix is tested once against the whole field value, so the cost grows
            // with the number of distinct prefixes. For example, the field "abcdef" matches "ab"
            // and "abc" but not "abd".
            String startsWithTerm = e.getKey();

            if(field.startsWith(startsWithTerm)){
                Collection<QueryFilter> filters = e.getValue();
                // add this filter to the potential list of filters
                relevantQueryFilters = mergeFilterCollections(relevantQueryFilters, filters);
            }
        }

        return relevantQueryFilters;
    }

    // the logic is implemented at getQueryFiltersForRecordByTokenizer
    @Override
    protected Collection<QueryFilter> getQueryFiltersForOneToken(String token, Record record) {
        // Returns null, because matching happens on the whole field in
        // getQueryFiltersForRecordByTokenizer and no token lookup is needed.
        return null;
    }

    @Override
    public StartsWithQueryOptimizer clone() throws CloneNotSupportedException {
        StartsWithQueryOptimizer cloned = (StartsWithQueryOptimizer) super.clone();
        // A new map is built because super.clone shares the map reference, and each filter
        // collection is cloned as well.
        if (this.termToQueryFilters != null) {
            cloned.termToQueryFilters = new HashMap<>();
            for (Map.Entry<String, Collection<QueryFilter>> entry : this.termToQueryFilters.entrySet()) {
                cloned.termToQueryFilters.put(entry.getKey(), TreeUtil.cloneQueryFilters(entry.getValue()));
            }
        }
        return cloned;
    }
}
