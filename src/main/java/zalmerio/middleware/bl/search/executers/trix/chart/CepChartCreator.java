/*
 * Static factories for the CEP charts, each building a BuildChartRequest and returning the
 * ChartPanel from TrixChartHelper.getChartPanel. The main overtime chart is a bar chart without a
 * legend. The merged chart is a bar chart unless a boolean configuration property routes it to the
 * line variant in createCEPMergedBarChart0, which also passes chart info and a script method name.
 * The heatmap gets its uiPrefs from a template whose color placeholders are filled from three
 * palettes using one color index.
 */
package zalmerio.middleware.bl.search.executers.trix.chart;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;
import zalmerio.middleware.bl.graph.GraphViewUtil;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;

public class CepChartCreator {

    public static ChartPanel createCEPMainOvertimeChart(SearchResultDataModel dataModel) {
        BuildChartRequest buildChartRequest = BuildChartRequestBuilder.aBuildChartRequest()
                .withResultModel(dataModel)
                .withChartType("bar")
                .withLegendEnabled(false)
                .build();

        return TrixChartHelper.getChartPanel(buildChartRequest);
    }

    public static ChartPanel createCEPMergedBarChart(CEPEventChartUIDataModel cepEventChartUIDataModel) {
        // The property defaults to false, so without configuration the merged chart is drawn as
        // bars.
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.drilldown.histogram.scatter", false)) {
            return createCEPMergedBarChart0(cepEventChartUIDataModel);
        }

        // Bars are colored by series index, the time range and step come from the search result's
        // request, and zoom min slots is -1.
        BuildChartRequest request = BuildChartRequestBuilder.aBuildChartRequest()
                .withResultModel(cepEventChartUIDataModel.getChartDataModel())
                .withChartType("bar")
                .withAdjustSeriesColoringToIndecies(true)
                .withSearchDataResult(cepEventChartUIDataModel.getSearchDataResult())
                .withChartZoomMinSlots(-1)
                .build();

        return TrixChartHelper.getChartPanel(request);
    }


    public static ChartPanel createCEPMergedBarChart0(CEPEventChartUIDataModel cepEventChartUIDataModel) {
        // Fixed to false, so this path always asks for a "line" chart.
        boolean isBar = false;
        // Drill-down holds only when info exists and reports drill-down; it selects which script
        // method name is sent.
        boolean isDrillDown = cepEventChartUIDataModel.getInfo() != null && cepEventChartUIDataModel.getInfo().isDrilldown();

        BuildChartRequest request = BuildChartRequestBuilder.aBuildChartRequest()
                .withResultModel(cepEventChartUIDataModel.getChartDataModel())
                .withChartType(isBar ? "bar" : "line")
                .withSearchDataResult(cepEventChartUIDataModel.getSearchDataResult())
                .withChartInfo(cepEventChartUIDataModel.getInfo())
                .withChartZoomMinSlots(-1)
                .withScriptMethod(isDrillDown ? "cepDrillDownHistogramMergedData" : "cepHistogramMergedData")
                .withCompleteAllData(true)
                .withIgnoreEmptySlots(false)
                .build();

        return TrixChartHelper.getChartPanel(request);
    }

    /**
     * The colorIndex picks the heatmap's palette entries; -1 selects the "others" colors.
     */
    public static ChartPanel createCEPHistogramAsHeatmapChart(SearchResultDataModel dataModel, int colorIndex) throws Exception {
        JSONObject uiPrefs = getUiPrefsForHeatmap(colorIndex);

        BuildChartRequest request = BuildChartRequestBuilder.aBuildChartRequest()
                .withResultModel(dataModel)
                .withChartType("heatmap")
                .withUiPrefs(uiPrefs)
                .withChartZoomMinSlots(-1)
                .build();

        return TrixChartHelper.getChartPanel(request);
    }

    private static String getColorByIndex(int index, String[] colors, String otherColor) {
        // Wraps the index over the palette. With 8 colors, index 10 gives colors[2]. A negative
        // index other than -1 leaves a negative remainder and throws
        // ArrayIndexOutOfBoundsException, and an empty palette throws ArithmeticException.
        return index == -1 ? otherColor : colors[index % colors.length];
    }

    private static JSONObject getUiPrefsForHeatmap(int colorIndex) throws ParseException {
        // The same index goes into each of the three palettes, one for each of the lower, middle
        // and upper colors.
        String lowerColor = getColorByIndex(colorIndex, GraphViewUtil.ICON_COLOR_50_TOKENS, GraphViewUtil.OTHERS_ICON_COLOR_50_TOKEN);
        String middleColor = getColorByIndex(colorIndex, GraphViewUtil.ICON_COLOR_66_TOKENS, GraphViewUtil.OTHERS_ICON_COLOR_66_TOKEN);
        String upperColor = getColorByIndex(colorIndex, GraphViewUtil.ICON_COLOR_TOKENS, GraphViewUtil.OTHERS_ICON_COLOR_TOKEN);

        // fill the color placeholders of the heatmap template
        String uiPrefsStr = GraphViewUtil.HEAT_MAP_UI_PREFS
                .replace("[XPLG_DIAGRAM_COLOR_LOWER]", lowerColor)
                .replace("[XPLG_DIAGRAM_COLOR_MIDDLE]", middleColor)
                .replace("[XPLG_DIAGRAM_COLOR_UPPER]", upperColor);

        // If the filled template is not valid JSON, the ParseException reaches the heatmap caller.
        return (JSONObject) new JSONParser().parse(uiPrefsStr);
    }
}
