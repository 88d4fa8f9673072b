/*
 * Turns a search table result into highlights chart data. Request creation extends the general
 * summary request with plot bands parsed from JSON, an optional label, a plot time unit and a data
 * format, all kept on the request. The response step reads those values back and feeds them with
 * the table result into a HighlightsSearchDataModel, whose data model becomes the response object.
 * getWidgetDataResponseType always returns the custom chart type.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsSearchDataModel;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBands;

/**
 * {@link DataSummaryGeneralWidgetDataHandler} implementation for managing request and producing highlights response data from a search query table result
 */
public class DataSummaryHighlightsWidgetDataHandler extends DataSummaryGeneralWidgetDataHandler
{
    public static final String PARAM_LABEL = "xplg_label";
    /**
     * Used both as the incoming parameter name and as the key under which the value is stored on
     * the request.
     */
    public static final String PLOT_TIME_UNIT = "highlightsBands.calculateUnit";
    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        return RESPONSE_TYPE_DATA_CUSTOM_CHART;
    }

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        // The values below are added even when the parent returned early because the search query
        // could not be set.
        WidgetDataHandlerRequest request = super.createWidgetDataHandlerRequest(widgetDataRequest);

        String plotBands = widgetDataRequest.getParam("highlightsBands");
        // The "plotBands" fallback is read only when "highlightsBands" is absent, not when it is
        // empty: highlightsBands="" skips the fallback and yields no bands.
        if(plotBands == null) {
            plotBands = widgetDataRequest.getParam("plotBands");
        }

        if(plotBands != null && plotBands.length() > 0) {
            PlotBands plotBandsObj = GadgetsHelper.createPlotBandsFromJson(plotBands);
            // If the JSON cannot be turned into bands, no "plotBands" ext data is stored and the
            // response later works with null bands.
            if(plotBandsObj != null)
            {
                request.addExtData("plotBands", plotBandsObj);
            }
        }

        String xplgLabel = widgetDataRequest.getParam(PARAM_LABEL);
        if(xplgLabel != null) {
            request.addParam(PARAM_LABEL, xplgLabel, true);
        }

        String xplgPlotTimeUnit = widgetDataRequest.getParam(PLOT_TIME_UNIT);
        if(xplgPlotTimeUnit != null) {
            request.addParam(PLOT_TIME_UNIT, xplgPlotTimeUnit, true);
        }

        // Stores the "dataFormat" ext data that createCustomWidgetDataResponseByType reads back.
        updateFormat(widgetDataRequest, request);

        return request;
    }

    @Override
    protected WidgetDataResponse createCustomWidgetDataResponseByType(int responseType,
                                                                      WidgetDataHandlerRequest widgetDataHandlerRequest,
                                                                      UIDataResult uiDataResult) {
        WidgetDataResponse widgetDataResponse = null;

        PlotBands plotBands = (PlotBands)widgetDataHandlerRequest.getExtData("plotBands");
        SearchDataFormat format = (SearchDataFormat)widgetDataHandlerRequest.getExtData("dataFormat");
        // Any result that is not a table result makes this method return null.
        if(uiDataResult instanceof UISearchTableDataResult) {

            UISearchTableDataResult uiSearchTableDataResult = (UISearchTableDataResult)uiDataResult;
            HighlightsSearchDataModel searchDataModel = new HighlightsSearchDataModel();
            searchDataModel.setSearchDataResult(uiSearchTableDataResult);
            searchDataModel.setUiPrefsJson(uiSearchTableDataResult.getUIPrefsJson());
            searchDataModel.setPlotBands(plotBands);
            searchDataModel.setDataFormat(format);

            String label = widgetDataHandlerRequest.getParam(PARAM_LABEL);
            String plotTimeUnit = widgetDataHandlerRequest.getParam(PLOT_TIME_UNIT);

            // The multiplier is set only when bands exist and the unit is non-empty and not
            // "none", compared without case; "None" or "NONE" also skip it.
            if (plotBands != null && plotTimeUnit != null
                    && plotTimeUnit.length() > 0
                    && !plotTimeUnit.equalsIgnoreCase("none")) {
                double multiplication = WidgetsDataHelper.getMultiplicationPlot(widgetDataHandlerRequest.getTimeFilter
                        (), plotTimeUnit);

                searchDataModel.setMultiplication(multiplication);
            }

            searchDataModel.setLabel(label);
            // init runs after all setters, so it sees the result, bands, format, multiplier and
            // label before getDataModel is read.
            searchDataModel.init();

            widgetDataResponse = new WidgetDataResponse();
            widgetDataResponse.setDataObject(searchDataModel.getDataModel());
        }

        return widgetDataResponse;
    }

    @Override
    protected void updateErrorResult(UISearchDataResult errorResult) {
        // Only error type 0 is rewritten, to a fixed "Syntax Error" title with a blank message and
        // an empty query; other error types keep their text.
        if(errorResult != null && errorResult.getErrorType() == 0) {
            errorResult.setErrorTitle("Syntax Error");
            errorResult.setErrorMessage(" ");
            errorResult.setErrorQuery("");
        }
    }
}
