package zalmerio.eye.enhancements.bridge;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.TwoLogsFixture;

/**
 * Computation models: the errorsTrend computation service of conf/ext/bridge keeps the error
 * counts searched in the two logs and answers them, with their meta data, to the computation data
 * model calls.
 */
public class ComputationModelTest {

	private static TwoLogsFixture logs;

	@BeforeClass
	public static void indexedLogsAndServer() throws Exception {
		logs = TwoLogsFixture.create("ComputationModelTest-root").addCollectAndIndex();
		logs.startServer();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
	}

	private static int errors(String term, String log) throws Exception {
		return new ObjectMapper().readTree(logs.search(log, term + " in log." + log)).at("/response/summary/numOfMatchingEvents").asInt();
	}

	@Test
	public void modelAnswersTheErrorCountsOfTheLogs() throws Exception {
		String model = "{\"applog\":" + errors("ERROR", "applog") + ",\"weblog\":" + errors("500", "weblog") + "}";
		ObjectMapper json = new ObjectMapper();
		JsonNode saved = json.readTree(logs.http("POST", "computation-data-models/update-model",
				"{\"modelKey\":\"errorsTrend\",\"model\":" + model + ",\"meta\":{\"columns\":[\"log\",\"errors\"]}}"));
		assertEquals(saved.toString(), true, saved.get("success").asBoolean());

		assertEquals("{\"applog\":10,\"weblog\":10}", json.readTree(logs.http("POST", "computation-data-models/get-model", "{\"modelKey\":\"errorsTrend\"}")).at("/response/data").toString());
		assertEquals("[\"log\",\"errors\"]", json.readTree(logs.http("POST", "computation-data-models/get-meta", "{\"modelKey\":\"errorsTrend\"}")).at("/response/data/columns").toString());
		assertEquals(false, json.readTree(logs.http("POST", "computation-data-models/get-model", "{\"modelKey\":\"noSuchModel\"}")).get("success").asBoolean());
	}
}
