package zalmerio.eye.computation.impl;

import java.util.Comparator;

import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

/**
 * Orders totals by "type_id", or by the type alone when the id is empty. A null type throws.
 */
public class HostMeasurementTotalsComparator implements Comparator {

	/**
	 * Host Measurement totals compare - used to sort measurements; by 'measurementType' + '_' + 'measurmentId' 
	 */
	public int compare(Object arg0, Object arg1) {
		
		HostMeasurementTotals t0 = (HostMeasurementTotals)arg0;
		HostMeasurementTotals t1 = (HostMeasurementTotals)arg1;
		
		String type0 = t0.getMeasurementType(); 
		String type1 = t1.getMeasurementType();
		
		String id0 = t0.getMeasurementId();
		String id1 = t1.getMeasurementId();
		
		// Append measurement Id to type ; otherwise just type
		
		if ( id0 != null && id0.length() > 0) 
			id0 = type0 + "_" + id0;
		else 
			id0 = type0;
		
		if ( id1 != null && id1.length() > 0) 
			id1 = type1 + "_" + id1;
		else 
			id1 = type1;
		
		return id0.compareTo(id1);
	}

}
