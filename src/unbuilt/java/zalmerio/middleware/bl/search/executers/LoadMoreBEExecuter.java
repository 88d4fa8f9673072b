/*
 * Returns the next batch of search results for a load-more item. It uses a SearchHandler from
 * setHandler, or builds one from the request and the item's config when none was given.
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

    /**
     * @param handler SearchHandler that should already contain a model
     */
    public void setHandler(SearchHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Object executeProcess() throws Exception {
        if (handler == null) { // whenever handler is null, recreate it
            // The built handler is kept in the field, so later calls on this executer reuse it
            // instead of rebuilding the model.
            handler = new SearchHandler();
            handler.setRequest(request);
            handler.setConfig(item.getConfig());
            handler.setModel();
        }
        // The item is used both to configure a built handler and to pick the results to load.
        return handler.getLoadMoreItems(item);
    }
}
