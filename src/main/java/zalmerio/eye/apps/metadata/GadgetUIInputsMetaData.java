/*
 * Maps input keys to the UI input metadata of one gadget, with the map created on the first add.
 * Lookups return null before any input has been added.
 */
package zalmerio.eye.apps.metadata;

import java.io.Serializable;
import java.util.HashMap;

public class GadgetUIInputsMetaData implements Serializable {
	
	private static final long serialVersionUID = -8051976065812144210L;
	
	protected HashMap<String, UIInputMetaData> uiInputsMetaData = null;
	
	public UIInputMetaData getUIInputMetaData(String key) {
		if (uiInputsMetaData != null) {
			return uiInputsMetaData.get(key);
		}
		
		return null;	
	}
	
	public void addUIInputMetaData(String key, UIInputMetaData uiInputMetaData) {
		if (uiInputsMetaData == null) {
			uiInputsMetaData = new HashMap<>();
		}
		
		uiInputsMetaData.put(key, uiInputMetaData);
	}
	
	public HashMap<String, UIInputMetaData> getUiInputsMetaData() {
		return uiInputsMetaData;
	}
	
	/**
	 * Stores the given map itself, not a copy.
	 */
	public void setUiInputsMetaData(HashMap<String, UIInputMetaData> uiInputsMetaData) {
		this.uiInputsMetaData = uiInputsMetaData;
	}
	
	/**
	 * The copy shares the same map instance as this object, so adding an input through either one
	 * is seen by both.
	 */
	public GadgetUIInputsMetaData clone() {
		GadgetUIInputsMetaData result = new GadgetUIInputsMetaData();
		result.setUiInputsMetaData(getUiInputsMetaData());
		
		return result;
	}
}
