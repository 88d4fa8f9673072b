/*
 * Base type for adapters that fill a task with data taken from a verifier event.
 */
package zalmerio.eye.automation.tasks.adapters;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.verifiers.VerifierEvent;

public abstract class TaskAdapter {

	public TaskAdapter() {
	}
	
	public abstract void initalizeTask(XpoTask task, VerifierEvent evt);

	
}
