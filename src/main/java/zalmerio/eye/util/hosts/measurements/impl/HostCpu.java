/*
 * Holds one CPU load sample for a host, keyed by a CPU id, within the HostMeasurement contract. A
 * sample arrives as an Object[] row, read either by fixed positions (timestamp, id, load) or
 * through the column indexes in HostMeasurementUpdateInfo. The stored load is then used by
 * getMeasurementValue, the range check and the "*;*"-separated text form.
 */
package zalmerio.eye.util.hosts.measurements.impl;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementUpdateInfo;

public class HostCpu extends HostMeasurement {
	public static final String HOST_CPU_TYPE = "cpu" ;
	public static final String DEFAULT_CPU_ID = "CPU" ;

	protected String cpuId ;
	/**
	 * -1 marks a load that no update has set yet; updates only overwrite it when the source text
	 * starts with a digit.
	 */
	protected double cpuLoadPercentage = -1 ;

	public String getId()
	{
		return getCpuId() ;
	}

	public String getAsString()
	{
		if ( !isValid() )
		{
			return null ;
		}

		// Gives null when isValid() fails or no timestamp text exists; otherwise joins timestamp,
		// id ("-" when empty) and load with "*;*", e.g. "<timestamp>*;*cpu0*;*42.5".
		StringBuffer sb = new StringBuffer() ;
		String sep = "*;*" ;

		String dateStr = getTimestampAsString() ;
		if ( dateStr != null )
		{
			sb.append(dateStr) ;
			sb.append(sep) ;
			String cpuId = getCpuId() ;
			if ( cpuId != null && cpuId.length() > 0 )
			{
				sb.append(cpuId) ;
			}
			else
			{
				sb.append("-") ;
			}
			sb.append(sep) ;
			sb.append(String.valueOf(getCpuLoadPercentage())) ;

			return sb.toString() ;
		}

		return null ;
	}

	/**
	 * The type of the measurement as String
	 * @return
	 * 		HOST_CPU_TYPE
	 */
	public String getType()
	{
		return HOST_CPU_TYPE ;
	}


	public void update(Object[] values) throws Exception
	{
		if ( values != null && values.length >= 3 )
		{
			setTimeStampFromObject(values[0]);
			setCpuId((String)values[1]) ;
			String loadStr = (String) values[2] ;
			if ( loadStr != null && loadStr.length() > 0 )
			{
				// Only text that begins with a digit is parsed, so "N/A", "-1" or ".5" keeps the
				// previous load; text like "12x" still reaches parseDouble and throws
				// NumberFormatException.
				if ( Character.isDigit(loadStr.charAt(0)) )
				{
					setCpuLoadPercentage(Double.parseDouble(loadStr) );
				}
			}
		}
	}

	public void update(
			Object[]							values,
			HostMeasurementUpdateInfo 			info
						) throws Exception
	{
		if ( info != null )
		{
			if ( values != null )
			{
				// date
				int dateColIndex = info.getDateColumnIndex() ;
				// -1 means the row has no such column; an index past the row's end is skipped as
				// well, keeping the old timestamp.
				if ( dateColIndex != -1 && ( dateColIndex < values.length ) )
				{
					setTimeStampFromObject(values[dateColIndex]) ;
				}

				// id
				String id = null ;

				int idColIndex = info.getIdColumnIndex() ;
				if ( idColIndex != -1 && ( idColIndex < values.length ) )
				{
					id = (String) values[idColIndex] ;
				}

				// A missing id column or a null cell falls back to DEFAULT_CPU_ID, so the id is
				// never null after this method.
				if ( id == null )
				{
					id = DEFAULT_CPU_ID ;
				}
				setCpuId(id) ;

				// measurement value
				int valueColIndex = info.getMeasurementValueColumnIndex() ;

				if ( valueColIndex != -1 && ( valueColIndex < values.length ) )
				{
					String loadStr = (String) values[valueColIndex] ;
					if ( loadStr != null && loadStr.length() > 0 )
					{
						if ( Character.isDigit(loadStr.charAt(0)) )
						{
							setCpuLoadPercentage(Double.parseDouble(loadStr) );
						}
					}
				}
			}
		}
		else
		{
			// Without column info the row is read by fixed positions.
			update(values) ;
		}
	}

	public boolean inRange(
							double minValue,
							double maxValue
							)
	{
		double cpuLoad = getCpuLoadPercentage() ;

		boolean result = true ;
		// -1 turns a bound off; e.g. load 42.5 with min -1 and max 40 gives false, and an unset
		// load of -1 fails any min of 0.
		if ( minValue != -1 )
		{
			result = cpuLoad >= minValue ;
		}
		if ( result && maxValue != -1 )
		{
			result = cpuLoad <= maxValue ;
		}

		return result ;
	}

	public double getMeasurementValue()
	{
		return getCpuLoadPercentage() ;
	}


	public String getCpuId()
	{
		return cpuId ;
	}
	public void setCpuId(String cpuId)
	{
		this.cpuId = cpuId ;
	}
	public double getCpuLoadPercentage()
	{
		return cpuLoadPercentage ;
	}
	public void setCpuLoadPercentage(double cpuLoadPercentage)
	{
		this.cpuLoadPercentage = cpuLoadPercentage ;
	}

}
