/*
 * Keeps an over-time chart of the drilldown node up to date. doFinal reuses the chart model
 * already held by the manager under this updater's key, or makes a new one, and recomputes its
 * data from the complex event and the search result given at construction. It uses computation
 * queries read from configuration. The model is stored back and the parent's doFinal runs, even
 * when the computation fails.
 */
package zalmerio.eye.search.ui.cep.drilldown.updaters;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;
import zalmerio.eye.search.ui.cep.CEPUIHelper;
import zalmerio.eye.search.ui.cep.drilldown.CEPNodeUIDataUpdater;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public class CepNodeOverTimeChartUIDataUpdater extends CEPNodeUIDataUpdater {

    public static final String CEP_NODE_OVERTIME_CHART_MODEL = SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cepNodeOvertimeChartModel");

    protected SearchDataResult searchDataResult;

    public CepNodeOverTimeChartUIDataUpdater(SearchDataResult searchDataResult) {
        this.searchDataResult = searchDataResult;
    }


    @Override
    public void doFinal(UIDataModelManager dataModelManager, SearchResultComplexEventDataModel model) {


        // Reusing the stored model means a failed computation leaves the previous chart data and
        // timestamp in place rather than blanking the chart.
        CEPEventChartUIDataModel cepNodeOvertimeChartUIDataModel = (CEPEventChartUIDataModel) dataModelManager.getUIDataModel(CEP_NODE_OVERTIME_CHART_MODEL);

        if (cepNodeOvertimeChartUIDataModel == null) {
            cepNodeOvertimeChartUIDataModel = new CEPEventChartUIDataModel();
        }

        // When the property is absent, the default query string is used. The separator argument is
        // the pipe character escaped as it would be in a regular expression.
        String[] computationQueries = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("searchUpdaters.CEPUpdaters.drilldown.graph.query", "count | interval auto", "\\|");

        try {
            SearchResultDataModel searchResultDataModel = CEPUIHelper.computeOverTimeUsingFunction(model, searchDataResult, computationQueries);

            cepNodeOvertimeChartUIDataModel.setChartDataModel(searchResultDataModel);
            // The timestamp changes only after the new chart data has been set, so it marks the
            // last successful computation.
            cepNodeOvertimeChartUIDataModel.setLastUpdated(System.currentTimeMillis());
        } catch (Exception e) {
            // Any exception is logged and swallowed, and control falls through so that the model
            // is still published.
            log.error("Could not execute query on overtime node model", e);
        }

        dataModelManager.setModel(CEP_NODE_OVERTIME_CHART_MODEL, cepNodeOvertimeChartUIDataModel);
        super.doFinal(dataModelManager, model);
    }

    @Override
    public String getKey() {
        return CEP_NODE_OVERTIME_CHART_MODEL;
    }
}
