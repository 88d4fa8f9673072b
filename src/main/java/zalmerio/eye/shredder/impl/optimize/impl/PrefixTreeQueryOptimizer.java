/*
 * Indexes search terms that contain "*" in a prefix tree, with the filter stored as the data of
 * its term. A record token is matched by asking the tree for all data whose pattern fits that
 * token. An accepted filter is also added to the all-filters collection. clone gives the copy its
 * own tree, and main prints the trees of an original and a clone to show this.
 */
package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.Collection;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.shredder.impl.optimize.cache.QueryOptimizerCache;
import zalmerio.eye.shredder.impl.optimize.tree.PrefixTree;
import zalmerio.eye.shredder.impl.optimize.tree.TreeUtil;
import zalmerio.eye.util.search.SearchTerm;

public class PrefixTreeQueryOptimizer extends AbstractQueryOptimizer {

    /**
     * Stays null until the first relevant term arrives, so an optimizer that never receives a
     * wildcard term has no tree.
     */
    protected PrefixTree<QueryFilter> prefixTree = null;

    @Override
    protected boolean addTermToOptimizer(QueryFilter queryFilter, SearchTerm searchTerm) {
        boolean isAdded = false;

        if (isTermRelevant(searchTerm)) {
            String term = searchTerm.getTerm();

            if (this.prefixTree == null) {
                this.prefixTree = new PrefixTree<>();
            }

            // make the string point to the cache term
            term = QueryOptimizerCache.getInstance().getCachedString(term);

            this.prefixTree.addTerm(term, queryFilter);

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
        // The enable flag is checked again here, so this class declines terms on its own even when
        // it is used outside MultiQueryOptimizer.
        if (!QueryOptimizerUtil.isPrefixTreeOptimizerEnabled())
            return false;

        boolean notOptimizerEnabled = QueryOptimizerUtil.isNotOptimizerEnabled();

        // Any "*" qualifies, not only a trailing one. For example "ab*c" and "*x" are both taken,
        // unless the term is negated while the not-optimizer is enabled.
        return (!notOptimizerEnabled || !term.isNot()) &&
                term.getTerm().contains("*");
    }

    @Override
    protected Collection<QueryFilter> getQueryFiltersForOneToken(String token, Record record) {
        // Null when no term has been added, which callers treat as no candidates from this
        // optimizer.
        if(prefixTree==null){
            return null;
        }
        return prefixTree.getAllDataForToken(token);
    }

    @Override
    public PrefixTreeQueryOptimizer clone() throws CloneNotSupportedException {
        PrefixTreeQueryOptimizer cloned = (PrefixTreeQueryOptimizer) super.clone();

        // super.clone shares the tree reference, so the tree is cloned, or a term added later
        // would show up in both copies.
        if(this.prefixTree!=null) {
            cloned.prefixTree = this.prefixTree.clone();
        }

        return cloned;
    }

    public PrefixTree<QueryFilter> getPrefixTree() {
        return prefixTree;
    }

    /**
     * Adds "a1", clones, and then adds "a2" to the original only. Printing both trees before and
     * after lets you see that the clone's tree stays unchanged.
     */
    public static void main(String[] args) throws CloneNotSupportedException {

        PrefixTreeQueryOptimizer prefixTreeOptimizer = new PrefixTreeQueryOptimizer();
        prefixTreeOptimizer.addQuery("a1");
        PrefixTreeQueryOptimizer clonedOptimizer = prefixTreeOptimizer.clone();

        TreeUtil.prettyPrint(prefixTreeOptimizer.prefixTree);

        TreeUtil.prettyPrint(clonedOptimizer.prefixTree);

        prefixTreeOptimizer.addQuery("a2");

        TreeUtil.prettyPrint(prefixTreeOptimizer.prefixTree);

        TreeUtil.prettyPrint(clonedOptimizer.prefixTree);
    }
}
