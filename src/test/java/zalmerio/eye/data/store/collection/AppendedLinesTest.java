package zalmerio.eye.data.store.collection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import zalmerio.eye.LogsManager;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.store.log.LogDataInfo;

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
		waitFor(logs.appLog, 40);

		append(logs, "request 40", "request 41");
		logs.collect();
		waitFor(logs.appLog, 42);
		append(logs, "request 42");
		logs.collect();
		waitFor(logs.appLog, 43);
		assertEquals(43, events(logs.appLog));
	}

	private static void append(TwoLogsFixture logs, String... texts) throws Exception {
		try (FileWriter w = new FileWriter(new File(logs.root, "testlogs/app.log"), true)) {
			for (String text : texts) {
				w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " INFO [main-0] com.acme.Service0 - " + text + "\n");
			}
		}
	}

	private static void waitFor(String log, long n) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (events(log) < n && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	private static long events(String log) {
		LogDataInfo data = LogsManager.getInstance().getLogInfo(log).getLogDataInfo();
		return data == null ? 0 : data.getNumberOfUids();
	}
}
