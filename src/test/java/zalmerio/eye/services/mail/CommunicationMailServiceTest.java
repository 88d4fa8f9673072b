package zalmerio.eye.services.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import org.w3c.dom.Element;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageBuilder;
import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.util.XMLUtil;

/** The mailed answer of a systemInfo request carries the instance it describes, read back from the answer's xml. */
public class CommunicationMailServiceTest {

	@Test
	public void systemInfoAnswerCarriesTheInstance() throws Exception {
		TwoLogsFixture.copySettings(new File("target", "CommunicationMailServiceTest-root").getAbsoluteFile());
		GreenMail smtp = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP }));
		smtp.start();
		try {
			MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
			mailConfig.setSmtpHost("localhost");
			mailConfig.setSmtpPort(smtp.getSmtp().getServerSetup().getPort());
			mailConfig.setAtuhenticate(false);
			MimeMessage request = new MimeMessage((Session) null);
			request.setFrom(new InternetAddress("client@localhost"));
			request.setRecipient(Message.RecipientType.TO, new InternetAddress("ops@localhost"));
			ZalmeRioMessage systemInfo = new ZalmeRioMessage();
			systemInfo.setHandlerKey("systemInfo");
			new CommunicationMailService().handleZalmeRioMessage(systemInfo, request, null);

			assertEquals(1, smtp.getReceivedMessages().length);
			String body = smtp.getReceivedMessages()[0].getContent().toString();
			ZalmeRioMessage answer = ZalmeRioMessageBuilder.createMessageFromXml(XMLUtil.parseString(body.trim()));
			assertTrue(body, answer.getData() instanceof EnterpriseInstance);
			EnterpriseInstance instance = (EnterpriseInstance) answer.getData();
			assertEquals(Configuration.getVersion(), instance.getVersion());
			assertEquals(Configuration.getMachineNameUid(), instance.getId());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void attachedMessageHoldingAClassNoSenderWritesIsNotRead() throws Exception {
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setData(new Point(1, 2));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			out.writeObject(message);
		}
		try {
			new CommunicationMailService().createMessage(new MimeBodyPart(new InternetHeaders(), bytes.toByteArray()));
			fail("message read");
		} catch (InvalidClassException e) {
			// the point is refused before it is made
		}
	}

	@Test
	public void savedServiceIsActiveAgainWhenLoaded() throws Exception {
		CommunicationMailService service = new CommunicationMailService();
		service.setId("mail");
		service.setName("mail");
		service.setDescription("mail");
		service.setGroup("ops");
		Element saved = service.getConfiguration(XMLUtil.buildXml());
		CommunicationMailService loaded = new CommunicationMailService();
		loaded.setConfiguration(saved);
		assertTrue(loaded.isActive());
		assertEquals("ops", loaded.getGroup());
	}
}
