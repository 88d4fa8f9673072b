/*
 * Contract for a query optimizer: query strings are added, optionally bound to a
 * LogBrowsingManager, and records are then matched to the QueryFilters that accept them.
 */
package zalmerio.eye.shredder.impl.optimize;

import java.util.Collection;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.search.ui.SearchResultRecord;

public interface QueryOptimizer extends Cloneable
{
    public void addQuery(String query);
    
    /**
     * A null lbm is passed through here by QueryOptimizerUtil.createQueryOptimizer when no manager
     * is given.
     */
    public void addQuery(String query, LogBrowsingManager lbm);
    
    public void addQueries(Collection<String> queries);
    
    public void addQueries(Collection<String> queries, LogBrowsingManager lbm);
    
    public Collection<QueryFilter> getAcceptingFilters(zalmerio.eye.data.Record record);
    
    public Collection<QueryFilter> getAcceptingFilters(SearchResultRecord record);
    
    public void updateWithLbm(LogBrowsingManager lbm);
    
    public void updateWithLbm(String logBrowser);
    
    /**
     * Takes lbm, lbm id and clone flag from the request; createQueryOptimizer calls it with
     * neither lbm nor id and cloning off.
     */
    public QueryOptimizer getQueryOptimizerForLbm(GetQueryOptimizerForLbmRequest getQueryOptimizerForLbmRequest);
    
    public Collection<QueryFilter> getAllFilters();
    
    public void setAllQueryFilters(Collection<QueryFilter> queryFilters);
}
