package zalmerio.eye.site.ui.charts;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;

import zalmerio.eye.util.DateUtil;

/**
 * Date axis whose ticks can be aligned to a fixed step instead of the standard calendar units.
 */
public class CustomDateAxis extends DateAxis {

	private static final long serialVersionUID = -99117275264903277L;

	/**
	 * Kept here because the calendar built in nextStandardDate needs it.
	 */
	private Locale locale;

	public CustomDateAxis() {
		locale = Locale.getDefault();
	}

	public CustomDateAxis(String label) {
		super(label);
		locale = Locale.getDefault();
	}

	public CustomDateAxis(String label, TimeZone zone, Locale locale) {
		super(label, zone, locale);
		this.locale = locale;
	}

	/**
	 * Step passed to DateUtil.getStartTimeByStep. A value of 0 or less falls back to standard tick
	 * alignment.
	 */
	protected long step = 0l;
	
	/**
	 * Increments the base date/time by the specified amount.  This method is
	 * called by the axis to calculate tick values.
	 * 
	 * @param date  the base date/time.
	 * @param unit  the time unit.
	 * 
	 * @return The new date/time.
	 */
    protected Date nextStandardDate(Date date, DateTickUnit unit) {
    	Date previous = null;
    	if (step > 0) {
			// Aligns the tick to the start of its step before one unit is added.
			long tmpStartTime = DateUtil.getStartTimeByStep(date.getTime(), step);
			previous = new Date(tmpStartTime);
    	} else {
    		previous = previousStandardDate(date, unit);	
    	}
    	Calendar calendar = Calendar.getInstance(getTimeZone(), locale);
    	calendar.setTime(previous);
    	// The tick unit is always added to the aligned date, in the axis time zone and locale.
    	calendar.add(unit.getCalendarField(), unit.getMultiple());
    	return calendar.getTime();
    }

	/**
	 * @return Returns the step.
	 */
	public long getStep() {
		return step;
	}

	/**
	 * @param step The step to set.
	 */
	public void setStep(long step) {
		this.step = step;
	}

}
