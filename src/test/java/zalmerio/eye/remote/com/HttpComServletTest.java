package zalmerio.eye.remote.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.DataConstants;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.remote.RemoteLogDataSource;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

/**
 * Remote logs: a server started through its launcher, holding one log, answers what a peer's
 * HttpComManager and RemoteApiHelper send to api/logConfApi.jsp, api/logInApi.jsp and
 * api/logapi.jsp.
 */
public class HttpComServletTest {

	private static String port;
	private static String logId;

	@BeforeClass
	public static void startWithALog() throws Exception {
		File app = new File("target", "logeye-httpcom").getAbsoluteFile();
		TwoLogsFixture.copySettings(app);

		// the peer's side of this test (ProxyLogBrowser) keeps the fetched configuration in the temp folder
		new File(app, "temp").mkdirs();
		File logFile = new File(app, "app.log");
		Files.write(logFile.toPath(), ("2024-03-01 10:00:00,000 INFO [main] com.acme.Service - started\n"
				+ "2024-03-01 10:00:05,000 ERROR [main] com.acme.Service - failed\n").getBytes(StandardCharsets.UTF_8));
		logId = saveLog("app", logFile);

		port = String.valueOf(TwoLogsFixture.startProgram(app));
		waitForServer();
	}

	/** what saving a log writes after the licence check: its configuration file and its place in the root folder */
	private static String saveLog(String name, File file) throws Exception {
		SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");
		builder.updateWithDefaultPattern();
		AddLogParams params = new ObjectMapper().readValue("{\"logSourceType\":\"simple\",\"basicLogParams\":{\"logName\":\"" + name
				+ "\"},\"addFileLogParams\":{\"filesLocations\":[{\"path\":\"" + file.getPath().replace('\\', '/') + "\"}]}}", AddLogParams.class);
		params.updateBuilder(builder);
		builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss,SSS} {string:Level} [{string:Thread}] {string:Logger} - {text:Message}");
		builder.updateBuilder();
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		ModuleMember member = admin.createModuleMember(lbm);
		admin.saveLogBrowser(lbm, SiteManagment.getInstance().getLogBrowserManagerFile(lbm.getId(), member.getStorageId(), true));
		Module root = (Module) SiteManagment.getInstance().getModuleFromId(SiteManagment.ROOT_MODULE_ID).clone();
		root.addMember(member);
		Document doc = admin.buildXml();
		Element elem = doc.createElement("Zalmerio");
		elem.appendChild(root.getConfiguration(doc));
		doc.appendChild(elem);
		admin.saveXml(doc, SiteManagment.getInstance().getModuleFile(SiteManagment.ROOT_MODULE_ID, null));
		SiteManagment.getInstance().refreshModules();
		return lbm.getId();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
	}

	@Test
	public void peerGetsTheLogListConfigurationAndDataOfTheLog() throws Exception {
		assertNotNull("system health runs from the start", SystemHealthHelper.getHostsHandler());

		ModuleMember[] logs = RemoteApiHelper.getLogListFromHost("localhost", "logeye", port, "admin", "admin");
		assertEquals(1, logs.length);
		assertEquals(logId, logs[0].getId());
		assertTrue(RemoteApiHelper.logVerification("localhost", "logeye", port, "admin", "admin", null, logId));
		assertFalse(RemoteApiHelper.logVerification("localhost", "logeye", port, "admin", "admin", null, "noSuchLog"));

		ProxyLogBrowser proxy = new ProxyLogBrowser();
		assertEquals("app", proxy.getLbmFromRemote("http", "localhost", port, "logeye", logId).getName());
		assertNotNull(proxy.getRemoteFilterManager("http", "localhost", port, "logeye", logId));

		RemoteLogDataSource ds = new RemoteLogDataSource();
		ds.setHost("localhost");
		ds.setPort(port);
		ds.setRemoteLogId(logId);
		ds.setUseRemoteLogOnlineDs(true);
		ds.goStart();
		assertTrue(String.valueOf(ds.nextLogResult().getValue()).contains("started"));
		assertNotNull(ds.getRef());
		List lines = ds.readLines(5, true);
		assertEquals(2, lines.size());
		assertTrue(String.valueOf(lines.get(1)).contains("failed"));
		ds.dispose();

		// the builder's query object is posted to logInApi.jsp before the command
		ProxyDataBuilder builder = new ProxyDataBuilder();
		builder.setHost("localhost");
		builder.setPort(port);
		builder.setRemoteLogId(logId);
		builder.setUseRemoteLogOnlineDs(true);
		builder.initProxyBuilder();
		RecordsResult records = builder.getLinearRecords(new LinearDataQuery(DataConstants.LinearActionTypes.FIRST_RECORDS_TYPE, null, logId, 5));
		assertEquals(2, records.getRecords().size());
		builder.dispose();

		HttpComManager com = new HttpComManager();
		com.setHost("localhost");
		com.setPort(port);
		com.initCom("");
		try (ObjectInputStream in = com.getObjStreamForParams("getLastLogModification", "", null, "", false, 10000)) {
			assertEquals(0, in.readInt());
			assertTrue((Long) in.readObject() > 0);
		}
		assertTrue(com.unregistreSession(""));
		try (ObjectInputStream in = com.getObjStreamForParams("next", "", "")) {
			assertEquals("a command of an ended session fails", 1, in.readInt());
		}
	}

	private static void waitForServer() throws Exception {
		URL url = new URL("http://localhost:" + port + "/logeye/index.html");
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(2000);
				if (con.getResponseCode() == 200) {
					return;
				}
			} catch (IOException notYetUp) {
			}
			Thread.sleep(500);
		}
	}
}
