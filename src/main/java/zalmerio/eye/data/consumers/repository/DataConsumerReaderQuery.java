/*
 * Describes which repository data a read should cover: a time range with a step, plain and index
 * reference-key ranges, segment id bounds and two flags. The time and reference values live in two
 * filter objects that are created only when a setter first needs them. Getters read through a
 * shared empty filter when none exists, so reading never allocates. minId and maxId are kept
 * directly and bound segment ids in DataConsumerRepository.isAcceptSegment, which also uses the
 * min/max time and reference accessors.
 */
package zalmerio.eye.data.consumers.repository;

import zalmerio.eye.data.consumers.DataConsumerRefId;
import zalmerio.eye.data.consumers.commons.RepositoryReaderRefsFilter;
import zalmerio.eye.data.consumers.commons.RepositoryReaderTimeFilter;

public class DataConsumerReaderQuery {
    protected RepositoryReaderTimeFilter timeFilter = null;
    protected RepositoryReaderRefsFilter refsFilter = null;

    /**
     * Defaults: complex references on, index references off; this class only stores the flags.
     */
    protected boolean useComplexRefs = true;
    protected boolean useIndexRefs = false;

    protected DataConsumerRefId minId = null;
    protected DataConsumerRefId maxId = null;

    public long getMinTime() {
        // Without a time filter the value comes from RepositoryReaderTimeFilter.EMPTY_FILTER, and
        // no filter is created.
        return getTimeFilterOrEmpty().getMinTime();
    }

    public void setMinTime(long minTime) {
        // Goes through getOrCreateTimeFilter, so the first set creates the filter and later sets
        // modify the same instance.
        getOrCreateTimeFilter().setMinTime(minTime);
    }

    public long getMaxTime() {
        return getTimeFilterOrEmpty().getMaxTime();
    }

    public void setMaxTime(long maxTime) {
        getOrCreateTimeFilter().setMaxTime(maxTime);
    }

    public String getMinRef() {
        return getRefsFilterOrEmpty().getMinRef();
    }

    public void setMinRef(String minRef) {
        getOrCreateRefsFilter().setMinRef(minRef);
    }

    public String getMaxRef() {
        return getRefsFilterOrEmpty().getMaxRef();
    }

    public void setMaxRef(String maxRef) {
        getOrCreateRefsFilter().setMaxRef(maxRef);
    }

    public DataConsumerRefId getMinId() {
        return minId;
    }

    public void setMinId(DataConsumerRefId minId) {
        this.minId = minId;
    }

    public DataConsumerRefId getMaxId() {
        return maxId;
    }

    public void setMaxId(DataConsumerRefId maxId) {
        this.maxId = maxId;
    }

    public String getMinIndexRef() {
        return getRefsFilterOrEmpty().getMinIndexRef();
    }

    public void setMinIndexRef(String minIndexRef) {
        getOrCreateRefsFilter().setMinIndexRef(minIndexRef);
    }

    public String getMaxIndexRef() {
        return getRefsFilterOrEmpty().getMaxIndexRef();
    }

    public void setMaxIndexRef(String maxIndexRef) {
        getOrCreateRefsFilter().setMaxIndexRef(maxIndexRef);
    }

    public boolean isUseComplexRefs() {
        return useComplexRefs;
    }

    public void setUseComplexRefs(boolean useComplexRefs) {
        this.useComplexRefs = useComplexRefs;
    }

    public boolean isUseIndexRefs() {
        return useIndexRefs;
    }

    public void setUseIndexRefs(boolean useIndexRefs) {
        this.useIndexRefs = useIndexRefs;
    }

    public long getStep() {
        return getTimeFilterOrEmpty().getStep();
    }

    public void setStep(long step) {
        getOrCreateTimeFilter().setStep(step);
    }

    public RepositoryReaderTimeFilter getTimeFilter() {
        return timeFilter;
    }

    public void setTimeFilter(RepositoryReaderTimeFilter timeFilter) {
        this.timeFilter = timeFilter;
    }

    public RepositoryReaderTimeFilter getTimeFilterOrEmpty() {
        return timeFilter == null ? RepositoryReaderTimeFilter.EMPTY_FILTER : timeFilter;
    }

    /**
     * Setters must use this rather than getTimeFilterOrEmpty: EMPTY_FILTER is a single static
     * instance, so writing to it would change the values seen by every query that has no filter.
     */
    public RepositoryReaderTimeFilter getOrCreateTimeFilter() {
        if (timeFilter == null)
            timeFilter = new RepositoryReaderTimeFilter();

        return timeFilter;
    }

    public RepositoryReaderRefsFilter getRefsFilter() {
        return refsFilter;
    }

    public void setRefsFilter(RepositoryReaderRefsFilter refsFilter) {
        this.refsFilter = refsFilter;
    }

    public RepositoryReaderRefsFilter getRefsFilterOrEmpty() {
        return refsFilter == null ? RepositoryReaderRefsFilter.EMPTY_FILTER : refsFilter;
    }

    public RepositoryReaderRefsFilter getOrCreateRefsFilter() {
        if (refsFilter == null)
            refsFilter = new RepositoryReaderRefsFilter();

        return refsFilter;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("{");

        appendToStringJsonParameters(builder);

        builder.append("}");

        return builder.toString();
    }

    protected void appendToStringJsonParameters(StringBuilder builder) {
        // The (Object) cast makes both branches of the conditional Object, so append uses the
        // filter's own toString; with neither filter set the whole output is {"sources":{}
        // ,"timeFilter":{}}.
        builder.append("\"sources\":").append(refsFilter == null ? "{}" : (Object) refsFilter);
        builder.append(" ,\"timeFilter\":").append(timeFilter == null ? "{}" : (Object) timeFilter);
    }
}
