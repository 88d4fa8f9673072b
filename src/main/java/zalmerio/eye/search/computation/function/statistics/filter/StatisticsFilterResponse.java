/*
 * Carries the outcome of a StatisticsFilter: the statistics to keep, possibly modified in place,
 * where null data means the filter discarded them.
 */
package zalmerio.eye.search.computation.function.statistics.filter;

import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsData;

/**
 * Output of a {@link StatisticsFilter}.
 */
public class StatisticsFilterResponse {
    /**
     * Possibly modified input statistics.
     */
    protected SearchDataStatisticsData statisticsData = null;

    public SearchDataStatisticsData getStatisticsData() {
        return statisticsData;
    }

    public void setStatisticsData(SearchDataStatisticsData statisticsData) {
        this.statisticsData = statisticsData;
    }
}
