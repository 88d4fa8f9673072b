/*
 * Workflow tag that assembles a transaction helper computation unit from four objects found in the
 * context field mapper: the session data repository, the cleaner manager, the keys unit and the
 * routine helper unit. The keys and routine helper tags must therefore be configured before this
 * one. Two XML attributes set the unit's linear and key-computation flags, and the finished unit
 * is published under TranAlgoHelper.
 */
package zalmerio.logic.brain.workflow.tasks.tranAlgoithm;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.ZalmerioWorkTag;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.brain.computation.TransactionHelperComputationUnit;

public class CreateAlgoTranHelperUnitTag extends ZalmerioWorkTag
{

	public static final String CREATE_TRAN_HELPER_UNIT_TAG= "CreateTranHelperUnit";

	public static final String IS_LINEAR_ATT = "isLinear"; 
	public static final String COMPUTE_KEYS_ATT = "computeKeys"; 
	

    @Override
    public void seWorkFlowConfiguration(Element elem)
    {
	super.seWorkFlowConfiguration(elem);
	// Every dependency is checked before returning, so each missing one gets its own log line
	// rather than only the first.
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
	
	if(isFailed)
	    return; 
	
	// isLinear defaults to false and computeKeys to true when the attribute is absent.
	boolean isLinear =  XMLUtil.getAttribute(elem, IS_LINEAR_ATT,false);
	boolean computeKeys =  XMLUtil.getAttribute(elem, COMPUTE_KEYS_ATT,true);
	
	TransactionHelperComputationUnit unit = new TransactionHelperComputationUnit(dataRepository,routineUnit,keysUnit,cleaner); 
	unit.setLinear(isLinear);
	unit.setComputeKeys(computeKeys);
	getContext().getFieldMapper().setNew("TranAlgoHelper", unit);
    }
    
    public String getTagName()
    {
	return  CREATE_TRAN_HELPER_UNIT_TAG;
    }
}
