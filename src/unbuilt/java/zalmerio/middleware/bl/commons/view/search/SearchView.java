package zalmerio.middleware.bl.commons.view.search;

/**
 * Common view type for typed search results.
 */
public interface SearchView {

	/**
	 * Short type tag naming the kind of search result, such as "table", "events" or
	 * "transactions".
	 */
	String getType();
	
}
