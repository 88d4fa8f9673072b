/*
 * Copies a verifier event's verifier and result onto a task, and its event properties as task data
 * when they exist; a null event leaves the task untouched.
 */
package zalmerio.eye.automation.tasks.adapters;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.verifiers.VerifierEvent;

public class DefaultTaskAdapter extends TaskAdapter {

	@Override
	public void initalizeTask(XpoTask task, VerifierEvent evt) {
		if( evt == null)
			return;
		task.setVerifier(evt.getVerifier(), evt.getVerifierResult());
		task.setVerifierResult(evt.getVerifierResult());
		// Without event properties the task keeps whatever task data it already had.
		if( evt.getEventProperties() != null)
			task.setTaskData(new TaskData(evt.getEventProperties()));
	}

}
