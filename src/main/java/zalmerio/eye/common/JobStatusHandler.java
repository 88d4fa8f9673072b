/*
 * Supplies progress that overrides a JobStatus's own fields while attached.
 */
package zalmerio.eye.common;

public interface JobStatusHandler
{
	String getCurrentStatus();
	
	long getPosition();
	
	long getTotalSize();
	
	double getPrecentPosition();
}
