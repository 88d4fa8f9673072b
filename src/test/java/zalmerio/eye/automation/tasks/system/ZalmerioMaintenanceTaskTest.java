package zalmerio.eye.automation.tasks.system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J48 temp cleanup: old files, stale data_ folders and old patches go; fresh ones and patch backups stay. */
public class ZalmerioMaintenanceTaskTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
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
}
