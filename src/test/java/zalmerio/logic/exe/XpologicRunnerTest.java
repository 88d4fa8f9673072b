package zalmerio.logic.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.data.aggregation.Aggregator;
import zalmerio.logic.ui.admin.system.LogicCreatorManager;
import zalmerio.logic.ui.ctrl.CtrlMgr;

/**
 * J53 (behind the licence check of ConfigMgr.init): on an HSQLDB built by the shipped schema, the control
 * manager loads its workspace and online session through the shipped statements, the runner starts on it,
 * the Aggregator counts the transactions of a paradigm by status value, and DataServices, started twice as the
 * runner starts them, moves them to the history.
 */
public class XpologicRunnerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String URL = "jdbc:hsqldb:mem:logicengine";

	@BeforeClass
	public static void rootWithLogicConfiguration() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		System.setProperty("java.awt.headless", "true");
		Path from = new File("src/main/webapp/conf/db").toPath();
		Path to = new File(tmp.getRoot(), "conf/db").toPath();
		File logic = new File(tmp.getRoot(), "conf/logic");
		logic.mkdirs();
		new File(tmp.getRoot(), "conf/general").mkdirs();
		Files.copy(new File("src/main/webapp/conf/general/systemHealth.xml").toPath(), new File(tmp.getRoot(), "conf/general/systemHealth.xml").toPath());
		ZalmeRioSystemHealth.startSystemHealth();
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			Files.copy(p, to.resolve(from.relativize(p).toString()));
		}
		write(new File(logic, "logicConf.xml"), "<LogicConfiguration name=\"Zalmerio Logic\">"
				+ "<CtrlMgrConfiguration class=\"zalmerio.logic.ui.ctrl.admin.db.CtrlMgrDbHandler\">"
				+ "<Account id=\"xpologicDB\" datatype=\"masterDb\"/></CtrlMgrConfiguration></LogicConfiguration>");
		write(new File(logic, "logicDataConf.xml"), "<LogicData><Account id=\"xpologicDB\"/>"
				+ "<DataService active=\"false\" type=\"aggregation\" classKey=\"zalmerio.logic.data.aggregation.AggregationConfiguration\" name=\"aggregation\">"
				+ "<Server classKey=\"zalmerio.logic.data.aggregation.AggregationServer\" name=\"aggregationServer\"/>"
				+ "<HouryAggregation cron=\"0/1 * * * * ?\"/><DailyAggregation cron=\"0 0 0 * * ?\"/></DataService>"
				+ "<DataService active=\"true\" type=\"integrity\" classKey=\"zalmerio.logic.data.integerity.IntegrityConfiguration\" name=\"integrity\">"
				+ "<Server classKey=\"zalmerio.logic.data.integerity.SqlExecutionEngine\" name=\"sqlExecutionEngine\"/>"
				+ "<JobInfo classKey=\"zalmerio.logic.data.SqlScript\" id=\"toHistory\" name=\"toHistory\" module=\"integrity\">"
				+ "<SqlStatment key=\"fillTransactionIdTemp\"/><SqlStatment key=\"copyTransactionRuntimeToHistory\"/>"
				+ "<SqlStatment key=\"copyStatusToTransactionHistory\"/></JobInfo>"
				+ "<Runner classKey=\"zalmerio.logic.data.integerity.RuntimeToHistorySQL\" id=\"r1\" name=\"toHistoryRunner\" jobInfoId=\"toHistory\" cron=\"0/1 * * * * ?\"/>"
				+ "</DataService></LogicData>");

		DBAccount account = new DBAccount();
		account.setId("xpologicDB");
		account.setAccountName("Zalmerio logic DB");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString(URL);
		account.setUserName("sa");
		account.setPassword("");
		account.setDriverType("hsql");
		AddressBook.getInstance().addAccount(account);

		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			for (String sql : LogicCreatorManager.getInstance().getSqlStatements("hsql", "buildXpologic")) {
				st.execute(sql);
			}
			st.execute("INSERT INTO WORKSPACE (NAME, DESCRIPTION, TIMESTAMP, STATE) VALUES ('payments', '', 1, 0)");
			st.execute("INSERT INTO SESSION_PARADIGM (WORKSPACE_ID, NAME, CRON, TIMESTAMP, STATE, HOURS_TO_KEEP) VALUES (0, 'online', '', 1, 0, 24)");
			st.execute("INSERT INTO TRANSACTION_PARADIGM (NAME) VALUES ('transfer')");
			st.execute("INSERT INTO PARADIGM_STATUS VALUES (0, 1, 2)");
			for (int i = 0; i < 2; i++) {
				st.execute("INSERT INTO TRANSACTION_RUNTIME (PARADIGM_ID, CREATED_TIME) VALUES (0, " + i + ")");
				st.execute("INSERT INTO STATUS_TO_TRANSACTION_RUNTIME VALUES (" + i + ", 1, 2)");
			}
		}
	}

	static void write(File f, String text) throws Exception {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	static long count(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	static long waitFor(String sql, long expected) throws Exception {
		long value = -1;
		for (int i = 0; i < 100 && value != expected; i++) {
			Thread.sleep(100);
			value = count(sql);
		}
		return value;
	}

	@Test
	public void runnerDataServicesAndAggregatorRunTheirStatements() throws Exception {
		ConfigMgr configMgr = ConfigMgr.getInstance();
		configMgr.setConfFile(new File(tmp.getRoot(), "conf/logic/logicConf.xml").getAbsolutePath());
		Element conf = configMgr.getLogicConfiguration();
		configMgr.initCtrlMgr(conf);
		assertEquals("payments", CtrlMgr.getInstance().getWorkspaces()[0].getName());
		assertNotNull(CtrlMgr.getInstance().getTransactionParadigmForSessionPradigm("0"));

		XpologicRunner runner = new XpologicRunner();
		runner.run();
		assertNotNull(runner.manager);

		DataServicesConfiguration.getInstance().loadConfiguration();
		new Aggregator().startAggregationServer();
		assertEquals(2, waitFor("SELECT NUMBER_OF_TRANSACTIONS FROM STATUS_AGG_HOURLY WHERE STATUS_ID = 1 AND STATUS_VALUE_ID = 2", 2));

		// registered twice, as the runner's start does it (ConfigMgr's own start, then setConfFile)
		configMgr.initDataServices();
		configMgr.initDataServices();
		assertEquals(2, waitFor("SELECT COUNT(*) FROM TRANSACTION_HISTORY WHERE LAST_MODIFIED IS NOT NULL", 2));
		assertEquals(0, count("SELECT COUNT(*) FROM TRANSACTION_RUNTIME"));
		assertEquals(2, count("SELECT COUNT(*) FROM STATUS_TO_TRANSACTION_HISTORY"));
	}
}
