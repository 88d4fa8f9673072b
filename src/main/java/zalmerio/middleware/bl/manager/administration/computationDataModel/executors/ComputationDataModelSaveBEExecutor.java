/*
 * Writes a computation data model, with its optional meta, back through the bridge service
 * registered for the updater's model key. The key must be non-empty and the model non-null, but
 * meta may be null. A non-null update response yields an empty ComputationDataModelResult as the
 * success signal. Any failure becomes a MiddlewareException naming the key.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.executors;

import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.enhancements.bridge.computations.BridgeServiceComputationsDataUpdate;
import zalmerio.eye.enhancements.bridge.computations.BridgeServiceComputationsDataUpdateResponse;
import zalmerio.eye.enhancements.bridge.computations.ComputationBridgeService;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelResult;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelUpdater;

public class ComputationDataModelSaveBEExecutor extends BEExecuter {

    protected ComputationDataModelUpdater computationDataModelUpdater;

    @Override
    protected Object executeProcess() throws Exception {
        // Unlike the two fetch executors, which reject only a null key, this also rejects an empty
        // key, through StringUtil.
        if(computationDataModelUpdater == null || StringUtil.isEmpty(computationDataModelUpdater.getModelKey()) || computationDataModelUpdater.getModel() == null) {
            throw new MiddlewareMissingArgumentException("No model was given");
        }
        String modelKey = computationDataModelUpdater.getModelKey();
        Object model = computationDataModelUpdater.getModel();
        Object meta = computationDataModelUpdater.getMeta();

        // Errors inside this block, including the missing-service case, are rewrapped with the
        // cause attached, so callers see a single exception type.
        try {
            ComputationBridgeService computationBridgeService = EnhancementsBridgeServiceManager.getInstance().
                    getComputationBridgeService(modelKey);
            if(computationBridgeService == null) {
                throw new Exception("No service was found for key " + modelKey);
            }

            BridgeServiceComputationsDataUpdate bridgeServiceComputationsDataUpdate = new BridgeServiceComputationsDataUpdate();
            bridgeServiceComputationsDataUpdate.setDataModel(model);
            bridgeServiceComputationsDataUpdate.setDataModelMeta(meta);
            BridgeServiceComputationsDataUpdateResponse bridgeServiceComputationsDataUpdateResponse = computationBridgeService.updateComputationDataModel(bridgeServiceComputationsDataUpdate);
            // A null response skips the return and falls through to the failure exception below,
            // which carries no cause.
            if(bridgeServiceComputationsDataUpdateResponse != null) {
                return new ComputationDataModelResult();
            }
        } catch (Exception exc) {
            throw new MiddlewareException("Update model failed for  model key: " + modelKey, exc);
        }

        throw new MiddlewareException("Update model failed for  model key: " + modelKey);
    }

    public ComputationDataModelUpdater getComputationDataModelUpdater() {
        return computationDataModelUpdater;
    }

    public void setComputationDataModelUpdater(ComputationDataModelUpdater computationDataModelUpdater) {
        this.computationDataModelUpdater = computationDataModelUpdater;
    }
}
