package zalmerio.eye.messaging.consumers.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;

/** The users message of the administration: a new user may not take the name of a group. */
public class SecurityUsersConsumerHandlerTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		ShippedSettings.copy(root, "conf/general", "conf/security");
		ZalmerioSecurityManager.getInstance().setEnabled(true);
	}

	@Test
	public void aNewUserNamedAsAGroupIsRefused() throws Exception {
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setProperty("user", "admin");
		message.setProperty("password", "admin");
		message.setProperty("name", "administrators");
		message.setProperty("userPassword", "pass1");
		message.setProperty("displayName", "Ops");
		SecurityUsersConsumerHandler handler = new SecurityUsersConsumerHandler();

		handler.messageArrived(message);
		assertEquals("A group with the same name already exists. user=administrators", handler.getResponse().getError());
		assertNull(WebSecurityManager.getInstance().getUser(null, "administrators"));
	}
}
