package zalmerio.eye.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.Record;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.scheduler.ListenerJob;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.accounts.RestApiAccountsHandler;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * Search over two indexed logs: a text search, a field query, the parser's messages for a bad
 * column and a bad log, with their chart, through the search page's REST call; the events are read
 * behind the licence check of the log reader (LinearBrowsingManager.getRecordsResult), with the
 * records model's own query filter. Through the search as the page runs it, behind the licence:
 * functions, a grouped result's chart, trix and analytics; the token API's
 * one-shot search and the words of an HTTP listener's JSON records.
 */
public class IndexedLogsSearchTest {

	private static TwoLogsFixture logs;

	private static LicenceIssuer issuer;

	@BeforeClass
	public static void indexedLogsAndServer() throws Exception {
		logs = TwoLogsFixture.create("IndexedLogsSearchTest-root").addCollectAndIndex();
		logs.startServer();
		// the records of the logs (events, functions, trix) are read behind the licence check
		issuer = LicenceIssuer.install();
		LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"), null,
				new LocalizationService());
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
		issuer.close();
	}

	private static JsonNode search(String id, String term) throws Exception {
		return new ObjectMapper().readTree(logs.search(id, term)).get("response");
	}

	@Test
	public void searchesCountTheRightEventsWithAChart() throws Exception {
		// 40 app lines: 10 ERROR; 30 web lines: 10 of status 404
		JsonNode text = search("s1", "ERROR");
		assertEquals(10, text.at("/summary/numOfMatchingEvents").asInt());
		assertEquals(1, text.at("/summary/numOfLogs").asInt());
		double charted = 0;
		for (JsonNode point : text.at("/chartPanel/chart/chartJson/series/0/data")) {
			charted += point.get("y").asDouble();
		}
		assertEquals(10, charted, 0);
		// the events page answers (its records are read behind the licence check, below)
		assertTrue(logs.http("POST", "search/get-events-data", "{\"first\":false,\"responseId\":1,\"pageNumber\":0,\"config\":{\"searchId\":\"s1\"}}")
				.contains("\"success\":true"));
		assertEquals(10, search("s2", "Priority = ERROR").at("/summary/numOfMatchingEvents").asInt());
		assertEquals(10, search("s3", "Status = 404").at("/summary/numOfMatchingEvents").asInt());

		JsonNode badColumn = search("s4", "Nosuchcolumn = 5").get("errorState");
		assertTrue(badColumn.get("errQuery").asBoolean());
		assertTrue(badColumn.toString(), badColumn.get("errorQuery").asText().contains("Nosuchcolumn"));
		JsonNode badLog = search("s5", "ERROR in log.nosuchlog").get("errorState");
		assertTrue(badLog.toString(), badLog.get("errorQuery").asText().contains("log.nosuchlog"));

		// the events, as the records model reads the log (from the data store, filtered by the query)
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
		lbmRequest.setLbmId(logs.appLog);
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logs.appLog, lbmRequest);
		SearchDataRequest request = new SearchDataRequest();
		request.setQuery("ERROR");
		request.setUserContext(SystemUserConext.getSystemUserContext());
		SearchDataResult result = new SearchDataResult();
		result.setRequest(request);
		SearchResultRecordsModel records = new SearchResultRecordsModel();
		records.setDataResult(result);
		records.updateFilter(lbm);
		List<?> events = lbm.getRecordsResult(lbm.createQuery(100, 4)).getRecords();
		assertEquals(10, events.size());
		for (Object event : events) {
			assertEquals("ERROR", ((Record) event).getFieldAt(1).toString());
		}
	}

	/** The rows of a search's result table, as the search page reads them (get-events-data). */
	private static List<String> rows(String id) throws Exception {
		JsonNode answer = new ObjectMapper().readTree(logs.http("POST", "search/get-events-data",
				"{\"first\":false,\"responseId\":1,\"pageNumber\":0,\"config\":{\"searchId\":\"" + id + "\"}}")).get("response");
		List<String> rows = new ArrayList<>();
		for (JsonNode row : answer.get("data")) {
			List<String> cells = new ArrayList<>();
			for (JsonNode cell : row.get("cells")) {
				cells.add(cell.get("value").asText());
			}
			rows.add(String.join(" ", cells));
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void functionsCountTheEventsOfBothLogs() throws Exception {
		search("c1", "ERROR | count");
		assertEquals("[10]", rows("c1").toString());
		search("c2", "* | count | group by Priority");
		assertEquals("[DEBUG 10, ERROR 10, INFO 10, WARN 10]", rows("c2").toString());
		// 40 app lines a minute apart, counted in 10 minute steps, each row with its step's time
		search("c3", "* in log.applog | count | interval 10 minutes");
		int counted = 0;
		for (String row : rows("c3")) {
			assertTrue(row, row.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\d+"));
			counted += Integer.parseInt(row.substring(row.lastIndexOf(' ') + 1));
		}
		assertEquals(40, counted);
	}

	@Test
	public void groupedResultDrawsItsChart() throws Exception {
		JsonNode chart = search("g1", "* in log.weblog | count | group by Status").at("/chartPanel/chart");
		assertEquals("bar", chart.get("chartType").asText());
		List<String> bars = new ArrayList<>();
		for (JsonNode point : chart.at("/chartJson/series/0/data")) {
			bars.add(point.get("y").asText());
		}
		assertEquals("[10.0, 10.0, 10.0]", bars.toString());
	}

	@Test
	public void trixFindsTheTransactionsOfASessionField() throws Exception {
		// the app lines of threads main-0, main-1 and main-2: 14, 13 and 13 events a minute apart,
		// named by the class and typed by the priority of their first line
		search("t1", "* in log.applog | trix trix.uniqueIds.fields = (Thread) cep.name = (Class) cep.type = (Priority)");
		JsonNode table = new ObjectMapper().readTree(logs.http("POST", "trix/v1.0/search/t1/events", "{\"first\":false,\"responseId\":1}"))
				.at("/response/data/result/view");
		List<String> transactions = new ArrayList<>();
		for (JsonNode row : table.get("data")) {
			transactions.add(row.at("/cells/2/value/1/value").asText() + " " + row.at("/cells/2/value/0/value").asText() + " " + row.at("/cells/3/value").asText()
					+ " " + row.at("/cells/5/value").asText() + " " + row.at("/cells/6/value").asText());
		}
		Collections.sort(transactions);
		assertEquals("[main-0 com.acme.Service0 14 39 min INFO, main-1 com.acme.Service1 13 36 min DEBUG, main-2 com.acme.Service2 13 36 min WARN]",
				transactions.toString());
		assertEquals(3, new ObjectMapper().readTree(logs.http("GET", "trix/v1.0/search/t1/events-count", null)).at("/response/result/view/data/value").asInt());
		assertEquals("37 min", new ObjectMapper().readTree(logs.http("GET", "trix/v1.0/search/t1/avg-duration", null)).at("/response/result/view/data/value").asText());
	}

	@Test
	public void eventsWithoutACharLimitShowTheirFields() throws Exception {
		// -1: no limit on the characters of an event
		Configuration.getInstance().getPropertiesManager().setProperty("zalmerio.eye.search.ui.maxCharsPerEvent", "-1");
		try {
			search("m1", "ERROR");
			JsonNode fields = new ObjectMapper().readTree(logs.http("POST", "search/get-events-data",
					"{\"first\":false,\"responseId\":1,\"pageNumber\":0,\"config\":{\"searchId\":\"m1\"}}")).at("/response/data/0/cells/0/value/cells/0/data");
			assertTrue(fields.toString(), fields.toString().contains("ERROR"));
		} finally {
			Configuration.getInstance().getPropertiesManager().resetProperty("zalmerio.eye.search.ui.maxCharsPerEvent");
		}
	}

	@Test
	public void percentSuggestsFunctionsAfterBlanks() throws Exception {
		String query = "* in log.applog | percent   co";
		JsonNode answer = new ObjectMapper().readTree(logs.http("GET", "search/autocomplete?type=complexSearch&source=search&query="
				+ URLEncoder.encode(query, "UTF-8").replace("+", "%20") + "&currentPosition=" + query.length(), null)).get("response");
		assertTrue(answer.toString(), answer.path("suggestions").toString().contains("\"count\""));
	}

	@Test
	public void listLeavesTheFunctionsAfterItsColumnsTheirOwnResults() throws Exception {
		search("l1", "* in log.weblog | list Host,Page,count,max Status");
		List<String> headers = new ArrayList<>();
		for (JsonNode header : new ObjectMapper().readTree(logs.http("POST", "search/get-events-data",
				"{\"first\":false,\"responseId\":1,\"pageNumber\":0,\"config\":{\"searchId\":\"l1\"}}")).at("/response/headers")) {
			headers.add(header.get("displayName").asText());
		}
		assertEquals("[Host, Page, Count, Max]", headers.toString());
	}

	@Test
	public void missingMandatoryInputIsTheQuerysError() throws Exception {
		SearchDataRequest request = new SearchDataRequest();
		request.setUserContext(SystemUserConext.getSystemUserContext());
		request.setQuery("ERROR OR [XI:host,mandatory]");
		request.updateComplexQuery();
		assertEquals("Missing inputs are mandatory", request.getComplexQuery().getErrorMessage());
	}

	@Test
	public void averageAnswersFromTheData() throws Exception {
		// 30 web lines of status 200, 404 and 500 in turn
		search("a1", "* in log.weblog | avg Status");
		assertEquals("[368]", rows("a1").toString());
	}

	@Test
	public void trendComparesTheCurrentUnitWithTheOneBefore() throws Exception {
		// all 40 app lines lie in the result's time range, none in the same span before it
		search("tr1", "* in log.applog | count | trend");
		List<String> trend = new ArrayList<>();
		for (String row : rows("tr1")) {
			trend.add(row.substring(0, row.indexOf(' ')) + " " + row.substring(row.lastIndexOf(' ') + 1));
		}
		assertEquals("[current 40, last1unit 0]", trend.toString());
		// the span of minutes before, named in minutes
		assertTrue(rows("tr1").get(1), rows("tr1").get(1).matches("last1unit The previous +\\d+m .*"));
	}

	@Test
	public void tokenApiSearchAnswersItsResults() throws Exception {
		long now = System.currentTimeMillis();
		JsonNode answer = new ObjectMapper().readTree(new URL("http://localhost:" + logs.getHttpPort() + "/logeye/restapi/search/load-search?query=ERROR&startTime="
				+ (now - 3 * 24 * 3600000L) + "&endTime=" + now).openStream()).get("response");
		assertEquals(answer.toString(), 10, answer.at("/meta/totalNumberOfRows").asInt());
		assertEquals(10, answer.get("data").size());
	}

	@Test
	public void jsonWordsAtTheEdgeOfAValueAreFound() throws Exception {
		HttpListenerAccount http = (HttpListenerAccount) RestApiAccountsHandler.createUdpSyslogListener("HTTP", "jsonLogs", 0);
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + logs.getHttpPort() + "/logeye/api/logger.jsp?token=" + http.getToken())
				.openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(("data=" + URLEncoder.encode("[{\"code\":\"g2r4 middle one\"}]", "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		// the listener's job makes the log of the remote host in the listener's folder; it is collected and indexed
		ListenerJob job = (ListenerJob) ListenersManager.getInstance().getListenerAccountInfo(http.getId()).getSchedOp().getDetails().getXpoJob();
		for (int i = 0; i < 30 && SiteManagment.getInstance().getModuleMemberByName("jsonLogs 127.0.0.1") == null; i++) {
			job.execute();
			Thread.sleep(1000);
		}
		logs.collect();
		logs.index();
		for (String word : new String[] { "g2r4", "middle", "one" }) {
			assertEquals(word, 1, search("j" + word, word).at("/summary/numOfMatchingEvents").asInt());
		}
	}

}
