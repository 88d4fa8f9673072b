package zalmerio.eye.jobs.util;

/**
 * Supplies the runnables that ZalmeRioJobThreadsUtilization wraps in threads; a null result means no
 * thread is created.
 */
public interface ZalmeRioJobRunnableFactory 
{
	public ZalmeRioThreadsUtilzationRunnable createNewRunnable();
}
