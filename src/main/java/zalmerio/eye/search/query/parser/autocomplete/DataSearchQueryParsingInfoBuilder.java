/*
 * Turns a simple search query into parsing info made of two values. The first is the set of source
 * names named by the query's source filters, and the second is the query text of the first such
 * filter. The query is parsed and updated with QueryFilter, then its filters are streamed to pick
 * out source filters. Both values stay null when the query is empty.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.query.SourceQueryFilter;
import zalmerio.eye.search.query.parser.DataSearchQueryParsingInfo;
import zalmerio.eye.util.StringUtil;

public class DataSearchQueryParsingInfoBuilder
{
    /**
     * Defaults to empty, so calling build without the setter returns info with both values null.
     */
    protected String simpleSearchQuery = "";

    public DataSearchQueryParsingInfo build()
    {
        Set<String> querySources = null;
        String simpleFilter = null;
        if (StringUtil.isNotEmpty(simpleSearchQuery))
        {
            QueryFilter queryFilter = new QueryFilter(simpleSearchQuery, null);
            queryFilter.updateFilter();

            // remembers the first source filter while collecting all source names
            SourceQueryFilter[] first = new SourceQueryFilter[]{null};
            // If the stream fails part way, querySources stays null, but first may already hold a
            // filter, so simpleFilter can still be set.
            try
            {
                // Names repeated across filters collapse into one set entry; peek records the
                // first source filter in list order.
                querySources = ((List<?>) queryFilter.getQueryFilters()).stream().filter(f -> f instanceof SourceQueryFilter)
                        .map(f -> (SourceQueryFilter) f)
                        .peek(f ->
                        {
                            if (first[0] == null)
                                first[0] = f;
                        })
                        .map(SourceQueryFilter::getSourceNames)
                        .flatMap(Arrays::stream)
                        .collect(Collectors.toSet());
            } catch (Exception e)
            {

            }
            SourceQueryFilter sourcesFilter = first[0];
            if (sourcesFilter != null)
            {
                simpleFilter = sourcesFilter.getFilter().getQuery();
            }
        }
        return new DataSearchQueryParsingInfo(querySources, simpleFilter);
    }

    /**
     * Returns the builder so calls can be chained before build.
     */
    public DataSearchQueryParsingInfoBuilder setSimpleSearchQuery(String simpleSearchQuery)
    {
        this.simpleSearchQuery = simpleSearchQuery;
        return this;
    }
}
