/*
 * Resource request of type THREADS whose resource value holds a thread count, set to 1 by the
 * no-argument constructor. getNumberOfThreads unboxes that value and returns -1 when it is null; a
 * value that is not an Integer makes the cast throw ClassCastException.
 */
package zalmerio.eye.util.resource;

public class ThreadsResourceRequest extends ResourceRequest {

	public static final String THREADS = "THREADS"; 
	
	@Override
	public String getResourceType() {
		return THREADS;
	}
	
	public static final int DEFAULT_REQUESTED_NUMER_OF_THREADS = 1; 
	
	
	public ThreadsResourceRequest() {
		//default value to 1
		setResourceValue(DEFAULT_REQUESTED_NUMER_OF_THREADS);
	}
	
	
	public ThreadsResourceRequest(String consumerType, int numThreads) {
		// Passes null host and context; numThreads is autoboxed to the Integer that
		// getNumberOfThreads expects.
		this(consumerType, null, null,  numThreads);
	}
	
	public ThreadsResourceRequest(String consumerType, String host, String context, Object resourceValue) {
		super(consumerType, host,  context, resourceValue);
	}
	
	public int getNumberOfThreads () {
		if(getResourceValue() == null) {
			return -1;//Error
		}
		Integer numThreads = (Integer)getResourceValue();
		return numThreads;
	}
	
}
