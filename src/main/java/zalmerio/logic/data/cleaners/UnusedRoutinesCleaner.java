/*
 * Quartz job that deletes unused routines through the routine handler of a brain data repository.
 * It builds a new DataSessionRuntime and an initialized session configuration repository, passes
 * both to BrainDataRepository.getRepository, and calls deleteUnusedRoutines on the result. It does
 * not extend Sweeper, so no period to keep applies.
 */
package zalmerio.logic.data.cleaners;

import org.quartz.JobExecutionContext;

import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.data.DataServiceRunner;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class UnusedRoutinesCleaner extends DataServiceRunner {

	public UnusedRoutinesCleaner() {
		className = "zalmerio.logic.data.cleaners.UnusedRoutinesCleaner";
	}

	public void execute(JobExecutionContext context) {
		try {
			DataSessionRuntime dsr = new DataSessionRuntime();
			dsr.setId("");
			
			BrainSessionConfigurationRepository sessionConfigRep = new BrainSessionConfigurationRepository();
			// init runs before the repository lookup that is given this object.
			sessionConfigRep.init();
			BrainSessionDataRepository bsdrep = BrainDataRepository.getRepository(dsr, true, sessionConfigRep);
			
			Routinehandler routineHandler = bsdrep.getRoutineHandler();
			routineHandler.deleteUnusedRoutines();
		}
		catch (Exception e) {
			// Failures are logged and not rethrown to the scheduler.
			log.error("Failed to execute UnusedRoutinesCleaner", e);
		}
	}
}
