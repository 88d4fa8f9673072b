/*
 * Sets the year on dates parsed from text that has none. For each row, the year is taken from a
 * reference date: the file header date, the source date, the current time or the source's
 * last-modified time, chosen in that order as configured. That year is then copied onto the Date
 * at dateIndex. When a row has no header and no positive source times, the year is instead picked
 * by comparing the date with a reference instant that updateInfo computes. The two Calendar fields
 * are reused by every call, so calls on one instance share that state; updateInfo must run after
 * format and verifyYear are set.
 */
package zalmerio.eye.data.util.transformers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

public class NoYearDataTransformer extends DatePatternTransformer{

    private static final Logger log = Logger.getLogger(NoYearDataTransformer.class);

    protected static final long YEAR = 365L * 24 * 60 * 60 * 1000;  
    /**
     * 24*60*60*1000 is 86,400,000, which fits in an int, so this product needs no long suffix,
     * unlike YEAR.
     */
    protected static final long DAY = 24 * 60 * 60 * 1000;  
    public static final String DATE_INDEX_ATT = "dateIndex";
    public static final String DATE_FORMAT_ATT = "dateFormat";
    public static final String VERIFY_YEAR_ATT = "verifyYear";
    protected int dateIndex;
    protected String format;



    /**
     * The reference instant used by updateDate is set by updateInfo and stays 0 if updateInfo
     * fails.
     */
    long time = 0;
    /**
     * This is read from the clock when updateInfo runs, so it only changes if updateInfo runs
     * again.
     */
    int currYear = 0;

    protected Calendar cal = Calendar.getInstance(); 
    protected Calendar timeCal = Calendar.getInstance(); 

    protected boolean verifyYear = false;
    /**
     * A value of -1 or less means no minimum, and then isNeedToUpdateDate lets every row through.
     */
    protected int verifyYearMin = -1;

    public NoYearDataTransformer() {
    }

    public NoYearDataTransformer(int dateIndex, String dateFormat) {
        setDateIndex(dateIndex);
        setDateFormat(dateFormat);
        updateInfo();
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        String value = elem.getAttribute(DATE_INDEX_ATT);
        if (value != null && value.length() > 0) {
            setDateIndex(Integer.parseInt(value));
        }
        value = elem.getAttribute(DATE_FORMAT_ATT);
        if (value != null && value.length() > 0) {
            setDateFormat(value);
        }

        // verifyYear has to be assigned before updateInfo below, because updateInfo only computes
        // verifyYearMin when it is true.
        setVerifyYear(XMLUtil.getAttribute(elem, VERIFY_YEAR_ATT, verifyYear));
        setDateSource(XMLUtil.getAttribute(elem, "dateSource", DEFAULT_DATE_SOURCE));

        updateInfo();
    }

    protected void updateInfo(){
        try {

            // A null format makes this constructor throw; the catch below logs it and leaves time
            // and currYear at their previous values.
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            Date now = new Date();
            String formatted = sdf.format(now);
            // Formatting and re-parsing drops any field the pattern lacks. With a yearless
            // pattern, SimpleDateFormat defaults the year to 1970, the same year the parsed log
            // dates carry, so updateDate compares like with like.
            Date past = sdf.parse(formatted);

            time = past.getTime() + DAY;

            cal.setTime(now);
            currYear = cal.get(Calendar.YEAR);

            if (verifyYear) {
                // The property defaults to 1, and -1 turns the minimum off. With current year Y
                // and the default, verifyYearMin becomes Y-1.
                int verifyYearDiff =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("log..pattern.noyear.verifyYearDiff", 1); 
                if (verifyYearDiff != -1) {
                   verifyYearMin = currYear - verifyYearDiff; 
                }
            }
        } catch (Exception e) {
            log.error("Failed to initiliaze Year Helper", e);
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem =  super.getConfiguration(doc);
        elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
        elem.setAttribute(DATE_FORMAT_ATT, getDateFormat());
        elem.setAttribute("dateSource", String.valueOf(getDateSource()));
        // The attribute is written only when true, since false is the default used when reading it
        // back.
        if (isVerifyYear()) {
            elem.setAttribute(VERIFY_YEAR_ATT, String.valueOf(isVerifyYear()));
        }
        return elem;
    }

    public void setDateIndex(int index) {
        this.dateIndex = index;

    }
    public int getDateIndex() {
        return dateIndex;
    }

    public void setDateFormat(String format) {
        this.format = format;
    }

    public String getDateFormat() {
        return format;
    }

    @Override
    public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
        // Rows whose date already has a plausible year are returned unchanged.
        if (!isNeedToUpdateDate(data)) {
            return data;
        }
        long sourceLastModified = query.getSourceLastModified();
        long sourceDate = query.getSourceDate();
        // With no header, no positive source times and no current-time option, the yearless
        // comparison in updateDate is used instead.
        if (header == null && sourceLastModified <= 0 && sourceDate <= 0 && !isUseDateFromCurrentTime()) {
            return transformDataPattern(data);
        }
        Date currDate = null;
        // If the value at dateIndex is out of range or not a Date, the row passes through
        // untouched.
        if (dateIndex >= 0 && dateIndex < data.length && (data[dateIndex] instanceof Date)) {
            currDate = (Date)data[dateIndex];
        }
        Date refDate = header != null && isUseDateFromFileHeader() ? header.getDataSourceDate() : null;
        if (currDate != null) {
            cal.setTime(currDate);
            boolean timeSet = false;
            if (refDate != null) {
                timeCal.setTime(refDate);
                timeSet = true;
            } else if ((isUseDateFromFileName() || isUseDateFromFileHeader()) && sourceDate > 0) {
                timeCal.setTimeInMillis(sourceDate);
                timeSet = true;
            }

            // Selection of date happens here
            if (!timeSet && isUseDateFromCurrentTime()) {
                timeCal.setTimeInMillis(System.currentTimeMillis());
                timeSet = true;
            } else if (!timeSet && (isUseDateFromFileLastModified() || isLastModifiedFallback()) && sourceLastModified > 0) {
                timeCal.setTimeInMillis(sourceLastModified);
                timeSet = true;
            }

            // If we were unable to determine anything we just set to current date/time
            if (timeSet == false) { 
                timeCal.setTimeInMillis(System.currentTimeMillis()); 
            }

            // Only the year is replaced; month, day and time of day keep their parsed values. A
            // lenient Calendar turns Feb 29 moved into a non-leap year into Mar 1.
            cal.set(Calendar.YEAR, timeCal.get(Calendar.YEAR));
            data[dateIndex] = cal.getTime();
        }
        return data;
    }

    @Override
    public Object[] transformDataPattern(Object[] data) {
        // Any non-null value here must be a Date, or the cast throws ClassCastException.
        if (dateIndex >= 0 && dateIndex < data.length && data[dateIndex] != null) {
            data[dateIndex] = updateDate((Date)data[dateIndex]);
        }

        return data;
    }

    @Override
    public Object[] transformUnparsedDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
        // Only the first Date found in the array is adjusted, and the method returns right after
        // it. Unlike the parsed path, no verifyYear check is made.
        if (data != null) {
            long sourceLastModified = query.getSourceLastModified();
            long sourceDate = query.getSourceDate();
            for (int i = 0; i < data.length; i++) {
                if (data[i] instanceof Date) {
                    // Here the yearless comparison is used whenever header and source times are
                    // missing, whatever the current-time setting.
                    if (header == null && sourceLastModified <= 0 && sourceDate <= 0) {
                        data[i] = updateDate((Date)data[i]);
                        return data;
                    }

                    if (data[i] instanceof Date) {
                        Date currDate = (Date)data[i];
                        Date refDate = header != null && isUseDateFromFileHeader() ? header.getDataSourceDate() : null;
                        if (currDate != null) {
                            boolean timeSet = false;
                            cal.setTime(currDate);
                            if (refDate != null) {
                                timeCal.setTime(refDate);
                                timeSet = true;
                            } else if ((isUseDateFromFileName() || isUseDateFromFileHeader()) && sourceDate > 0) {
                                timeCal.setTimeInMillis(sourceDate);
                                timeSet = true;
                            } else if (isUseDateFromCurrentTime()) {
                                timeCal.setTimeInMillis(System.currentTimeMillis());
                                timeSet = true;
                            } else if ((isUseDateFromFileLastModified() || isLastModifiedFallback()) && sourceLastModified > 0) {
                                timeCal.setTimeInMillis(sourceLastModified);
                                timeSet = true;
                            }

                            if (timeSet == false) { timeCal.setTimeInMillis(sourceLastModified); }
                            cal.set(Calendar.YEAR, timeCal.get(Calendar.YEAR));
                            data[i] = cal.getTime();
                            return data;
                        }
                    }
                    return data;
                }
            }
        }
        return data;
    }


    /**
     * realDate must be non-null. Suppose updateInfo ran on Mar 5, so time is Mar 6 in 1970. A
     * parsed "Mar 5" is then given currYear. A parsed "Dec 31" falls after time and gets currYear
     * - 1.
     */
    public Date updateDate(Date realDate) {
        cal.setTime(realDate);
        // dates after the reference point (now plus a day) are taken as last year's
        int year = ((realDate.getTime() <= time) ) ? currYear : currYear - 1;
        cal.set(Calendar.YEAR, year);
        return cal.getTime();
    }

    public boolean isVerifyYear() {
        return verifyYear;
    }

    public void setVerifyYear(boolean verifyYear) {
        this.verifyYear = verifyYear;
    }

    /**
     * If verification is off, or verifyYearMin is not positive, every row is updated. Otherwise
     * only a Date whose year is below verifyYearMin is updated. A yearless parse set to 1970
     * qualifies, while a date already in the current year is kept.
     */
    protected boolean isNeedToUpdateDate(Object[] data) {
        if (isVerifyYear() && verifyYearMin > 0) {
            if (dateIndex >= 0 && dateIndex < data.length && (data[dateIndex] instanceof Date)) {
                Date currDate = (Date)data[dateIndex];
                cal.setTime(currDate);
                int year = cal.get(Calendar.YEAR);
                if (year < verifyYearMin) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}
