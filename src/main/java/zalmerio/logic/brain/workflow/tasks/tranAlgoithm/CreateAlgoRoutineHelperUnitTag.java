/*
 * Workflow tag that, during configuration, takes the session data repository from the context
 * field mapper and wraps it in a routine helper computation unit published as
 * TranAlgoRoutineHelper.
 */
package zalmerio.logic.brain.workflow.tasks.tranAlgoithm;

import org.w3c.dom.Element;

import zalmerio.eye.workflow.ZalmerioWorkTag;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;

public class CreateAlgoRoutineHelperUnitTag extends ZalmerioWorkTag
{

	public static final String CREATE_ROUTINE_HELPER_UNIT_TAG = "CreateTranRoutineHelperUnit";

	

    @Override
    public void seWorkFlowConfiguration(Element elem)
    {
	super.seWorkFlowConfiguration(elem);
	BrainSessionDataRepository dataRepository = (BrainSessionDataRepository) getContext().getFieldMapper().get("BrainDataSessionRep");
	// Returning here skips creating the unit, so nothing is stored under TranAlgoRoutineHelper for
	// this configuration.
	if(dataRepository == null)
	    {
		log.error("Failed to seWorkFlowConfiguration. No data repository is found");
		return;
	    }
	RoutineHelperComputationUnit unit = new RoutineHelperComputationUnit(dataRepository); 
	getContext().getFieldMapper().setNew("TranAlgoRoutineHelper", unit);
    }
    
    public String getTagName()
    {
	return  CREATE_ROUTINE_HELPER_UNIT_TAG;
    }
}
