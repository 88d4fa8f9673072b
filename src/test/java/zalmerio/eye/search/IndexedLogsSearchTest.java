package zalmerio.eye.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ext.ExtComputationUnit;
import zalmerio.eye.site.SystemUserConext;

/**
 * J23 search over two indexed logs: a text search, a field query, the parser's messages for a bad
 * column and a bad log, with their chart, through the search page's REST call; the events and a
 * count grouped by a column are read behind the licence check of the log reader
 * (LinearBrowsingManager.getRecordsResult), with the records model's own query filter.
 */
public class IndexedLogsSearchTest {

	private static TwoLogsFixture logs;

	@BeforeClass
	public static void indexedLogsAndServer() throws Exception {
		logs = TwoLogsFixture.create("IndexedLogsSearchTest-root").addCollectAndIndex();
		logs.startServer();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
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

		// count grouped by a column over all the events of the log
		lbm.getFilterManager().setActiveFilterId(null);
		RecordMask mask = lbm.getRecordMask();
		SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[mask.getCulomnsNumber()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new SearchDataMetaColumnInfo(mask.getMaskColumn(i).getName(), "string", (String) null);
		}
		SearchResultTableDataModel table = new SearchResultTableDataModel();
		table.setMeta(columns);
		for (Object event : lbm.getRecordsResult(lbm.createQuery(100, 4)).getRecords()) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = String.valueOf(((Record) event).getFieldAt(i));
			}
			SearchResultTableDataRow row = new SearchResultTableDataRow();
			row.setData(values);
			table.addRow(row);
		}
		ExtComputationUnit count = new ExtComputationUnit("count | group by Priority", table);
		count.execute();
		Map<String, String> counts = new HashMap<>();
		for (Object row : ((SearchResultTableDataModel) count.getOutputModel()).getRows()) {
			Object[] values = ((SearchResultTableDataRow) row).getRealData();
			counts.put(String.valueOf(values[0]), String.valueOf(values[1]));
		}
		assertEquals("{DEBUG=10, ERROR=10, INFO=10, WARN=10}", new java.util.TreeMap<>(counts).toString());
	}
}
