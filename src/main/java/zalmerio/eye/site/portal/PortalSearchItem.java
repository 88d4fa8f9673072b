/*
 * Names two search item type strings and holds one item's type.
 */
package zalmerio.eye.site.portal;

public class PortalSearchItem {
	
	public static final String LOG_COLUMN_SEARCH_ITEM_TYPE = "logColumn";
	
	public static final String APPLICATION_SEARCH_ITEM_TYPE = "application";

	protected String searchItemType;
	
}
