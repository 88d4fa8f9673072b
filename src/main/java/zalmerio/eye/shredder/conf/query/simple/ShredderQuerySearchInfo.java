/*
 * Simple search query whose search text makes up its key after "SimpleSearch-", with handler and
 * logs handler class names.
 */
package zalmerio.eye.shredder.conf.query.simple;

/**
 * The actual class to use for non-complex queries
 *
 *
 */
public class ShredderQuerySearchInfo   extends ShredderQueryAbstractSearchInfo {

	private static final long serialVersionUID = 1338598708546330985L;

	/**
	 * There is no default, so the no-argument constructor leaves this null.
	 */
	protected String searchQuery;

	public ShredderQuerySearchInfo() {
	}

	public ShredderQuerySearchInfo(String searchQuery) {
		this.searchQuery = searchQuery;
	}
	
	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	/**
	 * A null search query gives "SimpleSearch-null"; equal search strings share one key.
	 */
	@Override
	public String getCurrentKey()
	{
		return "SimpleSearch-" + searchQuery;
	}

	@Override
	public String getType() {
		return "SimpleSearch";
	}

	@Override
	public String getHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryInfoSimpleSearchHandler";
	}
	
	@Override
	public String getLogsHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryLogsSimpleSearchHandler";
	}


	
}
