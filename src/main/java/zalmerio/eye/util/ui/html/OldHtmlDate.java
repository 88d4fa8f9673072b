/*
 * Builds the portal's date-filter form by reading an HTML template and two JavaScript files from
 * the configuration directory and replacing bracketed tokens with values held in instance fields.
 * update reads the time filter from the request's last portal request and sets those fields: which
 * radio is checked, which list options are selected, the min/max date strings, the "at" time and
 * the window size. representItem and getInlineScript both go through readFromFile, which passes
 * every line through setPlaceHolders. update must therefore run before them for the output to show
 * a stored filter; otherwise the field defaults are written, with all-data checked.
 */
package zalmerio.eye.util.ui.html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.portal.UserPortalLbmRequest;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This class is a helper class for building HTML interface for setting the date
 */
public class OldHtmlDate extends HtmlDisplayItem {
	
	/**
	 * Paths are built from the configuration root; a missing file makes readFromFile return null
	 * rather than fail.
	 */
	protected static final String DEFAULT_DATE_TEMPLATE_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/ui/portal/dateTemplate.txt";

	protected static final String DEFAULT_DATE_JS_FILE = 
		Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/date.js";

	protected static final String DEFAULT_DATE_INLINE_JS_FILE = 
		Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/dateInline.js";;
	
	
	/**
	 * Each token is replaced in setPlaceHolders by the field of matching meaning, except
	 * BASE_DIRECTORY; a token whose field is null is left in the text as it stands.
	 */
	public final static String PREFIX = "[PREFIX]";

	public final static String FORM_NAME=  "[FORM_NAME]";

	public final static String ALL_DATA_CHECKED=  "[ALL_DATA_CHECKED]";
   public final static String TIME_LIM_RADIO_CHECKED=  "[TIME_LIM_RADIO_CHECKED]";
   public final static String TIME_UNIT_RADIO_CHECKED=  "[TIME_UNIT_RADIO_CHECKED]";
	public final static String MIN_STAT_CHECKED=  "[MIN_STAT_CHECKED]";
	public final static String MIN_DATE_STR=  "[MIN_DATE_STR]";
	public final static String MAX_STAT_CHECKED=  "[MAX_STAT_CHECKED]";
	public final static String MAX_DATE_STR=  "[MAX_DATE_STR]";
	public final static String DATE_FORMAT=  "[DATE_FORMAT]";
	public final static String DATE_FORMAT_MS=  "[DATE_FORMAT_MS]";

	public final static String IS_LAST_SELECTED= "[IS_LAST_SELECTED]";
	public final static String IS_PREVIOUS_SELECTED= "[IS_PREVIOUS_SELECTED]";
	public final static String IS_FROM_SELECTED= "[IS_FROM_SELECTED]";
	public final static String TIME_TYPE_1_DIV_STYLE= "[TIME_TYPE_1_DIV_STYLE]";
	public final static String TIME_UNIT= "[TIME_UNIT]";
	public final static String MIN_STAT_SEL_1= "[MIN_STAT_SEL_1]";
	public final static String HOUR_STAT_SEL_1= "[HOUR_STAT_SEL_1]";
	public final static String DAY_STAT_SEL_1= "[DAY_STAT_SEL_1]";
	public final static String TIME_TYPE_2_DIV_STYLE= "[TIME_TYPE_2_DIV_STYLE]";
	public final static String DAY_STAT_SEL_2= "[DAY_STAT_SEL_2]";
	public final static String WEEK_STAT_SEL_2= "[WEEK_STAT_SEL_2]";
	public final static String MONTH_STAT_SEL_2= "[MONTH_STAT_SEL_2]";
	public final static String TIME_TYPE_3_DIV_STYLE= "[TIME_TYPE_3_DIV_STYLE]";
	public final static String HOUR_STAT_SEL_3= "[HOUR_STAT_SEL_3]";
	public final static String DAY_STAT_SEL_3= "[DAY_STAT_SEL_3]";

	public final static String FROM_LAST_DAYS_AT_DIV_STYLE="[FROM_LAST_DAYS_AT_DIV_STYLE]";
	public final static String FROM_LAST_DAYS_AT="[FROM_LAST_DAYS_AT]";
	public final static String TIME_FORMAT= "[TIME_FORMAT]";
	
	public final static String TIME_WINDOW_SIZE_DIV_STYLE="[TIME_WINDOW_SIZE_DIV_STYLE]";
	public final static String TIME_WINDOW_SIZE="[TIME_WINDOW_SIZE]";
	public final static String HOURS_WINDOW_SIZE_SEL="[HOURS_WINDOW_SIZE_SEL]";
	public final static String DAYS_WINDOW_SIZE_SEL="[DAYS_WINDOW_SIZE_SEL]";
	
	
	public final static String DATE_PATTERN = "[DATE_PATTERN]";
	
	public final static String MS_SEPERATOR = "[MS_SEPERATOR]";

	/**
	 * Replaced only in getInlineScript, after the per-line tokens, and only when a base directory
	 * is passed.
	 */
	public final static String BASE_DIRECTORY= "[BASE_DIRECTORY]";
	

	

	protected static final Logger log = Logger.getLogger(OldHtmlDate.class);

	protected Date minDate = null;

	protected Date maxDate = null;

	protected String prefix = "";

	protected String formName = "access";

	protected String allDataChecked = "checked";

	protected String timeLimRadioChecked = "";
	protected String timeUnitRadioChecked = "";
	protected String minStatChecked = "";

	protected String minDateStr = "";

	protected String maxStatChecked = "";

	protected String maxDateStr = "";

	/**
	 * Read from configuration when the object is built, falling back to this pattern.
	 */
	protected String dateFormat = Configuration.getInstance()
			.getPropertiesManager().getProperty("htmlInputDateFormat",
					"MM/dd/yyyy HH:mm:ss");
	
	protected String millisecondsSeperator = Configuration.getInstance()
	.getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator",
			".");

	/**
	 * Computed once at construction; with the defaults it is "MM/dd/yyyy HH:mm:ss.SSS". Assigning
	 * dateFormat later does not change it.
	 */
	protected String dateFormatMS = dateFormat+ millisecondsSeperator + "SSS";
	
	protected String timeFormat = "HH:mm:ss";

	protected String isLastSelected = "";
	protected String isPreviousSelected= "";
	protected String isFromSelected= "";

	protected String timeType1DivStyle="";
	protected String timeunit="";
	protected String isTimeLim="";

	protected String minstatsel1= "";
	protected String hourstatsel1= "";
	protected String daystatsel1= "";

	/**
	 * The second and third time-type blocks start hidden, and update leaves these styles as they
	 * are.
	 */
	protected String timeType2DivStyle="style=\"display:none\"";
	protected String daystatsel2= "";
	protected String weekstatsel2= "";
	protected String monthstatsel2= "";

	protected String timeType3DivStyle="style=\"display:none\"";
	protected String hourstatsel3= "";
	/**
	 * The third time-type list defaults to the day option, so an op type 3 filter with neither
	 * days nor hours still shows days.
	 */
	protected String daystatsel3= "selected";

	protected String fromLastDaysAtDivStyle="style=\"display:none\"";
	protected String fromlastdaysat="";
	
	
	protected String timeWindowSizeDivStyle="style=\"display:none\"";
	protected String timeWindowSize="0";
	protected String hourswindowsizesel="";
	protected String dayswindowsizesel="";


	/**
	 * Passed to the date helper as the offset for dates taken from the filter; nothing shown here
	 * changes it from zero.
	 */
	long timeDiff = 0;

	
	boolean isAllData = true;
	
	
	protected String msSeperator = Configuration.getInstance()
	.getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator",
			".");



	 /**
	  * JavaScript regex literal: optional minus, digits, then any number of separator-plus-digits
	  * groups. The separator is escaped, so the default "." yields /^\-?\d+(\.\d+)*$/, which
	  * accepts "12" or "12.5".
	  */
	 protected String datePattern="/^\\-?\\d+(\\"+msSeperator+"\\d+)*$/";
	
	
	protected DateFilter fc  = null;
	
	@Override
	public void update(HtmlDisplayItemRepresentationRequest request) {
		
		// A null request or a missing last portal request leaves datefl null, so only isAllData is
		// touched and the form renders as all data.
		UserPortalLbmRequest lastUserPortalLbmRequest = request !=null ? request.getLastUserPortalLbmRequest():null;
		DateFilter datefl = null;
		if (lastUserPortalLbmRequest!=null){
			datefl = lastUserPortalLbmRequest.getTimeFilter();
			if (datefl == null) {
				// The explicit time filter wins; the display time filter is used only when it is
				// absent.
				datefl = lastUserPortalLbmRequest.getDisplayTimeFilter();
			}
		}
		// Only isAllData is reset on each call; the other fields keep values from an earlier call
		// unless a branch below overwrites them.
		isAllData = true;
		/********** load previous selected date filter data ***********/
		// date filter data
		if (datefl != null) {
			datefl.setColIndex(0);
			isAllData= false;
			allDataChecked = "";
			// Time type -1 is an explicit min/max range; otherwise the op type chooses among the
			// three relative forms (1, 2, and from), each filling its own select list.
			if (datefl.getTimeType() == -1) {
				
				minDate = datefl.getMinDate();
				maxDate = datefl.getMaxDate();
				
				
			} else if (datefl.getTimeOpType() == 1) {
				timeUnitRadioChecked = "checked";
				isTimeLim = "checked";

				isLastSelected = "selected";
				timeunit = String.valueOf(datefl.getTimeGap());
				// Days take precedence over hours, and anything else is shown as minutes.
				if (datefl.isDays()) {
					daystatsel1= "selected";
				} else if (datefl.isHours()) {
					hourstatsel1= "selected";
				} else {
					minstatsel1= "selected";
				}
			} else if (datefl.getTimeOpType() == 2) {
				timeUnitRadioChecked = "checked";
				isTimeLim = "checked";
				isPreviousSelected = "selected";
				timeunit = String.valueOf(datefl.getTimeGap());
				// If the filter is none of days, weeks or months, no option of the second list is
				// marked.
				if (datefl.isDays()) {
					daystatsel2= "selected";
				} else if (datefl.isWeeks()) {
					weekstatsel2= "selected";
				} else if (datefl.isMonths()) {
					monthstatsel2 = "selected";
				}
			} else if (datefl.getTimeOpType() == DateFilter.TIME_OP_FROM) {
				timeUnitRadioChecked = "checked";
				isTimeLim = "checked";
				isFromSelected = "selected";
				timeunit = String.valueOf(datefl.getTimeGap());
				// Exactly one of the two options is marked; if neither unit matches, the day
				// default from the field stays.
				if (datefl.isDays()) {
					daystatsel3= "selected";
					hourstatsel3 = "";
				} else if (datefl.isHours()) {
					hourstatsel3 = "selected";
					daystatsel3 = "";
				}

			}
			
			// isAllData is already false here, so this checks the range radio whenever no relative
			// branch ran, that is for explicit ranges and unknown op types.
			if (isAllData==false && isTimeLim.length()==0){
				
				timeLimRadioChecked = "checked";
				
			}

			// The from gap is read as milliseconds and shown as a time of day in GMT, so no local
			// offset is added; for example 30600000 ms gives "08:30:00".
			Date at = new Date(datefl.getFromGap());
			SimpleDateFormat simpleFormat = new SimpleDateFormat(timeFormat);
			simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			fromlastdaysat = simpleFormat.format(at);
			
			
			long windowSize =  0;
			// Zero or whole-day sizes are shown in days, others in whole hours with the remainder
			// dropped: 172800000 gives 2 days, 5400000 gives 1 hour.
			if (datefl.getTimeWindowSize()==0 || datefl.getTimeWindowSize() % 86400000L==0){
				windowSize = datefl.getTimeWindowSize()/86400000L;
				dayswindowsizesel = "selected";
			}else{
				windowSize = datefl.getTimeWindowSize()/3600000L;
				hourswindowsizesel = "selected";
			}
			timeWindowSize   =String.valueOf(windowSize);

			long minTimeDiff = timeDiff;
			// A missing bound is filled with the current time cut to the whole second
			// (1700000000123 becomes 1700000000000) with zero offset; the checkbox is set only for
			// an explicit range that had this bound.
			if (minDate == null) {
				minDate = new Date();
				long t = minDate.getTime(); // time without milliseconds
				minDate.setTime(t - t % 1000);
				minTimeDiff = 0;
			} else if (datefl.getTimeType() == -1) {
				minStatChecked = "checked";
			}
			long maxTimeDiff = timeDiff;
			if (maxDate == null) {
				maxDate = new Date();
				long t = maxDate.getTime(); // time without milliseconds
				maxDate.setTime(t - t % 1000);
				maxTimeDiff = 0;
			} else if (datefl.getTimeType() == -1) {
				maxStatChecked = "checked";
			}

			// The helper receives both formats together with the offset for each bound.
			minDateStr = DateFilterHelper.transformDateToString(minDate,
					minTimeDiff, dateFormat,dateFormatMS);
			maxDateStr = DateFilterHelper.transformDateToString(maxDate,
					maxTimeDiff, dateFormat,dateFormatMS);
			
		}

		
	
		
	}

	
	
	@Override
	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request) {
		// Returns null when the item is not to be shown, so callers must handle a null
		// representation.
		if (shouldDisplay(request)==false){
			return null;
		}
		HtmlDisplayItemRepresentation result = null;
		
		// A representation is returned even when the template file is missing, just without HTML
		// set.
		result = new HtmlDisplayItemRepresentation();
		
		String html = readFromFile(DEFAULT_DATE_TEMPLATE_FILE);
		if (html !=null){
			result.setHtml(html);
		}
		return result;
	}
	
	
	@Override
	public String getInlineScript(String baseDirectory) {
		// Both files have their tokens replaced while being read. If the main script is null or
		// empty the inline script is used alone, which may itself be null; otherwise a non-empty
		// inline script is appended after a newline.
		String script = readFromFile(DEFAULT_DATE_JS_FILE);
		String inlineScript = readFromFile(DEFAULT_DATE_INLINE_JS_FILE);
		if (script == null || script.length() == 0) {
			script = inlineScript;
		} else if (inlineScript != null && inlineScript.length() > 0) {
			script = script + "\n" + inlineScript;
		}
		if (script != null && baseDirectory!=null) {
			script = ZalmerioUtil.replaceAll(script, BASE_DIRECTORY, baseDirectory);
		}

		return script;

	}
	

	/**
	 * Returns null only when the file does not exist. Lines are joined with "\n" and no trailing
	 * newline; a read error is logged and the text read so far is returned. The reader uses the
	 * platform's default charset.
	 */
	public String readFromFile(String fileName) {
		File templateFile = new File(fileName);
		if (!templateFile.exists()) {
			return null;
		}

		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					templateFile)));
			String line = null;
			while ((line = br.readLine()) != null) {
				line = setPlaceHolders(line);
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}

		} catch (Exception e) {
			log.error("Failed to create html date from file "
					+ templateFile, e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// ignore exception
				}
			}

		}

		return sb.toString();
	}

	/**
	 * Replacements run in this order on the same line, so a value that contains a token handled
	 * later would itself be replaced; null fields are skipped and their tokens stay in the line.
	 */
	protected String setPlaceHolders(String line) {
		if (line != null) {
			if (prefix != null) {
				line = ZalmerioUtil.replaceAll(line, PREFIX, prefix);
			}
			if (formName != null) {
				line = ZalmerioUtil.replaceAll(line, FORM_NAME, formName);
			}

			if (allDataChecked != null) {
				line = ZalmerioUtil.replaceAll(line, ALL_DATA_CHECKED,
						allDataChecked);
			}
			
			if (timeLimRadioChecked != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_LIM_RADIO_CHECKED,
						timeLimRadioChecked);
			}
			
			
			if (minStatChecked != null) {
				line = ZalmerioUtil.replaceAll(line, MIN_STAT_CHECKED,
						minStatChecked);
			}
			if (minDateStr != null) {
				line = ZalmerioUtil.replaceAll(line, MIN_DATE_STR, minDateStr);
			}
			if (maxStatChecked != null) {
				line = ZalmerioUtil.replaceAll(line, MAX_STAT_CHECKED,
						maxStatChecked);
			}
			if (maxDateStr != null) {
				line = ZalmerioUtil.replaceAll(line, MAX_DATE_STR, maxDateStr);
			}
			if (maxDateStr != null) {
				line = ZalmerioUtil.replaceAll(line, MAX_DATE_STR, maxDateStr);
			}

			if (dateFormat != null) {
				line = ZalmerioUtil.replaceAll(line, DATE_FORMAT, dateFormat);
			}

			if (dateFormatMS != null) {
				line = ZalmerioUtil.replaceAll(line, DATE_FORMAT_MS, dateFormatMS);
			}


			
			if (timeUnitRadioChecked != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_UNIT_RADIO_CHECKED, timeUnitRadioChecked);
			}
			
			if (isLastSelected != null) {
				line = ZalmerioUtil.replaceAll(line, IS_LAST_SELECTED, isLastSelected);
			}
			
			if (isPreviousSelected != null) {
				line = ZalmerioUtil.replaceAll(line, IS_PREVIOUS_SELECTED,
						isPreviousSelected);
			}
			
			if (isFromSelected != null) {
				line = ZalmerioUtil.replaceAll(line, IS_FROM_SELECTED,
						isFromSelected);
			}
			
			if (timeType1DivStyle != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_TYPE_1_DIV_STYLE,
						timeType1DivStyle);
			}
			
			if (minstatsel1 != null) {
				line = ZalmerioUtil.replaceAll(line, MIN_STAT_SEL_1, minstatsel1);
			}
			
			if (hourstatsel1 != null) {
				line = ZalmerioUtil.replaceAll(line, HOUR_STAT_SEL_1,
						hourstatsel1);
			}
			
			if (daystatsel1 != null) {
				line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_1, daystatsel1);
			}
			
			if (timeType2DivStyle != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_TYPE_2_DIV_STYLE,
						timeType2DivStyle);
			}
			
			if (daystatsel2 != null) {
				line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_2, daystatsel2);
			}
			
			if (weekstatsel2 != null) {
				line = ZalmerioUtil.replaceAll(line, WEEK_STAT_SEL_2, weekstatsel2);
			}
			
			if (monthstatsel2 != null) {
				line = ZalmerioUtil.replaceAll(line, MONTH_STAT_SEL_2,
						monthstatsel2);
			}
			
			if (timeType3DivStyle != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_TYPE_3_DIV_STYLE,
						timeType3DivStyle);
			}
			
			if (timeunit != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_UNIT, timeunit);
			}
			
			if (hourstatsel3 != null) {
				line = ZalmerioUtil.replaceAll(line, HOUR_STAT_SEL_3, hourstatsel3);
			}
			
			if (daystatsel3 != null) {
				line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_3, daystatsel3);
			}
			
			if (fromLastDaysAtDivStyle != null) {
				line = ZalmerioUtil.replaceAll(line, FROM_LAST_DAYS_AT_DIV_STYLE,
						fromLastDaysAtDivStyle);
			}
			if (fromlastdaysat != null) {
				line = ZalmerioUtil.replaceAll(line, FROM_LAST_DAYS_AT,
						fromlastdaysat);
			}
			
			if (timeFormat != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_FORMAT, timeFormat);
			}
			
			if (timeWindowSizeDivStyle != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_WINDOW_SIZE_DIV_STYLE,
						timeWindowSizeDivStyle);
			}
			if (timeWindowSize != null) {
				line = ZalmerioUtil.replaceAll(line, TIME_WINDOW_SIZE,
						timeWindowSize);
			}
			
			if (hourswindowsizesel != null) {
				line = ZalmerioUtil.replaceAll(line, HOURS_WINDOW_SIZE_SEL, hourswindowsizesel);
			}
			
			if (dayswindowsizesel != null) {
				line = ZalmerioUtil.replaceAll(line, DAYS_WINDOW_SIZE_SEL, dayswindowsizesel);
			}
			
			// Inserted as a complete regex literal, slashes included, for use by the template's
			// script.
			if (datePattern != null) {
				line = ZalmerioUtil.replaceAll(line, DATE_PATTERN, datePattern);
			}
			
			if (msSeperator != null) {
				line = ZalmerioUtil.replaceAll(line, MS_SEPERATOR, msSeperator);
			}



		}
		return line;
	}

	
	/**
	 * Prints the template filled with the default field values, since update is not called first.
	 */
	public static void main(String[] args){
		OldHtmlDate htmlDate = new OldHtmlDate();
		
		System.out.println(htmlDate.representItem(null).getHtml());
	}

}
