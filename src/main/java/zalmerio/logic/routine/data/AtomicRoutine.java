package zalmerio.logic.routine.data;

/**
 * Routine built by an AtomicRoutineParadigm: one occurrence of the paradigm's atomic model inside a
 * transaction. Its data model is the data model of that atomic.
 */
public class AtomicRoutine extends Routine
{
	static final long serialVersionUID = -2305726127480593312L;

	public AtomicRoutine()
	{
	}

	/**
	 * Prints as "Routine (" followed by the id, the paradigm id and the atomic id, then ")".
	 */
	public String toString()
	{
		return "Routine (" + getId() + ", paradigm " + getRoutineParadigmId() + ", atomic " + getAtomicId() + ")";
	}
}
