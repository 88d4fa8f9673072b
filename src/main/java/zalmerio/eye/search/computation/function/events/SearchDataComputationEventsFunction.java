/*
 * Collects references to record events for an "events" result column, keeping at most |maxEvents|
 * of them while counting every record event seen. A record event adds its reference directly. Any
 * other event is read as a partial result whose "events" column already holds a
 * SearchDataComputationEventsWrapper, and that wrapper's list is merged in. mergeFunction combines
 * two instances the same way, and getColumnDataResult packages the list, count and time bounds
 * into a wrapper. The sign of maxEvents picks the policy: zero or positive keeps the first
 * references, negative keeps a sliding window of the last ones.
 */
package zalmerio.eye.search.computation.function.events;

import java.util.Iterator;
import java.util.LinkedList;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.computation.function.SearchDataComputationColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchDataComputationEventsFunction extends SearchDataComputationColumnFunction {

    private static final long serialVersionUID = -3452203067914751745L;

    /**
     * Stays null until the first record event that has a data reference, or the first merge of a
     * non-null list; while it is null the column result is an empty string.
     */
    protected LinkedList<SearchDataComputationEventRefWrapper> eventsRefs = null;

    /**
     * Signed limit: zero or positive keeps the first N references, negative keeps the last |N|.
     * With zero no reference is ever kept, though count still rises.
     */
    protected int maxEvents = 0;
    /**
     * Counts every record event, including ones with no result or reference and ones dropped by
     * the limit, plus counts taken from merged results, so it can exceed the list size.
     */
    protected long count = 0;
    protected long startTime = -1;
    protected long endTime = -1;

    public SearchDataComputationEventsFunction() {
        super();
    }

    @Override
    protected Object getColumnDataResult() {
        // Nothing collected or merged yet, so the column shows an empty value instead of a
        // wrapper.
        if(eventsRefs == null) {
            return "";
        }
        // The wrapper holds this same list object, not a copy.
        SearchDataComputationEventsWrapper result = new SearchDataComputationEventsWrapper(eventsRefs);
        result.setEventsCount(count);
        result.setStartTime(getStartTime());
        result.setEndTime(getEndTime());
        return result;
    }

    @Override
    protected SearchDataMetaColumnInfo getMetaColumnInfo() {
        return new SearchDataMetaColumnInfo("Events", "events", "");
    }

    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
        if(query == null) {
            return;
        }
        if(query.getEvent() == null) {
            return;
        }
        updateEventData(query.getEvent());
        SearchDataModelEvent event = query.getEvent();
        if(event instanceof SearchDataModelRecordEvent) {
            // Counted before the result and reference checks, so records lacking either still add
            // to the total.
            count ++;
            SearchDataModelRecordEvent recEvent = (SearchDataModelRecordEvent)event;
            SearchResultRecord recResult = recEvent.getRecResult();
            if(recResult != null) {
                DataReference dataReference = recResult.getDataReference();
                if(dataReference != null) {
                    // Local value that shadows the field and holds the absolute limit; both
                    // branches compare against it.
                    int maxEvents = getAbsoluteMaxEvents();
                    if(eventsRefs == null) {
                        eventsRefs = new LinkedList<SearchDataComputationEventRefWrapper>();
                    }
                    // Keep-first mode: once the list is full, later references are ignored. With
                    // maxEvents 2, events e1, e2, e3 leave [e1, e2].
                    if(isFirst()) {
                        if(eventsRefs.size() < maxEvents) {
                            // A missing record date is stored as time -1, which sorts ahead of
                            // real times when lists are merged.
                            SearchDataComputationEventRefWrapper wrapper = new SearchDataComputationEventRefWrapper(
                                    recResult.getLogId(), dataReference,
                                    recResult.getRecordDate() == null ? -1 : recResult.getRecordDate().getTime()
                            );
                            eventsRefs.add(wrapper);
                        }
                    } else {
                        // Keep-last mode: append, then evict the oldest entry, so the list is a
                        // window of the newest |maxEvents| entries. With maxEvents -2, events e1,
                        // e2, e3 leave [e2, e3].
                        SearchDataComputationEventRefWrapper wrapper = new SearchDataComputationEventRefWrapper(
                                recResult.getLogId(), dataReference,
                                recResult.getRecordDate() == null ? -1 : recResult.getRecordDate().getTime()
                        );
                        eventsRefs.addLast(wrapper);
                        if(eventsRefs.size() > Math.abs(maxEvents)) {
                            eventsRefs.removeFirst();
                        }
                    }
                }
            }
        } else {
            // Non-record events are treated as partial results: find the first column whose type
            // is "events" (case-insensitive) and merge the wrapper stored in it.
            SearchDataModelMeta meta = event.getMeta();
            if(meta != null) {
                SearchDataMetaColumnInfo[] columns = meta.getColumns();
                if(columns != null) {
                    for(SearchDataMetaColumnInfo column : columns) {
                        if(column.getColumnType() != null && column.getColumnType().equalsIgnoreCase("events")) {
                            SearchDataMetaQuery metaQuery = column.getMetaQuery();
                            Object dataByMeta = event.getDataByMeta(metaQuery);
                            if(dataByMeta instanceof SearchDataComputationEventsWrapper) {
                                SearchDataComputationEventsWrapper eventsWrapper = (SearchDataComputationEventsWrapper)dataByMeta;
                                LinkedList<SearchDataComputationEventRefWrapper> eventsRefs = eventsWrapper.getEventsRefs();
                                mergeLists(eventsRefs);
                                // The partial count is added even when the wrapper's list is null,
                                // so the total includes events counted elsewhere.
                                count += eventsWrapper.getEventsCount();
                            }
                            // Only the first events column is examined, even when its value is not
                            // a wrapper.
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isMergeFunction() {
        return true;
    }

    @Override
    public void mergeFunction(SearchDataComputationFunction func) throws Exception {
        super.mergeFunction(func);
        if(func instanceof SearchDataComputationEventsFunction) {
            SearchDataComputationEventsFunction eventsFunctions = (SearchDataComputationEventsFunction)func;
            LinkedList<SearchDataComputationEventRefWrapper> eventsRefs = eventsFunctions.getEventsRefs();
            mergeLists(eventsRefs);
            // Reads the other instance's count field directly and adds it after its references are
            // merged.
            count += eventsFunctions.count;
        }
    }

    /**
     * Merges another list into this one the way merge sort joins two runs. It takes the smaller
     * time first and takes this instance's entry on ties, then applies the same limit policy to
     * the merged stream. Example with local times [1,5] and other times [3,7]: the order is
     * 1,3,5,7; maxEvents 2 keeps [1,3] and maxEvents -2 keeps [5,7].
     */
    protected void mergeLists(LinkedList<SearchDataComputationEventRefWrapper> eventsRefs) throws Exception {
        if(eventsRefs != null) {
            if(this.eventsRefs != null) {
                Iterator<SearchDataComputationEventRefWrapper> localListIter = this.eventsRefs.iterator();
                Iterator<SearchDataComputationEventRefWrapper> listIterator = eventsRefs.iterator();
                LinkedList<SearchDataComputationEventRefWrapper> list = new LinkedList<SearchDataComputationEventRefWrapper>();
                SearchDataComputationEventRefWrapper localWrapper = null;
                SearchDataComputationEventRefWrapper wrapper = null;
                int maxEvents = getAbsoluteMaxEvents();
                // Each pass holds at most one pending entry from each side. The loop ends only
                // when both iterators are drained and both pending slots are empty.
                while(
                        localListIter.hasNext() || listIterator.hasNext() || localWrapper != null || wrapper != null
                ) {
                    if(localWrapper == null && localListIter.hasNext()) {
                        localWrapper = localListIter.next();
                    }
                    if(wrapper == null && listIterator.hasNext()) {
                        wrapper = listIterator.next();
                    }
                    if(localWrapper == null && wrapper == null) {
                        break;
                    }
                    SearchDataComputationEventRefWrapper addWrapper = null;
                    if(localWrapper == null) {
                        addWrapper = wrapper;
                        wrapper = null;
                    } else if(wrapper == null) {
                        addWrapper = localWrapper;
                        localWrapper = null;
                    } else {
                        if(wrapper.getTime() < localWrapper.getTime()) {
                            addWrapper = wrapper;
                            wrapper = null;
                        } else {
                            addWrapper = localWrapper;
                            localWrapper = null;
                        }
                    }
                    if(addWrapper != null) {
                        if(list.size()  < maxEvents) {
                            list.add(addWrapper);
                        } else {
                            // A full list in keep-first mode drops the rest of the stream;
                            // keep-last mode slides the window instead.
                            if(!isFirst()) {
                                list.addLast(addWrapper);
                                if(list.size()  > Math.abs(maxEvents)) {
                                    list.removeFirst();
                                }
                            }
                        }
                    }
                }
                // The merged list replaces the field; neither input list is changed.
                setEventsRefs(list);
            } else {
                // With no local list, the incoming list is copied whole with no limit applied, and
                // later additions go to the copy rather than the caller's list.
                this.eventsRefs = new LinkedList<SearchDataComputationEventRefWrapper>();
                this.eventsRefs.addAll(eventsRefs);
            }
        }
    }

    @Override
    public long getMemorySize() {
        long result = super.getMemorySize();
        if(eventsRefs != null) {
            // Rough estimate of 30 units per stored reference, added to the base size.
            result += (eventsRefs.size() * 30);
        }
        return result;
    }

    protected int getAbsoluteMaxEvents() {
        return Math.abs(maxEvents);
    }

    /**
     * Zero counts as keep-first mode.
     */
    protected boolean isFirst() {
        return maxEvents >= 0;
    }

    public int getMaxEvents() {
        return maxEvents;
    }

    public void setMaxEvents(int maxEvents) {
        this.maxEvents = maxEvents;
    }

    public LinkedList<SearchDataComputationEventRefWrapper> getEventsRefs() {
        return eventsRefs;
    }

    public void setEventsRefs(LinkedList<SearchDataComputationEventRefWrapper> eventsRefs) {
        this.eventsRefs = eventsRefs;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchDataComputationEventsFunction result= (SearchDataComputationEventsFunction)super.clone();
        // LinkedList.clone is shallow. The clone gets its own list, so its adds and evictions stay
        // separate, but the reference wrappers inside are shared.
        if(result.eventsRefs != null) {
            result.eventsRefs = (LinkedList<SearchDataComputationEventRefWrapper>)result.eventsRefs.clone();
        }
        return result;
    }
}
