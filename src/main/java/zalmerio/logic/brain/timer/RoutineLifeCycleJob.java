/*
 * Both methods have empty bodies, so this job fires no routine time rules.
 */
package zalmerio.logic.brain.timer;

import org.quartz.JobExecutionContext;

public class RoutineLifeCycleJob extends LifeCycleJob {
	public void execute(JobExecutionContext context) {
	}

	public void executeRoutinesRule(LifeCycleData data, long time) {
	}
}
