package zalmerio.eye.util.cluster.com.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;

/** The other nodes' cluster folders are read by one server with one reader thread. */
public class ClusterActivityFSNodesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general", "conf/logsconf");
	}

	@Test
	public void secondNodeFolderJoinsTheRunningServerWithoutASecondReader() throws Exception {
		File dir = tmp.newFolder("nodes");
		new File(dir, "nodeA/cluster").mkdirs();
		ClusterActivityFSNodes nodes = new ClusterActivityFSNodes();
		nodes.updateClusterActivityNodes(dir);
		Thread reader = nodes.server.clusterActivityServerThread;

		new File(dir, "nodeB/cluster").mkdirs();
		nodes.updateClusterActivityNodes(dir);
		try {
			assertSame(reader, nodes.server.clusterActivityServerThread);
			assertEquals(2, nodes.server.messagingServers.get(ClusterActivityFSNodes.CLUSTER_ACTIVITY_LBM_ID).size());
		} finally {
			nodes.server.dispose();
		}
	}
}
