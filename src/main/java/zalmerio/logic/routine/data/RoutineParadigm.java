/*
 * An abstract paradigm for routines that adds rules and a property-based info object to
 * NodeModelParadigm and leaves building a routine to subclasses. Changes copied in through set are
 * announced to listeners held in one static handler shared by all routine paradigms.
 */
package zalmerio.logic.routine.data;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.ParadigmLisenersHandler;
import zalmerio.logic.rules.RoutineRuleCollections;

public abstract class RoutineParadigm extends NodeModelParadigm
{
    public static final String            ROUTINE_PARADIGM = "routineParadigm";

    protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();
    
    protected RoutineRuleCollections      routineRules;
    /**
     * Starts as an empty info object, so getRoutineInfo is non-null unless null is set explicitly.
     */
    protected RoutineParadigmInfo         info             = new RoutineParadigmInfo();

    public abstract Routine buildRoutine(Object obj, 
                                         BrainSessionDataRepository dataRep);
  
    
    public RoutineRuleCollections getRules()
    {
        return routineRules;
    }

    public void setRules(RoutineRuleCollections rules)
    {
        this.routineRules = rules;
    }

    /**
     * Clones this paradigm before copying, so the value passed as old to listeners holds the
     * previous values. On clone failure listeners get null.
     */
    public void set(RoutineParadigm paradigm)
    {
        RoutineParadigm oldParadigm = null;
        try
        {
            oldParadigm = (RoutineParadigm) this.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        setInfo(paradigm);
        // Listeners are notified only here; setInfo alone notifies no one.
        fireParadigmChanged(oldParadigm);
    }

    /**
     * Copies the base info, then the rules reference itself (no copy is made), the transaction
     * opener flag and the logic type. The routine info object is not copied.
     */
    public void setInfo(RoutineParadigm paradigm)
    {
        super.setInfo(paradigm);

        routineRules = paradigm.getRules();
    
        setTransactionOpener(paradigm.isTransactionOpener());
        setLogicType(paradigm.getLogicType());

    }

    public static ParadigmLisenersHandler getListenersHandler()
    {
        return listenersHandler;
    }

    public RoutineParadigmInfo getRoutineInfo()
    {
        return info;
    }

    public void setRoutineInfo(RoutineParadigmInfo info)
    {
        this.info = info;
    }
    
	@Override
	public String getNodeType() {
		return ROUTINE_PARADIGM;
	}

}// end class
