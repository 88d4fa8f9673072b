package zalmerio.eye.system;

/**
 * 
 * A process that can be registered as a system process in order to be monitored and stopped
 *
 */
public interface ZalmeRioSystemProcess 
{
	
	/**
	 * Called to stop a registered process when it is managed from the system process list.
	 */
	void stop();

}
