/*
 * Merges the computation infos of a multi-computation info into one disk-space summary: the mean,
 * minimum, maximum and count of the measurement values, plus the mean total disk space.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.util.List;

public class DiskSpaceInfo extends HostMeasurementInfo {
	
	protected double totalDiskSpace = -1;

	public DiskSpaceInfo() {
	}
	
	public void updateValues(HostMeasurementsMultiComputationInfo multiComputationInfo){
		
		double val;
		// NaN marks an unset bound, so the first value seeds both the minimum and the maximum.
		double minValue 				= Double.NaN;
		double maxValue				    = Double.NaN;
		double totalMeasurementValues 	= 0;
		double totalDiskSpaceValues 	= 0;
		
		HostMeasurementComputationInfo computationInfo;
		
		List computationInfos = multiComputationInfo.getComputationInfos();
		
		int count = computationInfos.size();
		for(int i=0;i<count;i++){
			
			computationInfo = (HostMeasurementComputationInfo)computationInfos.get(i);
			
			val = computationInfo.getMeasurementValue();
			if (Double.isNaN(minValue) || val < minValue){
				minValue = val;
			}
			if (Double.isNaN(maxValue) || val > maxValue){
				maxValue = val;
			}
			
			totalMeasurementValues += val;

			// handle instance of computation info DiskSpaceComputationInfo
			if (computationInfo instanceof DiskSpaceComputationInfo){
				// Infos that are not DiskSpaceComputationInfo add nothing to the total but still
				// count in the divisor; totals of 100 and one non-disk info give 100/2 = 50.
				totalDiskSpaceValues += ((DiskSpaceComputationInfo)computationInfo).getTotalDiskSpace();
			}
			
		} // end of for over all computationInfos
		
		setId(multiComputationInfo.getId()); 
		setMeasurementType(multiComputationInfo.getMeasurementType());
		// With an empty list, count is 0, so 0/0 makes the value and total NaN and the minimum and
		// maximum stay NaN.
		setValue(totalMeasurementValues/count);
		setTotalDiskSpace(totalDiskSpaceValues/count);
		setMinValue(minValue); 
		setMaxValue(maxValue);
		setCount(count);
		
	} // end of updateValues
	
	public DiskSpaceInfo(String measurementType, String alertId, String id,
			String alertText, double value, double riskWeight) {
		super(measurementType, alertId, id, alertText, value, riskWeight);
	}
	public double getTotalDiskSpace() {
		return totalDiskSpace;
	}
	public void setTotalDiskSpace(double totalDiskSpace) {
		this.totalDiskSpace = totalDiskSpace;
	}

	
}
