/*
 * Shared static helpers for complex events. Three debug and sanity flags are read from
 * configuration once, when the class loads. Two comparators order routine events and complex
 * events by time, then by node id. A factory builds empty complex events stamped with the
 * repository wrapper's paradigm id. The rest are null-or-empty checks, node flattening and debug
 * logging gated by the flag.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventType;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class ComplexEventUtil {

    /**
     * Each flag defaults to false, and because it is a static final it keeps the value read at
     * class load, so later property changes are not seen.
     */
    public static final boolean PRINT_LOGS = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.search.complex.printDebugLogs",false);

    public static final boolean TROW_EXCEPTION_IN_PROCESS_EVENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.search.complex.throwExceptionInProcessEvent",false);

    public static final boolean THROW_SANITY_EXCEPTIONS = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.search.complex.throwSanityExceptions",false);


    /**
     * Sorts ascending by time, and ties fall back to node id order; for example, two events at
     * time 500 are ordered by comparing their node ids.
     */
    public static final Comparator<SearchDataModelComplexRoutineEvent> SEARCH_DATA_MODEL_COMPLEX_ROUTINE_EVENT_COMPARATOR = (SearchDataModelComplexRoutineEvent e1, SearchDataModelComplexRoutineEvent e2) -> {
        int compare = Long.compare(e1.getTime(), e2.getTime());
        if (compare == 0) {
            return e1.getNodeId().compareTo(e2.getNodeId());
        }
        return compare;
    };

    public static final Comparator<SearchDataModelComplexEvent> SEARCH_DATA_MODEL_COMPLEX_EVENT_COMPARATOR = (SearchDataModelComplexEvent e1, SearchDataModelComplexEvent e2) -> {
        int compare = Long.compare(e1.getStartTime(), e2.getStartTime());
        if (compare == 0) {
            // When either node id is null, the tie is settled by casting each event's first node
            // to a routine event and using the routine comparator, so those first nodes must be
            // routine events.
            if (e1.getNodeId() == null || e2.getNodeId() == null) {
                return SEARCH_DATA_MODEL_COMPLEX_ROUTINE_EVENT_COMPARATOR
                        .compare((SearchDataModelComplexRoutineEvent) e1.getFirstNode(), (SearchDataModelComplexRoutineEvent) e2.getFirstNode());
            }
            compare = Long.valueOf(e1.getNodeId()).compareTo(Long.valueOf(e2.getNodeId()));
        }
        return compare;
    };

    public static boolean isComplexEventEmpty(SearchDataModelComplexEvent event){
        return (event==null || (event.isEmpty()));
    }

    public static boolean isComplexHistoryEmpty(ComplexEventHistory complexEventHistory) {
        return (complexEventHistory==null || complexEventHistory.isEmpty());
    }

    /**
     * The composite key's toString() becomes the event key, and weak keys also mark the new event
     * as WEAK.
     */
    public static SearchDataModelComplexEvent createSearchDataModelTransactionEvent(ComplexEventKey key) {
        String compositeKey= key.toString();
        SearchDataModelComplexEvent searchDataModelTransactionEvent = createSearchDataModelTransactionEvent(compositeKey);
        if(key.isWeakKey()) {
            searchDataModelTransactionEvent.setComplexEventType(ComplexEventType.WEAK);
        }
        return searchDataModelTransactionEvent;
    }

    protected static SearchDataModelComplexEvent createSearchDataModelTransactionEvent(String key) {
        if(PRINT_LOGS) {
        }
        SearchDataModelComplexEvent bigTransactionEventByKey = new SearchDataModelComplexEvent();
        bigTransactionEventByKey.setKey(key);
        // PARADIGM_ID is a non-final static field, so its value at call time is what gets stamped.
        bigTransactionEventByKey.setParadigmId(ComplexEventRepositoryWrapper.PARADIGM_ID);
        return bigTransactionEventByKey;
    }

    /**
     * Flattens the nodes of every event into one list, in the set's iteration order; a node that
     * is not a routine event makes the cast throw ClassCastException.
     */
    public static List<SearchDataModelComplexRoutineEvent> extractAllSimpleEventsFromListOfComplex(Set<SearchDataModelComplexEvent> allEventsToMerge) {
        return allEventsToMerge.stream()
                .map(SearchDataModelTransactionEvent::getNodes)
                .flatMap(Collection::stream)
                .map(SearchDataModelComplexRoutineEvent.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Writes to standard output only, and only when PRINT_LOGS is on.
     */
    public static void trixDebugLog(String message) {
        if(ComplexEventUtil.PRINT_LOGS) {
            System.out.println(message);
        }
    }
}
