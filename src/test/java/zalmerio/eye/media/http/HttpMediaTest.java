package zalmerio.eye.media.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Logs over HTTP: the HTTP media downloads a log file from the account's URL into a local copy. */
public class HttpMediaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logIsCopiedFromTheAccountUrlAndAMissingOneFails() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/logs/app/server.log", exchange -> {
			byte[] body = "line one\nline two\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			HttpAccount account = new HttpAccount();
			account.setUrl(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/logs"));
			HttpMedia media = new HttpMedia();
			assertTrue(media.connect(account));

			File target = tmp.newFile("copy.log");
			assertTrue(media.putFileAtLocation("app", "server.log", target, null, -1));
			assertEquals(Arrays.asList("line one", "line two"), Files.readAllLines(target.toPath()));

			assertFalse(media.putFileAtLocation("app", "missing.log", tmp.newFile("none.log"), null, -1));
			assertTrue(media.getJobStatus().isFailed());
		} finally {
			server.stop(0);
		}
	}
}
