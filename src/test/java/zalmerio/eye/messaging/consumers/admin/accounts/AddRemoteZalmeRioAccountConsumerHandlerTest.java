package zalmerio.eye.messaging.consumers.admin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.media.remote.RemoteXplgAccount;

/** A remote account message that names its parent folder by path alone. */
public class AddRemoteZalmeRioAccountConsumerHandlerTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		ShippedSettings.copy(root, "conf/general", "conf/modules");
	}

	@Test
	public void theAccountGoesIntoTheFolderOfThePath() throws Exception {
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setProperty("hostName", "host1");
		message.setProperty("conType", "http");
		message.setProperty("port", "30303");
		message.setProperty("context", "logeye");
		message.setProperty("parentFolderPath", "Root");
		RemoteXplgAccount acc = new RemoteXplgAccount();

		assertTrue(new AddRemoteZalmeRioAccountConsumerHandler().updateAccount(message, acc, null));
		assertEquals("rootModule", acc.getParentModuleId());
	}
}
