package zalmerio.eye.data.util;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FileSourceFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.util.CalendarKey;
import zalmerio.eye.util.DateUtil;

/**
 * This class checks if the directory or file should be included or ignored
 * based on the date name pattern without having to do file IO
 * 
 */
public class DateNameExpression {
	
	private final Calendar propCalendar = Calendar.getInstance();	
	private final Calendar minDateCalendar;
	private final Calendar dataCalendar = Calendar.getInstance();
	
	public DateNameExpression(){		
		minDateCalendar = Calendar.getInstance();
	}
	
	/**
	 * Returns true unless a date part of the path falls at or before the filter's minimum date;
	 * with no date filter first in the path collection everything is accepted.
	 */
	public boolean isDatePathAccepted(FileSourceFilter fileSourceFilter, Object[] data, SubPatternParser subPatternParser){
		SimpleDateFormat dateFormat = null;
		boolean result =  true;  
		FilterCollection filterCollection =  fileSourceFilter.getPathCollection();
		if(filterCollection != null) {
			List filters = filterCollection.getFilters();
			if(filters != null && filters.size() > 0) {
				Object filterObj = filters.get(0);
				if(filterObj instanceof DateFilter) {
					DateFilter dateFilter = (DateFilter) filterObj;
					// The filter's minimum time is updated only when the filter lacks a min or
					// max date; otherwise its minimum date is used as is.
					if(dateFilter.getMinDate() == null || dateFilter.getMaxDate() == null) {
						dateFilter.updateMinTime();
						if(dateFilter.getMinDate() != null) {
							minDateCalendar.setTime(dateFilter.getMinDate());
						} else {
							// With no minimum date the bound is now, so only paths dated after the
							// current moment pass.
							minDateCalendar.setTimeInMillis(System.currentTimeMillis());
						}
					} else {
						minDateCalendar.setTime(dateFilter.getMinDate());
					}
					Format[] formats = subPatternParser.getPattern().getFormats();
					if(formats != null) {
						for(int i = 0; i< formats.length; i++) {
							Format format = subPatternParser.getPattern().getFormats()[i];
							// data is indexed by format position, so data must be at least as long
							// as formats.
							if(format != null && format instanceof SimpleDateFormat) {
								dateFormat = (SimpleDateFormat) format;
								//Now we have the date pattern, we need the data with the same date pattern  
								updateCalenderFromPathDate(dateFormat, data[i]);
								// The result is ANDed, so one date part that fails rejects the
								// whole path.
								result &= propCalendar.after(minDateCalendar);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds a date from now, overwriting only the fields the pattern holds with the path's
	 * values; a field later than now rolls the next larger unit back by one. For example, a
	 * pattern with only month, read in March for a path month of May, gives May of last year.
	 */
	private void updateCalenderFromPathDate(SimpleDateFormat dateFormat, Object data){
		// Non-Date values leave propCalendar at its last state, so the caller still compares that
		// earlier value.
		if(data == null || !(data instanceof Date)) return;
		String pattern = dateFormat.toPattern();
		if(pattern == null || pattern.isEmpty()) return;
		Date dataDate = (Date) data;
		dataCalendar.setTime(dataDate);
		propCalendar.setTimeInMillis(System.currentTimeMillis());
		for (CalendarKey calendarKey : DateUtil.XPLG_CALENDAR_KEYS) {
			String patternKey = calendarKey.getDateFormatKey();
			int calKey = calendarKey.getCalendarKey();
			int prevKey = calendarKey.getPreviousCalendarKey();
			if (pattern.contains(patternKey)) {
				int currValue = dataCalendar.get(calKey);
				if(currValue > propCalendar.get(calKey)) {
					propCalendar.set(prevKey, propCalendar.get(prevKey) - 1);
				}
				propCalendar.set(calKey, currValue);
			}
		}
	}
}
