/*
 * Workflow task that hands the current routine's parent transaction to the shared rules manager
 * for a rules update. The manager is fetched once during configuration. If it was not registered,
 * or the routine or its transaction is missing, execute does nothing.
 */
package zalmerio.logic.brain.workflow.tasks;

import org.w3c.dom.Element;

import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.RulesManager;
import zalmerio.logic.brain.workflow.CortexWorkFlowConstant;
import zalmerio.logic.routine.data.Routine;

public class CortexRulesManagerTask extends CortexWorkTask {

	public static final String RULES_MANAGER_TAG = "CortexRulesManager";

	protected RulesManager rulesManager;

	@Override
	public void execute(WorkFlowContextRuntime context) throws Exception {
		if (rulesManager == null)
			return;
		Routine routine = getRoutine(context);
		if (routine == null || routine.getParentTransaction() == null)
			return;
		rulesManager.updateRules(routine.getParentTransaction());
	}

	public String getTagName() {
		return RULES_MANAGER_TAG;
	}

	@Override
	public void seWorkFlowConfiguration(Element element) {
		super.seWorkFlowConfiguration(element);
		// A missing manager is logged rather than thrown, so configuration completes and execute
		// becomes a no-op.
		rulesManager = (RulesManager) getContext().getFieldMapper().get(CortexWorkFlowConstant.RULES_MANAGER_FIELD);
		if (rulesManager == null)
			log.error("No rules manager was created");
	}
}
