package zalmerio.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.eye.exe.app.ZalmerioCatalinaRunner;

/**
 * Starts the program through its own launcher (Zalmerio.main → ZalmerioExecuter →
 * ZalmerioCatalinaRunner → Tomcat Bootstrap) from a copy of ServletContainer/ under target/, with
 * the application folder a copy of src/main/webapp (its classes are the test class path, as the
 * launcher's class path holds them), and asks it one thing that needs no login.
 */
public class ZalmerioStartTest {

	private static File base;
	static int httpPort;

	@BeforeClass
	public static void start() throws Exception {
		File target = new File("target").getAbsoluteFile();
		base = new File(target, "ServletContainer-test");
		File app = new File(target, "logeye-test");
		deleteTree(base.toPath());
		deleteTree(app.toPath());
		copyTree(new File("ServletContainer/conf").toPath(), new File(base, "conf").toPath());
		copyTree(new File("src/main/webapp").toPath(), app.toPath());

		// the application folder, the build's key and a free shutdown port; the HTTP and HTTPS ports through the runner
		File serverXml = new File(base, "conf/server.xml");
		String xml = new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8);
		xml = xml.replace("docBase=\"../target/logeye\"", "docBase=\"" + app.getPath() + "\"")
				.replace("\"../target/container.keystore\"", "\"" + new File(target, "container.keystore").getPath() + "\"")
				.replace("<Server port=\"30305\"", "<Server port=\"" + freePort() + "\"");
		Files.write(serverXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		System.setProperty("zalmerio.catalina.base", base.getPath());
		System.setProperty("zalmerio.home.root.path", app.getPath());
		httpPort = freePort();
		ZalmerioCatalinaRunner ports = new ZalmerioCatalinaRunner();
		ports.setThePortsElement();
		ports.setPorts(httpPort, freePort());

		Zalmerio.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		if (Zalmerio.getExecuter() != null) {
			Zalmerio.getExecuter().stopZalmerio();
		}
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

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void deleteTree(Path root) throws IOException {
		if (!Files.exists(root)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(root)) {
			paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
	}
}
