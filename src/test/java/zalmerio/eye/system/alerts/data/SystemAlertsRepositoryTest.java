package zalmerio.eye.system.alerts.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsFilter;

/** System alerts written to the alerts store are read back, latest first, through the list's filters. */
public class SystemAlertsRepositoryTest {

	@BeforeClass
	public static void siteRootWithShippedSettings() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	@Test
	public void levelFilterStillGivesTheRequestedNumberOfLatestAlerts() {
		ZalmeRioSystemAlertFileHandler fileHandler = new ZalmeRioSystemAlertFileHandler();
		fileHandler.setDirectory(SystemAlertsRepository.SYSTEM_ALERTS_FILES_FOLDER);
		fileHandler.setFactory(FilePersistencyFactory.getFilePersistencyFactory("SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE"));
		assertTrue(fileHandler.init());
		SystemAlertsRepository repository = new SystemAlertsRepository();
		for (int i = 0; i < 6; i++) {
			SystemAlert alert = new SystemAlert(5, "k" + i, "policy", "template", i % 2 == 0 ? 1 : 2, "SYSTEM_HEALTH", "alert " + i);
			alert.setExtraData(new HashMap<String, Object>());
			repository.storeAlert(alert, fileHandler, i == 5);
		}

		SystemAlertsFilter filter = new SystemAlertsFilter();
		filter.setReadLast(true);
		filter.setNumberOfAlerts(3);
		filter.setLevel(1);
		SystemAlertsRepositoryResponse response = repository.getSystemAlerts(filter);

		List<String> keys = new ArrayList<String>();
		for (SystemAlert alert : response.getSystemAlerts()) {
			keys.add(alert.getKey());
		}
		Collections.sort(keys);
		assertEquals(Arrays.asList("k0", "k2", "k4"), keys);
	}
}
