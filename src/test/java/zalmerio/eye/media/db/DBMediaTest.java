package zalmerio.eye.media.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;

/** J11 database tables as logs: the DB media lists a database's tables, describes their columns and reads rows. */
public class DBMediaTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void tablesColumnsAndRowsOfAnInMemoryDatabase() throws Exception {
		DBAccount account = new DBAccount();
		account.setId("db1");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString("jdbc:hsqldb:mem:dbmediatest");
		account.setUserName("sa");
		account.setPassword("");
		DBMedia media = new DBMedia();
		assertTrue(media.getLastErrorMessage(), media.connect(account));
		try {
			media.executeUpdate(new String[] { "CREATE TABLE APP_EVENTS (ID INTEGER, MSG VARCHAR(200))",
					"INSERT INTO APP_EVENTS VALUES (1, 'started')" });

			assertTrue(Arrays.toString(media.getDBTablesNames()), Arrays.asList(media.getDBTablesNames()).contains("APP_EVENTS"));
			String[][] description = media.getTableDescription("APP_EVENTS");
			System.out.println(Arrays.deepToString(description));
			ResultSet rs = media.executeQuery("SELECT MSG FROM APP_EVENTS WHERE ID = 1");
			assertTrue(rs.next());
			assertEquals("started", rs.getString(1));
		} finally {
			media.close();
		}
	}
}
