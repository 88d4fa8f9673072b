/*
 * Base for backend operations that run one request against per-user cached state. init copies the
 * user data and REST name from the request. execute then runs a fixed sequence: loadModel restores
 * the model from the user's cache under cacheKey, the view builder receives the user data, the
 * subclass's executeProcess produces the result, an audit entry is written if enabled, and
 * storeModel writes the model back or clears its cache entry. Helpers read typed values from the
 * user cache, load JSON files with Jackson, and turn a model into a view through the configured
 * ViewRepresentation.
 */
package zalmerio.middleware.bl.commons.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.UserData.ModelQueryTuple;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentationHelper;
import zalmerio.middleware.bl.commons.view.common.ViewType;

public abstract class BEExecuter {

    public static final EmptyResult EMPTY_RESULT = new EmptyResult();

    protected final static AuditMessage NO_AUDIT = new AuditMessage(false);

    protected Logger log = Logger.getLogger(getClass());

    protected UserData userData = null;

    /**
     * A null or empty key turns off both loading the model in loadModel and writing it back in
     * storeModel.
     */
    protected String cacheKey = null;

    /**
     * A non-null value marks the operation as failed, and isError tests exactly this.
     */
    protected String error = null;

    protected Object model = null;

    protected ViewRepresentation viewBuilder;

    /**
     * When false and a cacheKey is set, storeModel removes the cached entry instead of writing the
     * model.
     */
    protected boolean storeCache = true;

    protected String auditResourceContext;

    protected boolean isAuditEvent = true;

    public BEExecuter() {
    }

    /**
     * Must run before execute: storeModel and storeCachedData dereference userData without a null
     * check.
     */
    public void init(BERequest request) throws Exception {
        initBasic(request);
    }

    protected void initBasic(BERequest request) throws Exception {
        setUserData(request.getUserData());
        setAuditResourceContext(request.getRestName());
    }

    /**
     * Returns null when there is no user data (this case is logged), no cache map, or no entry for
     * the key.
     */
    public ModelQueryTuple getCachedModel(String key) {
        ModelQueryTuple modelQueryTuple = null;
        if (userData != null) {
            Map<String, ModelQueryTuple> userCache = userData.getUserCache();
            if (userCache != null) {
                modelQueryTuple = userCache.get(key);
            }
        } else {
            log.error("UserData not found ()");
        }
        return modelQueryTuple;
    }


    protected void loadModel() {
        // A failure during lookup or updateFromModel is logged and swallowed, so execute continues
        // with whatever model is already set.
        try {
            boolean storeInCache = cacheKey != null && cacheKey.length() > 0;
            if (storeInCache) {
                ModelQueryTuple modelQueryTuple = getCachedModel(cacheKey);
                if (modelQueryTuple != null) {
                    // This local variable shadows the field; the field changes only through
                    // updateFromModel, after validation.
                    Object model = modelQueryTuple.getModel();
                    if (model != null) {
                        updateFromModel(model);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to build model with cacheKey " + cacheKey, e);
        }
    }

    protected Object getCachedData(String key) {
        ModelQueryTuple modelQueryTuple = getCachedModel(key);
        if (modelQueryTuple != null) {
            return modelQueryTuple.getModel();
        }
        return null;
    }

    /**
     * This and the overloads below cast the cached value, so a value of another type throws
     * ClassCastException: a stored Integer 5 gives 5 from the int overload but fails in the long
     * one. A missing or null entry gives the default.
     */
    protected String getCachedData(String key, String defaultValue) {
        String result = (String) getCachedData(key);
        return result == null ? defaultValue : result;
    }

    protected boolean getCachedData(String key, boolean defaultValue) {
        Boolean result = (Boolean) getCachedData(key);
        return result == null ? defaultValue : result;
    }

    protected int getCachedData(String key, int defaultValue) {
        Integer result = (Integer) getCachedData(key);
        return result == null ? defaultValue : result;
    }

    protected long getCachedData(String key, long defaultValue) {
        Long result = (Long) getCachedData(key);
        return result == null ? defaultValue : result;
    }

    protected void storeCachedData(String key, Object data) {
        UserData userData = getUserData();
        userData.storeModel(key, data, null);
    }

    /**
     * The model is replaced only if isValidLoadedModel accepts it; the base accepts every object,
     * and subclasses can override it to keep their current model.
     */
    protected void updateFromModel(Object model) {
        if (isValidLoadedModel(model)) {
            this.model = model;
        }
    }

    protected boolean isValidLoadedModel(Object model) {
        return true;
    }

    /**
     * Hook choosing what storeModel writes; the base returns the model field.
     */
    protected Object getStoreModel() {
        return model;
    }

    /**
     * A null model is not written, and in that case an existing cache entry stays unchanged.
     */
    protected void storeModel() {
        boolean storeInCache = cacheKey != null && cacheKey.length() > 0;
        if (storeInCache) {
            if (storeCache) {
                Object model = getStoreModel();
                if (model != null) {
                    UserData userData = getUserData();
                    userData.storeModel(cacheKey, model, null);
                }
            } else {
                resetCache();
            }
        }
    }

    private void resetCache() {
        if (cacheKey != null)
            userData.removeModel(cacheKey);
    }

    /**
     * An exception from executeProcess skips both auditing and storing. Auditing runs before
     * storeModel, so a failing audit also leaves the cache unwritten.
     */
    public Object execute() throws Exception {
        loadModel();
        if (viewBuilder instanceof AbstractViewRepresentation) {
            ((AbstractViewRepresentation) viewBuilder).setUserData(getUserData());
        }
        Object result = executeProcess();
        if (isAuditEvent)
            auditEvent();
        storeModel();
        return result;
    }

    protected void auditEvent() throws AuditException {
        AuditMessage message = getAuditMessage();
        // Only writes when a message exists and reports isWriteMessage; the text is the prefix
        // followed by "message: " and the message body.
        if (message != null && message.isWriteMessage()) {
            AuditWriter.audit(getUserContext(), getAuditMessagePrefix() + "message: " + message.getMessage(),
                    message.getAction(), message.getContext());
        }
    }

    /**
     * Example: user name u1, class FooExecuter, context files gives "[user: u1] [resource:
     * FooExecuter] [audit context: files] ". The user part is omitted without a user context and
     * shows as "[user: ] " for a null name.
     */
    public String getAuditMessagePrefix() {
        StringBuilder msg = new StringBuilder();
        if (userData != null && userData.getUserContext() != null) {
            msg.append("[user: ");
            msg.append(userData.getUserContext().getUserName() != null ? userData.getUserContext().getUserName() : "");
            msg.append("] ");
        }
        msg.append("[resource: ");
        msg.append(getClass().getSimpleName());
        msg.append("] ");
        if (auditResourceContext != null && auditResourceContext.length() > 0) {
            msg.append("[audit context: ");
            msg.append(auditResourceContext);
            msg.append("] ");
        }
        return msg.toString();
    }

    /**
     * Default audit message with general action and context; subclasses override this to describe
     * their own operation.
     */
    public AuditMessage getAuditMessage() throws AuditException {
        return new AuditMessage("General message", AuditActionType.GENERAL, AuditActionContext.GENERAL);
    }

    /**
     * The subclass's work; whatever it returns becomes the return value of execute.
     */
    protected abstract Object executeProcess() throws Exception;


    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public boolean isError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    protected UserContext getUserContext() {
        return userData == null ? null : userData.getUserContext();
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    /**
     * Resolves the path under conf/resources inside the configured root path.
     */
    protected File getResourceFile(String path) {
        return new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + path);
    }

    /**
     * With isResource false the path is resolved under conf/resources; with true it is used
     * exactly as given.
     */
    protected <M> M loadFile(String path, Class<M> cls, boolean isResource) throws Exception {
        File f = null;
        if (!isResource) {
            f = getResourceFile(path);
        } else {
            f = new File(path);
        }
        return loadFile(f, cls);
    }

    @SuppressWarnings("unchecked")
    protected <M> M loadFile(File path, Class<M> cls) throws Exception {
        // A new ObjectMapper is created per call, and the whole file is parsed into an instance of
        // cls.
        ObjectMapper mapper = new ObjectMapper();
        return (M) mapper.readValue(path, cls);
    }

    public ViewRepresentation getViewBuilder() {
        return viewBuilder;
    }

    public void setViewBuilder(ViewRepresentation viewBuilder) {
        this.viewBuilder = viewBuilder;
    }

    public ViewType getViewType() {
        return viewBuilder != null ? viewBuilder.getViewType() : null;
    }

    /**
     * Unchecked cast of the same list with no copy; t only fixes T, and element types are not
     * checked, so a mismatch shows up later as a ClassCastException when an element is read.
     */
    public <T> List<T> convert(List list, T t) {
        return (List<T>) list;
    }

    /**
     * Silently does nothing when there is no user data or the key is null or empty.
     */
    protected void removeCache(String cacheKey) {
        if (userData != null && cacheKey != null && cacheKey.length() > 0)
            userData.getUserCache().remove(cacheKey);
    }

    @SuppressWarnings("unchecked")
    protected Object buildViewModel(Object model) throws Exception {
        ViewType viewType = getViewType();
        ViewRepresentation builder = viewBuilder;
        // The model is first reshaped for the view type and selected ids; if no builder is set,
        // the reshaped model is returned as is.
        model = getModelByView(viewType, model);
        if (builder != null) {
            return builder.buildViewFromModel(model, null);
        }
        return model;
    }

    protected Object getModelByView(ViewType viewType, Object model) throws Exception {
        return ViewRepresentationHelper.getViewModelByType(viewType, model, getSelectedIds());
    }

    /**
     * The base has no selection; subclasses override this to pass selected ids into
     * getModelByView.
     */
    protected Set<String> getSelectedIds() throws Exception {
        return null;
    }


    public String getAuditResourceContext() {
        return auditResourceContext;
    }

    public void setAuditResourceContext(String auditResourceContext) {
        this.auditResourceContext = auditResourceContext;
    }


    public boolean isAuditEvent() {
        return isAuditEvent;
    }


    public void setAuditEvent(boolean auditEvent) {
        isAuditEvent = auditEvent;
    }

}
