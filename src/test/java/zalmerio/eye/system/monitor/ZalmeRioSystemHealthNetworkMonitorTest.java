package zalmerio.eye.system.monitor;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.SystemAlertsManager.SystemAlertsTypes;
import zalmerio.eye.system.health.SystemHealthHelper;

/** The network monitor's alerts on a path are kept under that path's own key. */
public class ZalmeRioSystemHealthNetworkMonitorTest {

	@BeforeClass
	public static void siteRootWithShippedSettings() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	@Test
	public void pathBackToHealthyAfterAnAlertGetsItsPositiveAlert() {
		ZalmeRioSystemHealthNetworkMonitor monitor = new ZalmeRioSystemHealthNetworkMonitor();
		monitor.config = new SystemHealthMonitorConfiguration();
		monitor.setKey("monitor_network");
		String path = "/data/collection";
		String pathKey = monitor.getMachineKey() + "_" + SystemHealthHelper.replaceKeySpecialChars(path);
		SystemAlertsManager alerts = SystemAlertsManager.getInstance();
		alerts.updateLatestAlertTimestamp(SystemAlertsTypes.CONFIGURATION_RESPONSE_TIME, pathKey, System.currentTimeMillis());

		SystemHealthRepositoryDiskRTData healthy = new SystemHealthRepositoryDiskRTData("rt");
		healthy.setPath(path);
		healthy.setSeverity(1);
		monitor.checkForMonitor(Collections.singletonList(healthy), path);

		// the positive alert clears the path's latest alert time
		assertEquals(-1, alerts.getLatestAlertTimestamp(SystemAlertsTypes.CONFIGURATION_RESPONSE_TIME, pathKey));
	}
}
