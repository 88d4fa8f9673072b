/*
 * Shared string constants for the UI configuration code. They are a type name, a marker value that
 * UIPreferences resolves for routines, group-type names, and key names for routine, transaction
 * and sub-transaction paradigms with their runtime, error and dummy variants.
 */
package zalmerio.logic.ui.conf;

public class UIConstants {
	public static final String IMAGES_TYPE = "Images";
	/**
	 * When a routine property's value equals this marker, UIPreferences looks up the same type and
	 * key on the routine's atomic paradigm and attaches the result as the reference property.
	 */
	public static final  String USE_ATOMIC_PROPERTY_SPECIAL_VALUE = "Atomic";
	
	/**
	 * The routine, atomic, transaction and edge values below are the groupType argument that
	 * UIPreferences sends with each per-entity builder query.
	 */
	public static final String DEFAULT_GROUP_TYPE = "default";
	public static final String GLOBAL_GROUP_TYPE = "global";
	public static final String ATOMIC_GROUP_TYPE = "atomic";
	public static final String ROUTINE_GROUP_TYPE = "routine";
	public static final String TRANSACTION_GROUP_TYPE = "transaction";
	public static final String EDGE_GROUP_TYPE = "edge";
	
	public static final  String ROUTINE_PARADIGM_KEY = "routineParadigm";
	public static final  String ROUTINE_RUNTIME_KEY = "routineRuntime";
	public static final  String ROUTINE_RUNTIME_ERROR_KEY = "routineRuntimeError";
	public static final  String DUMMY_ROUTINE_KEY = "dummyRoutine";
	public static final  String DUMMY_ROUTINE_ERROR_KEY = "dummyRoutineError";
	
	public static final  String TRANSACTION_PARADIGM_KEY = "transactionParadigm";
	public static final String TRANSACTION_RUNTIME_KEY = "transactionRuntime";
	
	public static final  String SUB_TRANSACTION_PARADIGM_KEY = "subTransactionParadigm";
	public static final  String SUB_TRANSACTION_RUNTIME_KEY = "subTransactionRuntime";
	public static final  String SUB_TRANSACTION_RUNTIME_ERROR_KEY = "subTransactionRuntimeError";
	public static final  String SUB_TRANSACTION_DUMMY_KEY = "dummySubTransaction";
	public static final  String SUB_TRANSACTION_DUMMY_ERROR_KEY = "dummySubTransactionError";
	
}
