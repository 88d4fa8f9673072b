/*
 * Extends the single wrapper with a map of named child wrappers, which are added and looked up by
 * string key.
 */
package zalmerio.eye.logcollection.data;

import java.util.HashMap;

public class MultiMetaDataDataSourceWrapper extends MetaDataDataSourceWrapper {
	protected HashMap<String, MetaDataDataSourceWrapper> dsWrappers = new HashMap<String, MetaDataDataSourceWrapper>();
	
	public MultiMetaDataDataSourceWrapper() {
    }
	
	public void addMetaDataDataSourceWrapper(String key, MetaDataDataSourceWrapper mdw) {
		// A repeated key replaces the earlier wrapper, and looking up an unknown key returns null.
		dsWrappers.put(key, mdw);
	}
	
	public MetaDataDataSourceWrapper getMetaDataDataSourceWrapper(String key){
		return dsWrappers.get(key);
	}

	public HashMap<String, MetaDataDataSourceWrapper> getDsWrappers() {
		// Returns the live map, so changes made by callers affect this wrapper.
		return dsWrappers;
	}

	public void setDsWrappers(HashMap<String, MetaDataDataSourceWrapper> dsWrappers) {
		this.dsWrappers = dsWrappers;
	}
	
	
}
