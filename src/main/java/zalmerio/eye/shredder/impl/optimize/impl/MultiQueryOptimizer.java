/*
 * Combines the optimizers enabled in configuration into one and puts each filter into the first of
 * them that takes it. When a filter is registered, initWithFilter and addTermToOptimizer offer it
 * to the children in insertion order and stop as soon as one accepts it. When a record is
 * processed, getPotentiallyAcceptingFilters and getPredefinedAcceptingFilters ask every child and
 * merge their answers, so a record reaches each filter through whichever child holds it. clone
 * copies every child, so filters added to one copy do not appear in the other.
 */
package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Composite (Design Pattern)
 * This class acts as a container for other optimizers
 * In addition for composite functions it adds functions relevant only for this class
 * (f.e. getPrefixTreeQueryOptimizer())
 */
public class MultiQueryOptimizer extends AbstractQueryOptimizer {
    public static final String PREFIX_TREE = "prefixTree";
    public static final String COMPRESSED_PREFIX_TREE = "compressedPrefixTree";
    public static final String STARTS_WITH = "startsWith";
    public static final String CONTAIN_MAP = "containMap";
    public static final String NOT_CONTAIN_MAP = "notContainMap";
    public static final String SIMPLE = "simple";

    /**
     * A LinkedHashMap keeps insertion order, which is the priority order. For example, a term
     * "abc*" is relevant to both the starts-with and the prefix-tree optimizers, and only the one
     * put first, starts-with, receives it in addTermToOptimizer.
     */
    protected Map<String,AbstractQueryOptimizer> nameToOptimizer = null;

    public MultiQueryOptimizer(){
        init();
    }

    /**
     * The enable flags are read once, here at construction, and an optimizer that is disabled at
     * that moment is never created. Calling this again replaces the map and drops every filter
     * already registered.
     */
    protected void init(){
        this.nameToOptimizer = new LinkedHashMap<>();

        if(QueryOptimizerUtil.isStartsWithOptimizerEnabled()) {
            this.nameToOptimizer.put(STARTS_WITH, new StartsWithQueryOptimizer());
        }

        if(QueryOptimizerUtil.isPrefixTreeOptimizerEnabled()) {
            this.nameToOptimizer.put(PREFIX_TREE, new PrefixTreeQueryOptimizer());
        }

        if(QueryOptimizerUtil.isCompressedPrefixTreeOptimizerEnabled()) {
            this.nameToOptimizer.put(COMPRESSED_PREFIX_TREE, new CompressedPrefixTreeQueryOptimizer());
        }

        if(QueryOptimizerUtil.isMapOptimizerEnabled()) {
            this.nameToOptimizer.put(CONTAIN_MAP, new MapQueryOptimizer());
        }

        if(QueryOptimizerUtil.isNotOptimizerEnabled()) {
            this.nameToOptimizer.put(NOT_CONTAIN_MAP, new NotMapQueryOptimizer());
        }

        if(QueryOptimizerUtil.isSimpleOptimizerEnabled()) {
            this.nameToOptimizer.put(SIMPLE, new SimpleQueryOptimizer());
        }
    }

    /**
     * Returns the map's live values view, in insertion order.
     */
    protected Collection<AbstractQueryOptimizer> optimizers(){
        return nameToOptimizer.values();
    }

    @Override
    protected AddToOptimizerResponse initWithFilter(QueryFilter queryFilter, Collection<SearchTerm> searchTerms) {
        // Each child's reply is merged into this one response, so the loop's stop test sees the
        // combined state and not only the last child's reply.
        AddToOptimizerResponse optimizerResponse = new AddToOptimizerResponse();

        for (AbstractQueryOptimizer queryOptimizer : optimizers()) {
            AddToOptimizerResponse optimizerResponseTemp = queryOptimizer.initWithFilter(queryFilter, searchTerms);
            optimizerResponse.updateWithOther(optimizerResponseTemp);

            // A child that accepts the filter or reports a custom query ends the loop, so later
            // children never see the filter. The simple optimizer replies ADDED_AND_CUSTOM_QUERY,
            // and it is put last, so it only takes filters that no earlier child accepted.
            if(optimizerResponse.isAdded() || optimizerResponse.isCustomQuery()){
                break;
            }
        }

        return optimizerResponse;
    }

    @Override
    protected boolean addTermToOptimizer(QueryFilter queryFilter, SearchTerm searchTerm) {
        // Returns false when no child takes the term, and also when no optimizer is enabled and
        // the loop never runs.
        boolean isAdded = false;

        for (AbstractQueryOptimizer queryOptimizer : optimizers()) {
            isAdded = queryOptimizer.addTermToOptimizer(queryFilter, searchTerm);

            if(isAdded) {
                break;
            }
        }

        return isAdded;
    }

    @Override
    protected Collection<QueryFilter> getQueryFiltersForOneToken(String token, Record record) {
        // the logic is implemented at getPotentiallyAcceptingFilters
        return null;
    }

    @Override
    protected Collection<QueryFilter> getPotentiallyAcceptingFilters(Record record) {
        // Stays null until some child returns a non-null collection. The result is null when every
        // child returns null, or when there are no children.
        Collection<QueryFilter> allPotentiallyAcceptingFilters = null;
        Collection<AbstractQueryOptimizer> optimizers = optimizers();

        if(optimizers!=null) {
            for (AbstractQueryOptimizer queryOptimizer : optimizers) {
                Collection<QueryFilter> potentiallyAcceptingFilters = queryOptimizer.getPotentiallyAcceptingFilters(record);

                if (potentiallyAcceptingFilters != null) {
                    allPotentiallyAcceptingFilters = mergeFilterCollections(allPotentiallyAcceptingFilters, potentiallyAcceptingFilters);
                }
            }
        }

        return allPotentiallyAcceptingFilters;
    }

    @Override
    protected Collection<QueryFilter> getPredefinedAcceptingFilters(Record record) {
        // A HashSet, so a filter reported by two children appears once. Each child must return a
        // non-null collection, because addAll throws on null.
        Collection<QueryFilter> acceptingFilters = new HashSet<>();

        for (AbstractQueryOptimizer queryOptimizer : optimizers()) {
            acceptingFilters.addAll(queryOptimizer.getPredefinedAcceptingFilters(record));
        }

        return acceptingFilters;
    }

    @Override
    protected MultiQueryOptimizer clone() throws CloneNotSupportedException {
        // super.clone copies only the map reference, so a new map is needed here, or both copies
        // would share their children.
        MultiQueryOptimizer cloned = (MultiQueryOptimizer) super.clone();

        cloned.nameToOptimizer = new LinkedHashMap<>();

        for(Map.Entry<String,AbstractQueryOptimizer> entry : this.nameToOptimizer.entrySet()) {
            cloned.nameToOptimizer.put(entry.getKey(), entry.getValue().clone());
        }

        return cloned;
    }

    /**
     * Returns null when the prefix-tree optimizer was disabled at construction. The cast holds
     * because init stores only a PrefixTreeQueryOptimizer under this key.
     */
    public PrefixTreeQueryOptimizer getPrefixTreeQueryOptimizer(){
        return (PrefixTreeQueryOptimizer) this.nameToOptimizer.get(PREFIX_TREE);
    }
}
