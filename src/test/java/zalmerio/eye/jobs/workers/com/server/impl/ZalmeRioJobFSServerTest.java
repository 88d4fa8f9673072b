package zalmerio.eye.jobs.workers.com.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.messaging.fs.ZalmerioFileSystemMessageClient;

/** A client message goes through the file-system transport, the server's message manager picks its consumer and the reply comes back. */
public class ZalmeRioJobFSServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRootAndHandlerKeys() throws Exception {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		// the shipped handler keys (conf/general/messagesHandlers.properties)
		ShippedSettings.copy(Paths.get(Configuration.ZALMERIO_ROOT_PATH), "conf/general");
	}

	@Test
	public void messageIsServedFromTheQueueFolderAndAnswered() throws Exception {
		File queue = tmp.newFolder("queue");
		Properties prop = new Properties();
		prop.setProperty("messagesDirectory", queue.getAbsolutePath());
		prop.setProperty("responseTimeout", "5000");
		ZalmerioFileSystemMessageClient client = new ZalmerioFileSystemMessageClient(prop);

		ZalmeRioJobFSServer server = new ZalmeRioJobFSServer();
		server.setFSQueueDir(queue);
		server.init();
		server.start();
		try {
			ZalmeRioMessage request = new ZalmeRioMessage();
			request.setHandlerKey("closeConnection");
			ZalmeRioMessageExecuter exe = client.createZalmeRioMessageExecuter();
			client.setPrepareConnecting(true);
			exe.sendMessage(request);
			ZalmeRioMessage reply = exe.receiveMessage();
			assertNotNull(reply);
			assertEquals(request.getMessageId(), reply.getMessageId());
			assertEquals("close the connection", reply.getData());
		} finally {
			server.dispose();
		}
	}

	/** A handler that fails on its message; its key is taken as its class name. */
	public static class FailingHandler extends MessageConsumerHandler {
		@Override
		public void messageArrived(ZalmeRioMessage message) {
			throw new IllegalStateException("no data");
		}
	}

	@Test
	public void handlerThatFailsIsAnsweredWithAnError() throws Exception {
		File queue = tmp.newFolder("failingQueue");
		Properties prop = new Properties();
		prop.setProperty("messagesDirectory", queue.getAbsolutePath());
		prop.setProperty("responseTimeout", "5000");
		ZalmerioFileSystemMessageClient client = new ZalmerioFileSystemMessageClient(prop);

		ZalmeRioJobFSServer server = new ZalmeRioJobFSServer();
		server.setFSQueueDir(queue);
		server.init();
		server.start();
		try {
			ZalmeRioMessage request = new ZalmeRioMessage();
			request.setHandlerKey(FailingHandler.class.getName());
			ZalmeRioMessageExecuter exe = client.createZalmeRioMessageExecuter();
			client.setPrepareConnecting(true);
			exe.sendMessage(request);
			ZalmeRioMessage reply = exe.receiveMessage();
			assertNotNull(reply);
			assertEquals(request.getMessageId(), reply.getMessageId());
			assertNotNull(reply.getError());
		} finally {
			server.dispose();
		}
	}
}
