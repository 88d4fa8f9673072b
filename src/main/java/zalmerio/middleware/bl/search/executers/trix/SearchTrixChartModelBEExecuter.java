/*
 * Turns a CEP chart data model into a Highcharts JavaScript chart view. createView casts the
 * incoming UI data model and passes its result data model through three static builders in a fixed
 * chain: result data model, then over-time UI model, then stacked XY line chart model, then JS
 * chart view. The result is wrapped in a DataView. A null input yields a placeholder view, while a
 * null chart view raises CEPException. The builders share no state and create new objects on each
 * call.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.cep.CEPException;
import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;
import zalmerio.eye.search.ui.cep.CEPEventModelChartUpdater;
import zalmerio.eye.search.ui.model.SearchUIOverTimeDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.js.HighChartsJsZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.js.ZalmeRioChartJSView;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.SearchMetaBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

/**
 * BackEnd chart model view class for trix
 */
public class SearchTrixChartModelBEExecuter extends SearchMetaBEExecuter {

    public SearchTrixChartModelBEExecuter(HttpServletRequest request) {
        // Delegates with null meta params, so the base executer receives no GetMetaParams.
        this(request, null);
    }

    public SearchTrixChartModelBEExecuter(HttpServletRequest request, GetMetaParams searchDataMeta) {
        // Passes a fixed string and the chart model key of CEPEventModelChartUpdater to the base
        // executer, which uses them to locate the model handed to createView.
        super(request, searchDataMeta, "trix-chart", CEPEventModelChartUpdater.TRIX_CHART_MODEL_KEY);
    }

    @Override
    protected ZalmerioView createView(UIDataModel uiDataModel) {
        // A missing model is not an error here: the caller gets a DataView holding the literal
        // "EMPTY".
        if (uiDataModel == null) {
            return new DataView<>("EMPTY");
        }

        // Assumes the "trix-chart" meta request always yields the CEPEventChartUIDataModel of
        // CEPEventModelChartUpdater; any other model type fails this cast.
        CEPEventChartUIDataModel cepChartUIDataModel = (CEPEventChartUIDataModel) uiDataModel;
        ZalmeRioChartJSView overtimeResult = getChartUsingOvertimeResult(cepChartUIDataModel.getChartDataModel());

        // The helpers only produce null when the chart builder itself returns null, since casting
        // null to ZalmeRioChartJSView yields null.
        if (overtimeResult == null) {
            throw new CEPException("failed to create over time chart");
        }
        return new DataView<>(overtimeResult);
    }


    /**
     * Each step consumes the previous step's output, so the over-time model must be initialized
     * and updated before the XY chart model reads its current result.
     */
    private static ZalmeRioChartJSView getChartUsingOvertimeResult(SearchResultDataModel resultModel) {
        SearchUIOverTimeDataModel searchUIOverTimeDataModel = buildOverTimeDataModel(resultModel);
        SearchOverTimeXYChartModel overTimeChartModel = buildSearchOverTimeXYChartModel(searchUIOverTimeDataModel);

        ZalmeRioChart chart = overTimeChartModel.getChart();
        return buildZalmerioChartView(chart);
    }

    private static ZalmeRioChartJSView buildZalmerioChartView(ZalmeRioChart line) {

        HighChartsJsZalmeRioChartBuilder builder = new HighChartsJsZalmeRioChartBuilder();

        // The query wraps only the given chart in a new chart model; the "js" view type selects
        // the JavaScript form of the chart view.
        ZalmeRioChartQuery query = new ZalmeRioChartQuery();
        ZalmeRioChartModel chartModel = new ZalmeRioChartModel();
        chartModel.setChart(line);
        query.setChartModel(chartModel);
        query.setChartViewType("js");
        // The cast relies on the "js" chart view type making the builder return an
        // ZalmeRioChartJSView.
        return (ZalmeRioChartJSView) builder.createChartView(query, true);
    }

    /**
     * Configures a search line chart with stacked grouping, then calls init twice: the first time
     * after the type settings, and the second time after the over-time result and category columns
     * are in place.
     */
    private static SearchOverTimeXYChartModel buildSearchOverTimeXYChartModel(SearchUIOverTimeDataModel searchUIOverTimeDataModel) {
        SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();
        overTimeChartModel.setSearch(true);
        overTimeChartModel.setChartType("line");
        overTimeChartModel.setChartGroupType("stack");

        overTimeChartModel.init();
        overTimeChartModel.setCompleteAllEmptyData(true);
        overTimeChartModel.setIgnoreEmptyPoints(false);

        UISearchDataResult currentUISearchDataResult = searchUIOverTimeDataModel.getCurrentUISearchDataResult();
        // Assumes the current result is a UISearchOverTimeDataResult; any other result type throws
        // ClassCastException.
        overTimeChartModel.setOverTimeResult((UISearchOverTimeDataResult) currentUISearchDataResult);
        SearchDataModelMeta searchDataModelMeta = currentUISearchDataResult.getSearchDataModelMeta();

        SearchDataMetaColumnInfo[] columns = searchDataModelMeta.getColumns();

        // Every meta column becomes a category column, and duplicate names collapse in the set,
        // e.g. columns "host", "host", "level" give {"host", "level"}.
        Set<String> catColsSet = Arrays.stream(columns).map(SearchDataMetaColumnInfo::getColumnName).collect(Collectors.toSet());
        overTimeChartModel.setCategoryColumnsNames(catColsSet);


        overTimeChartModel.init();
        return overTimeChartModel;
    }


    /**
     * The data model is set before init, and update(null, false) then fills the current UI search
     * result that the chart builder reads.
     */
    private static SearchUIOverTimeDataModel buildOverTimeDataModel(SearchResultDataModel resultModel) {
        SearchUIOverTimeDataModel searchUIOverTimeDataModel = new SearchUIOverTimeDataModel();
        searchUIOverTimeDataModel.setDataModel(resultModel);
        searchUIOverTimeDataModel.init();
        searchUIOverTimeDataModel.update(null, false);
        return searchUIOverTimeDataModel;
    }

}
