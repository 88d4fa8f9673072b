/*
 * Holds the inputs for one custom sort call: the source iterator, the comparator, a limit, a
 * percentile with an upper or lower side, a job status, an expected event count and a
 * percentile-optimisation flag. A caller fills it with setters and passes it to
 * CustomSortableList.sort. The numeric options start at -1 and the booleans at false, and how a
 * sorter reads them is up to the implementation.
 */
package zalmerio.eye.persistancy.list;

import java.util.Comparator;
import java.util.Iterator;

import zalmerio.eye.common.JobStatus;

public class PersistedListSortRequest<E> {

    protected Iterator<E> iter = null;
    protected Comparator<E> comparator = null;
    /**
     * Starts at -1, a value no real count or percentile takes, so a sorter can tell it apart from
     * a value that was set.
     */
    protected long limit = -1;
    protected double percentile = -1D;
    protected boolean upper = false;
    protected JobStatus status = null;
    protected long eventsCount = -1;
    protected boolean addSortByTime = false;
    protected boolean optimizePercentile = false;

    public PersistedListSortRequest() {}

    /**
     * Sets only the iterator and the comparator; every other option keeps its default.
     */
    public PersistedListSortRequest(Iterator<E> iter, Comparator<E> comparator) {
        this.iter = iter;
        this.comparator = comparator;
    }

    public Iterator<E> getIter() {
        return iter;
    }

    public void setIter(Iterator<E> iter) {
        this.iter = iter;
    }

    public Comparator<E> getComparator() {
        return comparator;
    }

    public void setComparator(Comparator<E> comparator) {
        this.comparator = comparator;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public double getPercentile() {
        return percentile;
    }

    public void setPercentile(double percentile) {
        this.percentile = percentile;
    }

    public boolean isUpper() {
        return upper;
    }

    public void setUpper(boolean upper) {
        this.upper = upper;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public long getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(long eventsCount) {
        this.eventsCount = eventsCount;
    }

    public boolean isOptimizePercentile() {
        return optimizePercentile;
    }

    public void setOptimizePercentile(boolean optimizePercentile) {
        this.optimizePercentile = optimizePercentile;
    }
}
