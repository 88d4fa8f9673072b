/*
 * Holds four activity timestamps (keep-alive, indexing directory, dump file, memory log), a
 * validity flag and the time they were found invalid, and derives a grace deadline and a user
 * message from them. Timestamps default to -1, meaning unset. areTimestampsValid compares this
 * stored set with a current set within a delta. The grace deadline is invalidTimestampsTimestamp
 * plus an interval read at construction, rounded to the next midnight while still ahead, and both
 * isAllowGrace and getMessage rely on it.
 */
package zalmerio.eye.security.timestamps;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import zalmerio.eye.security.ZalmeRioLicenseIntervals;
import zalmerio.eye.util.DateUtil;

public class ZalmeRioLicenseTimestampsInfo implements Serializable
{

	private static final long serialVersionUID = 6006562839591899278L;

	public static final int VALID_MODE_ANY = 0;
	public static final int VALID_MODE_ALL = 1;

	private static final int KEEP_ALIVE_TIMESTAMP_INDEX = 0;
	private static final int INDEXING_DIRECTORY_TIMESTAMP_INDEX = 1;
	private static final int DUMP_FILE_TIMESTAMP_INDEX = 2;
	private static final int MEMORY_LOG_TIMESTAMP_INDEX = 3;

	private boolean valid;
	/**
	 * Indexed by the *_INDEX constants; toString shows -1 as N/A.
	 */
	private long[] timestamps = new long[4];
	/**
	 * While this is unset (-1), a grace of 86400000 gives an end time of 86399999, long past, so
	 * isAllowGrace is false.
	 */
	private long invalidTimestampsTimestamp = -1;
	/**
	 * Looked up for each instance when it is created, and not copied by the copy constructor.
	 */
	private long gracePeriod = ZalmeRioLicenseIntervals.getInstance ().getInterval ("INTERVAL_INVALID_LIMITED_LICENSE_FILES");

	public ZalmeRioLicenseTimestampsInfo ()
	{
		for (int i = 0; i < timestamps.length; i++)
		{
			timestamps[i] = -1;
		}
	}

	public ZalmeRioLicenseTimestampsInfo (ZalmeRioLicenseTimestampsInfo other)
	{
		// this() runs the field initializers, so gracePeriod comes from the intervals rather than
		// from other.
		this ();

		this.valid = other.valid;
		this.setKeepAliveTimestamp (other.getKeepAliveTimestamp ());
		this.setIndexingDirectoryTimestamp (other.getIndexingDirectoryTimestamp ());
		this.setDumpFileTimestamp (other.getDumpFileTimestamp ());
		this.setMemoryLogTimestamp (other.getMemoryLogTimestamp ());
		this.invalidTimestampsTimestamp = other.invalidTimestampsTimestamp;
	}

	public boolean isValid ()
	{
		return valid;
	}

	public void setValid (boolean valid)
	{
		this.valid = valid;
	}

	public long getKeepAliveTimestamp ()
	{
		return timestamps[KEEP_ALIVE_TIMESTAMP_INDEX];
	}

	public void setKeepAliveTimestamp (long keepAliveTimestamp)
	{
		timestamps[KEEP_ALIVE_TIMESTAMP_INDEX] = keepAliveTimestamp;
	}

	public long getIndexingDirectoryTimestamp ()
	{
		return timestamps[INDEXING_DIRECTORY_TIMESTAMP_INDEX];
	}

	public void setIndexingDirectoryTimestamp (long indexingDirectoryTimestamp)
	{
		timestamps[INDEXING_DIRECTORY_TIMESTAMP_INDEX] = indexingDirectoryTimestamp;
	}

	public long getDumpFileTimestamp ()
	{
		return timestamps[DUMP_FILE_TIMESTAMP_INDEX];
	}

	public void setDumpFileTimestamp (long dumpFileTimestamp)
	{
		timestamps[DUMP_FILE_TIMESTAMP_INDEX] = dumpFileTimestamp;
	}

	public long getMemoryLogTimestamp ()
	{
		return timestamps[MEMORY_LOG_TIMESTAMP_INDEX];
	}

	public void setMemoryLogTimestamp (long memoryLogTimestamp)
	{
		timestamps[MEMORY_LOG_TIMESTAMP_INDEX] = memoryLogTimestamp;
	}

	/**
	 * A timestamp passes when it is strictly less than allowedDelta away; e.g. with a delta of
	 * 1000, 5000 vs 5999 passes and 5000 vs 6000 fails. Two unset values (-1) differ by 0 and
	 * pass. Any other mode returns false.
	 */
	public boolean areTimestampsValid (ZalmeRioLicenseTimestampsInfo currentTimestampsInfo, long allowedDelta, int mode)
	{
		boolean areTimestampsValid = false;

		boolean keepAliveTimestampValid = Math.abs (currentTimestampsInfo.getKeepAliveTimestamp () - this.getKeepAliveTimestamp ()) < allowedDelta;
		boolean indexingDirectoryTimestampValid = Math.abs (currentTimestampsInfo.getIndexingDirectoryTimestamp () - this.getIndexingDirectoryTimestamp ()) < allowedDelta;
		boolean dumpFileTimestampValid = Math.abs (currentTimestampsInfo.getDumpFileTimestamp () - this.getDumpFileTimestamp ()) < allowedDelta;
		boolean memoryLogTimestampValid = Math.abs (currentTimestampsInfo.getMemoryLogTimestamp () - this.getMemoryLogTimestamp ()) < allowedDelta;

		if (mode == VALID_MODE_ANY)
		{
			areTimestampsValid = keepAliveTimestampValid ||
					indexingDirectoryTimestampValid ||
					dumpFileTimestampValid ||
					memoryLogTimestampValid;
		}
		else if (mode == VALID_MODE_ALL)
		{
			// Only the keep-alive and indexing-directory checks count in this mode.
			areTimestampsValid = keepAliveTimestampValid &&
					indexingDirectoryTimestampValid;
		}

		return areTimestampsValid;
	}

	/**
	 * True only while a positive deadline lies in the future.
	 */
	public boolean isAllowGrace ()
	{
		return getGracePeriodEndTime () > 0 && System.currentTimeMillis () < getGracePeriodEndTime ();
	}

	public long getGracePeriod ()
	{
		return gracePeriod;
	}

	public long getInvalidTimestampsTimestamp ()
	{
		return invalidTimestampsTimestamp;
	}

	public void setInvalidTimestampsTimestamp (long invalidTimestampsTimestamp)
	{
		this.invalidTimestampsTimestamp = invalidTimestampsTimestamp;
	}

	public long getGracePeriodEndTime ()
	{
		// A negative grace period means no deadline.
		if (gracePeriod < 0)
		{
			return -1;
		}

		long endTime = invalidTimestampsTimestamp + gracePeriod;

		// E.g. an unset invalid time (-1) with zero grace gives -1.
		if (endTime < 0)
		{
			return -1;
		}

		// a grace period still running ends at the start of the following day
		if (endTime > System.currentTimeMillis ())
		{
			Calendar calendar = Calendar.getInstance ();
			calendar.setTimeInMillis (endTime);
			calendar.set (Calendar.MILLISECOND, 0);
			calendar.set (Calendar.SECOND, 0);
			calendar.set (Calendar.MINUTE, 0);
			calendar.set (Calendar.HOUR_OF_DAY, 0);
			// In the default time zone, an end time of 14:30 becomes 00:00 of the next day.
			calendar.add (Calendar.DAY_OF_MONTH, 1);

			endTime = calendar.getTimeInMillis ();
		}

		return endTime;
	}

	public String getMessage ()
	{
		if (isValid ())
		{
			return null;
		}

		StringBuffer message = new StringBuffer ();
		message.append ("License Notification: A major license problem was detected");

		// Without grace the message says use is blocked; with grace it names the deadline.
		if (isAllowGrace ())
		{
			long endTime = getGracePeriodEndTime ();
			if (endTime > 0)
			{
				message.append ("; ZalmeRio will stop working on " + DateUtil.transformDateToString (new Date (endTime)));
			}
		}
		else
		{
			message.append ("; ZalmeRio cannot be used until a valid license is saved");
		}

		return message.toString ();
	}

	public String toString ()
	{
		StringBuffer buffer = new StringBuffer ();

		buffer.append ("[KEEP_ALIVE_TIMESTAMP=");
		buffer.append (timestamps[KEEP_ALIVE_TIMESTAMP_INDEX] == -1 ? "N/A" : new Date (timestamps[KEEP_ALIVE_TIMESTAMP_INDEX]).toString ());
		buffer.append (", INDEXING_DIRECTORY_TIMESTAMP=");
		buffer.append ("" + (timestamps[INDEXING_DIRECTORY_TIMESTAMP_INDEX] == -1 ? "N/A" : new Date (timestamps[INDEXING_DIRECTORY_TIMESTAMP_INDEX]).toString ()));
		buffer.append (", DUMP_FILE_TIMESTAMP=");
		buffer.append ("" + (timestamps[DUMP_FILE_TIMESTAMP_INDEX] == -1 ? "N/A" : new Date (timestamps[DUMP_FILE_TIMESTAMP_INDEX]).toString ()));
		buffer.append (", MEMORY_LOG_TIMESTAMP=");
		buffer.append ("" + (timestamps[MEMORY_LOG_TIMESTAMP_INDEX] == -1 ? "N/A" : new Date (timestamps[MEMORY_LOG_TIMESTAMP_INDEX]).toString ()));
		buffer.append (", valid=");
		buffer.append ("" + isValid ());
		buffer.append (", invalidTimestampsTimestamp=");
		// The invalid time and grace end are printed only when not valid.
		buffer.append ("" + (isValid () ? "N/A" : new Date (invalidTimestampsTimestamp).toString ()));
		buffer.append (", gracePeriodEndTime=");
		buffer.append ("" + (isValid () ? "N/A" : new Date (getGracePeriodEndTime ()).toString ()));
		buffer.append ("]");

		return buffer.toString ();
	}
}
