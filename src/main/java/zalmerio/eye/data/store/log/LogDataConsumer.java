/*
 * Marks a log data consumer that describes itself as text.
 */
package zalmerio.eye.data.store.log;

public interface LogDataConsumer {
	public String getConsumerDescription();
}
