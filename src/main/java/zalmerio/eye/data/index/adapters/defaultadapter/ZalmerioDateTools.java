package zalmerio.eye.data.index.adapters.defaultadapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date terms of the index: a time as the digits "yyyyMMddHHmmssSSS" in GMT, cut after the digits
 * of a resolution, so "201803051432" is 2018-03-05 14:32 GMT at minute resolution. Strings of one
 * resolution sort in time order.
 */
public class ZalmerioDateTools
{
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS", Locale.ROOT).withZone(ZoneOffset.UTC);

	private static final String[] PARSE_PATTERNS = { "yyyy", "yyyyMM", "yyyyMMdd", "yyyyMMddHH", "yyyyMMddHHmm", "yyyyMMddHHmmss", "yyyyMMddHHmmssSSS" };

	/**
	 * How precise a date term is, by the number of its digits.
	 */
	public enum ZalmerioResolution
	{
		YEAR(4), MONTH(6), DAY(8), HOUR(10), MINUTE(12), SECOND(14), MILLISECOND(17);

		private final int formatLength;

		private ZalmerioResolution(int formatLength)
		{
			this.formatLength = formatLength;
		}

		public int getFormatLength()
		{
			return formatLength;
		}

		/**
		 * The resolution of the given name, such as "minute", ignoring case; null for an unknown or
		 * null name.
		 */
		public static ZalmerioResolution getResolution(String name)
		{
			if (name != null)
			{
				for (ZalmerioResolution resolution : values())
				{
					if (resolution.name().equalsIgnoreCase(name.trim()))
						return resolution;
				}
			}
			return null;
		}
	}

	public static String timeToString(long time, ZalmerioResolution resolution)
	{
		return FORMATTER.format(Instant.ofEpochMilli(time)).substring(0, resolution.getFormatLength());
	}

	/**
	 * Same as timeToString(time, resolution); the calendar of the caller (whatever its time zone) is
	 * left unchanged, since terms are always written in GMT.
	 */
	public static String timeToString(long time, ZalmerioResolution resolution, Calendar cal)
	{
		return timeToString(time, resolution);
	}

	public static String dateToString(Date date, ZalmerioResolution resolution)
	{
		return timeToString(date.getTime(), resolution);
	}

	/**
	 * The time of a date term of any resolution; the fields it lacks count as their lowest values.
	 */
	public static long stringToTime(String dateString) throws ParseException
	{
		return stringToDate(dateString).getTime();
	}

	public static Date stringToDate(String dateString) throws ParseException
	{
		if (dateString != null)
		{
			for (String pattern : PARSE_PATTERNS)
			{
				if (pattern.length() == dateString.length())
				{
					SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
					format.setTimeZone(GMT);
					format.setLenient(false);
					return format.parse(dateString);
				}
			}
		}
		throw new ParseException("Input is not a valid date string: " + dateString, 0);
	}
}
