package zalmerio.eye.site.run;

/**
 * 
 * Runner for indexing, running reports and dashboard requests
 * 
 *
 */
public interface Runner {

	public String getId();

	public String getName();

	/**
	 *  Report, Index
	 */
	public String getType();

	public Thread getThread();

	/**
	 * 
	 * @return execution runtime in millisecond from start of running
	 */
	public long getExecutionTime();
	
}
