/*
 * Carries the inputs for one complex-event merge as a mutable bean: the collaborators used during
 * the merge (repository wrapper, validation gatekeeper, metadata enrichment, key extractor), the
 * set of complex events to merge and the routine event the merge starts from. Fields start as
 * null, and each setter stores the given reference with no check or copy, so callers must populate
 * every field they need before handing the request on.
 */
package zalmerio.eye.search.computation.function.complexevent.requests;

import java.util.Set;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.eye.search.computation.function.complexevent.EventKeyExtractor;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.validator.ValidationGateKeeper;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class ComplexEventMergeRequest  {
    protected ComplexEventRepositoryWrapper repositoryWrapper;
    protected ValidationGateKeeper vcMain;
    protected MetaDataEnrichment enrichmentManager;
    protected EventKeyExtractor keyExtractor;
    /**
     * Stored and returned as the same Set instance, so changes made through the getter or by the
     * caller who passed it in are visible to both sides.
     */
    protected Set<SearchDataModelComplexEvent> complexEventsToMerge;
    /**
     * The routine event the merge is built around, kept separate from the complex events in the
     * set above.
     */
    protected SearchDataModelComplexRoutineEvent originalEvent;

    public ComplexEventRepositoryWrapper getRepositoryWrapper() {
        return repositoryWrapper;
    }

    public void setRepositoryWrapper(ComplexEventRepositoryWrapper repositoryWrapper) {
        this.repositoryWrapper = repositoryWrapper;
    }

    public ValidationGateKeeper getVcMain() {
        return vcMain;
    }

    public void setVcMain(ValidationGateKeeper vcMain) {
        this.vcMain = vcMain;
    }

    /**
     * Returns the live set rather than a copy; it is null until the setter has been called.
     */
    public Set<SearchDataModelComplexEvent> getComplexEventsToMerge() {
        return complexEventsToMerge;
    }

    /**
     * Takes the caller's set as is: a null argument or a later change by the caller passes
     * straight into this request.
     */
    public void setComplexEventsToMerge(Set<SearchDataModelComplexEvent> complexEventsToMerge) {
        this.complexEventsToMerge = complexEventsToMerge;
    }

    public EventKeyExtractor getKeyExtractor() {
        return keyExtractor;
    }

    public void setKeyExtractor(EventKeyExtractor keyExtractor) {
        this.keyExtractor = keyExtractor;
    }

    public SearchDataModelComplexRoutineEvent getOriginalEvent() {
        return originalEvent;
    }

    public void setOriginalEvent(SearchDataModelComplexRoutineEvent originalEvent) {
        this.originalEvent = originalEvent;
    }

    public MetaDataEnrichment getEnrichmentManager() {
        return enrichmentManager;
    }

    public void setEnrichmentManager(MetaDataEnrichment enrichmentManager) {
        this.enrichmentManager = enrichmentManager;
    }
}
