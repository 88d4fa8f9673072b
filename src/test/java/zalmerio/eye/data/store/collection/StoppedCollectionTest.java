package zalmerio.eye.data.store.collection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zalmerio.eye.TwoLogsFixture;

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
		TwoLogsFixture.waitForEvents(logs.appLog, 40);

		logs.appendAppLines("request 40");
		logs.collect();
		StoreCollectionManager.getInstance().stopCollectionJob(logs.appLog);
		long end = System.currentTimeMillis() + 30000;
		while (StoreCollectionManager.getInstance().getExecutionWrapper(logs.appLog) != null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}

		logs.appendAppLines("request 41");
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 42);
		assertEquals(42, TwoLogsFixture.events(logs.appLog));
	}
}
