/*
 * Builds the analytic table for a search item. A new SearchHandler is set up with the request and
 * the item's config, its model is set, and the handler then computes the table from the item.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.SearchAnalyticTable;
import zalmerio.middleware.bl.search.pojo.SearchItem;

public class SearchGetAnalyticBEExecuter extends BEExecuter {
    private SearchItem searchItem;
    private HttpServletRequest request;
    public SearchGetAnalyticBEExecuter(HttpServletRequest request, SearchItem searchItem) {	
        this.searchItem = searchItem;
        this.request = request;
    }

    @Override
    protected Object executeProcess() throws Exception {	
        SearchHandler handler = new SearchHandler();
        handler.setRequest(request);
        // searchItem must be non-null; a null item throws NullPointerException here.
        handler.setConfig(searchItem.getConfig());
        handler.setModel();
        SearchAnalyticTable analyticTable = handler.getAnalyticTable(searchItem);
        return analyticTable;
    }

}
