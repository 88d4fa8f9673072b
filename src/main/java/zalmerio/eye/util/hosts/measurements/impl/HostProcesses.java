/*
 * Reports the measurement type "processes" but stores no data: update ignores its row, id and text
 * form are null, every range check passes and the value is 0.
 */
package zalmerio.eye.util.hosts.measurements.impl;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;

public class HostProcesses extends HostMeasurement {
	public static final String HOST_PROCESSES_TYPE = "processes" ;

	public String getId()
	{
		return null ;
	}

	public String getAsString()
	{
		if ( !isValid() )
		{
			return null ;
		}

		return null ;
	}

	/**
	 * The type of the measurement as String
	 * @return
	 * 		HOST_PROCESSES_TYPE
	 */
	public String getType()
	{
		return HOST_PROCESSES_TYPE ;
	}

	public void update(Object[] values)
	{
	}

	public boolean inRange(
							double minValue,
							double maxValue
							)
	{
		return true ;
	}

	public double getMeasurementValue()
	{
		return 0 ;
	}

}
