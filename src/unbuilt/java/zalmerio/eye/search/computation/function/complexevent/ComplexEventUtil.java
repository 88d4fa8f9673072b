/*
 * Holds shared settings and helpers for complex events. Three flags are read from configuration
 * once, when the class loads. Two comparators order routine events by time and complex events by
 * start time, and both break ties by node id. The factories build empty complex events keyed by a
 * ComplexEventKey's string form, with the WEAK type for weak keys.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.Comparator;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventType;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class ComplexEventUtil {

	/**
	 * Gates trixDebugLog, which prints to standard output rather than to a logger.
	 */
	public static final boolean PRINT_LOGS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.printDebugLogs", false);
	public static final boolean TROW_EXCEPTION_IN_PROCESS_EVENT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.throwExceptionInProcessEvent", false);
	public static final boolean THROW_SANITY_EXCEPTIONS = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.throwSanityExceptions", false);

	/**
	 * Ties in time are broken by comparing node id strings, which is lexicographic, so "10" sorts
	 * before "9".
	 */
	public static final Comparator<SearchDataModelComplexRoutineEvent> SEARCH_DATA_MODEL_COMPLEX_ROUTINE_EVENT_COMPARATOR = (e1, e2) -> {
		int compare = Long.compare(e1.getTime(), e2.getTime());
		if (compare == 0) {
			return e1.getNodeId().compareTo(e2.getNodeId());
		}
		return compare;
	};

	/**
	 * On equal start times, a null node id on either side sends the comparison to both first nodes
	 * through the routine comparator. Otherwise node ids are parsed as Long, so "9" sorts before
	 * "10", and a non-numeric id throws NumberFormatException.
	 */
	public static final Comparator<SearchDataModelComplexEvent> SEARCH_DATA_MODEL_COMPLEX_EVENT_COMPARATOR = (e1, e2) -> {
		int compare = Long.compare(e1.getStartTime(), e2.getStartTime());
		if (compare == 0) {
			if (e1.getNodeId() == null || e2.getNodeId() == null) {
				return SEARCH_DATA_MODEL_COMPLEX_ROUTINE_EVENT_COMPARATOR.compare((SearchDataModelComplexRoutineEvent) e1.getFirstNode(), (SearchDataModelComplexRoutineEvent) e2.getFirstNode());
			}
			compare = Long.valueOf(e1.getNodeId()).compareTo(Long.valueOf(e2.getNodeId()));
		}
		return compare;
	};

	public static boolean isComplexEventEmpty(SearchDataModelComplexEvent event) {
		return event == null || event.isEmpty();
	}

	/**
	 * The event key is the key's toString form.
	 */
	public static SearchDataModelComplexEvent createSearchDataModelTransactionEvent(ComplexEventKey key) {
		String compositeKey = key.toString();
		SearchDataModelComplexEvent searchDataModelTransactionEvent = createSearchDataModelTransactionEvent(compositeKey);
		if (key.isWeakKey()) {
			searchDataModelTransactionEvent.setComplexEventType(ComplexEventType.WEAK);
		}
		return searchDataModelTransactionEvent;
	}

	protected static SearchDataModelComplexEvent createSearchDataModelTransactionEvent(String key) {
		SearchDataModelComplexEvent bigTransactionEventByKey = new SearchDataModelComplexEvent();
		bigTransactionEventByKey.setKey(key);
		bigTransactionEventByKey.setParadigmId(ComplexEventRepositoryWrapper.PARADIGM_ID);
		return bigTransactionEventByKey;
	}

	public static void trixDebugLog(String message) {
		if (PRINT_LOGS) {
			System.out.println(message);
		}
	}

}
