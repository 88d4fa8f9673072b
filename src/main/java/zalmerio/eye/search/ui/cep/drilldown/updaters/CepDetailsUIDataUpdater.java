/*
 * Builds the details model for one complex event and publishes it to the UI model manager under a
 * fixed drilldown key. doFinal passes the event and the view modes given at construction to the
 * static builder, stores the result, and then hands control to the parent updater. The builder can
 * also be called without an updater instance, given any complex event and list of modes.
 */
package zalmerio.eye.search.ui.cep.drilldown.updaters;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.ui.cep.CEPDetailedUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.CEPNodeUIDataUpdater;
import zalmerio.eye.search.ui.helper.SearchDataDiffHelper;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;
import zalmerio.middleware.bl.search.executers.trix.TrixUtil;

public class CepDetailsUIDataUpdater extends CEPNodeUIDataUpdater {

    public static final String CEP_NODE_DETAILS_MODEL = SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cepNodeDetailsModel");

    /**
     * Each mode supplies the meta query used to pull data from the event and the type string that
     * keys the result.
     */
    protected List<CEPFlowViewMode> nodeViewModeWrappers;

    public CepDetailsUIDataUpdater(List<CEPFlowViewMode> nodeViewModeWrappers) {
        this.nodeViewModeWrappers = nodeViewModeWrappers;
    }


    @Override
    public void doFinal(UIDataModelManager dataModelManager, SearchResultComplexEventDataModel model) {

        CEPDetailedUIDataModel ret = buildDetailsUiModel(model.getComplexEvent(), nodeViewModeWrappers);

        // The model is stored before the parent's doFinal runs.
        dataModelManager.setModel(CEP_NODE_DETAILS_MODEL, ret);
        super.doFinal(dataModelManager, model);
    }

    @Override
    public String getKey() {
        return CEP_NODE_DETAILS_MODEL;
    }

    /**
     * The result maps each mode's type to the enrichment wrappers for that mode's data, and it
     * also carries the event's display name and node id. An empty mode list yields an empty map,
     * but the name and node id are still set.
     */
    public static CEPDetailedUIDataModel buildDetailsUiModel(SearchDataModelComplexEvent complexEvent, List<CEPFlowViewMode> nodeViewModeWrappers) {
        CEPDetailedUIDataModel ret = new CEPDetailedUIDataModel();

        Map<String, Collection<EnrichmentAbstractValueWrapper<String>>> typeToWrappers = new HashMap<>();
        for (CEPFlowViewMode nodeViewModeWrapper : nodeViewModeWrappers) {
            Object data = complexEvent.getDataByMeta(nodeViewModeWrapper.getMetaQuery());
            Collection<EnrichmentAbstractValueWrapper<String>> wrappers = TrixUtil.getDataAsEnrichmentWrappersCollection(data);

            // A mode whose data cannot be turned into wrappers is left out, so the map can hold
            // fewer entries than there are modes.
            if (wrappers == null) {
                continue;
            }

            // If two modes share a type, the later mode in the list overwrites the earlier one's
            // wrappers.
            typeToWrappers.put(nodeViewModeWrapper.getType(), wrappers);
        }

        ret.setTypeToWrappers(typeToWrappers);

        String nameFromComplexEvent = SearchDataDiffHelper.getNameFromComplexEvent(complexEvent);

        ret.setNameForComplexEvent(nameFromComplexEvent);
        ret.setCepNodeId(complexEvent.getNodeId());

        return ret;
    }
}
