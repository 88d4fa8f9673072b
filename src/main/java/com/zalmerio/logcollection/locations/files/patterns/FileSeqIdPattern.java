package com.zalmerio.logcollection.locations.files.patterns;

import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

/**
 * Pattern token [SEQ] that is replaced by the query's sequence number.
 */
public class FileSeqIdPattern extends FileLocationInfoPattern
{
    private static final long serialVersionUID = -3765887663915873927L;
    public static final String FILE_SEQ_ID_PATTERN_TYPE = "fileSeqId";
    public static final String FILE_SEQ_ID_PATTERN = "\\[SEQ\\]";

    public FileSeqIdPattern()
    {
        super();
    }

    public FileSeqIdPattern(final String pattern)
    {
        super(pattern);
    }

    public FileSeqIdPattern(final String pattern, final boolean isRegExp, final int position)
    {
        super(pattern, isRegExp, position);
    }

    @Override
    public String getType()
    {
        return FileSeqIdPattern.FILE_SEQ_ID_PATTERN_TYPE;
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
        // Without a query the raw pattern text is returned in place of a number.
        if (query == null)
        {
            return getPattern();
        }
        return String.valueOf(query.getSeq());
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
        // Only the position is encoded; for position 3 the result is {3}, with no type marker.
        return "{" + getPosition() + "}";
    }
}
