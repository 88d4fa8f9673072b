/*
 * Holds a list of measurements, which its constructor leaves null.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.List;

public class HostMeasurementsExecutionQuery {
	
	protected List measurements;

	
	public HostMeasurementsExecutionQuery() {
		
	}
	
}
