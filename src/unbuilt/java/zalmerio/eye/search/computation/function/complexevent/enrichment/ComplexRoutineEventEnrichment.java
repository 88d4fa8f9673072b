/*
 * Enrichment variant that also computes a value from a single complex routine event, mirroring the
 * complex-event hooks of its parent.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.util.Map;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public abstract class ComplexRoutineEventEnrichment extends ComplexEventEnrichment {

    public Object enrichRoutineEvent(SearchDataModelComplexRoutineEvent routineEvent){
        return "enrichRoutineEvent was not implemented for key" + getEnrichmentKey();
    }

    /**
     * Returns null for a null result; otherwise returns an immutable one-entry map under the
     * enrichment key.
     */
    public Map<String, Object> enrichRoutineEventMap(SearchDataModelComplexRoutineEvent routineEvent) {
        Object value = enrichRoutineEvent(routineEvent);
        if (value == null) {
            return null;
        }
        return Map.of(getEnrichmentKey(), value);
    }
}
