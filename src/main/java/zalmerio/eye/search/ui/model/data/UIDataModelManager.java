/*
 * Stores UI data models under string keys in a TreeMap, so iteration runs in key order. Callers
 * put, get and remove by key, or remove in bulk every model whose key starts with any given
 * prefix; clone copies each model so the copy's models are separate objects.
 */
package zalmerio.eye.search.ui.model.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class UIDataModelManager implements Serializable, Cloneable {
	private static final long serialVersionUID = -4864865368623235443L;
	
	protected final static Logger log = Logger.getLogger(UIDataModelManager.class);
	
	protected Map<String, UIDataModel> models = new TreeMap<String, UIDataModel>();
	
	public void setModel(String key, UIDataModel model) {
		models.put(key, model);
	}
	
	public UIDataModel getUIDataModel(String key) {
		return models.get(key);
	}
	
	public void removeUIDataModel(String key) {
		models.remove(key);
	}
	
	/**
	 * Does nothing when the prefix list is null or empty. With prefixes ["a."], keys "a.x" and
	 * "a.y" are removed and "b.a." stays. Any exception is logged, not thrown, so an earlier
	 * removal may already have happened.
	 */
	public void removeModelsWithKeyPrefixes(List<String> contextKeyPrefixesToClean) {
		if(models != null && CollectionUtils.isNotEmpty(contextKeyPrefixesToClean)) {
			try {
				Iterator<Map.Entry<String, UIDataModel>> modelsIterator = models.entrySet().iterator();
				String modelKey = null;
				while(modelsIterator.hasNext()) {
					modelKey = modelsIterator.next().getKey();
					for(String prefix: contextKeyPrefixesToClean) {
						if(modelKey.startsWith(prefix)) {
							// Removing through the iterator avoids
							// ConcurrentModificationException. The break is needed because a
							// second remove() on the same entry would throw IllegalStateException.
							modelsIterator.remove();
							break;
						}
					}
					
					
				}
			} catch (Exception e) {
				log.error("Could not remove ui data models from models for prefix keys " + contextKeyPrefixesToClean, e);
			}
		}
		
	}

	public UIDataModelManager clone() throws CloneNotSupportedException {
		UIDataModelManager result = (UIDataModelManager)super.clone();
		// The copy gets a HashMap, so its models are no longer iterated in key order.
		result.models = new HashMap<String, UIDataModel>();
		for(Map.Entry<String, UIDataModel> entry:models.entrySet()) {
			// Uses the shallow UIDataModel.clone for each model, so mutable objects held inside a
			// model are shared with the copy.
			UIDataModel clone = (UIDataModel)entry.getValue().clone();
			if(clone != null) {
				result.models.put(entry.getKey(), clone);
			}
		}
		return result;
	}

}
