package zalmerio.eye.data.util.transformers;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;

/** SQL log columns: the first value of a query that takes other columns of the row, on an in-memory HSQLDB database. */
public class SqlDataTransformerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String URL = "jdbc:hsqldb:mem:sqltransformer";
	private static Connection connection;

	@BeforeClass
	public static void database() throws Exception {
		ShippedSettings.copy(tmp.getRoot().toPath(), "");
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		Class.forName("org.hsqldb.jdbcDriver");
		connection = DriverManager.getConnection(URL, "sa", "");
		Statement st = connection.createStatement();
		st.execute("CREATE TABLE PEOPLE (ID INTEGER, NAME VARCHAR(50), TEAM VARCHAR(50))");
		st.execute("INSERT INTO PEOPLE VALUES (1, 'O''Brien', 'support')");
		st.execute("INSERT INTO PEOPLE VALUES (2, 'Smith', 'sales')");
		DBAccount account = new DBAccount();
		account.setId("people");
		account.setAccountName("people");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString(URL);
		account.setUserName("sa");
		account.setPassword("");
		account.setEnabled(true);
		AddressBook.getInstance().addAccount(account);
	}

	@AfterClass
	public static void close() throws Exception {
		connection.close();
	}

	private static Object lookUp(String sql, Object value) {
		Object[] row = { value, null };
		new SqlDataTransformer("people", sql, 1).transformDataPattern(row);
		return row[1];
	}

	@Test
	public void columnValuesAreLookedUpAsTheyAre() {
		assertEquals("support", lookUp("select TEAM from PEOPLE where NAME=''{0}''", "O'Brien"));
		assertEquals("support", lookUp("select TEAM from PEOPLE where NAME={0}", "O'Brien"));
		assertEquals("support", lookUp("select TEAM from PEOPLE where NAME like ''%{0}%''", "Bri"));
		assertEquals("sales", lookUp("select TEAM from PEOPLE where ID={0}", "2"));
	}
}
