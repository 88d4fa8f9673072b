package zalmerio.eye.automation.tasks.exe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;

/** Run-command action without a licence: the task is not executed. */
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
}
