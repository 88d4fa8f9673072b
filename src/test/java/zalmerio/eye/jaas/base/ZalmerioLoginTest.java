package zalmerio.eye.jaas.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.callback.SimpleCallbackHandler;

/** Web login: the JAAS login module checks the name and password against the users realm. */
public class ZalmerioLoginTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String xml) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void loginAcceptsTheRightPasswordOnlyAndReturnsTheRealmUser() throws Exception {
		File groups = write("groups.xml", "<Groups><Group classKey=\"zalmerio.eye.entities.ZalmerioGroup\" name=\"All\"/></Groups>");
		File users = write("users.xml", "<Users><User classKey=\"zalmerio.eye.entities.ZalmerioUser\" name=\"Alice\" password=\"secret\"/></Users>");
		File policies = write("policies.xml", "<Policies/>");
		ZalmerioMemoryRealm realm = new ZalmerioMemoryRealm(users, groups, policies);
		realm.load();
		SecurityInfo info = new SecurityInfo();
		info.setRealm(realm);
		ZalmerioLogin login = new ZalmerioLogin();
		login.setSecurityInfo(info);
		login.setValidator(realm.createValidator());

		SecurityPrincipal principal = login.authenticate(new SimpleCallbackHandler("alice", "secret"));
		assertNotNull(principal);
		assertEquals("Alice", principal.getUser().getName());

		login.setValidator(realm.createValidator());
		assertNull(login.authenticate(new SimpleCallbackHandler("alice", "wrong")));
	}
}
