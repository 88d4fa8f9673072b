package zalmerio.eye.jobs.executers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.eye.LogsManager;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreMaintenanceMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.util.ZalmerioFileLock;

/**
 * Data-store maintenance: the job that DataStoreMaintenanceTask queues, run by its executer right
 * after a collection into the default policy of the shipped system file (retention 12 months), and
 * again after the log's information is set up anew (as after a start), keeps every collected line;
 * once the policy's retention (in the unit codes of its storage policy) is shorter than the data's
 * age, the next run removes it.
 */
public class DataStoreMaintenanceJobTest {

	@Test
	public void maintenanceKeepsTheCollectedDataAndRemovesWhatIsPastTheRetention() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("DataStoreMaintenanceJobTest-root");
		logs.addLogs();
		logs.collect();
		long end = System.currentTimeMillis() + 30000;
		while (TwoLogsFixture.events(logs.appLog) + TwoLogsFixture.events(logs.webLog) < 70 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}

		TwoLogsFixture.run(new ZalmeRioDataStoreMaintenanceMultiJobBuilder().createZalmeRioQueueJob());
		LogsManager.getInstance().getLogManager(logs.appLog).setLogInfo(null);
		TwoLogsFixture.run(new ZalmeRioDataStoreMaintenanceMultiJobBuilder().createZalmeRioQueueJob());

		assertEquals(40, TwoLogsFixture.events(logs.appLog));
		assertEquals(30, TwoLogsFixture.events(logs.webLog));
		assertTrue(LogsManager.getInstance().getLogInfo(logs.appLog).getLogDataInfo().hasData());

		// a retention of 1 second (unit code 2): what was collected before it is removed
		LogCollectionPolicy policy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy("defaultLogCollectionPolicy");
		policy.getStoragePolicy().setDeleteFilesAge(1);
		policy.getStoragePolicy().setDeleteFilesTimeUnitType(2);
		LogCollectionSystemManager.getInstance().addLogCollectionPolicy(policy, false);
		Thread.sleep(2000);
		TwoLogsFixture.run(new ZalmeRioDataStoreMaintenanceMultiJobBuilder().createZalmeRioQueueJob());
		assertFalse(LogsManager.getInstance().getLogInfo(logs.appLog).getLogDataInfo().hasData());
		assertFalse(LogsManager.getInstance().getLogInfo(logs.webLog).getLogDataInfo().hasData());
	}

	/**
	 * A log's daily backup commits are kept by their own number (data.store.numberOfBackupCommitsToKeep,
	 * 7 by default), not by the number of its other commits (3): after nine days the seven before the
	 * newest one stay.
	 */
	@Test
	public void backupCommitsKeepTheirOwnNumber() throws Exception {
		TwoLogsFixture.create("DataStoreMaintenanceJobTest-root");
		DataCommits backups = new DataCommits();
		backups.setBackup(true);
		for (int day = 0; day < 9; day++) {
			DataCommit backup = new DataCommit();
			backup.setBackup(true);
			backup.setTime(System.currentTimeMillis() - (9 - day) * 86400000L);
			backups.addDataCommit(backup);
		}
		assertEquals(7 + 1, backups.getCommits().size());
		assertEquals(1, backups.getCommitsToDelete().size());
	}

	/** While another holder has a log's collection lock file, maintenance gets no lock of its own for that log. */
	@Test
	public void noLockWhileAnotherHolderHasTheLockFile() throws Exception {
		TwoLogsFixture.create("DataStoreMaintenanceJobTest-root");
		String lockFile = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory("lockedLog") + ".collect.lck";
		ZalmerioFileLock other = new ZalmerioFileLock(lockFile);
		assertTrue(other.createFileLock());
		try {
			ZalmeRioDataStoreMaintenanceJobExecuter executer = new ZalmeRioDataStoreMaintenanceJobExecuter();
			executer.initTask(new ZalmeRioJobTaskRequest());
			assertNull(executer.createSourceFileLock("lockedLog"));
		} finally {
			other.releaseFileLock();
		}
	}
}
