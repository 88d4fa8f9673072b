package zalmerio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Mail server settings: read from the configuration's mail section and written back. */
public class MailConfigTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
	}

	@Test
	public void mailSectionIsReadAndWrittenBack() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(Configuration.CONFIGURATION_TAG);
		MailConfig config = new MailConfig();
		Element section = doc.createElement(config.MAIL_CONF_TAG);
		section.setAttribute(config.SMTP_HOST_ATT, "localhost");
		section.setAttribute(config.SMTP_PORT_ATT, "2525");
		section.setAttribute(config.SMTP_USER_ATT, "ops");
		section.setAttribute(config.SMTP_PWD_ATT, "secret");
		section.setAttribute(config.SMTP_ISAuth_ATT, "true");
		section.setAttribute(config.ADMIN_MAIL_ATT, "admin@localhost");
		root.appendChild(section);

		config.setConfiguration(root);
		assertEquals("localhost", config.getSmtpHost());
		assertEquals(2525, config.getSmtpPort());
		assertTrue(config.isAtuhenticate());
		assertFalse(config.isTLS());
		assertEquals("secret", config.getPassword());

		Element written = config.getConfiguration(doc);
		assertEquals("2525", written.getAttribute(config.SMTP_PORT_ATT));
		assertEquals("admin@localhost", written.getAttribute(config.ADMIN_MAIL_ATT));
		assertEquals("ops", written.getAttribute(config.SMTP_USER_ATT));
	}
}
