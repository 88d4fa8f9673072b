/*
 * Sets one state on every forwarder whose id is in the input given at construction, using the
 * shared ExtendedDataForwarderManager instance. Ids are handled in list order. The first id that
 * is missing or whose state change throws stops the run with a MiddlewareException, and ids
 * handled before it keep their new state.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.ChangeStateInput;

public class ChangeStateDataForwarderBEExecuter extends BEExecuter {

    ChangeStateInput input;
    
    public ChangeStateDataForwarderBEExecuter(ChangeStateInput input) {
	this.input = input;
    }
    
    @Override
    protected Object executeProcess() throws Exception {
	
	// A null input or an empty id list changes nothing, and the method still returns true.
	if(input != null && CollectionUtils.isNotEmpty(input.getIds())) {
	    for(String id : input.getIds()) {
		
		ExtendedDataForwarder forwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(id);
		if(forwarder == null) {
		    throw new MiddlewareException("Forwarder was not found in the system "+ id);
		}
		
		try {
		    // The state string is converted again for each id, so an exception from that
		    // conversion is also wrapped below.
		    ExtendedDataForwarderManager.getInstance().changeStateInDataForwarder(id, ExtendedForwarderState.getState(
			    input.getState()));		    
		}catch (Exception e) {
		    throw new MiddlewareException("error happened during changing state  of the forwarder", e);
		}
	    }
	}
	return true;
    }

}
