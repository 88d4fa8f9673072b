package zalmerio.netflow.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;

/**
 * NetFlow listener: a v9 packet (template then data flow set of two records) on loopback becomes one decoded event a record; a v5 packet one event per
 * record, with its ports and AS numbers unsigned and its two masks.
 */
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
		Files.copy(new File("src/main/webapp/conf/general/flowSetFields.properties").toPath(), fields.toPath(), StandardCopyOption.REPLACE_EXISTING);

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
		out.writeShort(256); out.writeShort(20); out.writeInt(1000); out.writeInt(7); out.writeInt(2000); out.writeInt(9);
		byte[] packet = bytes.toByteArray();
		ZalmerioDataMessage msg = null;
		ZalmerioDataMessage second = null;
		try (DatagramSocket sender = new DatagramSocket()) {
			for (int i = 0; i < 20 && msg == null; i++) {
				sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
				msg = got.poll(250, TimeUnit.MILLISECONDS);
			}
			second = got.poll(2, TimeUnit.SECONDS);
		} finally {
			server.shutdown();
			ZalmerioDataMessagesListener.getInstance().closeForwarders(4, "netflowTest1");
		}
		assertNotNull("no netflow event reached the forwarder", msg);
		String line = msg.getMessage();
		assertTrue(line, line.startsWith("XPLG:[1600000000000] ["));
		assertTrue(line, line.contains("1600000000NET_FLOW_SEPERATOR"));
		assertTrue(line, line.endsWith("256:IN_BYTES=1000 IN_PKTS=7  | "));
		assertNotNull("the second record of the flow set gave no event", second);
		assertTrue(second.getMessage(), second.getMessage().endsWith("256:IN_BYTES=2000 IN_PKTS=9  | "));
	}

	@Test
	public void v5RecordsAreEachAnEventWithTheirCounters() throws Exception {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		final LinkedBlockingQueue<ZalmerioDataMessage> got = new LinkedBlockingQueue<ZalmerioDataMessage>();
		ZalmerioDataMessagesListener.getInstance().addForwarder(4, "netflowTest5", new FileDataForwarder(tmp.newFolder().getAbsolutePath()) {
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
		config.addEventHandler(new ZalmerioNetFlowServerEventHandler("netflow v5 test", "netflowTest5", 5));
		ZalmerioNetFlowServer server = new ZalmerioNetFlowServer();
		server.initialize(config);
		new NetFlowServerThread(server).start();

		// header: version, count, uptime, secs, nsecs, sequence, engine type and id, sampling
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(5); out.writeShort(2); out.writeInt(9000); out.writeInt(1600000000); out.writeInt(0); out.writeInt(1);
		out.writeByte(0); out.writeByte(0); out.writeShort(0);
		for (int r = 1; r <= 2; r++) {
			out.write(new byte[] { 10, 0, 0, (byte) r }); out.write(new byte[] { 10, 0, 1, 1 }); out.writeInt(0);
			out.writeShort(1); out.writeShort(2);
			out.writeInt(70000 * r); out.writeInt(3000000 * r); out.writeInt(1000); out.writeInt(2000);
			out.writeShort(40000); out.writeShort(443); out.writeByte(0); out.writeByte(2); out.writeByte(6); out.writeByte(0);
			out.writeShort(65001); out.writeShort(3356); out.writeByte(24); out.writeByte(16); out.writeShort(0);
		}
		byte[] packet = bytes.toByteArray();
		ZalmerioDataMessage first = null;
		ZalmerioDataMessage second = null;
		try (DatagramSocket sender = new DatagramSocket()) {
			for (int i = 0; i < 20 && first == null; i++) {
				sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
				first = got.poll(250, TimeUnit.MILLISECONDS);
			}
			second = got.poll(2, TimeUnit.SECONDS);
		} finally {
			server.shutdown();
			ZalmerioDataMessagesListener.getInstance().closeForwarders(4, "netflowTest5");
		}
		assertNotNull("no netflow v5 event reached the forwarder", first);
		assertNotNull("the second record of the packet gave no event", second);
		String sep = "NET_FLOW_SEPERATOR";
		String header = "5" + sep + "2" + sep + "9000" + sep + "1600000000" + sep;
		assertTrue(first.getMessage(), first.getMessage().startsWith("XPLG:[1600000000000] ["));
		assertTrue(first.getMessage(), first.getMessage().contains("] " + header));
		assertTrue(first.getMessage(), first.getMessage().contains(sep + "10.0.0.1" + sep + "10.0.1.1" + sep + "0" + sep + "1" + sep + "2" + sep
				+ "70000" + sep + "3000000" + sep + "1000" + sep + "2000" + sep + "40000" + sep + "443" + sep));
		// source and destination AS (unsigned), then the masks, one byte each
		assertTrue(first.getMessage(), first.getMessage().endsWith(sep + "65001" + sep + "3356" + sep + "24" + sep + "16" + sep + "0" + sep));
		assertTrue(second.getMessage(), second.getMessage().contains(sep + "10.0.0.2" + sep + "10.0.1.1" + sep + "0" + sep + "1" + sep + "2" + sep
				+ "140000" + sep + "6000000" + sep));
		assertEquals(1600000000000L, second.getTimestamp());
	}

	@Test
	public void aTemplateJustReceivedOutlivesTheReleaseOfOldTemplates() {
		// the releaser's round drops only templates without data older than its interval (5 minutes by default)
		FlowSet flowSet = new FlowSet();
		TemplateKey key = new TemplateKey((short) 256, InetAddress.getLoopbackAddress());
		FlowSetTemplate template = new FlowSetTemplate((short) 256, (short) 2);
		template.setMyKey(key);
		flowSet.addTemplate(key, template);
		flowSet.releaseOldTemplates(System.currentTimeMillis(), 300000L);
		assertNotNull("a template received now was released", flowSet.getTemplateByKey(key));
	}
}
