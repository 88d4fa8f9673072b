/*
 * Bundles the inputs for a merge of complex events: the repository wrapper, the validation gate
 * keeper, the metadata enrichment, the key extractor, the complex events to merge and the original
 * event. Each field is set and read through plain accessors. Only the merge set has a starting
 * value, an empty HashSet, so every other field stays null until it is set.
 */
package zalmerio.eye.search.computation.function.complexevent.requests;

import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.eye.search.computation.function.complexevent.EventKeyExtractor;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.validator.ValidationGateKeeper;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class ComplexEventMergeRequest {
    protected ComplexEventRepositoryWrapper repositoryWrapper;
    protected ValidationGateKeeper vcMain;
    protected MetaDataEnrichment enrichmentManager;
    protected EventKeyExtractor keyExtractor;
    /**
     * This HashSet uses the events' own equals and hashCode, unlike the comparator-ordered set in
     * ComplexEventMergeResponse. The getter hands out this same set, so callers can add to it
     * directly.
     */
    protected Set<SearchDataModelComplexEvent> complexEventsToMerge = new HashSet<>();
    protected SearchDataModelEvent originalEvent;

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

    public Set<SearchDataModelComplexEvent> getComplexEventsToMerge() {
        return complexEventsToMerge;
    }

    /**
     * Replaces the whole set, so passing null makes later getComplexEventsToMerge calls return
     * null.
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

    public SearchDataModelEvent getOriginalEvent() {
        return originalEvent;
    }

    public void setOriginalEvent(SearchDataModelEvent originalEvent) {
        this.originalEvent = originalEvent;
    }

    public MetaDataEnrichment getEnrichmentManager() {
        return enrichmentManager;
    }

    public void setEnrichmentManager(MetaDataEnrichment enrichmentManager) {
        this.enrichmentManager = enrichmentManager;
    }

}
