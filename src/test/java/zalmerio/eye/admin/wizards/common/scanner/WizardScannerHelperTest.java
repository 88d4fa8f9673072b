package zalmerio.eye.admin.wizards.common.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.automation.tasks.scan.ScanTask;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions.MiddlewareNotDirectoryException;

/**
 * Directory scan: a local scan root is split into sub directories, one per scanning thread,
 * and a scan of a folder finds its logs by the shipped scanner wizard and log knowledge; a scan
 * task run again over its folder uses the logs it added before.
 */
public class WizardScannerHelperTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws IOException {
		ShippedSettings.copy(root.getRoot().toPath(), "");
		System.setProperty("zalmerio.home.root.path", root.getRoot().getAbsolutePath());
	}

	private static String[] split(File root, int threads) {
		String[] paths = WizardScannerHelper.getPathsByThreads(root.getPath(), threads);
		Arrays.sort(paths);
		return paths;
	}

	@Test
	public void rootOfOnlyDirectoriesIsSplitUntilThereAreEnoughPaths() throws Exception {
		File root = tmp.newFolder("logs");
		File a = new File(root, "a"), b = new File(root, "b");
		new File(a, "a1").mkdirs();
		new File(a, "a2").mkdirs();
		new File(b, "b1").mkdirs();

		assertArrayEquals(new String[] { a.getPath(), b.getPath() }, split(root, 2));
		assertArrayEquals(new String[] { new File(a, "a1").getPath(), new File(a, "a2").getPath(), new File(b, "b1").getPath() }, split(root, 4));

		new File(root, "server.log").createNewFile();
		assertArrayEquals(new String[] { root.getPath() }, split(root, 2));
	}

	@Test
	public void directoryWithFilesIsKeptWhenItsSiblingsAreSplitDeeper() throws Exception {
		File root = tmp.newFolder("logs");
		File a = new File(root, "a"), b = new File(root, "b");
		new File(a, "a1").mkdirs();
		new File(a, "a2").mkdirs();
		new File(a, "a3").mkdirs();
		b.mkdirs();
		new File(b, "server.log").createNewFile();

		assertArrayEquals(new String[] { new File(a, "a1").getPath(), new File(a, "a2").getPath(), new File(a, "a3").getPath(), b.getPath() }, split(root, 4));
	}

	@Test
	public void scanOfAFolderFindsAnAccessLogAndAnApplicationLog() throws Exception {
		File logs = tmp.newFolder("scanned");
		StringBuilder access = new StringBuilder();
		StringBuilder app = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			access.append("10.0.0.").append(i % 9 + 1).append(" - - [01/Mar/2024:10:").append(10 + i).append(":00 +0000] \"GET /page").append(i)
					.append(".html HTTP/1.1\" 200 ").append(1000 + i).append('\n');
			app.append("2024-03-01 10:").append(10 + i).append(":00,").append(100 + i).append(i % 2 == 0 ? " INFO" : " ERROR")
					.append(" [main] com.acme.Service - request ").append(i).append('\n');
		}
		new File(logs, "web").mkdirs();
		new File(logs, "app").mkdirs();
		Files.write(new File(logs, "web/access.log").toPath(), access.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(logs, "app/service.log").toPath(), app.toString().getBytes(StandardCharsets.UTF_8));

		UIScanDirectoryRunner runner = new UIScanDirectoryRunner();
		runner.setScanConf(new ScanConfiguration());
		runner.setParentModuleId("rootModule");
		runner.setScanPath(logs.getPath());
		runner.executeScanDirectory();
		assertEquals(2, runner.buildSummary().getScanLogs());

		// a directory to include written as a path keeps the scan to that directory
		runner.getScanConf().setDirectoriesToInclude("*/app/");
		runner.executeScanDirectory();
		assertEquals(1, runner.buildSummary().getScanLogs());

		runner.setScanPath(new File(logs, "missing").getPath());
		try {
			runner.executeScanDirectory();
			throw new AssertionError("a missing folder is scanned");
		} catch (MiddlewareNotDirectoryException expected) {
		}
	}

	@Test
	public void scanTaskRunAgainKeepsOneLogPerFile() throws Exception {
		File logs = tmp.newFolder("tasklogs");
		for (String name : new String[] { "mu", "nu" }) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < 10; i++) {
				text.append("2024-03-01 10:").append(10 + i).append(":00,100 INFO [main] com.acme.Service - scan ").append(name).append(" entry ").append(i).append('\n');
			}
			Files.write(new File(logs, name + ".log").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"), null,
					new LocalizationService());
			ScanTask task = new ScanTask();
			task.setId("scanTask");
			task.setName("scanTask");
			task.setParentModuleId("rootModule");
			task.setScanConfigurationFilePath(null);
			task.setScanPath(logs.getPath());
			task.setScanConf(new ScanConfiguration());
			task.setUseIdInNodeName(true);
			task.execute();
			task.execute();
		}
		int found = 0;
		for (ModuleMember log : SiteManagment.getInstance().getAllLogBrowsersIds()) {
			found += log.getId().startsWith("mu_log") || log.getId().startsWith("nu_log") ? 1 : 0;
		}
		assertEquals(2, found);
	}
}
