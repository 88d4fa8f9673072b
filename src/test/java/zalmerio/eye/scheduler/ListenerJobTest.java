package zalmerio.eye.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.httplistener.HttpListenersManager;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.accounts.RestApiAccountsHandler;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * What the syslog and HTTP listeners take in becomes logs. A listener made by the API from
 * the shipped templates has its collection scheduled (ListenerJob); the job, run behind the licence
 * check, stores a UDP listener's messages in a log per source device and an HTTP listener's JSON
 * records (not those sent with a wrong token) in a log per remote host, in the listener's folder,
 * whose records are read back. A TCP listener reports Running once it listens.
 */
public class ListenerJobTest {

	private static LicenceIssuer issuer;

	@BeforeClass
	public static void licensedSite() throws Exception {
		TwoLogsFixture.create("ListenerJobTest-root");
		issuer = LicenceIssuer.install();
		LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"), null,
				new LocalizationService());
	}

	@AfterClass
	public static void unlicensed() {
		issuer.close();
	}

	@Test
	public void syslogMessagesBecomeALogPerSourceDevice() throws Exception {
		int port;
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		ListenerAccount udp = RestApiAccountsHandler.createUdpSyslogListener("UDP", "udpLogs", port);
		try (DatagramSocket out = new DatagramSocket()) {
			for (String m : new String[] { "<34>Oct 11 22:14:15 router su: first alpha", "<14>Oct 11 22:14:16 router app: second beta" }) {
				byte[] b = m.getBytes(StandardCharsets.UTF_8);
				out.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
			}
		}
		List<Object[]> rows = collectedRows(udp, 2);
		String sourceDevice = (String) rows.get(0)[3];
		assertEquals("udpLogs " + sourceDevice, rows.get(0)[rows.get(0).length - 1]);
		assertTrue(rows.get(0)[6].toString(), rows.get(0)[6].toString().endsWith("first alpha"));
		assertTrue(rows.get(1)[6].toString(), rows.get(1)[6].toString().endsWith("second beta"));

		ListenerAccount tcp = RestApiAccountsHandler.createUdpSyslogListener("TCP", "tcpLogs", freePort());
		new Socket(InetAddress.getLoopbackAddress(), tcp.getPort()).close();
		assertTrue(ListenersManager.getInstance().getListenerInstance(tcp.getId()).isRunning());
	}

	@Test
	public void httpRecordsBecomeALogPerRemoteHost() throws Exception {
		HttpListenerAccount http = (HttpListenerAccount) RestApiAccountsHandler.createUdpSyslogListener("HTTP", "httpLogs", 0);
		HttpListenersManager.getInstance().message(request(http.getToken(), "[{\"order\":1},{\"order\":2}]"));
		HttpListenersManager.getInstance().message(request("no-such-token", "[{\"order\":3}]"));
		List<Object[]> rows = collectedRows(http, 2);
		assertEquals("httpLogs 10.0.0.9", rows.get(0)[rows.get(0).length - 1]);
		assertEquals("{\"order\":1}", rows.get(0)[9]);
		assertEquals("{\"order\":2}", rows.get(1)[9]);
	}

	/**
	 * Runs the listener's scheduled job until its folder holds one log with the given number of
	 * records; each row is the log's columns and then the log's name.
	 */
	static List<Object[]> collectedRows(ListenerAccount account, int count) throws Exception {
		ListenerJob job = (ListenerJob) ListenersManager.getInstance().getListenerAccountInfo(account.getId()).getSchedOp().getDetails().getXpoJob();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = 0; i < 60 && rows.size() < count; i++) {
			if (i % 10 == 0) {
				job.execute();
			}
			Thread.sleep(500);
			ModuleMember folderMember = SiteManagment.getInstance().getModuleMemberByName(account.getAccountName());
			Module folder = folderMember == null ? null : SiteManagment.getInstance().getModuleFromId(folderMember.getId());
			List<?> logs = folder == null ? null : folder.getDeepModuleMembers(null);
			if (logs == null || logs.size() != 1) {
				continue;
			}
			ModuleMember log = (ModuleMember) logs.get(0);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(log.getId());
			RecordsMaskTableModel model = new RecordsMaskTableModel(lbm.getRecordsResult(lbm.createQuery(100, 4)), lbm.getRecordMask(), lbm.getCustomizationManager(), null);
			rows.clear();
			for (int r = 0; r < model.getRowCount(); r++) {
				Object[] row = new Object[model.getColumnCount() + 1];
				for (int c = 0; c < model.getColumnCount(); c++) {
					row[c] = model.getValueAt(r, c);
				}
				row[row.length - 1] = log.getName();
				rows.add(row);
			}
		}
		assertNotNull("no log in the folder " + account.getAccountName(), rows.isEmpty() ? null : rows);
		assertEquals(count, rows.size());
		return rows;
	}

	private static HttpServletRequest request(String token, String data) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(ListenerJobTest.class.getClassLoader(), new Class[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getId") ? "S1" : null);
		return (HttpServletRequest) Proxy.newProxyInstance(ListenerJobTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getParameter": return "token".equals(a[0]) ? token : "data".equals(a[0]) ? data : null;
					case "getSession": return session;
					case "getRemoteHost": return "10.0.0.9";
					default: return null;
					}
				});
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
