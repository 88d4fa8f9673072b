/*
 * Holds the string keys under which shared objects are stored in, and fetched from, a workflow
 * context's field mapper. The tasks in this package use these names to look up the data
 * repository, the managers, the correlator and the current routine.
 */
package zalmerio.logic.brain.workflow;

public class CortexWorkFlowConstant {

	public static final String DATA_SESSION_REP_FIELD = "BrainDataSessionRep";
	
	public static final String RULES_MANAGER_FIELD = "CortexRulesManager";
	
	public static final String STATUS_MANAGER_FIELD = "CortexStatusManager";
	
	public static final String CLEANER_MANAGER_FIELD = "CortexCleanerManager";
	
	public static final String EVENT_MANAGER_FIELD = "CortexEventManager";
	
	public static final String LIFE_CYCLE_MANAGER_FIELD = "CortexLifeCycleManager";

	public static final String TRANSACTION_CORRELATOR_FIELD = "CortexTranCorrelator";
	
	/**
	 * Key for the routine being processed. CortexWorkTask.getRoutine reads it from the runtime
	 * context passed to execute, not from the configuration context.
	 */
	public static final String ROUTINE_FIELD = "Routine";
	
	public static final String TRAN_ALGO_KEYS_UNIT_FIELD = "TranAlgoKeysUnit";

	public static final String TRAN_ALGO_ROUTINE_HELPER_UNIT_FIELD = "TranAlgoRoutineHelper";

	public static final String TRAN_ALGO_HELPER_UNIT_FIELD = "TranAlgoHelper";

}
