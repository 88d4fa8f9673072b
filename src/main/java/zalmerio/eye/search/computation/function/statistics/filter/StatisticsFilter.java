package zalmerio.eye.search.computation.function.statistics.filter;

/**
 * Filter the [prev] statistics given the current statistics. Used for example to remove the
 * statistics if the current statistics are from a holiday whereas the [prev] statistics are not.
 */
public interface StatisticsFilter {
    /**
     * Filter the [prev] statistics given the current statistics. Meaning, we examine whether we
     * should keep the [prev] statistics or whether we may (or even must) throw them away.
     * 
     * @param statisticsFilterRequest the statistics to filter and the current statistics
     * @return the filter response, or null if no filtering was done
     */
    StatisticsFilterResponse filter(StatisticsFilterRequest statisticsFilterRequest);
}
