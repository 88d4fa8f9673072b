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
 * A collection stopped while it waits for its reader (as data-store maintenance stops a listener's
 * collection, StoreCollectionManager.stopCollectionJob) is disposed without being started, so the
 * log's next collection stores its new lines (the stopped one was started anyway and kept the log's
 * writer: no collection of it until a restart).
 */
public class StoppedCollectionTest {

	@Test
	public void nextCollectionGoesOnAfterAStoppedOne() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("StoppedCollectionTest-root");
		logs.addLogs();
		logs.collect();
		waitFor(logs.appLog, 40);

		append(logs, "request 40");
		logs.collect();
		StoreCollectionManager.getInstance().stopCollectionJob(logs.appLog);
		long end = System.currentTimeMillis() + 30000;
		while (StoreCollectionManager.getInstance().getExecutionWrapper(logs.appLog) != null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}

		append(logs, "request 41");
		logs.collect();
		waitFor(logs.appLog, 42);
		assertEquals(42, events(logs.appLog));
	}

	private static void append(TwoLogsFixture logs, String text) throws Exception {
		try (FileWriter w = new FileWriter(new File(logs.root, "testlogs/app.log"), true)) {
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " INFO [main-0] com.acme.Service0 - " + text + "\n");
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
