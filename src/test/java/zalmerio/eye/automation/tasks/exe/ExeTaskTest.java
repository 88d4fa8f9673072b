package zalmerio.eye.automation.tasks.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTaskManager;

/** Run-command action without a licence: the task is not executed; a tasks file that cannot be read is not overwritten. */
public class ExeTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
	}

	@Test
	public void commandDoesNotRunWithoutALicence() throws Exception {
		File marker = new File(tmp.getRoot(), "ran");
		ExeTask task = new ExeTask(true);
		task.setRetriveOutput(true);
		task.setWriteToEvent(false);
		task.setExePath("touch " + marker.getAbsolutePath());
		task.setId("exe-unlicensed");
		assertFalse(task.shouldBeExecutedByLicense());
		task.execute();
		assertFalse(marker.exists());
		assertNull(task.getOutput());
	}

	@Test
	public void anUnreadableTasksFileIsNotOverwritten() throws Exception {
		File file = tmp.newFile("xpotasks.xml");
		Files.write(file.toPath(), "<XpoTaskManager><xpoTask".getBytes("UTF-8"));
		XpoTaskManager manager = XpoTaskManager.getInstance(false);
		Hashtable table = new Hashtable();
		manager.loadXpoTaskManager(file, table);
		manager.saveXpoTasks(file, table);
		assertEquals("<XpoTaskManager><xpoTask", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
