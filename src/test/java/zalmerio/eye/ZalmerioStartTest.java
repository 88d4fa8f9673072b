package zalmerio.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program through its own launcher (Zalmerio.main → ZalmerioExecuter →
 * ZalmerioCatalinaRunner → Tomcat Bootstrap) from a copy of ServletContainer/ under target/, with
 * the application folder a copy of src/main/webapp (its classes are the build's classes of the test
 * run's class path), and asks it one thing that needs no login.
 */
public class ZalmerioStartTest {

	static int httpPort;

	@BeforeClass
	public static void start() throws Exception {
		File app = new File("target", "logeye-test").getAbsoluteFile();
		TwoLogsFixture.copySettings(app);
		httpPort = TwoLogsFixture.startProgram(app);
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
	}

	@Test
	public void loginPageNotificationAnswersWithoutLogin() throws Exception {
		URL url = new URL("http://localhost:" + httpPort + "/logeye/rest/login-page-notification");
		long end = System.currentTimeMillis() + 50000;
		int status = -1;
		String body = null;
		while (System.currentTimeMillis() < end) {
			try {
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(2000);
				con.setReadTimeout(20000);
				status = con.getResponseCode();
				try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
					body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				break;
			} catch (IOException notYetUp) {
				Thread.sleep(500);
			}
		}
		assertEquals("status of " + url + ": " + body, 200, status);
		assertTrue(body, body.contains("\"success\":true") && body.contains("\"loginPageNotificationURL\""));
	}
}
