package zalmerio.eye.audit;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;

/** Audit trail: the manager passes an action to its writer only when auditing is on, detailed enough and of a listed type. */
public class AuditManagerTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
	}

	@Test
	public void actionsAreFilteredByStateLevelAndType() {
		List<String> written = new ArrayList<String>();
		AuditManager manager = AuditManager.getInstance();
		manager.setAuditWriter(new AuditWriter() {
			@Override
			public void write(String ip, String user, String type, String action, String context, String message,
					String threadName, String sessionId, String userGroups, String clientIp, String hostName) {
				written.add(type + ":" + action + ":" + user);
			}
		});
		manager.setEnabled(false);
		manager.write(10, null, "LOGS", "add log", "ADMIN", "off");
		assertEquals(0, written.size());

		manager.setEnabled(true);
		manager.setAuditLevel(20);
		manager.write(30, null, "LOGS", "too detailed", "ADMIN", "dropped");
		manager.write(10, null, "LOGS", "add log", "ADMIN", "kept");
		manager.addType("LOGS");
		manager.write(10, null, "VIEW", "open view", "ADMIN", "other type");
		assertEquals(List.of("LOGS:add log:-"), written);
		manager.clearTypes();
		manager.setEnabled(false);
	}
}
