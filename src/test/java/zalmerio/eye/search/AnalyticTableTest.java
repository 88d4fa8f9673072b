package zalmerio.eye.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.security.LicenceIssuer;

/**
 * The search's analytics, with the licence installed before the start (the analytics component
 * is known from the start on): a monitor with a risk, on a schedule, is an analytic of the log it
 * matches once the log is collected by the program's own run (which indexes the log and computes its analytics);
 * the analytics panel lists it and get-analytic-table draws its chart.
 */
public class AnalyticTableTest {

	private static TwoLogsFixture logs;

	private static LicenceIssuer issuer;

	@BeforeClass
	public static void licensedServer() throws Exception {
		logs = TwoLogsFixture.create("AnalyticTableTest-root");
		issuer = LicenceIssuer.install();
		issuer.licenseRoot(logs.root);
		logs.startServer();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
		issuer.close();
	}

	@Test
	public void analyticTableDrawsTheChartOfAMonitorFoundInTheLog() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode monitor = (ObjectNode) mapper.readTree(logs.http("GET", "monitors/select?type=searchMonitor", null)).get("response");
		monitor.put("name", "errors").put("searchQuery", "ERROR").put("risk", 3);
		((ObjectNode) monitor.get("scheduler")).put("interval", "DAILY").put("repeatEveryVal", "5").put("isAllDays", true);
		assertTrue(logs.http("POST", "monitors", monitor.toString()).contains("\"success\":true"));
		// both logs through the add-data wizard
		String appLog = null;
		for (String[] log : new String[][] { { "applog", "app.log", TwoLogsFixture.APP_PATTERN }, { "weblog", "web.log", TwoLogsFixture.WEB_PATTERN } }) {
			String id = logs.addLogThroughWizard(log[0], new File(logs.root, "testlogs/" + log[1]), log[2]);
			appLog = log[0].equals("applog") ? id : appLog;
		}
		logs.http("GET", "collection-policies/run-collection?id=defaultLogCollectionPolicy", null);
		File statistics = new File(logs.root, "data/logs/" + appLog + "/analytics/statistics");
		File indexed = new File(logs.root, "data/logs/" + appLog + "/index/indexComplete");
		for (int i = 0; i < 120 && !(indexed.exists() && statistics.isDirectory() && statistics.list().length > 1); i++) {
			Thread.sleep(500);
		}
		// the page's updates, each acknowledging the answer before it (responseId): the analytics panel lists the monitor
		String update = "{\"actionsString\":\"actionXPLG_EQchangeFixedIntervalXPLG_AMPsearchTermXPLG_EQERRORXPLG_AMPfixedIntervalXPLG_EQallDataXPLG_AMPresponseIdXPLG_EQ-1\","
				+ "\"actionsCount\":\"1\",\"config\":{\"searchId\":\"an1\"}}";
		JsonNode analytics = null;
		for (int id = 0; id < 60 && (analytics == null || analytics.isMissingNode()); id++) {
			analytics = mapper.readTree(logs.http("POST", "search/update-search-model", update)).at("/response/analytics/analytics/0");
			update = "{\"actionsString\":\"actionXPLG_EQupdateViewXPLG_AMPresponseIdXPLG_EQ" + id + "\",\"actionsCount\":\"2\",\"config\":{\"searchId\":\"an1\"}}";
			Thread.sleep(300);
		}
		assertEquals(analytics.toString(), "errors", analytics.path("displayName").asText());
		// the table of an analytic names it by its key, its type and id
		String item = "{\"id\":\"" + analytics.get("id").asText() + "\",\"key\":\"" + analytics.get("type").asText() + ":" + analytics.get("id").asText()
				+ "\",\"config\":{\"searchId\":\"an1\"}}";
		assertEquals("bar", mapper.readTree(logs.http("POST", "search/get-analytic-table", item)).at("/response/chart/chartType").asText());
	}
}
