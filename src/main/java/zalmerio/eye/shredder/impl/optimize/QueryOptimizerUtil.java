/*
 * Static helpers for query optimizers: parsing query strings into filters and search terms,
 * flattening a term tree into its leaves, deciding whether a leaf can be optimized, loading
 * LogBrowsingManagers, building a mask key, normalizing strings and creating a configured
 * optimizer. The feature switches and normalization options are read from configuration on each
 * call. USE_PATTERN_IN_LARGE_SCALE and the load-info-only request are read once, when the class
 * initializes. Parse, filter and lookup failures are logged and turned into null, so callers must
 * check results.
 */
package zalmerio.eye.shredder.impl.optimize;

import java.util.Collection;
import java.util.HashSet;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.shredder.impl.optimize.cache.QueryOptimizerCache;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.search.SearchTerm;

public class QueryOptimizerUtil
{
    /**
     * Read once at class load; only consulted by getKeyForMask in large-scale mode.
     */
    public static final boolean USE_PATTERN_IN_LARGE_SCALE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.usePatternInLargeScale", true);
    protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(QueryOptimizerUtil.class);
    /**
     * Obtained once at class initialization and reused by every getLbm call.
     */
    private static final LbmRequest loadInfoOnlyLbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();

    /**
     * Returns null for null input, otherwise a HashSet of leaf terms; e.g. a root with children A
     * and B, where B has children C and D, yields {A, C, D}.
     */
    public static Collection<SearchTerm> getSearchTerms(SearchTerm searchTerm)
    {
        Collection<SearchTerm> searchTerms = null;
        
        if (searchTerm != null)
        {
            searchTerms = new HashSet<>();

            getSearchTerms(searchTerm, searchTerms);
        }
        
        return searchTerms;
    }
    
    /**
     * Depth-first; nodes with children are never added themselves, and null children are skipped.
     */
    private static void getSearchTerms(SearchTerm searchTerm, Collection<SearchTerm> terms)
    {
        if (searchTerm == null)
        {
            return;
        }
        
        if (searchTerm.hasChildren())
        {
            for (SearchTerm child : searchTerm.getChildren())
            {
                getSearchTerms(child, terms);
            }
        }
        else
        {
            terms.add(searchTerm);
        }
    }

    /**
     * Terms with equal strings collapse into one set entry; a null collection throws
     * NullPointerException.
     */
    public static Collection<String> getSearchTermsAsStrings(Collection<SearchTerm> searchTerms)
    {
        return searchTerms.stream()
                .map(SearchTerm::getTerm)
                .collect(Collectors.toSet());
    }

    /**
     * Returns null when the query could not be parsed.
     */
    public static SearchTerm getSearchTerm(String query, LogBrowsingManager lbm)
    {
        AbstractQueryFilter abstractQueryFilter = getAbstractQueryFilter(query, lbm);

        if (abstractQueryFilter == null)
        {
            return null;
        }

        return abstractQueryFilter.getFilterEntriesAsSearchTerm();
    }

    /**
     * Without an lbm the parser gets a null record mask. Any exception from parsing or update is
     * logged and null returned.
     */
    protected static AbstractQueryFilter getAbstractQueryFilter(String query, LogBrowsingManager lbm)
    {
        AbstractQueryFilter abstractQueryFilter = null;

        try
        {
            RecordMask recordMask = lbm == null ? null : lbm.getRecordMask();

            abstractQueryFilter = new QueryFilterParser().parseQuery(query, recordMask);
            abstractQueryFilter.update();
        }
        catch (Exception e)
        {
            log.error("Could not create AbstractQueryFilter for query = " + query + ", lbm = " + (lbm != null ? lbm.getId() : null), e);
        }

        return abstractQueryFilter;
    }

    /**
     * Exceptions from the lookup are logged and yield null.
     */
    public static LogBrowsingManager getLbm(String lbmId)
    {
        try
        {
            return SiteManagment.getInstance().getLogBrowserManager(lbmId, loadInfoOnlyLbmRequest);
        }
        catch (Exception e)
        {
            log.error("Could not get lbm for lbmId = " + lbmId, e);
            return null;
        }
    }

    /**
     * A new mutable set on each call, so callers never share an instance.
     */
    public static <T> Collection<T> getEmptyQueryCollection()
    {
        return new HashSet<T>(0);
    }
    
    /**
     * Returns true when the term cannot be optimized; the checks run in order and the first match
     * wins.
     */
    public static boolean isSearchTermNotSupported(SearchTerm searchTerm)
    {
        int opType = searchTerm.getOpType();

        // Only op types 1 through 4 pass; e.g. 0 or 5 returns true at once.
        boolean isNotSupportedOpType = (opType < 1) || (opType > 4);
        if (isNotSupportedOpType)
        {
            return true;
        }
                    
        // Negated terms are rejected only when the NOT optimizer is disabled.
        if (!isNotOptimizerEnabled())
        {
            if (searchTerm.isNot())
            {
                return true;
            }
        }

        String strTerm = searchTerm.getTerm();
        if (strTerm == null)
        {
            return true;
        }

        // The cached instance is used for the content checks below.
        strTerm = QueryOptimizerCache.getInstance().getCachedString(strTerm);

        if (strTerm.isEmpty() || strTerm.equals("xplgnull"))
        {
            return true;
        }

        // Wildcards are allowed when the starts-with or prefix-tree optimizer is on; with both
        // off, "ab*" returns true.
        if (!isStartsWithOptimizerEnabled() && !isPrefixTreeOptimizerEnabled() && strTerm.contains("*"))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * These switches are read on every call rather than cached. Map, NOT, starts-with, simple and
     * logging default to true; compressed prefix tree and prefix tree default to false.
     */
    public static boolean isMapOptimizerEnabled()
    {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.mapQueryOptimizer.enabled", true);
    }

    public static boolean isNotOptimizerEnabled()
    {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.notMapQueryOptimizer.enabled", true);
    }

    public static boolean isCompressedPrefixTreeOptimizerEnabled()
    {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.compressedPrefixTreeQueryOptimizer.enabled", false);
    }

    public static boolean isStartsWithOptimizerEnabled()
    {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.startsWithQueryOptimizer.enabled", true);
    }

    public static boolean isPrefixTreeOptimizerEnabled()
    {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.prefixTreeQueryOptimizer.enabled", false);
    }

    /**
     * 
     * This method returns if to use just regular string matching for the optimization of the queries.
     */
    public static boolean isSimpleOptimizerEnabled()
    {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.simpleQueryOptimizer.enabled", true);
    }

    public static boolean printToLog()
    {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.printToLog.enabled", true);
    }
    
    /**
     * Delegates with a null lbm, so the filter is built without a record mask.
     */
    public static QueryFilter getQueryFilter(String query)
    {
        return getQueryFilter(query, null);
    }

    /**
     * Constructor failures are logged and null is returned.
     */
    public static QueryFilter getQueryFilter(String query, LogBrowsingManager lbm)
    {

        try
        {
            return new QueryFilter(query, lbm == null ? null : lbm.getRecordMask());
        }
        catch (Exception e)
        {
            log.error("Could not create QueryFilter for query = " + query + ", lbm = " + (lbm != null ? lbm.getId() : null), e);
            return null;
        }
    }


    /**
     * In large-scale mode with pattern use off, the record mask's unique key is used. Otherwise
     * the key is the pattern plus "_" and the source types when they are non-empty, e.g. pattern P
     * with types S gives "P_S". Both branches dereference lbm, so it must be non-null.
     */
    public static String getKeyForMask(LogBrowsingManager lbm)
    {
        boolean largeScale = Configuration.getInstance().isLargeScale();

        String keyForMask;

        if (largeScale && !USE_PATTERN_IN_LARGE_SCALE)
        {
            RecordMask recordMask = lbm.getRecordMask();
            keyForMask = recordMask.getUniqueKey();
        }
        else
        {
            keyForMask = LogAdminHelper.getZalmerioPattern(lbm) + (StringUtil.isNotEmpty(lbm.getSourceTypes()) ? "_" + lbm.getSourceTypes() : "");
        }
        return keyForMask;
    }
    
    /**
     * 
     * Creates a new optimizer with the given queries. Without an lbm, the optimizer
     * for no specific lbm is returned, without cloning.
     * 
     * @param queries
     * @param lbm
     */
    public static QueryOptimizer createQueryOptimizer(Collection<String> queries, LogBrowsingManager lbm)
    {
        QueryOptimizer queryOptimizer = QueryOptimizerFactory.getNewQueryOptimizer();
        // The lbm, possibly null, is passed through to the optimizer.
        queryOptimizer.addQueries(queries, lbm);

        if (lbm == null)
        {
            GetQueryOptimizerForLbmRequest getQueryOptimizerForLbmRequest = new GetQueryOptimizerForLbmRequest();
            getQueryOptimizerForLbmRequest.setShouldClone(false);
            // The object returned here, not the one from the factory, becomes the method's result.
            queryOptimizer = queryOptimizer.getQueryOptimizerForLbm(getQueryOptimizerForLbmRequest);
        }
        
        return queryOptimizer;
    }
    
    /**
     * Null or empty input is returned unchanged. Trimming and lower-casing are each on by default
     * and read per call; e.g. "  Error " becomes "error". toLowerCase uses the default locale.
     */
    public static String getNormalizedString(String s)
    {
        if (StringUtil.isEmpty(s))
        {
            return s;
        }
        
        boolean shouldTrim = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.queries.shouldTrim", true);
        boolean shouldLowerCase = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.queries.shouldLowerCase", true);
                
        if (shouldTrim)
        {
            s = s.trim();
        }
        
        if (shouldLowerCase)
        {
            s = s.toLowerCase();
        }
        
        return s;
    }
}
