package com.zalmerio.logcollection.locations.files.patterns;

import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern token of the form [date,FORMAT], where FORMAT is a SimpleDateFormat string used to
 * render the query time.
 */
public class DatePattern extends FileLocationInfoPattern
{
    private static final long serialVersionUID = 2437101357887077113L;
    public static final String DATE_PATTERN_TYPE = "date";
    public static final String DATE_PATTERN = "\\[date,([^\\]]+)\\]";

    protected SimpleDateFormat sdf;
    protected String dateFormat;

    public DatePattern()
    {
        super();
    }

    public DatePattern(final String pattern)
    {
        super(pattern);
        updatePattern();
    }

    public DatePattern(final String pattern, final boolean isRegExp, final int position)
    {
        super(pattern, isRegExp, position);
        updatePattern();
    }

    /**
     * Leaves sdf and dateFormat unchanged when the pattern does not match, so an earlier format
     * can survive a later non-matching pattern.
     */
    protected void updatePattern()
    {
        if (this.pattern != null)
        {
            final Pattern p = Pattern.compile(DatePattern.DATE_PATTERN);
            final Matcher m = p.matcher(getPattern());

            if (m.matches())
            {
                // Group 1 is everything between "date," and the closing bracket; for
                // [date,yyyyMMdd] the format is yyyyMMdd.
                sdf = new SimpleDateFormat(dateFormat = m.group(1));
            }
        }
    }

    @Override
    public void setPattern(final String pattern)
    {
        super.setPattern(pattern);
        updatePattern();
    }

    /**
     *
     * @return the type of pattern
     */
    @Override
    public String getType()
    {
        return DatePattern.DATE_PATTERN_TYPE;
    }

    /**
     *
     * @param query
     *            data transfer object with file details
     * @return string that represents this pattern and attached to the file
     */
    @Override
    public String getValue(final FileLocationInfoQuery query)
    {
        // No format parsed yet means no value, rather than a guess.
        if (sdf == null)
        {
            return null;
        }
        // A null query formats epoch time 0, not the current time.
        final long time = query == null ? 0 : query.getTime();
        // SimpleDateFormat is not thread-safe, so concurrent callers of one instance may garble
        // output.
        return sdf.format(new Date(time));
    }

    /**
     *
     * @return true if this pattern depends on data read from the log file aka meta data
     */
    @Override
    public boolean isDynamic()
    {
        return true;
    }

    /**
     * @return format string for this pattern
     */
    @Override
    public String getFormatString()
    {
        // For position 2 and format yyyyMMdd this gives {2,date,yyyyMMdd}.
        return "{" + getPosition() + ",date," + dateFormat + "}";
    }

    /**
     *
     * @return date format for this pattern
     */
    public String getDateFormat()
    {
        return dateFormat;
    }
}
