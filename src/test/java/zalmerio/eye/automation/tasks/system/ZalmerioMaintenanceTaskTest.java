package zalmerio.eye.automation.tasks.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.SchedulerRepository;

import zalmerio.ShippedSettings;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.store.DataStoreMaintenanceTask;
import zalmerio.eye.data.store.collection.StoreArchivingTask;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;

/** Housekeeping: the shipped system schedule runs the maintenance, data-store maintenance and archiving tasks;
 *  temp cleanup: old files, stale data_ folders and old patches go; fresh ones and patch backups stay. */
public class ZalmerioMaintenanceTaskTest {

	/** a root holding the shipped general and automation settings */
	@BeforeClass
	public static void siteRoot() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		System.setProperty("zalmerio.home.root.path", root.toString());
		ShippedSettings.copy(root, "conf/general", "conf/automation");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File make(String path, boolean dir, long age) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		assertTrue(dir ? f.mkdir() : f.createNewFile());
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	@Test
	public void deleteTempFilesRemovesOnlyWhatIsOld() throws Exception {
		long hour = ZalmerioMaintenanceTask.HOUR, day = ZalmerioMaintenanceTask.DAY;
		File oldFile = make("a.tmp", false, 2 * hour), newFile = make("b.tmp", false, 0);
		File staleInner = make("data_1/x/y.bin", false, 3 * day);
		staleInner.getParentFile().setLastModified(System.currentTimeMillis() - 3 * day);
		File stale = new File(tmp.getRoot(), "data_1");
		stale.setLastModified(System.currentTimeMillis() - 3 * day);
		make("data_2/z.bin", false, 0);
		File live = new File(tmp.getRoot(), "data_2");
		live.setLastModified(System.currentTimeMillis() - 3 * day);
		File oldPatch = make("patches/p1", true, 2 * hour), backup = make("patches/backup", true, 2 * hour);

		new ZalmerioMaintenanceTask().deleteTempFiles(tmp.getRoot().getAbsolutePath() + File.separator, hour);

		assertFalse(oldFile.exists());
		assertTrue(newFile.exists());
		assertFalse(stale.exists());
		assertTrue(live.exists());
		assertFalse(oldPatch.exists());
		assertTrue(backup.exists());
	}

	@Test
	public void housekeepingTasksAreScheduledFromTheSystemSchedule() throws Exception {
		XpoQuartzSchedMgr schedules = (XpoQuartzSchedMgr) ZalmeRioScheduleFactory.getSchdulingManager();
		Scheduler quartz = SchedulerRepository.getInstance().lookup("XPLGSchedMgr");
		XpoTaskManager tasks = XpoTaskManager.getInstance(false);
		Object[][] expected = { { "maintenance", ZalmerioMaintenanceTask.class }, { "dataStoreMaintenance", DataStoreMaintenanceTask.class },
				{ "storeArchiving", StoreArchivingTask.class } };
		for (Object[] job : expected) {
			XpoScheduledOperation op = schedules.getScheduedOp((String) job[0]);
			assertTrue(job[0] + " active", op.isActive());
			Trigger trigger = op.getTriggers().get(0);
			assertNotNull(job[0] + " in quartz", quartz.getTrigger(trigger.getName(), trigger.getGroup()));
			String task = ((ActionJob) op.getDetails().getXpoJob()).getActionId();
			assertEquals(job[1], tasks.getXpoTaskById(task).getClass());
		}
	}
}
