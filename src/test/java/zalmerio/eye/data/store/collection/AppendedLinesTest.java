package zalmerio.eye.data.store.collection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zalmerio.eye.TwoLogsFixture;

/**
 * Lines appended to a collected log are stored once: a run of two appended lines (a pattern ending
 * in a text field, so its last record is built after all its data was read) resumes after the
 * second, so the next run stores only the line appended since.
 */
public class AppendedLinesTest {

	@Test
	public void nextRunsResumeAfterTheLastStoredLine() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("AppendedLinesTest-root");
		logs.addLogs();
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 40);

		logs.appendAppLines("request 40", "request 41");
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 42);
		logs.appendAppLines("request 42");
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 43);
		assertEquals(43, TwoLogsFixture.events(logs.appLog));
	}
}
