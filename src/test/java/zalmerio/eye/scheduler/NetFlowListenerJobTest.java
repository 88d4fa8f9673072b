package zalmerio.eye.scheduler;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.security.LicenceIssuer;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * A NetFlow listener written into the settings files as the README gives it takes a v5 packet of
 * two flow records, and its scheduled ListenerJob, behind the licence check, makes them two events of
 * the log of the packet's source device in the listener's folder.
 */
public class NetFlowListenerJobTest {

	@Test
	public void v5RecordsBecomeTwoEventsOfTheListenersLog() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("NetFlowListenerJobTest-root");
		int port;
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		write(logs.root, "conf/accounts/listenersAccounts.xml", "<AddressBook>"
				+ "<Account accountType=\"Listener\" classKey=\"zalmerio.eye.media.netflow.NetFlowServerAccount\" id=\"netflow1\" name=\"NetFlow\""
				+ " parentFolder=\"NetFlow\" ipAddress=\"all\" port=\"" + port + "\" persistencyPath=\"${zalmerio.root.path}data/internal\" persistencyFile=\"data.\""
				+ " collectionPolicy=\"defaultLogCollectionPolicy\" indexingInterval=\"0 0/1 * * * ?\" enabled=\"true\" version=\"1\"><RecordLogNameExtractor>"
				+ "<LogNamePattern classKey=\"zalmerio.eye.util.naming.FixedNamePattern\" type=\"logName\" value=\"NetFlow\"/>"
				+ "<LogNamePattern classKey=\"zalmerio.eye.util.naming.ColumnNamePattern\" colName=\"Source Device\" type=\"logName\"/>"
				+ "</RecordLogNameExtractor></Account></AddressBook>");
		write(logs.root, "conf/listeners/listenerAccountInfos.xml", "<Zalmerio><ListenerAccountInfos>"
				+ "<ListenerAccountInfo id=\"netflow1\" listenerAccountId=\"netflow1\" type=\"netflowServer\" version=\"1\"><ScheduleOp external=\"true\" state=\"1\">"
				+ "<JobDetails id=\"netflow1\" name=\"netflow1\" jobClass=\"zalmerio.eye.scheduler.ListenerJob\">"
				+ "<JobTag classKey=\"zalmerio.eye.scheduler.ListenerJob\" listenerAccountId=\"netflow1\" listenerAccountType=\"netflowServer\"/></JobDetails>"
				+ "<Trigger classKey=\"zalmerio.eye.scheduler.XpoCronTrigger\" cronexp=\"0 0/1 * * * ?\" name=\"netflow1\" group=\"DEFAULT\" jobName=\"netflow1\" jobGroup=\"DEFAULT\"/>"
				+ "</ScheduleOp></ListenerAccountInfo></ListenerAccountInfos></Zalmerio>");
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			LicenseHandler.setLicense(null, issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All"), null,
					new LocalizationService());
			for (int i = 0; i < 50 && !ListenersManager.getInstance().getListenerInstance("netflow1").isRunning(); i++) {
				Thread.sleep(100);
			}
			// header: version, count, uptime, secs, nsecs, sequence, engine type and id, sampling; then two 48 bytes records
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(5); out.writeShort(2); out.writeInt(9000); out.writeInt(1600000000); out.writeInt(0); out.writeInt(1);
			out.writeInt(0);
			for (int r = 1; r <= 2; r++) {
				out.write(new byte[] { 10, 0, 0, (byte) r, 10, 0, 1, 1 }); out.write(new byte[8]);
				out.writeInt(70000 * r); out.writeInt(3000000 * r); out.writeInt(1000); out.writeInt(2000);
				out.writeShort(40000); out.writeShort(443); out.write(new byte[] { 0, 2, 6, 0 }); out.write(new byte[8]);
			}
			try (DatagramSocket sender = new DatagramSocket()) {
				sender.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), port));
			}
			List<Object[]> rows = ListenerJobTest.collectedRows((ListenerAccount) AddressBook.getInstance().getAccountById("netflow1"), 2);
			assertTrue(rows.get(0)[2].toString(), rows.get(0)[2].toString().contains("NET_FLOW_SEPERATOR10.0.0.1NET_FLOW_SEPERATOR"));
			assertTrue(rows.get(1)[2].toString(), rows.get(1)[2].toString().contains("NET_FLOW_SEPERATOR10.0.0.2NET_FLOW_SEPERATOR"));
		}
	}

	private static void write(File root, String path, String xml) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}
}
