/*
 * Pairs a consumer with the id of the child resource reserved for it; the id is null when nothing
 * was reserved, and the worker releases that child after the consumer runs.
 */
package zalmerio.eye.util.resource;

public class ResourceConsumerWrapper {

	protected String id;
	protected ResourceConsumer resourceConsumer;

	public ResourceConsumerWrapper() {
	}

	public ResourceConsumerWrapper(String id, ResourceConsumer resourceConsumer) {
		this.id = id;
		this.resourceConsumer = resourceConsumer;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ResourceConsumer getResourceConsumer() {
		return resourceConsumer;
	}

	public void setResourceConsumer(ResourceConsumer resourceConsumer) {
		this.resourceConsumer = resourceConsumer;
	}
}
