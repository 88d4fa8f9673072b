/*
 * Holds the settings for finalizing complex events in the repository: two time limits, a
 * repository filter and a read-only flag. The time limits are read from configuration when each
 * instance is created, and every field can be replaced through its setter.
 */
package zalmerio.eye.search.computation.function.complexevent.requests;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;

public class ComplexEventFinalizationInfo {

    /**
     * The int lookup result is widened to long, with -1 passed as the fallback.
     */
    private long earliestTimeOfLastEvent = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.complex.trix.earliestTimeOfLastEvent",-1);
    /**
     * The fallback 300000 is an int, and getPropertyAsInt returns one, so this value can never
     * exceed Integer.MAX_VALUE even though the field is long.
     */
    private long generalTimeToCloseEventInRepoFinalization = // 5 min
                                                Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization",300000);
    /**
     * Null until setFilter is called.
     */
    private TransactionRepositoryFilter filter;
    /**
     * False until setReadOnly(true) is called.
     */
    private boolean readOnly;

    public long getEarliestTimeOfLastEvent() {
        return earliestTimeOfLastEvent;
    }

    public void setEarliestTimeOfLastEvent(long earliestTimeOfLastEvent) {
        this.earliestTimeOfLastEvent = earliestTimeOfLastEvent;
    }

    public long getGeneralTimeToCloseEventInRepoFinalization() {
        return generalTimeToCloseEventInRepoFinalization;
    }

    public void setGeneralTimeToCloseEventInRepoFinalization(long generalTimeToCloseEventInRepoFinalization) {
        this.generalTimeToCloseEventInRepoFinalization = generalTimeToCloseEventInRepoFinalization;
    }

    public TransactionRepositoryFilter getFilter() {
        return filter;
    }

    public void setFilter(TransactionRepositoryFilter filter) {
        this.filter = filter;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
