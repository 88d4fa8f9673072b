/*
 * Turns one atomic model into routines: it finds every routine paradigm registered for the
 * atomic's paradigm id and has each paradigm build a routine against the session repository.
 */
package zalmerio.logic.brain;

import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;

/**
 * Performs Basic Routine Building out of Atomic Model Components
 * 
 */
public class RoutineCorrelator extends CortexComponent {

	BrainSessionDataRepository		dataRep = null;

	public RoutineCorrelator(BrainSessionDataRepository		_dataRep) {
		dataRep = _dataRep;
	}

	public Routine[] buildRoutine(AtomicModel atomic) {

		RoutineParadigm[] paradigms = 
			BrainConfigurationRepository.getRepository().getRoutineParadigmsByAtomicId(
				atomic.getAtomicParadigmId());

		if (paradigms != null) {
			// Returns one entry per paradigm, in the repository's order; a null lookup gives an
			// empty array.
			Routine[] result = new Routine[paradigms.length];
			for (int i = 0; i < result.length ; i++) {
				result[i] = buildRoutine(atomic, paradigms[i]);
			}

			return result;
		}
		else {
			return new Routine[0];
		}
	}
	
	protected Routine buildRoutine(AtomicModel atomic, RoutineParadigm paradigm) {
		return paradigm.buildRoutine(atomic, dataRep);
	}	
}
