/*
 * Simple query whose search text forms its key after "SimpleQuery-". It names its handler classes
 * and reports an index reference but no complex reference.
 */
package zalmerio.eye.shredder.conf.query.simple;

/**
 * The actual class to use for non-complex queries
 *
 *
 */
public class ShredderQuerySimpleQueryInfo    extends ShredderQueryAbstractSearchInfo {

	private static final long serialVersionUID = 1493342960711204090L;

	/**
	 * Defaults to empty, so a no-argument instance has the key "SimpleQuery-" and not
	 * "SimpleQuery-null".
	 */
	protected String searchQuery = "";

	public ShredderQuerySimpleQueryInfo() {
	}

	public ShredderQuerySimpleQueryInfo(String searchQuery) {
		this.searchQuery = searchQuery;
	}
	

	/**
	 * Two instances with the same search text share one key, whatever their minimum steps.
	 */
	@Override
	public String getCurrentKey()
	{
		return "SimpleQuery-" + searchQuery;
	}

	@Override
	public String getType() {
		return "SimpleQuery";
	}

	@Override
	public String getHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryInfoSimpleQueryHandler";
	}
	
	@Override
	public String getLogsHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryLogsSimpleQueryHandler";
	}


	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}
	
	/**
	 * Reports no complex reference and, below, an index reference.
	 */
	@Override
	public boolean isUsingComplexRef()
	{
		return false;
	}
	
	@Override
	public boolean isUsingIndexRef()
	{
		return true;
	}
}
