package zalmerio.eye.data.consumers.requests;

import zalmerio.eye.data.consumers.DataConsumerRef;

/**
 * This class is a request to optimize a data consumer like compacting the data for better performance
 */
public class DataConsumerOptimizeRequest {
	
	/**
	 * Here we keep the last data ref that this data consumer reached (the best place to start next optimization)
	 */
	protected DataConsumerRef consumerRef; 
	
	
	
	public DataConsumerOptimizeRequest() {};
	
	/**
	 * The ref is stored as given, and a null ref is allowed and read back by getLastRefKey as no
	 * last key.
	 */
	public DataConsumerOptimizeRequest(DataConsumerRef consumerRef){
		this.consumerRef = consumerRef;
	};
	
		
	/**
	 * Returns null when no consumer ref was given, so callers must handle a missing starting
	 * point.
	 */
	public String getLastRefKey(){
		return consumerRef == null ? null : consumerRef.getLastDataRefKey();
	}
	

	
	public DataConsumerRef getConsumerRef() {
		return consumerRef;
	}

	public void setConsumerRef(DataConsumerRef consumerRef) {
		this.consumerRef = consumerRef;
	}
}
