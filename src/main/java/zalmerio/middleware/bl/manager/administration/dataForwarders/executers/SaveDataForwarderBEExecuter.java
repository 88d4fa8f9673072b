/*
 * Saves the model given to setDataForwardingModel through DataForwarderHandler and returns the
 * string the handler produces. Before saving, the handler may get the DataForwardingModel cached
 * under "collectionPoliciesCacheKey", which GetDataForwarderBEExecuter stores. It may also get a
 * DataFlowHandler that wraps a DataFlowsModel cached under "dataFlow". Each one is handed over
 * only if the cache holds that type.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.DataForwarderHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.dataflow.DataFlowHandler;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsModel;

public class SaveDataForwarderBEExecuter extends BEExecuter {
    
    private DataForwardingModel dataForwardingModel;
    
    public SaveDataForwarderBEExecuter() {
	setCacheKey("collectionPoliciesCacheKey");
    }
    
    @Override
    protected String executeProcess() throws Exception {
	
	DataForwarderHandler handler = new DataForwarderHandler(userData);
	Object tempFromCache = getCachedData("collectionPoliciesCacheKey");
	// instanceof is false for null, so a missing or differently typed cache entry just leaves the
	// handler without a cached model.
	if(tempFromCache instanceof DataForwardingModel) {
	    handler.setCachedModel((DataForwardingModel) tempFromCache);
	}
	
	tempFromCache = getCachedData("dataFlow");
	if(tempFromCache instanceof DataFlowsModel) {
	    DataFlowHandler dataFlowHandler = new DataFlowHandler();
	    dataFlowHandler.setModel((DataFlowsModel) tempFromCache);
	    handler.setDataFlowHandler(dataFlowHandler);
	}
		
	// The user context is passed along with the model.
	return handler.saveDataForwarder(dataForwardingModel, getUserContext());
    }
    

    public DataForwardingModel getDataForwardingModel() {
	return dataForwardingModel;
    }

    public void setDataForwardingModel(DataForwardingModel dataForwardingModel) {
	this.dataForwardingModel = dataForwardingModel;
    }

}
