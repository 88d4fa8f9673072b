/*
 * Workflow task that passes the current routine to the shared status manager. It updates the
 * parent transaction's status first, then the routine's. A routine without a parent transaction is
 * skipped, so neither update runs for it.
 */
package zalmerio.logic.brain.workflow.tasks;

import org.w3c.dom.Element;

import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.StatusManager;
import zalmerio.logic.brain.workflow.CortexWorkFlowConstant;
import zalmerio.logic.routine.data.Routine;

public class CortexStatusManagerTask extends CortexWorkTask {

	public static final String STATUS_MANAGER_TAG = "CortexStatusManager";

	
	protected StatusManager statusManager;

	

	@Override
	public void execute(WorkFlowContextRuntime context) throws Exception {
		if (statusManager == null)
			return;
		Routine routine = getRoutine(context);
		if (routine == null || routine.getParentTransaction() == null)
			return;
		// Each call updates the transaction's status before the routine's.
		statusManager.updateStatus(routine.getParentTransaction());
		statusManager.updateStatusForRoutine(routine);
	}

	public String getTagName() {
		return STATUS_MANAGER_TAG;
	}

	@Override
	public void seWorkFlowConfiguration(Element element) {
		super.seWorkFlowConfiguration(element);
		// Read once from the configuration context. A missing manager is only logged.
		statusManager = (StatusManager) getContext().getFieldMapper().get(CortexWorkFlowConstant.STATUS_MANAGER_FIELD);
		if (statusManager == null)
			log.error("No status manager was created");
	}
}
