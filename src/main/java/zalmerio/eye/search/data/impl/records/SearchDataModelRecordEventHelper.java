/*
 * Converts between full record events and lightweight events that keep only a log id, a data
 * reference and times. Full events are rebuilt through a record creator, which is created lazily
 * on the first conversion that needs it. A shared instance is available, and one-off conversions
 * use a temporary helper that is disposed right after use.
 */
package zalmerio.eye.search.data.impl.records;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb.LargeScaleRecordCreator;

public class SearchDataModelRecordEventHelper {

    /**
     * Returned by getGlobalSearchDataModelRecordEventHelper. Because it is created in the static
     * initializer, it is never null.
     */
    protected static final SearchDataModelRecordEventHelper current = new SearchDataModelRecordEventHelper();
    
    /**
     * Left null until fromBasicEvent first needs it, unless it is set through setEventCreator.
     */
    protected LargeScaleRecordCreator eventCreator = null;

    /**
     * Passed to the creator only when initEventCreator builds it, so it must be set before the
     * first conversion.
     */
    protected boolean isTemp = false;

    public LargeScaleRecordCreator getEventCreator() {
        return eventCreator;
    }

    public void setEventCreator(LargeScaleRecordCreator eventCreator) {
        this.eventCreator = eventCreator;
    }

    protected void initEventCreator() {
        SearchResultDataRefCreator tmpEventCreator = new SearchResultDataRefCreator();
        tmpEventCreator.setTemp(isTemp);
        eventCreator = (LargeScaleRecordCreator) tmpEventCreator;
    }
    
    /**
     * Copies only the record's log id and data reference plus time, start time and end time.
     * Events of any other type are returned unchanged.
     */
    public SearchDataModelEvent toBasicRecordEvent(SearchDataModelEvent event) {
        if (event instanceof SearchDataModelRecordEvent) {
            SearchDataModelRecordEvent recEvent = (SearchDataModelRecordEvent) event;
            SearchDataModelDataRefEvent result = new SearchDataModelDataRefEvent(recEvent.getRecResult());
            result.setTime(event.getTime());
            result.setStartTime(event.getStartTime());
            result.setEndTime(event.getEndTime());
            return result;
        } else {
            return event;
        }
    }

    public SearchDataModelEvent fromBasicEvent(SearchDataModelEvent event) {
        if (event instanceof SearchDataModelRecordEvent) {
            return event;
        }
        if (event instanceof SearchDataModelDataRefEvent) {
            SearchDataModelDataRefEvent dataRefEvent = (SearchDataModelDataRefEvent) event;
            if (eventCreator == null) {
                initEventCreator();
            }
            // Rebuilds the record from the log id, the data reference as text and the event time.
            SearchDataModelEvent record = (SearchDataModelEvent) eventCreator.createRecord(dataRefEvent.getLogId(), dataRefEvent.getDataRef().toString(), dataRefEvent.getTime());

            if (record instanceof SearchDataModelRecordEvent) {
                SearchDataModelRecordEvent recordEvent = (SearchDataModelRecordEvent) record;
                if (recordEvent.getRecResult() != null) {
                    // Clears the browsing manager reference on the rebuilt result.
                    recordEvent.getRecResult().setLbm(null);
                }
            }
            return record;
        }

        return event;
    }

    /**
     * Returns a fresh helper on each call, not the shared instance.
     */
    public static SearchDataModelRecordEventHelper getSearchDataModelRecordEventHelper() {
        return new SearchDataModelRecordEventHelper();
    }

    /**
     * If the event is neither a record event nor a data-ref event, fromBasicEvent returns it
     * unchanged and the cast throws ClassCastException. The temporary helper's creator is disposed
     * before the result is returned.
     */
    public static SearchDataModelRecordEvent getSearchDataModelRecordEvent(SearchDataModelEvent event) {
        if (event instanceof SearchDataModelRecordEvent) {
            return (SearchDataModelRecordEvent) event;
        } else {
            SearchDataModelRecordEventHelper helper = SearchDataModelRecordEventHelper.getSearchDataModelRecordEventHelper();
            helper.setTemp(true);

            SearchDataModelRecordEvent searchDataModelRecordEvent = (SearchDataModelRecordEvent) helper.fromBasicEvent(event);
            helper.dispose();
            return searchDataModelRecordEvent;
        }
    }

    public static SearchDataModelRecordEventHelper getGlobalSearchDataModelRecordEventHelper() {
        if (current != null) {
            return current;
        } else {
            return SearchDataModelRecordEventHelper.getSearchDataModelRecordEventHelper();
        }
    }

    public boolean isTemp() {
        return isTemp;
    }

    public void setTemp(boolean temp) {
        this.isTemp = temp;
    }

    /**
     * Disposes the creator but keeps the reference, so a later fromBasicEvent reuses the disposed
     * creator.
     */
    public void dispose() {
        if (eventCreator != null) {
            eventCreator.dispose();
        }
    }
}
