package zalmerio.eye.system.alerts.exceptions;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;

/** The system alert exceptions a user adds are kept in their settings file. */
public class SystemAlertsExceptionsManagerTest {

	@BeforeClass
	public static void siteRootWithShippedSettings() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	@Test
	public void exceptionAddedOnFirstUseIsWrittenToItsFile() throws Exception {
		SystemAlertsExceptionsManager manager = SystemAlertsExceptionsManager.getInstance();
		manager.addSystemAlertsException(5, "disk", "known full disk");
		manager.save();

		String xml = new String(Files.readAllBytes(SystemAlertsExceptionsManager.SYSTEM_ALERTS_EXCEPTIONS_FILE.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("disk") && xml.contains("known full disk"));
	}
}
