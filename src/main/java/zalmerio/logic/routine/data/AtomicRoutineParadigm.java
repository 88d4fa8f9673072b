/*
 * A routine paradigm that turns an atomic model into an AtomicRoutine linked to this paradigm and
 * registers it with the session's routine handler. atomicParadigmID names the atomic paradigm that
 * RoutinesToLbmsConverter looks up.
 */
package zalmerio.logic.routine.data;

import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainSessionDataRepository;

public class AtomicRoutineParadigm extends RoutineParadigm
{
    protected String atomicParadigmID;
    protected int    index;

    /**
     * The generic entry casts, so any object that is not an AtomicModel throws ClassCastException.
     */
    @Override
    public Routine buildRoutine(Object obj,
            BrainSessionDataRepository dataRep)
    {
        return buildRoutine((AtomicModel) obj, dataRep);
    }

    /**
     * Each call creates and registers a new routine. The creation time is copied in milliseconds
     * only when the atomic has a timestamp; otherwise it stays unset.
     */
    public Routine buildRoutine(AtomicModel obj,
            BrainSessionDataRepository dataRep)
    {
        Routine result = null;
        AtomicRoutine routine = new AtomicRoutine();
        routine.setAtomic(obj);
        routine.setRoutineParadigm(this);
        if (obj.getTimestamp() != null){
        	routine.setCreatedTimeStamp(obj.getTimestamp().getTime());
        }
        dataRep.getRoutineHandler().createNewRoutine(routine);
        result = routine;
        return result;
    }

    public String getAtomicParadigmID()
    {
        return atomicParadigmID;
    }

    public void setAtomicParadigmID(String atomicParadigmID)
    {
        this.atomicParadigmID = atomicParadigmID;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

}// end class
