/*
 * Runs a list of resource consumers one after another as if they were one consumer, passing each
 * the same info object. run walks the list from the start and disposes each consumer as soon as it
 * returns. stop sets the cancel flag and stops the consumer at the current position. dispose then
 * cleans up every consumer that run has not already disposed.
 */
package zalmerio.eye.util.resource;

import java.util.LinkedList;
import java.util.List;

public class MultiResourceConsumer implements ResourceConsumer {

	protected List consumersList = new LinkedList();

	/**
	 * -1 means run has not started yet; stop checks for it before indexing the list.
	 */
	protected int currentPosition = -1;

	protected boolean cancel = false;

	public void addResourceConsumer(ResourceConsumer consumer) {
		consumersList.add(consumer);
	}

	public void run(ResourceConsumptionInfo info) throws Exception {
		currentPosition = 0;
		ResourceConsumer consumer;
		while (!cancel && (currentPosition < consumersList.size())) {
			consumer = (ResourceConsumer)consumersList.get(currentPosition);
			consumer.run(info);

			consumer.dispose();

			currentPosition++;
		}
	}

	public void stop() {
		if (currentPosition != -1 && currentPosition < consumersList.size()) {
			ResourceConsumer consumer = (ResourceConsumer)consumersList.get(currentPosition);
			cancel();

			if (consumer != null) consumer.stop();
		}
	}

	public boolean cancel() {
		cancel = true;
		return true;
	}

	public void dispose() {
		ResourceConsumer consumer;
		// consumers before the current position were already disposed by run
		for (int i = Math.max(currentPosition, 0); i < consumersList.size(); i++) {
			consumer = (ResourceConsumer)consumersList.get(i);
			currentPosition = i;
			consumer.dispose();
		}
		// dispose must be the last call on this object, since later calls would read the null
		// list.
		consumersList = null;
	}
}
