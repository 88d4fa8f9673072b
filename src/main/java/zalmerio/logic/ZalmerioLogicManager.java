/*
 * A LogicManager subclass that forwards both constructor forms to its parent and adds no behaviour
 * of its own.
 */
package zalmerio.logic;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class ZalmerioLogicManager extends LogicManager{

	public ZalmerioLogicManager(DataSessionRuntime _dataSesRuntime) {
		super(_dataSesRuntime);
		
	}

	public ZalmerioLogicManager(DataSessionRuntime _dataSesRuntime ,
			 BrainSessionConfigurationRepository sessionConfigRep){
		
		super(_dataSesRuntime,sessionConfigRep);
	}
	
	
	
}
