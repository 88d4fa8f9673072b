/*
 * Workflow task that runs a transaction correlation algorithm on the routine of each runtime it
 * executes with. Configuration pulls the repository, cleaner manager, keys unit, routine helper
 * and transaction helper from the context field mapper, so the tags that create those units must
 * be configured first. If any is missing, no algorithm is built and execute does nothing. The
 * algorithm is built through an overridable factory method. An optional RoutineKeysHandler child
 * element names a key handler class; the handler is given to the keys unit and set on each routine
 * before it is updated.
 */
package zalmerio.logic.brain.workflow.tasks.tranAlgoithm;

import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.algorithm.SimpleTransactionCorrelatorAlgorithm;
import zalmerio.logic.brain.algorithm.TransactionCorrelatorAlgorithm;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.brain.computation.TransactionHelperComputationUnit;
import zalmerio.logic.brain.workflow.tasks.CortexWorkTask;
import zalmerio.logic.routine.data.NodeKeyHandler;
import zalmerio.logic.routine.data.Routine;

public class SimpleTransactionCorrelatorAlgorithmTask extends CortexWorkTask
{

	public static final String SIMPLE_TRAN_ALGO_TAG = "SimpleTransactionAlgorithm";
    public static final String DUPLICATE_LOGIC_ATT = "duplicateLogic";
    public static final String CHECK_IN_HISTORY_ATT = "checkInHistory";

	public static final String ROUTINE_KEYS_HANDLER_TAG = "RoutineKeysHandler";

	
	
	/**
	 * Stays null when configuration failed, which turns execute into a no-op.
	 */
	protected TransactionCorrelatorAlgorithm algorithm;

	/**
	 * Set only when the RoutineKeysHandler element names a class; the same instance goes to the
	 * keys unit and to each routine that execute processes.
	 */
	protected NodeKeyHandler routineKeysHandler;
	
	

	@Override
	public void execute(WorkFlowContextRuntime runtime) throws Exception
{
    Routine routine = getRoutine(runtime);
    if(algorithm != null && routine!= null)
	{
	// The handler is set on the routine before updateTransaction, so it is already in place when
	// the algorithm runs.
	if(routineKeysHandler != null)
	    routine.setKeyHandler(routineKeysHandler);
	algorithm.updateTransaction(routine);	
	}
    
}


public String getTagName()
{
    return  SIMPLE_TRAN_ALGO_TAG;
}

@Override
public void seWorkFlowConfiguration(Element elem)
{
    super.seWorkFlowConfiguration(elem);
    boolean isFailed = false; 
    BrainSessionDataRepository dataRepository = (BrainSessionDataRepository) getContext().getFieldMapper().get("BrainDataSessionRep");
    if(dataRepository == null)
	{
	    log.error("Failed to seWorkFlowConfiguration. No data repository was found");
	    isFailed = true; 
	    
	}
    
    
    CleanerManager cleaner = (CleanerManager) getContext().getFieldMapper().get("CortexCleanerManager");
    if(cleaner == null)
	{
	    log.error("Failed to seWorkFlowConfiguration. No cleaner manager was found");
	    isFailed = true; 
	}
    
    KeysComputationUnit keysUnit = (KeysComputationUnit) getContext().getFieldMapper().get("TranAlgoKeysUnit");
    if(keysUnit == null)
	{
	    log.error("Failed to seWorkFlowConfiguration. No keys unit was found");
	    isFailed = true; 
	}
    
    
    RoutineHelperComputationUnit routineUnit= (RoutineHelperComputationUnit) getContext().getFieldMapper().get("TranAlgoRoutineHelper");
    if(routineUnit == null)
	{
	    log.error("Failed to seWorkFlowConfiguration. No routine helper was found");
	    isFailed = true; 
	}
    
    TransactionHelperComputationUnit tranUnit= (TransactionHelperComputationUnit) getContext().getFieldMapper().get("TranAlgoHelper");
    if(tranUnit == null)
	{
	    log.error("Failed to seWorkFlowConfiguration. No transaction helper was found");
	    isFailed = true; 
	}
    
    if(isFailed)
	return; 

    // Creation goes through a protected method so that subclasses can supply a different algorithm
    // type while keeping the dependency checks above.
    algorithm = creatSimpleAlgorithm(elem, dataRepository, cleaner, keysUnit, routineUnit, tranUnit);
    updateRoutineKeysHandler(elem,keysUnit);
}

protected SimpleTransactionCorrelatorAlgorithm creatSimpleAlgorithm(Element elem, BrainSessionDataRepository dataRepository, CleanerManager cleaner, KeysComputationUnit keysUnit, RoutineHelperComputationUnit routineUnit, TransactionHelperComputationUnit tranUnit)
{
    // duplicateLogic defaults to 1 and checkInHistory to true when the attributes are absent.
    int  duplicateLogic = XMLUtil.getAttribute(elem, DUPLICATE_LOGIC_ATT,1);
    boolean checkInHistory = XMLUtil.getAttribute(elem, CHECK_IN_HISTORY_ATT,true);
    SimpleTransactionCorrelatorAlgorithm simpleAlgorithm = new SimpleTransactionCorrelatorAlgorithm(dataRepository, cleaner, keysUnit, routineUnit, tranUnit); 
    simpleAlgorithm.setDuplicateLogic(duplicateLogic);
    simpleAlgorithm.setCheckInHistory(checkInHistory);
    return simpleAlgorithm;
}


protected void updateRoutineKeysHandler(Element elem, KeysComputationUnit keysUnit)
{
    if(elem == null)
	return; 

    // Only the first RoutineKeysHandler element is used; elem is reassigned to that child.
    elem = XMLUtil.getFirstElementByTagName(elem, ROUTINE_KEYS_HANDLER_TAG);
    if(elem != null)
    {
	String routineKeyHandlerClass= XMLUtil.getAttribute(elem, "classKey",null);
	if(routineKeyHandlerClass != null)
    	{
	    // The classKey value is handed to ClassResourceManager to instantiate the handler, and the
	    // result is cast to NodeKeyHandler, so a class of any other type fails here with
	    // ClassCastException.
	    routineKeysHandler= (NodeKeyHandler) ClassResourceManager.createObject(routineKeyHandlerClass);
	    keysUnit.setKeyHandler(routineKeysHandler);
    	}
    }
}

public NodeKeyHandler getRoutineKeysHandler()
{
    return routineKeysHandler;
}

public void setRoutineKeysHandler(NodeKeyHandler routineKeysHandler)
{
    this.routineKeysHandler = routineKeysHandler;
}
}
