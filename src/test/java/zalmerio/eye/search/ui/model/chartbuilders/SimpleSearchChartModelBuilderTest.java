package zalmerio.eye.search.ui.model.chartbuilders;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.TwoLogsFixture;

/**
 * Charts of a search: the chart of a simple search shows its total over time, and split by
 * log (the simpleSearchGroup options of the search views) one series per matching log.
 */
public class SimpleSearchChartModelBuilderTest {

	private static TwoLogsFixture logs;

	@BeforeClass
	public static void indexedLogsAndServer() throws Exception {
		logs = TwoLogsFixture.create("SimpleSearchChartModelBuilderTest-root").addCollectAndIndex();
		logs.startServer();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
	}

	private static Map<String, Double> chartSeries() throws Exception {
		JsonNode chart = new ObjectMapper().readTree(logs.http("GET", "search/v1.0/simple/c1/chart", null)).at("/response/data/result/view/data/chart/chartJson");
		Map<String, Double> series = new TreeMap<>();
		for (JsonNode serie : chart.get("series")) {
			double total = 0;
			for (JsonNode point : serie.get("data")) {
				total += point.get("y").asDouble();
			}
			series.put(serie.get("name").asText(), total);
		}
		return series;
	}

	@Test
	public void chartShowsTheTotalAndOneSeriesPerLog() throws Exception {
		logs.search("c1", "ERROR OR 404");
		assertEquals("{Total=20.0}", chartSeries().toString());
		logs.http("POST", "search/v1.0/simple/c1/chart-view-group-type?viewGroupType=split", "{}");
		assertEquals("{applog=10.0, weblog=10.0}", chartSeries().toString());
	}
}
