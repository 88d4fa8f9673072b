/*
 * Serves a computation bridge's data model from a JSON file on disk, optionally passing it through
 * a script context built from a datalogic.js in the service config directory. Configuration
 * resolves the data file (default result.json), and loadData parses it, or a data template when it
 * is absent, into rootJsonObject while modelInfo records file times that checkForReload compares
 * against. Reads either run the root through a cloned script context, with optional time filtering
 * and view output, or merge it with the result template. Updates merge incoming JSON under
 * dataLock and write it back to the file, with meta.json stored beside it. checkForChanged drops
 * the cached root after a configured idle period or when the result template file changes.
 */
package zalmerio.eye.enhancements.bridge.computations.json;

import java.io.File;
import java.io.FileReader;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.enhancements.bridge.computations.AbstractComputationEnhancementsBridgeService;
import zalmerio.eye.enhancements.bridge.computations.BridgeServiceComputationsDataUpdate;
import zalmerio.eye.enhancements.bridge.computations.BridgeServiceComputationsDataUpdateResponse;
import zalmerio.eye.enhancements.bridge.computations.BridgeServiceComputationsModelInfo;
import zalmerio.eye.enhancements.bridge.computations.ComputationBridgeServiceHelper;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceBridgeRequest;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceBridgeRequestFilter;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceBridgeResponse;
import zalmerio.eye.enhancements.bridge.computations.UIComputationsServiceDataResult;
import zalmerio.eye.enhancements.bridge.computations.config.ComputationEnhancementsBridgeServiceConfig;
import zalmerio.eye.enhancements.bridge.computations.script.ZalmerioScriptComputationBridgeServiceInfo;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class JsonComputationEnhancementsBridgeService extends AbstractComputationEnhancementsBridgeService {

	/**
	 * Parsed data model; null until loaded and again after resetDataLoaded, which is how a reload
	 * is detected as needed.
	 */
	protected JSONObject rootJsonObject = null;
	
	/**
	 * Cached result template; once set, loadViewTemplateJson returns early without reading the
	 * file.
	 */
	protected JSONObject viewTemplateObject = null;

	protected File jsonFile = null;
	
	protected ComputationBridgeJsonServiceScriptContext scriptContext = null;
	
	/**
	 * Initialised during construction, so the idle expiry in checkForChanged counts from creation
	 * until the first load or read refreshes it.
	 */
	protected long lastAccess = updateLastAccess();
	
    /**
     * Created once, for the first result template file found to exist, and polled by
     * checkForChanged.
     */
    protected FileWatcher viewTemplateFileWatcher = null;
    
	/**
	 * The cast assumes the configured object is a ComputationJsonBridgeServiceConfig; any other
	 * type throws ClassCastException.
	 */
	protected ComputationJsonBridgeServiceConfig getJsonConfig() {
		return (ComputationJsonBridgeServiceConfig)getConfig();
	}

	@Override
	protected boolean initParametersWithConfig(ComputationEnhancementsBridgeServiceConfig config) {
		// JSON-specific setup runs only if the base initialisation succeeded; the call below picks
		// the overload taking the narrower config type.
		boolean result = super.initParametersWithConfig(config);		
		if (result) {
			result = initParametersWithConfig(getJsonConfig());
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Always returns true; a null config leaves jsonFile and the script context unset.
	 */
	protected boolean initParametersWithConfig(ComputationJsonBridgeServiceConfig config) {
		boolean result = true;
		if (config != null) {		
			String filePath = config.getFilePath();
			if (StringUtil.isEmpty(filePath)) {
				filePath = "result.json";
			}			
			// An empty configured path falls back to result.json, resolved through the runtime
			// path helper.
			jsonFile = ComputationBridgeServiceHelper.getRuntimePath(this, filePath);
			
			initScriptParametersWithConfig(config);
		}
		return result;
	}

	/**
	 * A script context is created only when datalogic.js exists and yields wrapper info; otherwise
	 * scriptContext keeps its current value and reads use the template merge path.
	 */
	protected void initScriptParametersWithConfig(ComputationJsonBridgeServiceConfig config) {
		File dir = getServiceConfigDirectory();
		if (dir != null) {			
			File f = new File(dir, "datalogic.js");			
			if (f.exists()){
				ZalmerioScriptComputationBridgeServiceInfo scriptWrapperInfo = getScriptWrapperInfo(f);
				if (scriptWrapperInfo != null) {
					ComputationBridgeJsonServiceScriptContext scriptContext = new ComputationBridgeJsonServiceScriptContext(scriptWrapperInfo);										
					setScriptContext(scriptContext);					
				}				
			}			
		}		
	}	
	
	public JSONObject getRootJsonObject() {
		return rootJsonObject;
	}

	public void setRootJsonObject(JSONObject rootJsonObject) {
		this.rootJsonObject = rootJsonObject;
	}

	public JSONObject getViewTemplateObject() {
		return viewTemplateObject;
	}

	public void setViewTemplateObject(JSONObject viewTemplateObject) {
		this.viewTemplateObject = viewTemplateObject;
	}

	public File getJsonFile() {
		return jsonFile;
	}

	public void setJsonFile(File jsonFile) {
		this.jsonFile = jsonFile;
	}

	
	
	public ComputationBridgeJsonServiceScriptContext getScriptContext() {
		return scriptContext;
	}

	public void setScriptContext(ComputationBridgeJsonServiceScriptContext scriptContext) {
		this.scriptContext = scriptContext;
	}

	@Override
	protected boolean checkForReload() {
		// A disabled service never reports a reload.
		if (!isEnabled()) {
			return false;
		}
				
		// With no modelInfo the stored time is -1, so any existing file counts as newer, e.g. file
		// time 1500 > -1 means reload.
		long lastModified = modelInfo != null ? modelInfo.getLastModified(): -1;
		File f = getJsonFile();
		if (f != null) {						
			boolean exists = f.exists();
			if (exists) {
				if (f.lastModified() > lastModified) {
					return true;
				}
			}
			else if (rootJsonObject != null) {
				return true;
			}
			
		}		
		return false;
	}
		
	/**
	 * Load the data from json file to memory
	 * @return
	 */
	@Override
	protected boolean loadData() {		
		// JSON parsing runs only after the base load succeeds, and lastAccess is refreshed only on
		// full success.
		boolean result = super.loadData();
		if (result) {
			result = loadDataJson();
		}		
		if (result) {
			updateLastAccess();
		}
		return result;
	}

	protected boolean loadDataJson() {
		boolean result = true;
		JSONObject root = null;
		File f = getJsonFile();
		
		// When the runtime data file is missing, the configured data template from the config
		// directory is loaded instead.
		if (f == null || !f.exists()) {
			ComputationJsonBridgeServiceConfig jsonConfig = getJsonConfig();
			if (jsonConfig != null && StringUtil.isNotEmpty(jsonConfig.getDataTemplatePath())) {
				f = ComputationBridgeServiceHelper.getConfigPath(this, jsonConfig.getDataTemplatePath());
			}
		}
		
		BridgeServiceComputationsModelInfo modelInfo = new BridgeServiceComputationsModelInfo();		
		if (f != null && f.exists()) {
			long lastModified = f.lastModified();			
			JSONParser parser = new JSONParser();		
			// A parse failure, or a top-level value that is not an object, makes the cast or parse
			// throw; result becomes false and the current root and modelInfo are kept.
			try (FileReader reader = new FileReader(f)) {
				root = (JSONObject)parser.parse(reader);
			} catch (Exception e) {
				log.error(getFullServiceName() + " - Failed to parser json file from path " + f, e);
				
				result = false;
			}
			modelInfo.setLastModified(lastModified);
		}
		
		if (result) {
			// A missing file yields an empty object so readers always get a non-null root after a
			// successful load.
			if (root == null) {
				root = new JSONObject();
			}			
			modelInfo.setLastUpdated(System.currentTimeMillis());
			
			setRootJsonObject(root);
			setModelInfo(modelInfo);
		}
				
		// The script context is initialised only while loaded is false, and this runs even if
		// parsing failed.
		if (scriptContext != null && !loaded){			
			initScriptContext(scriptContext);
		}
		
		return result;
	}

	private void initScriptContext(ComputationBridgeJsonServiceScriptContext scriptContext) {
		scriptContext.init();
		if (scriptContext.isViewResultSupport()) {
			JSONObject viewTemplateObject = loadViewTemplateJsonFromFile();
			if (viewTemplateObject != null) {
				scriptContext.initViewTemplate(viewTemplateObject);
			}
		}
	}
	
	/**
	 * Each request and update works on a clone so the shared context's data is not changed;
	 * returns null when cloning is unsupported.
	 */
	protected ComputationBridgeJsonServiceScriptContext createTempScriptContext() {
		if (scriptContext != null) {
			try {
				return (ComputationBridgeJsonServiceScriptContext)scriptContext.clone();
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone script context for " +getFullServiceName(), e); 
			}
		}
		
		return null;
	}
	
	/**
	 * Always returns true; the template is read from file only when no cached copy exists, and a
	 * failed read leaves the cache empty.
	 */
	protected boolean loadViewTemplateJson() {
		if (getViewTemplateObject() != null) {
			return true;
		}
				
		boolean result = true;
		JSONObject root =  loadViewTemplateJsonFromFile();
		if (root != null) {
			setViewTemplateObject(root);			
		}
		
		return result;
	}

	/**
	 * Reads and parses the file on every call without caching; a missing path, missing file or
	 * parse error returns null.
	 */
	protected JSONObject loadViewTemplateJsonFromFile() {
		JSONObject root = null;
		File f = null;
		ComputationJsonBridgeServiceConfig jsonConfig = getJsonConfig();
		if (jsonConfig != null && StringUtil.isNotEmpty(jsonConfig.getResultTemplatePath())) {
			f = ComputationBridgeServiceHelper.getConfigPath(this, jsonConfig.getResultTemplatePath());
		}
		
		if (f != null && f.exists()) {
		    if (viewTemplateFileWatcher == null) {
		        viewTemplateFileWatcher = new FileWatcher(f);
		    }
			JSONParser parser = new JSONParser();		
			try (FileReader reader = new FileReader(f)) {
				root = (JSONObject)parser.parse(reader);
			} catch (Exception e) {
				log.error(getFullServiceName() + " - Failed to parser result template json file from path " + f, e);		
			}			
		}		
		return root;
	}
	
	/**
	 * Return data and optional meta data model
	 * @param response
	 * @param request
	 * @return
	 */
	@Override
	protected ComputationsServiceBridgeResponse getDataModel(ComputationsServiceBridgeResponse response,
			ComputationsServiceBridgeRequest request) {
		
		// A fresh template copy is read even when one is cached, so merging data into it below
		// does not alter the cached template.
		JSONObject viewTemplateObject = null;
		
		if (request.isAddView()) {
			if (loadViewTemplateJson()) {
				viewTemplateObject = loadViewTemplateJsonFromFile();
			}
		}
			
		ComputationsServiceBridgeResponse result = new ComputationsServiceBridgeResponse();
		JSONObject jsonObj = null;
		
		// Script path: the cloned context takes the current root, applies any time frames, then
		// returns either the view result or the repository data.
		if (scriptContext != null){
			ComputationBridgeJsonServiceScriptContext tempScriptContext = createTempScriptContext();
			
			try {
				tempScriptContext.updateFromRepositoryData(rootJsonObject);
				ComputationsServiceBridgeRequestFilter filter = request.getFilter();
				if (filter != null && filter.getBridgeTimeFrames() != null) {
					JsonBridgeServiceFilter jsonFilter = new JsonBridgeServiceFilter();
					jsonFilter.setTimeFilter(filter.getBridgeTimeFrames());
					tempScriptContext.filterData(jsonFilter);
				}
				
				if (request.isAddView()) {
					jsonObj = (JSONObject) tempScriptContext.getViewResult();
				}
				else {
					jsonObj = (JSONObject) tempScriptContext.getRepositoryData();
				}
			} catch (Exception e) {
				// The error is only logged; jsonObj stays null and the response is returned
				// without a data result.
				log.error("Failed to update from script", e);
			}
		}
		else {			
			// Without a script the template is merged with the root and the merged result is read
			// from jsonObj; with no template the root is returned as is.
			jsonObj = viewTemplateObject;	
			if (rootJsonObject != null) {
				if (jsonObj != null) {
					ZalmerioUtil.mergeJson(jsonObj, rootJsonObject);
				}
				else {
					jsonObj = rootJsonObject;
				}				
			}
		}
		
		// The response argument is not used; a new response is built, and it carries data and
		// modelInfo only when some JSON was produced.
		if (jsonObj != null) {	    
		    UIComputationsServiceDataResult uiDataResult = new UIComputationsServiceDataResult();
		    UISimpleDataResult simpleDataResult = new UISimpleDataResult();
		    simpleDataResult.setJson(jsonObj.toJSONString());		    
		    
		    uiDataResult.setUiDataResult(simpleDataResult);
		    
			result.setDataResult(uiDataResult);
			result.setModelInfo(getModelInfo());
		}
		
		return result;
	}

	/**
	 * Return the meta data model
	 * @param response
	 * @param request
	 * @return
	 */
	@Override
	protected ComputationsServiceBridgeResponse getDataModelMeta(ComputationsServiceBridgeResponse response,
			ComputationsServiceBridgeRequest request) {
		
		File f = getJsonFile();		
		if (f != null) {
			// Metadata is read from a meta.json in the same directory as the data file and set on
			// the passed-in response.
			f = new File(f.getParentFile(), "meta.json");
			if (f.exists()) {
				JSONParser parser = new JSONParser();		
				try (FileReader reader = new FileReader(f)) {
					JSONObject metaJson = (JSONObject)parser.parse(reader);
					if (metaJson != null) {
						response.setMeta(metaJson);
					}
				} catch (Exception e) {
					log.error(getFullServiceName() + " - Failed to parser meta json file from path " + f, e);
				}
			}			
		}
		
		return response;
	}

	@Override
	protected BridgeServiceComputationsDataUpdateResponse updateDataModel(BridgeServiceComputationsDataUpdate dataUpdate) {
		// A null update returns null rather than an error response.
		if (dataUpdate == null) {
			return null;
		}
		
		BridgeServiceComputationsDataUpdateResponse result = new BridgeServiceComputationsDataUpdateResponse();
		
		try {
			// Any exception, including a failed cast of the model or meta to JSONObject, is
			// reported in the response's error text instead of being thrown.
			updateJsonDataModel(dataUpdate, (JSONObject)dataUpdate.getDataModel(), (JSONObject)dataUpdate.getDataModelMeta());
			result.setModelInfo(getModelInfo());
		} catch (Exception e) {
			log.error("Failed to update data model for service " + getFullServiceName(), e);
			result.setError("Failed to update data model for service " + getFullServiceName() +  " from the reason of "  + e.getMessage());
		}
		return result;
	}

	protected void updateJsonDataModel(BridgeServiceComputationsDataUpdate dataUpdate, JSONObject dataJson, JSONObject metaJson) throws Exception {
		// Nothing is written, not even meta.json, when the update carries no data model.
		if (dataJson != null) {
			File jsonFile = getJsonFile();
			File parentFile = jsonFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			
			if (dataJson != null) {
				String actionType = dataUpdate.getActionType();				
				// A missing action type becomes "update" unless the config supplies a default;
				// only "update" (case-insensitive) seeds the clone with the current root before
				// merging.
				if (StringUtil.isEmpty(actionType)) {
					actionType  = "update";
					ComputationJsonBridgeServiceConfig jsonConfig = getJsonConfig();
					String updateDefaultActionType = jsonConfig.getUpdateDefaultActionType();
					if (StringUtil.isNotEmpty(updateDefaultActionType)) {
						actionType = updateDefaultActionType;
					}
				}				
				boolean runLoad = false;								
				// The lock keeps loads, reloads and file writes from interleaving; runLoad marks
				// that this update itself performed the first load.
				synchronized (dataLock) {
					if (scriptContext != null) {
						if (rootJsonObject == null && !loaded) {
							runLoad = true;
							//load data from model
							loadData();
						}
						else if (checkForReload()) {
							//check for model change
							reload();
						}
										
						ComputationBridgeJsonServiceScriptContext tempScriptContext = createTempScriptContext();																
						if (actionType.equalsIgnoreCase("update")) {
							//update script context data model to current json
							if (rootJsonObject != null) {
								tempScriptContext.updateFromRepositoryData(rootJsonObject);								
							}
						}
						//merge data to script context
						tempScriptContext.mergeData(dataJson);
						
						JSONObject repositoryData = tempScriptContext.getRepositoryDataJson();		
						// The script's merged repository data replaces the incoming JSON as what
						// gets written.
						dataJson = repositoryData;
					}								
								
					if (dataJson != null) {
						if (modelInfo == null) {
							modelInfo = new BridgeServiceComputationsModelInfo();
						}
						JSONUtil.writeObjectToJsonFile(dataJson, jsonFile.getAbsolutePath());
						// Storing the file's own time after writing means checkForReload, which
						// needs a strictly newer time, does not treat this write as an outside
						// change.
						modelInfo.setLastModified(jsonFile.lastModified());
						modelInfo.setLastUpdated(System.currentTimeMillis());
						setRootJsonObject(dataJson);
						// If this update did the first load and loaded is still false, the loaded
						// state and the just-set root are cleared again, so the next read loads
						// through the normal path.
						if (runLoad && !loaded) {
							resetDataLoaded();
						}						
					}
				}				
			}
									
			// Metadata is written outside the lock, whether or not a script context exists.
			if (metaJson != null) {
				File jsonMeta = new File(parentFile, "meta.json");
				JSONUtil.writeObjectToJsonFile(metaJson, jsonMeta.getAbsolutePath());				
			}
		}
			
	}
	
	/**
	 * Returns the new time so it can also serve as the field initialiser.
	 */
	private long updateLastAccess() {
		lastAccess = System.currentTimeMillis();
		return lastAccess;
	}
	
	@Override
	public ComputationsServiceBridgeResponse getComputationDataModel(ComputationsServiceBridgeRequest request) {
		// Every read refreshes lastAccess before delegating, which keeps the cache from expiring
		// while in use.
		updateLastAccess();
		return super.getComputationDataModel(request);
	}
	
	@Override
	public void checkForChanged() {
		super.checkForChanged();
		
		if (loaded) {
			// The default limit is 1000*60*60 = 3,600,000 ms, so data untouched for over an hour
			// is dropped.
			if (System.currentTimeMillis() - lastAccess > Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.external.json.cache.expirationInMillis.lastAccess", 1000*60*60)) {
				//expired since no one access the model from x hours
				synchronized (dataLock) {
					resetDataLoaded();
				}
			}				
			else if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.external.json.reloadOnViewTemplateChange", true)) {
			    //check if the view template changes --> reload the data model so the updated template will also be used
			    if (viewTemplateFileWatcher != null && viewTemplateFileWatcher.isFileChanged(true)) {
			        // Dropping the data forces a fresh load, which re-runs initScriptContext while
			        // loaded is false and so picks up the changed view template.
			        synchronized (dataLock) {
	                    resetDataLoaded();
	                }
			    }
			}
		}
	}

	@Override
	protected void resetDataLoaded() {
		// Clearing the root makes the next access reload the data from the file.
		super.resetDataLoaded();		
		setRootJsonObject(null);		
	}
	
}
