/*
 * A SimpleDateFormat that hands instants falling exactly on a day boundary to a second formatter,
 * when one is set. All other instants use this format's own pattern. This lets midnight be shown
 * in a different pattern from the rest of the day.
 */
package zalmerio.eye.reports.health.ui;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DashboardDateFormat extends SimpleDateFormat
{
	private static final long serialVersionUID = 4807875183741462580L;
	
	protected SimpleDateFormat secondDateFormat = null;

	public DashboardDateFormat()
	{
		super();
	}

	public DashboardDateFormat(String pattern)
	{
		super(pattern);
	}

	public DashboardDateFormat(String pattern, Locale locale)
	{
		super(pattern, locale);
	}

	public DashboardDateFormat(String pattern, DateFormatSymbols formatSymbols)
	{
		super(pattern, formatSymbols);
	}

	public SimpleDateFormat getSecondDateFormat()
	{
		return secondDateFormat;
	}

	public void setSecondDateFormat(SimpleDateFormat secondDateFormat)
	{
		this.secondDateFormat = secondDateFormat;
	}	
	
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
	{
		// Uses the inherited calendar field, so its time zone decides what counts as midnight.
		// Because that calendar is mutable shared state, one instance should not format from two
		// threads at once.
		calendar.setTime(date);
        
        // Milliseconds are not checked, so 00:00:00.500 still goes to secondDateFormat. Without a
        // second formatter, every date uses this format's own pattern.
        if(secondDateFormat != null && calendar.get(Calendar.HOUR_OF_DAY) == 0 &&
        		calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0)
        {
        	return secondDateFormat.format(date, toAppendTo, pos);
        }
        else
        {
        	return super.format(date, toAppendTo, pos);
        }
	}
}
