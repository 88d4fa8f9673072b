/*
 * A composite measurement that groups many HostMeasurement objects in a two-level map, first by
 * type and then by id, so a later part with the same type and id replaces the earlier one.
 * Aggregate queries flatten the groups: getAsString joins the parts' strings, inRange is true when
 * any part is in range, and getMeasurementValue returns the largest part value. The static
 * addHostMeasurement merges two measurements into one result. write emits the parts type by type,
 * in the order given by HostMeasurement.getMeasurementTypes, and sorted within each type by
 * hostMeasurementComp.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HostMeasurements extends HostMeasurement {

	protected String type;
	/**
	 * Maps a type to a HashMap of id to HostMeasurement, and is filled only by addHostMeasurement.
	 */
	protected HashMap measurements = new HashMap();
	
	
	public HostMeasurements() {
		
	}
	
	/**
	 * Counts types, not parts: two cpu parts with different ids give 1.
	 */
	public int getMeasurementsLength() {
		return measurements.size();
	}

	
	public HostMeasurement[] getMeasurements() {
		
		// measurements are grouped in a map per type
		List allMeasurements = new LinkedList();
		Iterator it = this.measurements.values().iterator();
		
		while (it.hasNext())
			allMeasurements.addAll(((HashMap)it.next()).values());
		
		return (HostMeasurement[])allMeasurements.
				toArray(new HostMeasurement[allMeasurements.size()]);
	}
	
	
	public void addHostMeasurement(HostMeasurement hostMeasurement) {
		
		HashMap measurementsOfType = 
			(HashMap)this.measurements.get(hostMeasurement.getType());
		
		if (measurementsOfType == null) {
			measurementsOfType = new HashMap();
			this.measurements.put(hostMeasurement.getType(), measurementsOfType);
		}
		measurementsOfType.put(hostMeasurement.getId(), hostMeasurement);
	}
	

	@Override
	public String getId() {
		return "hostMeasurements";
	}

	@Override
	public String getAsString() {
		
		// When there are no parts the loop appends nothing, so a valid composite yields the empty
		// string.
		if (isValid() == false)
			return null;
		
		HostMeasurement[] hostMeasurements = getMeasurements();
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < hostMeasurements.length; i++) {
			
			// The newline goes only between parts, so the result has no trailing newline.
			if (sb.length() > 0)
				sb.append("\n");
			
			sb.append(hostMeasurements[i].getAsString());
		}
		
		return sb.toString();
	}

	@Override
	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void update(Object[] dataObjects) throws Exception {
		
	}
	
	
	@Override
	public boolean inRange(double minValue, double maxValue) {
		
		HostMeasurement[] measurements = getMeasurements();
		
		for (int i = 0; i < measurements.length; i++) {
			
			if (measurements[i].inRange(minValue, maxValue))
				return true;
		}
		return false;
	}
	

	@Override
	public double getMeasurementValue() {

		// Starts at 0, so no parts or only negative values give 0. For example, parts 2.5 and 7
		// give 7.
		double value = 0;
		HostMeasurement[] measurements = getMeasurements();
		
		for (int i = 0; i < measurements.length; i++) {
			
			if (measurements[i].getMeasurementValue() > value)
				value = measurements[i].getMeasurementValue();
		}
		return value;
	}

	
	public static HostMeasurement addHostMeasurement(HostMeasurement measurement,
			HostMeasurement measurementToAdd) {
		
		HostMeasurements result = null;
		
		// An existing composite is changed in place and returned, with measurementToAdd stored
		// under its type and id.
		if (measurement instanceof HostMeasurements) {
			
			result = (HostMeasurements)measurement;
			result.addHostMeasurement(measurementToAdd);
		}
		else {
			
			// The same type and id means the new measurement replaces the old one outright instead
			// of forming a composite.
			if (measurement.getType().equals(measurementToAdd.getType()) &&
				measurement.getId().equals(measurementToAdd.getId()))
				return measurementToAdd;
			
			result = new HostMeasurements();
			result.addHostMeasurement(measurement);
			result.addHostMeasurement(measurementToAdd);
		}
		return result;
	}
	
	
	protected HostMeasurement[] getMeasurementsByType(String measurementType) {
		
		HashMap measurementsMap = (HashMap)this.measurements.get(measurementType);
		
		// Returns null rather than an empty array so that write can skip the type.
		if (measurementsMap == null || measurementsMap.isEmpty())
			return null;
		
		List measurementsList = new LinkedList(measurementsMap.values());
		
		Collections.sort(measurementsList, HostMeasurement.hostMeasurementComp);
		
		return (HostMeasurement[])measurementsList.
					toArray(new HostMeasurement[measurementsList.size()]);
	}
	
	
	@Override
	public void write(HostMeasurementWriteQuery query) {
		
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		
		// Types stored in the map but not listed by getMeasurementTypes are never written.
		for (int i = 0; i < measurementTypes.length; i++) {
			
			HostMeasurement[] hostMeasurements = 
				getMeasurementsByType(measurementTypes[i]);
			
			if (hostMeasurements == null)
				continue;
			
			for (int j = 0; j < hostMeasurements.length; j++) {
				
				hostMeasurements[j].write(query);
			}
		}
	}
}
