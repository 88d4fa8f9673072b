/*
 * Carries one measurement sample for computation: id, type, value, raw timestamp and a time passed
 * in by the caller for stepping. classesMap maps a measurement type to a class name, and
 * getHostMeasurementComputationInfo builds an instance of that class. The caller then fills the
 * instance with updateFromHostMeasurement. execResultComp orders samples by timestamp, then by id.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;

public class HostMeasurementComputationInfo
{
	protected String id;
	protected String measurementType;
	protected double measurementValue;
	protected long measurementTime;
	/**
	 * This is set only from the caller's argument, never from the HostMeasurement, so it can
	 * differ from measurementTime.
	 */
	protected long measurementTimeByStep;
	/**
	 * Filled once by the static block below and read only by the factory method; it holds type
	 * strings mapped to class names.
	 */
	protected final static HashMap classesMap = new HashMap();


	public HostMeasurementComputationInfo(String id, String measurementType, double measurementValue, long measurementTime, long measurementTimeByStep) 
	{
		this.id = id;
		this.measurementType = measurementType;
		this.measurementValue = measurementValue;
		this.measurementTime = measurementTime;
		this.measurementTimeByStep = measurementTimeByStep;
	}

	static
	{
		// "cpu" and "memory" use this base class and "diskSpace" uses a subclass. Any other type
		// makes the factory return null.
		classesMap.put("cpu", "zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationInfo");
		classesMap.put("memory", "zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationInfo");
		classesMap.put("diskSpace", "zalmerio.eye.util.hosts.measurements.computation.DiskSpaceComputationInfo");
	}


	public HostMeasurementComputationInfo() 
	{
	}

	/**
	 * The id, type, value and timestamp come from the HostMeasurement. The step time comes only
	 * from the argument.
	 */
	public void updateFromHostMeasurement(HostMeasurement measurement, long measurementTimeByStep)
	{
		setId(measurement.getId());
		setMeasurementType(measurement.getType());
		setMeasurementValue(measurement.getMeasurementValue());
		setMeasurementTime(measurement.getTimestamp());
		this.measurementTimeByStep = measurementTimeByStep; 
	}


	/**
	 * Configurator.createInstance builds the object from the mapped class name, so its fields stay
	 * unset until updateFromHostMeasurement is called.
	 */
	public static HostMeasurementComputationInfo getHostMeasurementComputationInfo(String measurementType)
	{
		HostMeasurementComputationInfo hostMeasurementComputationInfo = null;

		String clsName = (String)classesMap.get(measurementType);
		if(clsName != null)
			hostMeasurementComputationInfo = (HostMeasurementComputationInfo)Configurator.createInstance(clsName);

		return hostMeasurementComputationInfo;
	}


	public final static HostMeasurementComputationInfoComparator execResultComp = new HostMeasurementComputationInfoComparator();

	static class HostMeasurementComputationInfoComparator implements Comparator, Serializable
	{
		private static final long serialVersionUID = -5524693268024620407L;

		/**
		 * Nulls sort first, then samples go by ascending measurementTime, with ties broken by the
		 * natural order of the id strings. Two samples at time 1000 with ids "a" and "b" sort "a"
		 * first.
		 */
		public int compare(Object o1, Object o2)
		{
			if(o1 == null)
				return -1;

			if(o2 == null)
				return 1;
	 
			HostMeasurementComputationInfo e1 = (HostMeasurementComputationInfo)o1;
			HostMeasurementComputationInfo e2 = (HostMeasurementComputationInfo)o2;

			long st1 = e1.getMeasurementTime();
			long st2 = e2.getMeasurementTime();

			if(st1 < st2)
				return -1;
			else if(st1 > st2)
				return 1;

			String n1 = e1.getId();
			String n2 = e2.getId();

			return n1.compareTo(n2);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}


	public double getMeasurementValue() {
		return measurementValue;
	}


	public void setMeasurementValue(double measurementValue) {
		this.measurementValue = measurementValue;
	}


	public long getMeasurementTime() {
		return measurementTime;
	}


	public void setMeasurementTime(long measurementTime) {
		this.measurementTime = measurementTime;
	}

	public long getMeasurementTimeByStep()
	{
		return measurementTimeByStep;
	}

	public void setMeasurementTimeByStep(long measurementTimeByStep)
	{
		this.measurementTimeByStep = measurementTimeByStep;
	}


	/**
	 * The id and type are left out, and the timestamp is shown as a java.util.Date.
	 */
	public String toString()
	{
		return "measurementValue = " + measurementValue + ", measurementTime = " + new Date(measurementTime);
	}
}
