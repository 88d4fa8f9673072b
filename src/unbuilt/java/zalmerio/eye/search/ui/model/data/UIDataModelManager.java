/*
 * Serializable map from string keys to UIDataModel objects, backed by a HashMap. setModel replaces
 * any earlier model stored under the same key, and getUIDataModel returns null for a key that was
 * never set.
 */
package zalmerio.eye.search.ui.model.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UIDataModelManager implements Serializable {
	private static final long serialVersionUID = -4864865368623235443L;
	
	protected Map<String, UIDataModel> models = new HashMap<String, UIDataModel>();

	public void setModel(String key, UIDataModel model){
		models.put(key, model);
	}
	
	public UIDataModel getUIDataModel(String key){
		return models.get(key);
	}
}
