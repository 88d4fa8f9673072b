package zalmerio.eye.media.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.system.health.ZalmeRioSystemHealth;

/** J11: DBMedia connects to an in-memory HSQLDB database, lists its tables and reads a table's columns and rows. */
public class DBMediaTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		File conf = new File(tmp.getRoot(), "conf/general");
		conf.mkdirs();
		Files.copy(new File("src/main/webapp/conf/general/systemHealth.xml").toPath(), new File(conf, "systemHealth.xml").toPath());
		ZalmeRioSystemHealth.startSystemHealth();
	}

	@Test
	public void tableOfTheDatabaseIsReadThroughTheMedia() throws Exception {
		String url = "jdbc:hsqldb:mem:j11";
		Class.forName("org.hsqldb.jdbcDriver");
		Connection c = DriverManager.getConnection(url, "sa", "");
		Statement st = c.createStatement();
		st.execute("CREATE TABLE EVENTS (ID INTEGER, MSG VARCHAR(50))");
		st.execute("INSERT INTO EVENTS VALUES (1, 'started')");

		DBAccount account = new DBAccount();
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString(url);
		account.setUserName("sa");
		account.setPassword("");
		account.setEnabled(true);
		DBMedia media = new DBMedia();
		try {
			assertTrue(media.getLastErrorMessage(), media.connect(account));
			assertTrue(Arrays.asList(media.getDBTablesNames()).contains("PUBLIC.EVENTS"));
			ResultSet rs = media.executeQuery("SELECT * FROM EVENTS");
			assertArrayEquals(new String[] {"ID", "MSG"}, media.getColumnNames());
			assertTrue(rs.next());
			assertEquals("started", rs.getString("MSG"));
		} finally {
			media.close();
			c.close();
		}
	}
}
