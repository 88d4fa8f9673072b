/*
 * Optimizer that stores plain search terms in a CompressedPrefixTree linking each term to the
 * filters that use it, and finds candidate filters by handing a field's whole tokenizer to the
 * tree. Terms containing "*" are never indexed, nor are NOT terms while the NOT optimizer switch
 * is on; with the feature switch off, no term is indexed. The tree is created with the first
 * indexed term, so a null tree yields no index candidates.
 */
package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.shredder.impl.optimize.cache.QueryOptimizerCache;
import zalmerio.eye.shredder.impl.optimize.tree.compressed.CompressedPrefixTree;
import zalmerio.eye.util.search.SearchTerm;

public class CompressedPrefixTreeQueryOptimizer extends AbstractQueryOptimizer {
    protected CompressedPrefixTree<QueryFilter> compressedPrefixTree = null;

    @Override
    protected boolean addTermToOptimizer(QueryFilter queryFilter, SearchTerm searchTerm) {
        boolean isAdded = false;
        if (isTermRelevant(searchTerm)) {
            String term = searchTerm.getTerm();

            if (compressedPrefixTree == null) {
                compressedPrefixTree = new CompressedPrefixTree<>();
            }

            term = QueryOptimizerCache.getInstance().getCachedString(term);
            compressedPrefixTree.addTerm(term, queryFilter);
            isAdded = true;
        }

        if (isAdded) {
            addQueryFilterToAll(queryFilter);
        }
        return isAdded;
    }

    @Override
    protected boolean isTermRelevant(SearchTerm term) {
        if (!QueryOptimizerUtil.isCompressedPrefixTreeOptimizerEnabled()) {
            return false;
        }
        boolean notOptimizerEnabled = QueryOptimizerUtil.isNotOptimizerEnabled();
        // Example: a NOT term with the NOT switch on gives false; the same term with the switch
        // off gives true unless its text contains "*".
        return (!notOptimizerEnabled || !term.isNot()) && !term.getTerm().contains("*");
    }

    @Override
    protected Collection<QueryFilter> getQueryFiltersForRecordByTokenizer(Record record, Collection<QueryFilter> relevantQueryFilters, String field, StringTokenizer stringTokenizer) {
        if (compressedPrefixTree == null) {
            return relevantQueryFilters;
        }
        Collection<QueryFilter> allDataForTokenizer = compressedPrefixTree.getAllDataForTokenizer(stringTokenizer);
        if (CollectionUtils.isNotEmpty(allDataForTokenizer)) {
            relevantQueryFilters = mergeFilterCollections(relevantQueryFilters, allDataForTokenizer);
        }
        return relevantQueryFilters;
    }

    @Override
    protected Collection<QueryFilter> getQueryFiltersForOneToken(String token, Record record) {
        return null;
    }

    @Override
    public CompressedPrefixTreeQueryOptimizer clone() throws CloneNotSupportedException {
        CompressedPrefixTreeQueryOptimizer cloned = (CompressedPrefixTreeQueryOptimizer) super.clone();
        if (compressedPrefixTree != null) {
            cloned.compressedPrefixTree = compressedPrefixTree.clone();
        }
        return cloned;
    }
}
