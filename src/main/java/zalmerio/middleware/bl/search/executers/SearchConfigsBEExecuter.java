/*
 * Returns the search configurations, read from a new SearchHandler that has no request or config
 * set on it.
 */
package zalmerio.middleware.bl.search.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigObjects;

public class SearchConfigsBEExecuter extends BEExecuter{
    @Override
    protected Object executeProcess() throws Exception {
        SearchHandler searchHandler = new SearchHandler();
        SearchConfigObjects searchConfigs = searchHandler.getSearchConfigs();
        return searchConfigs;
    }
}
