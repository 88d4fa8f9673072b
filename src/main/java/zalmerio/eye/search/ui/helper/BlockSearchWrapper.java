/*
 * Mutable result holder filled by BlockSearchHelper: a flag saying whether the search is blocked,
 * plus an error title and message for display; it starts unblocked with null texts, and the
 * setters apply no checks.
 */
package zalmerio.eye.search.ui.helper;

public class BlockSearchWrapper {
	protected boolean blockSearch                  = false;
    protected String blockSearchErrorTitle         = null;
    protected String blockSearchErrorMessage       = null;
	
	public boolean isBlockSearch() {
		return blockSearch;
	}
	public void setBlockSearch(boolean blockSearch) {
		this.blockSearch = blockSearch;
	}
	public String getBlockSearchErrorTitle() {
		return blockSearchErrorTitle;
	}
	public void setBlockSearchErrorTitle(String blockSearchErrorTitle) {
		this.blockSearchErrorTitle = blockSearchErrorTitle;
	}
	public String getBlockSearchErrorMessage() {
		return blockSearchErrorMessage;
	}
	public void setBlockSearchErrorMessage(String blockSearchErrorMessage) {
		this.blockSearchErrorMessage = blockSearchErrorMessage;
	}
	
	
	

}
