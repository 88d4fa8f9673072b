package zalmerio.logic.atomic.admin.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;

/** Two builders on one database: each update loads the atomic paradigms that the other one saved. */
public class DBAtomicConfigurationBuilderTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String URL = "jdbc:hsqldb:mem:atomicparadigms";

	static final String COLUMNS = "ID, NAME, DESCRIPTION, DATA_SOURCE_ID, FILTER_ID, TYPE, DATA, STATE, COUNTER FROM ATOMIC_PARADIGM";

	static DBAtomicConfigurationBuilder builder() {
		DBAtomicConfigurationBuilder builder = new DBAtomicConfigurationBuilder();
		builder.setConfiguration(XMLUtil.parseString("<AtomicConfiguration><Account id=\"atomicDB\"/></AtomicConfiguration>"));
		builder.getAtomicConfiguration();
		return builder;
	}

	static ZalmeRioAtomicParadigm paradigm(String name) {
		ZalmeRioAtomicParadigm paradigm = new ZalmeRioAtomicParadigm();
		paradigm.setName(name);
		paradigm.setType("log");
		paradigm.setDataSourceId("1");
		return paradigm;
	}

	@Test
	public void updateLoadsWhatAnotherWriterSavedBeforeTheOwnSave() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/db", "conf/general");
		File sqls = new File(tmp.getRoot(), "conf/db/hsql/sqls");
		sqls.mkdirs();
		try (FileWriter w = new FileWriter(new File(sqls, "atomicParadigm.xml"))) {
			w.write("<sqls><sql key=\"initAtomicParadigms\">SELECT " + COLUMNS + " WHERE STATE = 0</sql>"
					+ "<sql key=\"initNewAtomicParadigms\">SELECT " + COLUMNS + " WHERE COUNTER &gt; ?</sql>"
					+ "<sql key=\"createNewAtomicParadigm\">INSERT INTO ATOMIC_PARADIGM (NAME, DESCRIPTION, DATA_SOURCE_ID, FILTER_ID, TYPE, DATA, COUNTER, TIMESTAMP, STATE)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)</sql>"
					+ "<sql key=\"getLastAtomicParadigmId\">SELECT MAX(ID) FROM ATOMIC_PARADIGM</sql>"
					+ "<sql key=\"isAtomicConfigurationChanged\">SELECT COUNT(*) FROM ATOMIC_PARADIGM WHERE COUNTER &gt; ?</sql>"
					+ "<sql key=\"initDataSource\">SELECT ID, NAME, DESCRIPTION, NODE_ID, LBM_ID, FILTER_ID FROM DATA_SOURCE</sql></sqls>");
		}
		DBAccount account = new DBAccount();
		account.setId("atomicDB");
		account.setAccountName("atomic paradigms");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString(URL);
		account.setUserName("sa");
		account.setPassword("");
		account.setDriverType("hsql");
		AddressBook.getInstance().addAccount(account);
		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE ATOMIC_PARADIGM (ID INTEGER IDENTITY, NAME VARCHAR(255), DESCRIPTION VARCHAR(255), DATA_SOURCE_ID VARCHAR(32),"
					+ " FILTER_ID VARCHAR(32), TYPE VARCHAR(32), DATA LONGVARCHAR, COUNTER INTEGER, TIMESTAMP BIGINT, STATE INTEGER)");
			st.execute("CREATE TABLE DATA_SOURCE (ID INTEGER IDENTITY, NAME VARCHAR(255), DESCRIPTION VARCHAR(255), NODE_ID VARCHAR(32),"
					+ " LBM_ID VARCHAR(32), FILTER_ID VARCHAR(32))");
		}

		DBAtomicConfigurationBuilder first = builder();
		DBAtomicConfigurationBuilder second = builder();
		second.saveAtomic(paradigm("payments"));
		first.saveAtomic(paradigm("refunds"));

		assertTrue(first.isConfigurationChanged());
		first.updateConfiguration();
		assertEquals(2, first.getAtomicConfiguration().getParadigms().length);
		second.updateConfiguration();
		assertEquals(2, second.getAtomicConfiguration().getParadigms().length);
	}
}
