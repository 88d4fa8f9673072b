/*
 * Describes one accepted syslog date format: a SimpleDateFormat pattern plus optional inclusive
 * length bounds, built from a separator-delimited spec by createDatePattern. getDate rejects
 * strings outside the length bounds, parses the rest with the pattern, and returns null when the
 * string does not fit. Patterns without a year letter take the current year. hasSpace and hasYear
 * are derived from the pattern text each time parameters are loaded.
 */
package zalmerio.syslog.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class SyslogDatePattern {

	protected String key;

	protected String datePattern;

	/**
	 * -1 means no lower bound. The same holds for maxDateStringLength.
	 */
	protected int minDateStringLength = -1;

	protected int maxDateStringLength = -1;

	protected String minJavaVersion = null;

	protected boolean hasSpace = false;

	/**
	 * Stays true until a pattern is loaded, so no year correction happens before then.
	 */
	protected boolean hasYear = true;

	protected SimpleDateFormat dateFormat;

	protected java.util.Calendar cal;

	protected Object dateFormatLock = new Object();

	protected static final Logger log = Logger.getLogger(SyslogDatePattern.class);

	public SyslogDatePattern() {

	}

	public SyslogDatePattern(String key) {
		this.key = key;
	}

	/**
	 * Returns null for any null argument. Any Throwable, such as a NumberFormatException from a
	 * length field, is logged and also yields null rather than a half-built pattern.
	 */
	public static SyslogDatePattern createDatePattern(String key, String sep, String datePatternInfo) {

		if (key == null || sep == null || datePatternInfo == null) {
			return null;
		}
		try {

			SyslogDatePattern syslogDatePattern = new SyslogDatePattern(key);
			// sep is a regular expression for String.split, so regex metacharacters in it need
			// escaping. With sep ",", the spec "yyyy-MM-dd HH:mm:ss,19,19" gives the pattern
			// "yyyy-MM-dd HH:mm:ss" and both bounds 19.
			String[] params = datePatternInfo.split(sep);
			syslogDatePattern.updateFromParmas(params);

			return syslogDatePattern;

		} catch (Throwable e) {
			log.error("Failed to create SyslogDatePattern: key=" + key + ", sep=" + sep + ", datePatternInfo=" + datePatternInfo, e);
			return null;
		}

	}

	protected void updateFromParmas(String[] params) {

		if (params != null) {

			// The pattern and both bounds are read only when there are at least three fields. An
			// empty length field leaves that bound at -1.
			if (params.length > 2) {
				setDatePattern(params[0]);

				String minLen = params[1];

				if (minLen.length() > 0) {
					setMinDateStringLength(Integer.parseInt(minLen));
				}

				String maxLen = params[2];

				if (maxLen.length() > 0) {
					setMaxDateStringLength(Integer.parseInt(maxLen));
				}
			}

			// A fourth field is kept as the minimum Java version. More than four fields skip it.
			if (params.length == 4) {
				setMinJavaVersion(params[3]);
			}

			setHasSpace(getDatePattern() != null && getDatePattern().indexOf(" ") >= 0);
			setHasYear(getDatePattern() != null && getDatePattern().indexOf("y") >= 0);

			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.syslog.datePattern.lock", true)) {
				dateFormatLock = new Object();
			}

		}

	}

	public java.util.Date getDate(SyslogDatePatternQuery query) {

		if (dateFormat == null || query == null) {
			return null;
		}

		String dateString = query.getDateString();

		if (dateString == null) {
			return null;
		}

		// The length comes from the query, not from the string itself, so a value changed with
		// setDateStringLength is what gets checked.
		int dateStringLen = query.getDateStringLength();

		// Both bounds are inclusive: with min 15 and max 15, a 15-character string passes, while
		// 14 or 16 characters return null.
		if (minDateStringLength != -1 && minDateStringLength > dateStringLen) {
			return null;
		}
		if (maxDateStringLength != -1 && maxDateStringLength < dateStringLen) {
			return null;
		}

		try {

			java.util.Date d = null;

			// On this path a new SimpleDateFormat is built from datePattern for every call, so
			// concurrent callers never share one formatter.
			if (dateFormatLock != null) {
				SimpleDateFormat curr = null;

				boolean useGlobal = curr != null;

				if (curr == null) {
					curr = new SimpleDateFormat(datePattern);
				}

				try {

					d = curr.parse(dateString);

				} finally {

					if (useGlobal) {
						synchronized (dateFormatLock) {
							dateFormat = curr;
						}
					}

				}

			} else {
				d = dateFormat.parse(dateString);
			}

			if (d == null) {
				return null;
			}

			// A pattern without 'y' parses to the SimpleDateFormat default year 1970. The parsed
			// time is kept and only its year is replaced with the current year, read in the
			// default time zone.
			if (!hasYear()) {

				if (cal == null) {
					cal = java.util.Calendar.getInstance();
				}

				java.util.Calendar currCal = cal;

				synchronized (currCal) {
					currCal.setTimeInMillis(System.currentTimeMillis());
					int year = currCal.get(java.util.Calendar.YEAR);
					currCal.setTime(d);
					currCal.set(java.util.Calendar.YEAR, year);
					d = currCal.getTime();
				}

			}

			return d;

		} catch (ParseException e) {
			return null;
		}

	}

	public static class SyslogDatePatternQuery {

		String dateString;
		int dateStringLength;

		/**
		 * dateString must not be null, because its length is taken here. Later calls to
		 * setDateString do not update the stored length.
		 */
		public SyslogDatePatternQuery(String dateString) {
			this.dateString = dateString;
			this.dateStringLength = dateString.length();
		}

		public String getDateString() {
			return dateString;
		}

		public void setDateString(String dateString) {
			this.dateString = dateString;
		}

		public int getDateStringLength() {
			return dateStringLength;
		}

		public void setDateStringLength(int dateStringLength) {
			this.dateStringLength = dateStringLength;
		}

	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDatePattern() {
		return datePattern;
	}

	/**
	 * An invalid or null pattern is logged and leaves dateFormat unchanged. On a fresh instance it
	 * stays null, so getDate returns null.
	 */
	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;

		try {
			dateFormat = new SimpleDateFormat(datePattern);
		} catch (Exception e) {
			log.error("Date pattern " + datePattern + " is invalid", e);
		}

	}

	public int getMinDateStringLength() {
		return minDateStringLength;
	}

	public void setMinDateStringLength(int minDateStringLength) {
		this.minDateStringLength = minDateStringLength;
	}

	public int getMaxDateStringLength() {
		return maxDateStringLength;
	}

	public void setMaxDateStringLength(int maxDateStringLength) {
		this.maxDateStringLength = maxDateStringLength;
	}

	public String getMinJavaVersion() {
		return minJavaVersion;
	}

	public void setMinJavaVersion(String minJavaVersion) {
		this.minJavaVersion = minJavaVersion;
	}

	public boolean hasSpace() {
		return hasSpace;
	}

	public void setHasSpace(boolean hasSpace) {
		this.hasSpace = hasSpace;
	}

	public boolean hasYear() {
		return hasYear;
	}

	public void setHasYear(boolean hasYear) {
		this.hasYear = hasYear;
	}

}
