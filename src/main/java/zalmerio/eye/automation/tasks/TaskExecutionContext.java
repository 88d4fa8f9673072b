package zalmerio.eye.automation.tasks;

import zalmerio.eye.site.UserContext;

/**
 * What a task run carries besides the task's own data: the user who started it. A scheduled run
 * has no user context.
 */
public class TaskExecutionContext {

	protected UserContext userContext;

	public TaskExecutionContext() {
	}

	public TaskExecutionContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

}
