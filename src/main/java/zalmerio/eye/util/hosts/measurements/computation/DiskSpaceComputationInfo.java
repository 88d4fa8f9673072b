/*
 * Computation info that also carries the host's total disk space, which stays -1 until set.
 * updateFromHostMeasurement runs the superclass update first and then copies the total only from a
 * HostDiskSpace measurement.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.impl.HostDiskSpace;

public class DiskSpaceComputationInfo extends HostMeasurementComputationInfo {

	protected long totalDiskSpace = -1;

	public DiskSpaceComputationInfo() {

	}
	public DiskSpaceComputationInfo(String id, String measurementType,
			double measurementValue, long measurementTime,
			long measurementTimeByStep) {
		super(id, measurementType, measurementValue, measurementTime,
				measurementTimeByStep);

	}
	public void updateFromHostMeasurement(HostMeasurement measurement, long measurementTimeByStep){
		super.updateFromHostMeasurement(measurement, measurementTimeByStep);
		
		// Any other measurement type leaves the previous total in place, -1 if none was ever set.
		if (measurement instanceof HostDiskSpace){
			setTotalDiskSpace(((HostDiskSpace)measurement).getTotalDiskSpace());
		}		
	} // end of updateFromHostMeasurement
	
	public long getTotalDiskSpace() {
		return totalDiskSpace;
	}
	public void setTotalDiskSpace(long totalDiskSpace) {
		this.totalDiskSpace = totalDiskSpace;
	}

}
