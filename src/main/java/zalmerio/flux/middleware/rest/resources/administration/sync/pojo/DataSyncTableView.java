/*
 * Holds paging settings for a data-sync table.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo;

import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;

@Deprecated
public class DataSyncTableView {

    /**
     * Read once, when the class loads, from tasks.datasync.items.per.page with a fallback of 20,
     * so later property changes don't reach it.
     */
    public static final long ITEMS_PER_PAGE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.datasync.items.per.page", 20L);

    protected long itemsPerPage = ITEMS_PER_PAGE;
    protected Map<String, Long> itemPerPageMap;

    /**
     * Builds a new map on each call, under the single key itemsPerPage, with the class-wide
     * constant rather than the instance's itemsPerPage field.
     */
    public void addItemPerPageMap() {
        itemPerPageMap = new HashMap<>();
        itemPerPageMap.put("itemsPerPage", ITEMS_PER_PAGE);
    }

}
