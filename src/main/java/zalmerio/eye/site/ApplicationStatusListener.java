/*
 * Callback contract with a single no-argument method named shutdown.
 */
package zalmerio.eye.site;

public interface ApplicationStatusListener
{
	public void shutdown();
}
