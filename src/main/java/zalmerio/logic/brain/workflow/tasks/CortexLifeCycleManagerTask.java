/*
 * Workflow task that feeds the current routine to the shared life-cycle manager in one of two
 * modes chosen at configuration. In status mode it registers the parent transaction while that
 * transaction is new, then registers the routine when its system state is 2. In time mode it
 * passes the routine's creation timestamp to the manager. Without a manager or a routine, execute
 * does nothing.
 */
package zalmerio.logic.brain.workflow.tasks;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.timer.LifeCycleMgr;
import zalmerio.logic.brain.workflow.CortexWorkFlowConstant;
import zalmerio.logic.routine.data.Routine;

public class CortexLifeCycleManagerTask extends CortexWorkTask {

	public static final String LIFE_CYCLE_MANAGER_TAG = "CortexLifeCycleManager";

	public static final String OP_TYPE_ATT = "opType";

	public static final String UPDATE_STATUS_OP_TYPE = "updateStatus";

	public static final String UPDATE_TIME_OP_TYPE = "updateTime";

	
	/**
	 * Internal codes for the two opType values. Status mode is the default.
	 */
	public static final int UPDATE_STATUS_TYPE = 1;

	public static final int UPDATE_TIME_TYPE = 2;
	
	protected LifeCycleMgr lifeCycleManager;

	protected int opType = UPDATE_STATUS_TYPE;

	

	@Override
	public void execute(WorkFlowContextRuntime context) throws Exception {
		if (lifeCycleManager == null)
			return;
		Routine routine = getRoutine(context);
		if (routine == null)
			return;

		switch (opType) {
		case UPDATE_STATUS_TYPE:
			updateStatus(context, routine);
			break;
		case UPDATE_TIME_TYPE:
			updateTime(context, routine);
			break;
		default:
			break;
		}
	}

	protected void updateStatus(WorkFlowContextRuntime context, Routine routine) {
		// A routine with no parent transaction is skipped entirely, including the routine
		// registration below.
		if (routine.getParentTransaction() == null)
			return;
		if (routine.getParentTransaction().isNew()) {
			lifeCycleManager.addTransaction(routine.getParentTransaction());
		}
		if (routine.getSystemState() == 2) {
			lifeCycleManager.addRoutine(routine);
		}
	}

	protected void updateTime(WorkFlowContextRuntime context, Routine routine) {
		lifeCycleManager.updateTime(routine.getCreatedTimeStamp());
	}

	public String getTagName() {
		return LIFE_CYCLE_MANAGER_TAG;
	}

	@Override
	public void seWorkFlowConfiguration(Element element) {
		super.seWorkFlowConfiguration(element);
		lifeCycleManager = (LifeCycleMgr) getContext().getFieldMapper().get(CortexWorkFlowConstant.LIFE_CYCLE_MANAGER_FIELD);
		if (lifeCycleManager == null)
			log.error("No life cycle manager was created");
		// Matched ignoring case. An absent or unknown opType keeps the current mode, which starts
		// as status.
		String op = XMLUtil.getAttribute(element, OP_TYPE_ATT, null);
		if (op != null) {
			if (op.equalsIgnoreCase(UPDATE_STATUS_OP_TYPE))
				opType = UPDATE_STATUS_TYPE;
			else if (op.equalsIgnoreCase(UPDATE_TIME_OP_TYPE))
				opType = UPDATE_TIME_TYPE;
		}
	}
}
