/*
 * Counts consumers that finished running; the increment is synchronized so concurrent callers lose
 * no counts, and stop does nothing here.
 */
package zalmerio.eye.util.resource;

public class ResourceConsumptionInfo {

	protected int executedConsumers = 0;

	public synchronized void addExecutedConsumer() {
		executedConsumers++;
	}

	public void stop() {
	}

	public int getExecutedConsumers() {
		return executedConsumers;
	}

	public void setExecutedConsumers(int executedConsumers) {
		this.executedConsumers = executedConsumers;
	}
}
