/*
 * Decides whether a path's parsed date fields pass the minimum date of the first path filter,
 * without reading the file. accept fixes the minimum in minDateCalendar. Then, for each
 * SimpleDateFormat in the sub-pattern, it rebuilds propCalendar from the matching data value and
 * the current time and requires the result to fall after that minimum. The three Calendar fields
 * are reused, so each call overwrites the state left by the previous one.
 */
package zalmerio.eye.data.util;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FileSourceFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.util.AcceptFilter;
import zalmerio.eye.util.CalendarKey;
import zalmerio.eye.util.DateUtil;

public class DatePatternFilter implements AcceptFilter{

	private final Calendar propCalendar = Calendar.getInstance();	
	private final Calendar minDateCalendar;
	private final Calendar dataCalendar = Calendar.getInstance();
	
	public DatePatternFilter(){		
		minDateCalendar = Calendar.getInstance();
	}
	
	public boolean accept(FileSourceFilter fileSourceFilter, Object[] data, SubPatternParser subPatternParser){
		SimpleDateFormat dateFormat = null;
		// Starts true, so the path is accepted when the filter list is missing or empty, when its
		// first entry is not a DateFilter, or when the pattern has no date formats.
		boolean result =  true;  
		FilterCollection filterCollection =  fileSourceFilter.getPathCollection();
		if(filterCollection != null) {
			List filters = filterCollection.getFilters();
			if(filters != null && filters.size() > 0) {
				Object filterObj = filters.get(0);
				if(filterObj instanceof DateFilter) {
					DateFilter dateFilter = (DateFilter) filterObj;
					// The filter's minimum time is updated only when the filter lacks a min or max
					// date; otherwise its minimum date is used as is.
					if(dateFilter.getMinDate() == null || dateFilter.getMaxDate() == null) {
						dateFilter.updateMinTime();
						if(dateFilter.getMinDate() != null) {
							minDateCalendar.setTime(dateFilter.getMinDate());
						} else {
							// With no minimum date even after the update, the current time becomes
							// the minimum, so only path dates later than now pass.
							minDateCalendar.setTimeInMillis(System.currentTimeMillis());
						}
					} else {
						minDateCalendar.setTime(dateFilter.getMinDate());
					}
					Format[] formats = subPatternParser.getPattern().getFormats();
					if(formats != null) {
						for(int i = 0; i< formats.length; i++) {
							// The format at index i lines up with data[i], the value parsed for
							// that sub-pattern field.
							Format format = subPatternParser.getPattern().getFormats()[i];
							if(format != null && format instanceof SimpleDateFormat) {
								dateFormat = (SimpleDateFormat) format;
								//Now we have the date pattern, we need the data with the same date pattern  
								updateCalenderFromPathDate(dateFormat, data[i]);
								// Every date field must pass; one failing field makes the result
								// false.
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
	 * Starts from the current time and copies in each calendar field whose key letters appear in
	 * the format, so fields the path omits keep their current values. When a copied value exceeds
	 * the current one, the field named by getPreviousCalendarKey is stepped back by one. For
	 * example, when month is copied and its previous key is the year, November read in February
	 * gives last November rather than a future date.
	 */
	private void updateCalenderFromPathDate(SimpleDateFormat dateFormat, Object data){
		// Non-Date values leave propCalendar untouched, so the caller compares whatever the prior
		// call left there.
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
