package zalmerio.eye.search.data;

/**
 * Will wrap the data requests for operation data.
 * The content will depend on implementation
 *
 */
public class SearchDataModelOperationRequest {
	
	/**
	 * This instance is shared, so changing its fields changes it for every user.
	 */
	public static final SearchDataModelOperationRequest EMPTY_LOGS_REQUEST = new SearchDataModelOperationRequest();
	
	/**
	 * By default one event is requested.
	 */
	protected int numberOfEvents = 1;
	
	protected boolean newStreamingOnly = false;
	

	public int getNumberOfEvents() {
		return numberOfEvents;
	}

	public void setNumberOfEvents(int numberOfEvents) {
		this.numberOfEvents = numberOfEvents;
	}



	public boolean isNewStreamingOnly() {
		return newStreamingOnly;
	}

	public void setNewStreamingOnly(boolean newStreamingOnly) {
		this.newStreamingOnly = newStreamingOnly;
	}

}
