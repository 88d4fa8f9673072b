package zalmerio.eye.jobs.executers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zalmerio.eye.LogsManager;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreMaintenanceMultiJobBuilder;
import zalmerio.eye.util.DateUtil;

/**
 * J48 data-store maintenance: the job that DataStoreMaintenanceTask queues, run by its executer right
 * after a collection into the default policy of the shipped system file (retention 12 months), and
 * again after the log's information is set up anew (as after a start), keeps every collected line;
 * a policy's retention is read in the unit codes of its storage policy.
 */
public class DataStoreMaintenanceJobTest {

	@Test
	public void maintenanceAfterACollectionKeepsTheCollectedData() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("DataStoreMaintenanceJobTest-root");
		logs.addLogs();
		logs.collect();
		long end = System.currentTimeMillis() + 30000;
		while (events(logs.appLog) + events(logs.webLog) < 70 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}

		TwoLogsFixture.run(new ZalmeRioDataStoreMaintenanceMultiJobBuilder().createZalmeRioQueueJob());
		LogsManager.getInstance().getLogManager(logs.appLog).setLogInfo(null);
		TwoLogsFixture.run(new ZalmeRioDataStoreMaintenanceMultiJobBuilder().createZalmeRioQueueJob());

		assertEquals(40, events(logs.appLog));
		assertEquals(30, events(logs.webLog));
		assertTrue(LogsManager.getInstance().getLogInfo(logs.appLog).getLogDataInfo().hasData());
	}

	@Test
	public void retentionIsReadInTheStoragePolicyUnits() {
		long now = System.currentTimeMillis(), minute = 60000L, day = 24 * 60 * minute;
		assertEquals(now - 3 * minute, DateUtil.getTimestampFromNow("3", 3), 1000);
		assertEquals(now - 30 * day, DateUtil.getTimestampFromNow("30", 5), 3600000);
		assertEquals(now - 2 * 7 * day, DateUtil.getTimestampFromNow("2", 6), 3600000);
		long year = now - DateUtil.getTimestampFromNow("1", 8);
		assertTrue(year >= 365 * day - 3600000 && year <= 366 * day + 3600000);
	}

	private static long events(String log) {
		LogDataInfo data = LogsManager.getInstance().getLogInfo(log).getLogDataInfo();
		return data == null ? 0 : data.getNumberOfUids();
	}
}
