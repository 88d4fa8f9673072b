/*
 * Base for optimizers that narrow which QueryFilters must be run against a record when many saved
 * queries exist. addQuery normalizes a query, builds its filter and search terms, and puts the
 * filter in one of three groups: match-all filters that always accept, filters with unsupported
 * terms that are always tested by running them, and filters whose terms a subclass indexes through
 * addTermToOptimizer. getAcceptingFilters returns a copy of the always-accepting set plus each
 * candidate that really accepts the record; candidates come from tokenizing every normalized field
 * and asking the subclass, plus the manually checked group. queryFilters holds every registered
 * filter so updateWithLbm can rebind all of them to a log's record mask.
 */
package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.shredder.impl.optimize.GetQueryOptimizerForLbmRequest;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizer;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.shredder.impl.optimize.StringTokenizerFactory;
import zalmerio.eye.shredder.impl.optimize.cache.QueryOptimizerCache;
import zalmerio.eye.shredder.impl.optimize.tree.TreeUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.search.SearchTerm;

public abstract class AbstractQueryOptimizer implements QueryOptimizer {

    protected final Logger log = Logger.getLogger(getClass());

    /**
     * Every registered filter from any group; null until the first add.
     */
    protected Collection<QueryFilter> queryFilters = null;
    /**
     * Filters whose only term is "*"; returned for every record without calling isRecordAccepted.
     */
    protected Collection<QueryFilter> alwaysIncludedFilters = null;
    /**
     * Filters with at least one term the optimizer cannot index; added to the candidates for every
     * record and tested one by one.
     */
    protected Collection<QueryFilter> manuallyCheckedFilters = null;

    /**
     * Returns true if the subclass indexed this term for the filter; when it returns false for
     * every term, the query counts as not added.
     */
    protected abstract boolean addTermToOptimizer(QueryFilter queryFilter, SearchTerm term);

    /**
     * Candidate filters for a single token of a field value; null means none.
     */
    protected abstract Collection<QueryFilter> getQueryFiltersForOneToken(String token, Record record);

    protected boolean isTermRelevant(SearchTerm term) {
        return true;
    }

    /**
     * Search terms come from the shared cache, so the same query for the same log is parsed once;
     * null terms drop the query without a log entry. An error is logged only when no term was
     * indexed, the query went to neither special group, and QueryOptimizerUtil.printToLog allows
     * it.
     */
    protected void initWithFilter(QueryFilter queryFilter, final String query, final LogBrowsingManager lbm) {
        Collection<SearchTerm> searchTerms = QueryOptimizerCache.getInstance().getCachedSearchTerms(query, lbm);
        if (searchTerms == null) {
            return;
        }
        AddToOptimizerResponse addToOptimizerResponse = initWithFilter(queryFilter, searchTerms);
        if (!addToOptimizerResponse.isAdded() && !addToOptimizerResponse.isCustomQuery() && QueryOptimizerUtil.printToLog()) {
            log.error("Could not add query [" + query + "] to QueryOptimizers");
        }
    }

    /**
     * Groups are tried in a fixed order; searchTerms must not be null. Example: terms [*] go to
     * the always-included set; [foo, *bar] with *bar unsupported send the whole filter to the
     * manual set; [foo, bar] are each offered to addTermToOptimizer. A "*" among other terms is
     * not treated as match-all. Both special groups return ADDED_AND_CUSTOM_QUERY and register the
     * filter in queryFilters.
     */
    protected AddToOptimizerResponse initWithFilter(QueryFilter queryFilter, Collection<SearchTerm> searchTerms) {
        if (searchTerms.size() == 1 && "*".equals(searchTerms.iterator().next().getTerm())) {
            if (alwaysIncludedFilters == null) {
                alwaysIncludedFilters = new HashSet<>();
            }

            boolean useCached = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.cache.useSameAlwaysAcceptingFilter.enabled", Boolean.TRUE);
            // When substituted, the caller's own filter is still registered in queryFilters just
            // below, so updateWithLbm rebinds it even though the always-included set holds the
            // shared one.
            if (useCached && "*".equals(queryFilter.getQuery())) {// no need to initialize each filter with "*"
                alwaysIncludedFilters.add(QueryOptimizerCache.getInstance().ALWAYS_ACCEPTING_FILTER);
            } else {
                alwaysIncludedFilters.add(queryFilter);
            }

            addQueryFilterToAll(queryFilter);
            return AddToOptimizerResponse.ADDED_AND_CUSTOM_QUERY;
        } else if (hasUnsupportedSearchTerm(searchTerms)) {
            if (manuallyCheckedFilters == null) {
                manuallyCheckedFilters = new HashSet<>();
            }
            manuallyCheckedFilters.add(queryFilter);
            addQueryFilterToAll(queryFilter);
            return AddToOptimizerResponse.ADDED_AND_CUSTOM_QUERY;
        }

        boolean isAddedToOptimizer = false;
        for (SearchTerm searchTerm : searchTerms) {
            // The |= operator, unlike ||, makes sure every term is offered to the subclass even
            // after one succeeds.
            isAddedToOptimizer |= addTermToOptimizer(queryFilter, searchTerm);
        }

        return isAddedToOptimizer ?
                AddToOptimizerResponse.ADDED_AND_NOT_CUSTOM_QUERY :
                AddToOptimizerResponse.NOT_ADDED_AND_NOT_CUSTOM_QUERY;
    }

    /**
     * Stops at the first term QueryOptimizerUtil reports as not supported.
     */
    private boolean hasUnsupportedSearchTerm(Collection<SearchTerm> searchTerms) {
        boolean hasUnsupportedSearchTerm = false;

        for (SearchTerm term : searchTerms) {
            if (QueryOptimizerUtil.isSearchTermNotSupported(term)) {
                hasUnsupportedSearchTerm = true;
                break;
            }
        }
        return hasUnsupportedSearchTerm;
    }

    @Override
    public Collection<QueryFilter> getAcceptingFilters(Record record) {
        Collection<QueryFilter> allPotentiallyAcceptingFilters = getPotentiallyAcceptingFilters(record);
        Collection<QueryFilter> acceptingFilters = getPredefinedAcceptingFilters(record);

        if (allPotentiallyAcceptingFilters != null) {
            for (QueryFilter potentiallyAcceptingFilter : allPotentiallyAcceptingFilters) {
                if (potentiallyAcceptingFilter.isRecordAccepted(record)) {
                    acceptingFilters.add(potentiallyAcceptingFilter);
                }
            }
        }
        return acceptingFilters;
    }

    /**
     * Index hits for the record merged with the manual group; null when there are neither hits nor
     * manual filters.
     */
    protected Collection<QueryFilter> getPotentiallyAcceptingFilters(Record record) {
        Collection<QueryFilter> queryFiltersForRecord = getQueryFiltersForRecord(record);
        if(manuallyCheckedFilters != null){
            queryFiltersForRecord = mergeFilterCollections(queryFiltersForRecord,manuallyCheckedFilters);
        }
        return queryFiltersForRecord;
    }

    /**
     * Returns a copy so additions made by getAcceptingFilters never reach alwaysIncludedFilters;
     * the record is unused here.
     */
    protected Collection<QueryFilter> getPredefinedAcceptingFilters(Record record) {
        return alwaysIncludedFilters == null ? QueryOptimizerUtil.getEmptyQueryCollection() : new HashSet<>(alwaysIncludedFilters);
    }

    /**
     * Returns null when nothing is registered or no field yields a candidate. Each non-null field
     * is turned into a string and skipped if empty before or after normalization; the rest is
     * tokenized and candidates from all fields are merged into one collection.
     */
    protected Collection<QueryFilter> getQueryFiltersForRecord(Record record) {
        Collection<QueryFilter> relevantQueryFilters = null;

        if (CollectionUtils.isEmpty(getAllFilters())) {
            return relevantQueryFilters;
        }

        Object[] allFields = record.getAllFields();
        for (Object fieldObj : allFields) {
            if (fieldObj == null) {
                continue;
            }
            String field = String.valueOf(fieldObj);
            if (field.isEmpty()) {
                continue;
            }
            field = QueryOptimizerUtil.getNormalizedString(field);
            if (StringUtil.isEmpty(field)) {
                continue;
            }
            StringTokenizer stringTokenizer = StringTokenizerFactory.createTreeSearchTokenizer(field);
            relevantQueryFilters = getQueryFiltersForRecordByTokenizer(record, relevantQueryFilters, field, stringTokenizer);
        }

        return relevantQueryFilters;
    }

    /**
     * Asks the subclass for each token in turn and merges the hits; subclasses may override this
     * to use the tokenizer as a whole.
     */
    protected Collection<QueryFilter> getQueryFiltersForRecordByTokenizer(Record record, Collection<QueryFilter> relevantQueryFilters, String field, StringTokenizer stringTokenizer) {
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();

            Collection<QueryFilter> allQueryFiltersForOneToken = getQueryFiltersForOneToken(token, record);
            if (allQueryFiltersForOneToken != null) {
                relevantQueryFilters = mergeFilterCollections(relevantQueryFilters, allQueryFiltersForOneToken);
            }
        }
        return relevantQueryFilters;
    }

    @Override
    public void addQuery(String query) {
        addQuery(query, null);
    }

    @Override
    public void addQuery(String query, LogBrowsingManager lbm) {
        // The query is replaced by its cached normalized form before the filter is built, so
        // filter and search terms are both made from the same text.
        query = QueryOptimizerCache.getInstance().getCachedString(query);
        QueryFilter queryFilter = QueryOptimizerUtil.getQueryFilter(query, lbm);
        if (queryFilter == null) {
            return;
        }
        initWithFilter(queryFilter, query, lbm);
    }

    /**
     * Creates the registry on first use.
     */
    protected void addQueryFilterToAll(QueryFilter queryFilter) {
        if (queryFilters == null) {
            queryFilters = new HashSet<>();
        }
        queryFilters.add(queryFilter);
    }

    @Override
    public void addQueries(Collection<String> queries, LogBrowsingManager lbm) {
        if (queries == null) {
            return;
        }
        for (String query : queries) {
            addQuery(query, lbm);
        }
    }

    @Override
    public void addQueries(Collection<String> queries) {
        addQueries(queries, null);
    }

    @Override
    public Collection<QueryFilter> getAcceptingFilters(SearchResultRecord searchResultRecord) {
        Record record = searchResultRecord.getRecord();
        return getAcceptingFilters(record);
    }

    /**
     * An id that resolves to no log manager is ignored without logging.
     */
    @Override
    public void updateWithLbm(String lbmId) {
        LogBrowsingManager lbm = QueryOptimizerUtil.getLbm(lbmId);
        if (lbm == null) {
            return;
        }
        updateWithLbm(lbm);
    }

    @Override
    public QueryOptimizer getQueryOptimizerForLbm(GetQueryOptimizerForLbmRequest getQueryOptimizerForLbmRequest) {
        LogBrowsingManager lbm = getQueryOptimizerForLbmRequest.getLbm();
        String lbmId = getQueryOptimizerForLbmRequest.getLbmId();

        if (lbm == null && lbmId != null) {
            lbm = QueryOptimizerUtil.getLbm(lbmId);
        }

        if (lbm == null) {
            return null;
        }

        try {
            QueryOptimizer queryOptimizerWithLbm;
            if (getQueryOptimizerForLbmRequest.isShouldClone()) {
                queryOptimizerWithLbm = clone();
            } else {
                queryOptimizerWithLbm = this;
            }
            queryOptimizerWithLbm.updateWithLbm(lbm);
            return queryOptimizerWithLbm;
        } catch (CloneNotSupportedException e){
            log.error("Could not clone QueryOptimizer for lbmId = " + lbm.getId(), e);
            return this;
        }
    }

    @Override
    public void updateWithLbm(LogBrowsingManager lbm) {
        if (lbm == null) {
            log.error("QueryOptimizer no lbm supplied");
            return;
        }
        RecordMask recordMask = lbm.getRecordMask();
        if (recordMask == null) {
            log.error("QueryOptimizer no recordMask supplied for lbm = " + lbm.getId());
            return;
        }

        if (queryFilters != null) {
            for (QueryFilter queryFilter : queryFilters) {
                queryFilter.setIndexing(recordMask);
                queryFilter.resetFilterParsed();
            }
        }
    }

    /**
     * Returns the collection to use from now on. Empty newFilters leave existingFilters as they
     * are; a null existingFilters becomes newFilters itself when the property is on (the default)
     * or a HashSet copy; otherwise newFilters are added into existingFilters in place. Example:
     * merge(null, A) returns A itself by default, so a following merge(A, B) adds B's filters into
     * A.
     */
    protected static Collection<QueryFilter> mergeFilterCollections(Collection<QueryFilter> existingFilters, Collection<QueryFilter> newFilters) {
        if (CollectionUtils.isEmpty(newFilters)) {
            return existingFilters;
        }
        if (existingFilters == null) {
            boolean useSameCollection = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.filters.merge.useSameCollection", Boolean.TRUE);
            existingFilters = useSameCollection ? newFilters : new HashSet<>(newFilters);
        } else {
            existingFilters.addAll(newFilters);
        }
        return existingFilters;
    }

    @Override
    public void setAllQueryFilters(Collection<QueryFilter> queryFilters) {
        this.queryFilters = queryFilters;
    }

    @Override
    public Collection<QueryFilter> getAllFilters() {
        return this.queryFilters;
    }

    @Override
    protected AbstractQueryOptimizer clone() throws CloneNotSupportedException {
        AbstractQueryOptimizer cloned = (AbstractQueryOptimizer) super.clone();
        cloned.queryFilters = TreeUtil.cloneQueryFilters(queryFilters);
        cloned.alwaysIncludedFilters = TreeUtil.cloneQueryFilters(alwaysIncludedFilters);
        cloned.manuallyCheckedFilters = TreeUtil.cloneQueryFilters(manuallyCheckedFilters);
        return cloned;
    }


}
