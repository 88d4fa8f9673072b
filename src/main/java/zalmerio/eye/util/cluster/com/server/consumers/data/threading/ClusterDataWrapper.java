/*
 * Pairs a piece of cluster data with the handler that must process it, so a queue worker can later
 * call handleClusterData on that handler with exactly this data.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data.threading;

import zalmerio.eye.util.cluster.com.server.consumers.data.UpdateClusterDataConsumerHandler;

public class ClusterDataWrapper {

	protected UpdateClusterDataConsumerHandler updateClusterDataConsumerHandler;
	protected Object clusterData;

	public ClusterDataWrapper(UpdateClusterDataConsumerHandler updateClusterDataConsumerHandler,
			Object clusterData) {
		super();
		this.updateClusterDataConsumerHandler = updateClusterDataConsumerHandler;
		this.clusterData = clusterData;
	}

	public UpdateClusterDataConsumerHandler getUpdateClusterDataConsumerHandler() {
		return updateClusterDataConsumerHandler;
	}

	public Object getClusterData() {
		return clusterData;
	}

}
