/*
 * Base for work run on an acquired Resource: subclasses implement run and stop, and finish
 * releases the held resource when one is set.
 */
package zalmerio.eye.util.resource;

public abstract class ResourceUtilization {
	
	protected Resource resource;
	
	abstract public void run();
	
	abstract public void stop();

	public void finish() {
		releaseResource();
	}
	
	public void releaseResource() {
		if (resource != null) {
			resource.release();
		}
	}
	
	public Resource getResource() {
		return resource;
	}
	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
