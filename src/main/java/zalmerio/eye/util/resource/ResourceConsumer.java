/*
 * Contract for a unit of work that is run with shared info, can be stopped, and is disposed
 * afterwards.
 */
package zalmerio.eye.util.resource;

public interface ResourceConsumer {
	public void run(ResourceConsumptionInfo info) throws Exception;

	public void stop();

	public void dispose();
}
