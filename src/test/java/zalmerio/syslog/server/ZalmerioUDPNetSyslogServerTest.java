package zalmerio.syslog.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.productivity.java.syslog4j.server.SyslogServer;
import org.productivity.java.syslog4j.server.SyslogServerIF;

import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;

/** Syslog listener: a UDP datagram on loopback reaches the source's forwarder as one line of the syslog listener's format. */
public class ZalmerioUDPNetSyslogServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
	}

	@Test
	public void udpMessageIsParsedAndForwarded() throws Exception {
		final LinkedBlockingQueue<ZalmerioDataMessage> got = new LinkedBlockingQueue<ZalmerioDataMessage>();
		String sourceId = "syslogTest1";
		ZalmerioDataMessagesListener.getInstance().addForwarder(1, sourceId, new FileDataForwarder(tmp.newFolder().getAbsolutePath()) {
			public boolean forwardData(ZalmerioDataMessage data) {
				return got.add(data);
			}
		});
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		ZalmerioUDPNetSyslogServerConfig config = new ZalmerioUDPNetSyslogServerConfig(InetAddress.getLoopbackAddress().getHostAddress(), port);
		config.setUseStructuredData(false);
		String protocol = "udp_" + sourceId;
		SyslogServer.createInstance(protocol, config);
		config.addEventHandler(new ZalmerioSyslogServerEventHandler(sourceId, 1));
		SyslogServerIF server = SyslogServer.getThreadedInstance(protocol);
		try {
			// the sender names itself, so the host is taken out of the message and the tag parsed
			String host = InetAddress.getLoopbackAddress().getHostAddress();
			byte[] raw = ("<13>Mar  5 10:00:00 " + host + " sshd[123]: hello there").getBytes(StandardCharsets.UTF_8);
			ZalmerioDataMessage msg = null;
			try (DatagramSocket out = new DatagramSocket()) {
				for (int i = 0; i < 20 && msg == null; i++) {
					out.send(new DatagramPacket(raw, raw.length, InetAddress.getLoopbackAddress(), port));
					msg = got.poll(250, TimeUnit.MILLISECONDS);
				}
			}
			assertNotNull("no syslog event reached the forwarder", msg);
			String line = msg.getMessage();
			assertTrue(line, line.startsWith("XPLG:["));
			assertTrue(line, line.endsWith("] [user] [NOTICE] [" + host + "] sshd[123]: hello there"));
		} finally {
			SyslogServer.destroyInstance(server);
			ZalmerioDataMessagesListener.getInstance().closeForwarders(1, sourceId);
		}
	}
}
