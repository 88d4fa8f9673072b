package zalmerio.netflow.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;

/** NetFlow listener: a v9 packet (template then data flow set) on loopback becomes one decoded event. */
public class ZalmerioNetFlowServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void v9TemplateAndDataAreDecoded() throws Exception {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		File fields = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/general/flowSetFields.properties");
		fields.getParentFile().mkdirs();
		Files.write(fields.toPath(), "field.key.1=IN_BYTES\nfield.key.2=IN_PKTS\n".getBytes("ISO-8859-1"));

		final LinkedBlockingQueue<ZalmerioDataMessage> got = new LinkedBlockingQueue<ZalmerioDataMessage>();
		ZalmerioDataMessagesListener.getInstance().addForwarder(4, "netflowTest1", new FileDataForwarder(tmp.newFolder().getAbsolutePath()) {
			public boolean forwardData(ZalmerioDataMessage data) {
				return got.add(data);
			}
		});
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		ZalmerioNetFlowServerConfig config = new ZalmerioNetFlowServerConfig(InetAddress.getLoopbackAddress().getHostAddress());
		config.setPort(port);
		config.addEventHandler(new ZalmerioNetFlowServerEventHandler("netflow test", "netflowTest1", 9));
		ZalmerioNetFlowServer server = new ZalmerioNetFlowServer();
		server.initialize(config);
		new NetFlowServerThread(server).start();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(9); out.writeShort(2); out.writeInt(5000); out.writeInt(1600000000); out.writeInt(1); out.writeInt(0);
		out.writeShort(0); out.writeShort(16); out.writeShort(256); out.writeShort(2);
		out.writeShort(1); out.writeShort(4); out.writeShort(2); out.writeShort(4);
		out.writeShort(256); out.writeShort(12); out.writeInt(1000); out.writeInt(7);
		byte[] packet = bytes.toByteArray();
		ZalmerioDataMessage msg = null;
		try (DatagramSocket sender = new DatagramSocket()) {
			for (int i = 0; i < 20 && msg == null; i++) {
				sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
				msg = got.poll(250, TimeUnit.MILLISECONDS);
			}
		} finally {
			server.shutdown();
			ZalmerioDataMessagesListener.getInstance().closeForwarders(4, "netflowTest1");
		}
		assertNotNull("no netflow event reached the forwarder", msg);
		String line = msg.getMessage();
		assertTrue(line, line.startsWith("XPLG:[1600000000000] ["));
		assertTrue(line, line.contains("1600000000NET_FLOW_SEPERATOR"));
		assertTrue(line, line.endsWith("256:IN_BYTES=1000 IN_PKTS=7  | "));
	}
}
