package zalmerio.eye.site.ui.charts.view.js;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

/** Charts: a data set with a color of its own keeps it; one without takes the palette's. */
public class HighChartsJsZalmeRioChartBuilderTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void setKeepsItsOwnColor() {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		HighChartsJsZalmeRioChartBuilder builder = new HighChartsJsZalmeRioChartBuilder();
		builder.chartDataItemsColorsArr = new String[] { "112233" };
		ZalmeRioChart chart = new ZalmeRioChart();
		chart.setChartType("line");
		ZalmeRioChartQuery query = new ZalmeRioChartQuery();
		query.setChartViewType("js");
		HashMap<String, ZalmeRioChartDataSet> sets = new HashMap<String, ZalmeRioChartDataSet>();
		HashMap<String, JSONObject> jsonSets = new HashMap<String, JSONObject>();

		ZalmeRioChartDataSet red = new ZalmeRioChartDataSet("errors");
		red.setId("errors");
		red.setColor("#ff0000");
		ZalmeRioChartDataSet plain = new ZalmeRioChartDataSet("warnings");
		plain.setId("warnings");

		assertEquals("#ff0000", builder.toDataSetJsonObj(sets, jsonSets, chart, red, query, 0, false, false).get("color"));
		assertEquals("#ff0000", red.getColor());
		assertEquals("#112233", builder.toDataSetJsonObj(sets, jsonSets, chart, plain, query, 1, false, false).get("color"));
	}
}
