/*
 * Requests a number of threads under the THREADS resource type. The value is an Integer thread
 * count, and the no-argument constructor sets it to 1.
 */
package zalmerio.eye.util.resource;

public class ThreadsResourceRequest extends ResourceRequest {
	
	public static final String THREADS = "THREADS";
	
	public static final int DEFAULT_REQUESTED_NUMER_OF_THREADS = 1;
	
	public ThreadsResourceRequest() {
		super();
		setResourceValue(new Integer(DEFAULT_REQUESTED_NUMER_OF_THREADS));
	}

	public ThreadsResourceRequest(String consumerType, int numThreads) {
		this(consumerType, null, null, new Integer(numThreads));
	}
	
	public ThreadsResourceRequest(String consumerType, String host, String context, Object resourceValue) {
		super(consumerType, host, context, resourceValue);
	}

	public String getResourceType() {
		return THREADS;
	}
	
	/**
	 * Returns -1 when the value is null, for example when the four-argument constructor is given
	 * null.
	 */
	public int getNumberOfThreads() {
		if (getResourceValue() == null) {
			return -1;
		} else {
			Integer numThreads = (Integer) getResourceValue();
			return numThreads.intValue();
		}
	}
}
