package zalmerio.eye.automation.tasks.logssync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationsConfiguration;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationType;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.util.XMLUtil;

/** Log sync: a node's scan meta (when each folder last changed) is merged and kept between runs. */
public class SyncLogsNodeRunnerTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderTimestampsMergeAndTheScanMetaSurvivesARestart() throws Exception {
		SyncLogsNodeRunner runner = new SyncLogsNodeRunner();
		HashMap<String, Long> known = new HashMap<String, Long>();
		known.put("/logs/a", 100L);
		known.put("/logs/b", 500L);
		HashMap<String, Long> scanned = new HashMap<String, Long>();
		scanned.put("/logs/a", 300L);
		scanned.put("/logs/b", 200L);
		scanned.put("/logs/c", 50L);

		assertEquals(300L, runner.updateFoldersTimestamps(known, scanned, true));
		assertEquals(Long.valueOf(300L), known.get("/logs/a"));
		assertEquals(Long.valueOf(500L), known.get("/logs/b"));
		assertEquals(Long.valueOf(50L), known.get("/logs/c"));

		runner.key = "node1";
		runner.setCacheDirectory(tmp.getRoot());
		SyncLogsDirectoryScanMeta dirMeta = new SyncLogsDirectoryScanMeta();
		dirMeta.setFoldersTimestamps(known);
		SyncLogsScanMeta meta = new SyncLogsScanMeta();
		meta.getDirectoriesMetaMap().put("/logs", dirMeta);
		runner.saveScanMeta(meta);

		SyncLogsNodeRunner restarted = new SyncLogsNodeRunner();
		restarted.key = "node1";
		restarted.setCacheDirectory(tmp.getRoot());
		assertEquals(known, restarted.loadMeta().getDirectoriesMetaMap().get("/logs").getFoldersTimestamps());
	}

	@Test
	public void aGrownSmallFileIsComparedOnItsStoredBlockOnly() throws Exception {
		File file = tmp.newFile("app.log");
		Files.write(file.toPath(), "first line\n".getBytes("UTF-8"));
		SyncLogsDirectoryRunner runner = new SyncLogsDirectoryRunner();
		BlockInfo[] stored = runner.getBlocks0(file, 0, file.length(), 1024);

		Files.write(file.toPath(), "second line\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
		BlockInfo[] reread = runner.getBlocks0(file, 0, stored[0].getBytes().length, 1024);
		assertArrayEquals(stored[0].getBytes(), reread[0].getBytes());
	}

	@Test
	public void aMissingFileGetsNoChecksum() throws Exception {
		SyncLogsChecksumConfiguration config = new SyncLogsChecksumConfiguration();
		config.setAlgorithm("MD5");
		assertNull(new SyncLogsChecksumRunner(config).doCheckSum(new File(tmp.getRoot(), "app.log"), 100));
	}

	@Test
	public void notificationTypesListedWithSpacesAreAllRead() throws Exception {
		String xml = "<Notifications supportedTypes=\"FILE_NEW, FILE_UPDATE\" sendForEach=\"true\"/>";
		zalmerio.flux.tasks.notification.SyncLogsNotificationsConfiguration flux = new zalmerio.flux.tasks.notification.SyncLogsNotificationsConfiguration();
		flux.setConfiguration(XMLUtil.parseString(xml));
		assertEquals(2, flux.getSupportedTypes().size());
		assertTrue(flux.isSendForEach());

		SyncLogsNotificationsConfiguration eye = new SyncLogsNotificationsConfiguration();
		eye.setConfiguration(XMLUtil.parseString(xml));
		assertTrue(eye.getSupportedTypes().contains(SyncLogsNotificationType.FILE_UPDATE));
	}
}
