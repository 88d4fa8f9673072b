/*
 * Worker loop that pulls wrapped consumers from the queue of a shared ThreadsUtilization and runs
 * each one with the shared info until the queue returns null or the thread is cancelled. Each
 * consumer is disposed after running, whether or not it failed. The child resource reserved for it
 * is then removed from the parent resource and released. cancel stops the loop and the consumer
 * currently running.
 */
package zalmerio.eye.util.resource;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ResourceConsumerThread implements Runnable {

	protected ResourceConsumerWrapper consumerWrapper = null;

	protected HashMap executionInfoMap = new HashMap();

	protected ThreadsUtilization threadsUtilization;

	protected boolean cancel = false;

	protected static final Logger log = Logger.getLogger(ResourceConsumerThread.class);
	
	public ResourceConsumerThread(ThreadsUtilization threadsUtilization) {
		this.threadsUtilization = threadsUtilization;
	}

	public void run() {
		// Without a utilization object or a queue there is nothing to run.
		if (threadsUtilization == null || threadsUtilization.getQueue() == null) return;
		ResourceConsumersQueue queue = threadsUtilization.getQueue();
		ResourceConsumptionInfo info = threadsUtilization.getInfo();
		ResourceConsumer consumer;
		String id = null;
		while (!cancel && (consumerWrapper = queue.next()) != null) {
			consumer = consumerWrapper.getResourceConsumer();
			try {
				id = consumerWrapper.getId();
				if (consumer != null) {
					consumer.run(info);
					// Counted only when run returns without throwing.
					info.addExecutedConsumer();
				}
			} catch (Throwable e) {
				log.error("Failed to run resource consumer", e);
			} finally {
				if (consumer != null) {
					consumer.dispose();
				}
				if (id != null) {
					// Removing the child from the parent before releasing it keeps a released
					// resource from staying listed as a child.
					Resource childResource = getChildResource(id);
					if (childResource != null) childResource.release();
				}
			}
		}
	}

	protected Resource getChildResource(String id) {
		if (id == null) return null;
		Resource resource = threadsUtilization.getResource();
		if (resource != null) {
			return resource.removeChildResource(id);
		}
		return null;
	}

	public void cancel() {
		cancel = true;
		// Only the consumer from the most recent wrapper is stopped; the loop ends after it
		// returns.
		if (consumerWrapper != null && consumerWrapper.getResourceConsumer() != null) {
			consumerWrapper.getResourceConsumer().stop();
		}
	}

	public HashMap getExecutionInfoMap() {
		return executionInfoMap;
	}

	public void setExecutionInfoMap(HashMap executionInfoMap) {
		this.executionInfoMap = executionInfoMap;
	}
}
