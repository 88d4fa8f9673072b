package zalmerio.logic.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.data.aggregation.Aggregator;
import zalmerio.logic.ui.admin.system.LogicCreatorManager;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.admin.db.CtrlMgrDbHandler;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * Behind the licence check of ConfigMgr.init: on an HSQLDB built by the shipped schema, the Aggregator
 * counts the transactions of a paradigm by status value; the runner's start loads the control manager's
 * workspace and online session through the shipped statements and starts DataServices, which moves the
 * transactions to the history, and the runner runs on it.
 */
public class XpologicRunnerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String URL = "jdbc:hsqldb:mem:logicengine";

	@BeforeClass
	public static void rootWithLogicConfiguration() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		System.setProperty("java.awt.headless", "true");
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/db", "conf/general");
		File logic = new File(tmp.getRoot(), "conf/logic");
		logic.mkdirs();
		ZalmeRioSystemHealth.startSystemHealth();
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
		DataServicesConfiguration.getInstance().loadConfiguration();
		new Aggregator().startAggregationServer();
		assertEquals(2, waitFor("SELECT NUMBER_OF_TRANSACTIONS FROM STATUS_AGG_HOURLY WHERE STATUS_ID = 1 AND STATUS_VALUE_ID = 2", 2));

		// the runner's start (ConfigMgr.init, behind the licence): the control manager and the data services
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"),
					null, new LocalizationService());
			XpologicRunner runner = new XpologicRunner();
			runner.setConfFile(new File(tmp.getRoot(), "conf/logic/logicConf.xml").getAbsolutePath());
			assertEquals("payments", CtrlMgr.getInstance().getWorkspaces()[0].getName());
			assertNotNull(CtrlMgr.getInstance().getTransactionParadigmForSessionPradigm("0"));
			runner.run();
			assertNotNull(runner.manager);
		}
		assertEquals(2, waitFor("SELECT COUNT(*) FROM TRANSACTION_HISTORY WHERE LAST_MODIFIED IS NOT NULL", 2));
		assertEquals(0, count("SELECT COUNT(*) FROM TRANSACTION_RUNTIME"));
		assertEquals(2, count("SELECT COUNT(*) FROM STATUS_TO_TRANSACTION_HISTORY"));
	}

	@Test
	public void sessionWithOnlyExecutePermissionsKeepsThem() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			st.execute("INSERT INTO SESSION_PERMISSION VALUES (0, 'execute', 'operators')");
		}
		CtrlMgrDbHandler handler = new CtrlMgrDbHandler();
		handler.setConfiguration(XMLUtil.parseString("<CtrlMgrConfiguration><Account id=\"xpologicDB\" datatype=\"masterDb\"/></CtrlMgrConfiguration>"));
		DataSession online = handler.getAllDataSessions(-1, false)[0];
		assertNotNull(online.getPermissions());
		assertEquals("[operators]", String.valueOf(online.getPermissions().getExecuteMembers()));
	}
}
