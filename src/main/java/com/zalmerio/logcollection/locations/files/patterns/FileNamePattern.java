package com.zalmerio.logcollection.locations.files.patterns;

import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

/**
 * Pattern token [FILE_NAME] that is replaced by the name of the file in the query.
 */
public class FileNamePattern extends FileLocationInfoPattern
{
    private static final long serialVersionUID = -652171190714414972L;
    public static final String FILE_NAME_PATTERN_TYPE = "fileName";
    public static final String FILE_NAME_PATTERN = "\\[FILE_NAME\\]";

    public FileNamePattern()
    {
        super();
    }

    public FileNamePattern(final String pattern)
    {
        super(pattern);
    }

    public FileNamePattern(final String pattern, final boolean isRegExp, final int position)
    {
        super(pattern, isRegExp, position);
    }

    @Override
    public String getType()
    {
        return FileNamePattern.FILE_NAME_PATTERN_TYPE;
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
        // Without a query the raw pattern text is returned, so the token itself stays visible.
        if (query == null)
        {
            return getPattern();
        }
        return query.getFileName();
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
        // Only the position is encoded; for position 1 the result is {1}, with no type marker.
        return "{" + getPosition() + "}";
    }
}
