/*
 * Workflow tag that, on configuration, builds a new keys computation unit and stores it in the
 * context field mapper under TranAlgoKeysUnit for later tags and tasks to fetch.
 */
package zalmerio.logic.brain.workflow.tasks.tranAlgoithm;

import org.w3c.dom.Element;

import zalmerio.eye.workflow.ZalmerioWorkTag;
import zalmerio.logic.brain.computation.KeysComputationUnit;

public class CreateAlgoKeysUnitTag extends ZalmerioWorkTag
{
	public static final String CREATE_KEYS_UNIT_TAG ="CreateTranKeysUnit";

	
	
	
	
    @Override
    public void seWorkFlowConfiguration(Element elem)
    {
	super.seWorkFlowConfiguration(elem);
	KeysComputationUnit unit = new KeysComputationUnit(); 
	getContext().getFieldMapper().setNew("TranAlgoKeysUnit", unit);
    }
    
    public String getTagName()
    {
	return  CREATE_KEYS_UNIT_TAG;
    }
}
