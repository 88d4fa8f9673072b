package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.CEPEventUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepNodeOverTimeChartUIDataUpdater;
import zalmerio.eye.search.ui.helper.SearchDataDiffHelper;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.graph.view.TimeFormatHelper;
import zalmerio.middleware.bl.search.executers.trix.chart.CepChartCreator;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;

/**
 * Builds the summary panel of a complex event node: its name, number of events, start, end and
 * duration, and the over time chart of its events (of the filtered events when a filter is set).
 */
public class SearchCepGetSummaryBEExecuter extends SearchCepNodeAbstractPanelBEExecuter {

    protected String cepId;

    public SearchCepGetSummaryBEExecuter(HttpServletRequest request, CommonSearchParams params) {
        super(request, params, CepNodeOverTimeChartUIDataUpdater.CEP_NODE_OVERTIME_CHART_MODEL, CepNodeOverTimeChartUIDataUpdater.CEP_NODE_OVERTIME_CHART_MODEL);
    }

    public void setCepId(String cepId) {
        this.cepId = cepId;
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // The chart model is filled in the background, so the state goes back with the panel.
        return executeSearchProcessWithState();
    }

    @Override
    protected DataView<Map<String, Object>> createView(UIDataModel uiDataModel) {
        CEPEventChartUIDataModel chartModel = (CEPEventChartUIDataModel) uiDataModel;
        UIDataModelManager dataModelManager = getDataModelManager();
        CEPEventUIDataModel cepEventUIDataModel = dataModelManager == null ? null : (CEPEventUIDataModel) dataModelManager.getUIDataModel(CEPEventUIDataModel.CEP_EVENT_MODEL);
        if (cepEventUIDataModel == null || cepEventUIDataModel.getCepNodesDataModel() == null) {
            return new DataView<>(Map.of("message", "no complex event is loaded"));
        }
        SearchDataModelComplexEvent complexEvent = cepEventUIDataModel.getCepNodesDataModel().getComplexEvent();
        if (complexEvent == null || (cepId != null && !cepId.equals(complexEvent.getNodeId()))) {
            return new DataView<>(Map.of("message", "complex event " + cepId + " is not loaded"));
        }
        // The counts follow what the chart shows: the filtered nodes when a filter is set.
        SearchResultComplexEventDataModel nodesModel = cepEventUIDataModel.getFilteredCepNodesDataModel() != null ? cepEventUIDataModel.getFilteredCepNodesDataModel() : cepEventUIDataModel.getCepNodesDataModel();

        Map<String, Object> ret = new HashMap<>();
        ret.put("nameOfCep", SearchDataDiffHelper.getNameFromComplexEvent(complexEvent));
        ret.put("eventsCount", nodesModel.eventsCount());
        long startTime = complexEvent.getStartTime();
        long endTime = complexEvent.getEndTime();
        ret.put("startTime", DateUtil.transformDateToString(new Date(startTime)));
        ret.put("endTime", DateUtil.transformDateToString(new Date(endTime)));
        ret.put("duration", TimeFormatHelper.formatDeltaTime(endTime - startTime));
        if (chartModel != null && chartModel.getChartDataModel() != null) {
            ret.put("chart", CepChartCreator.createCEPMainOvertimeChart(chartModel.getChartDataModel()));
        }
        return new DataView<>(ret);
    }
}
