package zalmerio.eye.util;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ui.FixedIntervalMenuItem;
import zalmerio.eye.util.ui.FixedIntervalsMenu;
import zalmerio.middleware.bl.search.pojo.GetTimeAdvancedParams;
import zalmerio.middleware.bl.search.pojo.GetTimeParams;

/**
 * Date helpers: formatting and parsing, time zone shifts, time steps (slots of a time range),
 * durations written as text ("15m", "3 hours", "7d") and time frame keys.
 * 
 * A time frame key is "type#value":
 * <ul>
 * <li>"last#lastNunit" / "custom#lastNunit" - the last N units up to now (for example
 * "last#last24hours", "custom#last15m");</li>
 * <li>"previous#previousNunit" - the N whole units before the current one;</li>
 * <li>"live#lastNunit" - as last, moving with now;</li>
 * <li>"fixed#allData" (no limit), "fixed#currentDay", "fixed#previousDay", "fixed#currentWeek",
 * "fixed#previousWeek", "fixed#currentMonth", "fixed#previousMonth" and "fixed#start-end";</li>
 * <li>"range#start-end" - epoch milliseconds;</li>
 * <li>"custom#minDate;minTime;maxDate;maxTime" - dates as MM/dd/yyyy and times as HH:mm:ss.</li>
 * </ul>
 * The shared SimpleDateFormat fields are not thread safe.
 */
public class DateUtil {

	protected static Logger log = Logger.getLogger(DateUtil.class);

	public static final long SECOND = 1000L;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	public static final long WEEK = 7 * DAY;
	public static final long MONTH = 30 * DAY;
	public static final long YEAR = 365 * DAY;

	public static final String dateFormat = "MM/dd/yyyy HH:mm:ss";
	public static final String dateFormatMS = "MM/dd/yyyy HH:mm:ss.SSS";
	public static final String timeSeperator = ":";

	public static final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	public static final SimpleDateFormat sdfMinutes = new SimpleDateFormat("MM/dd/yyyy HH:mm");
	public static final SimpleDateFormat sdfSystem = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat sdfMSSystem = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/** Names of the time units, each row holding the aliases of one unit, smallest unit first */
	public static final String[][] GADGET_TIME_UNITS = new String[][] {
		{ "ms", "millisecond", "milliseconds" },
		{ "sec", "second", "seconds", "s" },
		{ "min", "minute", "minutes", "m" },
		{ "hour", "hours", "h" },
		{ "day", "days", "d" },
		{ "week", "weeks", "w" },
		{ "month", "months", "M" },
		{ "year", "years", "y" } };

	/** Length in milliseconds of each unit of GADGET_TIME_UNITS */
	public static final long[] GADGET_TIME_UNIT_VALUES = new long[] { 1L, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR };

	/** Calendar field of each unit of GADGET_TIME_UNITS */
	protected static final int[] GADGET_TIME_UNIT_FIELDS = new int[] { Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE,
			Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

	/** Fixed intervals from now: ids, display names, calendar fields and (negative) amounts */
	public static final String[] FIXED_INTERVALS = new String[] { "last15Minutes", "last30Minutes", "last60Minutes", "last3Hours",
			"last12Hours", "last24Hours", "last7Days", "last14Days", "last1Months", "last3Months" };
	public static final String[] FIXED_INTERVALS_NAMES = new String[] { "Last 15 Minutes", "Last 30 Minutes", "Last 60 Minutes",
			"Last 3 Hours", "Last 12 Hours", "Last 24 Hours", "Last 7 Days", "Last 14 Days", "Last 1 Month", "Last 3 Months" };
	public static final int[] FIXED_INTERVALS_CALENDAR_FIELDS = new int[] { Calendar.MINUTE, Calendar.MINUTE, Calendar.MINUTE,
			Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH,
			Calendar.MONTH, Calendar.MONTH };
	public static final int[] FIXED_INTERVALS_AMOUNTS = new int[] { -15, -30, -60, -3, -12, -24, -7, -14, -1, -3 };

	/** Default search time menu: items "id,name,value,enabled" separated by ';', groups by '|' */
	public static final String DEFAULT_FIXED_INTERVAL_MENU_ITEMS = "last15Minutes,Last 15 Minutes,15m,true;last30Minutes,Last 30 Minutes,30m,true;last60Minutes,Last 60 Minutes,60m,true|last3Hours,Last 3 Hours,3h,true;last12Hours,Last 12 Hours,12h,true;last24Hours,Last 24 Hours,24h,true|last7Days,Last 7 Days,7d,true;last14Days,Last 14 Days,14d,true|last1Months,Last 1 Month,1M,true;last3Months,Last 3 Months,3M,true|currentDay,Today,-,true;previousDay,Yesterday,-,true|currentWeek,This Week,-,true;previousWeek,Last Week,-,true|allData,All Time,-,true|custom,Custom,-,true";

	public static final String LIVE_FIXED_INTERVAL = "live";

	/** Calendar fields of a date pattern, largest first, with the field above each */
	public static final CalendarKey[] XPLG_CALENDAR_KEYS = new CalendarKey[] {
		new CalendarKey(Calendar.YEAR, Calendar.YEAR, "y"),
		new CalendarKey(Calendar.MONTH, Calendar.YEAR, "M"),
		new CalendarKey(Calendar.DAY_OF_MONTH, Calendar.MONTH, "d"),
		new CalendarKey(Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, "H"),
		new CalendarKey(Calendar.MINUTE, Calendar.HOUR_OF_DAY, "m"),
		new CalendarKey(Calendar.SECOND, Calendar.MINUTE, "s") };

	public static final String[] WEEK_DAYS_NAMES = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday" };
	public static final String[] MONTHS_NAMES = new String[] { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };

	/** Steps a time range is divided by, smallest first */
	protected static final long[] STEPS = new long[] { SECOND, 5 * SECOND, 10 * SECOND, 30 * SECOND, MINUTE, 5 * MINUTE, 10 * MINUTE,
			15 * MINUTE, 30 * MINUTE, HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR, DAY, WEEK, MONTH, YEAR };

	/** Default number of slots of a range */
	public static final int DEFAULT_SLOTS = 100;

	/** Number of data slots of a range */
	public static final int DATA_SLOTS = 1000;

	/** "lastNunit": action, amount and unit */
	protected static final Pattern TIME_FRAME_CUSTOM_VALUE_PATTERN = Pattern.compile("(\\D+)(\\d+)(\\D+)");

	/** "N unit", "Nunit": amount and unit */
	protected static final Pattern DESCRIPTIVE_INTERVAL_PATTERN = Pattern.compile("\\s*(\\d+)\\s*([A-Za-z]*)\\s*");

	// =================================================================== formatting

	public static String formatDate(long time) {
		return formatDate(time, dateFormat);
	}

	public static String formatDate(long time, String format) {
		return new SimpleDateFormat(format).format(new Date(time));
	}

	public static String transformDateToString(Date d) {
		if (d == null) {
			return "";
		}
		return new SimpleDateFormat(d.getTime() % SECOND == 0 ? dateFormat : dateFormatMS).format(d);
	}

	/**
	 * Formats the date shifted by timeDiff milliseconds, with format when it falls on a whole
	 * second and with formatMS otherwise.
	 */
	public static String transformDateToString(Date d, long timeDiff, SimpleDateFormat format, SimpleDateFormat formatMS) {
		if (d == null) {
			return null;
		}
		Date shifted = timeDiff == 0 ? d : new Date(d.getTime() + timeDiff);
		SimpleDateFormat f = shifted.getTime() % SECOND == 0 ? format : formatMS;
		synchronized (f) {
			return f.format(shifted);
		}
	}

	/**
	 * Formats the date with the precision of the step: milliseconds below a second, seconds below
	 * a minute, minutes below a day, the date alone otherwise.
	 */
	public static String transformDateToStringByStep(Date d, long step) {
		if (d == null) {
			return "";
		}
		String format;
		if (step < SECOND) {
			format = dateFormatMS;
		} else if (step < MINUTE) {
			format = dateFormat;
		} else if (step < DAY) {
			format = "MM/dd/yyyy HH:mm";
		} else {
			format = "MM/dd/yyyy";
		}
		return new SimpleDateFormat(format).format(d);
	}

	/**
	 * Parses a date written with dateFormatMS or dateFormat; null when it is neither.
	 */
	public static Date transformStringToDate(String text) {
		if (text == null) {
			return null;
		}
		Date d = transformStringToDate(text, new SimpleDateFormat(dateFormatMS));
		return d != null ? d : transformStringToDate(text, new SimpleDateFormat(dateFormat));
	}

	public static Date transformStringToDate(String text, SimpleDateFormat format) {
		if (text == null || format == null) {
			return null;
		}
		try {
			return format.parse(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes a duration with its units, for example "1 day 2 hours 3 min 4 sec"; below a second in
	 * milliseconds.
	 */
	public static String formatTime(long time) {
		if (time < 0) {
			return "-" + formatTime(-time);
		}
		if (time < SECOND) {
			return time + " ms";
		}
		StringBuffer buffer = new StringBuffer();
		long days = time / DAY;
		long hours = (time % DAY) / HOUR;
		long minutes = (time % HOUR) / MINUTE;
		long seconds = (time % MINUTE) / SECOND;
		appendUnit(buffer, days, "day", "days");
		appendUnit(buffer, hours, "hour", "hours");
		appendUnit(buffer, minutes, "min", "min");
		appendUnit(buffer, seconds, "sec", "sec");
		return buffer.toString();
	}

	protected static void appendUnit(StringBuffer buffer, long amount, String single, String plural) {
		if (amount > 0) {
			if (buffer.length() > 0) {
				buffer.append(' ');
			}
			buffer.append(amount).append(' ').append(amount == 1 ? single : plural);
		}
	}

	/**
	 * Writes a duration as HH:mm:ss.SSS, with the days in front when there are any ("2d 03:00:00.000").
	 */
	public static String formatTime2(long time) {
		String sign = time < 0 ? "-" : "";
		time = Math.abs(time);
		long days = time / DAY;
		String result = String.format("%02d:%02d:%02d.%03d", (time % DAY) / HOUR, (time % HOUR) / MINUTE, (time % MINUTE) / SECOND,
				time % SECOND);
		return sign + (days > 0 ? days + "d " + result : result);
	}

	/**
	 * Turns a SimpleDateFormat pattern into a regular expression that matches dates written with
	 * it.
	 */
	public static String convertDatePatternToRegExp(String pattern) {
		return convertDatePatternToRegExp(pattern, false);
	}

	/**
	 * With group set, the expression is put in a capturing group.
	 */
	public static String convertDatePatternToRegExp(String pattern, boolean group) {
		if (pattern == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				int end = pattern.indexOf('\'', i + 1);
				if (end == i + 1) {
					buffer.append("'");
					i += 2;
					continue;
				}
				if (end < 0) {
					end = pattern.length();
				}
				buffer.append(quote(pattern.substring(i + 1, end)));
				i = end + 1;
				continue;
			}
			int count = 1;
			while (i + count < pattern.length() && pattern.charAt(i + count) == c) {
				count++;
			}
			buffer.append(patternLetterToRegExp(c, count));
			i += count;
		}
		return group ? "(" + buffer.toString() + ")" : buffer.toString();
	}

	/**
	 * The text with the characters that have a meaning in regular expressions escaped.
	 */
	protected static String quote(String text) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ("\\^$.|?*+()[]{}-/".indexOf(c) >= 0) {
				buffer.append('\\');
			}
			buffer.append(c);
		}
		return buffer.toString();
	}

	protected static String patternLetterToRegExp(char c, int count) {
		switch (c) {
		case 'y':
		case 'Y':
			return count == 2 ? "\\d{2}" : "\\d{4}";
		case 'M':
		case 'L':
			if (count >= 4) {
				return "[A-Za-z]+";
			}
			if (count == 3) {
				return "[A-Za-z]{3}";
			}
			return count == 2 ? "\\d{2}" : "\\d{1,2}";
		case 'E':
			return count >= 4 ? "[A-Za-z]+" : "[A-Za-z]{3}";
		case 'a':
			return "[AaPp][Mm]";
		case 'S':
			return "\\d{" + count + "}";
		case 'z':
			return "[A-Za-z]{2,5}";
		case 'Z':
			return "[+-]\\d{4}";
		case 'X':
			return "(?:Z|[+-]\\d{2}(?::?\\d{2})?)";
		case 'd':
		case 'H':
		case 'h':
		case 'k':
		case 'K':
		case 'm':
		case 's':
		case 'D':
		case 'w':
		case 'W':
		case 'F':
		case 'u':
			return count >= 2 ? "\\d{" + count + "}" : "\\d{1,2}";
		default:
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < count; i++) {
				buffer.append(quote(String.valueOf(c)));
			}
			return buffer.toString();
		}
	}

	// =================================================================== time zones

	/**
	 * The time zone of the id; the default time zone for an empty id.
	 */
	public static TimeZone getTimeZone(String timeZoneId) {
		if (timeZoneId == null || timeZoneId.trim().length() == 0) {
			return TimeZone.getDefault();
		}
		return TimeZone.getTimeZone(timeZoneId.trim());
	}

	/**
	 * Whether two time zone ids name zones with the same rules; an empty id is the default zone.
	 */
	public static boolean timeZoneMatches(String timeZoneId1, String timeZoneId2) {
		TimeZone tz1 = getTimeZone(timeZoneId1);
		TimeZone tz2 = getTimeZone(timeZoneId2);
		return tz1.getID().equals(tz2.getID()) || tz1.hasSameRules(tz2);
	}

	/**
	 * The offset in milliseconds of the time zone from the default time zone at the time.
	 */
	public static long getTimeDiff(TimeZone timeZone, long time) {
		return getTimeDiff(timeZone, TimeZone.getDefault(), time);
	}

	/**
	 * The offset in milliseconds of the first time zone from the second at the time.
	 */
	public static long getTimeDiff(TimeZone timeZone, TimeZone otherTimeZone, long time) {
		if (timeZone == null || otherTimeZone == null) {
			return 0;
		}
		return (long) timeZone.getOffset(time) - otherTimeZone.getOffset(time);
	}

	public static long getTimeDiff(String timeZoneId, String otherTimeZoneId, long time) {
		return getTimeDiff(getTimeZone(timeZoneId), getTimeZone(otherTimeZoneId), time);
	}

	/**
	 * The offset in milliseconds of the time zone from GMT at the time.
	 */
	public static long getTimeDiff0(TimeZone timeZone, long time) {
		return timeZone == null ? 0 : timeZone.getOffset(time);
	}

	/**
	 * Shifts a time read in one time zone to the same wall clock time in another.
	 */
	public static long adjustTimestampToTimezone(TimeZone fromTimeZone, TimeZone toTimeZone, long time) {
		if (fromTimeZone == null || toTimeZone == null || time <= 0) {
			return time;
		}
		return time + fromTimeZone.getOffset(time) - toTimeZone.getOffset(time);
	}

	/**
	 * The GMT time with the same wall clock time as the time in the calendar's time zone.
	 */
	public static long adjustTimestampToGMT(Calendar cal, long time) {
		TimeZone tz = cal == null ? TimeZone.getDefault() : cal.getTimeZone();
		return time + tz.getOffset(time);
	}

	/**
	 * Reverse of adjustTimestampToGMT.
	 */
	public static long adjustTimestampFromGMT(Calendar cal, long time) {
		TimeZone tz = cal == null ? TimeZone.getDefault() : cal.getTimeZone();
		long result = time - tz.getOffset(time);
		// the offset at the result may differ around a daylight saving change
		return time - tz.getOffset(result);
	}

	/**
	 * A calendar in the user's time zone; the given calendar when there is no user time zone, and
	 * a default calendar when neither is given.
	 */
	public static Calendar getCalendarByUserContext(UserContext userContext, Calendar cal) {
		String timeZoneId = userContext == null ? null : userContext.getTimeZoneId();
		if (timeZoneId != null && timeZoneId.length() > 0) {
			return Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
		}
		return cal != null ? cal : Calendar.getInstance();
	}

	// =================================================================== steps

	protected static Calendar calendar(Calendar cal, long time) {
		Calendar result = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
		result.setTimeInMillis(time);
		return result;
	}

	public static long getStartTimeByStep(long time, long step) {
		return getStartTimeByStep(time, step, (Calendar) null);
	}

	public static long getStartTimeByStep(long time, int step) {
		return getStartTimeByStep(time, (long) step, (Calendar) null);
	}

	public static long getStartTimeByStep(long time, int step, Calendar cal) {
		return getStartTimeByStep(time, (long) step, cal);
	}

	/**
	 * The start of the step slot holding the time. Slots are counted in the calendar's time zone
	 * (the default one without a calendar): a step of whole days starts at midnight, a step of a
	 * week at the first day of the week, a step of whole months (30 days) at the first day of the
	 * month, a step of whole years (365 days) at the first day of the year.
	 */
	public static long getStartTimeByStep(long time, long step, Calendar cal) {
		return getStartTimeByStep(time, step, cal, (int[][]) null);
	}

	/**
	 * As getStartTimeByStep(time, step, cal), with the slots of a day or more starting at the
	 * given calendar values: each row of startingCalTypes is a calendar field and its value (for
	 * example {Calendar.DAY_OF_WEEK, Calendar.MONDAY}).
	 */
	public static long getStartTimeByStep(long time, long step, Calendar cal, int[][] startingCalTypes) {
		if (step <= 0) {
			return time;
		}
		if (step % YEAR == 0) {
			int years = (int) (step / YEAR);
			Calendar c = calendar(cal, time);
			truncateToDay(c);
			c.set(Calendar.DAY_OF_YEAR, 1);
			c.add(Calendar.YEAR, -(c.get(Calendar.YEAR) % years));
			return applyStartingTypes(c, time, startingCalTypes, Calendar.YEAR, years);
		}
		if (step % MONTH == 0) {
			int months = (int) (step / MONTH);
			Calendar c = calendar(cal, time);
			truncateToDay(c);
			c.set(Calendar.DAY_OF_MONTH, 1);
			int index = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
			c.add(Calendar.MONTH, -(index % months));
			return applyStartingTypes(c, time, startingCalTypes, Calendar.MONTH, months);
		}
		if (step == WEEK) {
			Calendar c = calendar(cal, time);
			truncateToDay(c);
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
			if (c.getTimeInMillis() > time) {
				c.add(Calendar.WEEK_OF_YEAR, -1);
			}
			return applyStartingTypes(c, time, startingCalTypes, Calendar.WEEK_OF_YEAR, 1);
		}
		TimeZone tz = cal == null ? TimeZone.getDefault() : cal.getTimeZone();
		long offset = tz.getOffset(time);
		long local = time + offset;
		long start = local - Math.floorMod(local, step) - offset;
		if (startingCalTypes != null && step >= DAY) {
			Calendar c = calendar(cal, start);
			return applyStartingTypes(c, time, startingCalTypes, Calendar.DAY_OF_MONTH, (int) (step / DAY));
		}
		return start;
	}

	protected static void truncateToDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	protected static long applyStartingTypes(Calendar c, long time, int[][] startingCalTypes, int field, int amount) {
		if (startingCalTypes != null) {
			for (int i = 0; i < startingCalTypes.length; i++) {
				if (startingCalTypes[i] != null && startingCalTypes[i].length >= 2) {
					c.set(startingCalTypes[i][0], startingCalTypes[i][1]);
				}
			}
			while (c.getTimeInMillis() > time) {
				c.add(field, -amount);
			}
		}
		return c.getTimeInMillis();
	}

	/**
	 * The start of the step slot holding the time, in slots counted from startTime.
	 */
	public static long getStartTimeByStep(long startTime, long time, long step) {
		return getStartTimeByStep(startTime, time, step, (Calendar) null);
	}

	public static long getStartTimeByStep(long startTime, long time, long step, Calendar cal) {
		return getStartTimeByStep(startTime, time, step, cal, null);
	}

	/**
	 * Slots counted from startTime; month steps move by calendar months. The starting calendar
	 * values apply to startTime first.
	 */
	public static long getStartTimeByStep(long startTime, long time, long step, Calendar cal, int[][] startingCalTypes) {
		if (step <= 0) {
			return time;
		}
		long base = startTime;
		if (startingCalTypes != null) {
			base = applyStartingTypes(calendar(cal, startTime), startTime, startingCalTypes, Calendar.DAY_OF_MONTH, 1);
		}
		if (step % MONTH == 0) {
			int months = (int) (step / MONTH);
			Calendar c = calendar(cal, base);
			long result = base;
			if (time >= base) {
				while (true) {
					c.add(Calendar.MONTH, months);
					if (c.getTimeInMillis() > time) {
						break;
					}
					result = c.getTimeInMillis();
				}
			} else {
				while (result > time) {
					c.add(Calendar.MONTH, -months);
					result = c.getTimeInMillis();
				}
			}
			return result;
		}
		return base + Math.floorDiv(time - base, step) * step;
	}

	/**
	 * The end of the step slot holding the time (the start of the next slot).
	 */
	public static long getEndTimeByStep(long time, long step) {
		return getEndTimeByStep(time, step, null, true);
	}

	public static long getEndTimeByStep(long time, int step) {
		return getEndTimeByStep(time, (long) step, null, true);
	}

	/**
	 * The end of the step slot holding the time. A time at the start of a slot is its own end
	 * unless nextOnExact is set.
	 */
	public static long getEndTimeByStep(long time, long step, Calendar cal, boolean nextOnExact) {
		if (step <= 0) {
			return time;
		}
		long start = getStartTimeByStep(time, step, cal);
		if (start == time && !nextOnExact) {
			return time;
		}
		return getNextTimeByStep(start, step, cal);
	}

	public static long getNextTimeByStep(long time, long step) {
		return getNextTimeByStep(time, step, null);
	}

	/**
	 * The time one step later; year steps (whole 365 days) move by calendar years and month steps
	 * (whole 30 days) by calendar months.
	 */
	public static long getNextTimeByStep(long time, long step, Calendar cal) {
		if (step > 0 && step % YEAR == 0) {
			Calendar c = calendar(cal, time);
			c.add(Calendar.YEAR, (int) (step / YEAR));
			return c.getTimeInMillis();
		}
		if (step > 0 && step % MONTH == 0) {
			return getMonthStartTime(time, (int) (step / MONTH), cal);
		}
		return time + step;
	}

	public static long getNextTimeByStep(long time, long step, Calendar cal, int[][] startingCalTypes) {
		long next = getNextTimeByStep(time, step, cal);
		if (startingCalTypes == null || step < DAY) {
			return next;
		}
		return getStartTimeByStep(next, step, cal, startingCalTypes);
	}

	/**
	 * The same day and time a number of months later (earlier when negative).
	 */
	public static long getMonthStartTime(long time, int months) {
		return getMonthStartTime(time, months, null);
	}

	public static long getMonthStartTime(long time, int months, Calendar cal) {
		Calendar c = calendar(cal, time);
		c.add(Calendar.MONTH, months);
		return c.getTimeInMillis();
	}

	/**
	 * The start of the month holding the time.
	 */
	public static long getMonthStartTime(long time, Calendar cal) {
		Calendar c = calendar(cal, time);
		truncateToDay(c);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	public static long getBeginningOfMonth(Date d) {
		return getMonthStartTime(d == null ? System.currentTimeMillis() : d.getTime(), (Calendar) null);
	}

	/**
	 * The midnight (in the default time zone) that starts the day of the time.
	 */
	public static long getMidnightTimestamp(long time) {
		Calendar c = calendar(null, time);
		truncateToDay(c);
		return c.getTimeInMillis();
	}

	public static boolean isBeginningOfDay(Date d) {
		return d != null && getMidnightTimestamp(d.getTime()) == d.getTime();
	}

	/**
	 * The step to divide a range into slots: the given step when it is positive, otherwise the
	 * smallest standard step that divides the range (range when positive, end - start otherwise)
	 * into at most DEFAULT_SLOTS slots.
	 */
	public static long getSteps(long startTime, long endTime) {
		return getSteps(startTime, endTime, -1L, -1L, DEFAULT_SLOTS);
	}

	public static long getSteps(long startTime, long endTime, long step, long range) {
		return getSteps(startTime, endTime, step, range, DEFAULT_SLOTS);
	}

	public static long getSteps(long startTime, long endTime, long step, int range) {
		return getSteps(startTime, endTime, step, (long) range, DEFAULT_SLOTS);
	}

	public static long getSteps(long startTime, long endTime, long step, int range, int slots) {
		return getSteps(startTime, endTime, step, (long) range, slots);
	}

	public static long getSteps(long startTime, long endTime, int step, int range, int slots) {
		return getSteps(startTime, endTime, (long) step, (long) range, slots);
	}

	/**
	 * The step to divide the range into at most the number of slots; see getSteps(long, long).
	 */
	public static long getSteps(long startTime, long endTime, long step, long range, int slots) {
		if (step > 0) {
			return step;
		}
		long length = range > 0 ? range : endTime - startTime;
		if (slots <= 0) {
			slots = DEFAULT_SLOTS;
		}
		if (length <= 0) {
			return STEPS[0];
		}
		for (int i = 0; i < STEPS.length; i++) {
			if (length / STEPS[i] <= slots) {
				return STEPS[i];
			}
		}
		return STEPS[STEPS.length - 1];
	}

	/**
	 * The step of the data kept for a range: the standard step giving at most DATA_SLOTS slots.
	 */
	public static long getDataSteps(long startTime, long endTime) {
		return getSteps(startTime, endTime, -1L, -1L, DATA_SLOTS);
	}

	/**
	 * The step to which the ends of a range are rounded: a second below a day, a minute up to a
	 * week, an hour above.
	 */
	public static long getZeroDateSteps(long startTime, long endTime) {
		long length = endTime - startTime;
		if (length <= DAY) {
			return SECOND;
		}
		if (length <= WEEK) {
			return MINUTE;
		}
		return HOUR;
	}

	/**
	 * The date floored to the step slot.
	 */
	public static Date getZeroDate(Date d, long step) {
		if (d == null) {
			return null;
		}
		return new Date(getStartTimeByStep(d.getTime(), step));
	}

	/**
	 * The start times of the step slots from the start up to (not including) the end.
	 */
	public static long[] preparedTimesSteps(long startTime, long endTime, long step) {
		if (step <= 0 || endTime <= startTime) {
			return new long[] { startTime };
		}
		ArrayList<Long> list = new ArrayList<Long>();
		long time = startTime;
		while (time < endTime) {
			list.add(time);
			time = getNextTimeByStep(time, step);
		}
		long[] result = new long[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	/**
	 * Floors the date in place to a multiple of ms.
	 */
	public static void roundDate(Date d, long ms) {
		roundDate(d, ms, true);
	}

	/**
	 * Rounds the date in place to a multiple of ms: down when floor is set, otherwise up.
	 */
	public static void roundDate(Date d, long ms, boolean floor) {
		if (d == null || ms <= 0) {
			return;
		}
		long time = d.getTime();
		long rest = Math.floorMod(time, ms);
		if (rest == 0) {
			return;
		}
		d.setTime(floor ? time - rest : time - rest + ms);
	}

	// =================================================================== durations

	/**
	 * The lengths of the time units in milliseconds, largest first (year, month, week, day, hour,
	 * minute, second, millisecond).
	 */
	public static long[] getTimeUnits() {
		long[] result = new long[GADGET_TIME_UNIT_VALUES.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = GADGET_TIME_UNIT_VALUES[GADGET_TIME_UNIT_VALUES.length - 1 - i];
		}
		return result;
	}

	/**
	 * The index in GADGET_TIME_UNITS of a unit name: an exact alias first (so "M" is month and "m"
	 * minute), then any alias in any case, with or without a plural "s"; -1 when unknown.
	 */
	protected static int getTimeUnitIndex(String unit) {
		if (unit == null) {
			return -1;
		}
		unit = unit.trim();
		if (unit.length() == 0) {
			return -1;
		}
		for (int i = 0; i < GADGET_TIME_UNITS.length; i++) {
			for (int j = 0; j < GADGET_TIME_UNITS[i].length; j++) {
				if (GADGET_TIME_UNITS[i][j].equals(unit)) {
					return i;
				}
			}
		}
		String lower = unit.toLowerCase();
		String single = lower.endsWith("s") && lower.length() > 1 ? lower.substring(0, lower.length() - 1) : lower;
		for (int i = 0; i < GADGET_TIME_UNITS.length; i++) {
			for (int j = 0; j < GADGET_TIME_UNITS[i].length; j++) {
				String alias = GADGET_TIME_UNITS[i][j].toLowerCase();
				if (alias.equals(lower) || alias.equals(single)) {
					return i;
				}
			}
		}
		if (single.equals("mins") || single.equals("min")) {
			return 2;
		}
		return -1;
	}

	/**
	 * The length in milliseconds of a unit name (a month is 30 days, a year 365); -1 when unknown.
	 */
	public static long getTimeUnitByDesc(String unit) {
		int index = getTimeUnitIndex(unit);
		return index < 0 ? -1 : GADGET_TIME_UNIT_VALUES[index];
	}

	public static long convertTimeframeDescToMilli(String unit) {
		return getTimeUnitByDesc(unit);
	}

	/**
	 * The length in milliseconds of an interval written as an amount and a unit ("15m", "3 hours",
	 * "7d"); a plain number is milliseconds. -1 when the text is not an interval.
	 */
	public static long getDescriptiveTimeInterval(String interval) {
		if (interval == null) {
			return -1;
		}
		Matcher m = DESCRIPTIVE_INTERVAL_PATTERN.matcher(interval);
		if (!m.matches()) {
			// a time frame value such as "last24hours" or "custom#last15m"
			String[] parsed = parseTimeFrameCustomValue(interval);
			if (parsed == null) {
				return -1;
			}
			long unitMs = getTimeUnitByDesc(parsed[2]);
			return unitMs < 0 ? -1 : Long.parseLong(parsed[1]) * unitMs;
		}
		long amount;
		try {
			amount = Long.parseLong(m.group(1));
		} catch (NumberFormatException e) {
			return -1;
		}
		String unit = m.group(2);
		if (unit == null || unit.length() == 0) {
			return amount;
		}
		long unitMs = getTimeUnitByDesc(unit);
		return unitMs < 0 ? -1 : amount * unitMs;
	}

	/**
	 * An interval text written for display ("15 minutes", "1 hour"); null when the text is not an
	 * interval.
	 */
	public static String getDescriptiveTimeIntervalDisplay(String interval) {
		if (interval == null) {
			return null;
		}
		Matcher m = DESCRIPTIVE_INTERVAL_PATTERN.matcher(interval);
		if (!m.matches()) {
			return null;
		}
		int index = getTimeUnitIndex(m.group(2));
		if (m.group(2).length() == 0) {
			index = 0;
		}
		if (index < 0) {
			return null;
		}
		long amount = Long.parseLong(m.group(1));
		return amount + " " + (amount == 1 ? singular(index) : plural(index));
	}

	protected static String singular(int unitIndex) {
		return unitIndex <= 2 ? GADGET_TIME_UNITS[unitIndex][1] : GADGET_TIME_UNITS[unitIndex][0];
	}

	protected static String plural(int unitIndex) {
		return singular(unitIndex) + "s";
	}

	/**
	 * As getDescriptiveTimeInterval.
	 */
	public static long getTimeInterval(String interval) {
		return getDescriptiveTimeInterval(interval);
	}

	/**
	 * The time the amount of units before now (units by their Constants.TimeUnits code: 1 ms, 2
	 * seconds, 3 minutes, 4 hours, 5 days, 6 weeks, 7 months, 8 years); -1 when the amount is not
	 * a number.
	 */
	public static long getTimestampFromNow(String amount, int timeType) {
		long value;
		try {
			value = Long.parseLong(amount.trim());
		} catch (Exception e) {
			return -1;
		}
		Calendar c = Calendar.getInstance();
		int field;
		switch (timeType) {
		case 1:
			field = Calendar.MILLISECOND;
			break;
		case 2:
			field = Calendar.SECOND;
			break;
		case 3:
			field = Calendar.MINUTE;
			break;
		case 4:
			field = Calendar.HOUR_OF_DAY;
			break;
		case 6:
			field = Calendar.WEEK_OF_YEAR;
			break;
		case 7:
			field = Calendar.MONTH;
			break;
		case 8:
			field = Calendar.YEAR;
			break;
		default:
			field = Calendar.DAY_OF_MONTH;
			break;
		}
		c.add(field, (int) -value);
		return c.getTimeInMillis();
	}

	/**
	 * A short key for a duration: the largest unit dividing it whole ("5min", "1hour", "2day").
	 */
	public static String getTimeKey(long time) {
		if (time <= 0) {
			return null;
		}
		for (int i = GADGET_TIME_UNIT_VALUES.length - 1; i >= 0; i--) {
			if (time % GADGET_TIME_UNIT_VALUES[i] == 0) {
				return (time / GADGET_TIME_UNIT_VALUES[i]) + GADGET_TIME_UNITS[i][0];
			}
		}
		return time + GADGET_TIME_UNITS[0][0];
	}

	/**
	 * A cron expression firing every interval ("15m", "2h", "1d"); null when the interval cannot be
	 * written as one.
	 */
	public static String getCronExpressionFromTimeInterval(String interval) {
		long ms = getDescriptiveTimeInterval(interval);
		if (ms <= 0) {
			return null;
		}
		if (ms % DAY == 0) {
			long days = ms / DAY;
			return days == 1 ? "0 0 0 * * ?" : "0 0 0 1/" + days + " * ?";
		}
		if (ms % HOUR == 0) {
			return ms / HOUR < 24 ? "0 0 0/" + (ms / HOUR) + " * * ?" : null;
		}
		if (ms % MINUTE == 0) {
			return ms / MINUTE < 60 ? "0 0/" + (ms / MINUTE) + " * * * ?" : null;
		}
		if (ms % SECOND == 0) {
			return ms / SECOND < 60 ? "0/" + (ms / SECOND) + " * * * * ?" : null;
		}
		return null;
	}

	// =================================================================== gadgets

	/**
	 * The length in milliseconds of the amount of the unit; -1 when either is unknown.
	 */
	public static long getGadgetTimeRange(String timeUnit, String timeAmount) {
		long unit = getTimeUnitByDesc(timeUnit);
		if (unit < 0 || timeAmount == null) {
			return -1;
		}
		try {
			return unit * Long.parseLong(timeAmount.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The date the amount of units before now; null for an unknown unit.
	 */
	public static Date getGadgetMinDate(String timeUnit, int timeAmount) {
		Calendar c = getGadgetCalendar(timeUnit, -timeAmount, null);
		return c == null ? null : c.getTime();
	}

	/**
	 * A calendar at the start of the current unit (of the given calendar's time, now without one),
	 * moved by the amount of units; null for an unknown unit.
	 */
	public static Calendar getGadgetCalendar(String timeUnit, int amount, Calendar cal) {
		int index = getTimeUnitIndex(timeUnit);
		if (index < 0) {
			return null;
		}
		Calendar c = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
		truncateToUnit(c, index);
		c.add(GADGET_TIME_UNIT_FIELDS[index], amount);
		return c;
	}

	protected static void truncateToUnit(Calendar c, int index) {
		if (index >= 7) {
			c.set(Calendar.MONTH, Calendar.JANUARY);
		}
		if (index >= 6) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		if (index == 5) {
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		}
		if (index >= 4) {
			c.set(Calendar.HOUR_OF_DAY, 0);
		}
		if (index >= 3) {
			c.set(Calendar.MINUTE, 0);
		}
		if (index >= 2) {
			c.set(Calendar.SECOND, 0);
		}
		if (index >= 1) {
			c.set(Calendar.MILLISECOND, 0);
		}
	}

	/**
	 * The number of whole units between the calendar start (see getGadgetCalendar) and the time;
	 * 0 when the time is later or the unit unknown.
	 */
	public static int getGadgetCalendarTimeAmounts(String timeUnit, int amount, Calendar cal, long time) {
		Calendar c = getGadgetCalendar(timeUnit, amount, cal);
		int index = getTimeUnitIndex(timeUnit);
		if (c == null || c.getTimeInMillis() <= time) {
			return 0;
		}
		int count = 0;
		while (c.getTimeInMillis() > time) {
			c.add(GADGET_TIME_UNIT_FIELDS[index], -1);
			count++;
		}
		return count;
	}

	/**
	 * The step of a gadget showing a range of the unit: the next smaller unit.
	 */
	public static long getGadgetStepByRange(String timeUnit) {
		int index = getTimeUnitIndex(timeUnit);
		if (index <= 0) {
			return index == 0 ? GADGET_TIME_UNIT_VALUES[0] : -1;
		}
		return GADGET_TIME_UNIT_VALUES[index - 1];
	}

	// =================================================================== time frame keys

	/**
	 * Whether the text is a time frame key ("type#value" of a known type).
	 */
	public static boolean isTimeFrameKey(String key) {
		if (key == null) {
			return false;
		}
		int index = key.indexOf('#');
		if (index <= 0) {
			return false;
		}
		String type = key.substring(0, index);
		return type.equals("last") || type.equals("previous") || type.equals("live") || type.equals("fixed") || type.equals("range")
				|| type.equals("custom");
	}

	/**
	 * Splits "actionNunit" (for example "last15m" or "custom#last15m") into the action, the amount
	 * and the unit; null when the value is not of that form.
	 */
	public static String[] parseTimeFrameCustomValue(String value) {
		if (value == null) {
			return null;
		}
		int index = value.indexOf('#');
		if (index >= 0) {
			value = value.substring(index + 1);
		}
		Matcher m = TIME_FRAME_CUSTOM_VALUE_PATTERN.matcher(value.trim());
		if (!m.matches()) {
			return null;
		}
		return new String[] { m.group(1), m.group(2), m.group(3) };
	}

	protected static int getDateFilterTimeType(int unitIndex) {
		switch (unitIndex) {
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 0;
		case 5:
			return DateFilter.TIME_TYPE_WEEKS;
		case 6:
			return DateFilter.TIME_TYPE_MONTHS;
		case 7:
			return DateFilter.TIME_TYPE_YEARS;
		default:
			return -1;
		}
	}

	public static DateFilter getDateFilterFromTimeFrameKey(String key, int msToRound, boolean floorMaxDate, boolean update) {
		return getDateFilterFromTimeFrameKey(key, (long) msToRound, floorMaxDate, update, -1L, null, -1L);
	}

	public static DateFilter getDateFilterFromTimeFrameKey(String key, Long msToRound, boolean floorMaxDate, boolean update) {
		return getDateFilterFromTimeFrameKey(key, msToRound == null ? 0L : msToRound.longValue(), floorMaxDate, update, -1L, null, -1L);
	}

	public static DateFilter getDateFilterFromTimeFrameKey(String key, long msToRound, boolean floorMaxDate, boolean update) {
		return getDateFilterFromTimeFrameKey(key, msToRound, floorMaxDate, update, -1L, null, -1L);
	}

	public static DateFilter getDateFilterFromTimeFrameKey(String key, int msToRound, boolean floorMaxDate, boolean update, int now,
			String timeZoneId, long liveStartTime) {
		return getDateFilterFromTimeFrameKey(key, (long) msToRound, floorMaxDate, update, (long) now, timeZoneId, liveStartTime);
	}

	public static DateFilter getDateFilterFromTimeFrameKey(String key, long msToRound, boolean floorMaxDate, boolean update, long now,
			String timeZoneId) {
		return getDateFilterFromTimeFrameKey(key, msToRound, floorMaxDate, update, now, timeZoneId, -1L);
	}

	/**
	 * The date filter of a time frame key (see the class comment); null for "fixed#allData" and for
	 * a text that is not a key. The filter's dates are rounded to msToRound, its max date too when
	 * floorMaxDate is set. With update set, the dates of a relative range are computed (from now,
	 * or from the given time when it is positive). A time zone id gives the calendar of "fixed"
	 * keys. A live key gets the live start time when it is positive.
	 */
	public static DateFilter getDateFilterFromTimeFrameKey(String key, long msToRound, boolean floorMaxDate, boolean update, long now,
			String timeZoneId, long liveStartTime) {
		if (!isTimeFrameKey(key)) {
			return null;
		}
		int index = key.indexOf('#');
		String type = key.substring(0, index);
		String value = key.substring(index + 1).trim();
		long current = now > 0 ? now : System.currentTimeMillis();
		Calendar cal = Calendar.getInstance(getTimeZone(timeZoneId));
		cal.setTimeInMillis(current);

		DateFilter filter = new DateFilter();
		filter.setRoundMilliseconds(msToRound > 0 ? msToRound : 0);
		filter.setFloorMaxDate(floorMaxDate);

		if (type.equals("range") || (type.equals("fixed") && value.matches("\\d+-\\d+"))) {
			String[] parts = value.split("-");
			if (parts.length != 2) {
				return null;
			}
			try {
				filter.setMinDate(new Date(Long.parseLong(parts[0].trim())));
				filter.setMaxDate(new Date(Long.parseLong(parts[1].trim())));
			} catch (NumberFormatException e) {
				return null;
			}
		} else if (type.equals("fixed")) {
			if (value.equalsIgnoreCase("allData")) {
				return null;
			}
			int unitIndex;
			int shift;
			if (value.startsWith("current")) {
				shift = 0;
				unitIndex = getTimeUnitIndex(value.substring("current".length()));
			} else if (value.startsWith("previous")) {
				shift = -1;
				unitIndex = getTimeUnitIndex(value.substring("previous".length()));
			} else {
				String[] parsed = parseTimeFrameCustomValue(value);
				if (parsed == null) {
					return null;
				}
				return getDateFilterFromTimeFrameKey(parsed[0] + "#" + value, msToRound, floorMaxDate, update, now, timeZoneId,
						liveStartTime);
			}
			if (unitIndex < 0) {
				return null;
			}
			Calendar start = getGadgetCalendar(GADGET_TIME_UNITS[unitIndex][0], shift, cal);
			Calendar end = (Calendar) start.clone();
			end.add(GADGET_TIME_UNIT_FIELDS[unitIndex], 1);
			filter.setMinDate(start.getTime());
			filter.setMaxDate(new Date(Math.min(end.getTimeInMillis(), shift == 0 ? current : end.getTimeInMillis())));
		} else if (type.equals("custom") && value.indexOf(';') >= 0) {
			String[] parts = value.split(";");
			if (parts.length != 4) {
				return null;
			}
			SimpleDateFormat format = new SimpleDateFormat(dateFormat);
			format.setTimeZone(cal.getTimeZone());
			Date min = transformStringToDate(parts[0] + " " + parts[1], format);
			Date max = transformStringToDate(parts[2] + " " + parts[3], format);
			if (min == null || max == null) {
				return null;
			}
			filter.setMinDate(min);
			filter.setMaxDate(max);
		} else {
			String[] parsed = parseTimeFrameCustomValue(value);
			if (parsed == null) {
				return null;
			}
			int unitIndex = getTimeUnitIndex(parsed[2]);
			int timeType = getDateFilterTimeType(unitIndex);
			long amount;
			try {
				amount = Long.parseLong(parsed[1]);
			} catch (NumberFormatException e) {
				return null;
			}
			if (amount <= 0) {
				return null;
			}
			if (timeType < 0) {
				// seconds and milliseconds: a fixed range before now
				long length = amount * GADGET_TIME_UNIT_VALUES[Math.max(unitIndex, 0)];
				if (unitIndex < 0) {
					return null;
				}
				filter.setMinDate(new Date(current - length));
				filter.setMaxDate(new Date(current));
			} else {
				filter.setTimeType(timeType);
				filter.setTimeGap(amount);
				String action = parsed[0].toLowerCase();
				if (type.equals("live")) {
					filter.setTimeOpType(DateFilter.TIME_OP_LIVE);
					filter.setLiveStartTime(liveStartTime > 0 ? liveStartTime : -1);
				} else if (type.equals("previous") || action.startsWith("previous")) {
					filter.setTimeOpType(DateFilter.TIME_OP_PREVIOUS);
				} else {
					filter.setTimeOpType(DateFilter.TIME_OP_LAST);
				}
			}
		}
		if (update) {
			filter.updateMinTime();
		}
		return filter;
	}

	/**
	 * The live start time of a live time frame key: the start of the key's range now; -1 when the
	 * key has no range.
	 */
	public static long getStartTimeFromTimeFrameKeyLive(String key) {
		DateFilter filter = getDateFilterFromTimeFrameKey(key, 0L, false, true);
		return (filter == null || filter.getMinDate() == null) ? -1 : filter.getMinDate().getTime();
	}

	/**
	 * The start and end times of a time frame key now; null when it has no range.
	 */
	public static long[] getTimeFrame(String key) {
		return getTimeFrame(System.currentTimeMillis(), key);
	}

	public static long[] getTimeFrame(long now, String key) {
		if (key != null && !isTimeFrameKey(key)) {
			key = "last#" + key;
		}
		DateFilter filter = getDateFilterFromTimeFrameKey(key, 0L, false, true, now, null);
		if (filter == null || filter.getMinDate() == null || filter.getMaxDate() == null) {
			return null;
		}
		return new long[] { filter.getMinDate().getTime(), filter.getMaxDate().getTime() };
	}

	/**
	 * A text showing the time frame of a key ("Last 24 Hours", "Today", dates of a range).
	 */
	public static String getTimeFrameKeyDisplayText(String key) {
		return getTimeFrameKeyDisplayText(key, null);
	}

	public static String getTimeFrameKeyDisplayText(String key, String timeZoneId) {
		if (key == null) {
			return null;
		}
		if (!isTimeFrameKey(key)) {
			return key;
		}
		int index = key.indexOf('#');
		String type = key.substring(0, index);
		String value = key.substring(index + 1);
		if (value.equalsIgnoreCase("allData")) {
			return "All Time";
		}
		for (int i = 0; i < FIXED_INTERVALS.length; i++) {
			if (FIXED_INTERVALS[i].equalsIgnoreCase(value)) {
				return FIXED_INTERVALS_NAMES[i];
			}
		}
		if (value.equalsIgnoreCase("currentDay")) {
			return "Today";
		}
		if (value.equalsIgnoreCase("previousDay")) {
			return "Yesterday";
		}
		if (value.startsWith("current") && value.length() > "current".length()) {
			return "This " + value.substring("current".length());
		}
		if (value.startsWith("previous") && value.indexOf(';') < 0 && parseTimeFrameCustomValue(value) == null) {
			return "Previous " + value.substring("previous".length());
		}
		String[] parsed = parseTimeFrameCustomValue(value);
		if (parsed != null && value.indexOf(';') < 0) {
			int unitIndex = getTimeUnitIndex(parsed[2]);
			String unit = unitIndex < 0 ? parsed[2] : (Long.parseLong(parsed[1]) == 1 ? singular(unitIndex) : plural(unitIndex));
			String action = parsed[0];
			return Character.toUpperCase(action.charAt(0)) + action.substring(1) + " " + parsed[1] + " "
					+ Character.toUpperCase(unit.charAt(0)) + unit.substring(1) + (type.equals("live") ? " (live)" : "");
		}
		DateFilter filter = getDateFilterFromTimeFrameKey(key, 0L, false, true, -1L, timeZoneId);
		if (filter == null || filter.getMinDate() == null || filter.getMaxDate() == null) {
			return value;
		}
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		format.setTimeZone(getTimeZone(timeZoneId));
		return format.format(filter.getMinDate()) + " - " + format.format(filter.getMaxDate());
	}

	/**
	 * A time frame key as json: "type" and "value", with "timeAmount" and "timeUnit" for a
	 * relative value and "startTime" and "endTime" for a range.
	 */
	public static JSONObject getTimeFrameKeyAsJson(String key) {
		JSONObject json = new JSONObject();
		if (key == null) {
			return json;
		}
		int index = key.indexOf('#');
		String type = index > 0 ? key.substring(0, index) : "custom";
		String value = index > 0 ? key.substring(index + 1) : key;
		json.put("type", type);
		json.put("value", value);
		if (type.equals("range") || value.matches("\\d+-\\d+")) {
			String[] parts = value.split("-");
			if (parts.length == 2) {
				json.put("startTime", parts[0]);
				json.put("endTime", parts[1]);
			}
		} else {
			String[] parsed = parseTimeFrameCustomValue(value);
			if (parsed != null) {
				json.put("timeAmount", parsed[1]);
				json.put("timeUnit", parsed[2]);
			}
		}
		return json;
	}

	/**
	 * Reverse of getTimeFrameKeyAsJson; null when the json has no value.
	 */
	public static String getTimeFrameKeyFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		Object type = json.get("type");
		Object value = json.get("value");
		if (value == null) {
			Object start = json.get("startTime");
			Object end = json.get("endTime");
			if (start != null && end != null) {
				return "range#" + start + "-" + end;
			}
			Object amount = json.get("timeAmount");
			Object unit = json.get("timeUnit");
			if (amount != null && unit != null) {
				return (type == null ? "custom" : type) + "#last" + amount + unit;
			}
			return null;
		}
		return (type == null ? "custom" : type) + "#" + value;
	}

	/**
	 * Turns a search fixed interval ("last24Hours", "allData", "custom" ...) into a time frame key;
	 * a key stays as is.
	 */
	public static String convertSearchTimeFilterToTimeFilter(String fixedInterval) {
		if (fixedInterval == null || isTimeFrameKey(fixedInterval)) {
			return fixedInterval;
		}
		if (fixedInterval.equals("allData") || fixedInterval.startsWith("current") || fixedInterval.startsWith("previous")) {
			return "fixed#" + fixedInterval;
		}
		if (fixedInterval.matches("\\d+-\\d+")) {
			return "range#" + fixedInterval;
		}
		if (parseTimeFrameCustomValue(fixedInterval) != null) {
			return "last#" + fixedInterval;
		}
		return "custom#" + fixedInterval;
	}

	/**
	 * As convertSearchTimeFilterToTimeFilter, for the gadgets.
	 */
	public static String convertFromSearchTimeFrameToGadgetsTimeFrame(String fixedInterval) {
		return convertSearchTimeFilterToTimeFilter(fixedInterval);
	}

	public static String getSavedSearchFixedIntervalDisplayName(String fixedInterval) {
		return getTimeFrameKeyDisplayText(convertSearchTimeFilterToTimeFilter(fixedInterval));
	}

	// =================================================================== menus

	/**
	 * The search time menu from the menu items setting (zalmerio.eye.search.ui.fixedIntervalMenuItems,
	 * DEFAULT_FIXED_INTERVAL_MENU_ITEMS without it): items "id,name,value,enabled" separated
	 * by ';', groups separated by '|' (a separator is kept before the first item of each group
	 * after the first).
	 */
	public static FixedIntervalsMenu getSearchFixedIntervalsMenu() {
		FixedIntervalsMenu menu = new FixedIntervalsMenu();
		List<FixedIntervalMenuItem> items = new ArrayList<FixedIntervalMenuItem>();
		java.util.HashSet<Integer> separators = new java.util.HashSet<Integer>();
		String[] groups = Configuration.getInstance().getPropertiesManager()
				.getProperty("zalmerio.eye.search.ui.fixedIntervalMenuItems", DEFAULT_FIXED_INTERVAL_MENU_ITEMS).split("\\|");
		for (int g = 0; g < groups.length; g++) {
			if (g > 0) {
				separators.add(items.size());
			}
			String[] entries = groups[g].split(";");
			for (int i = 0; i < entries.length; i++) {
				String[] fields = entries[i].split(",");
				if (fields.length >= 3) {
					items.add(new FixedIntervalMenuItem(fields[0].trim(), fields[1].trim(), fields[2].trim()));
				}
			}
		}
		menu.setMenuItems(items);
		menu.setMenuItemsSeparators(separators);
		menu.setMsToRound(SECOND);
		return menu;
	}

	/**
	 * The date range of a search fixed-interval menu item, computed at the calendar's time and in
	 * its time zone (now and the default zone without a calendar). The item's value ("15m", "24h",
	 * "7d", "1M") gives the last N units; an item without such a value ("-") is taken by its id
	 * ("currentDay", "previousWeek" ...). Null for "allData" and for an item no range can be told
	 * of. The dates are rounded to msToRound; with roundMinTimeToZero the min date is moved back to
	 * the start of its day.
	 */
	public static DateFilter getFixedIntervalDateFilter(Calendar calendar, FixedIntervalMenuItem fixedIntervalMenuItem,
			boolean roundMinTimeToZero, long msToRound) {
		if (fixedIntervalMenuItem == null) {
			return null;
		}
		String key = null;
		String value = fixedIntervalMenuItem.getValue();
		if (value != null && parseTimeFrameCustomValue("last" + value.trim()) != null) {
			key = "last#last" + value.trim();
		} else if (fixedIntervalMenuItem.getId() != null) {
			key = convertSearchTimeFilterToTimeFilter(fixedIntervalMenuItem.getId());
		}
		long now = calendar != null ? calendar.getTimeInMillis() : -1L;
		String timeZoneId = calendar != null ? calendar.getTimeZone().getID() : null;
		DateFilter filter = getDateFilterFromTimeFrameKey(key, msToRound, false, true, now, timeZoneId);
		if (filter == null || filter.getMinDate() == null) {
			return filter;
		}
		if (roundMinTimeToZero) {
			Calendar min = Calendar.getInstance(getTimeZone(timeZoneId));
			min.setTime(filter.getMinDate());
			min.set(Calendar.HOUR_OF_DAY, 0);
			min.set(Calendar.MINUTE, 0);
			min.set(Calendar.SECOND, 0);
			min.set(Calendar.MILLISECOND, 0);
			filter.setMinDate(min.getTime());
		}
		return filter;
	}

	public static FixedIntervalMenuItem getSearchLiveFixedIntervalMenuItem() {
		return new FixedIntervalMenuItem(LIVE_FIXED_INTERVAL, "Live", "-");
	}

	/**
	 * The time menu parameters of menu items "id,name,value,enabled" (separated by ';' or '|');
	 * disabled items are left out.
	 */
	public static List<GetTimeParams> getGetTimeParams(String menuItems) {
		return getGetTimeParams(menuItems, false);
	}

	/**
	 * With advanced set the parameters are GetTimeAdvancedParams.
	 */
	public static List<GetTimeParams> getGetTimeParams(String menuItems, boolean advanced) {
		List<GetTimeParams> result = new ArrayList<GetTimeParams>();
		if (menuItems == null) {
			return result;
		}
		String[] entries = menuItems.split("[;|]");
		for (int i = 0; i < entries.length; i++) {
			String[] fields = entries[i].split(",");
			if (fields.length < 2) {
				continue;
			}
			if (fields.length >= 4 && fields[3].trim().equalsIgnoreCase("false")) {
				continue;
			}
			String id = fields[0].trim();
			String name = fields[1].trim();
			result.add(advanced ? new GetTimeAdvancedParams(id, name) : new GetTimeParams(id, name));
		}
		return result;
	}

	/**
	 * As getGetTimeParams, from menu items in an array.
	 */
	public static List<GetTimeParams> getGetTimeParams(String[] menuItems) {
		if (menuItems == null) {
			return new ArrayList<GetTimeParams>();
		}
		return getGetTimeParams(String.join(";", menuItems), false);
	}

	// =================================================================== request filters

	/**
	 * A date filter from the request parameters prefix + "MinDate" and prefix + "MaxDate" (epoch
	 * milliseconds or dates written with dateFormat); null when neither is given.
	 */
	public static DateFilter createDateRangeDateFilter(HttpServletRequest request, String prefix) {
		if (request == null) {
			return null;
		}
		String p = prefix == null ? "" : prefix;
		Date min = parseRequestDate(request.getParameter(p + "MinDate"));
		Date max = parseRequestDate(request.getParameter(p + "MaxDate"));
		if (min == null && max == null) {
			return null;
		}
		DateFilter filter = new DateFilter();
		filter.setMinDate(min);
		filter.setMaxDate(max);
		return filter;
	}

	protected static Date parseRequestDate(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			return new Date(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return transformStringToDate(value.trim());
		}
	}

	/**
	 * Describes the range of a date filter ("from ... to ...").
	 */
	public static String getDateRangeDateFilterDescription(DateFilter filter) {
		if (filter == null || (filter.getMinDate() == null && filter.getMaxDate() == null)) {
			return "all time";
		}
		if (filter.getMinDate() == null) {
			return "up to " + transformDateToString(filter.getMaxDate());
		}
		if (filter.getMaxDate() == null) {
			return "from " + transformDateToString(filter.getMinDate());
		}
		return "from " + transformDateToString(filter.getMinDate()) + " to " + transformDateToString(filter.getMaxDate());
	}
}
