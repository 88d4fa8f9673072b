package zalmerio.eye.media.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;

/**
 * Mail ingestion: a service of conf/general/services.xml as the README gives it starts with the site
 * (after the scheduler, whose system schedule stays whole) and its POP3 job reads the inbox on the port of
 * the system property mail.pop3.port; of two mails the ZalmeRioCommunicationMessage is answered by mail,
 * once however often the job runs, and the other one is left.
 */
public class POP3MailJobTest {

	private GreenMail mailServers;

	@After
	public void stop() {
		if (mailServers != null) {
			mailServers.stop();
		}
	}

	@Test
	public void theServiceAnswersTheMailedRequestOnce() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("POP3MailJobTest-root");
		Files.write(new File(logs.root, "conf/general/services.xml").toPath(), ("<Services>"
				+ "<XplgService classKey=\"zalmerio.eye.services.mail.CommunicationMailService\" id=\"mailRequests\" name=\"Mailed requests\" state=\"1\">"
				+ "<ScheduleOp external=\"true\" state=\"1\"><JobDetails id=\"mailRequests\" name=\"mailRequests\" jobClass=\"zalmerio.eye.media.mail.POP3MailJob\">"
				+ "<JobTag mailServer=\"localhost\" username=\"ops\" password=\"pw\"/></JobDetails>"
				+ "<Trigger classKey=\"zalmerio.eye.scheduler.XpoCronTrigger\" cronexp=\"0/2 * * * * ?\" name=\"mailRequests\" group=\"DEFAULT\" jobName=\"mailRequests\" jobGroup=\"DEFAULT\"/>"
				+ "</ScheduleOp></XplgService></Services>").getBytes(StandardCharsets.UTF_8));

		mailServers = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mailServers.start();
		mailServers.setUser("ops@localhost", "ops", "pw");
		ServerSetup smtp = mailServers.getSmtp().getServerSetup();
		GreenMailUtil.sendTextEmail("ops@localhost", "client@localhost", "ZalmeRioCommunicationMessage",
				"<ZalmeRioMessage><Property name=\"handlerKey\" value=\"zalmerio.eye.messaging.consumers.admin.SystemInfoMessageConsumerHandler\"/>"
						+ "<Property name=\"basicInfo\" value=\"true\"/></ZalmeRioMessage>", smtp);
		GreenMailUtil.sendTextEmail("ops@localhost", "other@localhost", "hello", "just a note", smtp);
		System.setProperty("mail.pop3.port", String.valueOf(mailServers.getPop3().getPort()));
		MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
		mailConfig.setSmtpHost("localhost");
		mailConfig.setSmtpPort(smtp.getPort());
		mailConfig.setAtuhenticate(false);

		SiteManagment.getInstance();
		assertNotNull(ZalmeRioScheduleFactory.getSchdulingManager().getScheduedOp("configurationChanged"));
		for (int i = 0; i < 150 && mails("Re:ZalmeRioCommunicationMessage").isEmpty(); i++) {
			Thread.sleep(200);
		}
		Thread.sleep(5000);
		List<Message> replies = mails("Re:ZalmeRioCommunicationMessage");
		assertEquals(1, replies.size());
		assertEquals("client@localhost", replies.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(GreenMailUtil.getBody(replies.get(0)), GreenMailUtil.getBody(replies.get(0)).contains("zalmerioVersion"));
		// the answered request is gone from the inbox, the other mail stays
		assertEquals(0, mails("ZalmeRioCommunicationMessage").size());
		assertEquals(1, mails("hello").size());
	}

	private List<Message> mails(String subject) throws Exception {
		List<Message> mails = new ArrayList<Message>();
		for (Message m : mailServers.getReceivedMessages()) {
			if (m.getSubject().equals(subject)) {
				mails.add(m);
			}
		}
		return mails;
	}
}
