/*
 * Abstract queue of consumers tied to an optional parent resource. Implementations add consumers,
 * optionally under a named group, hand out the next consumer wrapped with any reserved resource
 * id, and list the consumers still waiting.
 */
package zalmerio.eye.util.resource;

import java.util.List;

public abstract class ResourceConsumersQueue {

	/**
	 * Parent resource under which implementations may reserve a child resource for each consumer
	 * they hand out.
	 */
	protected Resource resource;

	//defines whether the next method should wait till a resource is available
	protected boolean waitForAvailableResource = false;

	public ResourceConsumersQueue() {
	}

	public ResourceConsumersQueue(Resource resource) {
		this.resource = resource;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public abstract ResourceConsumerWrapper next();

	public abstract void push(ResourceConsumer consumer);

	public abstract void push(ResourceConsumer consumer, String group);

	public abstract List<ResourceConsumer> getAwaitingConsumers();

	public boolean isWaitForAvailableResource() {
		return waitForAvailableResource;
	}

	public void setWaitForAvailableResource(boolean waitForAvailableResource) {
		this.waitForAvailableResource = waitForAvailableResource;
	}
}
