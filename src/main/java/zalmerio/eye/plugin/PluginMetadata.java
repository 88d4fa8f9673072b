/*
 * Holds a plugin's key and the metadata of its subparts, and answers lookups over that list by
 * subpart id or by subpart type. Each lookup scans the whole list.
 */
package zalmerio.eye.plugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * PluginMetadata is holding plugin metadata which is returned by the plugin
 */
public class PluginMetadata {
	
	protected static final Logger log = Logger.getLogger(PluginMetadata.class);
	
	private PluginKey pluginKey;
	private List<PluginSubpartMetadata> supportedTypesMetadata;
	
	public PluginMetadata(PluginKey key){
		supportedTypesMetadata = new ArrayList<PluginSubpartMetadata>();
		pluginKey = key;
	}
	

	public void addSubparts(List<PluginSubpartMetadata> metadata){
		supportedTypesMetadata.addAll(metadata);
	}
	
	public PluginKey getPluginKey(){
		return pluginKey;
	}
	
	public boolean isContainSubpart(PluginKey key){
		for (PluginSubpartMetadata metadata : supportedTypesMetadata){
			// Only the key's subpart id is compared; its plugin id is ignored.
			if (metadata.getId().equals(key.getSubpartId())){
				return true;
			}
		}
		return false;
	}
	
	public List<PluginSubpartMetadata> getSubpartMetadatas(PluginSubtypes type){
		List<PluginSubpartMetadata> metas = new ArrayList<PluginSubpartMetadata>();
		for (PluginSubpartMetadata subpartMeta : supportedTypesMetadata){
			// Returns a new list each call, in the order the subparts were added.
			if (subpartMeta.getType().equals(type)){
				metas.add(subpartMeta);
			}
		}
		return metas;
	}
	
	public List<PluginSubpartMetadata> getSupportedTypesMetadata() {
		// Returns the field itself, so changes made by callers affect later lookups.
		return supportedTypesMetadata;
	}
}
