/*
 * Converts log-source settings between positional request strings, the line reader and date filter
 * objects, and the add-data POJOs and enums. createLineReaderConfiguration turns an array of
 * request strings into a line reader config, using the suffix of the class key to choose which
 * array slot to read. The two convertFileBehavior overloads and the three createDateFilter
 * overloads map in both directions between integer codes and enum values. All methods are static,
 * share no state and can be called in any order.
 */
package zalmerio.middleware.bl.manager.addata.logic;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.middleware.bl.manager.addata.pojo.AddDataDateFilter;
import zalmerio.middleware.bl.manager.addata.pojo.enums.FileLogRotationPolicy;
import zalmerio.middleware.bl.manager.addata.pojo.enums.TimeUnitType;
import zalmerio.middleware.bl.manager.addata.pojo.enums.TimeUnits;

public class AddLogParamsHelper {

	/**
	 * Creating LineReaderConfig from request
	 */
	public static LinearLineReaderConfig createLineReaderConfiguration(String... requestParams) throws Exception {

		LinearLineReaderConfig result = new LinearLineReaderConfig();

		String classKey = requestParams[0];
		// Trimming first means that " auto " is also treated as auto.
		classKey = classKey == null ? null : classKey.trim();
		if (classKey == null || classKey.length() == 0 || classKey.equals("auto")) {
			return null;
		} 

		// set class name
		result.setLineReaderClass(classKey);

		String params = null;

		// dynamic
		if (classKey.endsWith("DynamicLineReader")) {

			String charsLength = requestParams[1];

			// A blank length throws IllegalArgumentException, while text that is not a number, or
			// a number below 1, throws NumberFormatException.
			if ( charsLength == null || charsLength.trim().length() == 0 ) {
				throw new IllegalArgumentException("Dynamic Line Length was not specified under End of Line Representation.");
			}

			charsLength = charsLength.trim();

			int charsLengthInt = -1;

			try {
				// The parsed int is used only for checking, and the trimmed text is what goes into
				// params. So " 80 " yields "charsLength=80", while "0" or "-5" are refused by the
				// check below.
				charsLengthInt = Integer.parseInt( charsLength );
			} catch (Exception e) {
				throw new NumberFormatException("Invalid Dynamic Line Length was specified under End of Line Representation.");
			}

			if ( charsLengthInt < 1 ) {
				throw new NumberFormatException("Invalid Dynamic Line Length was specified under End of Line Representation.");
			}

			params = "charsLength="+charsLength;
		}     
		// fixed
		else if (classKey.endsWith("FixLineReader")) {

			// Slot 2 is read here, with the same checks and messages as the dynamic branch.
			String charsLength = requestParams[2];

			if ( charsLength == null || charsLength.trim().length() == 0 ) {
				throw new IllegalArgumentException("Fixed Line Length was not specified under End of Line Representation.");
			}

			charsLength = charsLength.trim();

			int charsLengthInt = -1;

			try {
				charsLengthInt = Integer.parseInt( charsLength );
			} catch (Exception e) {
				throw new NumberFormatException("Invalid Fixed Line Length was specified under End of Line Representation.");
			}

			if ( charsLengthInt < 1 ) {
				throw new NumberFormatException("Invalid Fixed Line Length was specified under End of Line Representation.");
			}

			params = "charsLength="+charsLength;
		}
		// suffix
		else if (classKey.endsWith("SuffixLineReader")) {

			String stopText = requestParams[3];

			// Unlike the lengths, the stop text is not trimmed, so a value made only of spaces
			// passes and its spaces become part of the parameter.
			if ( stopText == null || stopText.length() == 0) {
				throw new IllegalArgumentException("Line Fixed Suffix was not specified under End of Line Representation.");
			}

			params = "stopText="+stopText;
		}
		// prefix
		else if (classKey.endsWith("PrefixLineReader")) {

			// Slot 4 is read with the same non-empty check as the suffix branch.
			String stopText = requestParams[4];

			if ( stopText == null || stopText.length()==0) {
				throw new IllegalArgumentException("Line Fixed Prefix was not specified under End of Line Representation.");
			}

			params = "stopText="+stopText;
		} else {
			return null;
		}

		// The reader parameters are a single key=value string built by the chosen branch.
		result.setLineReaderParameters( params);

		return result;
	}

	/**
	 * Maps a policy to its integer code: CYCLIC gives 0, NEW_APPENDING gives 2 and STATIC gives 4.
	 * Null or any other constant gives -1.
	 */
	public static int convertFileBehavior(FileLogRotationPolicy policy) {
		if ( policy == null ) {
			return -1;
		}
		if ( policy == FileLogRotationPolicy.CYCLIC ) {
			return 0;
		} else if ( policy == FileLogRotationPolicy.NEW_APPENDING ) {
			return 2;
		} else if ( policy == FileLogRotationPolicy.STATIC ) {
			return 4;
		}
		return -1;
	}

	/**
	 * The reverse mapping also accepts the odd codes, reading 1 as CYCLIC and 3 as NEW_APPENDING.
	 * So 3 converted to a policy and back becomes 2. Codes outside 0 to 4 give null.
	 */
	public static FileLogRotationPolicy convertFileBehavior(int fileBehaviour) {
		switch ( fileBehaviour) {
		case 0:
		case 1:
			return FileLogRotationPolicy.CYCLIC;
		case 2:
		case 3:
			return FileLogRotationPolicy.NEW_APPENDING;
		case 4:
			return FileLogRotationPolicy.STATIC;
		}
		return null;
	}

	/**
	 * Enum.valueOf matches names exactly and is case-sensitive, so a name that is not a constant
	 * throws IllegalArgumentException. A null or empty name leaves that field unset.
	 */
	public static AddDataDateFilter createDateFilter(String timeUnits,String timeUnitType,long timeRange){

		AddDataDateFilter result = new AddDataDateFilter();

		result.setTimeRange(timeRange);
		if(timeUnits != null && timeUnits.length() > 0){
			result.setTimeUnit(TimeUnits.valueOf(timeUnits));
		}
		if(timeUnitType != null && timeUnitType.length() > 0){
			result.setTimeUnitType(TimeUnitType.valueOf(timeUnitType));
		}
		return result;
	}

	/**
	 * Null input gives an empty filter rather than null. Unmatched op codes fall back to last, and
	 * unmatched time types fall back to days. For example, op type 2 with time type 1 becomes
	 * previous over minutes.
	 */
	public static AddDataDateFilter createDateFilter(DateFilter dateFilter){

		AddDataDateFilter result = new AddDataDateFilter();
		if(dateFilter == null){
			return result;
		}

		result.setTimeRange(dateFilter.getTimeGap());

		//timeUnitType
		TimeUnitType type = TimeUnitType.last;
		int opType = dateFilter.getTimeOpType();
		if(opType == 1){
			type = TimeUnitType.last;
		}else if(opType == 2){
			type = TimeUnitType.previous;
		}
		result.setTimeUnitType(type);

		//timeUnits
		TimeUnits timeUnit = TimeUnits.days;
		int unit = dateFilter.getTimeType();
		if(unit == 1){
			timeUnit = TimeUnits.minutes;
		}else if(unit == 2){
			timeUnit = TimeUnits.hours;
		}else if(unit == 0){
			timeUnit = TimeUnits.days;
		}else if(unit == DateFilter.TIME_TYPE_WEEKS){
			timeUnit = TimeUnits.weeks;
		}else if(unit == DateFilter.TIME_TYPE_MONTHS){
			timeUnit = TimeUnits.months;
		}else if(unit == DateFilter.TIME_TYPE_YEARS){
			timeUnit = TimeUnits.years;
		}
		result.setTimeUnit(timeUnit);

		return result;
	}


	/**
	 * A range of zero or below means no filter and returns null; the argument itself must not be
	 * null. A missing type defaults to op type 1 and a missing unit to time type 0. For example,
	 * range 7 with previous and weeks gives op type 2, time type 3 and gap 7.
	 */
	public static DateFilter createDateFilter(AddDataDateFilter dateFilter){

		if(dateFilter.getTimeRange() > 0){

			DateFilter result = new DateFilter();

			//timeUnitType
			TimeUnitType type = dateFilter.getTimeUnitType();
			int opType = 1;
			if(type != null){
				if(type == TimeUnitType.last){
					opType = 1;
				}else if(type == TimeUnitType.previous){
					opType = 2;
				}
			}			
			result.setTimeOpType(opType);
			//timeUnits
			TimeUnits timeUnit = dateFilter.getTimeUnit();
			int unit = 0;
			if(timeUnit != null){
				if(timeUnit == TimeUnits.minutes){
					unit = 1;
				}else if(timeUnit == TimeUnits.hours){
					unit = 2;
				}else if(timeUnit == TimeUnits.days){
					unit = 0;
				}else if(timeUnit == TimeUnits.weeks){
					unit = 3;
				}else if(timeUnit == TimeUnits.months){
					unit = 4;
				}else if(timeUnit == TimeUnits.years){
					unit = 5;
				}
			}
			result.setTimeType(unit);

			result.setTimeGap(dateFilter.getTimeRange());

			return result;
		}else{
			return null;
		}
	}

}
