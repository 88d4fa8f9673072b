/*
 * Builds DateFilter objects from admin form input, request parameter maps and configuration, and
 * turns filter ranges back into text. The two createDateFilter methods and createFixedDateFilter
 * read String[] values from request-style maps, and nearly every parameter name is preceded by the
 * value of the "prefix" parameter. createDataFilter instead reads plain String values.
 * transformStringToDate subtracts a column's time difference from entered text, and
 * transformDateToString adds it back. No state is kept between calls apart from the compiled
 * default-filter pattern, so the methods have no required call order.
 */
package zalmerio.eye.admin.helpers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.util.DateUtil;

/**
 * Holds only static helpers, and each SimpleDateFormat is created inside the call that uses it, so
 * no formatter is shared between calls.
 */
public class DateFilterHelper
{
	/***************************************************************************
	 * May be used to parse the text entered by the user in an html input field to a date. First tries the configured
	 * format with milliseconds, then the configured format without them (default format: MM/dd/yyyy HH:mm:ss)
	 * 
	 * @param dateText
	 *            the date text, to be converted into a Date
	 * @param timeDiff
	 *            the time difference to subtract from the parsed date
	 * @return the actual parsed date
	 * @throws Exception
	 */
	public static Date transformStringToDate(String dateText, long timeDiff) throws Exception
	{
		// A null input gives null rather than an exception, so callers must check the result
		// before using it.
		if (dateText == null)
			return null;

		// With the default properties the two candidate patterns are "MM/dd/yyyy HH:mm:ss.SSS" and
		// "MM/dd/yyyy HH:mm:ss".
		String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat",
				"MM/dd/yyyy HH:mm:ss");

		String formatMilliseconds = format
				+ Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".")
				+ "SSS";

		Date d = null;

		try
		{
			// The millisecond pattern is tried first because SimpleDateFormat.parse accepts a
			// leading match, so the plain pattern alone would parse a longer string and silently
			// drop its fraction; text without the separator and digits fails here and falls
			// through to the plain pattern.
			d = new SimpleDateFormat(formatMilliseconds).parse(dateText);
		}
		catch (Exception e)
		{
			try
			{
				d = new SimpleDateFormat(format).parse(dateText);
			}
			catch (Exception ex)
			{
				// If neither pattern matches, the second parser's exception reaches the caller.
				throw ex;
			}
		}

		// The shift is subtracted here and added back in transformDateToString, so the two are
		// inverses: with a timeDiff of 3,600,000 an entered 10:00:00 is stored as 09:00:00 and
		// shown again as 10:00:00.
		if (timeDiff != 0)
		{
			long time = d.getTime();
			d = (Date) d.clone();
			d.setTime(time - timeDiff);
		}

		return d;
	}

	public static long transformTimeToLong(String timeStr) throws Exception
	{
		// Null or empty text means no offset and is returned as 0.
		if (timeStr == null || timeStr.length() == 0)
			return 0;
		String format = "HH:mm:ss";

		Date d = null;
		SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
		
		// A bare time parses to a moment on the epoch's first day, so in GMT its millisecond value
		// is the offset from midnight, e.g. "01:30:00" gives 5,400,000; a local zone would add or
		// subtract that zone's offset.
		simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT")); // GMT, so the result is the offset from midnight
		
		d = simpleFormat.parse(timeStr);
		return d.getTime();
	}

	public static String transformDateToString(Date d, long timeDiff, String dateFormat, String dateFormatMS)
	{
		if (d == null)
			return null;

		// The shift is applied to a clone, so the caller's Date is left unchanged.
		if (timeDiff != 0)
		{
			long time = d.getTime();
			d = (Date) d.clone();
			d.setTime(time + timeDiff);
		}

		String format = "";
		// Whole-second values use the shorter format: a value ending in 2000 ms prints with
		// dateFormat, while one ending in 1500 ms prints with dateFormatMS so the 500 ms are kept.
		if (d.getTime() % 1000 == 0)
			format = dateFormat;
		else
			format = dateFormatMS;

		return new SimpleDateFormat(format).format(d);
	}

	/*****************************************************************************
	 * Creates a DateFilter by reading the date filter parameters of the request
	 * 
	 * @param request
	 *            the HttpServletRequest out of which the parameters are taken
	 * @param response
	 *            the HttpServletResponse
	 * @param mask
	 * @return the DateFilter of the request
	 * @throws Exception
	 */
	public static DateFilter createDateFilter(HttpServletRequest request, HttpServletResponse response, RecordMask mask)
			throws Exception
	{
		// Delegates with the request's parameter map, whose values are String arrays.
		Map parameterMap = request.getParameterMap();
		return createDateFilter(parameterMap, response, mask);
	}

	public static DateFilter createDateFilter(Map parameterMap, HttpServletResponse response, RecordMask mask) throws Exception
	{
		// An absent or empty prefix parameter leaves the prefix empty, so names are read
		// unprefixed.
		String[] prefixArr = (String[]) parameterMap.get("prefix");
		String prefix = null;
		if (prefixArr != null && prefixArr.length > 0)
		{
			prefix = prefixArr[0];
		}
		if (prefix == null)
		{
			prefix = "";
		}

		// Every name below, including the unit values compared later, carries the prefix; with a
		// prefix of "x" the hours unit must arrive as "xhours".
		String DATE_MIN_FILTER_ACTIVE = prefix + "DateMinFilterActive";
		String DATE_MAX_FILTER_ACTIVE = prefix + "DateMaxFilterActive";
		String DATE_MINIMUM = prefix + "DateMinimum";
		String DATE_MAXIMUM = prefix + "DateMaximum";
		String DATE_FROM = prefix + "fromDate";
		String DATE_TO = prefix + "toDate";
		String TIME_AMMOUNT = prefix + "TimeText";
		// Both flags read the same parameter, so its one value picks the time-limit branch (true,
		// 1 or TimeLimRadio) or the time-unit branch (TimeUnitRadio); the time-limit test runs
		// first, so "true" or "1" always selects it.
		String IS_TIME_UNIT = prefix + "Dates";
		String IS_TIME_LIM = prefix + "Dates";
		String TIME_TYPE = prefix + "TimeUnit";
		String TIME_UNIT_MINUTES = prefix + "minutes";
		String TIME_UNIT_HOURS = prefix + "hours";
		String TIME_UNIT_DAYS = prefix + "days";
		String TIME_UNIT_WEEKS = prefix + "weeks";
		String TIME_UNIT_MONTHS = prefix + "months";

		String TIME_OP_TYPE = prefix + "TimeOpType";
		String FROM_LAST_DAYS_AT = prefix + "fromLastDaysAt";

		String TIME_WINDOW_TEXT = prefix + "TimeWindowText";
		String TIME_WINDOW_UNIT = prefix + "TimeWindowUnit";

		// Each parameter is reduced to its first value, or null when it is missing or has no
		// values.
		String[] minActiveArr = (String[]) parameterMap.get(DATE_MIN_FILTER_ACTIVE);
		String minActive = minActiveArr != null && minActiveArr.length > 0 ? minActiveArr[0] : null;

		String[] maxActiveArr = (String[]) parameterMap.get(DATE_MAX_FILTER_ACTIVE);
		String maxActive = maxActiveArr != null && maxActiveArr.length > 0 ? maxActiveArr[0] : null;

		String[] minValueArr = (String[]) parameterMap.get(DATE_MINIMUM);
		String minValue = minValueArr != null && minValueArr.length > 0 ? minValueArr[0] : null;

		String[] maxValueArr = (String[]) parameterMap.get(DATE_MAXIMUM);
		String maxValue = maxValueArr != null && maxValueArr.length > 0 ? maxValueArr[0] : null;

		String[] fromArr = (String[]) parameterMap.get(DATE_FROM);
		String from = fromArr != null && fromArr.length > 0 ? fromArr[0] : null;

		String[] toArr = (String[]) parameterMap.get(DATE_TO);
		String to = toArr != null && toArr.length > 0 ? toArr[0] : null;

		String[] isTimeLimArr = (String[]) parameterMap.get(IS_TIME_LIM);
		String isTimeLim = isTimeLimArr != null && isTimeLimArr.length > 0 ? isTimeLimArr[0] : null;

		String[] isTimeUnitArr = (String[]) parameterMap.get(IS_TIME_UNIT);
		String isTimeUnit = isTimeUnitArr != null && isTimeUnitArr.length > 0 ? isTimeUnitArr[0] : null;

		String[] timeAmountArr = (String[]) parameterMap.get(TIME_AMMOUNT);
		String timeAmount = timeAmountArr != null && timeAmountArr.length > 0 ? timeAmountArr[0] : null;

		String[] timeTypeArr = (String[]) parameterMap.get(TIME_TYPE);
		String timeType = timeTypeArr != null && timeTypeArr.length > 0 ? timeTypeArr[0] : null;

		String[] timeOpTypeArr = (String[]) parameterMap.get(TIME_OP_TYPE);
		String timeOpType = timeOpTypeArr != null && timeOpTypeArr.length > 0 ? timeOpTypeArr[0] : null;

		String[] fromLastDaysAtArr = (String[]) parameterMap.get(FROM_LAST_DAYS_AT);
		String fromLastDaysAt = fromLastDaysAtArr != null && fromLastDaysAtArr.length > 0 ? fromLastDaysAtArr[0] : null;

		String[] timeWindowTextArr = (String[]) parameterMap.get(TIME_WINDOW_TEXT);
		String timeWindowText = timeWindowTextArr != null && timeWindowTextArr.length > 0 ? timeWindowTextArr[0] : null;
		String[] timeWindowUnitArr = (String[]) parameterMap.get(TIME_WINDOW_UNIT);
		String timeWindowUnit = timeWindowUnitArr != null && timeWindowUnitArr.length > 0 ? timeWindowUnitArr[0] : null;

		String[] isQuickArr = (String[]) parameterMap.get("quickDateFilter");
		// quickDateFilter is read without the prefix, and only the exact lowercase "true" turns it
		// on.
		boolean isQuick = (isQuickArr == null || isQuickArr.length == 0) ? false : isQuickArr[0].equals("true");

		DateFilter datefilter = null;

		int dindex = mask.getDateColumnIndex();

		// Without a date column there is nothing to filter on, so null is returned before any
		// value is parsed.
		if (dindex < 0)
		{
			return null;
		}

		// -1 marks a bound as not given, so an explicit value of -1 ms is treated as absent.
		long fromMs = -1;
		long toMs = -1;

		if (from != null)
		{
			try
			{
				// A numeric value is taken as epoch milliseconds; anything else is parsed as text
				// with no time-difference shift, and a parse failure propagates out of this
				// method.
				fromMs = Long.parseLong(from);
			}
			catch (Exception e)
			{
				// might be date as a string:
				Date d = transformStringToDate(from.trim(), 0);
				if (d != null)
					fromMs = d.getTime();
			}
		}

		if (to != null)
		{
			try
			{
				toMs = Long.parseLong(to);
			}
			catch (Exception e)
			{
				// might be date as a string:
				Date d = transformStringToDate(to.trim(), 0);
				if (d != null)
					toMs = d.getTime();
			}
		}

		// Explicit from/to values take precedence: when either is present the time-limit and
		// time-unit parameters are not read, and a missing bound stays unset.
		if (fromMs != -1 || toMs != -1)
		{
			if (datefilter == null)
				datefilter = new DateFilter(mask, dindex);

			if (fromMs != -1)
				datefilter.setMinDate(new Date(fromMs));
			if (toMs != -1)
				datefilter.setMaxDate(new Date(toMs));
		}
		else
		{
			if (isTimeLim != null && (isTimeLim.equalsIgnoreCase("true") || isTimeLim.equals("1") || isTimeLim.equalsIgnoreCase("TimeLimRadio")))
			{
				// The date column's mask supplies the time difference subtracted from entered
				// text; the cast requires that column's mask to be a DateMask.
				DateMask dateMask = (DateMask) mask.getMaskColumn(dindex);
				long timeDiff = (dateMask != null) ? dateMask.getTimeDiff() : 0;

				// A minimum is applied when quick mode is on and text was entered, or when the
				// active flag is "1", or "true" or "ON" in any letter case.
				if ((isQuick && (minValue != null && minValue.trim().length() > 0))
						|| (minActive != null && (minActive.equalsIgnoreCase("true") || minActive.equals("1") || minActive
								.equalsIgnoreCase("ON"))))
				{
					if (datefilter == null)
						datefilter = new DateFilter(mask, dindex);

					Date tempDate = null;

					try
					{
						tempDate = transformStringToDate(minValue.trim(), timeDiff);
					}
					catch (Exception e)
					{
						// Any parse failure is replaced by a message naming the default format,
						// whatever format is configured.
						throw new Exception("The 'from' date entered is in a wrong format. It should be similar to this format - MM/dd/yyyy HH:mm:ss");
					}
					datefilter.setMinDate(tempDate);
				}

				if ((isQuick && (maxValue != null && maxValue.trim().length() > 0))
						|| (maxActive != null && (maxActive.equalsIgnoreCase("true") || maxActive.equals("1") || maxActive.equalsIgnoreCase("ON"))))
				{
					if (datefilter == null)
						datefilter = new DateFilter(mask, dindex);

					Date tempDate = null;

					try
					{
						tempDate = transformStringToDate(maxValue.trim(), timeDiff);
					}
					catch (Exception e)
					{
						throw new Exception("The 'to' date filed is in a wrong format. It should be similar to this format - MM/dd/yyyy HH:mm:ss");
					}
					datefilter.setMaxDate(tempDate);
				}

				// Bound order is checked only when both bounds are set; equal bounds pass.
				if (datefilter != null && datefilter.getMinDate() != null && datefilter.getMaxDate() != null
						&& datefilter.getMinDate().getTime() > datefilter.getMaxDate().getTime())
				{
					throw new Exception("The 'from' date filed is bigger than the 'to' date filed.");
				}
			}
			else
			{
				if (isTimeUnit != null && (isTimeUnit.equalsIgnoreCase("true") || isTimeUnit.equals("1") || isTimeUnit.equalsIgnoreCase("TimeUnitRadio")))
				{
					if (datefilter == null)
						datefilter = new DateFilter(mask, dindex);

					long time = -1;
					// A blank amount becomes "0", which fails the positive check; that check's
					// exception is caught by the handler below, so "0", "-3" and "abc" all produce
					// the "valid number" message.
					if (timeAmount == null || timeAmount.trim().equals(""))
						timeAmount = "0";
					timeAmount = timeAmount.trim();
					try
					{
						time = Long.parseLong(timeAmount);
						if (time <= 0)
							throw new Exception("The time filed must be a possitive number (" + timeAmount + ")");
					}
					catch (Exception e)
					{
						throw new Exception("The time filed must be a valid number (" + timeAmount + ")");
					}

					datefilter.setTimeGap(time);

					if (fromLastDaysAt != null)
					{
						// The time of day becomes an offset from midnight in milliseconds, e.g.
						// "06:00:00" gives 21,600,000; malformed text throws out of this method.
						long fromGap = DateFilterHelper.transformTimeToLong(fromLastDaysAt);
						datefilter.setFromGap(fromGap);
					}

					if (timeWindowUnit != null && timeWindowText != null)
					{
						// The window count is scaled to milliseconds for hours and days only; any
						// other unit keeps the raw count, so "3" with a minutes unit is stored as
						// 3, and non-numeric text throws NumberFormatException.
						long timeWindow = Long.parseLong(timeWindowText);

						if (timeWindowUnit.equalsIgnoreCase(TIME_UNIT_HOURS)) // hours
							timeWindow *= DateUtil.HOUR;
						else if (timeWindowUnit.equalsIgnoreCase(TIME_UNIT_DAYS)) // days
							timeWindow *= DateUtil.DAY;

						datefilter.setTimeWindowSize(timeWindow);
					}

					// Op type "0" is rewritten to 2 and forces days, so the time unit parameter is
					// not consulted in that case.
					if (timeOpType != null && timeOpType.equals("0")) // op type "0" becomes op type 2 with a time type of days
					{
						timeOpType = String.valueOf(2);
						datefilter.setTimeTypeDays();
					}
					else if (timeType.equalsIgnoreCase(TIME_UNIT_MINUTES))
						datefilter.setTimeTypeMinutes();
					else if (timeType.equalsIgnoreCase(TIME_UNIT_HOURS))
						datefilter.setTimeTypeHours();
					else if (timeType.equalsIgnoreCase(TIME_UNIT_DAYS))
						datefilter.setTimeTypeDays();
					else if (timeType.equalsIgnoreCase(TIME_UNIT_WEEKS))
						datefilter.setTimeTypeWeeks();
					else if (timeType.equalsIgnoreCase(TIME_UNIT_MONTHS))
						datefilter.setTimeTypeMonths();

					// May throw exception which is ok.

					try
					{
						// A missing op type, or one that is not an integer, means setTimeOpType is
						// never called.
						if (timeOpType != null)
							datefilter.setTimeOpType(Integer.parseInt(timeOpType));
					}
					catch (Exception e)
					{
					}
				}

			}
		}

		// Null here means no branch applied, so no date restriction.
		return datefilter;
	}

	/*****************************************************************************
	 * Creates a DateFilter from the fixed time interval parameters
	 * 
	 * @param parameterMap
	 *            the parameters out of which the time interval is taken
	 * @return the DateFilter of the parameters
	 * @throws Exception
	 */

	public static DateFilter createFixedDateFilter(Map parameterMap) throws Exception
	{
		String[] prefixArr = (String[]) parameterMap.get("prefix");
		String prefix = null;
		if (prefixArr != null && prefixArr.length > 0)
		{
			prefix = prefixArr[0];
		}
		if (prefix == null)
		{
			prefix = "";
		}

		DateFilter dateFilter = null;

		// The value is expected to be "allData", "custom" or one of the names in
		// DateUtil.FIXED_INTERVALS.
		String[] timeIntervalArr = (String[]) parameterMap.get(prefix + "timeInterval");
		String timeInterval = timeIntervalArr != null && timeIntervalArr.length > 0 ? timeIntervalArr[0] : null;

		if (timeInterval != null)
		{
			int timeIntervalIndex = -1;
			// The matched position is used later as the index into FIXED_INTERVALS_CALENDAR_FIELDS
			// and FIXED_INTERVALS_AMOUNTS.
			for (int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++)
			{
				if (timeInterval.equals(DateUtil.FIXED_INTERVALS[i]))
				{
					timeIntervalIndex = i;
					break;
				}
			}

			if (timeInterval.equals("allData"))
			{
				// dateFilter is null, find all
				return dateFilter;
			}

			if (timeInterval.equals("custom"))
			{
				String[] userPortalMinDateStrArr = (String[]) parameterMap.get(prefix + "userPortalMinDateStr");
				String userPortalMinDateStr = userPortalMinDateStrArr != null && userPortalMinDateStrArr.length > 0 ? userPortalMinDateStrArr[0] : null;

				String[] userPortalMaxDateStrArr = (String[]) parameterMap.get(prefix + "userPortalMaxDateStr");
				String userPortalMaxDateStr = userPortalMaxDateStrArr != null && userPortalMaxDateStrArr.length > 0 ? userPortalMaxDateStrArr[0] : null;

				String[] userPortalMinTimeStrArr = (String[]) parameterMap.get(prefix + "userPortalMinTimeStr");
				String userPortalMinTimeStr = userPortalMinTimeStrArr != null && userPortalMinTimeStrArr.length > 0 ? userPortalMinTimeStrArr[0] : null;

				String[] userPortalMaxTimeStrStr = (String[]) parameterMap.get(prefix + "userPortalMaxTimeStr");
				String userPortalMaxTimeStr = userPortalMaxTimeStrStr != null && userPortalMaxTimeStrStr.length > 0 ? userPortalMaxTimeStrStr[0] : null;

				// All four parts must be present and non-empty; otherwise the custom choice
				// returns null and no date restriction applies.
				if (userPortalMinDateStr != null && userPortalMinDateStr.length() > 0 && userPortalMaxDateStr != null
						&& userPortalMaxDateStr.length() > 0 && userPortalMinTimeStr != null && userPortalMinTimeStr.length() > 0
						&& userPortalMaxTimeStr != null && userPortalMaxTimeStr.length() > 0)
				{
					userPortalMinDateStr = userPortalMinDateStr + " " + userPortalMinTimeStr;
					userPortalMaxDateStr = userPortalMaxDateStr + " " + userPortalMaxTimeStr;

					// Date and time are joined with a space and parsed to the minute in the JVM's
					// default time zone; a malformed part throws ParseException.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					Date newMinDate = sdf.parse(userPortalMinDateStr);
					Date newMaxDate = sdf.parse(userPortalMaxDateStr);

					// Filters here use the no-argument constructor and get no column index from
					// this method.
					dateFilter = new DateFilter();
					dateFilter.setMinDate(newMinDate);
					dateFilter.setMaxDate(newMaxDate);
				}
				return dateFilter;
			}

			// The current moment is the upper bound; the calendar is then moved by the matched
			// field and amount to give the lower bound, so for example a days field with an amount
			// of -7 would span the last seven days.
			Calendar calendar = Calendar.getInstance();

			Date newMaxDate = calendar.getTime();
			calendar.add(DateUtil.FIXED_INTERVALS_CALENDAR_FIELDS[timeIntervalIndex],
					DateUtil.FIXED_INTERVALS_AMOUNTS[timeIntervalIndex]);
			Date newMinDate = calendar.getTime();

			dateFilter = new DateFilter();
			dateFilter.setMinDate(newMinDate);
			dateFilter.setMaxDate(newMaxDate);

			return dateFilter;
		}
		else
		{
			return dateFilter;
		}
	}

	/**
	 * Given a parameters map, compiles and returns the DateFilter that is configured according to those parameters.
	 * If no Date filter configuration exists, returns null.
	 * 
	 * @param localParameters
	 * @param lbm
	 * @return
	 */
	public static DateFilter createDataFilter(Map localParameters, LogBrowsingManager lbm)
	{
		// 2 kinds here.
		// 1. startTimeFullStr, endTimeFullStr String data
		// 2. startTime, endTime: long data

		DateFilter df = null;

		// Values are cast to String, not String[], so this map must hold single strings.
		String startTimeFullStr = (String) localParameters.get("startTimeFullStr");
		String startTime = (String) localParameters.get("startTime");

		String endTimeFullStr = (String) localParameters.get("endTimeFullStr");
		String endTime = (String) localParameters.get("endTime");

		Date startDate = null;
		Date endDate = null;
		long startTimeLong = -1;
		long endTimeLong = -1;

		// Full date strings take precedence; millisecond values are read only when both full
		// strings are null or blank.
		if ((startTimeFullStr != null && startTimeFullStr.trim().length() > 0)
				|| (endTimeFullStr != null && endTimeFullStr.trim().length() > 0))
		{
			if (startTimeFullStr != null)
				startDate = DateUtil.transformStringToDate(startTimeFullStr.trim());
			if (endTimeFullStr != null)
				endDate = DateUtil.transformStringToDate(endTimeFullStr.trim());
		}
		else if ((startTime != null && startTime.trim().length() > 0)
				|| (endTime != null && endTime.trim().length() > 0))
		{
			// A number that fails to parse is ignored; if the start parses and the end does not,
			// the filter keeps the start alone.
			try
			{
				if (startTime != null)
				{
					startTimeLong = Long.parseLong(startTime.trim());
					startDate = new Date(startTimeLong);
				}

				if (endTime != null)
				{
					endTimeLong = Long.parseLong(endTime.trim());
					endDate = new Date(endTimeLong);
				}
			}
			catch (Exception e)
			{

			}
		}

		DateFilter dateFilter = null;
		// At least one exists!
		if (startDate != null || endDate != null)
		{
			// Now create one date filter.
			dateFilter = new DateFilter();
			if (startDate != null)
				dateFilter.setMinDate(startDate);
			if (endDate != null)
				dateFilter.setMaxDate(endDate);
		}

		// clear the time type and the time gap
		if (dateFilter != null)
		{
			// Time type and gap are reset so the filter is an absolute range, not one measured
			// back from now.
			dateFilter.updateMinTime();
			dateFilter.setTimeType(-1);
			dateFilter.setTimeGap(-1L);
		}

		// with a browsing manager, return a copy bound to its date column
		if (dateFilter != null)
		{
			if (lbm != null)
			{
				RecordMask mask = lbm.getRecordMask();
				// With a browsing manager a clone is returned, bound to the manager's record mask
				// and date column with op type 0; without one the unbound filter itself is
				// returned.
				df = (DateFilter) dateFilter.clone();
				if (df != null)
				{
					df.setColInd(mask.getDateColumnIndex());
					df.setIndexing(mask);
					df.updateMinTime();
					df.setTimeOpType(0);
					df.setTimeGap(-1L);
					df.setTimeType(-1);
				}
			}
			else
				df = dateFilter;
		}

		return df;
	}
	
	/**
	 * Creates the string that displays which time range is being displayed (the date filter)
	 * @param dateFilter
	 * @return
	 */
	public static String getFromToDisplayString(DateFilter dateFilter)
	{
		// A null filter gives the text "All time".
		String timeDisplayStr = "";

		if (dateFilter != null)
		{
			Date minDate = dateFilter.getMinDate();
			Date maxDate = dateFilter.getMaxDate();

			String minDateString = DateUtil.transformDateToString(minDate);
			// When the separator occurs at least twice, everything from its last occurrence is
			// cut; with a ":" separator "10:15:30" would become "10:15".
			if (minDateString.indexOf(DateUtil.timeSeperator) != minDateString.lastIndexOf(DateUtil.timeSeperator))
				minDateString = minDateString.substring(0, minDateString.lastIndexOf(DateUtil.timeSeperator));

			String maxDateString = DateUtil.transformDateToString(maxDate);
			if (maxDateString.indexOf(DateUtil.timeSeperator) != maxDateString.lastIndexOf(DateUtil.timeSeperator))
				maxDateString = maxDateString.substring(0, maxDateString.lastIndexOf(DateUtil.timeSeperator));

			timeDisplayStr = minDateString + " - " + maxDateString;

		}
		else
		{
			timeDisplayStr = "All time";
		}

		return timeDisplayStr;
	}

	// Format of a default date filter property is <digits, one or more> <spaces> <word>
	// For example: 24 hours means 24 hours up to now, or 7 weeks, 7 days etc...
	// Supported units are minutes, hours, days, weeks and months.

	protected static final Pattern DEFAULT_DATE_FILTER_PATTERN = Pattern.compile("(\\d+)\\s+(\\w+)");

	public static DateFilter createDefaultDateFilter(RecordMask mask)
	{
		// The property has no default value; when it is absent or empty, no default filter is
		// created.
		String dateFilterStr = Configuration.getInstance().getPropertiesManager().getProperty("newlog.admin.defaultDateFilter");

		if (dateFilterStr == null || dateFilterStr.length() <= 0)
			return null;


		try
		{
			Matcher match = DEFAULT_DATE_FILTER_PATTERN.matcher(dateFilterStr);

			long timeAmount = -1;
			String unit = null;

			// find() accepts the pattern anywhere in the text and only the first match is used, so
			// "24 hours" gives 24 and "hours", and "last 7 days" gives 7 and "days".
			if (match.find())
			{
				// First group always should be the digits. Second should be the text string.
				timeAmount = Long.parseLong(match.group(1));
				unit = match.group(2);
			}
			else
			{
				return null; // The property does not match the pattern.
			}

			// A count of zero gives no filter; a count too large for a long throws
			// NumberFormatException, which the handler below turns into null.
			if (timeAmount <= 0)
				return null;

			DateFilter filter = new DateFilter();
			filter.setIndexing(mask);
			// A null mask is allowed: the filter still receives setIndexing(mask) but gets no
			// column index.
			int dindex = (mask == null) ? -1 : mask.getDateColumnIndex();
			if (dindex >= 0)
			{
				filter.setColIndex(dindex);
			}

			filter.setTimeGap(timeAmount);

			// Units are matched case-insensitively against the full plural words only, so "Hours"
			// works but "hour" or "7 d" gives null.
			if (unit.equalsIgnoreCase("minutes"))
			{
				filter.setTimeTypeMinutes();
				return filter;
			}
			else if (unit.equalsIgnoreCase("hours"))
			{
				filter.setTimeTypeHours();
				return filter;
			}
			else if (unit.equalsIgnoreCase("days"))
			{
				filter.setTimeTypeDays();
				return filter;
			}
			else if (unit.equalsIgnoreCase("weeks"))
			{
				filter.setTimeTypeWeeks();
				return filter;
			}
			else if (unit.equalsIgnoreCase("months"))
			{
				filter.setTimeTypeMonths();
				return filter;
			}
			else
				return null;
		}
		catch (Exception e)
		{
		}
		// Reached only when an exception was swallowed, so every failure while building the filter
		// ends as null.
		return null;
	}

	public static int getDateFilterTimeType(String timeUnit)
	{
		// Unit descriptions are mapped through their length in milliseconds: day gives 0, minute 1
		// and hour 2, while week, month and year use the DateFilter constants; an unknown
		// description or any other length gives -1.
		long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
		if (timeUnitMs == -1)
			return -1;
		else if (timeUnitMs == DateUtil.DAY)
			return 0;
		else if (timeUnitMs == DateUtil.MINUTE)
			return 1;
		else if (timeUnitMs == DateUtil.HOUR)
			return 2;
		else if (timeUnitMs == DateUtil.WEEK)
			return DateFilter.TIME_TYPE_WEEKS;
		else if (timeUnitMs == DateUtil.MONTH)
			return DateFilter.TIME_TYPE_MONTHS;
		else if (timeUnitMs == DateUtil.YEAR)
			return DateFilter.TIME_TYPE_YEARS;
		else
			return -1;
	}
}
