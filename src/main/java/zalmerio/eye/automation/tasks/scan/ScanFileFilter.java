/*
 * Holds the limits a scan applies to files and converts them between an XML element and a
 * FileFilterConfiguration. The limits are a time window, given as an interval and a unit name, and
 * a maximum file count. setConfiguration reads the three attributes from an element and
 * getConfiguration writes them back. createFileFilterConfiguration turns the stored values into a
 * DateFilter, a files limit and an optional exclusion string. The time window is used only when
 * the interval is positive and the unit name resolves through DateUtil to one of six time-type
 * codes; -1 and null mark unset values throughout.
 */
package zalmerio.eye.automation.tasks.scan;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class ScanFileFilter
{
    /**
     * Element name used by getConfiguration; setConfiguration does not check the name of the
     * element it is given.
     */
    public static final String SCAN_FILE_FILTER_TAG = "ScanFileFilter";

    public static final String TIME_INTERVAL_ATT = "timeInterval";
    public static final String TIME_INTERVAL_2_ATT = "timeInteval";
    public static final String TIME_INTERVAL_UNIT_ATT = "timeIntervalUnit";
    public static final String MAX_NUMBER_OF_FILES_ATT = "maxNumberOfFiles";

    /**
     * -1 means no interval; only a positive value enables the date filter.
     */
    protected int timeInterval = -1;
    protected String timeIntervalUnit = null;
    /**
     * -1 means no limit; it is still copied into the FileFilterConfiguration, but only a positive
     * value causes one to be built.
     */
    protected int maxNumberOfFiles =  -1;

    /**
     * Every attribute is read on each call, so a missing attribute resets its field to -1 or null
     * instead of keeping the earlier value.
     */
    public void setConfiguration(Element elem)
    {
        setTimeInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, -1));
        // The fallback also runs when the correctly spelled attribute is present but holds -1.
        if(getTimeInterval() == -1)
        {
            //--- fall back to the misspelled attribute name
            setTimeInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_2_ATT, -1));
        }

        setTimeIntervalUnit(XMLUtil.getAttribute(elem, TIME_INTERVAL_UNIT_ATT, null));
        setMaxNumberOfFiles(XMLUtil.getAttribute(elem, MAX_NUMBER_OF_FILES_ATT, -1));
    }

    /**
     * Returns null unless both interval and unit are set, so a filter holding only a file limit is
     * not written out. The interval is always written under the correctly spelled name, and the
     * limit is written even when it is -1.
     */
    public Element getConfiguration(Document doc)
    {
        if(timeInterval > 0 && timeIntervalUnit != null)
        {
            Element e = doc.createElement(SCAN_FILE_FILTER_TAG);
            e.setAttribute(TIME_INTERVAL_ATT, String.valueOf(timeInterval));
            e.setAttribute(TIME_INTERVAL_UNIT_ATT, timeIntervalUnit);
            e.setAttribute(MAX_NUMBER_OF_FILES_ATT, String.valueOf(maxNumberOfFiles));

            return e;
        }

        return null;
    }

    public FileFilterConfiguration createFileFilterConfiguration()
    {
        return createFileFilterConfiguration(null);
    }

    /**
     * Example: interval 2, a unit resolving to DateUtil.HOUR and limit 100 give a date filter with
     * time type 2 and gap 2, plus a files limit of 100. Interval 0, limit 100 and no exclusions
     * give a configuration with a null date filter. With nothing set the result is null.
     */
    public FileFilterConfiguration createFileFilterConfiguration(String filesToExclude)
    {
        FileFilterConfiguration fileFilterConfiguration = null;
        DateFilter df = null;

        if(timeInterval > 0 && timeIntervalUnit != null)
        {
            long timeUnit = DateUtil.getTimeUnitByDesc(timeIntervalUnit);
            // A unit that does not resolve to a positive length leaves df null, and the
            // configuration may still be built from the limit or the exclusions.
            if(timeUnit > 0)
            {
                df = new DateFilter();
                df.setTimeOpType(1);

                int timeType = getDateFilterTimeType(timeIntervalUnit);
                // A unit with a positive length but no time-type code makes the whole method
                // return null, discarding the file limit and exclusions as well.
                if(timeType == -1)
                {
                    return null;
                }

                df.setTimeType(timeType);
                df.setTimeGap(timeInterval);

                // Runs only after the type and gap have been set on the filter.
                df.updateMinTime();
            }
        }

        // A configuration is created only if at least one of the three filters is active; an empty
        // exclusion string counts as none.
        if(df != null || (maxNumberOfFiles > 0) || (filesToExclude != null && filesToExclude.length() > 0))
        {
            fileFilterConfiguration = new FileFilterConfiguration();
            fileFilterConfiguration.setDateFilter(df);
            fileFilterConfiguration.setFilesLimit(maxNumberOfFiles);
            fileFilterConfiguration.setFilesToExclude(filesToExclude);
        }

        return fileFilterConfiguration;
    }

    /**
     * Maps the unit's millisecond length to the DateFilter time-type code: day 0, minute 1, hour
     * 2, week 3, month 4, year 5, and anything else -1.
     */
    protected int getDateFilterTimeType(String timeUnit)
    {
        long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
        if(timeUnitMs == -1)
        {
            return -1;
        }

        if(timeUnitMs == DateUtil.DAY)
        {
            return 0;
        }

        if(timeUnitMs == DateUtil.MINUTE)
        {
            return 1;
        }

        if(timeUnitMs == DateUtil.HOUR)
        {
            return 2;
        }

        if(timeUnitMs == DateUtil.WEEK)
        {
            return 3;
        }

        if(timeUnitMs == DateUtil.MONTH)
        {
            return 4;
        }

        if(timeUnitMs == DateUtil.YEAR)
        {
            return 5;
        }

        return -1;
    }


    //--- getters & setters
    public int getTimeInterval()
    {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval)
    {
        this.timeInterval = timeInterval;
    }

    public String getTimeIntervalUnit()
    {
        return timeIntervalUnit;
    }

    public void setTimeIntervalUnit(String timeIntervalUnit)
    {
        this.timeIntervalUnit = timeIntervalUnit;
    }

    public int getMaxNumberOfFiles()
    {
        return maxNumberOfFiles;
    }

    public void setMaxNumberOfFiles(int maxNumberOfFiles)
    {
        this.maxNumberOfFiles = maxNumberOfFiles;
    }
}
