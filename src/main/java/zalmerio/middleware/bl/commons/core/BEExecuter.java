/*
 * Base class for backend operations that each serve one request. It keeps a model in the per-user
 * cache under cacheKey. init copies the request's user data, REST name and request into fields,
 * and execute then runs a fixed sequence: restore the cached model, give the view builder the user
 * data, run the subclass's executeProcess, optionally write an audit record, and finally store or
 * drop the cached model. Subclasses also get typed cache reads, JSON file loading with property
 * substitution and view-model building.
 */
package zalmerio.middleware.bl.commons.core;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.common.assets.Asset;
import zalmerio.config.Configuration;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentationHelper;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.assets.AssetsHandler;

public abstract class BEExecuter {

	public static final EmptyResult EMPTY_RESULT = new EmptyResult();
	
	protected static final AuditMessage NO_AUDIT = new AuditMessage(false);
	
	/**
	 * The logger is keyed by the runtime class, so each subclass logs under its own name.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	protected UserData userData = null;

	/**
	 * Key into the user cache; when it is null or empty, model loading, storing and reset are all
	 * skipped.
	 */
	protected String cacheKey = null;

	/**
	 * Any non-null value means failure, as isError reports.
	 */
	protected String error = null;

	protected Object model = null;

	protected ViewRepresentation viewBuilder;
	
	/**
	 * When false, storeModel removes the cached entry instead of writing it, but only if cacheKey
	 * is non-empty.
	 */
	protected boolean storeCache = true;
	
	protected String auditResourceContext;
	
	protected boolean isAuditEvent = true;
	
	/**
	 * Placeholder values substituted into JSON text before parsing in loadFile; when null or
	 * empty, the file is parsed directly.
	 */
	protected Properties propsToReplace = null;
	
	protected BERequest beRequest = null;
	
	/**
	 * Must run before execute so that userData is set; otherwise every cache access finds no user
	 * data.
	 */
	public void init(BERequest request) throws Exception {
		initBasic(request);
	}
	
	protected void initBasic(BERequest request) throws Exception {
		setUserData(request.getUserData());
		setAuditResourceContext(request.getRestName());
		setBeRequest(request);
	}
	
	/**
	 * Returns null when userData is null (which is logged), when the user cache map is null, or
	 * when the key is absent.
	 */
	public UserData.ModelQueryTuple getCachedModel(String key) {
		UserData.ModelQueryTuple modelQueryTuple = null;
		if(userData != null){
			Map<String, UserData.ModelQueryTuple> userCache = userData.getUserCache();
			if(userCache != null){
				modelQueryTuple = userCache.get(key);
			}
		}else{
			log.error("UserData not found ("+")");
		}
		return modelQueryTuple;
	}

	/**
	 * Any exception here is logged and swallowed, so execute carries on with whatever model the
	 * executer already holds.
	 */
	protected void loadModel() {
		try {
			boolean storeInCache = cacheKey != null && cacheKey.length() > 0;
			if (storeInCache) {
				UserData.ModelQueryTuple modelQueryTuple = getCachedModel(cacheKey);
				if(modelQueryTuple != null){
					Object model = modelQueryTuple.getModel();
					if(model != null){
						// Goes through updateFromModel so that a subclass's isValidLoadedModel can
						// reject a cached object.
						updateFromModel(model);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to build model with cacheKey " + cacheKey, e);
		}
	}

	/**
	 * The typed overloads below cast the cached object, so a value stored with another type throws
	 * ClassCastException. A missing key returns the default: getCachedData("page", 10) with
	 * nothing cached returns 10.
	 */
	protected Object getCachedData(String key) {
		Object result = null;
		
		UserData.ModelQueryTuple modelQueryTuple = getCachedModel(key);
		if(modelQueryTuple != null)
			result = modelQueryTuple.getModel();
		return result;
	}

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

	/**
	 * Requires userData to be set by init; the third storeModel argument is passed as null.
	 */
	protected void storeCachedData(String key, Object data) {
		UserData userData = getUserData();
		userData.storeModel(key, data, null);
	}

	/**
	 * The current model is replaced only when isValidLoadedModel accepts the candidate; otherwise
	 * the old model stays.
	 */
	protected void updateFromModel(Object model){
		if(isValidLoadedModel(model)){
			this.model = model;
		}
	}

	/**
	 * Hook for subclasses; by default every loaded model is accepted.
	 */
	protected boolean isValidLoadedModel(Object model){
		return true;
	}

	/**
	 * Hook that chooses what storeModel writes; by default this is the current model.
	 */
	protected Object getStoreModel(){
		return this.model;
	}

	/**
	 * With a non-empty key: if storeCache is true and the model is non-null, the model is written;
	 * if storeCache is false, the entry is removed. If the model is null while storeCache is true,
	 * the existing entry stays untouched.
	 */
	protected void storeModel() {
		boolean storeInCache = cacheKey != null && cacheKey.length() > 0;
		if (storeInCache) {
			if(storeCache) {
				Object model = getStoreModel();
				if(model != null) {
					UserData userData = getUserData();
					userData.storeModel(cacheKey, model, null);
				}
			} else {
				resetCache();
			}
		}
	}

	private void resetCache() {
		if(cacheKey != null){
			userData.removeModel(cacheKey);
		}
	}
	
	/**
	 * Loading comes first so executeProcess sees the cached model, and storing comes last so
	 * changes made during processing are cached. If executeProcess or auditing throws, the
	 * exception propagates and storeModel is skipped.
	 */
	public Object execute() throws Exception {
		loadModel();
		// Only AbstractViewRepresentation builders receive the user data; other builders are left
		// as they are.
		if(viewBuilder instanceof AbstractViewRepresentation) {
			((AbstractViewRepresentation) viewBuilder).setUserData(getUserData());
		}
		Object result = executeProcess();
		if(isAuditEvent) {
			auditEvent();
		}
		storeModel();
		return result;
	}

	/**
	 * Writes only when getAuditMessage returns non-null and isWriteMessage is true; the text is
	 * the prefix followed by "message: " and the message.
	 */
	protected void auditEvent() throws AuditException {
		AuditMessage message = getAuditMessage();
		if(message != null && message.isWriteMessage()) {
			AuditWriter.audit(
					getUserContext(),
					getAuditMessagePrefix() 
						+ "message: " + message.getMessage(),
					message.getAction(),
					message.getContext());
		}
	}

	/**
	 * For user "u1", class OrderExec and context "orders" the result is "[user: u1] [resource:
	 * OrderExec] [audit context: orders] ". The user block is left out when there is no user
	 * context, and a null user name gives "[user: ] ".
	 */
	public String getAuditMessagePrefix() {
		StringBuilder msg = new StringBuilder();
		if(userData != null && userData.getUserContext() != null) {
			msg.append("[user: ");
			msg.append(userData.getUserContext().getUserName() != null ? userData.getUserContext().getUserName() : "");
			msg.append("] ");
		}
		msg.append("[resource: ");
		msg.append(this.getClass().getSimpleName());	
		msg.append("] ");
		if(this.auditResourceContext != null && this.auditResourceContext.length()>0) {
			msg.append("[audit context: ");
			msg.append(this.auditResourceContext);
			msg.append("] ");
		}
		return msg.toString();
	}

	/**
	 * Default audit message; subclasses override this to describe their own action.
	 */
	public AuditMessage getAuditMessage() throws AuditException {
		return new AuditMessage("General message", AuditActionType.GENERAL, AuditActionContext.GENERAL);
	}

	/**
	 * Subclass work; its return value becomes the result of execute.
	 */
	protected abstract Object executeProcess() throws Exception;

	/**
	 * @return the cacheKey
	 */
	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * @param cacheKey
	 *            the cacheKey to set
	 */
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	/**
	 * @return TRUE if error occurred during execution
	 */
	public boolean isError() {
		return error != null;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * @return the userData
	 */
	public UserData getUserData() {
		return userData;
	}

	/**
	 * @param userData
	 *            the userData to set
	 */
	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	/**
	 * Null-safe: returns null when no user data is set.
	 */
	protected UserContext getUserContext() {
		return userData == null ? null : userData.getUserContext();
	}

	/**
	 * @return the model
	 */
	public Object getModel() {
		return model;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	public void setModel(Object model) {
		this.model = model;
	}

	/**
	 * Resolves the path under conf/resources of the configured root path.
	 */
	protected File getResourceFile(final String path) {
		return new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + path);
	}

	protected <M> M loadFile(String path, Class<M> cls, boolean isResource) throws Exception {
		return loadFile(path, cls, isResource, propsToReplace);
	}

	/**
	 * When isResource is false the path is resolved under the resource folder; when true it is
	 * used as given. With substitutions, the whole file is read into a string, placeholders are
	 * replaced, and then the string is parsed; otherwise the file is parsed by path.
	 */
	protected <M> M loadFile(String path, Class<M> cls, boolean isResource, Properties propsToReplace) throws Exception {
		M m = null;
		File f = null;
		if(!isResource){
			f = getResourceFile(path);
		}else{
			f = new File(path);
		}
		if(propsToReplace != null && !propsToReplace.isEmpty()){
			String fileAsString = FileUtil.getStringFormFile(f.getAbsoluteFile());
			String fileAsStringAfterReplacment = ZalmerioUtil.replaceStringfromProps(fileAsString, propsToReplace);
			m = JSONUtil.parseJSONFromString(cls, fileAsStringAfterReplacment); 
		}else{
			m = JSONUtil.parseJSON(cls, f.getAbsolutePath());
		}
		return m;
	}

	/**
	 * @return the viewBuilder
	 */
	public ViewRepresentation getViewBuilder() {
		return viewBuilder;
	}

	/**
	 * @param viewBuilder
	 *            the viewBuilder to set
	 */
	public void setViewBuilder(ViewRepresentation viewBuilder) {
		this.viewBuilder = viewBuilder;
	}

	public ViewType getViewType() {
		return viewBuilder != null ? viewBuilder.getViewType() : null;
	}
	
	/**
	 * Returns the given list itself typed as List<T>; no elements are copied or checked.
	 */
	public <T> List<T> convert(final List list, T t) {
		return list;
	}
	
	/**
	 * Removes the entry straight from the map under the given key; nothing happens when userData
	 * is null or the key is empty.
	 */
	protected void removeCache(String cacheKey){
		if(userData != null && cacheKey != null && cacheKey.length() > 0){
			userData.getUserCache().remove(cacheKey);
		}
	}
	
	/**
	 * The model is first reshaped for the current view type, which may be null, along with the
	 * selected ids. A builder, if set, then builds the view from it; without a builder the
	 * reshaped model is returned.
	 */
	protected Object buildViewModel(Object model) throws Exception {
		ViewType viewType = getViewType();
		ViewRepresentation builder = viewBuilder;
		model = getModelByView(viewType, model);
		if (builder != null) {
			return builder.buildViewFromModel(model, null);
		}
		return model;
	}

	protected Object getModelByView(ViewType viewType, Object model) throws Exception{
		return ViewRepresentationHelper.getViewModelByType(viewType, model,getSelectedIds());
	}

	/**
	 * Hook for subclasses; the default passes no selection.
	 */
	protected Set<String> getSelectedIds() throws Exception {
		return null;
	}

	/**
	 * @return the auditResourceContext
	 */
	public String getAuditResourceContext() {
		return auditResourceContext;
	}

	/**
	 * @param auditResourceContext the auditResourceContext to set
	 */
	public void setAuditResourceContext(String auditResourceContext) {
		this.auditResourceContext = auditResourceContext;
	}

	/**
	 * @return the isAuditEvent
	 */
	public boolean isAuditEvent() {
		return isAuditEvent;
	}

	/**
	 * @param isAuditEvent the isAuditEvent to set
	 */
	public void setAuditEvent(boolean isAuditEvent) {
		this.isAuditEvent = isAuditEvent;
	}
	
	/**
	 * Creates the Properties lazily; a repeated key overwrites the earlier value.
	 */
	protected void  addPropToReplace(String key, String value){
		if(propsToReplace == null){
			propsToReplace = new Properties();
		}
		propsToReplace.setProperty(key, value);
	}
	
	protected void setPropsToReplace(Properties propsToReplace){
		this.propsToReplace = propsToReplace;
	}

	public BERequest getBeRequest() {
		return beRequest;
	}

	public void setBeRequest(BERequest beRequest) {
		this.beRequest = beRequest;
	}

	public String getRequestSubscriberId() {
		return beRequest != null ? beRequest.getSubscriberId() : null;
	}
	

	/**
	 * Each call builds and initialises a new handler; nothing is shared between calls.
	 */
	public AssetsHandler createAssetHandler() {
		AssetsHandler assetsHandler = new AssetsHandler();
		assetsHandler.init();
		return assetsHandler;
	}

	public AssetsActionsAPI<Asset<?>> createAssetAPI() {
		AssetsHandler handler = createAssetHandler();
		return handler.createAssetsAPI();
	}
	
}
