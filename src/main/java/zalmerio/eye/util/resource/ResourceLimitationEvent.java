/*
 * Carries the resource limitation that changed to a ResourceLimitationListener; it can be built
 * empty and filled through the setter.
 */
package zalmerio.eye.util.resource;

public class ResourceLimitationEvent  {

	protected ResourceLimitation resourceLimitation;

	public ResourceLimitationEvent() {
	}

	public ResourceLimitationEvent(ResourceLimitation resourceLimitation) {
		this.resourceLimitation = resourceLimitation;
	}



	public ResourceLimitation getResourceLimitation() {
		return resourceLimitation;
	}

	public void setResourceLimitation(ResourceLimitation resourceLimitation) {
		this.resourceLimitation = resourceLimitation;
	}
}
