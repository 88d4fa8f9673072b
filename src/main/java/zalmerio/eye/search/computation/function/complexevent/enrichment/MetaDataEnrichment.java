/*
 * Runs a configured list of enrichments to compute meta information for transaction events and for
 * the routine events grouped under them. The constructor keeps the full list for complex-level
 * work and builds a filtered list of the routine-capable members for enrichRoutine. Each
 * enrichment either writes into the event itself or returns a map that is merged into the event's
 * extra meta. apply walks the wrappers of a repository request and calls enrichFullComplexEvent,
 * which ends by post-processing the wrapper values left in the complex event's extra meta.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryAction;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActionRequest;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

/**
 * When we group transactions into tran events, the meta information is computed using this object.
 * The enrichment goes over the transactions and creates meta data for the complex event.
 */
public class MetaDataEnrichment implements TransactionRepositoryAction {
    private List<ComplexRoutineEventEnrichment> routineEnrichments = new ArrayList<>();
    private List<ComplexEventEnrichment> complexEventEnrichmentEnrichments = new ArrayList<>();

    public MetaDataEnrichment(List<ComplexEventEnrichment> complexEventEnrichmentList) {
        if (complexEventEnrichmentList != null) {
            this.routineEnrichments = complexEventEnrichmentList.stream()
                    .filter(en -> en instanceof ComplexRoutineEventEnrichment)
                    .map(ComplexRoutineEventEnrichment.class::cast)
                    .collect(Collectors.toList());
            // The caller's list reference is stored itself, while the routine list above is a new
            // list. Entries added to the caller's list later, for example through the builder
            // after build, are seen by enrichFullComplexEvent and getListOfAllDisplayNames but not
            // by enrichRoutine.
            this.complexEventEnrichmentEnrichments = complexEventEnrichmentList;
        }
    }

    public void enrichRoutine(SearchDataModelComplexRoutineEvent routineEvent) {
        for (ComplexRoutineEventEnrichment routineEventEnrichment : routineEnrichments) {
            // An enrichment that can update in place writes into the routine event itself; the
            // others return a map that is merged into the routine meta info, and a null map adds
            // nothing.
            if (routineEventEnrichment.canEnrichAndUpdateRoutineEvent()) {
                routineEventEnrichment.enrichAndUpdateRoutine(routineEvent);
            } else {
                Map<String, Serializable> routineEnrichmentMap = routineEventEnrichment.enrichRoutineEventMap(routineEvent);
                if (routineEnrichmentMap != null) {
                    routineEvent.getMetaInfo().putAllExtraMeta(routineEnrichmentMap);
                }
            }
        }

    }

    public void enrichFullComplexEvent(SearchDataModelComplexEvent complexEvent) {

        for (ComplexEventEnrichment complexEventEnrichment : complexEventEnrichmentEnrichments) {
            // Returned entries go into extraMeta through Map.putAll, so a later enrichment in list
            // order replaces an earlier one's value for the same key.
            if (complexEventEnrichment.canEnrichAndUpdateComplexEvent()) {
                complexEventEnrichment.enrichAndUpdateFromScratchMap(complexEvent);
            } else {
                Map<String, Serializable> complexEventEnrichmentMap =
                        complexEventEnrichment.enrichFromScratchMap(complexEvent);
                if (complexEventEnrichmentMap != null) {
                    complexEvent.getComplexInfo().getExtraMeta().putAll(complexEventEnrichmentMap);
                }
            }
        }

        // Do post process
        postProcessEnrichments(complexEvent);
    }

    /**
     * Handles the two value shapes enrichments store: a single wrapper, or a collection of
     * wrappers. Only one level of collection is looked into, and values of any other type are left
     * untouched. A missing event, complex info or extra meta map makes this a no-op.
     */
    private void postProcessEnrichments(SearchDataModelComplexEvent complexEvent) {
        if (complexEvent == null || complexEvent.getComplexInfo() == null || complexEvent.getComplexInfo().getExtraMeta() == null) {
            return;
        }
        Map<String, Serializable> extraMeta = complexEvent.getComplexInfo().getExtraMeta();
        for (Serializable value : extraMeta.values()) {
            if (value instanceof Collection<?>) {
                Collection<?> collection = (Collection<?>) value;
                for (Object curr : collection) {
                    if (curr instanceof EnrichmentAbstractValueWrapper<?>) {
                        EnrichmentAbstractValueWrapper<?> wrapper = (EnrichmentAbstractValueWrapper<?>) curr;
                        wrapper.postProcess();
                    }
                }
            } else if (value instanceof EnrichmentAbstractValueWrapper<?>) {
                EnrichmentAbstractValueWrapper<?> wrapper = (EnrichmentAbstractValueWrapper<?>) value;
                wrapper.postProcess();
            }
        }
    }

    @Override
    public void apply(TransactionRepositoryActionRequest request) {
        if (request.getWrappers() == null) {
            // Empty case
            return;
        }
        // A boolean that represent if we want to treat unload request as valid or not
        boolean ignoreUnloadEventsWrappers = request.isIgnoreUnloadEventsWrappers();
        for (SimpleTransactionWrapper wrapper : request.getWrappers()) {
            // Enrich the complex event
            SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
            // Example: a changed event with ignoreUnloadEventsWrappers true and nodes not loaded
            // skips this branch. It is then enriched below only if its complex info exists and its
            // extra meta is null or empty, so an unloaded event that was already enriched keeps
            // its old meta.
            if (tranEvent.isChanged() && (!ignoreUnloadEventsWrappers || tranEvent.isNodesLoaded())) {

                enrichFullComplexEvent((SearchDataModelComplexEvent) tranEvent);

            } else {
                ComplexEventMetaInfo complexInfo = ((SearchDataModelComplexEvent) tranEvent).getComplexInfo();
                if (complexInfo != null) {
                    Map<String, Serializable> extraMeta = complexInfo.getExtraMeta();
                    if (MapUtils.isEmpty(extraMeta)) {
                        enrichFullComplexEvent((SearchDataModelComplexEvent) tranEvent);
                    }
                }
            }
        }
    }



    /**
     * Collects every name a result can be displayed under. These are three fixed names plus, for
     * each enrichment, either its key when it has no config or alias map, or every alias in the
     * map's values; the map keys are not added. Example: aliases {Host: [host, hostname]} add host
     * and hostname, and the set drops duplicates.
     */
    public Collection<String> getListOfAllDisplayNames() {
        Set<String> names = new HashSet<>();
        names.add("name");
        names.add("groups");
        names.add("type");
        for (ComplexEventEnrichment complexEventEnrichmentEnrichment : complexEventEnrichmentEnrichments) {
            if (complexEventEnrichmentEnrichment.getConfig() == null || complexEventEnrichmentEnrichment.getConfig().getDisplayNameToAliases() == null) {
                names.add(complexEventEnrichmentEnrichment.getEnrichmentKey());
            } else {
                List<String> collect = complexEventEnrichmentEnrichment.getConfig().getDisplayNameToAliases()
                        .values().stream().flatMap(c -> c.stream()).collect(Collectors.toList());
                names.addAll(collect);
            }
        }
        return names;
    }

    public static MetaDataEnrichmentBuilder builder() {
        return new MetaDataEnrichmentBuilder();
    }

    public static class MetaDataEnrichmentBuilder {
        private List<ComplexEventEnrichment> complexEventEnrichments = new ArrayList<>();

        private MetaDataEnrichmentBuilder() {
        }

        /**
         * No null check is done here. The method returns the same builder for chaining, and build
         * passes this builder's own list to the constructor.
         */
        public MetaDataEnrichmentBuilder addEnrichment(ComplexEventEnrichment complexEventEnrichment) {
            complexEventEnrichments.add(complexEventEnrichment);
            return this;
        }

        public MetaDataEnrichment build() {
            return new MetaDataEnrichment(complexEventEnrichments);
        }
    }

}
