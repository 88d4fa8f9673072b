package zalmerio.eye.util.cluster.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.ShippedSettings;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.messaging.log4j.ZalmeRioLog4JMessageExecuter;
import zalmerio.eye.messaging.log4j.ZalmerioLog4JMessageClient;
import zalmerio.eye.messaging.log4j.ZalmerioLog4JMessageServer;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.cluster.com.client.producers.data.LogIndexingInfoWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateClusterDataProducerHandler;
import zalmerio.eye.util.cluster.com.server.ClusterActivityFSNodes;
import zalmerio.eye.util.cluster.com.server.consumers.data.UpdateClusterDataConsumerHandler;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.manager.logview.executers.LogViewBEExecuter;

/** A batch of cluster messages is written to the messages file, announced by the producer and read back by the consumer
 *  (only from a messages file in a node's cluster folder);
 *  a message one node logs to its cluster folder is read from there by the other; a new node's dumper writes its first batch
 *  into its cluster folder before that folder exists; the message log opens in the log view. */
public class ClusterMessagesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		// the shipped settings a log reads, and the definition of the message log
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general", "conf/logsconf");
	}

	@Test
	public void secondBatchInTheFileIsReadBackFromItsPosition() throws Exception {
		// where a node's dumper writes: log/<node>/cluster/clustermessages<time>
		File folder = new File(tmp.getRoot(), "log/nodeT/cluster");
		folder.mkdirs();
		assertEquals("[lbm1, lbm2]", writeTwoBatchesAndReadTheSecond(new File(folder, ClusterMessagingManager.CLUSTER_MESSAGES_FILE_NAME + "1")));
	}

	@Test
	public void fileOutsideTheClusterFoldersIsNotRead() throws Exception {
		assertEquals("[]", writeTwoBatchesAndReadTheSecond(tmp.newFile("cluster.msgs")));
	}

	private String writeTwoBatchesAndReadTheSecond(File file) throws Exception {
		long start = -1;
		byte[] bytes = null;
		for (String lbm : new String[] {"old", "lbm1,lbm2"}) {
			ClusterMessages messages = new ClusterMessages();
			for (String id : lbm.split(",")) {
				ZalmeRioMessage m = new ZalmeRioMessage();
				m.setData(new LogIndexingInfoWrapper(id, null));
				messages.addMessage(m);
			}
			ClusterMessages.ClusterMessagesResponse response = messages.getBytes();
			bytes = response.getBytes();
			// as the messaging manager appends a batch: its count, then its bytes
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			start = raf.length();
			raf.seek(start);
			raf.writeInt(response.getNumOfMessages());
			raf.write(bytes);
			raf.close();
		}
		UpdateClusterDataProducerHandler producer = new UpdateClusterDataProducerHandler();
		producer.setClusterMessagesFilePath(file.getAbsolutePath());
		producer.setNumMessages(2);
		producer.setStartPosition(start);
		producer.setEndPosition(start + 4 + bytes.length);
		ZalmeRioMessage request = producer.getMessageRequest();

		final List<String> read = new ArrayList<String>();
		new UpdateClusterDataConsumerHandler() {
			@Override
			public void handleClusterData(Object o) {
				read.add(((LogIndexingInfoWrapper) o).getLbmId());
			}
		}.messageArrived(request);
		return read.toString();
	}

	@Test
	public void messageLoggedByOneNodeIsReadFromItsFolderByTheOther() throws Exception {
		// node A (its configuration read: root path and node folder known) writes through the clusteractivity
		// logger of log4j2.xml into log/<node>/cluster/
		Configuration.getInstance();
		System.setProperty("zalmerio.machine.name.path", "nodeA/");
		Properties prop = new Properties();
		prop.setProperty("loggerName", ClusterMessagingManager.CLUSTER_ACTIVITY_LOG_NAME);
		ZalmeRioMessage sent = new ZalmeRioMessage();
		sent.setHandlerKey("updateDataConsumerConf");
		sent.setProperty("includeStyles", "true");
		new ZalmeRioLog4JMessageExecuter(new ZalmerioLog4JMessageClient(prop)).sendMessage(sent);
		File folder = new File(tmp.getRoot(), "log/nodeA/cluster");
		assertTrue(new File(folder, "clusteractivity.log").exists());

		// node B points the log clusteractivity at that folder, as its message server does, and reads it
		// past the licence check of the log view (LinearBrowsingManager.getEntries0)
		Document doc = XMLUtil.parseXML(new File(tmp.getRoot(), "conf/logsconf/clusteractivity.xml").getPath());
		Element elem = XMLUtil.getFirstElementByTagName(doc.getDocumentElement(), "DataBrowsingManager");
		ZalmerioLog4JMessageServer.updateLbmElement(doc, elem, folder.getAbsolutePath());
		LogBrowsingManager lbm = (LogBrowsingManager) Configurator.createInstance(elem);
		lbm.setConfiguration(elem, LogsManager.getInstance().getLoadOnlineLbmRequest());
		List<?> records = lbm.getRecordsResult(lbm.createQuery(100, 0)).getRecords();
		assertEquals(1, records.size());

		ZalmeRioMessage read = new ZalmeRioMessage();
		read.updateFromPropertiesList((String) ((LogRecord) records.get(0)).getFieldAt(ClusterActivityFSNodes.CLUSTER_ACTIVITY_LBM_PROPERTIES_COLUMN));
		assertEquals("updateDataConsumerConf", read.getHandlerKey());
		assertEquals("true", read.getProperty("includeStyles"));
	}

	@Test
	public void newNodeDumpsItsFirstBatchIntoAFolderNotMadeYet() throws Exception {
		// a node's first run: log/<node>/cluster/ does not exist until the dumper writes its first batch there
		Configuration.getInstance();
		System.setProperty("zalmerio.machine.name.path", "nodeNew/");
		ClusterMessagingManager manager = new ClusterMessagingManager();
		manager.clusterMessagesDumpInterval = 100;
		ZalmeRioMessage m = new ZalmeRioMessage();
		m.setData(new LogIndexingInfoWrapper("lbm1", null));
		manager.messages.addMessage(m);
		ClusterMessagingManager.MessagesDumperThread dumper = manager.new MessagesDumperThread();
		dumper.start();
		File[] written = null;
		for (int i = 0; i < 50 && (written == null || written.length == 0); i++) {
			Thread.sleep(100);
			written = new File(tmp.getRoot(), "log/nodeNew/cluster").listFiles();
		}
		dumper.isCancel = true;
		assertTrue("no messages file written", written != null && written.length == 1);
		assertEquals(0, manager.messages.getNumberOfMessages());
		assertTrue(written[0].length() > 4);
	}

	@Test
	public void messageLogOpensInTheLogView() throws Exception {
		// the log view of the message log (log-view?logId=clusteractivity): its columns as the view's headers
		var view = new LogViewBEExecuter() {
			Object open() throws Exception {
				return executeProcess();
			}
		};
		view.setLogId(ClusterActivityFSNodes.CLUSTER_ACTIVITY_LBM_ID);
		List<String> headers = new ArrayList<String>();
		for (Header header : ((TableView) view.open()).getHeaders()) {
			headers.add(header.getDisplayName());
		}
		assertEquals("[Date, Properties]", headers.toString());
	}
}
