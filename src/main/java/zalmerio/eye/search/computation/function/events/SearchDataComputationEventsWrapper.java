/*
 * Value object for an "events" result column, holding a list of event references together with the
 * total event count and a time range. Its string form is the key of a multi-log reference built
 * from the list. That string is cached until setEventsRefs replaces the list.
 */
package zalmerio.eye.search.computation.function.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.merge.MultiLogBrowingDataReference;

public class SearchDataComputationEventsWrapper implements Serializable {

    private static final long serialVersionUID = -4964745215483641890L;

    protected LinkedList<SearchDataComputationEventRefWrapper> eventsRefs;
    /**
     * Total events counted, which may be larger than the number of references kept.
     */
    protected long eventsCount = 0;

    /**
     * Cached toString value. Only setEventsRefs resets it, so changes made directly to the list
     * are not reflected.
     */
    protected String toStringResult = null;

    /**
     * -1 means the time was not set.
     */
    protected long startTime = -1;
    protected long endTime = -1;

    public SearchDataComputationEventsWrapper() {
        super();
    }

    public SearchDataComputationEventsWrapper(
            LinkedList<SearchDataComputationEventRefWrapper> eventsRefs
    ) {
        super();
        this.eventsRefs = eventsRefs;
    }

    public LinkedList<SearchDataComputationEventRefWrapper> getEventsRefs() {
        return eventsRefs;
    }

    public void setEventsRefs(LinkedList<SearchDataComputationEventRefWrapper> eventsRefs) {
        this.eventsRefs = eventsRefs;
        toStringResult = null;
    }

    @Override
    public String toString() {
        if(toStringResult != null) {
            return toStringResult;
        }
        // Builds a new reference on each uncached call. A null key or a null list both give an
        // empty string, which is then cached.
        DataReference logDataReeference = getMultiReference();
        if(logDataReeference != null) {
            toStringResult = logDataReeference.getKey();
        }
        if(toStringResult == null) {
            toStringResult = "";
        }
        return toStringResult;
    }

    /**
     * Collects log IDs and references as parallel arrays, so position i in each array belongs to
     * the same event. Entries missing either value are skipped, which keeps the arrays aligned. An
     * empty list gives a reference with empty arrays, while a null list gives null.
     */
    public DataReference getMultiReference() {
        if(eventsRefs == null) {
            return null;
        }
        List<String> logsIds =  new ArrayList<String>();
        List<DataReference> refs = new ArrayList<DataReference>();
        for(SearchDataComputationEventRefWrapper eventsRef : eventsRefs) {
            if(eventsRef.getLogId() != null && eventsRef.getRef() != null) {
                logsIds.add(eventsRef.getLogId());
                refs.add(eventsRef.getRef());
            }
        }
        MultiLogBrowingDataReference logDataReeference = new MultiLogBrowingDataReference();
        logDataReeference.setIDs(logsIds.toArray(new String[refs.size()]));
        logDataReeference.setDataReferences(refs.toArray(new DataReference[refs.size()]));
        return logDataReeference;
    }

    public long getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(long eventsCount) {
        this.eventsCount = eventsCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


}
