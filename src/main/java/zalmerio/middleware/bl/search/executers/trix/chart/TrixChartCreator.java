/*
 * Builds the main trix chart as a line chart with a legend. Its uiPrefs colors array lists
 * GraphViewUtil.CHART_COLOR_TOKENS in order, and TrixChartHelper.getChartPanel turns the request
 * into a ChartPanel.
 */
package zalmerio.middleware.bl.search.executers.trix.chart;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.middleware.bl.graph.GraphViewUtil;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;

public class TrixChartCreator {

    public static ChartPanel createTrixMainChart(SearchResultDataModel dataModel) throws Exception {
        JSONArray colors = new JSONArray();
        // The tokens are copied one by one so that the chart preferences carry a JSON array in the
        // palette's order.
        for (String chartColorToken : GraphViewUtil.CHART_COLOR_TOKENS) {
            colors.add(chartColorToken);
        }
        JSONObject uiPrefs = new JSONObject();
        uiPrefs.put("colors", colors);

        BuildChartRequest buildChartRequest = BuildChartRequestBuilder.aBuildChartRequest()
                .withResultModel(dataModel)
                .withChartType("line")
                .withUiPrefs(uiPrefs)
                .withLegendEnabled(true)
                .build();

        return TrixChartHelper.getChartPanel(buildChartRequest);
    }
}
