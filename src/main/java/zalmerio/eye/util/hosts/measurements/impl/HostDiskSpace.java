/*
 * Holds one disk space sample for a host device: free and total space, usage percentage and an
 * optional drive type, keyed by device id. It fills itself from an Object[] row, either by fixed
 * positions or through the column indexes in HostMeasurementUpdateInfo. The usage percentage is
 * the value that inRange checks and getMeasurementValue returns, and getAsString writes every
 * field after the timestamp, separated by "*;*".
 */
package zalmerio.eye.util.hosts.measurements.impl;

import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementUpdateInfo;

public class HostDiskSpace extends HostMeasurement
{
	public static final String HOST_DISK_SPACE_TYPE = "diskSpace" ;
	public static final String DEFAULT_DEVICE_ID = "/" ;

	protected String deviceId ;
	/**
	 * -1 marks a figure no update has set; the column-mapped update leaves free space, total space
	 * and drive type untouched, so they keep -1/null or whatever a positional update stored.
	 */
	protected long freeDiskSpace = -1 ;
	protected long totalDiskSpace = -1 ;
	protected double diskSpaceUsagePercentage = -1 ;
	protected String driveType ;


	public String getId()
	{
		return getDeviceId() ;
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

			// An empty id or drive type is written as "-" so the text always has six
			// "*;*"-separated fields.
			String id = getDeviceId() ;
			if ( id != null && id.length() > 0 )
			{
				sb.append(id) ;
			}
			else
			{
				sb.append("-") ;
			}
			sb.append(sep) ;
			sb.append(String.valueOf(getFreeDiskSpace())) ;
			sb.append(sep) ;
			sb.append(String.valueOf(getTotalDiskSpace())) ;
			sb.append(sep) ;
			sb.append(String.valueOf(getDiskSpaceUsagePercentage())) ;
			sb.append(sep) ;
			String type = getDriveType() ;
			if ( type != null && type.length() > 0 )
			{
				sb.append(type) ;
			}
			else
			{
				sb.append("-") ;
			}

			return sb.toString() ;
		}

		return null ;
	}

	/**
	 * The type of the measurement as String
	 * @return
	 * 		HOST_DISK_SPACE_TYPE
	 */
	public String getType()
	{
		return HOST_DISK_SPACE_TYPE ;
	}

	public void update(Object[] values) throws Exception
	{
		// Positional layout: timestamp, device id, free, total, usage percentage, then an optional
		// drive type at index 5. The numbers are parsed without a digit check, so a non-numeric
		// cell throws and stops the update after the fields already set.
		if ( values != null && values.length >= 5 )
		{
			setTimeStampFromObject(values[0]) ;
			setDeviceId( (String) values[1] ) ;
			setFreeDiskSpace(Long.parseLong( (String)values[2] ) );
			setTotalDiskSpace(Long.parseLong( (String)values[3] ) );
			setDiskSpaceUsagePercentage(Double.parseDouble( (String)values[4] ) );

			if ( values.length >= 6 )
			{
				setDriveType((String) values[5]) ;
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

				// A null id falls back to DEFAULT_DEVICE_ID "/".
				if ( id == null )
				{
					id = DEFAULT_DEVICE_ID ;
				}
				setDeviceId(id) ;

				// measurement value
				int valueColIndex = info.getMeasurementValueColumnIndex() ;

				// Only the usage percentage is read from a column; a cell that does not start with
				// a digit keeps the previous value.
				if ( valueColIndex != -1 && ( valueColIndex < values.length ) )
				{
					String usageStr = (String) values[valueColIndex] ;
					if ( usageStr != null && usageStr.length() > 0 )
					{
						if ( Character.isDigit(usageStr.charAt(0)) )
						{
							setDiskSpaceUsagePercentage(Double.parseDouble(usageStr) );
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
		double diskUsage = getDiskSpaceUsagePercentage() ;

		boolean result = true ;
		// -1 leaves a bound open; e.g. usage 91.0 with min 80 and max -1 is in range.
		if ( minValue != -1 )
		{
			result = diskUsage >= minValue ;
		}
		if ( result && maxValue != -1 )
		{
			result = diskUsage <= maxValue ;
		}

		return result ;
	}

	public double getMeasurementValue()
	{
		return getDiskSpaceUsagePercentage() ;
	}


	public String getDeviceId()
	{
		return deviceId ;
	}
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId ;
	}
	public long getFreeDiskSpace()
	{
		return freeDiskSpace ;
	}
	public void setFreeDiskSpace(long freeDiskSpace)
	{
		this.freeDiskSpace = freeDiskSpace ;
	}
	public long getTotalDiskSpace()
	{
		return totalDiskSpace ;
	}
	public void setTotalDiskSpace(long totalDiskSpace)
	{
		this.totalDiskSpace = totalDiskSpace ;
	}
	public double getDiskSpaceUsagePercentage()
	{
		return diskSpaceUsagePercentage ;
	}
	public void setDiskSpaceUsagePercentage(double diskSpaceUsagePercentage)
	{
		this.diskSpaceUsagePercentage = diskSpaceUsagePercentage ;
	}
	public String getDriveType()
	{
		return driveType ;
	}
	public void setDriveType(String driveType)
	{
		this.driveType = driveType ;
	}

}
