/*
 * Writes or removes one key of a cached model found by name. A null request removes the key; any
 * other request is stored. The status text reports whether an earlier value was replaced or a new
 * one added, or that the model was missing.
 */
package zalmerio.middleware.bl.cache;

import zalmerio.middleware.bl.cache.pojo.BaseCacheResponse;
import zalmerio.middleware.bl.cache.pojo.Model;
import zalmerio.middleware.bl.cache.pojo.SetCacheModelRequest;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SetCacheModelByKeyBEExecuter extends BEExecuter {

    private String modelName;
    private String key;
    private SetCacheModelRequest value;

    public SetCacheModelByKeyBEExecuter(String modelName, String key, SetCacheModelRequest value) {
        this.modelName = modelName;
        this.key = key;
        this.value = value;
    }

    @Override
    protected BaseCacheResponse executeProcess() throws Exception {
        BaseCacheResponse ret = new BaseCacheResponse();


        Model model = CacheModelHandler.getInstance().getModel(modelName);

        if(model != null) {
            // A null request means removal. The status says the key was removed even when it held
            // nothing.
            if(value == null) {
                model.removeForKey(key);
                ret.setStatus("key was removed");
            } else {

                Object valueForKey = model.setValueForKey(key, value);

                // setValueForKey returns the value held before the write, so a null earlier value
                // is reported as an addition.
                if(valueForKey != null) {
                    ret.setStatus("the value was replaced");
                }
                else {
                    ret.setStatus("value was added");
                }
            }

        } else {
            ret.setStatus("model was not found, failed to update");
        }

        return ret;
    }
}
