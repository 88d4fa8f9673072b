/*
 * Callback that receives a ResourceLimitationEvent when a limitation changes and returns a
 * boolean.
 */
package zalmerio.eye.util.resource;

public interface ResourceLimitationListener {
	public boolean resourceLimitationChanged(ResourceLimitationEvent event);

}
