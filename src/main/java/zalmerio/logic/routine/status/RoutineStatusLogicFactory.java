package zalmerio.logic.routine.status;

import java.util.HashMap;

/**
 * <p>Title: RoutineStatusLogicFactory</p>
 *
 * <p>Description:
 * factory for creating status logics for routines
 * </p>
 *
  */
public class RoutineStatusLogicFactory {
	/**
	 * Created eagerly at class load, so getInstance always returns this one instance.
	 */
	private static final RoutineStatusLogicFactory current = new RoutineStatusLogicFactory();
	
	public static final String DATA_LOGIC="DATA";
	
	// maps status types to routine status logics
	private HashMap logics = null;	

	private RoutineStatusLogicFactory() {
		logics = new HashMap();
		// create default logic
		logics.put(DATA_LOGIC, new RoutineDataStatusLogic());
	}

	public static synchronized RoutineStatusLogicFactory getInstance() {

		return current;
	}

	/**
	 * routineParadigmId is ignored; the lookup depends on statusType only.
	 */
	public RoutineStatusLogic getRoutineStatusLogic(String routineParadigmId,String statusType) {
		// the routine paradigm is not considered for the lookup
		return getRoutineStatusLogic(statusType);
	}
	
	public RoutineStatusLogic getRoutineStatusLogic(String statusType) {
		RoutineStatusLogic result =  (RoutineStatusLogic) logics.get(statusType);
		// Returns a clone so callers never share the registered logic instance; an unknown type
		// gives null.
		return result==null? null:(RoutineStatusLogic) result.clone();
	}
}
