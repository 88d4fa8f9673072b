/*
 * Fetches only the metadata of a computation data model. It checks the getter's model key, finds
 * the bridge service for that key, asks for meta without data and wraps the returned meta object
 * in a ComputationDataModelResult. A missing key, a missing service or a null response ends in an
 * exception.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.executors;

import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.enhancements.bridge.computations.ComputationBridgeService;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceBridgeRequest;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceBridgeResponse;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelMetaGetter;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelResult;

public class ComputationDataModelMetaBEExecutor extends BEExecuter {

    protected String modelKey;
    protected ComputationDataModelMetaGetter computationDataModelMetaGetter;

    @Override
    protected Object executeProcess() throws Exception {
        // The key is read from the getter, and the modelKey field is overwritten next, so a value
        // set through setModelKey does not affect the lookup.
        if(computationDataModelMetaGetter == null || computationDataModelMetaGetter.getModelKey() == null) {
            throw new MiddlewareMissingArgumentException("No model key was given");
        }
        modelKey = computationDataModelMetaGetter.getModelKey();
        ComputationBridgeService computationBridgeService = EnhancementsBridgeServiceManager.getInstance().
                                                                getComputationBridgeService(modelKey);
        if(computationBridgeService == null) {
            throw new MiddlewareException("No service was found for key " + modelKey);
        }
        ComputationsServiceBridgeRequest computationsServiceBridgeRequest = new ComputationsServiceBridgeRequest();
        // Meta on and data off, and no time filter is set, since only the response's meta is read.
        computationsServiceBridgeRequest.setAddMeta(true);
        computationsServiceBridgeRequest.setAddData(false);
        ComputationsServiceBridgeResponse computationDataModel = computationBridgeService.getComputationDataModel(computationsServiceBridgeRequest);
        if(computationDataModel != null) {
            // The meta may itself be null and is wrapped as it is, so any non-null response counts
            // as success.
            Object metaResult = computationDataModel.getMeta();
            ComputationDataModelResult computationDataModelResult = new ComputationDataModelResult();
            computationDataModelResult.setData(metaResult);
            return computationDataModelResult;
        }
        throw new MiddlewareException("Couldn't retrieve meta for model key: " + modelKey);
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public ComputationDataModelMetaGetter getComputationDataModelMetaGetter() {
        return computationDataModelMetaGetter;
    }

    public void setComputationDataModelMetaGetter(ComputationDataModelMetaGetter computationDataModelMetaGetter) {
        this.computationDataModelMetaGetter = computationDataModelMetaGetter;
    }
}
