/*
 * The base runtime node for routines, which ties a routine to its paradigm and its atomic model
 * and keeps each one's id beside the object. The paradigm reference is transient while its id is
 * serialized. After deserialization getRoutineParadigm returns null until it is set again, but
 * getRoutineParadigmId still answers. Per-node statuses live in the inherited statusMap as
 * RoutineStatus values.
 */
package zalmerio.logic.routine.data;

import java.io.Serializable;

import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.functions.NodeFunctionLogicEdge;
import zalmerio.logic.functions.RoutineFunctionLogicEdge;

public abstract class Routine extends NodeRuntimeInstance implements Serializable
{
	static final long serialVersionUID = -6613488272663185194L;

	public final static String ROUTINE_ENTITY_TYPE = "Routine";
	
	protected transient RoutineParadigm routineParadigm;
	protected String                    routineParadigmId = null;
	protected AtomicModel               atomic;
	protected String                    atomicId;

    @Override
    public NodeModelParadigm getParadigm()
    {
        return getRoutineParadigm();
    }
    
    /**
     * Anything that is not a RoutineParadigm, including null, is ignored and leaves the current
     * paradigm in place.
     */
    @Override
    public void setParadigm(NodeModelParadigm paradigm)
    {
        if (paradigm instanceof RoutineParadigm)
        {
            setRoutineParadigm((RoutineParadigm) paradigm);
        }
    }

    public RoutineParadigm getRoutineParadigm()
    {
        return routineParadigm;
    }

    /**
     * Setting the object also refreshes the stored id, or sets it to null for a null paradigm.
     * setRoutineParadigmId changes only the id.
     */
    public void setRoutineParadigm(RoutineParadigm routineParadigm)
    {
        this.routineParadigm = routineParadigm;
        routineParadigmId = routineParadigm == null ? null
                : routineParadigm.getId();
    }

    public AtomicModel getAtomic()
    {
        return atomic;
    }

    public void setAtomic(AtomicModel atomic)
    {
        this.atomic = atomic;
        atomicId = atomic == null ? null : atomic.getId();
    }

    /**
     * Unlike setAtomic(null), this keeps atomicId, so the routine still names its atomic after the
     * object is dropped. dispose behaves the same way for both ids.
     */
    public void clearAtomic()
    {
        atomic = null;
    }

    /**
     * The cast throws ClassCastException if another type was stored under that node key.
     */
    public RoutineStatus getStatusByType(String node)
    {
        return (RoutineStatus) statusMap.get(node);
    }

    public void setStatusForType(String node, RoutineStatus status)
    {
        statusMap.put(node, status);
    }

    @Override
    public void dispose()
    {
        super.dispose();
        routineParadigm = null;
        atomic = null;
    }

    public String getAtomicId()
    {
        return atomicId;
    }

    public void setAtomicId(String atomicId)
    {
        this.atomicId = atomicId;
    }

    /**
     * The array is typed as RoutineFunctionLogicEdge, so storing any other edge type in it throws
     * ArrayStoreException.
     */
    @Override
    protected NodeFunctionLogicEdge[] createFunctionLogicEdgeArray(int len)
    {
        RoutineFunctionLogicEdge[] result = new RoutineFunctionLogicEdge[len];
        return result;
    }

    /**
     * Returns null when no atomic is held, for example after clearAtomic or dispose.
     */
    @Override
    public DataModel getDataModel()
    {
        if (atomic != null)
        {
            return atomic.getDataModel();
        }
        return null;
    }
    
	@Override
	public String getNodeType() {
		return ROUTINE_ENTITY_TYPE;
	}
	
	@Override
	public boolean isDummy(){
		// a routine without an id is a dummy
		return getId()==null;
	}
	
	public String getRoutineParadigmId() {
		return routineParadigmId;
	}

	public void setRoutineParadigmId(String routineParadigmId) {
		this.routineParadigmId = routineParadigmId;
	}

}
