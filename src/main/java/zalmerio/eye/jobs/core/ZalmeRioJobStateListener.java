/*
 * Callback that a job's state listeners implement to receive state-change events.
 */
package zalmerio.eye.jobs.core;

public interface ZalmeRioJobStateListener {

	public void stateChanged(ZalmeRioJobStateEvent event);

}
