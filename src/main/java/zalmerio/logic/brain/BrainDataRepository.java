/*
 * Keeps a single static map from session runtime keys to per-session brain data repositories.
 * getRepository is synchronized on the class, so lookups and creations never overlap. reset clears
 * the DB handlers' counters when the configuration repository is not file-based.
 */
package zalmerio.logic.brain;

import java.util.HashMap;

import zalmerio.logic.brain.repository.db.AlertsDBHandler;
import zalmerio.logic.brain.repository.db.EdgeDBHandler;
import zalmerio.logic.brain.repository.db.RoutineDBHandler;
import zalmerio.logic.brain.repository.db.TransactionDBHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class BrainDataRepository {
	
	protected HashMap dataBrainRepMap = new HashMap(); 
	
	private static BrainDataRepository repository = new BrainDataRepository();
	
	public static void reset() {
		// The counters belong to the DB handlers, so a file-based repository has nothing to reset.
		if (!BrainConfigurationRepository.getRepository().isFileRepository()) {
			TransactionDBHandler.resetCounters();
			RoutineDBHandler.resetCounters();
			EdgeDBHandler.resetCounters();
			AlertsDBHandler.resetCounters();
		}
	}
	
	private BrainDataRepository() {
	}
	
	public static synchronized  BrainSessionDataRepository getRepository(DataSessionRuntime sessionRuntime, boolean createRepository, 
			BrainSessionConfigurationRepository sessionConfigRep) {
		if (sessionRuntime == null)
			return null;
		String key = sessionRuntime.getKey();
		// The lookup uses the session's key, so sessions that share a key get the same repository.
		BrainSessionDataRepository bsdr = (BrainSessionDataRepository)repository.dataBrainRepMap.get(key);
		if (bsdr != null)
			return bsdr;
		// With createRepository false, a missing entry returns null instead of creating one.
		if (!createRepository)
			return null;
		
		bsdr = BrainSessionDataRepository.createBrainSessionDtaRepository(sessionRuntime, sessionConfigRep);
		return bsdr;
	}
}
