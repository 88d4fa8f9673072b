/*
 * Process-wide singleton holding three Guava caches so repeated query work is reused: normalized
 * strings, the search terms parsed from a query for a given log manager, and whole query
 * optimizers built for a set of queries and a log manager. Each getter reads two boolean
 * properties on every call, a switch for that cache and a global switch, both defaulting to true.
 * When either switch is off, the value is computed directly and the cache is not touched. Entries
 * expire after a configurable idle time, read once when the cache is built. The optimizer and
 * search-term lookups never store null results, so a failed build is retried on the next call.
 */
package zalmerio.eye.shredder.impl.optimize.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizer;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.util.search.SearchTerm;

public class QueryOptimizerCache {

    /**
     * Shared match-all filter with query "*" and no indexing; AbstractQueryOptimizer puts this one
     * instance in its always-included set in place of each caller's own "*" filter when configured
     * to.
     */
    public final QueryFilter ALWAYS_ACCEPTING_FILTER = new AlwaysAcceptQueryFilter("*", null);

    protected final Logger log = Logger.getLogger(getClass());
    protected Cache<QueryRecordMaskWrapper, Collection<SearchTerm>> recordMaskToSearchTerms;
    protected Cache<String, String> stringsCache;
    protected Cache<QueriesRecordMaskWrapper, QueryOptimizer> optimizersCache;

    /**
     * Created eagerly when the class loads, so the configuration must be readable at that point,
     * and the three expiry times are fixed from then on.
     */
    private final static QueryOptimizerCache instance = new QueryOptimizerCache();

    private QueryOptimizerCache() {
        // 10 * 60 gives 600 seconds of idle time unless the property overrides it.
        recordMaskToSearchTerms = createCache("data.consumer.shredder.queryOptimizer.cache.recordMaskCache.timeToKeepInSeconds", 10 * 60);
        stringsCache = createCache("data.consumer.shredder.queryOptimizer.cache.stringsCache.timeToKeepInSeconds", 10 * 60);
        optimizersCache = createCache("data.consumer.shredder.queryOptimizer.cache.optimizersCache.timeToKeepInSeconds", 10 * 60);
    }

    public static QueryOptimizerCache getInstance() {
        return instance;
    }

    /**
     * Empties all three caches; settings such as expiry times stay as they are.
     */
    public void clearCache() {
        clearCache(recordMaskToSearchTerms);
        clearCache(stringsCache);
        clearCache(optimizersCache);
    }

    /**
     * Returns the optimizer for the request's queries and log, building and storing one on a miss;
     * a null request yields null. The log manager is looked up by id before the cache check
     * because it is part of the key and is also needed to build. A cached instance is handed to
     * every later caller with an equal key.
     */
    public QueryOptimizer getCachedQueryOptimizer(GetCachedQueryOptimizerRequest cachedQueryOptimizerRequest) {
        if (cachedQueryOptimizerRequest == null) {
            return null;
        }

        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
        boolean useCache = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.cache.optimizersCache.enabled", Boolean.TRUE) &&
                propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.cache.enabled", Boolean.TRUE);

        QueryOptimizer queryOptimizer = null;
        QueriesRecordMaskWrapper queriesRecordMaskWrapper = null;

        final LogBrowsingManager lbm = QueryOptimizerUtil.getLbm(cachedQueryOptimizerRequest.getLogId());

        if (useCache) {
            queriesRecordMaskWrapper = new QueriesRecordMaskWrapper(cachedQueryOptimizerRequest.getQueries(), lbm);
            queryOptimizer = optimizersCache.getIfPresent(queriesRecordMaskWrapper);
        }

        // Reached on a miss or when caching is off; the wrapper is null only when caching is off,
        // and the put below is also guarded by useCache.
        if (queryOptimizer == null) {
            queryOptimizer = QueryOptimizerUtil.createQueryOptimizer(cachedQueryOptimizerRequest.getQueries(), lbm);
            if (useCache && queryOptimizer != null) { //Prevent caching with nulls
                optimizersCache.put(queriesRecordMaskWrapper, queryOptimizer);
            }
        }
        return queryOptimizer;
    }

    /**
     * Maps a raw string to its normalized form, so equal inputs share one result object while the
     * cache holds it.
     */
    public String getCachedString(String string) {
        if (string == null) {
            return null;
        }

        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
        boolean useCache = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.cache.stringsCache.enabled", Boolean.TRUE) &&
                propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.cache.enabled", Boolean.TRUE);

        if (!useCache) {
            return QueryOptimizerUtil.getNormalizedString(string);
        }

        try {
            // Guava runs the loader only on a miss; if loading fails with an ExecutionException,
            // the raw, non-normalized string is logged and returned.
            return stringsCache.get(string, () -> QueryOptimizerUtil.getNormalizedString(string));
        } catch (ExecutionException e) {
            log.error("Could not get string from stringCache " + string, e);
            return string;
        }
    }

    /**
     * The key wrapper is built even when caching is off, in which case it is simply discarded.
     * Null terms are returned as is and never cached.
     */
    public Collection<SearchTerm> getCachedSearchTerms(String query, LogBrowsingManager lbm) {
        QueryRecordMaskWrapper queryRecordMaskWrapper = new QueryRecordMaskWrapper(query, lbm);

        Collection<SearchTerm> searchTerms = null;

        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
        boolean useCache = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.cache.recordMaskCache.enabled", Boolean.TRUE) &&
                propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.cache.enabled", Boolean.TRUE);

        if (useCache) {
            searchTerms = recordMaskToSearchTerms.getIfPresent(queryRecordMaskWrapper);
        }

        if (searchTerms == null) {
            searchTerms = getSearchTerms(query, lbm);
            if (useCache && searchTerms != null) { //Prevent caching with nulls
                recordMaskToSearchTerms.put(queryRecordMaskWrapper, searchTerms);
            }
        }
        queryRecordMaskWrapper = null;
        return searchTerms;
    }

    /**
     * Parses the query into one SearchTerm, then has QueryOptimizerUtil expand it into the
     * collection of terms.
     */
    private Collection<SearchTerm> getSearchTerms(String query, LogBrowsingManager lbm) {
        SearchTerm searchTerm = QueryOptimizerUtil.getSearchTerm(query, lbm);
        return QueryOptimizerUtil.getSearchTerms(searchTerm);
    }

    private void clearCache(Cache<?, ?> cache) {
        if (cache != null) {
            cache.invalidateAll();
        }
    }

    /**
     * expireAfterAccess restarts an entry's timer on each read or write; the timeout comes from
     * the property at build time, and a later change to the property does not affect the built
     * cache.
     */
    private static <K, V> Cache<K, V> createCache(String propName, int defaultValueToKeep) {
        return CacheBuilder.newBuilder()
                .expireAfterAccess(
                        Configuration.getInstance().getPropertiesManager().getPropertyAsInt(propName, defaultValueToKeep),
                        TimeUnit.SECONDS)
                .build();
    }
}
