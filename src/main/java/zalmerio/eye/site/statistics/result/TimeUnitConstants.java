/*
 * Integer codes for time units, plus the lengths of a day and an hour in milliseconds.
 */
package zalmerio.eye.site.statistics.result;

public class TimeUnitConstants
{
	public static final int UNKNOWN = 0;
	public static final int YEAR = 1;
	public static final int MONTH = 2;
	public static final int WEEK = 3;
	public static final int DOW = 4;
	public static final int HOUR = 5;
	public static final int MINUTES = 6;
	/**
	 * 24 × 3,600,000 ms per day.
	 */
	public static final long DAY_MS = 86400000l;
	public static final long HOUR_MS = 3600000l;
}
