/*
 * A Runnable that a thread pool can stop through dispose.
 */
package zalmerio.eye.jobs.util;

public interface ZalmeRioThreadsUtilzationRunnable extends Runnable
{
	public void dispose();
}
