/*
 * Database-backed session data repository: it fills the base class's transaction, routine, edge
 * and alert handler fields with DB handlers, each built from the same session runtime and session
 * configuration.
 */
package zalmerio.logic.brain.repository.db;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class DBBrainSessionDataRepository extends BrainSessionDataRepository{

	public DBBrainSessionDataRepository(DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep){
		super(sessionRuntime, sessionConfigRep);
	}
	
	@Override
	protected void initHandlers(){
		transactionHandler = new TransactionDBHandler(dataSessionRuntime, sessionConfigRep);
		routineHandler = new RoutineDBHandler(dataSessionRuntime, sessionConfigRep);
		edgeHandler = new EdgeDBHandler(dataSessionRuntime, sessionConfigRep); 
		alertHandler = new AlertsDBHandler(dataSessionRuntime, sessionConfigRep);
	}
}
