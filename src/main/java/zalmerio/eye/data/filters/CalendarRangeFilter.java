/*
 * Decides whether a moment falls inside a calendar rule. A rule is a single value, a from-to range
 * of calendar fields, or a time frame key handled by a DateFilter. createRangeFilter parses the
 * text with parseText into parallel arrays of field types, lower values and optional upper values,
 * then checks each value against the field's Calendar bounds. isTimeValid reads the same fields
 * from a reused Calendar and compares them most significant field first.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import zalmerio.eye.util.DateUtil;

/**
 *
 *	Filter for time related data. Returns true/false depending on whether 
 * current date is valid for a predefined rule
 */
public class CalendarRangeFilter implements Serializable, Cloneable {

	private static final long serialVersionUID = -1310106759725740032L;
	protected String range = null;
	/**
	 * calTypes, rangeFrom and rangeTo are parallel: entry i of each refers to the same Calendar
	 * field, and -1 marks a "*" field.
	 */
	protected int calTypes[] = null;
	protected int rangeFrom[] = null; 
	protected int rangeTo[] = null;
	/**
	 * Created lazily by isTimeValid and reused for every later call.
	 */
	protected Calendar cal = null;
	/**
	 * True for non-time units, which makes the upper bound inclusive; false for hour, minute,
	 * second and millisecond rules, which makes it exclusive.
	 */
	protected boolean includeTo = false;
	protected DateFilter dateFilter=null;
	
	public CalendarRangeFilter() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param range
	 */
	public CalendarRangeFilter(String range) {
		this.range = range;
	}
	
	public static CalendarRangeFilter createRangeFilter(String _range, int unitType) throws RuntimeException {
		CalendarRangeFilter result = new CalendarRangeFilter(_range);

		int index = _range.indexOf("-");

		// A dash after the first character means a from-to pair; rules starting with "range#" or
		// with a leading dash, such as "-5", are parsed whole.
		if(!_range.startsWith("range#") && index > 0) {
			String ranges[] = _range.split("-");
			
			if(ranges.length != 2) {
				throw new IllegalArgumentException("Invalid time range for range "+_range);
			}
			try {
				
				// A time frame key as the lower bound sets dateFilter instead of rangeFrom and
				// calTypes.
				if(DateUtil.isTimeFrameKey(ranges[0])) {
					
					DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(ranges[0],0,true, true );
					if(dateFilter !=  null){
						result.dateFilter = dateFilter;
					} else {
						throw new IllegalArgumentException("Invalid time range for range "+_range);
					}
				} else {
					Object[] parse = parseText(ranges[0], unitType);
					if(parse == null) {
						throw new IllegalArgumentException("Invalid time range for range "+_range);
					}
					result.rangeFrom = (int[])parse[0];
					result.calTypes = (int[])parse[1];
				} 
				
				
			} catch(Exception e) {
				throw new IllegalArgumentException("Invalid time range for range "+_range);
			}
			try {
				Object[] parse = parseText(ranges[1], unitType);
				if(parse == null) {
					throw new IllegalArgumentException("Invalid time range for range "+_range);
				}
				result.rangeTo = (int[])parse[0];
				
				int [] typesTo = (int[])parse[1];
				// Both bounds must name the same number of fields, so "08:30-17" is rejected while
				// "08:30-17:00" passes.
				if(typesTo.length != result.calTypes.length) {
					throw new IllegalArgumentException("Invalid time range for range "+_range);
				}
			
			} catch(Exception e) {
				throw new IllegalArgumentException("Invalid time range for  "+_range);
			}
		} else {
			try {
				if(DateUtil.isTimeFrameKey(_range)) {
					DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(_range, 1000,true, true);
					if(dateFilter !=  null) {
						result.dateFilter = dateFilter;
					} else {
						throw new IllegalArgumentException("Invalid time range for range "+_range);
					}
					
				} else {
					Object[] parse = parseText(_range, unitType);
					if(parse != null) {
						result.rangeFrom = (int[])parse[0];
						result.calTypes = (int[])parse[1];
					}	
				}
			} catch(Exception e) {
				throw new IllegalArgumentException("Invalid time range "+_range);
			}
			
		}

		// For MONTH, "3-5" keeps May; for HOUR_OF_DAY, "08-17" excludes 17:00.
		result.includeTo = !isTime(unitType);

		if(result.calTypes != null  && result.calTypes.length > 0) { 
			//Check that each value lies within the calendar field's bounds
			Calendar cal = Calendar.getInstance();
			for(int i =0 ; i < result.calTypes.length; i++) {
				int min = cal.getMinimum(result.calTypes[i]);
				int max = cal.getMaximum(result.calTypes[i]);
				// With an exclusive upper bound, a value one past the field maximum is allowed, so
				// an hour of 24 is a valid bound. The "*" value -1 is exempt only for time units,
				// the only units whose parsing maps "*" to -1.
				if(!result.includeTo) {
					max++;
				}
				if(result.rangeFrom != null ) {
					if((result.includeTo || result.rangeFrom[i] != -1) && (result.rangeFrom[i] < min || result.rangeFrom[i] > max)) {
						throw new IllegalArgumentException("Invalid time range for "+_range);
					}
				}
				if(result.rangeTo != null) {
					if((result.includeTo || result.rangeTo[i] != -1) && (result.rangeTo[i] < min || result.rangeTo[i] > max)) {
						throw new IllegalArgumentException("Invalid time range for"+_range);
					}
				}
				
			}
		}
		return result;
	}
	
	
	protected static Object[] parseText(String range, int unitType) {
		Object result[] = new Object[2];
		if(isTime(unitType)) {
			//For time ranges since only 4 time types are possible analyze a case by case
			String times[] = range.split(":");
			int numbers[] = new int[times.length];
			int units[] = new int[times.length];
			for(int i =0 ;  i< times.length; i++) {
				if(times[i].equals("*")) {
					numbers[i] = -1;
				} else {
					numbers[i] = Integer.parseInt(times[i].trim());
				}
				units[i] = unitType;
				if(i < times.length - 1) {
					switch(unitType) {
					case Calendar.HOUR_OF_DAY:
						unitType = Calendar.MINUTE;
						break;
					case Calendar.MINUTE:
						unitType = Calendar.SECOND;
						break;

					case Calendar.SECOND:
						unitType = Calendar.MILLISECOND;
						break;
					}
				}
			}
			result[0] = numbers;
			result[1] = units;
		} else {
			int val = Integer.parseInt(range.trim());
			// Months are given 1-based and stored 0-based, as Calendar uses them, so "3" becomes
			// 2, Calendar.MARCH.
			if(unitType == Calendar.MONTH) {
				val--;
			}
			result[0] = new int[] {  val};
			result[1] = new int[] { unitType};
		}
		return result;
	}
	
	/**
	 * Determines whethere type is time 
	 * 
	 * @param unitType
	 * @return
	 */
	protected static boolean isTime(int unitType) {
		if(unitType == Calendar.HOUR_OF_DAY || unitType == Calendar.MINUTE || unitType == Calendar.SECOND || unitType == Calendar.MILLISECOND) {
			return true;
		}
		return false;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String _range) {
		this.range = _range;
	}

	public int[] getCalTypes() {
		return calTypes;
	}

	public void setCalTypes(int[] _calTypes) {
		this.calTypes = _calTypes;
	}

	public int[] getRangeFrom() {
		return rangeFrom;
	}

	public void setRangeFrom(int[] _rangeFrom) {
		this.rangeFrom = _rangeFrom;
	}

	public int[] getRangeTo() {
		return rangeTo;
	}

	public void setRangeTo(int[] _rangeTo) {
		this.rangeTo = _rangeTo;
	}

	public Calendar getCal() {
		return cal;
	}

	public void setCal(Calendar _c) {
		this.cal = _c;
	}

	
	public boolean isTimeValid(Date _d) {
		long time = _d.getTime();
		return isTimeValid(time);
	}
	
	
	/**
	 * Determines whether time in milliseconds is valid for a preset rule
	 * 
	 * @param _d
	 * @return
	 */
	public boolean isTimeValid(long _d) {
		// A DateFilter takes precedence over the field arrays.
		if(dateFilter != null) {
			return dateFilter.isDateAccepted(new Date(_d));
		}
		if(calTypes.length == 0) {
			return true;
		}
		
		if(cal == null) {
			cal = Calendar.getInstance();
		} 
		
		cal.setTimeInMillis(_d);
		// Without an upper bound every listed field must equal its value exactly; for example,
		// MONTH rule "3" accepts any moment in March.
		if(this.rangeTo == null) {
			for(int i = 0; i < calTypes.length; i++) {
				if(cal.get(calTypes[i]) != rangeFrom[i]) {			
					return false;
				}
			}
			
			return true;
		} else {
			// forward is false when the range wraps, as in hours "22-2". The first loop compares
			// the moment to rangeFrom field by field, skipping "*" fields, and the first unequal
			// field decides; if all fields are equal, result stays true.
			boolean forward = rangeFrom[0] <= rangeTo[0];
			int nums[] = new int[calTypes.length];
			boolean result = true;
			for(int i = 0;  i < calTypes.length; i++) {
				if(rangeFrom[i] != -1) {
					nums[i] = cal.get(calTypes[i]);
					
					if(nums[i] < rangeFrom[i]) {
						result = false;
						break;
					} else if(nums[i] > rangeFrom[i]) {
						result = true;
						break;
					}
				}
				
			}
			
			// Only moments at or after the start of a forward range, or before the start of a
			// wrapping range, need the upper-bound check; all others return the first verdict. For
			// "22-2", 23 passes at once, 1 passes here because 1 < 2, and 5 fails because 5 > 2.
			if((result && forward) || (!result && !forward)) {	
				result = true;
				for(int i = 0;  i < calTypes.length; i++) {
					if(rangeFrom[i] != -1) {
						nums[i] = cal.get(calTypes[i]);
						
						// Fields whose lower bound is "*" are skipped here too. A moment equal to
						// rangeTo on every field ends in includeTo, so 17:00 fails "08:00-17:00",
						// while any day of May passes MONTH "3-5".
						if(nums[i] > rangeTo[i]) {
							result = false;
							break;
						} else if(nums[i] < rangeTo[i]) {
							result = true;
							break;
						} else if(i == calTypes.length - 1) {
							result = includeTo;
						}
					}
				}

				
			}
			
			
			return result;
		}
	}
	
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		CalendarRangeFilter result = (CalendarRangeFilter) super.clone();
		// The copy creates its own Calendar on first use instead of sharing this instance's
		// mutable one.
		result.cal = null;
		return result;
	}

	public DateFilter getDateFilter() {
		return dateFilter;
	}

	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}
		
	
}
