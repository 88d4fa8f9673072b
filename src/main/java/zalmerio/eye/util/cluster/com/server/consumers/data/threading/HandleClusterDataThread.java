/*
 * A named worker thread that repeatedly takes ClusterDataWrapper items from its queue and passes
 * each item's data to its handler. Producers call put, which either blocks on a full queue or,
 * when configured, drops the item.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data.threading;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.cluster.com.server.consumers.data.UpdateClusterDataConsumerHandler;

public class HandleClusterDataThread extends Thread {

	protected boolean isCancel = false;

	protected BlockingQueue<ClusterDataWrapper> queue;

	protected static final Logger log = Logger.getLogger(HandleClusterDataThread.class);
	protected long lastQueueError = 0;

	public HandleClusterDataThread(String name, BlockingQueue<ClusterDataWrapper> queue) {
		super(name);
		this.queue = queue;
	}

	/**
	 * The ignore-on-full setting is read at every full-queue event, so it can change at runtime.
	 * Full-queue errors are logged at most once a minute per thread.
	 */
	public void put(ClusterDataWrapper clusterDataWrapper) throws InterruptedException {
		if (queue.remainingCapacity() == 0) {
			boolean ignoreFull = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("cluster.handleClusterData.ignoreOnFullCapacity", false);

			if (System.currentTimeMillis() - lastQueueError > 60 * 1000) {
				if (ignoreFull) {
					log.error("Could not add job to cluster queue " + this.getName() + " since it is full");
				} else {
					log.error("Cluster Queue " + this.getName() + " is full - Need to wait");
				}
				lastQueueError = System.currentTimeMillis();
			}

			if (ignoreFull) {
				return;
			}
		}
		// When the queue is full and dropping is off, this blocks until space frees up.
		queue.put(clusterDataWrapper);
	}

	public void run() {
		// The cancel flag is checked only between items, so a thread waiting in take stops only
		// after the next item arrives or it is interrupted.
		while (!isCancel) {

			try {
				ClusterDataWrapper clusterDataWrapper = queue.take();
				UpdateClusterDataConsumerHandler updateClusterDataConsumerHandler = clusterDataWrapper
						.getUpdateClusterDataConsumerHandler();

				Object clusterData = clusterDataWrapper.getClusterData();

				updateClusterDataConsumerHandler.handleClusterData(clusterData);

			} catch (InterruptedException e) {
				log.error("Failed to handle next clusterDataWrapper from thread " + this.getName(), e);
				break;
			} catch (Throwable e) {
				log.error("An error occurred running " + this.getName(), e);
			}
		}
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public BlockingQueue<ClusterDataWrapper> getQueue() {
		return queue;
	}

}
