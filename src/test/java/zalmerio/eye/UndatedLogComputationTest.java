package zalmerio.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.data.util.transformers.NoYearDataTransformer;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardJobLogBuilder;
import zalmerio.eye.security.LicenceIssuer;

/** The computation a collection queues for its log (the dashboard log job), over a log whose pattern has no date. */
public class UndatedLogComputationTest {

	@Test
	public void anUndatedLogsHealthAndStatisticsAreWritten() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("UndatedLogComputationTest-root");
		// the computation of a log's health runs behind the licence check (the dashboard component)
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			issuer.licenseRoot(logs.root);
			computeUndatedLog(logs);
		}
	}

	@Test
	public void aDateWithoutYearTakesTheYearOfTheFileNameDate() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		NoYearDataTransformer noYear = new NoYearDataTransformer(0, "MMM dd HH:mm:ss");
		noYear.setUseDateFromFileName();
		DataPatternTransformerQuery source = new DataPatternTransformerQuery();
		source.setSourceDate(day.parse("2020-05-01").getTime());
		source.setSourceLastModified(day.parse("2023-07-01").getTime());
		Object[] row = { new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).parse("Mar 03 10:00:00") };
		noYear.transformDataPattern(row, null, source);
		assertEquals("2020-03-03", day.format((Date) row[0]));
	}

	private static void computeUndatedLog(TwoLogsFixture logs) throws Exception {
		Files.write(new File(logs.root, "testlogs/jobs.log").toPath(),
				"INFO worker-0 job 1 done\nERROR worker-1 job 2 failed\nWARN worker-2 job 3 slow\n".getBytes(StandardCharsets.UTF_8));
		String id = logs.addLog("jobslog", "testlogs/jobs.log", "{priority:Priority,DEBUG;INFO;WARN;ERROR} {string:Worker} job {number:Job} {text:Message}");
		logs.collect();
		TwoLogsFixture.waitForEvents(id, 3);
		ComputationQuery query = new ComputationQuery();
		query.setSteps(300000);
		query.setRunComputation(true);
		query.setRunStatistics(true);
		query.setRunKnowledge(true);
		query.setRunAnalytics(true);
		ZalmeRioDashboardJobLogBuilder builder = new ZalmeRioDashboardJobLogBuilder();
		builder.setLogId(id);
		builder.setQuery(query);
		TwoLogsFixture.run(builder.createZalmeRioQueueJob());

		File analytics = new File(logs.root, "data/logs/" + id + "/analytics");
		// the collection queues the same computation for its log; one that runs beside this one may be the one that writes
		File[] results = null;
		String[] health = null;
		for (long end = System.currentTimeMillis() + 30000; (results == null || results.length == 0 || health == null || health.length == 0)
				&& System.currentTimeMillis() < end; Thread.sleep(200)) {
			results = new File(analytics, "statistics").listFiles((dir, name) -> name.endsWith("_computationResults.gz"));
			health = new File(analytics, "health").list((dir, name) -> name.startsWith("default_data_"));
		}
		assertEquals(1, results.length);
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(results[0]))) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// the log's three events counted
			assertTrue(text, text.contains("*;*3*;*"));
		}
		assertTrue(health.length > 0);
	}
}
