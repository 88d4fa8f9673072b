/*
 * Extraction step that builds a second instance of this class from a class key and hands all
 * extraction work to it. Either init variant runs the parent's init first, then createDelegate,
 * then the same init variant on the delegate, so the delegate is ready before extractCurrentData
 * is called. If the JSON config has a "type" member, the delegate's fields are bound from that
 * config by Jackson. With no delegate, extraction returns the record data unchanged. clone copies
 * the delegate as well.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class GeneralListenerRecordHandlerExtractionCustom extends GeneralListenerRecordHandlerExtractionInfo {
	
	protected String classKey = null;
	protected JsonNode config = null;
	/**
	 * Built at most once: createDelegate does nothing while this is non-null, so repeated init
	 * calls reuse and re-initialise the same delegate.
	 */
	protected GeneralListenerRecordHandlerExtractionCustom delegate = null;
	
	protected String[] paths = null;
	/**
	 * Built lazily from paths and kept, so later creations reuse the same loader.
	 */
	protected ClassLoader cload = null;
	
	public void init() {
		super.init();
		
		createDelegate();
		
		if(delegate != null) {
		    delegate.init();
		}
	}

	/**
	 * Creates the delegate from the class key, using a class loader over the paths if any,
	 * and populates it from the JSON config when the config has a "type" field.
	 */
	protected void createDelegate() {
		if(delegate == null && classKey != null) {
			// A loader is built only when paths has at least one entry; null or empty paths fall
			// back to ClassResourceManager's default lookup by class key.
			if(cload == null && getPaths() != null && getPaths().length > 0) {
		    	cload = ZalmerioUtil.initialzeClassLoader(getPaths());
		    }
			if (cload != null) {
				delegate = (GeneralListenerRecordHandlerExtractionCustom) ClassResourceManager.createObject(classKey, cload);
			}else {
			    delegate = (GeneralListenerRecordHandlerExtractionCustom) ClassResourceManager.createObject(classKey);
			}
			if(delegate != null) {
				if(config != null) {
					JsonNode typeNode = config.get("type");
					// If a "type" member is present, Jackson binds the whole config onto the
					// delegate's runtime class and replaces the created instance. On a parse error
					// the stack trace is printed and the created instance is kept.
					if(typeNode != null) {
						String type = typeNode.asText();
						ObjectMapper mapper = new ObjectMapper();
						try {
							GeneralListenerRecordHandlerExtractionCustom obj = mapper.treeToValue(config, delegate.getClass());
							delegate = obj;
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Whichever instance is kept, whether created or bound, receives this object's
				// JSON config.
				delegate.setConfig(getConfig());
			}
		}
	}
	
	public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
		super.init(request);
		
		createDelegate();
		
		if(delegate != null) {
			delegate.init(request);
		}
	}

	public String getClassKey() {
		return classKey;
	}

	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}
	
	public JsonNode getConfig() {
		return config;
	}

	public void setConfig(JsonNode config) {
		this.config = config;
	}

	public String[] getPaths() {
	    return paths;
	}

	public void setPaths(String[] paths) {
	    this.paths = paths;
	}

	/**
	 * Without a delegate the input is passed through unchanged; otherwise the delegate's
	 * extractColumnData result is returned as is.
	 */
	public String extractCurrentData(GeneralListenerHandlerData data, String recordData) {
		boolean found = false;
		
		if(delegate != null) {
			return delegate.extractColumnData(data, recordData);
		}
		return recordData;

	}
	
	/**
	 * The delegate is cloned as well, so the clone and the original never share one delegate
	 * instance; other fields stay as super.clone leaves them.
	 */
	public Object clone() throws CloneNotSupportedException{
		GeneralListenerRecordHandlerExtractionCustom clone = (GeneralListenerRecordHandlerExtractionCustom) super.clone();
		if(delegate != null) {
			clone.delegate = (GeneralListenerRecordHandlerExtractionCustom) delegate.clone();
		}
		return clone;
	}

}
