/*
 * Workflow task that runs for each routine that has a parent transaction. It asks the shared
 * cleaner manager to optimise the transactions of that transaction's paradigm, passing the
 * configured maximum number of online transactions. The manager comes from the configuration
 * context under the same cleaner manager key the cleaner task uses.
 */
package zalmerio.logic.brain.workflow.tasks;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.workflow.CortexWorkFlowConstant;
import zalmerio.logic.routine.data.Routine;

public class CortexOptimizerTask extends CortexWorkTask {

	public static final String CORTEX_OPYIMIZER_TAG = "CortexOptimizer";

	public static final String MAX_ONLINE_TRANSACTIONS_ATT = "maxOnlineTransactions";

	protected CleanerManager cleanerManager;

	/**
	 * -1 is the default both here and when the attribute is absent. The manager decides what that
	 * value means.
	 */
	protected int maxOnlineTrans = -1;
	
	@Override
	public void execute(WorkFlowContextRuntime context) throws Exception {
		if (cleanerManager == null)
			return;
		Routine routine = getRoutine(context);
		if (routine == null || routine.getParentTransaction() == null)
			return;
		// The paradigm is passed as returned, which may be null if the transaction has none.
		cleanerManager.optimizeMaxTransactions(routine.getParentTransaction().getTransactionParadigm(), maxOnlineTrans);
	}

	public String getTagName() {
		return CORTEX_OPYIMIZER_TAG;
	}

	@Override
	public void seWorkFlowConfiguration(Element element) {
		super.seWorkFlowConfiguration(element);
		cleanerManager = (CleanerManager) getContext().getFieldMapper().get(CortexWorkFlowConstant.CLEANER_MANAGER_FIELD);
		if (cleanerManager == null)
			log.error("No cleaner manager was created");
		setMaxOnlineTrans(XMLUtil.getAttribute(element, MAX_ONLINE_TRANSACTIONS_ATT, -1));
	}

	public int getMaxOnlineTrans() {
		return maxOnlineTrans;
	}

	public void setMaxOnlineTrans(int maxOnlineTrans) {
		this.maxOnlineTrans = maxOnlineTrans;
	}
}
