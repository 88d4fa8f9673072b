/*
 * Workflow task that passes each current routine to the shared transaction correlator. Unlike the
 * other manager tasks here, it runs even when the routine has no parent transaction, because the
 * correlator receives the routine itself.
 */
package zalmerio.logic.brain.workflow.tasks;

import org.w3c.dom.Element;

import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.TransactionCorrelator;
import zalmerio.logic.brain.workflow.CortexWorkFlowConstant;
import zalmerio.logic.routine.data.Routine;

public class CortexTranCorrelatorTask extends CortexWorkTask {

	public static final String TRAN_CORRELATOR_TAG = "CortexTranCorrelatorManager";
	
	
	protected TransactionCorrelator tranCorrelator;

	

	@Override
	public void execute(WorkFlowContextRuntime context) throws Exception {
		if (tranCorrelator == null)
			return;
		Routine routine = getRoutine(context);
		if (routine == null)
			return;
		tranCorrelator.updateTransaction(routine);
	}

	public String getTagName() {
		return TRAN_CORRELATOR_TAG;
	}

	@Override
	public void seWorkFlowConfiguration(Element element) {
		super.seWorkFlowConfiguration(element);
		// Read once from the configuration context. A missing correlator is only logged and makes
		// execute a no-op.
		tranCorrelator = (TransactionCorrelator) getContext().getFieldMapper().get(CortexWorkFlowConstant.TRANSACTION_CORRELATOR_FIELD);
		if (tranCorrelator == null)
			log.error("No transaction correlator was created");
	}
	
	
}
