/*
 * Extraction step that loads a CustomListenerHandlerExtraction implementation by class key and
 * forwards each record string to it. Each init variant first runs the parent's init, then creates
 * the function if needed, then calls the function's init with the config map. The function is
 * created only once, but its init runs again on every init call. With no class key, or if creation
 * yields null, records pass through unchanged.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom;

import java.util.Map;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class GeneralListenerRecordHandlerExtractionCustomFunction extends GeneralListenerRecordHandlerExtractionInfo  {
	
	protected String classKey = null;
	protected Map<String,Object> config = null;
	/**
	 * Created at most once per instance; it stays set across later init calls.
	 */
	protected CustomListenerHandlerExtraction function = null;
	
	
	protected String[] paths = null;
    /**
     * Built lazily from paths and kept for later creations.
     */
    protected ClassLoader cload = null;
	
	public void init() {
		super.init();
		
		createFunction();
		
		if(function != null) {
		    function.init(config);
		}
	}

	/**
	 * Creates the function from the class key, using a class loader over the paths if any.
	 */
	protected void createFunction() {
		if(function == null && classKey != null) {
			// A loader is built only when paths has at least one entry; otherwise
			// ClassResourceManager resolves the class key by itself.
			if(cload == null && getPaths() != null && getPaths().length > 0) {
		    	cload = ZalmerioUtil.initialzeClassLoader(getPaths());
		    }
			if (cload != null) {
				function = (CustomListenerHandlerExtraction) ClassResourceManager.createObject(classKey, cload);
			}else {
			    function = (CustomListenerHandlerExtraction) ClassResourceManager.createObject(classKey);
			}
		}
	}
	
	public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
		super.init(request);
		
		createFunction();
		
		if(function != null) {
		    // The same map object held in config is passed on every init, so the function sees
		    // later changes made through setConfig only after a new init.
		    function.init(config);
		}
	}

	public String getClassKey() {
		return classKey;
	}

	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}
	
	public Map<String,Object> getConfig() {
		return config;
	}

	public void setConfig(Map<String,Object> config) {
		this.config = config;
	}

	public String[] getPaths() {
	    return paths;
	}

	public void setPaths(String[] paths) {
	    this.paths = paths;
	}

	/**
	 * Only the record string reaches the function; the listener data argument is not passed on.
	 */
	public String extractCurrentData(GeneralListenerHandlerData data, String recordData) {
		boolean found = false;
		
		if(function != null) {
			return function.extractCurrentData(recordData);
		}
		return recordData;

	}
	

}
