/*
 * Holds one host memory sample: total and free memory and a usage percentage, with no per-device
 * id. Rows reach it by fixed positions or through HostMeasurementUpdateInfo column indexes. The
 * usage percentage is the value range-checked and returned by getMeasurementValue, and getAsString
 * joins timestamp and the three numbers with "*;*".
 */
package zalmerio.eye.util.hosts.measurements.impl;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementUpdateInfo;

public class HostMemory extends HostMeasurement
{
	public static final String HOST_MEMORY_TYPE = "memory" ;
	protected long totalMemory = -1 ;
	protected long freeMemory = -1 ;
	protected double memoryUsagePercentage = -1 ;


	/**
	 * Uses the type name as the id, since no id column is read for memory.
	 */
	public String getId()
	{
		return HOST_MEMORY_TYPE ;
	}

	public String getAsString()
	{
		if ( !isValid() )
		{
			return null ;
		}

		StringBuffer sb = new StringBuffer() ;
		String sep = "*;*" ;

		String dateStr = getTimestampAsString() ;
		if ( dateStr != null )
		{
			sb.append(dateStr) ;
			sb.append(sep) ;
			sb.append(String.valueOf(getTotalMemory())) ;
			sb.append(sep) ;
			sb.append(String.valueOf(getFreeMemory())) ;
			sb.append(sep) ;
			sb.append(String.valueOf(getMemoryUsagePercentage())) ;

			return sb.toString() ;
		}

		return null ;
	}

	/**
	 * The type of the measurement as String
	 * @return
	 * 		HOST_MEMORY_TYPE
	 */
	public String getType()
	{
		return HOST_MEMORY_TYPE ;
	}

	public void update(Object[] values) throws Exception
	{
		// Needs at least four cells: timestamp, total, free, usage. All three numbers are parsed
		// without a digit check, so a non-numeric cell throws NumberFormatException after the
		// timestamp is already set.
		if ( values != null && values.length >= 4 )
		{
			setTimeStampFromObject(values[0]);
			setTotalMemory(Long.parseLong((String)values[1]) );
			setFreeMemory(Long.parseLong((String)values[2]) );
			setMemoryUsagePercentage(Double.parseDouble((String)values[3]) ) ;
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
				if ( dateColIndex != -1 && ( dateColIndex < values.length ) )
				{
					setTimeStampFromObject(values[dateColIndex]) ;
				}


				// measurement value
				int valueColIndex = info.getMeasurementValueColumnIndex() ;

				if ( valueColIndex != -1 && ( valueColIndex < values.length ) )
				{
					String memoryUsageStr = (String) values[valueColIndex] ;
					if ( memoryUsageStr != null && memoryUsageStr.length() > 0 )
					{
						if ( Character.isDigit(memoryUsageStr.charAt(0)) )
						{
							setMemoryUsagePercentage(Double.parseDouble(memoryUsageStr) );
						}
					}
				}
			}
		}
		else
		{
			update(values) ;
		}
	}

	public boolean inRange(
							double minValue,
							double maxValue
							)
	{
		double memoryUsage = getMemoryUsagePercentage() ;

		boolean result = true ;
		// -1 leaves a bound open; e.g. usage 75 with min 50 and max 70 fails the max check and
		// gives false.
		if ( minValue != -1 )
		{
			result = memoryUsage >= minValue ;
		}
		if ( result && maxValue != -1 )
		{
			result = memoryUsage <= maxValue ;
		}

		return result ;
	}

	public double getMeasurementValue()
	{
		return getMemoryUsagePercentage() ;
	}


	public long getTotalMemory()
	{
		return totalMemory ;
	}
	public void setTotalMemory(long totalMemory)
	{
		this.totalMemory = totalMemory ;
	}
	public long getFreeMemory()
	{
		return freeMemory ;
	}
	public void setFreeMemory(long freeMemory)
	{
		this.freeMemory = freeMemory ;
	}
	public double getMemoryUsagePercentage()
	{
		return memoryUsagePercentage ;
	}
	public void setMemoryUsagePercentage(double memoryUsagePercentage)
	{
		this.memoryUsagePercentage = memoryUsagePercentage ;
	}

}
