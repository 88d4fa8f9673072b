package zalmerio.eye.search.data;

/**
 * Will wrap the data response for operation data.
 * The content will depend on implementation
 *
 */
public class SearchDataModelOperationResponse {
	
	/**
	 * Stays null until set, so callers must handle a missing result.
	 */
	protected SearchDataModelEvent[] dataEvents = null;

	public SearchDataModelEvent[] getDataEvents() {
		return dataEvents;
	}

	public void setDataEvents(SearchDataModelEvent[] dataEvents) {
		this.dataEvents = dataEvents;
	}

}
