package zalmerio.eye.jaas.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;

/** User management: users added to or removed from the realm are kept in its files, passwords hashed. */
public class ZalmerioMemoryRealmTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ZalmerioMemoryRealm realm(File users, File groups, File policies) throws Exception {
		ZalmerioMemoryRealm realm = new ZalmerioMemoryRealm(users, groups, policies);
		realm.setPasswordEncoder(new PasswordEncoder("SHA-256"));
		realm.load();
		return realm;
	}

	@Test
	public void addedUserIsSavedWithAHashedPasswordAndRemovedUserIsGone() throws Exception {
		File users = tmp.newFile("users.xml"), groups = tmp.newFile("groups.xml"), policies = tmp.newFile("policies.xml");
		Files.write(users.toPath(), "<Repository/>".getBytes());
		Files.write(groups.toPath(), "<Repository><Group classKey=\"zalmerio.eye.entities.ZalmerioGroup\" name=\"All\"/></Repository>".getBytes());
		Files.write(policies.toPath(), "<Repository/>".getBytes());

		realm(users, groups, policies).addUser(new ZalmerioUser("Bob"), "s3cret!");
		assertFalse(new String(Files.readAllBytes(users.toPath())).contains("s3cret!"));

		ZalmerioMemoryRealm reloaded = realm(users, groups, policies);
		assertNotNull(reloaded.getUser("bob"));
		assertTrue(reloaded.autenticate("BOB", "s3cret!"));
		assertFalse(reloaded.autenticate("bob", "other"));

		reloaded.removeUser("Bob");
		assertNull(realm(users, groups, policies).getUser("bob"));
	}

	@Test
	public void aGroupListedAmongItsOwnGroupsIsNotItsOwnMember() throws Exception {
		File users = tmp.newFile("users.xml"), groups = tmp.newFile("groups.xml"), policies = tmp.newFile("policies.xml");
		Files.write(users.toPath(), "<Repository/>".getBytes());
		Files.write(groups.toPath(), ("<Repository><Group classKey=\"zalmerio.eye.entities.ZalmerioGroup\" name=\"All\"/>"
				+ "<Group classKey=\"zalmerio.eye.entities.ZalmerioGroup\" name=\"ops\"><AssociatedGroup name=\"ops\"/></Group></Repository>").getBytes());
		Files.write(policies.toPath(), "<Repository/>".getBytes());

		ZalmerioGroup ops = realm(users, groups, policies).getGroup("ops");
		assertTrue(ops.getAllMembers().isEmpty());
	}
}
