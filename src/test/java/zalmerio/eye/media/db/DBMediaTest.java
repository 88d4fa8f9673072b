package zalmerio.eye.media.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.ShippedSettings;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.media.AddressBook;
import zalmerio.middleware.bl.manager.addata.AddLogDataHandler;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.db.DBAddLogParams;
import zalmerio.middleware.bl.manager.addata.pojo.DBColumn;

/**
 * DBMedia connects to an in-memory HSQLDB database (standalone, no system health running),
 * lists its tables and reads a table's columns and rows; a log selected by ONLINE_DB_LOG_TYPE
 * gives the columns and rows of its query.
 */
public class DBMediaTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String URL = "jdbc:hsqldb:mem:j11";
	private static Connection connection;

	@BeforeClass
	public static void database() throws Exception {
		ShippedSettings.copy(tmp.getRoot().toPath(), "");
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		Class.forName("org.hsqldb.jdbcDriver");
		connection = DriverManager.getConnection(URL, "sa", "");
		Statement st = connection.createStatement();
		st.execute("CREATE TABLE EVENTS (ID INTEGER, MSG VARCHAR(50))");
		st.execute("INSERT INTO EVENTS VALUES (1, 'started')");
		st.execute("INSERT INTO EVENTS VALUES (2, 'stopped')");
	}

	private static DBAccount account() {
		DBAccount account = new DBAccount();
		account.setId("events");
		account.setAccountName("events");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString(URL);
		account.setUserName("sa");
		account.setPassword("");
		account.setEnabled(true);
		return account;
	}

	@Test
	public void tableOfTheDatabaseIsReadThroughTheMedia() throws Exception {
		DBMedia media = new DBMedia();
		try {
			assertTrue(media.getLastErrorMessage(), media.connect(account()));
			assertTrue(Arrays.asList(media.getDBTablesNames()).contains("PUBLIC.EVENTS"));
			ResultSet rs = media.executeQuery("SELECT * FROM EVENTS");
			assertArrayEquals(new String[] {"ID", "MSG"}, media.getColumnNames());
			assertTrue(rs.next());
			assertEquals("started", rs.getString("MSG"));
		} finally {
			media.close();
		}
	}

	@Test
	public void lastDataOfAQueryCountsOnlyTheRowsEqualToTheLastValue() throws Exception {
		DBMedia media = new DBMedia();
		try {
			assertTrue(media.getLastErrorMessage(), media.connect(account()));
			Properties last = new Properties();
			assertEquals(2, media.putQueryResultAtLocation("SELECT * FROM EVENTS WHERE ID > [LAST_ID] ORDER BY ID", "events", tmp.newFile(), null, -1,
					new Properties(), last));
			assertEquals("2", last.getProperty("ID.name"));
			assertEquals("1", last.getProperty("ID.count"));
		} finally {
			media.close();
		}
	}

	@Test
	public void logSelectedByOnlineDbTypeGivesTheColumnsAndRowsOfItsQuery() throws Exception {
		AddressBook.getInstance().addAccount(account());
		AddLogParams params = new ObjectMapper().readValue("{\"logSourceType\":\"ONLINE_DB_LOG_TYPE\",\"connectionLogParams\":{\"accountId\":\"events\"},"
				+ "\"basicLogParams\":{\"logName\":\"events\"},\"dbparams\":{\"query\":\"SELECT * FROM EVENTS\"}}", AddLogParams.class);
		assertTrue(params instanceof DBAddLogParams);

		// as updating a log being added does
		SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("ONLINE_DB_LOG_TYPE");
		builder.updateWithDefaultPattern();
		params.updateBuilder(builder);
		builder.resetLogDataSource();
		builder.updateBuilder();

		List<String> columns = new ArrayList<String>();
		for (DBColumn column : new AddLogDataHandler().getDatabaseColumns(builder)) {
			columns.add(column.getName());
		}
		assertEquals(Arrays.asList("ID", "MSG"), columns);
		String[] rows = LogAdminHelper.readLines(builder.getLogBrowserManager(), 10, true, false);
		assertEquals(2, rows.length);
		assertTrue(rows[1], rows[1].contains("stopped"));
	}
}
