package zalmerio.eye.site.problem;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;

/**
 * Generates the diagnostics result of one problem type (system health, reports or logs) for a
 * query. Generation may be stopped from another thread; the generators check isStoped() between
 * steps.
 */
public abstract class ProblemViewGenerator {

	protected Logger log = Logger.getLogger(getClass());

	protected volatile boolean stoped = false;

	public abstract ProblemViewResult generate(UserContext userContext, ProblemViewQuery query, JobStatus status);

	/**
	 * Asks the running generation to stop.
	 */
	public void stop() {
		stoped = true;
	}

	public boolean isStoped() {
		return stoped;
	}

	/**
	 * Releases the generator; a generation still running is stopped.
	 */
	public void dispose() {
		stop();
	}
}
