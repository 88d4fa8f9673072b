/*
 * Deletes every forwarder whose id was passed to setIds, using the shared
 * ExtendedDataForwarderManager. Ids are handled in array order. The first id that is not found, or
 * whose removal throws, ends the run with a MiddlewareException, and forwarders deleted before it
 * stay deleted.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class DeleteDataForwarderBEExecuter extends BEExecuter{

    private String[] ids;
	
    @Override
    protected Object executeProcess() throws Exception {
	// A null or empty array deletes nothing, and the method still returns true.
	if(ArrayUtils.isNotEmpty(this.ids)) {
	    for(String id : this.ids) {
		ExtendedDataForwarder forwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(id);
		if(forwarder == null) {
		    throw new MiddlewareException("Forwarder was not found in the system");
		}
		
		try {
		    ExtendedDataForwarderManager.getInstance().removeExtendedDataForwarder(id);		    
		}catch (Exception e) {
		    throw new MiddlewareException("error happened during deletion of the forwarder", e);
		}
	    }
	}
	return true;
    }

    public String[] getIds() {
        return ids;
    }

    public void setIds(String[] ids) {
        this.ids = ids;
    }
	
}
