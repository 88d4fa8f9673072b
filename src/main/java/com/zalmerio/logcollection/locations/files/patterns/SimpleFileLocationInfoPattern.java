/*
 * Provides a pattern element whose value is its own literal pattern text, ignoring any file
 * details, and whose type is reported as "simple".
 */
package com.zalmerio.logcollection.locations.files.patterns;

import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

public class SimpleFileLocationInfoPattern extends FileLocationInfoPattern
{
    private static final long serialVersionUID = -2434942211873790741L;
    public static final String SIMPLE_FILE_LOCATION_INFO_PATTERN_TYPE = "simple";

    public SimpleFileLocationInfoPattern()
    {
        super();
    }

    public SimpleFileLocationInfoPattern(final String pattern)
    {
        super(pattern);
    }

    public SimpleFileLocationInfoPattern(final String pattern, final boolean isRegExp, final int position)
    {
        super(pattern, isRegExp, position);
    }

    @Override
    public String getType()
    {
        return SimpleFileLocationInfoPattern.SIMPLE_FILE_LOCATION_INFO_PATTERN_TYPE;
    }

    @Override
    public String getValue(final FileLocationInfoQuery query)
    {
        // The query is not read, so a null query gives the same result as any other query.
        return getPattern();
    }
}
