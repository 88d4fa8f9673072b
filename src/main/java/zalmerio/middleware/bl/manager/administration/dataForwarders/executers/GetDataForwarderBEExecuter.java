/*
 * Loads one forwarder by id and converts it with DataForwarderHandler into a DataForwardingModel.
 * That model is returned and is also the store model under the key "collectionPoliciesCacheKey".
 * SaveDataForwarderBEExecuter reads the same key back. With no id, the result is an empty model.
 * The duplicate flag must be set before execution because it is handed to the handler before
 * conversion.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.dataForwarders.DataForwarderHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;

public class GetDataForwarderBEExecuter extends BEExecuter {
    
    private DataForwardingModel dataForwardingModel;
    
    private boolean duplicate;
    
    private String dataForwarderId;
    
    
    public GetDataForwarderBEExecuter() {
	// This key matches the one SaveDataForwarderBEExecuter reads with getCachedData before it
	// saves.
	setCacheKey("collectionPoliciesCacheKey");
    }
    
    @Override
	protected Object getStoreModel() {
	return dataForwardingModel;
    }
    
    @Override
    protected DataForwardingModel executeProcess() throws Exception {
	
	// The field is reset on every run, so a model from an earlier call never stays as the store
	// model. If the id is empty, this blank model is what gets returned.
	this.dataForwardingModel = new DataForwardingModel();
	if(StringUtil.isNotEmpty(dataForwarderId)) {
	    DataForwarderHandler handler = new DataForwarderHandler(userData);
	    // The flag has to reach the handler before convertToMiddleware, which is the only handler
	    // call it can affect here.
	    handler.setDuplicate(duplicate);
	    ExtendedDataForwarder forwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(dataForwarderId);
	    if(forwarder == null) {
		throw new MiddlewareException("Forwarder was not found in the system");
	    }
	    
	    DataForwardingModel current = handler.convertToMiddleware(forwarder);
	    // A null conversion counts as a failure, so callers never get a null model.
	    if(current == null) {
		throw new MiddlewareException("failed to convert core model");
	    }
	    
	    this.dataForwardingModel = current;
	}
	
	return this.dataForwardingModel;
    }

    public void setDataForwarderId(String dataForwarderId) {
        this.dataForwarderId = dataForwarderId;
    }
    
    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }
    
    public boolean getDuplicate() {
	return duplicate;
    }
}
