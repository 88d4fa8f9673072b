/*
 * Result a SavedSearchWriter returns: a success flag, the total event count, the written event
 * count, a last-reference value and a stopped flag.
 */
package zalmerio.eye.search.savedsearch.core.write;

import zalmerio.eye.search.savedsearch.data.computation.modules.common.PerisistencyResultInfo;

public class SavedSearchWriteResponse {
    /**
     * Until a writer sets them, success is false and both counts are 0. writeLastRef starts as
     * null and stopped as false.
     */
    protected boolean success;
    protected long eventsTotalCount;
    protected long eventsWrittenCount;
    protected PerisistencyResultInfo writeLastRef = null;
    protected boolean stopped = false;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getEventsTotalCount() {
        return eventsTotalCount;
    }

    public void setEventsTotalCount(long eventsTotalCount) {
        this.eventsTotalCount = eventsTotalCount;
    }

    public long getEventsWrittenCount() {
        return eventsWrittenCount;
    }

    public void setEventsWrittenCount(long eventsWrittenCount) {
        this.eventsWrittenCount = eventsWrittenCount;
    }

    public PerisistencyResultInfo getWriteLastRef() {
        return writeLastRef;
    }

    public void setWriteLastRef(PerisistencyResultInfo writeLastRef) {
        this.writeLastRef = writeLastRef;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

}
