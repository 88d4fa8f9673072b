/*
 * Repository action that writes enrichment results into the extra metadata of complex events and
 * their routine events. The constructor splits the given enrichments: it keeps every enrichment
 * for whole complex events and the routine-capable subset for routine events. The builder collects
 * enrichments and hands its list to the constructor. apply walks the request's wrappers and
 * decides, per event, whether to recompute its enrichments, while enrichRoutine is a separate
 * entry point for single routine events.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryAction;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActionRequest;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class MetaDataEnrichment implements TransactionRepositoryAction {

    private List<ComplexRoutineEventEnrichment> routineEnrichments = new ArrayList<>();
    private List<ComplexEventEnrichment> complexEventEnrichmentEnrichments = new ArrayList<>();

    /**
     * The routine list is a new filtered list, but the full list is the caller's own list by
     * reference; a null argument leaves both lists empty.
     */
    public MetaDataEnrichment(List<ComplexEventEnrichment> complexEventEnrichmentList) {
        if (complexEventEnrichmentList != null) {
            routineEnrichments = complexEventEnrichmentList.stream().filter(en -> en instanceof ComplexRoutineEventEnrichment).map(ComplexRoutineEventEnrichment.class::cast).collect(Collectors.toList());
            complexEventEnrichmentEnrichments = complexEventEnrichmentList;
        }
    }


    /**
     * Each result map is merged into the routine's extra metadata, which must already exist; a
     * later enrichment overwrites an earlier one's entry with the same key.
     */
    public void enrichRoutine(SearchDataModelComplexRoutineEvent routineEvent) {
        for (ComplexRoutineEventEnrichment routineEventEnrichment : routineEnrichments) {
            Map<String, Object> stringObjectMap = routineEventEnrichment.enrichRoutineEventMap(routineEvent);
            if (stringObjectMap != null) {
                routineEvent.getMetaInfo().getExtraMeta().putAll(stringObjectMap);
            }
        }
    }

    public void enrichFullComplexEvent(SearchDataModelComplexEvent complexEvent) {
        for (ComplexEventEnrichment complexEventEnrichment : complexEventEnrichmentEnrichments) {
            Map<String, Object> stringObjectMap = complexEventEnrichment.enrichFromScratchMap(complexEvent);
            if (stringObjectMap != null) {
                // The complex info and its extra metadata must be non-null here, or putAll fails
                // with a NullPointerException.
                complexEvent.getComplexInfo().getExtraMeta().putAll(stringObjectMap);
            }
        }
    }

    /**
     * Every wrapped event must be a SearchDataModelComplexEvent, or the cast fails. Changed events
     * are always fully enriched, while unchanged ones are enriched only when their complex info
     * exists and its extra metadata is null or empty. For example, an unchanged event already
     * holding enrichment values is skipped, and so is one with no complex info.
     */
    @Override
    public void apply(TransactionRepositoryActionRequest request) {
        if (request.getWrappers() == null) {
            return;
        }
        for (SimpleTransactionWrapper wrapper : request.getWrappers()) {
            SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
            if (tranEvent.isChanged()) {
                enrichFullComplexEvent((SearchDataModelComplexEvent) tranEvent);
            } else {
                ComplexEventMetaInfo complexInfo = ((SearchDataModelComplexEvent) tranEvent).getComplexInfo();
                if (complexInfo != null) {
                    Map<String, Object> extraMeta = complexInfo.getExtraMeta();
                    if (MapUtils.isEmpty(extraMeta)) {
                        enrichFullComplexEvent((SearchDataModelComplexEvent) tranEvent);
                    }
                }
            }
        }
    }

    /**
     * Enrichments without display-name config contribute their key. The others contribute only
     * their aliases, flattened from all display names, so the display names themselves are not
     * added and an empty alias map adds nothing.
     */
    public Collection<String> getListOfAllDisplayNames() {
        Set<String> names = new HashSet<>();
        for (ComplexEventEnrichment complexEventEnrichmentEnrichment : complexEventEnrichmentEnrichments) {
            if (complexEventEnrichmentEnrichment.getConfig() == null || complexEventEnrichmentEnrichment.getConfig().getDisplayNameToAliases() == null) {
                names.add(complexEventEnrichmentEnrichment.getEnrichmentKey());
            } else {
                List<String> collect = complexEventEnrichmentEnrichment.getConfig().getDisplayNameToAliases().values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                names.addAll(collect);
            }
        }
        return names;
    }

    public static class MetaDataEnrichmentBuilder {
        private List<ComplexEventEnrichment> complexEventEnrichments = new ArrayList<>();

        public static MetaDataEnrichmentBuilder builder() {
            return new MetaDataEnrichmentBuilder();
        }

        private MetaDataEnrichmentBuilder() {
        }

        public MetaDataEnrichmentBuilder addEnrichmentClass(ComplexEventEnrichment complexEventEnrichment) {
            complexEventEnrichments.add(complexEventEnrichment);
            return this;
        }

        /**
         * The builder's list is passed by reference, so enrichments added after build also reach
         * the built object's full list, but not its routine list.
         */
        public MetaDataEnrichment build() {
            return new MetaDataEnrichment(complexEventEnrichments);
        }

    }
}
