/*
 * Holds the outcome of one performance run: nanoseconds spent matching, records processed, and the
 * union of filters that accepted any record. Equality ignores the timing, so a tree run and an
 * apply-all run over the same records compare equal when they counted the same records and matched
 * the same filters.
 */
package zalmerio.eye.shredder.impl.optimize.test;

import com.google.common.base.Objects;

import java.util.Collection;

import zalmerio.eye.data.filters.QueryFilter;

public class PerformanceResponse {
    public long totalTime;
    public int numOfRecordsProcessed;
    public Collection<QueryFilter> allQueryFiltersForLog;

    public PerformanceResponse(long totalTime, int numOfRecordsProcessed, Collection<QueryFilter> allQueryFiltersForLog) {
        this.totalTime = totalTime;
        this.numOfRecordsProcessed = numOfRecordsProcessed;
        this.allQueryFiltersForLog = allQueryFiltersForLog;
    }

    @Override
    public String toString() {
        // totalTime is in nanoseconds and integer division drops the fraction, so 2,500,000,000
        // shows as 2 seconds.
        return String.format("Total time in seconds = %d, allQueryFiltersForLog.size = %d, numOfRecordsProcessed = %d\n%s",
                totalTime / (1000 * 1000 * 1000), allQueryFiltersForLog.size(), numOfRecordsProcessed,
                QueryOptimizerTest.stringifyFilters(allQueryFiltersForLog));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PerformanceResponse that = (PerformanceResponse) o;
        return numOfRecordsProcessed == that.numOfRecordsProcessed &&
                Objects.equal(allQueryFiltersForLog, that.allQueryFiltersForLog);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(totalTime, numOfRecordsProcessed, allQueryFiltersForLog);
    }
}
