/*
 * Base class for repositories that build a model of type T for one user and keep it in that user's
 * UserData cache. initialize reuses a cached model under the cache key or calls the subclass's
 * buildModel and stores the result with the current LoadingQuery, so setQuery must run before
 * initialize for the query to be recorded. filter and runFilters apply ModelFilter lists to list-
 * or array-shaped models, and getModelActionStrategy compares fresh and cached id arrays to report
 * which ids to add and which to remove.
 */
package zalmerio.middleware.bl.commons;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.common.ZalmeRioResponse;

public abstract class ModelRepository<T> {
    private static final Logger log = Logger.getLogger(ModelRepository.class);

    protected UserData userData;

    protected LoadingQuery query;

    protected T model;

    private final String cacheKey;

    public ModelRepository(UserData userData, String cacheKey) {
        this.userData = userData;
        this.cacheKey = cacheKey;
    }

    public void initialize() throws Exception {
        try {
            // A null or empty cacheKey turns off both the cache lookup and storing the built
            // model.
            boolean storeInCache = cacheKey != null && !cacheKey.isEmpty();
            UserData.ModelQueryTuple<T> modelQueryTuple = storeInCache ? getCachedModel(cacheKey, userData) : null;
            // A cached tuple whose model is null counts as a miss, so the model is rebuilt and
            // stored again.
            if (modelQueryTuple != null && modelQueryTuple.getModel() != null) {
                model = modelQueryTuple.getModel();
            }
            else {
                model = buildModel();
                // A null result from buildModel is kept in the field but never cached, so the next
                // initialize builds again.
                if (model != null && storeInCache) {
                    storeModel(cacheKey, model);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            log.error("Failed to build model with cacheKey " + cacheKey, e);
            // The original exception is only logged; callers get a new Exception naming the
            // model's class, or this repository's class when no model was set.
            throw new Exception("could not initiailize " + (model != null ? model.getClass() : getClass()) + "model");
        }
    }

    public abstract T buildModel() throws Exception;

    public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
        FilterStrategy strategy = null;
        // With no query the given filters are wrapped in an InstanceFilterStrategy; with a query
        // its strategy is used and the filters argument is ignored, and a null strategy means no
        // filtering.
        if (query == null) {
            strategy = new InstanceFilterStrategy(filters);
        }
        else {
            strategy = query.getStrategy();
        }
        List modelList = null;
        if (model instanceof Object[]) {
            modelList = Arrays.asList((Object[]) model);
        }
        else if (model instanceof List) {
            modelList = (List) model;
        }
        else {
            // For other model types the response is marked failed with status 500, and the
            // unfiltered model is still returned.
            response.setErrorMessage("Automatic filter not supported for this model type");
            response.setHttpStatusCode(500);
            response.setSuccess(false);
        }
        List result = null;
        if (strategy != null && modelList != null) {
            result = new ArrayList<>();
            // The loop variable shadows the model field; each item goes to the strategy together
            // with the shared result list, and that list is what gets returned.
            for (Object model : modelList) {
                strategy.apply(model, result);
            }
        }
        return result == null ? model : result;
    }

    public UserContext getUserContext() {
        return userData.getUserContext();
    }

    protected UserData getUserData(){
        return userData;
    }

    public UserSecurity getUserSecurity() {
        if (userData.getUserContext() != null)
            return userData.getUserContext().getUser();
        return null;
    }

    public boolean runFilters(List<ModelFilter> filters, Object modelData) {
        // Every filter runs even after one fails, because &= does not short-circuit; results true,
        // false, true give false. A null list gives false, while an empty list gives true.
        boolean result = true;
        if (filters != null) {
            for (ModelFilter filter : filters) {
                result &= filter.filter(modelData);
            }
        }
        else {
            return false;
        }
        return result;
    }

    public UserData.ModelQueryTuple getCachedModel(String key) {
        return getCachedModel(key, userData);
    }

    /**
     * Returns null when userData is null (after logging), when it has no cache map, or when the
     * key is absent.
     */
    public static UserData.ModelQueryTuple getCachedModel(String key, UserData userData) {
        UserData.ModelQueryTuple modelQueryTuple = null;
        if (userData != null) {
            Map<String, UserData.ModelQueryTuple> userCache = userData.getUserCache();
            if (userCache != null) {
                modelQueryTuple = userCache.get(key);
            }
        }
        else {
            log.error("UserData not found");
        }
        return modelQueryTuple;
    }

    protected <M> void storeModel(String cacheKey, M model) {
        UserData userData = getUserData();
        // The tuple records the query field as it is now, which stays null until setQuery is
        // called.
        userData.storeModel(cacheKey, model, query);
    }

    /**
     * @param modelIds
     * @param cachedModelIds
     * @return the ids to add and the ids to remove
     */
    protected Map<ModelAction, List<String>> getModelActionStrategy(String[] modelIds, String[] cachedModelIds) {
        // Example: with model ids {a,b} and cached ids {b,c}, ADD gets [a] and REMOVE gets [c].
        if (modelIds == null && cachedModelIds == null) {
            return null;
        }
        // Both arrays null returns null rather than a map; otherwise the map holds both ADD and
        // REMOVE lists, which may be empty.
        Map<ModelAction, List<String>> result = new HashMap<>();
        List<String> toRemove = new ArrayList<>();
        List<String> toAdd = new ArrayList<>();
        // for clear cache
        if (modelIds == null && cachedModelIds != null) {
            for (String id : cachedModelIds) {
                toRemove.add(id);
            }
        }
        // FULL BUILD
        else if (modelIds != null && cachedModelIds == null) {
            for (String id : modelIds) {
                toAdd.add(id);
            }

        }
        // CHECK OF MODEL IDS HAVE CHANGED
        else if (toAdd.size() == 0 && toRemove.size() == 0) {
            // add ids to cache
            for (String modelId : modelIds) {
                // Reached when both arrays are present; each lookup scans the other array, so cost
                // grows with the product of their lengths, and a model id repeated but not cached
                // is added once per occurrence.
                boolean found = false;
                for (String cacheId : cachedModelIds) {
                    if (cacheId.equals(modelId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // need to add this
                    toAdd.add(modelId);
                }
            }
            // remove ids
            if (cachedModelIds.length > 0) {
                for (String cacheId : cachedModelIds) {
                    boolean found = false;
                    for (String modelId : modelIds) {
                        if (modelId.equals(cacheId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        toRemove.add(cacheId);
                    }
                }
            }
        }
        result.put(ModelAction.ADD, toAdd);
        result.put(ModelAction.REMOVE, toRemove);

        return result;
    }

    public void setQuery(LoadingQuery query) {
        this.query = query;
    }

    protected <M> M loadFile(String path, Class<M> cls) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The path is resolved under the configured root's conf/resources folder and parsed by
        // Jackson into cls; I/O and parse errors reach the caller.
        return mapper.readValue(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + path),
                cls);
    }
}
