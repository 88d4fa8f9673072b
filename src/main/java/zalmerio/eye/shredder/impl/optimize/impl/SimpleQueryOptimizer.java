/*
 * Indexes nothing. Every filter it accepts goes into the all-filters collection, and each record
 * is matched by running every such filter's isRecordAccepted. It is the fallback that takes
 * filters no indexing optimizer accepted, and it reports them as custom queries.
 */
package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.Collection;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Simple optimizer means no optimizer
 * for each record we go over all the queries and for each do
 * the matching.
 */
public class SimpleQueryOptimizer extends AbstractQueryOptimizer {
    @Override
    public Collection<QueryFilter> getAcceptingFilters(Record record) {
        // The cost is the number of filters times the cost of one match, because no token lookup
        // narrows the set.
        Collection<QueryFilter> allFilters = getAllFilters();

        // if there are no filters then no optimizations are done
        if (allFilters == null) {
            // A null all-filters collection gives a fresh empty collection. An empty one is
            // returned as is, so the caller gets the shared collection itself.
            return QueryOptimizerUtil.getEmptyQueryCollection();
        } else if (allFilters.isEmpty()) {
            return allFilters;
        }

        Collection<QueryFilter> acceptingFilters = QueryOptimizerUtil.getEmptyQueryCollection();

        for(QueryFilter queryFilter: allFilters) {
            if (queryFilter.isRecordAccepted(record)) {
                acceptingFilters.add(queryFilter);
            }
        }

        return acceptingFilters;
    }

    @Override
    protected AddToOptimizerResponse initWithFilter(QueryFilter queryFilter, Collection<SearchTerm> searchTerms){
        // When disabled it takes nothing, and the filter is left to whatever else the caller
        // offers it to.
        if(!QueryOptimizerUtil.isSimpleOptimizerEnabled()){
            return AddToOptimizerResponse.NOT_ADDED_AND_NOT_CUSTOM_QUERY;
        }

        // Logged at error level, but only when printToLog is set.
        if(QueryOptimizerUtil.printToLog()) {
            log.error("Adding query [" + queryFilter.getQuery() + "] to SimpleQueryOptimizer");
        }

        addQueryFilterToAll(queryFilter);

        return AddToOptimizerResponse.ADDED_AND_CUSTOM_QUERY;
    }

    @Override
    protected boolean addTermToOptimizer(QueryFilter queryFilter, SearchTerm searchTerm) {
        // Always false, so term-by-term registration never reaches this class. Filters arrive only
        // through initWithFilter.
        return false;
    }

    // not needed, every filter is checked in getAcceptingFilters
    @Override
    protected Collection<QueryFilter> getQueryFiltersForOneToken(String token, Record record) {
        return null;
    }

    // not needed
    @Override
    protected Collection<QueryFilter> getPotentiallyAcceptingFilters(Record record) {
        return null;
    }

    // not needed
    @Override
    protected Collection<QueryFilter> getPredefinedAcceptingFilters(Record record) {
        // Returns an empty collection rather than null, because MultiQueryOptimizer adds this
        // result with addAll.
        return QueryOptimizerUtil.getEmptyQueryCollection();
    }
}
