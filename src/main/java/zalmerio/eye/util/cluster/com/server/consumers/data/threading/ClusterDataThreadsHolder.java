/*
 * Owns three worker threads (priority, standard and heavy), each draining its own bounded queue of
 * ClusterDataWrapper items. The singleton is built during class initialization, which sizes the
 * queues from the JVM's maximum heap and starts all three threads. Callers then route each item
 * through the matching put method, which may block while that queue is full.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data.threading;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import zalmerio.config.Configuration;

public class ClusterDataThreadsHolder {

	protected HandleClusterDataThread priorityClusterDataHandlingThread = new HandleClusterDataThread("priorityClusterDataHandlingThread", getNewBlockingQueue());
	protected HandleClusterDataThread standardClusterDataHandlingThread = new HandleClusterDataThread("standardClusterDataHandlingThread", getNewBlockingQueue());
	protected HandleClusterDataThread heavyClusterDataHandlingThread = new HandleClusterDataThread("heavyClusterDataHandlingThread", getHeavyNewBlockingQueue());
	
	/**
	 * Queue sizing settings are read once at class load, so changing the properties later does not
	 * resize existing queues.
	 */
	protected static int MAX_CLUSTER_QEUEUE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.handleClusterData.maxClusterQueue", 1000);
	protected static int MIN_CLUSTER_QEUEUE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.handleClusterData.minClusterQueue", 10);
	protected static int CLUSTER_QEUEUE_PER_GB = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.handleClusterData.clusterQueuePerGB", 500);

	protected static int HEAVY_MAX_CLUSTER_QEUEUE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.handleClusterData.heavy.maxClusterQueue", 10000);
	protected static int HEAVY_MIN_CLUSTER_QEUEUE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.handleClusterData.heavy.minClusterQueue", 100);
	protected static int HEAVY_CLUSTER_QEUEUE_PER_GB = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.handleClusterData.heavy.clusterQueuePerGB", 500);
	
	/**
	 * This must stay after the sizing constants because static initializers run in order. If it
	 * were moved above them, the constants would still be zero, the computed capacity and minimum
	 * would both be zero, and LinkedBlockingQueue would reject that capacity.
	 */
	protected static ClusterDataThreadsHolder instance = new ClusterDataThreadsHolder();

	/**
	 * The threads start as soon as the singleton exists, so callers need no separate start step.
	 */
	private ClusterDataThreadsHolder() {
		priorityClusterDataHandlingThread.start();
		standardClusterDataHandlingThread.start();
		heavyClusterDataHandlingThread.start();
	}

	public static ClusterDataThreadsHolder getInstance() {
		return instance;
	}

	public void putPriority(ClusterDataWrapper clusterDataWrapper) throws InterruptedException {
		priorityClusterDataHandlingThread.put(clusterDataWrapper);
	}

	public void putStandard(ClusterDataWrapper clusterDataWrapper) throws InterruptedException {
		standardClusterDataHandlingThread.put(clusterDataWrapper);
	}
	
	public void putHeavy(ClusterDataWrapper clusterDataWrapper) throws InterruptedException {
		heavyClusterDataHandlingThread.put(clusterDataWrapper);
	}
	
	protected static BlockingQueue<ClusterDataWrapper> getNewBlockingQueue() {
		return getBlockingQueue(CLUSTER_QEUEUE_PER_GB, MAX_CLUSTER_QEUEUE, MIN_CLUSTER_QEUEUE);
	}
	
	protected static BlockingQueue<ClusterDataWrapper> getHeavyNewBlockingQueue() {
		return getBlockingQueue(HEAVY_CLUSTER_QEUEUE_PER_GB, HEAVY_MAX_CLUSTER_QEUEUE, HEAVY_MIN_CLUSTER_QEUEUE);
	}
	
	/**
	 * Capacity is the whole gigabytes of maximum heap times the per-GB value, capped at the
	 * maximum and replaced by the minimum when it is zero or less. For example, a 4 GB heap gives
	 * 2000, which is capped to 1000 for the standard queues and kept at 2000 for the heavy queue.
	 * A heap under 1 GB truncates to 0 and yields 10 or 100.
	 */
	private static LinkedBlockingQueue<ClusterDataWrapper> getBlockingQueue(int clusterQeueuePerGb, int maxClusterQeueue, int minClusterQeueue) {
		long maxMemory = Runtime.getRuntime().maxMemory();
		int gigabytes = (int) (maxMemory / (1024 * 1024 * 1024));
		int capacity = gigabytes * clusterQeueuePerGb;
		if (capacity > maxClusterQeueue) {
			capacity = maxClusterQeueue;
		}
		if(capacity <=0) {
			capacity = minClusterQeueue;
		}
		return new LinkedBlockingQueue<ClusterDataWrapper>(capacity);
	}

}
