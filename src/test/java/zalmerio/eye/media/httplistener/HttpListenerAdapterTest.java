package zalmerio.eye.media.httplistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.listeners.ListenerAccountInfo;

/** HTTP ingest: a JSON array posted to the token URL becomes one event of the HTTP listener's line format per object. */
public class HttpListenerAdapterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jsonArrayBecomesOneEventPerObject() throws Exception {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		final LinkedBlockingQueue<ZalmerioDataMessage> got = new LinkedBlockingQueue<ZalmerioDataMessage>();
		ZalmerioDataMessagesListener.getInstance().addForwarder(1, "httpTest1", new FileDataForwarder(tmp.newFolder().getAbsolutePath()) {
			public boolean forwardData(ZalmerioDataMessage data) {
				return got.add(data);
			}
		});
		ListenerAccountInfo info = new ListenerAccountInfo();
		info.setId("httpTest1");
		info.setVersion(1);

		final Map<String, String> params = new HashMap<String, String>();
		params.put("logName", "orders");
		params.put("hostName", "web01");
		params.put("data", "[{\"a\":1},{\"b\":\"x\"}]");
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getId") ? "S1" : null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getParameter": return params.get(a[0]);
					case "getSession": return session;
					case "getRemoteHost": return "10.0.0.9";
					case "getReader": return new BufferedReader(new StringReader(""));
					default: return null;
					}
				});
		try {
			new HttpListenerAdapter(info).message(request);
		} finally {
			ZalmerioDataMessagesListener.getInstance().closeForwarders(1, "httpTest1");
		}
		assertEquals(2, got.size());
		String first = got.poll().getMessage();
		assertTrue(first, first.matches("XPLG:\\[\\d+\\] \\[orders\\] \\[xpologext_http_listener_json\\] \\[.+\\] \\[web01\\] \\[-\\] \\[-\\] \\[S1\\] \\[JSON\\] \\{\"a\":1\\}"));
		ZalmerioDataMessage second = got.poll();
		assertTrue(second.getMessage(), second.getMessage().endsWith("[JSON] {\"b\":\"x\"}"));
		assertEquals("web01", second.getSourceHost());
	}
}
