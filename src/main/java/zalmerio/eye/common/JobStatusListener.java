/*
 * Receives status events; JobStatus implements it to record them.
 */
package zalmerio.eye.common;

public interface JobStatusListener
{
	void statusChanged(JobStatusEvent evt);
}
