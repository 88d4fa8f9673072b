package zalmerio.eye.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * A log of the last ten minutes added through the add-data wizard's calls, behind the licence: the
 * program collects and indexes it by itself (the default collection policy's schedule), a found
 * event shows its raw line, and a trix query over it answers the same each time it is run, with
 * the log and host of each transaction.
 */
public class WizardLogSearchTest {

	private static TwoLogsFixture logs;

	private static LicenceIssuer issuer;

	@BeforeClass
	public static void wizardLogBehindTheLicence() throws Exception {
		logs = TwoLogsFixture.create("WizardLogSearchTest-root");
		logs.startServer();
		issuer = LicenceIssuer.install();
		LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"), null,
				new LocalizationService());
		// 30 lines of threads worker-0, worker-1 and worker-2 in turn, 20 seconds apart
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		long start = System.currentTimeMillis() - 10 * 60000L;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			text.append(format.format(new Date(start + i * 20000L))).append(" [worker-").append(i % 3).append("] step ").append(i).append('\n');
		}
		File file = new File(logs.root, "testlogs/recent.log");
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		assertFalse(logs.addLogThroughWizard("recentlog", file, "{date:Date,yyyy-MM-dd HH:mm:ss,SSS} [{string:Thread}] {text:Message}").isEmpty());
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
		issuer.close();
	}

	/** A search for the log's lines, repeated until the program has collected and indexed them (no collection is run here). */
	private static int found(String id) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		int found;
		while ((found = new ObjectMapper().readTree(logs.search(id, "step")).at("/response/summary/numOfMatchingEvents").asInt()) < 30
				&& System.currentTimeMillis() < end) {
			Thread.sleep(2000);
		}
		return found;
	}

	@Test
	public void wizardLogIsCollectedAndIndexedByTheProgram() throws Exception {
		assertEquals(30, found("n1"));
	}

	@Test
	public void foundEventShowsItsRawLine() throws Exception {
		found("n2");
		JsonNode event = new ObjectMapper().readTree(logs.http("POST", "search/get-events-data",
				"{\"first\":false,\"responseId\":1,\"pageNumber\":0,\"config\":{\"searchId\":\"n2\"}}")).at("/response/data/0/cells/0/value");
		String raw = new ObjectMapper().readTree(logs.http("POST", "search/get-event-raw-data?logId=" + event.get("logId").asText() + "&dataReference="
				+ URLEncoder.encode(event.at("/logViewLink/dataReferenceKey").asText(), StandardCharsets.UTF_8), null)).get("response").asText();
		assertTrue(raw, raw.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} \\[worker-\\d\\] step \\d+"));
	}

	@Test
	public void selectedEventsAreExportedByTheirRowIds() throws Exception {
		found("n4");
		JsonNode rows = new ObjectMapper().readTree(logs.http("POST", "search/get-events-data",
				"{\"first\":false,\"responseId\":1,\"pageNumber\":0,\"config\":{\"searchId\":\"n4\"}}")).at("/response/data");
		JsonNode answer = new ObjectMapper().readTree(logs.http("POST", "export/events", "{\"exportType\":\"csv\",\"eventInfoList\":[{\"rowId\":\""
				+ rows.get(0).get("id").asText() + "\"},{\"rowId\":\"" + rows.get(2).get("id").asText() + "\"}],\"config\":{\"searchId\":\"n4\"}}"));
		assertEquals(answer.toString(), 2, answer.at("/response/numberOfResultsExported").asInt());
	}

	@Test
	public void trixAnswersTheSameEachRunWithTheLogAndHost() throws Exception {
		found("n3");
		for (int run = 1; run <= 3; run++) {
			logs.search("t1", "* in log.recentlog | trix trix.uniqueIds.fields = (Thread)");
			JsonNode table = new ObjectMapper().readTree(logs.http("POST", "trix/v1.0/search/t1/events", "{\"first\":false,\"responseId\":1}"))
					.at("/response/data/result/view");
			List<String> transactions = new ArrayList<>();
			for (JsonNode row : table.get("data")) {
				transactions.add(row.at("/cells/2/value/1/value").asText() + " " + row.at("/cells/3/value").asText() + " "
						+ row.at("/cells/8/value/0/value/0/value").asText() + " " + row.at("/cells/8/value/1/value/0/value").asText());
			}
			Collections.sort(transactions);
			assertEquals("run " + run, "[worker-0 10 recentlog localhost, worker-1 10 recentlog localhost, worker-2 10 recentlog localhost]",
					transactions.toString());
		}
	}
}
