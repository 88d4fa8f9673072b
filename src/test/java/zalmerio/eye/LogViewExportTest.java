package zalmerio.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.data.transform.DelimitedTextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.middleware.bl.manager.logview.LogViewHandler;

/**
 * View and export of a log: the log view and the export answer through REST (their reading of
 * the log stops at the licence check), and behind the check the log's records become the view's
 * rows and the CSV export's lines.
 */
public class LogViewExportTest {

	private static TwoLogsFixture logs;

	@BeforeClass
	public static void indexedLogsAndServer() throws Exception {
		logs = TwoLogsFixture.create("LogViewExportTest-root").addCollectAndIndex();
		logs.startServer();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
	}

	@Test
	public void logIsViewedAndExported() throws Exception {
		ObjectMapper json = new ObjectMapper();
		JsonNode view = json.readTree(logs.http("GET", "log-view?logId=" + logs.appLog, null)).get("response");
		assertEquals("[Date, Priority, Thread, Class, Message]", view.get("headers").findValuesAsText("displayName").toString());
		JsonNode form = json.readTree(logs.http("GET", "folders-and-logs/export-log/form", null)).get("response");
		assertEquals("exportOption", form.at("/sections/0/fields/0/id").asText());
		String zip = json.readTree(logs.http("GET", "folders-and-logs/export-log?exportOption=CSV&logId=Log-" + logs.appLog, null)).get("response").asText();
		File exported = new File(Configuration.ZALMERIO_SITE_ROOT, zip);
		assertTrue(zip, exported.isFile());
		exported.delete();

		// behind the check of LinearBrowsingManager.getEntries0: the records of the log, as its table model
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logs.appLog);
		RecordsMaskTableModel model = lbm.createTableModel(lbm.getRecordsResult(lbm.createQuery(100, 4)), lbm.getRecordMask(), lbm.getCustomizationManager(), null);
		assertEquals(40, new LogViewHandler().getRowsEvents(model).size());
		List<?> lines = ((DelimitedTextTransformer) TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV)).transformModel(model);
		assertEquals(40, lines.size());
		assertTrue(lines.get(3).toString(), lines.get(3).toString().contains("\"ERROR\",\"main-0\",\"com.acme.Service3\""));
	}
}
