package zalmerio.eye.logcollection.adapters;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;

public class ZalmerioCollectionAdapterTest {

	@Test
	public void initFailureAlertCarriesErrorsAndAddressees() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		SystemAlertsManager manager = SystemAlertsManager.getInstance();
		manager.dispose();
		ZalmerioCollectionAdapter adapter = new ZalmerioCollectionAdapter();
		adapter.setRequest(new AdapterCollectionRequest());
		MailTask mail = new MailTask();
		mail.setToId("ops@example.com");
		adapter.getTasks().add(mail);
		adapter.sendAlert("collector failed", "access denied", new CollectionAdapterStatus());
		Field queue = SystemAlertsManager.class.getDeclaredField("systemAlertsToStoreQueue");
		queue.setAccessible(true);
		SystemAlert alert = ((List<SystemAlert>) queue.get(manager)).get(0);
		assertEquals("access denied", alert.getExtraData().get("ERRORS"));
		assertEquals(List.of("ops@example.com"), alert.getExtraData().get(SystemAlert.ALERT_EMAIL_ADDRESSES));
	}
}
