/*
 * Renders a date and time-range picker for the portal by reading a text template and script files
 * from the configuration directory and replacing bracketed placeholders with state held in
 * instance fields. update copies the last request's time filter into those fields as ready-made
 * HTML fragments, such as checked, selected, style attributes and formatted date strings.
 * representItem and getInlineScript then read the files, and readFromFile passes each line through
 * setPlaceHolders. update has to run before rendering for the form to show the filter; otherwise
 * the field defaults describe the all-data choice. setPlaceHolders also fills in min and max dates
 * from the current time when none are set.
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
import zalmerio.eye.site.portal.UserPortalHelper;
import zalmerio.eye.site.portal.UserPortalLbmRequest;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds the picker's state in plain string fields that hold the exact text to insert into the
 * template, so an empty string leaves an attribute out and "checked" or "selected" turns it on.
 */
public class HtmlDate  extends HtmlDisplayItem
{
    /**
     * Template and script paths sit under the configuration root; readFromFile returns null when a
     * file is missing, so the output is then empty or null rather than an error.
     */
    protected static final String DEFAULT_DATE_TEMPLATE_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/dateTemplate.txt";
    protected static final String DEFAULT_DATE_JS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/date.js";
    protected static final String DEFAULT_DATE_INLINE_JS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/dateInline.js";
    // place holders
    public static final String PREFIX = "[PREFIX]";
    /**
     * Each constant is the literal token searched for in the files; the square brackets keep
     * tokens that share a prefix, such as [DATE_FORMAT] and [DATE_FORMAT_MS], from matching each
     * other.
     */
    public static final String FORM_NAME = "[FORM_NAME]";
    public static final String ALL_DATA_CHECKED="[ALL_DATA_CHECKED]";
    public static final String TIME_LIM_RADIO_CHECKED = "[TIME_LIM_RADIO_CHECKED]";
    public static final String TIME_UNIT_RADIO_CHECKED = "[TIME_UNIT_RADIO_CHECKED]";
    public static final String MIN_STAT_CHECKED = "[MIN_STAT_CHECKED]";
    public static final String MIN_DATE_STR = "[MIN_DATE_STR]";
    public static final String MAX_STAT_CHECKED = "[MAX_STAT_CHECKED]";
    public static final String MAX_DATE_STR = "[MAX_DATE_STR]";
    public static final String DATE_FORMAT = "[DATE_FORMAT]";
    public static final String DATE_FORMAT_MS = "[DATE_FORMAT_MS]";
    public static final String IS_LAST_SELECTED = "[IS_LAST_SELECTED]";
    public static final String IS_PREVIOUS_SELECTED = "[IS_PREVIOUS_SELECTED]";
    public static final String IS_FROM_SELECTED = "[IS_FROM_SELECTED]";
    public static final String TIME_TYPE_1_DIV_STYLE = "[TIME_TYPE_1_DIV_STYLE]";
    public static final String TIME_UNIT = "[TIME_UNIT]";
    public static final String MIN_STAT_SEL_1 = "[MIN_STAT_SEL_1]";
    public static final String HOUR_STAT_SEL_1 = "[HOUR_STAT_SEL_1]";
    public static final String DAY_STAT_SEL_1 = "[DAY_STAT_SEL_1]";
    public static final String TIME_TYPE_2_DIV_STYLE = "[TIME_TYPE_2_DIV_STYLE]";
    public static final String DAY_STAT_SEL_2 = "[DAY_STAT_SEL_2]";
    public static final String WEEK_STAT_SEL_2 = "[WEEK_STAT_SEL_2]";
    public static final String MONTH_STAT_SEL_2 = "[MONTH_STAT_SEL_2]";
    public static final String TIME_TYPE_3_DIV_STYLE = "[TIME_TYPE_3_DIV_STYLE]";
    public static final String HOUR_STAT_SEL_3 = "[HOUR_STAT_SEL_3]";
    public static final String DAY_STAT_SEL_3 = "[DAY_STAT_SEL_3]";
    public static final String FROM_LAST_DAYS_AT_DIV_STYLE = "[FROM_LAST_DAYS_AT_DIV_STYLE]";
    public static final String FROM_LAST_DAYS_AT = "[FROM_LAST_DAYS_AT]";
    public static final String TIME_FORMAT = "[TIME_FORMAT]";
    public static final String TIME_WINDOW_SIZE_DIV_STYLE = "[TIME_WINDOW_SIZE_DIV_STYLE]";
    public static final String TIME_WINDOW_SIZE = "[TIME_WINDOW_SIZE]";
    public static final String HOURS_WINDOW_SIZE_SEL = "[HOURS_WINDOW_SIZE_SEL]";
    public static final String DAYS_WINDOW_SIZE_SEL = "[DAYS_WINDOW_SIZE_SEL]";    
    public static final String USER_PORTAL_MIN_DATE = "[USER_PORTAL_MIN_DATE]";
    public static final String USER_PORTAL_MIN_DATE_SHORT_STRING = "[USER_PORTAL_MIN_DATE_SHORT_STRING]";
    public static final String USER_PORTAL_MIN_DATE_STR = "[USER_PORTAL_MIN_DATE_STR]";
    public static final String USER_PORTAL_MIN_TIME = "[USER_PORTAL_MIN_TIME]";

    public static final String USER_PORTAL_MAX_DATE = "[USER_PORTAL_MAX_DATE]";
    public static final String USER_PORTAL_MAX_DATE_SHORT_STRING = "[USER_PORTAL_MAX_DATE_SHORT_STRING]";
    public static final String USER_PORTAL_MAX_DATE_STR = "[USER_PORTAL_MAX_DATE_STR]";
    public static final String USER_PORTAL_MAX_TIME = "[USER_PORTAL_MAX_TIME]";

    public static final String USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK = "[USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK]";
    public static final String USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK_DISPLAY = "[USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK_DISPLAY]";
    public static final String USER_PORTAL_TIME_INTERVAL_OPTIONS = "[USER_PORTAL_TIME_INTERVAL_OPTIONS]";
    public static final String DATE_PATTERN = "[DATE_PATTERN]";
    public static final String MS_SEPERATOR = "[MS_SEPERATOR]";
    
    /**
     * Replaced only in the script text returned by getInlineScript, using the directory its caller
     * passes in.
     */
    public static final String BASE_DIRECTORY = "[BASE_DIRECTORY]";
    
    
    
    protected static final Logger log = Logger.getLogger(HtmlDate.class);
    
    //==========================
    // state attributes
    //==========================
    protected String prefix="";
    /**
     * The defaults describe the all-data choice: allDataChecked is on and the other radio and
     * select markers are empty.
     */
    protected String formName="access";
    protected String allDataChecked = "checked";
    protected String timeLimRadioChecked = "";
    protected String timeUnitRadioChecked = "";
    protected String minStatChecked = "";
    protected String minDateStr = "";
    protected String maxStatChecked = "";
    protected String maxDateStr = "";
    // just to save the date format 
    protected String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
    /**
     * Instance fields start in the order they are declared, so dateFormat and this separator must
     * stay above dateFormatMS. With the defaults the result is "MM/dd/yyyy HH:mm:ss.SSS".
     */
    protected String millisecondsSeperator =  Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".");
    protected String dateFormatMS = dateFormat+millisecondsSeperator+"SSS";

    protected String timeFormat = "HH:mm:ss";
    protected String isLastSelected = "";
    protected String isPreviousSelected = "";
    protected String isFromSelected = "";
    protected String timeType1DivStyle = "";
    protected String timeunit = "";
    protected String isTimeLim = "";
    protected String minstatsel1 = "";
    protected String hourstatsel1 = "";
    protected String daystatsel1 = "";
    /**
     * Style attributes that hide these sections start as display:none, and update never changes
     * them; only the template's own script can show them.
     */
    protected String timeType2DivStyle = "style=\"display:none\"";
    protected String daystatsel2 = "";
    protected String weekstatsel2 = "";
    protected String monthstatsel2 = "";
    protected String timeType3DivStyle = "style=\"display:none\"";
    protected String hourstatsel3 = "";
    /**
     * Days is the preselected unit for the "from" option until update finds an hours filter.
     */
    protected String daystatsel3 = "selected";
    protected String fromLastDaysAtDivStyle = "style=\"display:none\"";
    /**
     * Time of day taken from the filter's from-gap, written with timeFormat in GMT.
     */
    protected String fromlastdaysat = ""; // time
    protected String timeWindowSizeDivStyle = "style=\"display:none\"";
    /**
     * Window size as a count of whole days or hours; which unit applies is shown by
     * dayswindowsizesel or hourswindowsizesel.
     */
    protected String timeWindowSize = "0";

    protected String hourswindowsizesel = "";
    protected String dayswindowsizesel = "";
    /**
     * Passed to DateFilterHelper.transformDateToString as the offset for dates taken from the
     * filter; it is swapped for 0 when a date is filled in from the current time.
     */
    long timeDiff = 0;
    boolean isAllData = true;
    protected Date minDate = null;
    protected Date maxDate = null;

    /**
     * Epoch milliseconds of minDate and maxDate, plus their split date and time texts.
     * setPlaceHolders rebuilds these on every line it handles.
     */
    protected long userPortalMinDate = 0;
    protected String minDateString = "";
    protected String minDateShortString = "";
    protected String minTimeString = "";
    protected long userPortalMaxDate = 0;
    protected String maxDateString = "";
    protected String maxDateShortString = "";
    protected String maxTimeString = "";

    protected String userPortalTimeIntervalCustomTextLink = "";
    
    protected String msSeperator =  Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".");
    /**
     * Built as a JavaScript regex literal. With the "." separator the text is /^\-?\d+(\.\d+)*$/,
     * which accepts values such as "-12" or "3.500".
     */
    protected String datePattern = "/^\\-?\\d+(\\"+msSeperator+"\\d+)*$/";
    
    
    protected DateFilter fc = null;
    /**
     * The interval code from the last request; it picks the selected option and whether the custom
     * link is shown.
     */
    protected String timeIntervalStr = null;

    

    //============================
    //  HTML DISPLAY ITEM
    //============================
    public void update(HtmlDisplayItemRepresentationRequest request)
    {
        // A null request is allowed: the filter stays null and only isAllData is reset.
        UserPortalLbmRequest lastUserPortalLbmRequest=request!=null?request.getLastUserPortalLbmRequest():null;
        DateFilter datefl = null;
        if(lastUserPortalLbmRequest != null) {
            datefl = lastUserPortalLbmRequest.getTimeFilter();
            // The request's own time filter takes precedence over the displayed filter.
            if(datefl == null) {
                // fall back to the displayed time filter
                datefl = lastUserPortalLbmRequest.getDisplayTimeFilter();
            }
        }        
        
        // Only isAllData is reset on each call; every other field keeps what an earlier call on
        // this instance wrote, so flags from a previous filter can remain.
        isAllData = true;
        if ( datefl != null )
        {
            // Changes the filter object held by the request itself, not a copy.
            datefl.setColIndex(0);
            isAllData = false;
            allDataChecked = "";

            // A time type of -1 means an explicit min/max range. Only this branch reads dates from
            // the filter; every other branch leaves minDate and maxDate as they were, so they are
            // later filled in with the current time.
            if ( datefl.getTimeType() == -1 ) // min/max date op type
            {
                minDate = datefl.getMinDate();
                maxDate = datefl.getMaxDate();
            }
            else if ( datefl.getTimeOpType() == 1 ) // last ops
            {
                timeUnitRadioChecked = "checked";
                isTimeLim = "checked";
                isLastSelected = "selected";
                timeunit = String.valueOf(datefl.getTimeGap());

                // Days is checked before hours, and any other unit selects minutes, so a filter
                // with neither flag shows as minutes.
                if ( datefl.isDays() )
                    daystatsel1 = "selected";
                else if (datefl.isHours() )
                    hourstatsel1 = "selected";
                else {

                    minstatsel1 = "selected";
                }
            }
            else if ( datefl.getTimeOpType() == 2 ) // previous ops
            {
                timeUnitRadioChecked = "checked";
                isTimeLim = "checked";
                isPreviousSelected = "selected";
               timeunit = String.valueOf(datefl.getTimeGap());

                // If none of days, weeks or months is set, no unit is marked selected for the
                // previous option.
                if ( datefl.isDays() )
                    daystatsel2 = "selected";
                else if  (datefl.isWeeks())
                    weekstatsel2 = "selected";
                else if (datefl.isMonths() )
                    monthstatsel2 = "selected";
            }
            else if ( datefl.getTimeOpType() == DateFilter.TIME_OP_FROM ) // from ops
            {
                timeUnitRadioChecked = "checked";
                isTimeLim = "checked";
                isFromSelected = "selected";
                timeunit = String.valueOf(datefl.getTimeGap());

                // The days and hours markers are set as a pair so that only one option carries
                // "selected"; when neither flag is set, the default days selection stays.
                if ( datefl.isDays() )
                {
                    daystatsel3 = "selected";
                    hourstatsel3= "";
                }
                else if( datefl.isHours() )
                {
                    hourstatsel3= "selected";
                    daystatsel3 = "";
                }
            }

            // isTimeLim is still empty when no relative branch ran, for example with a min/max
            // range, so the explicit-range radio is checked instead.
            if ( ! isAllData && isTimeLim.length() == 0 )
            {
                timeLimRadioChecked = "checked";
            }

            // The from-gap is read as milliseconds since the epoch and formatted in GMT, giving
            // just a time of day: a gap of 3600000 yields "01:00:00".
            Date at = new Date(datefl.getFromGap());
            SimpleDateFormat simpleFormat = new SimpleDateFormat(timeFormat);
            simpleFormat.setTimeZone( TimeZone.getTimeZone("GMT"));
            fromlastdaysat = simpleFormat.format(at);

            long windowSize = 0;
            // A size of zero or an exact multiple of DateUtil.DAY is shown in days. Any other size
            // is divided by DateUtil.HOUR with integer division, so 36 hours shows as 36 hours and
            // leftover minutes are dropped.
            if (datefl.getTimeWindowSize() == 0 || datefl.getTimeWindowSize()%DateUtil.DAY == 0)   //  if 1 day or multiple to it windows size in millis
            {
                windowSize = datefl.getTimeWindowSize()/DateUtil.DAY ;
                dayswindowsizesel = "selected";
            }
            else
            {
                windowSize = datefl.getTimeWindowSize()/DateUtil.HOUR ;
                hourswindowsizesel = "selected";
            }

            timeWindowSize = String.valueOf(windowSize);
                
            long minTimeDiff=timeDiff;
            // With no date from the filter, the current time is used, truncated to whole seconds,
            // for example 12345 ms becomes 12000. The offset is set to 0 because this value is not
            // from the filter.
            if ( minDate == null )
            {
                minDate = new Date();
                long t = minDate.getTime();
                minDate.setTime(t - t%1000);

                minTimeDiff = 0;
            }
            else if ( datefl.getTimeType() == -1 )
                minStatChecked = "checked";

            long maxTimeDiff=timeDiff;
            if ( maxDate == null )
            {
                maxDate = new Date();
                long t = maxDate.getTime();
                maxDate.setTime(t - t%1000);

                maxTimeDiff = 0;
            }
            else if ( datefl.getTimeType() == -1 )
                maxStatChecked = "checked";

            // Both strings use dateFormat, or dateFormatMS, which carries milliseconds, as
            // DateFilterHelper decides.
            minDateStr = DateFilterHelper.transformDateToString(minDate, minTimeDiff,dateFormat, dateFormatMS);
            maxDateStr = DateFilterHelper.transformDateToString(maxDate, maxTimeDiff,dateFormat, dateFormatMS);
            
            // request is non-null here because a filter was found through it.
            timeIntervalStr=(request.getLastUserPortalLbmRequest()==null?null:request.getLastUserPortalLbmRequest().getTimeIntervalStr());
        }
    }    

    public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request)
    {
        // When shouldDisplay rejects the request, no representation is built at all.
        if(!shouldDisplay(request)) {
            return null;
        }

        HtmlDisplayItemRepresentation result = new HtmlDisplayItemRepresentation();
        // If the template file is missing, the result is returned without HTML set.
        String html = readFromFile(DEFAULT_DATE_TEMPLATE_FILE);
        if(html!=null) {
            result.setHtml(html);
        }
        return result;
    }
    
    // override if you need to include something from js file in a page inline
    public String getInlineScript(String baseDirectory) {
        // The main script and the inline script both go through setPlaceHolders. If the main
        // script is null or empty, the inline script is used alone, and that may itself be null.
        // If both have text, they are joined with a newline.
        String script = readFromFile(DEFAULT_DATE_JS_FILE);
        String inlineScript = readFromFile(DEFAULT_DATE_INLINE_JS_FILE);
        if(script == null || script.length() == 0) {
            script = inlineScript; 
        } else {
            if(inlineScript != null && inlineScript.length() > 0) {
                script = script + "\n" + inlineScript;
            } // end of if ()
        } 
        // The base directory is substituted only after joining, so both scripts get it.
        if(script != null && baseDirectory != null) {
            script = ZalmerioUtil.replaceAll(script, BASE_DIRECTORY, baseDirectory);
        } // end of if ()
        return script;
    } // end of getInlineScript()
    
    //==============================
    // HTML DATE Methods
    //==============================
    public String readFromFile(String fileName) {
        File templateFile = new File(fileName);
        // A missing file gives null, while an empty file gives "", and callers test for both.
        if(!templateFile.exists()) {
            return null;
        }
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
            // Uses the platform default charset, as InputStreamReader does without an explicit
            // one.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile)));
            String line = null;
            while((line=br.readLine())!=null) {
                // Placeholders are replaced line by line, so a token split across two lines is
                // never replaced.
                line = setPlaceHolders(line);
                // A newline goes only between lines and never at the end. Because the test uses
                // the buffer length, blank lines at the start of the file add no newline and
                // vanish.
                if(sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        }catch(Exception e) {
            // On a read error, the text gathered so far is still returned after logging.
            log.error("Failed to create html date from file " + templateFile , e);
        } finally {
            if(br != null) {
                try {br.close();} catch(IOException ioe) {} // ignore
            }
        }
        return sb.toString();
    }
    
    /**
     * Each replacement runs only when its field is non-null, so setting a field to null leaves its
     * token in the output.
     */
    protected String setPlaceHolders(String line) {
        if(line!=null) {
            if(prefix != null) {
                line = ZalmerioUtil.replaceAll(line, PREFIX, prefix);
            }
            if(formName != null) {
                line = ZalmerioUtil.replaceAll(line, FORM_NAME, formName);
            }
            if(allDataChecked != null) {
                line = ZalmerioUtil.replaceAll(line, ALL_DATA_CHECKED, allDataChecked);
            } // end of if ()
            if ( timeLimRadioChecked != null) {
                line = ZalmerioUtil.replaceAll(line, TIME_LIM_RADIO_CHECKED, timeLimRadioChecked);                
            }
            if(minStatChecked != null ) {
                line = ZalmerioUtil.replaceAll(line, MIN_STAT_CHECKED, minStatChecked);                
            } // end of if ()
            if(minDateStr != null ) {
                line = ZalmerioUtil.replaceAll(line, MIN_DATE_STR, minDateStr);
            }
            if(maxStatChecked != null) {
                line = ZalmerioUtil.replaceAll(line, MAX_STAT_CHECKED, maxStatChecked);
            } // end of if ()
            if(maxDateStr != null ) {
                line = ZalmerioUtil.replaceAll(line, MAX_DATE_STR, maxDateStr);
            }
            if(maxDateStr != null ) {
                line = ZalmerioUtil.replaceAll(line, MAX_DATE_STR, maxDateStr);
            }
            if(dateFormat != null ) {
                line = ZalmerioUtil.replaceAll(line, DATE_FORMAT, dateFormat);
            }
            if(dateFormatMS!= null ) {
                line = ZalmerioUtil.replaceAll(line, DATE_FORMAT_MS, dateFormatMS);
            }
            
            if(timeUnitRadioChecked != null) {
                line = ZalmerioUtil.replaceAll(line, TIME_UNIT_RADIO_CHECKED, timeUnitRadioChecked);
            } // end of if ()
            if(isLastSelected != null) {
                line = ZalmerioUtil.replaceAll(line, IS_LAST_SELECTED, isLastSelected);
            } // end of if ()
            if(isPreviousSelected != null) {
                line = ZalmerioUtil.replaceAll(line, IS_PREVIOUS_SELECTED, isPreviousSelected);
            } // end of if ()
            if(isFromSelected != null) {
                line = ZalmerioUtil.replaceAll(line, IS_FROM_SELECTED, isFromSelected);
            } // end of if ()
            if(timeType1DivStyle != null) {
                line = ZalmerioUtil.replaceAll(line, TIME_TYPE_1_DIV_STYLE, timeType1DivStyle);
            } // end of if ()
            if(minstatsel1 != null) {
                line = ZalmerioUtil.replaceAll(line, MIN_STAT_SEL_1, minstatsel1);
            } // end of if ()
            if(hourstatsel1 != null) {
                line = ZalmerioUtil.replaceAll(line, HOUR_STAT_SEL_1,hourstatsel1);
            } // end of if ()
            if(daystatsel1 != null) {
                line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_1,daystatsel1);
            } // end of if ()
            if(timeType2DivStyle != null) {
                line = ZalmerioUtil.replaceAll(line, TIME_TYPE_2_DIV_STYLE, timeType2DivStyle);
            } // end of if ()
            if(daystatsel2 != null) {
                line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_2, daystatsel2);
            } // end of if ()
            if(weekstatsel2 != null) {
                line = ZalmerioUtil.replaceAll(line, WEEK_STAT_SEL_2, weekstatsel2);
            } // end of if ()
            if(monthstatsel2 != null) {
                line = ZalmerioUtil.replaceAll(line, MONTH_STAT_SEL_2, monthstatsel2);
            } // end of if ()
            if(timeType3DivStyle != null) {
                line = ZalmerioUtil.replaceAll(line, TIME_TYPE_3_DIV_STYLE, timeType3DivStyle);
            } // end of if ()
            if(timeunit != null) {
                line = ZalmerioUtil.replaceAll(line, TIME_UNIT, timeunit);
            } // end of if ()
            if ( hourstatsel3 != null) {
                line = ZalmerioUtil.replaceAll(line, HOUR_STAT_SEL_3,hourstatsel3 );
            }
            if (daystatsel3 != null) {
                line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_3,daystatsel3 );
            }
            if(fromLastDaysAtDivStyle != null) {
                line = ZalmerioUtil.replaceAll(line, FROM_LAST_DAYS_AT_DIV_STYLE, fromLastDaysAtDivStyle);
            } // end of if ()
            if(fromlastdaysat != null) {
                line = ZalmerioUtil.replaceAll(line,FROM_LAST_DAYS_AT, fromlastdaysat);
            } // end of if ()
            if(timeFormat != null) {
                line = ZalmerioUtil.replaceAll(line, TIME_FORMAT, timeFormat);
            } // end of if ()
            if(timeWindowSizeDivStyle != null) {
                line = ZalmerioUtil.replaceAll(line,TIME_WINDOW_SIZE_DIV_STYLE, timeWindowSizeDivStyle);
            } // end of if ()
            if(timeWindowSize != null) {
                line = ZalmerioUtil.replaceAll(line, TIME_WINDOW_SIZE, timeWindowSize);
            } // end of if ()
            if(hourswindowsizesel != null) {       
                line = ZalmerioUtil.replaceAll(line, HOURS_WINDOW_SIZE_SEL, hourswindowsizesel);
            } // end of if ()
            if(dayswindowsizesel != null) {
                line = ZalmerioUtil.replaceAll(line, DAYS_WINDOW_SIZE_SEL, dayswindowsizesel);
            } // end of if ()   
            if(datePattern != null) {
                line = ZalmerioUtil.replaceAll(line, DATE_PATTERN, datePattern);
            } // end of if ()
            if(msSeperator != null) {
                line = ZalmerioUtil.replaceAll(line, MS_SEPERATOR, msSeperator);
            }
            // time intervals: default to the last hour, rounded down to whole seconds
            long now=System.currentTimeMillis();
            if(minDate==null) {                
                minDate=new Date(now-DateUtil.HOUR);
                long t=minDate.getTime();
                minDate.setTime(t-t%1000);
            }
            if(maxDate==null) {
                maxDate=new Date(now);
                long t=maxDate.getTime();
                maxDate.setTime(t-t%1000);
            }
            userPortalMinDate=minDate.getTime();
            minDateString=UserPortalHelper.transformDateToString(minDate);
            // Expects UserPortalHelper's text to have a space between the date and the time; the
            // date part goes before it and the time part after it.
            int minIndex=minDateString.indexOf(" ");
            minDateShortString=minDateString.substring(0,minIndex);
            minTimeString=minDateString.substring(minIndex+1);
            // Two colons mean seconds are present, so they are cut off: "14:05:30" becomes
            // "14:05", while "14:05" is left unchanged.
            if(minTimeString.indexOf(":")!=minTimeString.lastIndexOf(":")){
                minTimeString=minTimeString.substring(0,minTimeString.lastIndexOf(":"));
            }
            
            userPortalMaxDate=maxDate.getTime();
            maxDateString=UserPortalHelper.transformDateToString(maxDate);
            int maxIndex=maxDateString.indexOf(" ");
            maxDateShortString=maxDateString.substring(0,maxIndex);
            maxTimeString=maxDateString.substring(maxIndex+1);
            if(maxTimeString.indexOf(":")!=maxTimeString.lastIndexOf(":")){
                maxTimeString=maxTimeString.substring(0,maxTimeString.lastIndexOf(":"));
            }
            // Label for the custom range, e.g. minimum date and time, " - ", then maximum date and
            // time.
            userPortalTimeIntervalCustomTextLink=minDateShortString+" "+minTimeString+" - "+maxDateShortString+" "+maxTimeString;
            
            // A zero epoch value is treated as unset and leaves the token in place.
            if(userPortalMinDate!=0){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_MIN_DATE, String.valueOf(userPortalMinDate));
            }
            if(minDateString!=null){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_MIN_DATE_STR, minDateString);
            }
            if(minDateShortString!=null){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_MIN_DATE_SHORT_STRING, minDateShortString);
            }
            if(minTimeString!=null){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_MIN_TIME, minTimeString);
            }
            if(userPortalMaxDate!=0){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_MAX_DATE, String.valueOf(userPortalMaxDate));
            }
            if(maxDateString!=null){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_MAX_DATE_STR, maxDateString);
            }
            if(maxDateShortString!=null){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_MAX_DATE_SHORT_STRING, maxDateShortString);
            }
            if(maxTimeString!=null){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_MAX_TIME, maxTimeString);
            }
            
            if(userPortalTimeIntervalCustomTextLink!=null){
                line=ZalmerioUtil.replaceAll(line,USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK,userPortalTimeIntervalCustomTextLink);
            }
            
            String[] fixedIntervals=DateUtil.FIXED_INTERVALS;
            String[] fixedIntervalsNames=DateUtil.FIXED_INTERVALS_NAMES;
            StringBuffer buffer=new StringBuffer();
            // Rebuilt for every template line. Each entry of FIXED_INTERVALS becomes one option
            // whose name is taken from the same index of FIXED_INTERVALS_NAMES. The option
            // matching timeIntervalStr gets the selected attribute, e.g. <option value=X
            // selected>Name</option>.
            for(int i=0;i<fixedIntervals.length;i++){
                buffer.append("<option value="+fixedIntervals[i]+" "+(timeIntervalStr!=null&&timeIntervalStr.equals(fixedIntervals[i])?"selected":"")+">"+fixedIntervalsNames[i]+"</option>");
            }                        
            line=ZalmerioUtil.replaceAll(line,USER_PORTAL_TIME_INTERVAL_OPTIONS,buffer.toString());
            
            // The custom link is shown as a block only for the "custom" interval and hidden
            // otherwise, including when no interval is known.
            if(timeIntervalStr!=null&&timeIntervalStr.equals("custom")) {
              line=ZalmerioUtil.replaceAll(line,USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK_DISPLAY,"block"); 
            } else {
               line=ZalmerioUtil.replaceAll(line,USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK_DISPLAY,"none");  
            }
            
        } // end of if ()
        return line;

    }
    
    /**
     * Prints the template rendered from a new instance without calling update, so it shows the
     * default all-data state.
     */
    public static void main(String[] args) {
        HtmlDate htmlDate = new HtmlDate();
        System.out.println(htmlDate.representItem(null).getHtml());
    } // end of main ()
    
} // end of HtmlDate
