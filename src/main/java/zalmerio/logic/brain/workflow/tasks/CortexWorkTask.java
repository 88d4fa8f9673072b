/*
 * Base class for the cortex workflow tasks. It gives them two lookups by the shared key constants:
 * the data repository from the configuration context, and the current routine from the runtime
 * context passed to execute.
 */
package zalmerio.logic.brain.workflow.tasks;

import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.workflow.CortexWorkFlowConstant;
import zalmerio.logic.routine.data.Routine;

public abstract class CortexWorkTask extends ZalmerioWorkTask {

	public BrainSessionDataRepository getDataSession() {
		return (BrainSessionDataRepository)getContext().getFieldMapper().get(CortexWorkFlowConstant.DATA_SESSION_REP_FIELD);
	}
	
	
	/**
	 * Every task in this package treats a null result as "no routine" and returns early.
	 */
	public Routine getRoutine(WorkFlowContextRuntime context) {
		return (Routine)context.getFieldMapper().get(CortexWorkFlowConstant.ROUTINE_FIELD);
	}
	
}
