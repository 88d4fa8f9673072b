package zalmerio.eye.site.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.sdk.client.ZalmerioClientManager;
import com.zalmerio.sdk.client.messaging.ZalmerioMessageClient;
import com.zalmerio.sdk.client.messaging.common.PropertiesProducerHandler;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

/** J51: an SDK client talks to message/messageApi.jsp over HTTP: its connection, an unknown api and the close reach the handlers of the shipped key map. */
public class MessageApiServletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clientConnectsIsToldOfAnUnknownApiAndCloses() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		File general = new File(tmp.getRoot(), "conf/general");
		general.mkdirs();
		for (String name : new String[] { "messagesHandlers.properties", "configuration.xml" }) {
			Files.copy(new File("src/main/webapp/conf/general", name).toPath(), new File(general, name).toPath());
		}

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.newFolder("tomcat").getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector();
		Context context = tomcat.addContext("/logeye", tmp.newFolder("app").getAbsolutePath());
		Tomcat.addServlet(context, "messageApi", new MessageApiServlet());
		context.addServletMappingDecoded("/message/messageApi.jsp", "messageApi");
		tomcat.start();
		try {
			Properties prop = new Properties();
			prop.setProperty("port", String.valueOf(tomcat.getConnector().getLocalPort()));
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
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
