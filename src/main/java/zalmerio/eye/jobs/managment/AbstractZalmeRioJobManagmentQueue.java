/*
 * Base for management queues: a jobs queue that also listens for job state changes and reports the
 * jobs it manages and how many of them are working.
 */
package zalmerio.eye.jobs.managment;

import java.util.List;

import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;

public abstract class AbstractZalmeRioJobManagmentQueue extends ZalmeRioJobsQueue implements  ZalmeRioJobStateListener{

	public abstract List getManagmentJobs();
	public abstract int getWorkingJobsCount();
}
