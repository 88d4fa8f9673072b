/*
 * Returns the next batch of search results for a LoadMoreItem through a SearchHandler.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.LoadMoreItem;

public class LoadMoreBEExecuter extends BEExecuter {
    private final HttpServletRequest request;
    private final LoadMoreItem item;
    private SearchHandler handler;

    public LoadMoreBEExecuter(HttpServletRequest request, LoadMoreItem item) {
        this.request = request;
        this.item = item;
    }

    public void setHandler(SearchHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Object executeProcess() throws Exception {
        // An injected handler is used as is; otherwise a new one is built from the servlet request
        // and the item's config, and setModel runs after both are set.
        if (handler == null) {
            handler = new SearchHandler();
            handler.setRequest(request);
            handler.setConfig(item.getConfig());
            handler.setModel();
        }

        return handler.getLoadMoreItems(item);
    }
}
