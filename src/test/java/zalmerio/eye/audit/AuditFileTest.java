package zalmerio.eye.audit;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.site.SystemUserConext;

/** With auditing on, a user's action and a system action reach their rolling files under the root's log/audit/ (log4j2.xml). */
public class AuditFileTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void userAndSystemActionsAreWrittenToTheAuditFiles() throws Exception {
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general");
		Configuration.getInstance();
		AuditManager audit = AuditManager.getInstance();
		audit.setEnabled(true);
		audit.write(10, null, "LOGIN", "login/logout", "SECURITY", "login with username alice ok");
		audit.write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Recycle ZalmeRio", "JOBS", "ZalmeRio is recycling manually");

		File folder = new File(tmp.getRoot(), "log/audit");
		String user = Files.readString(new File(folder, "audit.log").toPath());
		assertTrue(user, user.contains("[LOGIN] [login/logout] [SECURITY]") && user.contains("login with username alice ok"));
		String system = Files.readString(new File(folder, "systemaudit.log").toPath());
		assertTrue(system, system.contains("[CHANGE] [Recycle ZalmeRio] [JOBS]") && system.contains("ZalmeRio is recycling manually"));
	}
}
