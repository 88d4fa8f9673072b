/*
 * Formats dates with its own pattern, but hands any date whose hour, minute and second are all
 * zero to an optional second format instead.
 */
package zalmerio.eye.site.ui.charts;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 9048694194383066735L;

	/**
	 * When null, every date uses this format's own pattern.
	 */
	protected SimpleDateFormat secondDateFormat = null;

	public CustomDateFormat() {
		super();
	}

	public CustomDateFormat(String pattern) {
		super(pattern);
	}

	public CustomDateFormat(String pattern, Locale locale) {
		super(pattern, locale);
	}

	public CustomDateFormat(String pattern, DateFormatSymbols formatSymbols) {
		super(pattern, formatSymbols);
	}

	public SimpleDateFormat getSecondDateFormat() {
		return secondDateFormat;
	}

	public void setSecondDateFormat(SimpleDateFormat secondDateFormat) {
		this.secondDateFormat = secondDateFormat;
	}

	/**
	 * Uses the second date format for dates falling exactly on midnight.
	 */
	public StringBuffer format(Date date, StringBuffer toAppendTo,
			FieldPosition pos) {
		// Uses the inherited calendar, so midnight is judged in this format's time zone;
		// milliseconds are not checked, so 00:00:00.500 still counts as midnight.
		calendar.setTime(date);
		if (secondDateFormat != null
				&& calendar.get(Calendar.HOUR_OF_DAY) == 0
				&& calendar.get(Calendar.MINUTE) == 0
				&& calendar.get(Calendar.SECOND) == 0) {
			// The second format writes into the same buffer and field position, so callers see no
			// difference in how output is appended.
			return secondDateFormat.format(date, toAppendTo, pos);
		}
		return super.format(date, toAppendTo, pos);
	}

}
