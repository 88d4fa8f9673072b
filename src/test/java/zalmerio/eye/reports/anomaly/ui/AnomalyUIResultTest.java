package zalmerio.eye.reports.anomaly.ui;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import zalmerio.eye.TwoLogsFixture;

/** The anomaly result of a log, asked without a query, of a log that has no anomaly results. */
public class AnomalyUIResultTest {

	@Test
	public void logResultWithoutQuery() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("AnomalyUIResultTest-root");
		logs.addLogs();
		assertNull(AnomalyUIResult.createLogResult(null, logs.appLog, "applog", -1, null));
	}
}
