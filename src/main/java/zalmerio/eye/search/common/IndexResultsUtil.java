/*
 * Sums search-term frequencies across log search results, optionally limited to one log id, and
 * falls back to the per-data-source frequencies when a result carries -1.
 */
package zalmerio.eye.search.common;

import java.util.Collection;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;

public class IndexResultsUtil {
    public static long getNumberOfEventsMatched(Collection<LogSearchResult> logsResults) {
        return getNumberOfEventsMatched(logsResults, null);
    }

    /**
     * A null source counts every result; otherwise only results whose log id equals source are
     * counted, and a null collection yields 0. Example: frequencies 5 and -1, where the second has
     * data sources of 3 and 4, total 12.
     */
    public static long getNumberOfEventsMatched(Collection<LogSearchResult> logsResults, String source) {
        long count = 0;
        if (logsResults == null)
            return count;
        for (LogSearchResult logsResult : logsResults) {
            if (source == null || (logsResult.getLogId() != null && logsResult.getLogId().equals(source))) {
                if (logsResult.getSearchTermFrequency() == -1) {
                    // No count on the result itself, get count directly from data sources
                    LogSearchResult[] dataSources = logsResult.getDataSources();
                    if (dataSources != null) {
                        for (int j = 0; j < dataSources.length; j++) {
                            count += dataSources[j].getSearchTermFrequency();
                        }
                    }
                } else {
                    count += logsResult.getSearchTermFrequency();
                }
            }
        }
        return count;
    }
}
