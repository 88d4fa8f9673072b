/*
 * Base for computation bridge services. It reads enable and performance switches from properties
 * and the service config, loads data once under a lock, and answers data-model requests by running
 * data, metadata and info steps in turn. Subclasses supply getDataModel and may override loadData,
 * checkForReload and updateDataModel. The loaded flag ties them together: getComputationDataModel
 * loads on first use and reloads when checkForReload reports a change.
 */
package zalmerio.eye.enhancements.bridge.computations;

import java.io.File;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeService;
import zalmerio.eye.enhancements.bridge.computations.config.ComputationEnhancementsBridgeServiceConfig;
import zalmerio.eye.enhancements.bridge.computations.script.ZalmerioScriptComputationBridgeServiceInfo;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

public abstract class AbstractComputationEnhancementsBridgeService extends EnhancementsBridgeService implements ComputationBridgeService {
	
	/**
	 * Guards loading so only one thread runs loadData at a time. Java locks are reentrant, so
	 * reload can call load while already holding this lock.
	 */
	protected Object dataLock = new Object();
	
	protected ComputationEnhancementsBridgeServiceConfig config = null;
	protected File serviceConfigFile = null;
	
	protected boolean enabled = true;
	protected boolean printPerformance = false;
	
	/**
	 * Set after loadData finishes, even when it returns false, so a request does not retry the
	 * load each time; reload and resetDataLoaded clear it.
	 */
	protected boolean loaded = false;
	
	protected BridgeServiceComputationsModelInfo modelInfo = null;
	
	public ComputationEnhancementsBridgeServiceConfig getConfig() {
		return config;
	}

	public void setConfig(ComputationEnhancementsBridgeServiceConfig config) {
		this.config = config;
	}

	public String getServiceKey() {
		return config != null ? config.getKey() :	null;
	}
	
	public String getServiceType() {
		return config != null ? config.getType() :	null;
	}
	
	/**
	 * In agent mode the service is disabled and init reports failure. Otherwise properties set the
	 * starting switches, and the config may only narrow them.
	 */
	protected boolean initParameters() {
		if(Configuration.getInstance().isAgentMode()){
			enabled = false;
			return false;
		}
		PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
		setEnabled(propMgr.getPropertyAsBoolean("bridge.computations.enabled", true));
		setPrintPerformance(propMgr.getPropertyAsBoolean("bridge.computations.printPerformance", false));
		
		ComputationEnhancementsBridgeServiceConfig config = getConfig();
		return initParametersWithConfig(config);
	}
	
	/**
	 * A config can only turn enabled off and printPerformance on. Enabled true in properties and
	 * false in the config gives false, while false in properties stays false whatever the config
	 * says. A null config leaves both switches unchanged.
	 */
	protected boolean initParametersWithConfig(ComputationEnhancementsBridgeServiceConfig config) {
		if(config != null) {
			if(isEnabled()) {
				setEnabled(config.isEnabled());
			}
			if(!isPrintPerformance()) {
				setPrintPerformance(config.isPrintPerformance());
			}
		}
		return true;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isPrintPerformance() {
		return printPerformance;
	}

	public void setPrintPerformance(boolean printPerformance) {
		this.printPerformance = printPerformance;
	}
	
	
	public File getServiceConfigFile() {
		return serviceConfigFile;
	}

	public void setServiceConfigFile(File serviceConfigFile) {
		this.serviceConfigFile = serviceConfigFile;
	}

	/**
	 * Times initParameters and writes an audit event only if the service ended up enabled.
	 */
	@Override
	public boolean init() {
		boolean result = true;
		long start = System.currentTimeMillis();
		result = initParameters();
		long diff = System.currentTimeMillis() - start;
		if(isEnabled()) {
			AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", getFullServiceName() + " computations bridge cache", 
					"Bridge Computations Service", "init " + getFullServiceName() + " bridge computations service in " + diff + " ms"));
		}
		return result;
	}
	
	/**
	 * When the service is disabled or checkForReload is false, this does nothing and reports
	 * success. Otherwise it clears loaded under the lock so that load runs loadData again.
	 */
	public boolean reload() {
		if(isEnabled()) {
			synchronized (dataLock) {
				if(!checkForReload()) {
					return true;
				}
				setLoaded(false);
				return load();
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Double-checked: the flag is read without the lock to skip the usual loaded case, then again
	 * inside it, so two racing callers run loadData only once.
	 */
	public boolean load() {
		boolean result = true;
		try {
			if(isEnabled() && !isLoaded()) {
				synchronized (dataLock) {
					if(!isLoaded()) {
						long start = System.currentTimeMillis();
						result = loadData();
						
						setLoaded(true);
						
						long diff = System.currentTimeMillis() - start;
						AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", getFullServiceName() + " computations bridge cache", 
								"Bridge Computations Service", "load " + getFullServiceName() + " bridge computations service in " + diff + " ms"));
					}
				}
			} else {
				// A disabled service is simply marked loaded, so getComputationDataModel stops
				// calling load for it.
				if(!isLoaded()) {
					setLoaded(true);
				}
			}
			return result;
		} catch (Throwable e) {
			log.error("Failed to init data stream service ", e);
			setEnabled(false);
			return false;
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	protected boolean loadData() {
		return true;
	}
	
	protected boolean checkForReload() {
		return false;
	}
	
	/**
	 * Type and key joined by a colon, e.g. "script:cpu"; with no config both parts read "null".
	 */
	protected String getFullServiceName() {
		return getServiceType() + ":" + getServiceKey();
	}
	
	/**
	 * Loads on first use, or reloads when checkForReload says so. It then builds the response
	 * whatever those calls returned and passes it through each step the request enables.
	 */
	@Override
	public ComputationsServiceBridgeResponse getComputationDataModel(ComputationsServiceBridgeRequest request) {
		if(!isLoaded()) {
			load();
		} else {
			if(checkForReload()) {
				reload();
			}
		}
		// Each step receives and returns the response, so an override may replace it; the order
		// data, meta, info lets later steps see what earlier ones set.
		ComputationsServiceBridgeResponse response = createDataModelLoadResponse(request);
		if(request.isAddData()) {
			response = getDataModel(response, request);
		}
		if(request.isAddMeta()) {
			response = getDataModelMeta(response, request);
		}
		if(request.isAddInfo()) {
			response = getDataModelInfo(response, request);
		}
		return response;
	}
	
	protected ComputationsServiceBridgeResponse createDataModelLoadResponse(ComputationsServiceBridgeRequest request) {
		return new ComputationsServiceBridgeResponse();
	}
	
	protected abstract ComputationsServiceBridgeResponse getDataModel(ComputationsServiceBridgeResponse response, ComputationsServiceBridgeRequest request);
	
	protected ComputationsServiceBridgeResponse getDataModelMeta(ComputationsServiceBridgeResponse response, ComputationsServiceBridgeRequest request) {
		return response;
	}
	
	protected ComputationsServiceBridgeResponse getDataModelInfo(ComputationsServiceBridgeResponse response, ComputationsServiceBridgeRequest request) {
		response.setModelInfo(getModelInfo());
		return response;
	}
	
	@Override
	public BridgeServiceComputationsDataUpdateResponse updateComputationDataModel(BridgeServiceComputationsDataUpdate dataUpdate) {
		return updateDataModel(dataUpdate);
	}
	
	/**
	 * The default returns null, so services that accept updates must override this.
	 */
	protected BridgeServiceComputationsDataUpdateResponse updateDataModel(BridgeServiceComputationsDataUpdate dataUpdate) {
		return null;
	}
	
	/**
	 * The service key becomes a directory name under the root path; relative runtime paths from
	 * ComputationBridgeServiceHelper resolve against it.
	 */
	public File getRepositoryServicePath() {
		return new File(Configuration.ZALMERIO_ROOT_PATH + "platform/bridge/computations/" + getServiceKey());
	}

	public BridgeServiceComputationsModelInfo getModelInfo() {
		return modelInfo;
	}

	public void setModelInfo(BridgeServiceComputationsModelInfo modelInfo) {
		this.modelInfo = modelInfo;
	}


	protected File getServiceConfigDirectory() {
		return serviceConfigFile != null ? serviceConfigFile.getParentFile() : null;
	}
	

	/**
	 * Returns null when the file does not exist, when the "bridgeService" group is absent, or when
	 * the script is still not listed after being added. A listed script that has no info gets a
	 * new info object passed to its wrapper's init.
	 */
	protected ZalmerioScriptComputationBridgeServiceInfo getScriptWrapperInfo(File f) {
		if(f.exists()) {
			ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("bridgeService");
			if(groupWrapper != null) {
				ZalmerioScriptWrapper scriptInfoWrapper = getScriptWrapper(groupWrapper, f);
				if(scriptInfoWrapper == null) {
					groupWrapper.addScript(f);
					scriptInfoWrapper = getScriptWrapper(groupWrapper, f);
				}
				if(scriptInfoWrapper == null) {
					return null;
				}
				// Assumes each script in this group carries this info type; any other type throws
				// ClassCastException.
				ZalmerioScriptComputationBridgeServiceInfo scriptInfo = (ZalmerioScriptComputationBridgeServiceInfo) scriptInfoWrapper.getInfo();
				if(scriptInfo == null) {
					scriptInfo = new ZalmerioScriptComputationBridgeServiceInfo();
					scriptInfoWrapper.init(scriptInfo);
				}
				return scriptInfo;
			}
		}
		return null;
	}
	
	/**
	 * Matches by exact path string, so a relative path and an absolute path to the same file count
	 * as different scripts.
	 */
	protected ZalmerioScriptWrapper getScriptWrapper(ZalmerioScriptsGroupWrapper groupWrapper, File f) {
		if(groupWrapper != null) {
			ZalmerioScriptWrapper scriptInfoWrapper = null;
			List<ZalmerioScriptWrapper> list = (groupWrapper == null ? null : groupWrapper.getScriptsInfoList());
			if(list == null || list.isEmpty()) {
				return null;
			}
			for(int j = 0; j < list.size(); j++) {
				ZalmerioScriptWrapper wrapper = list.get(j);
				if(wrapper.getFile().getPath().equals(f.getPath())) {
					return wrapper;
				}
			}
		}
		return null;
	}
	
	/**
	 * Clears the flag without taking the lock; the next data-model request loads again if the
	 * service is enabled.
	 */
	protected void resetDataLoaded() {
		this.loaded = false;
	}
}
