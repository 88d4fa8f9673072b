/*
 * Holds the page size for the data sync tasks table, read from configuration.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks.pojo;

import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;

public class DataSyncTaskTableView {

	/**
	 * Read once when the class loads from "tasks.datasync.items.per.page", with 20 as the default.
	 */
	public static final long ITEMS_PER_PAGE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.datasync.items.per.page", 20L);

	protected long itemsPerPage = ITEMS_PER_PAGE;

	protected Map<String, Long> itemPerPageMap;
	
	
	/**
	 * Each call replaces the map with a single "itemsPerPage" entry.
	 */
	public void addItemPerPageMap() {
		itemPerPageMap = new HashMap<>();
		itemPerPageMap.put("itemsPerPage", ITEMS_PER_PAGE);
	}

	
	
}
