package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.models.CEPNodeFlowUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepNodeDiagramUIDataUpdater;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.graph.view.cep.CepNodeCreator;
import zalmerio.middleware.bl.search.executers.trix.SearchTrixEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.chart.CepChartCreator;
import zalmerio.middleware.bl.search.executers.trix.flow.TrixFlowCreator;
import zalmerio.middleware.bl.search.executers.trix.flow.TypeWrappersAndModelForChart;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;

/**
 * Builds the flow panel of a complex event node: the flow graph of one view mode (the richest one
 * for AUTO), one tab per view mode that has a flow, and the histograms of the flow's values.
 */
public class SearchCepGetFlowBEExecuter extends SearchCepNodeAbstractPanelBEExecuter {

    protected String cepId;
    protected CEPFlowViewMode cepFlowViewMode;

    public SearchCepGetFlowBEExecuter(HttpServletRequest request, CommonSearchParams params) {
        super(request, params, CepNodeDiagramUIDataUpdater.CEP_NODE_FLOW_MODEL, CepNodeDiagramUIDataUpdater.CEP_NODE_FLOW_MODEL);
    }

    public void setCepId(String cepId) {
        this.cepId = cepId;
    }

    public void setCepFlowViewMode(CEPFlowViewMode cepFlowViewMode) {
        this.cepFlowViewMode = cepFlowViewMode;
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // The flow model is filled in the background, so the state goes back with the panel.
        return executeSearchProcessWithState();
    }

    @Override
    protected DataView<Map<String, Object>> createView(UIDataModel uiDataModel) {
        CEPNodeFlowUIDataModel model = (CEPNodeFlowUIDataModel) uiDataModel;
        if (model == null) {
            return null;
        }
        Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows = model.getFlows();
        if (flows == null || flows.isEmpty()) {
            return new DataView<>(Map.of("message", "no flow for this complex event"));
        }

        TypeWrappersAndModelForChart flow;
        if (cepFlowViewMode == null || cepFlowViewMode == CEPFlowViewMode.AUTO) {
            // AUTO shows the flow ranked highest: the most values, then the later mode in the
            // chart order.
            flow = Collections.max(flows.values());
        } else {
            flow = flows.get(cepFlowViewMode);
        }
        if (flow == null) {
            return new DataView<>(Map.of("message", "no flow for type " + cepFlowViewMode.getValue()));
        }
        CEPFlowViewMode actualMode = flow.getCepViewMode();

        TrixFlowCreator flowCreator = new TrixFlowCreator(flow.getWrappers(), actualMode);
        flowCreator.addExtraData(CepNodeCreator.ACTUAL_CEP_VIEW_MODE, actualMode.getValue());
        // The node click selects the node through the selectedNode endpoint of this search and cep.
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put(SearchTrixEventsBEExecuter.XPLG_SEARCH_ID, getConfig().getSearchId());
        urlParams.put(SearchTrixEventsBEExecuter.XPLG_CEP_ID, cepId);
        flowCreator.addExtraData(CepNodeCreator.URL_PARAMS, urlParams);
        flowCreator.addExtraData(CepNodeCreator.HTTP_METHOD_TYPE, "POST");

        Map<String, Object> ret = new HashMap<>();
        ret.put("cepFlowViewMode", actualMode.getValue());
        ret.put("flow", flowCreator.createCEPFlow());

        List<TabHeaderElement> topBar = new ArrayList<>();
        for (CEPFlowViewMode mode : flows.keySet()) {
            topBar.add(new TabHeaderElement(mode));
        }
        ret.put("topBar", topBar);

        Map<String, ChartPanel> histograms = new HashMap<>();
        if (flow.getDataModelForHistograms() != null && flow.getDataModelForHistograms().getNameToChartDataModel() != null) {
            for (Map.Entry<String, CEPEventChartUIDataModel> entry : flow.getDataModelForHistograms().getNameToChartDataModel().entrySet()) {
                // A name whose chart query failed has no chart model and gets no histogram.
                if (entry.getValue() == null || entry.getValue().getChartDataModel() == null) {
                    continue;
                }
                histograms.put(entry.getKey(), CepChartCreator.createCEPMergedBarChart(entry.getValue()));
            }
        }
        ret.put("histograms", histograms);
        return new DataView<>(ret);
    }
}
