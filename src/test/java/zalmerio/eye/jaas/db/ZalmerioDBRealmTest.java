package zalmerio.eye.jaas.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.base.PasswordEncoder;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

/** Database login: users, groups and policies kept in database tables through the SQL that ships (zalmerioRealm.xml). */
public class ZalmerioDBRealmTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		File sqls = new File(tmp.getRoot(), "conf/db/default/sqls");
		sqls.mkdirs();
		Files.copy(new File("src/main/webapp/conf/db/default/sqls/zalmerioRealm.xml").toPath(), new File(sqls, "zalmerioRealm.xml").toPath());
		// the database media reports its connections to the system health
		File general = new File(tmp.getRoot(), "conf/general");
		general.mkdirs();
		Files.copy(new File("src/main/webapp/conf/general/systemHealth.xml").toPath(), new File(general, "systemHealth.xml").toPath());
		ZalmeRioSystemHealth.startSystemHealth();
	}

	private static ZalmerioDBRealm realm(DBAccount account) throws Exception {
		ZalmerioDBRealm realm = new ZalmerioDBRealm(account);
		realm.setPasswordEncoder(new PasswordEncoder("SHA-256"));
		realm.load();
		return realm;
	}

	@Test
	public void userAddedToTheDatabaseLogsInAndHoldsItsGroupsPolicy() throws Exception {
		String url = "jdbc:hsqldb:mem:j03realm";
		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			// the tables that the file's comment names
			st.execute("CREATE TABLE ZALMERIO_PRINCIPALS (NAME VARCHAR(200), DISPLAY_NAME VARCHAR(200), DESCRIPTION VARCHAR(1000),"
					+ " TYPE VARCHAR(20), FLAGS INTEGER, INFO VARCHAR(1000), MODIFIED_TIME BIGINT, STATE INTEGER)");
			st.execute("CREATE TABLE ZALMERIO_PASSWORDS (NAME VARCHAR(200), PASSWORD VARCHAR(200))");
			st.execute("CREATE TABLE ZALMERIO_ASSOCIATED_GROUPS (NAME VARCHAR(200), GROUP_NAME VARCHAR(200), TYPE VARCHAR(20))");
			st.execute("CREATE TABLE ZALMERIO_PRINCIPAL_POLICIES (NAME VARCHAR(200), POLICY_NAME VARCHAR(200))");
			st.execute("CREATE TABLE ZALMERIO_POLICY_ACTIONS (POLICY_NAME VARCHAR(200), ACTION VARCHAR(200))");

			DBAccount account = new DBAccount();
			account.setDriverName("org.hsqldb.jdbcDriver");
			account.setDriverType("hsqldb");
			account.setConnectionString(url);
			account.setUserName("sa");
			account.setPassword("");
			account.setEnabled(true);

			ZalmerioDBRealm realm = realm(account);
			realm.addGroup(new ZalmerioGroup("All"));
			ZalmerioPolicy policy = new ZalmerioPolicy("operating");
			policy.addAction("addLog");
			realm.addPolicy(policy);
			ZalmerioGroup group = new ZalmerioGroup("operators");
			group.setPolicy(policy);
			realm.addGroup(group);
			ZalmerioUser user = new ZalmerioUser("Bob", "Bob");
			user.addAssociatedGroup(group, true);
			realm.addUser(user, "s3cret!");

			// another realm reads them back from the tables
			ZalmerioDBRealm reloaded = realm(account);
			assertTrue(reloaded.autenticate("bob", "s3cret!"));
			assertFalse(reloaded.autenticate("bob", "other"));
			ZalmerioUser bob = reloaded.getUser("bob");
			assertNotNull(bob);
			assertTrue(bob.isHavePermission("addLog"));
			assertFalse(bob.isHavePermission("general"));

			reloaded.removeUser("Bob");
			assertNull(realm(account).getUser("bob"));
		}
	}

	@Test
	public void withoutTheCacheUsersAreListedFromTheTablesWithTheirPolicy() throws Exception {
		String url = "jdbc:hsqldb:mem:j03nocache";
		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE ZALMERIO_PRINCIPALS (NAME VARCHAR(200), DISPLAY_NAME VARCHAR(200), DESCRIPTION VARCHAR(1000),"
					+ " TYPE VARCHAR(20), FLAGS INTEGER, INFO VARCHAR(1000), MODIFIED_TIME BIGINT, STATE INTEGER)");
			st.execute("CREATE TABLE ZALMERIO_PASSWORDS (NAME VARCHAR(200), PASSWORD VARCHAR(200))");
			st.execute("CREATE TABLE ZALMERIO_ASSOCIATED_GROUPS (NAME VARCHAR(200), GROUP_NAME VARCHAR(200), TYPE VARCHAR(20))");
			st.execute("CREATE TABLE ZALMERIO_PRINCIPAL_POLICIES (NAME VARCHAR(200), POLICY_NAME VARCHAR(200))");
			st.execute("CREATE TABLE ZALMERIO_POLICY_ACTIONS (POLICY_NAME VARCHAR(200), ACTION VARCHAR(200))");
			DBAccount account = new DBAccount();
			account.setDriverName("org.hsqldb.jdbcDriver");
			account.setDriverType("hsqldb");
			account.setConnectionString(url);
			account.setUserName("sa");
			account.setPassword("");
			account.setEnabled(true);

			ZalmerioDBRealm realm = new ZalmerioDBRealm(account);
			realm.useCacheMemory = false;
			realm.load();
			realm.addGroup(new ZalmerioGroup("All"));
			ZalmerioPolicy policy = new ZalmerioPolicy("operating");
			policy.addAction("addLog");
			realm.addPolicy(policy);
			ZalmerioUser user = new ZalmerioUser("Bob", "Bob");
			user.setPolicy(policy);
			realm.addUser(user, "s3cret!");

			Collection users = realm.getUsers();
			assertEquals(1, users.size());
			ZalmerioUser bob = (ZalmerioUser) users.iterator().next();
			assertEquals("operating", bob.getPolicy().getName());
		}
	}
}
