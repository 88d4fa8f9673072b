package zalmerio.eye.search.common.eventlimit;

import java.util.Collection;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.common.SearchDataRequest;

public interface SearchEventLimiter {
    Long NO_EVENTS_LIMIT = -1L;

    /**
     * Null, -1 or any lower value means no limit; 0 and above does impose one.
     */
    static boolean shouldLimitEvents(Long eventsLimit) {
        return eventsLimit != null &&
                eventsLimit > NO_EVENTS_LIMIT;
    }

    Collection<LogSearchResult> getTruncatedLogSearchResults(SearchDataRequest request, Collection<LogSearchResult> logsResults);

    /**
     * If the search results were truncated, in order to limit the search -
     * this is the end time of the last event retrieved in the search results.
     *
     * @return the end time stamp.
     */
    long getEndTime();

    /**
     * Return whether there are search results truncation while search was executed.
     * @return true if end time is set, false original search results were not truncated.
     */
    boolean hasEndTime();
}
