package zalmerio.logic.brain.admin.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.brain.admin.db.actions.DBActionsBuilder;
import zalmerio.logic.brain.admin.db.routine.DBRoutinesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLSystemOutActionBuilder;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigmInfo;

/**
 * The logic engine's database builders on an in-memory HSQLDB, with the statements they name
 * written into the test's settings root.
 */
public class DBConfigurationBuildersTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String URL = "jdbc:hsqldb:mem:brainbuilders";

	static DBMedia db;

	@BeforeClass
	public static void rootWithStatements() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general");
		File sqls = new File(tmp.getRoot(), "conf/db/default/sqls");
		sqls.mkdirs();
		write(new File(sqls, "generalConfiguration.xml"), "<sqls>"
				+ "<sql key=\"getActions\">SELECT ID, NAME, DESCRIPTION, TYPE, DATA, STATE, COUNTER FROM ACTIONS WHERE COUNTER &gt; ? ORDER BY COUNTER</sql>"
				+ "</sqls>");
		write(new File(sqls, "routineParadigm.xml"), "<sqls>"
				+ "<sql key=\"addRoutineParadigmInfo\">SELECT NAME, VAL FROM ROUTINE_INFO WHERE ROUTINE_ID = ?</sql>"
				+ "</sqls>");

		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE ACTIONS (ID INTEGER, NAME VARCHAR(255), DESCRIPTION VARCHAR(255), TYPE VARCHAR(32), DATA VARCHAR(4096), STATE INTEGER, COUNTER INTEGER)");
			st.execute("CREATE TABLE ROUTINE_INFO (ROUTINE_ID INTEGER, NAME VARCHAR(255), VAL VARCHAR(255))");
		}

		DBAccount account = new DBAccount();
		account.setId("brainBuildersDB");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString(URL);
		account.setUserName("sa");
		account.setPassword("");
		account.setDriverType("hsql");
		db = new DBMedia();
		db.connect(account);
	}

	static void write(File f, String text) throws Exception {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	static void insert(String sql, Object... values) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	public void anActionWithAnUnknownBuilderDoesNotStopTheOthersLoading() throws Exception {
		String data = XMLUtil.getXml(new XMLSystemOutActionBuilder().getElementForAction(null, new SystemOutAlertAction()), true);
		String sql = "INSERT INTO ACTIONS VALUES (?, 'a', '', 'sysout', ?, 0, ?)";
		insert(sql, 1, "<Action builderKey=\"zalmerio.NoSuchActionBuilder\"/>", 1);
		insert(sql, 2, data, 2);

		AlertAction[] actions = new DBActionsBuilder().createActions(db);

		assertEquals(1, actions.length);
		assertEquals("2", actions[0].getId());
	}

	@Test
	public void aRoutineKeepsItsSavedInfoWhenLoaded() throws Exception {
		insert("INSERT INTO ROUTINE_INFO VALUES (?, ?, ?)", 5, RoutineParadigmInfo.ROUTINE_ALGORITHM, "single");
		AtomicRoutineParadigm routine = new AtomicRoutineParadigm();
		routine.setId("5");

		new DBRoutinesParadigmBuilder() {
			{
				addRoutineInfo(db, routine);
			}
		};

		assertEquals("single", routine.getRoutineInfo().getProperty(RoutineParadigmInfo.ROUTINE_ALGORITHM));
	}
}
