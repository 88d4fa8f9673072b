/*
 * Prepares new routines in memory by filling a missing creation time, adding a reference on the
 * routine's atomic object and assigning an id from a class-load prefix plus a per-handler counter.
 * The state and status updates change only the routine object. Loading, lookups, deletion and the
 * full update do nothing here.
 */
package zalmerio.logic.brain.repository.files;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class RoutineFileHandler extends Routinehandler {

	/**
	 * The class load time in milliseconds, shared by all instances; routineCounter numbers ids
	 * within one handler.
	 */
	protected static final String globalPrefix = String.valueOf(System.currentTimeMillis());
	
	protected long routineCounter = 0;
	
	public RoutineFileHandler(DataSessionRuntime sessionRuntime) {
		super(sessionRuntime);
	}
	
	public RoutineFileHandler(DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(sessionRuntime, sessionConfigRep);
	}

	/**
	 * Synchronized so that callers on one handler get distinct numbers; with prefix P, the second
	 * call returns "P_2".
	 */
	protected synchronized String createRoutineId() {
		
		routineCounter++;
		
		return globalPrefix + "_" + routineCounter;
		
	}
	
	/**
	 * A creation time of 0 counts as unset and is replaced by the current time; any nonzero value
	 * the caller set is kept.
	 */
	public void createNewRoutine(Routine routine) {
		
		long created = System.currentTimeMillis(); 
		
		if(routine.getCreatedTimeStamp() == 0) routine.setCreatedTimeStamp(created);
		
		// A routine without an atomic object skips this step.
		if(routine.getAtomic() != null) routine.getAtomic().addReference();
		
		routine.setId(createRoutineId());
		
	}
	
	public int deleteUnusedRoutines() {
		
		return 0;
		
	}
	
	public DummyRoutine getDummyRoutineFromRepositoryById(Transaction tran, String tranId, String routineParadigmId) {
		
		return null;
		
	}
	
	public Routine getRoutineFromRepositoryById(Transaction tran, String routineId) {
		
		return null;
		
	}
	
	public Routine getRoutineFromRepositoryByParadigmId(Transaction tran, String routineParadigmId) {
		
		return null;
		
	}
	
	public String getTransactionIdByRoutineKey(String key) {
		
		return null;
		
	}
	
	public void loadRepository() {
		
		
		
	}
	
	public void updateRoutine(Routine routine, String transactionId) {
		
	}
	
	public void updateRoutineState(Routine routine, int systemState) {
		
		routine.setSystemState(systemState);
		
	}
	
	/**
	 * The change stays on the routine object; createNew is not used here.
	 */
	public void updateRoutineStatus(Routine routine, String type, RoutineStatus status, boolean createNew) {
		
		routine.setStatusForType(type, status);
		
	}
	
	
}
