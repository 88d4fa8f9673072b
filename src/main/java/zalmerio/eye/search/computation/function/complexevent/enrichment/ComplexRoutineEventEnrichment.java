package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.io.Serializable;
import java.util.Map;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

/**
 * Represents an enrichment evaluated not per complex event, but rather per
 * routine
 *
 */
public abstract class ComplexRoutineEventEnrichment extends ComplexEventEnrichment {

	/**
	 * Adds the given enrichment result to the given routine event with no
	 * additional actions
	 * 
	 * @param routineEvent
	 * @param result
	 */
	protected void addToEnrichmentFromRoutine(SearchDataModelComplexRoutineEvent routineEvent, Serializable result) {

		// TODO: map init - I'd prefer the creation of this map to be lazy, as in many cases
		// it won't be used at all, to save heap and performance - also use in complex level enrichment
		routineEvent.getMetaInfo().putExtraData(getLowerCaseEnrichmentKey(), result);

	}
	
	/**
	 * Reads the raw stored result. The key must already be lower-case to match entries written by
	 * addToEnrichmentFromRoutine.
	 */
	protected static Serializable getFromRoutineEnrichmentMap(SearchDataModelComplexRoutineEvent routineEvent, String key) {
		return routineEvent.getMetaInfo().getExtraMetaByKey(key);
	}
	
	/**
	 * Keys in the map are stored as given and are not lower-cased here.
	 */
	protected static void putAllToRoutineEnrichmentMap(SearchDataModelComplexRoutineEvent routineEvent, Map<String, Serializable> extraMetaAddition) {
		routineEvent.getMetaInfo().putAllExtraMeta(extraMetaAddition);
	}
	
	
	/**
	 * Computes all enrichments for the given routine event
	 * 
	 * @param routineEvent
	 * @param addToEvent
	 * @return
	 */
	protected abstract Map<String, Serializable> enrichRoutineEventMap(SearchDataModelComplexRoutineEvent routineEvent,
			boolean addToEvent);

	/**
	 * Just calls {@link #enrichRoutineEventMap(SearchDataModelComplexRoutineEvent, boolean)}
	 * with addToEvent is promised to false
	 * 
	 * @param routineEvent
	 * @return the result of {@link #enrichRoutineEventMap(SearchDataModelComplexRoutineEvent, boolean)}
	 */
	public final Map<String, Serializable> enrichRoutineEventMap(SearchDataModelComplexRoutineEvent routineEvent) {
		// Passing false asks the implementation only to compute the map, without writing it into
		// the routine event.
		return enrichRoutineEventMap(routineEvent, false);
	}
	
	/**
	 * Just calls {@link #enrichRoutineEventMap(SearchDataModelComplexRoutineEvent, boolean)}
	 * with addToEvent is promised to true.
	 * @param routineEvent
	 */
	public final void enrichAndUpdateRoutine(SearchDataModelComplexRoutineEvent routineEvent) {
		// The result map is discarded, so any effect comes from the implementation writing into
		// the routine when addToEvent is true.
		enrichRoutineEventMap(routineEvent, true);
	}

	/**
	 * Determines whether or not the routine event should be enriched with the current 
	 * computed enrichment.
	 * We return false by default as in most cases the enrichment is not required to be INGRAINED within the event, and thus we
	 * save processing overhead by avoiding this.
	 * @return
	 */
	public boolean canEnrichAndUpdateRoutineEvent() {
		// Subclasses that need their result stored in the routine event override this and return
		// true.
		return false;
	}
}
