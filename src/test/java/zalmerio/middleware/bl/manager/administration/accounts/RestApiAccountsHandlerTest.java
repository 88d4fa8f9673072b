package zalmerio.middleware.bl.manager.administration.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jakarta.servlet.http.HttpServletRequest;
import zalmerio.ShippedSettings;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.httplistener.HttpListenersManager;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.site.FirstTimeActionsManager;
import zalmerio.middleware.bl.homepage.executers.HomePageOobListenersBEExecuter;
import zalmerio.middleware.bl.homepage.pojo.OobListener;

/**
 * Listeners created by the API (restapi account/v1.0/createListener) from the shipped
 * listener templates (a UDP and a TCP syslog listener, an HTTP listener) store what they are sent;
 * the home page lists the predefined listeners.
 */
public class RestApiAccountsHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File root;

	@BeforeClass
	public static void siteRoot() throws Exception {
		root = tmp.getRoot();
		ShippedSettings.copy(root.toPath(), "conf");
		System.setProperty("zalmerio.home.root.path", root.getAbsolutePath());
	}

	@Test
	public void createdListenersStoreWhatTheyAreSent() throws Exception {
		int udpPort = freePort();
		ListenerAccount udp = RestApiAccountsHandler.createUdpSyslogListener("UDP", "udpTest", udpPort);
		assertNotNull(udp);
		Long.parseLong(udp.getId());
		int tcpPort = freePort();
		ListenerAccount tcp = RestApiAccountsHandler.createUdpSyslogListener("TCP", "tcpTest", tcpPort);
		assertNotNull(tcp);
		HttpListenerAccount http = (HttpListenerAccount) RestApiAccountsHandler.createUdpSyslogListener("HTTP", "httpTest", 0);
		assertNotNull(http);

		InetAddress host = InetAddress.getLocalHost();
		byte[][] udpMessages = { "<34>Oct 11 22:14:15 mymachine su: 'su root' failed".getBytes(StandardCharsets.UTF_8),
				"<14>Oct 11 22:14:16 mymachine app: started".getBytes(StandardCharsets.UTF_8) };
		File udpDir = new File(root, "data/internal/syslog/udpTest");
		try (DatagramSocket out = new DatagramSocket()) {
			for (int i = 0; i < 40 && lines(udpDir).size() < 2; i++) {
				if (i % 10 == 0) {
					for (byte[] m : udpMessages) {
						out.send(new DatagramPacket(m, m.length, host, udpPort));
					}
				}
				Thread.sleep(250);
			}
		}
		List<String> udpLines = lines(udpDir);
		assertTrue(udpLines.toString(), udpLines.size() >= 2);
		assertTrue(udpLines.get(0), udpLines.get(0).contains("] [auth] [CRITICAL] ["));
		assertTrue(udpLines.get(1), udpLines.get(1).contains("] [user] [INFO] ["));

		// a line without a priority is kept with the time it came and no facility or level
		File tcpDir = new File(root, "data/internal/syslog/tcpTest");
		try (Socket s = connect(host, tcpPort); OutputStream out = s.getOutputStream()) {
			out.write("<13>Mar  5 10:00:01 web01 sshd[123]: first\n<165>Mar  5 10:00:02 web01 cron[9]: second\nno priority here\n"
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			for (int i = 0; i < 40 && lines(tcpDir).size() < 3; i++) {
				Thread.sleep(250);
			}
		}
		List<String> tcpLines = lines(tcpDir);
		assertEquals(tcpLines.toString(), 3, tcpLines.size());
		assertTrue(tcpLines.get(0), tcpLines.get(0).contains("] [user] [NOTICE] ["));
		assertTrue(tcpLines.get(1), tcpLines.get(1).contains("] [local4] [NOTICE] ["));
		assertTrue(tcpLines.get(2), tcpLines.get(2).matches("XPLG:\\[\\d+\\] \\[UNKNOWN\\] \\[UNKNOWN\\] \\[-\\] \\[\\]: no priority here"));

		// the HTTP listener takes the requests that name its token, two JSON records here
		HttpListenersManager.getInstance().message(request(http.getToken(), "[{\"order\":1},{\"order\":2}]"));
		HttpListenersManager.getInstance().message(request("no-such-token", "[{\"order\":3}]"));
		File httpDir = new File(root, "data/internal/http/httpTest");
		for (int i = 0; i < 40 && lines(httpDir).size() < 2; i++) {
			Thread.sleep(250);
		}
		List<String> httpLines = lines(httpDir);
		assertEquals(httpLines.toString(), 2, httpLines.size());
		assertTrue(httpLines.get(1), httpLines.get(1).endsWith("[JSON] {\"order\":2}"));
	}

	/** a listeners file read while half written stops no listener */
	@Test
	public void halfWrittenListenersFileStopsNoListener() throws Exception {
		ListenerAccount http = RestApiAccountsHandler.createUdpSyslogListener("HTTP", "httpKept", 0);
		File infos = new File(root, "conf/listeners/listenerAccountInfos.xml");
		byte[] saved = Files.readAllBytes(infos.toPath());
		boolean kept;
		try {
			Files.write(infos.toPath(), Arrays.copyOf(saved, saved.length / 2));
			ListenersManager.getInstance().reInit();
			kept = ListenersManager.getInstance().getListenerInstance(http.getId()) != null;
		} finally {
			Files.write(infos.toPath(), saved);
		}
		assertTrue(kept);
	}

	/**
	 * The predefined listeners are made on the first start with a valid licence only: the test
	 * begins behind that check, with the shipped templates on free ports.
	 */
	@Test
	public void predefinedListenersAreListedOnTheHomePage() throws Exception {
		File predefined = new File(FirstTimeActionsManager.LISTENERS_FILE);
		String accounts = new String(Files.readAllBytes(predefined.toPath()), StandardCharsets.UTF_8);
		accounts = accounts.replace("\"port\": 514", "\"port\": " + freePort()).replace("\"port\": 1468", "\"port\": " + freePort());
		Files.write(predefined.toPath(), accounts.getBytes(StandardCharsets.UTF_8));
		Method create = FirstTimeActionsManager.class.getDeclaredMethod("createPredefinedListeners");
		create.setAccessible(true);
		create.invoke(FirstTimeActionsManager.getInstance());

		// listeners made through the API (ids that are not below 100) are not among them
		List<OobListener> oob = homePageListeners();
		assertEquals(4, oob.size());
		Map<String, OobListener> byType = new HashMap<String, OobListener>();
		for (OobListener l : oob.subList(0, 3)) {
			byType.put(l.getType(), l);
		}
		assertEquals(new HashSet<String>(Arrays.asList("UDP", "TCP", "HTTP")), byType.keySet());
		assertTrue(byType.get("HTTP").getHost(), byType.get("HTTP").getHost().contains("/api/logger.jsp?token="));
		assertEquals("Log Stash", oob.get(3).getName());
	}

	@SuppressWarnings("unchecked")
	private static List<OobListener> homePageListeners() throws Exception {
		return (List<OobListener>) new HomePageOobListenersBEExecuter() {
			Object run() throws Exception {
				return executeProcess();
			}
		}.run();
	}

	private static HttpServletRequest request(String token, String data) {
		return (HttpServletRequest) Proxy.newProxyInstance(RestApiAccountsHandlerTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getParameter": return "token".equals(a[0]) ? token : "data".equals(a[0]) ? data : null;
					case "getSession": return Proxy.newProxyInstance(RestApiAccountsHandlerTest.class.getClassLoader(),
							new Class[] { jakarta.servlet.http.HttpSession.class }, (p2, m2, a2) -> m2.getName().equals("getId") ? "S1" : null);
					case "getRemoteHost": return "10.0.0.9";
					default: return null;
					}
				});
	}

	private static Socket connect(InetAddress host, int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket(host, port);
			} catch (IOException notYet) {
				if (i > 40) {
					throw notYet;
				}
				Thread.sleep(250);
			}
		}
	}

	private static List<String> lines(File dir) throws IOException {
		List<String> result = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				result.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
