/*
 * Pairs each custom search-model status with its message text; NONE carries empty text.
 */
package zalmerio.eye.search;

public enum SearchModelCustomStatus {
	
	NONE(""),
	LOADING_PAGE_RESULTS("Fetching page results...");
	
	private final String message;
	
	private SearchModelCustomStatus(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return this.message;
	}

}
