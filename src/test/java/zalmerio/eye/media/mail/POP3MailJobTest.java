package zalmerio.eye.media.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.Session;
import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.services.mail.CommunicationMailService;

/**
 * J21 mail ingestion: the POP3 job reads a mailbox of two mails into the communication service,
 * which answers the one that is a ZalmeRioCommunicationMessage by mail and leaves the other.
 */
public class POP3MailJobTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail mailServers;

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		File conf = new File(tmp.getRoot(), "conf/general");
		conf.mkdirs();
		Files.copy(new File("src/main/webapp/conf/general/configuration.xml").toPath(), new File(conf, "configuration.xml").toPath());
	}

	@After
	public void stop() {
		if (mailServers != null) {
			mailServers.stop();
		}
	}

	@Test
	public void mailboxIsReadAndTheCommunicationMessageIsAnswered() throws Exception {
		mailServers = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mailServers.start();
		// the job's session is the shared default one; the POP3 server of the test is on its own port
		Properties props = new Properties();
		props.put("mail.pop3.port", String.valueOf(mailServers.getPop3().getPort()));
		Session.getDefaultInstance(props, null);
		mailServers.setUser("ops@localhost", "ops", "pw");
		ServerSetup smtp = mailServers.getSmtp().getServerSetup();
		GreenMailUtil.sendTextEmail("ops@localhost", "client@localhost", "ZalmeRioCommunicationMessage",
				"<ZalmeRioMessage><Property name=\"handlerKey\" value=\"zalmerio.eye.messaging.consumers.admin.SystemInfoMessageConsumerHandler\"/>"
						+ "<Property name=\"basicInfo\" value=\"true\"/></ZalmeRioMessage>", smtp);
		GreenMailUtil.sendTextEmail("ops@localhost", "other@localhost", "hello", "just a note", smtp);

		MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
		mailConfig.setSmtpHost("localhost");
		mailConfig.setSmtpPort(smtp.getPort());
		mailConfig.setAtuhenticate(false);

		final List<String> arrived = new ArrayList<String>();
		CommunicationMailService service = new CommunicationMailService();
		service.addMailListener(e -> {
			try {
				arrived.add(e.getMessage().getSubject());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		POP3MailJob job = new POP3MailJob();
		job.setMailServer("localhost");
		job.setUserName("ops");
		job.setPassword("pw");
		job.listener = service;
		job.checkForMail();

		assertEquals(2, arrived.size());
		assertTrue(arrived.toString(), arrived.contains("hello"));
		List<Message> replies = new ArrayList<Message>();
		for (Message m : mailServers.getReceivedMessages()) {
			if (m.getSubject().startsWith("Re:")) {
				replies.add(m);
			}
		}
		assertEquals(1, replies.size());
		assertEquals("client@localhost", replies.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Re:ZalmeRioCommunicationMessage", replies.get(0).getSubject());
		assertTrue(GreenMailUtil.getBody(replies.get(0)), GreenMailUtil.getBody(replies.get(0)).contains("zalmerioVersion"));
	}
}
