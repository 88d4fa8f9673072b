/*
 * Turns time-frame strings into TimeFrameInfo values and maps units and spans onto DateUtil's unit
 * table and unit values. getTimeFrameInfo strips an optional function prefix before ':' and a type
 * before '#'. It then matches a named frame, a fixed 'start-end' span handed to
 * getTimeFrameInfoFromFixed, or a custom text-number-text value. getBiggerTimeFrame and
 * getTimeFrameIndex share one lookup: find the unit by any alias, step up one unit when the amount
 * fills the next, then shift by an offset.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.util.DateUtil;

public class SearchDataStatisticsHelper {

	/**
	 * Must match the whole string: a non-digit prefix, digits, then a non-digit suffix, so
	 * 'last15min' gives 'last', '15', 'min'.
	 */
	public static final Pattern TIME_RANGE_CUSTOM_VALUE_PATTERN = Pattern.compile("(\\D+)(\\d+)(\\D+)");
	
	public static final String[] MS_DESC = new String[]{"ms", "millisecond", ""};
	public static final String[] SEC_DESC = new String[]{"sec", "seconds", "s"};
	public static final String[] MIN_DESC = new String[]{"min", "minutes", "m"};
	public static final String[] HOUR_DESC = new String[]{"hour", "hours", "H"};
	public static final String[] DAY_DESC = new String[]{"day", "days", "D"};
	public static final String[] WEEK_DESC = new String[]{"week", "weeks", "W"};
	public static final String[] MONTH_DESC = new String[]{"month", "months", "M"};
	public static final String[] YEAR_DESC = new String[]{"year", "years", "Y"};
	
	/**
	 * Descriptor of each unit, in the order of DateUtil.GADGET_TIME_UNITS, whose indexes the helper
	 * methods below give.
	 */
	public static final String[][] GADGET_TIME_UNITS = new String[][]{
		MS_DESC, SEC_DESC, MIN_DESC, HOUR_DESC, DAY_DESC, WEEK_DESC, MONTH_DESC, YEAR_DESC
	};
		
	
	/**
	 * Each prefix is taken only when its separator sits past position 0, so a leading ':' or '#'
	 * stays in the frame. Named frames are checked before the type, so 'fixed#currentDay' still
	 * gives the named result, and neither they nor the fixed branch keep the function. Example:
	 * 'sum:last#last5min' gives function 'sum', type and unitAction 'last', unit 'min', amount 5;
	 * no match returns null.
	 */
	public static TimeFrameInfo getTimeFrameInfo(String timeFrame) {
		
		int index = timeFrame.indexOf(":");
		String function = null;
		if (index > 0) {
			function = timeFrame.substring(0, index);
			timeFrame = timeFrame.substring(index + 1);
		}
		
		index = timeFrame.indexOf("#");
		String type = null;
		if (index > 0) {
			type = timeFrame.substring(0, index);
			timeFrame = timeFrame.substring(index + 1);
		}
		
		if (timeFrame.equalsIgnoreCase("previousDay")) {
			
			TimeFrameInfo result =  new TimeFrameInfo();
			result.type  = "previous";
			result.unitAction  = "previous";
			result.timeUnit   = "day";
			result.timeAmount = 1;
			return result;
			
		} else if (timeFrame.equalsIgnoreCase("currentDay")) {
		
			TimeFrameInfo result =  new TimeFrameInfo();
			result.type  = "last";
			result.unitAction  = "last";
			result.timeUnit   = "day";
			result.timeAmount = 1;
			return result;
			
		} else if (timeFrame.equalsIgnoreCase("previousWeek")) {
			
			TimeFrameInfo result =  new TimeFrameInfo();	
			result.type  = "previous";
			result.unitAction  = "previous";
			result.timeUnit   = "week";
			result.timeAmount = 1;
			return result;
			
		} else if (timeFrame.equalsIgnoreCase("currentWeek")) {
			
			TimeFrameInfo result =  new TimeFrameInfo();
			result.type  = "last";
			result.unitAction  = "last";
			result.timeUnit   = "week";
			result.timeAmount = 1;
			return result;
			
		} else if (type != null && (type.equalsIgnoreCase("fixed") || type.equalsIgnoreCase("range"))) {
			
			TimeFrameInfo result =  getTimeFrameInfoFromFixed(timeFrame);
			if (result != null) {
				result.type = "fixed";
			}
			return result;
		} else {
			
			Matcher m = TIME_RANGE_CUSTOM_VALUE_PATTERN.matcher(timeFrame);
			if (m.matches()) {
				
				TimeFrameInfo result =  new TimeFrameInfo();
				result.type =  type;
				result.unitAction = m.group(1);
				String timeAmountStr = m.group(2);
				result.timeUnit = m.group(3).toLowerCase();		
				result.function = function;
				
				// If the digits overflow an int, parseInt throws, timeAmount stays 0 and the
				// result is still returned.
				try {
					result.timeAmount = Integer.parseInt(timeAmountStr);
				} catch (Exception e) {}				
				return result;
				
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Yields end minus start as an amount of one unit; type is set by the caller and unitAction
	 * stays null. A non-numeric part returns null, and text that does not split into exactly two
	 * parts leaves time at -1.
	 */
	public static TimeFrameInfo getTimeFrameInfoFromFixed(String timeFrame) {
		
		String[] arr = timeFrame.split("-");
		long time = -1;
		
		if (arr != null && arr.length == 2) {
			try {
				long[] longs = new long[]{Long.parseLong(arr[0]), Long.parseLong(arr[1])};
				time = longs[1] - longs[0];
			} catch (Exception e) {
				return null;
			}
		}
		
		int index = -1;
		// Keeps the last index whose unit value time reaches, not the first.
		for(int i = 0; i < DateUtil.GADGET_TIME_UNIT_VALUES.length; i ++) {
			if (time >= DateUtil.GADGET_TIME_UNIT_VALUES[i]) index = i;
		}
	
		if (index >= 0) {
			TimeFrameInfo timeFrameInfo = new TimeFrameInfo();
			timeFrameInfo.setTimeUnit(DateUtil.GADGET_TIME_UNITS[index][0]);
			// Integer division truncates: a span of 2.5 times the chosen unit value gives amount
			// 2.
			timeFrameInfo.setTimeAmount((int) (time / DateUtil.GADGET_TIME_UNIT_VALUES[index]));
			return timeFrameInfo;
		}
		
		return null;
	}
	
	/**
	 * The first unit with an alias equal to timeUnit, ignoring case, wins. When timeAmount of it
	 * reaches the next unit's value, that next unit is used instead; the answer is the first alias
	 * of the unit biggerCount places away, or null if the unit is unknown or the shift leaves the
	 * table.
	 */
	public static String getBiggerTimeFrame(String timeUnit, long timeAmount, int biggerCount) {
		
		for(int i = 0; i < DateUtil.GADGET_TIME_UNITS.length; i ++) {
			for(int j = 0; j < DateUtil.GADGET_TIME_UNITS[i].length; j ++) {
				
				if (timeUnit.equalsIgnoreCase(DateUtil.GADGET_TIME_UNITS[i][j])) {
					
					if (i < DateUtil.GADGET_TIME_UNIT_VALUES.length - 1) {
						
						long time = DateUtil.GADGET_TIME_UNIT_VALUES[i] * timeAmount;
						if (time >= DateUtil.GADGET_TIME_UNIT_VALUES[i + 1]) {
							i += 1;
						}
					}
					
					if (i + biggerCount < DateUtil.GADGET_TIME_UNITS.length && i + biggerCount >= 0) {
						return DateUtil.GADGET_TIME_UNITS[i + biggerCount][0];
					} else {
						return null;	
					}
				}				
			}
		}
		
		return null;
	}
	
	/**
	 * Same lookup and one-step bump as getBiggerTimeFrame, but returns the shifted index; -1
	 * stands where that method gives null, including a negative nextUnit that goes below 0.
	 */
	public static int getTimeFrameIndex(String timeUnit, long timeAmount, int nextUnit) {
		
		for(int i = 0; i < DateUtil.GADGET_TIME_UNITS.length; i ++) {
			for(int j = 0; j < DateUtil.GADGET_TIME_UNITS[i].length; j ++) {
				
				if (timeUnit.equalsIgnoreCase(DateUtil.GADGET_TIME_UNITS[i][j])) {
					
					if (i < DateUtil.GADGET_TIME_UNIT_VALUES.length - 1) {
						
						long time = DateUtil.GADGET_TIME_UNIT_VALUES[i] * timeAmount;
						if (time >= DateUtil.GADGET_TIME_UNIT_VALUES[i + 1]) {
							i += 1;
						}
					}
					
					if (i + nextUnit < DateUtil.GADGET_TIME_UNITS.length && i + nextUnit >= 0) {
						return i + nextUnit;
					} else {
						return -1;	
					}
				}				
			}
		}
		
		return -1;
	}
	
	/**
	 * Finds the first unit value above step and expresses step in the unit before it: 2.5 times
	 * that unit's value gives '2' plus its first alias. Below the first value gives '1' plus the
	 * first unit; at or above every value gives null.
	 */
	public static String getTimeFrameByStep(long step) {
				
		for(int i = 0; i < DateUtil.GADGET_TIME_UNIT_VALUES.length; i ++) {

			if (step < DateUtil.GADGET_TIME_UNIT_VALUES[i]) {
				
				if (i == 0) {
					return "1" + DateUtil.GADGET_TIME_UNITS[i][0];
				} else {
					int amount = (int) (step / DateUtil.GADGET_TIME_UNIT_VALUES[i - 1]);
					return amount +  DateUtil.GADGET_TIME_UNITS[i - 1][0];
				}				
			}
		}
		return null;
	}

	public static class TimeFrameInfo implements Cloneable {
		
		String function;
		String type;
		String unitAction;
		String timeUnit;
		int timeAmount;
		
		/**
		 * Shallow copy through Object.clone; if that throws, the same instance is returned.
		 */
		@Override
		public TimeFrameInfo clone() {
			TimeFrameInfo result;
			try {
				result = (TimeFrameInfo) super.clone();
				return result;
			} catch (Exception e) {
			}
			return this;
		}
		
		public String getFunction() {
			return function;
		}

		public void setFunction(String function) {
			this.function = function;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUnitAction() {
			return unitAction;
		}

		public void setUnitAction(String unitAction) {
			this.unitAction = unitAction;
		}

		public String getTimeUnit() {
			return timeUnit;
		}

		public void setTimeUnit(String timeUnit) {
			this.timeUnit = timeUnit;
		}

		public int getTimeAmount() {
			return timeAmount;
		}

		public void setTimeAmount(int timeAmount) {
			this.timeAmount = timeAmount;
		}
	}

}
