package zalmerio.eye.util.cluster.com;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.util.cluster.com.client.producers.data.LogIndexingInfoWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateClusterDataProducerHandler;
import zalmerio.eye.util.cluster.com.server.consumers.data.UpdateClusterDataConsumerHandler;

/** J47: a batch of cluster messages is written to the messages file, announced by the producer and read back by the consumer. */
public class ClusterMessagesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
	}

	@Test
	public void secondBatchInTheFileIsReadBackFromItsPosition() throws Exception {
		File file = tmp.newFile("cluster.msgs");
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
		assertEquals("[lbm1, lbm2]", read.toString());
	}
}
