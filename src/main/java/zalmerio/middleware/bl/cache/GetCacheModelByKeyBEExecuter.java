/*
 * Looks up a cached model by name through the CacheModelHandler singleton and returns the value
 * stored under one key as the response data. If no model has that name, it adds an "error" entry
 * to the response meta instead.
 */
package zalmerio.middleware.bl.cache;

import java.util.HashMap;

import zalmerio.middleware.bl.cache.pojo.GetCacheModelResponse;
import zalmerio.middleware.bl.cache.pojo.Model;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class GetCacheModelByKeyBEExecuter extends BEExecuter {

    private String modelName;
    private String key;

    public GetCacheModelByKeyBEExecuter(String modelName, String key) {
        this.modelName = modelName;
        this.key = key;
    }

    @Override
    protected GetCacheModelResponse executeProcess() throws Exception {
        GetCacheModelResponse ret = new GetCacheModelResponse();
        // The meta map is created before the lookup, so the missing-model branch can put into it
        // without a null check.
        ret.setMeta(new HashMap<>());

        Model model = CacheModelHandler.getInstance().getModel(modelName);

        if(model != null) {
            Object valueForKey = model.getKey(key);
            ret.setData(valueForKey);
        } else {
            ret.getMeta().put("error", "model doesn't exists");
        }

        return ret;
    }
}
