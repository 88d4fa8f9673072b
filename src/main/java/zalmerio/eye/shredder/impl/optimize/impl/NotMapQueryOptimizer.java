/*
 * Holds filters whose term is negated and inverts the map lookup. For a record token it returns
 * the registered filters whose negated term is not that token, because only those filters can
 * still accept the record.
 */
package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.Collection;
import java.util.HashSet;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.util.search.SearchTerm;

public class NotMapQueryOptimizer extends MapQueryOptimizer {

    @Override
    protected boolean isTermRelevant(SearchTerm term) {
        boolean notOptimizerEnabled = QueryOptimizerUtil.isNotOptimizerEnabled();

        // This is the complement of the first condition in MapQueryOptimizer, so when both are
        // enabled a term goes to exactly one of them.
        return (notOptimizerEnabled && term.isNot()) &&
                (term.isExactMatch() || !term.getTerm().contains("*"));
    }

    @Override
    protected Collection<QueryFilter> getQueryFiltersForOneToken(String token, Record record) {
        // For example, with A registered for NOT "x" and B for NOT "y", the token "x" maps to {A}
        // and yields {B}. A token with no mapping yields the whole all-filters collection itself,
        // not a copy. The result is null when no filters exist or when every filter is excluded.
        Collection<QueryFilter> allFilters = getAllFilters();
        Collection<QueryFilter> queryFiltersForToken = null;

        if(allFilters!=null) {
            Collection<QueryFilter> queryFiltersForTerm = this.termToQueryFilters == null ? null : this.termToQueryFilters.get(token);

            if (queryFiltersForTerm == null) {
                queryFiltersForToken = allFilters;
            } else {
                for (QueryFilter queryFilter : allFilters) {
                    if (queryFiltersForTerm.contains(queryFilter)) {
                        continue;
                    }

                    if (queryFiltersForToken == null) {
                        queryFiltersForToken = new HashSet<>();
                    }

                    queryFiltersForToken.add(queryFilter);
                }
            }
        }

        return queryFiltersForToken;
    }
}
