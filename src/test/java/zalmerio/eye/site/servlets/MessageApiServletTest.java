package zalmerio.eye.site.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.sdk.client.ZalmerioClientManager;
import com.zalmerio.sdk.client.messaging.ZalmerioMessageClient;
import com.zalmerio.sdk.client.messaging.common.PropertiesProducerHandler;
import com.zalmerio.sdk.ext.mercury.pr.client.ZalmerioPRClient;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication;
import zalmerio.eye.security.ZalmerioSecurityManager;

/**
 * An SDK client talks to message/messageApi.jsp over HTTP: its connection, an unknown api and the close reach the handlers of the shipped key map;
 * the PR client's request for an application with no log is answered with the shipped error template, filled.
 */
public class MessageApiServletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		for (String name : new String[] { "general/messagesHandlers.properties", "general/configuration.xml",
				"ext/htmltemplates/prErrorTemplate.html" }) {
			File dest = new File(tmp.getRoot(), "conf/" + name);
			dest.getParentFile().mkdirs();
			Files.copy(new File("src/main/webapp/conf", name).toPath(), dest.toPath());
		}

		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.newFolder("tomcat").getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector();
		Context context = tomcat.addContext("/logeye", tmp.newFolder("app").getAbsolutePath());
		Tomcat.addServlet(context, "messageApi", new MessageApiServlet());
		context.addServletMappingDecoded("/message/messageApi.jsp", "messageApi");
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static String port() {
		return String.valueOf(tomcat.getConnector().getLocalPort());
	}

	@Test
	public void clientConnectsIsToldOfAnUnknownApiAndCloses() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("port", port());
		ZalmerioMessageClient client = (ZalmerioMessageClient) new ZalmerioClientManager().createClient(prop);
		client.connect();
		assertNotNull(client.getComm().getSessionId());

		PropertiesProducerHandler unknown = new PropertiesProducerHandler("noSuchApi", new Properties());
		client.getComm().createZalmeRioMessageExecuter().sendMessage(unknown);
		assertTrue(unknown.getError(), unknown.hasError() && unknown.getError().contains("Handler is null"));

		ZalmeRioMessage close = new ZalmeRioMessage();
		close.setHandlerKey("closeConnection");
		ZalmeRioMessageExecuter executer = client.getComm().createZalmeRioMessageExecuter();
		executer.sendMessage(close);
		assertEquals("close the connection", executer.receiveMessage().getData());
	}

	@Test
	public void communicationMadeFromPropertiesConnectsToTheirPort() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("port", port());
		ZalmeRioHttpClientCommunication comm = new ZalmeRioHttpClientCommunication(prop);
		assertEquals(port(), String.valueOf(comm.getPort()));
		comm.connect();
		assertNotNull(comm.getSessionId());
	}

	@Test
	public void failedLoginWithSecurityOnGetsNoSession() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("port", port());
		ZalmeRioHttpClientCommunication comm = new ZalmeRioHttpClientCommunication(prop);
		ZalmeRioMessage login = new ZalmeRioMessage();
		login.setHandlerKey("createConnection");
		Map<String, String> map = new HashMap<String, String>();
		map.put("user", "admin");
		map.put("password", "wrong");
		login.setData(map);
		ZalmerioSecurityManager.getInstance().setEnabled(true);
		try {
			ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
			executer.sendMessage(login);
			ZalmeRioMessage answer = executer.receiveMessage();
			assertTrue(answer.containsError());
			assertNull(answer.getSessionId());
		} finally {
			ZalmerioSecurityManager.getInstance().setEnabled(false);
		}
	}

	@Test
	public void prClientIsAnsweredWithTheFilledErrorTemplate() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("port", port());
		ZalmerioPRClient client = new ZalmerioPRClient(prop);
		client.connect();
		String html = (String) client.getAggResult("10.1.2.3", "billing", "", "", 1L, 2L, "http://localhost:" + port() + "/logeye",
				"ops", null, null, null, 0);
		client.close();
		assertTrue(html, html.contains("weight = -1") && html.contains("application: billing<br>") && html.contains("ip: 10.1.2.3<br>")
				&& html.contains("user: ops<br>"));
		assertTrue(html, html.contains("<a href=\"http://localhost:" + port() + "/logeye/root.html\">") && html.endsWith("</html>\n"));
	}
}
