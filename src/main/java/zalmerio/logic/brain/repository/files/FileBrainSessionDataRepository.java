/*
 * Fills the four handler fields inherited from BrainSessionDataRepository with the file-based
 * transaction, routine, edge and alert handlers. All four share this repository's session runtime
 * and configuration repository. Each handler keeps its own id counter.
 */
package zalmerio.logic.brain.repository.files;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class FileBrainSessionDataRepository extends BrainSessionDataRepository {

	public FileBrainSessionDataRepository(DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(sessionRuntime, sessionConfigRep);
	}

	
	protected void initHandlers() {

		transactionHandler = new TransactionFileHandler(dataSessionRuntime, sessionConfigRep);
		routineHandler = new RoutineFileHandler(dataSessionRuntime, sessionConfigRep);
		edgeHandler = new EdgeFileHandler(dataSessionRuntime, sessionConfigRep);
		alertHandler = new AlertsFileHandler(dataSessionRuntime, sessionConfigRep);
		
	}
	
	
}
