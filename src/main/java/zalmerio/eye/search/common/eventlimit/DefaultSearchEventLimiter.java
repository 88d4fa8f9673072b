/*
 * Truncates per-log, time-bucketed search results so the counted events stay near a configured
 * maximum. It flattens the time buckets of all logs, sorts them by start time, and adds up term
 * frequencies until the limit is reached; that bucket's end time becomes the cutoff. Each log's
 * buckets up to the cutoff are merged through DefaultSearcherHelper into one result per log. The
 * cutoff is stored in endTime and in the request's SearchLimitInfo. endTime stays on the instance
 * and is not reset by a later call that does not truncate.
 */
package zalmerio.eye.search.common.eventlimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.common.IndexResultsUtil;
import zalmerio.eye.search.common.SearchDataRequest;

public class DefaultSearchEventLimiter implements SearchEventLimiter {

    /**
     * -1 means no truncation has happened yet; hasEndTime tests for a value above -1.
     */
    protected long endTime = -1;

    public DefaultSearchEventLimiter() {
    }

    /**
     * Each early exit returns the input collection unchanged. This happens when the limitation
     * property is off (it defaults to on), the request or its limit info is null, the results are
     * empty, or no limit is set.
     */
    @Override
    public Collection<LogSearchResult> getTruncatedLogSearchResults(SearchDataRequest request,
                                                                    Collection<LogSearchResult> logsResults) {
        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.searchLimitation.enabled", true)) {
            return logsResults;
        }

        if (request == null) {
            return logsResults;
        }

        SearchLimitInfo searchLimitInfo = request.getSearchLimitInfo();

        if (searchLimitInfo == null) {
            return logsResults;
        }
        if (CollectionUtils.isEmpty(logsResults)) {
            return logsResults;
        }


        long maxNumOfEvents = searchLimitInfo.getMaxNumOfEvents();
        // Any value above -1 counts as a limit, including 0. With a limit of 0 and any matched
        // events, the first sorted bucket already reaches it, so the cutoff is that bucket's end
        // time.
        if (!SearchEventLimiter.shouldLimitEvents(maxNumOfEvents)) {
            return logsResults;
        }

        long numOfResults = IndexResultsUtil.getNumberOfEventsMatched(logsResults);
        // Truncation happens only when the total from IndexResultsUtil is strictly greater than
        // the limit.
        if (numOfResults > 0 && numOfResults > maxNumOfEvents) {

            // Logs with no time buckets contribute nothing here; buckets from all logs are ordered
            // only by start time.
            List<LogSearchResult> sortedByTime = logsResults.stream()
                    .map(LogSearchResult::getResultsOverTime)
                    .filter(ArrayUtils::isNotEmpty)
                    .flatMap(Arrays::stream)
                    .sorted(Comparator.comparingLong(LogSearchResult::getStartTime))
                    .toList();

            long eventsCount = 0;

            LogSearchResult currLogSearchResult = null;

            // Example: limit 100 and sorted frequencies 40, 50, 30 give running totals 40, 90,
            // 120, so the third bucket's end time is the cutoff. If the totals never reach the
            // limit, no cutoff is set and the input is returned unchanged.
            for (LogSearchResult logSearchResult : sortedByTime) {
                eventsCount += logSearchResult.getSearchTermFrequency();
                if (eventsCount >= maxNumOfEvents) {
                    currLogSearchResult = logSearchResult;
                    break;
                }
            }


            if (currLogSearchResult != null) {
                Collection<LogSearchResult> newLogSearchResults = new ArrayList<>();

                endTime = currLogSearchResult.getEndTime();
                searchLimitInfo.setEndTime(endTime);


                // Logs without buckets are left out of the output. Each inner loop stops at the
                // first bucket ending after the cutoff, so any later buckets of that log are not
                // examined.
                for (LogSearchResult logsResult : logsResults) {
                    if (ArrayUtils.isEmpty(logsResult.getResultsOverTime())) {
                        continue;
                    }
                    List<LogSearchResult> truncatedChilds = new ArrayList<>();
                    for (LogSearchResult childLogSearchResult : logsResult.getResultsOverTime()) {
                        if (childLogSearchResult.getEndTime() > endTime) {
                            break;
                        }
                        truncatedChilds.add(childLogSearchResult);
                    }

                    if (CollectionUtils.isNotEmpty(truncatedChilds)) {
                        // Only the first element of the merged list is kept for each log.
                        List<LogSearchResult> mergedTruncatedChilds = DefaultSearcherHelper.mergeLogSearchResults(truncatedChilds);

                        if (CollectionUtils.isNotEmpty(mergedTruncatedChilds)) {
                            newLogSearchResults.add(mergedTruncatedChilds.iterator().next());
                        }
                    }
                }

                return newLogSearchResults;
            }
        }

        return logsResults;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean hasEndTime() {
        return endTime > -1;
    }
}
