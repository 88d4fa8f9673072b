package zalmerio.eye.reports.health.ui;

import zalmerio.eye.computation.ComputationResults;

/**
 * Narrows a cache update query to one host and measurement type, used together with a computation
 * result.
 */
public class DashboardUpdateHostCacheQuery extends DashboardUpdateCacheQuery {
	
	/**
	 * Both host and measurementType stay null unless the three-argument constructor or the setters
	 * are used.
	 */
	protected String host;
	protected String measurementType;

	/**
	 * Constructs a new <code>DashboardUpdateHostCacheQuery</code> instance.
	 */
	public DashboardUpdateHostCacheQuery() {
	}

	/**
	 * Constructs a new <code>DashboardUpdateHostCacheQuery</code> instance.
	 * @param logsIds
	 * @param startTime
	 * @param endTime
	 */
	public DashboardUpdateHostCacheQuery(java.util.HashSet logsIds, long startTime, long endTime) {
		super(logsIds, startTime, endTime);
	}
	
	/**
	 * Constructs a new <code>DashboardUpdateHostCacheQuery</code> instance.
	 * @param startTime
	 * @param endTime
	 */
	public DashboardUpdateHostCacheQuery(long startTime, long endTime) {
		super(startTime, endTime);
	}
		
	/**
	 * Constructs a new <code>DashboardUpdateHostCacheQuery</code> instance.
	 * @param computationResults
	 * @param host
	 * @param measurementType
	 */
	public DashboardUpdateHostCacheQuery(ComputationResults computationResults, String host, String measurementType) {
		// Times stay -1 and id sets stay null in this form, since the parent constructor sets only
		// the computation result.
		super(computationResults);
		this.host = host;
		this.measurementType = measurementType;
	}
	/**
	 * Getter of the property <tt>host</tt>
	 * @return  Returns the host.
	 * 
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Setter of the property <tt>host</tt>
	 * @param host  The host to set.
	 * 
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Getter of the property <tt>measurementType</tt>
	 * @return  Returns the measurementType.
	 * 
	 */
	public String getMeasurementType() {
		return measurementType;
	}

	/**
	 * Setter of the property <tt>measurementType</tt>
	 * @param measurementType  The measurementType to set.
	 * 
	 */
	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}
}
