/*
 * Builds the trix main chart from the chart model stored under TRIX_CHART_MODEL_KEY. createView
 * returns null when there is no model or no chart data. Otherwise it builds a ChartPanel through
 * TrixChartCreator, passes it to updateNeedToCreateChart and wraps it in a DataView. Every failure
 * in that path surfaces as a CEPException. getModelStatus reports RUNNING while the handler's
 * model data is running and DONE otherwise.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;
import zalmerio.eye.search.ui.cep.CEPEventModelChartUpdater;
import zalmerio.eye.search.ui.cep.CEPException;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.executers.trix.chart.TrixChartCreator;
import zalmerio.middleware.bl.search.executers.v1_0.SearchChartMetaBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;

public class SearchTrixChartModelBEExecuter extends SearchChartMetaBEExecuter {
    public SearchTrixChartModelBEExecuter(HttpServletRequest request) {
        // The single-argument constructor passes null meta params on to the two-argument form.
        this(request,null);
    }

    public SearchTrixChartModelBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params, "trix-chart", CEPEventModelChartUpdater.TRIX_CHART_MODEL_KEY);
    }

    @Override
    protected ZalmerioView createView(UIDataModel uiDataModel) {
        CEPEventChartUIDataModel cepEventChartUIDataModel = (CEPEventChartUIDataModel) uiDataModel;


        // No model, or a model without chart data, yields a null view rather than an error.
        if (cepEventChartUIDataModel == null || cepEventChartUIDataModel.getChartDataModel() == null){
            return null;
        }else{
            try {
                SearchResultDataModel chartDataModel = cepEventChartUIDataModel.getChartDataModel();

                ChartPanel chartPanelResult = TrixChartCreator.createTrixMainChart(chartDataModel);
                if (chartPanelResult == null){
                    // A null panel is thrown here and then caught below, so the caller gets a
                    // CEPException wrapping this one with the same message.
                    throw new CEPException("failed to create over time chart");
                }
                // The parent is told about the built panel before the view is returned.
                super.updateNeedToCreateChart(chartPanelResult);
                return new DataView<>(chartPanelResult);
            } catch (Exception e) {
                throw new CEPException("failed to create over time chart",e);
            }

        }
    }

    @Override
    public State getModelStatus() {
        // Only RUNNING or DONE can come back; the status depends solely on whether the handler's
        // model data is still running.
        boolean modelRunning = handler.isModelDataRunning();
        if (modelRunning){
            return State.RUNNING;
        }else{
            return State.DONE;
        }
    }
}
