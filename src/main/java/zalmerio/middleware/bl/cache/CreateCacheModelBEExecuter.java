package zalmerio.middleware.bl.cache;

import zalmerio.middleware.bl.cache.pojo.BaseCacheResponse;
import zalmerio.middleware.bl.cache.pojo.CreateModelRequest;
import zalmerio.middleware.bl.commons.core.BEExecuter;

/**
 * business logic executer for creating a model
 */
public class CreateCacheModelBEExecuter extends BEExecuter {
    /**
     * inner fields
     */
    private String modelName;
    private CreateModelRequest createModelRequest;

    /**
     * ctor
     * @param modelName name of model
     * @param createModelRequest configuration of model
     */
    public CreateCacheModelBEExecuter(String modelName, CreateModelRequest createModelRequest) {
        this.modelName = modelName;
        this.createModelRequest = createModelRequest;
    }

    /**
     * executing the creation of the model
     */
    @Override
    protected BaseCacheResponse executeProcess() throws Exception {
        // Any exception from creation is reported only through the status text, so executeProcess
        // returns normally either way.
        BaseCacheResponse ret = new BaseCacheResponse();

        try {
            CacheModelHandler.getInstance().createModel(modelName, createModelRequest);
            ret.setStatus("model " + modelName + " was created successfully ");
        }catch(Exception e) {
            ret.setStatus("there was an error during the creation of the model");
        }

        return ret;
    }
}
