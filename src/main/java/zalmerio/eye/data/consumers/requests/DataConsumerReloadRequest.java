package zalmerio.eye.data.consumers.requests;

/**
 * This class is a request for data consumer to load configuration
 */
public class DataConsumerReloadRequest {
	
	/**
	 * Defaults to false when the no-arg constructor is used.
	 */
	private boolean includeStyles;
	
	public DataConsumerReloadRequest() {};
	
	/**
	 * Pass true to have styles loaded along with the rest of the configuration.
	 */
	public DataConsumerReloadRequest(boolean includeStyles){
		this.includeStyles = includeStyles;
	};

	public boolean isIncludeStyles() {
		return includeStyles;
	}

	public void setIncludeStyles(boolean includeStyles) {
		this.includeStyles = includeStyles;
	}
	
	
}
