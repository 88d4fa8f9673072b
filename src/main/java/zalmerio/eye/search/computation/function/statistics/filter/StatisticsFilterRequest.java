package zalmerio.eye.search.computation.function.statistics.filter;

import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsData;

/**
 * Parameters for a {@link StatisticsFilter} request.
 */
public class StatisticsFilterRequest {
    /**
     * Statistics data to filter.
     */
    protected SearchDataStatisticsData statisticsData = null;
    /**
     * Current statistics data. See {@link DateTypeStatisticsFilter} for an example.
     */
    protected SearchDataStatisticsData currentData = null;

    /**
     * Returns the statistics to filter; may be null, in which case the filter does nothing.
     */
    public SearchDataStatisticsData getStatisticsData() {
        return statisticsData;
    }

    public void setStatisticsData(SearchDataStatisticsData statisticsData) {
        this.statisticsData = statisticsData;
    }

    /**
     * Returns the current statistics that the statistics to filter are compared against; may be
     * null, in which case the filter does nothing.
     */
    public SearchDataStatisticsData getCurrentData() {
        return currentData;
    }

    public void setCurrentData(SearchDataStatisticsData currentData) {
        this.currentData = currentData;
    }

}
