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

/**
 * Base repository that builds a model, or reuses the one cached in the user's data under the given cache key,
 * and offers filtering of list based models.
 */
public abstract class ModelRepository<T> {

    private static Logger log = Logger.getLogger(ModelRepository.class);

    protected UserData userData;
    protected LoadingQuery query;
    protected T model;
    private String cacheKey;

    public ModelRepository(UserData userData, String cacheKey) {
        this.userData = userData;
        this.cacheKey = cacheKey;
    }

    public void initialize() throws Exception {
        try {
            // A null or empty cache key turns off both the cache lookup and storing.
            boolean storeInCache = cacheKey != null && cacheKey.length() > 0;

            UserData.ModelQueryTuple<T> modelQueryTuple = storeInCache ? getCachedModel(cacheKey, userData) : null;

            // A cached tuple that holds a null model is treated as a miss, and the model is
            // rebuilt.
            if (modelQueryTuple != null && modelQueryTuple.getModel() != null) {
                model = modelQueryTuple.getModel();
            } else {
                model = buildModel();
                // A null built model is not stored, so the next call tries to build again.
                if (model != null && storeInCache) {
                    storeModel(cacheKey, model);
                }
            }
        } catch (Exception e) {
            // The thrown exception carries only a class name. The cause is available only in the
            // log. model may still be null here, so the repository's class is used in that case.
            e.printStackTrace();
            log.error("Failed to build model with cacheKey " + cacheKey, e);
            throw new Exception("could not initiailize " + (model != null ? model.getClass() : getClass()) + "model");
        }
    }

    /**
     * Builds the model data structure, used when no cached model is available.
     *
     * @return T
     */
    public abstract T buildModel() throws Exception;

    /**
     * Object based utility function to perform array filtering, using object as can then process any type of array structure.
     * Returns a filtered array or the model as is if cannot filter (for example a single map)
     *
     * @param filters      filters used when no query is given
     * @param response     receives the error when the model type cannot be filtered
     * @param query        query supplying the filter strategy
     * @return Object
     */
    public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
        // A non-null query takes precedence over the filters argument. If the query's strategy is
        // null, the model is returned unfiltered.
        FilterStrategy strategy = null;
        if (query == null) {
            strategy = new InstanceFilterStrategy(filters);
        } else {
            strategy = query.getStrategy();
        }
        List modelList = null;
        // Arrays are wrapped as a fixed-size list view, so the array itself is not copied.
        if (this.model instanceof Object[]) {
            modelList = Arrays.asList((Object[]) this.model);
        } else if (this.model instanceof List) {
            modelList = (List) this.model;
        } else {
            // The error is recorded on the response, but the model is still returned unchanged.
            response.setErrorMessage("Automatic filter not supported for this model type");
            response.setHttpStatusCode(500);
            response.setSuccess(false);
        }

        List result = null;
        if (strategy != null && modelList != null) {
            result = new ArrayList();
            for (Object model : modelList) {
                strategy.apply(model, result);
            }
        }

        // A new list is returned only when filtering ran. Otherwise this.model itself is returned.
        return result == null ? this.model : result;
    }

    /**
     * Get the UserContext without the security, for security use the UserSecurity object.
     * @return UserContext
     */
    public UserContext getUserContext() {
        return userData.getUserContext();
    }

    protected UserData getUserData() {
        return userData;
    }

    /**
     * Get the UserSecurity.  Use this method only if necessary to avoid passing sensitive data
     * @return UserSecurity
     */
    public UserSecurity getUserSecurity() {
        if (userData.getUserContext() != null)
            return userData.getUserContext().getUser();
        return null;

    }

    /**
     * Same rule as FilterStrategy.runFilters: all filters must pass, and a null list gives false.
     */
    public boolean runFilters(List<ModelFilter> filters, Object modelData) {
        boolean result = true;

        if (filters != null) {
            for (ModelFilter filter : filters) {
                result &= filter.filter(modelData);
            }
        } else {
            return false;
        }


        return result;
    }

    /**
     * Looks up a cached model of the current user by key
     */
    public UserData.ModelQueryTuple getCachedModel(String key) {
        return getCachedModel(key, userData);
    }

    /**
     * A null userData is logged and results in null, the same as a cache miss.
     */
    public static UserData.ModelQueryTuple getCachedModel(String key, UserData userData) {
        UserData.ModelQueryTuple modelQueryTuple = null;
        if (userData != null) {
            Map<String, UserData.ModelQueryTuple> userCache = userData.getUserCache();
            if (userCache != null) {
                modelQueryTuple = userCache.get(key);
            }
        } else {
            log.error("UserData not found");
        }

        return modelQueryTuple;
    }

    protected <M> void storeModel(String cacheKey, M model) {
        UserData userData = getUserData();
        // Stores with this.query, which stays null unless setQuery was called before initialize.
        userData.storeModel(cacheKey, model, query);
    }

    /**
     * Get the ids to ADD/REMOVE when comparing the model ids to the cached ones
     */
    protected Map<ModelAction, List<String>> getModelActionStrategy(String[] modelIds, String[] cachedModelIds) {
        // Returns null only when both arrays are null. Otherwise both ADD and REMOVE keys are
        // always present.
        if (modelIds == null && cachedModelIds == null) {
            return null;
        } else {
            Map<ModelAction, List<String>> result = new HashMap();

            List<String> toRemove = new ArrayList();
            List<String> toAdd = new ArrayList();

            if (modelIds == null && cachedModelIds != null) {
                for (String id : cachedModelIds) {
                    toRemove.add(id);
                }
            } else if (modelIds != null && cachedModelIds == null) {
                for (String id : modelIds) {
                    toAdd.add(id);
                }
            } else if (toAdd.size() == 0 && toRemove.size() == 0) {
                for (String modelId : modelIds) {
                    boolean found = false;
                    for (String cacheId : cachedModelIds) {
                        if (cacheId.equals(modelId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        toAdd.add(modelId);
                    }
                }
                // Cached ids that are missing from the given ids are listed as removals. For
                // example, model [a, b] against cached [b, c] yields ADD [a] and REMOVE [c].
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

    }

    public void setQuery(LoadingQuery query) {
        this.query = query;
    }

    protected <M> M loadFile(String path, Class<M> cls) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The path is resolved under ZALMERIO_ROOT_PATH followed by "conf/resources/", so the root
        // path must end with a separator.
        return mapper.readValue(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + path), cls);
    }
}
