/*
 * Groups several child meta data objects under source keys in one HashMap. Because the class is
 * itself a DataSourceMetaData, the group can nest and be serialized as one object. Callers add,
 * replace and remove children by key, and merge copies another group's entries in. getDsNames
 * walks the tree into a flat sourceKey-to-dsName map, recursing into nested groups. getMetaDatas
 * and setMetaDatas hand the map out and take it in by reference, so outside changes act on this
 * object directly.
 */
package zalmerio.eye.data.source.meta;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiDataSourceMetaData extends DataSourceMetaData {
	
	private static final long serialVersionUID = 8700077186557029954L;
	protected HashMap<String, DataSourceMetaData> metaDatas;

	public MultiDataSourceMetaData() {
		// The map exists from construction, but setMetaDatas can set it to null, which is why
		// getAllMetaDatas and getDsNames check for null.
		metaDatas = new HashMap<String, DataSourceMetaData>();
	}
	
	/**
	 * retrive DataSourceMetaData by sourceKey
	 * @param key
	 * @return
	 */
	public DataSourceMetaData getDataSourceMetaData(String key) {
		// Gives null both for an unknown key and for a key mapped to null.
		return metaDatas.get(key);
	}
	/**
	 * set or replace metadata map by a key.
	 * @param key
	 * @param metaData
	 */
	public void setDataSourceMetaData(String key, DataSourceMetaData metaData) {
		metaDatas.put(key, metaData);
	}
	public boolean containsKey(String key) {
		return metaDatas.containsKey(key);
	}

	public void removeKey(String key) {
		metaDatas.remove(key);
	}

	public DataSourceMetaData[] getAllMetaDatas() {
		if (metaDatas != null) {
			// The array order follows HashMap iteration, not insertion order.
			return metaDatas.values().toArray(new DataSourceMetaData[metaDatas.size()]);
		} else
			return null;
	}

	/**
	 * merge the multiMetaData to the srcMetaData
	 * overwrite mean that only metadata which contained in commitMetaDatasMap is
	 * affected. others metadata are ignored
	 * 
	 * @param multiMetaData
	 * @param overwrite
	 */
	public void merge(MultiDataSourceMetaData multiMetaData, boolean overwrite) {
		// Child objects are put in by reference, not cloned, so both groups then share the same
		// child instances.
		HashMap<String, DataSourceMetaData> commitMetaDatasMap = multiMetaData.getMetaDatas();
		// A null or empty map on the other group leaves this one unchanged.
		if (commitMetaDatasMap != null && commitMetaDatasMap.size() > 0) {

			Iterator<Map.Entry<String, DataSourceMetaData>> it = commitMetaDatasMap.entrySet().iterator();
			String sourceKey = null;
			DataSourceMetaData md = null;
			while (it.hasNext()) {
				Map.Entry<String, DataSourceMetaData> entry = it.next();
				sourceKey = entry.getKey();
				// Example: this holds {a:X}, the other holds {a:Y, b:Z}. With overwrite false the
				// result is {a:X, b:Z}; with true it is {a:Y, b:Z}. Keys only in this group are
				// kept either way.
				if ( !overwrite && this.containsKey(sourceKey)) {
					continue;
				}
				md = entry.getValue();
				setDataSourceMetaData(sourceKey,md);
			}
		}
	}

	public HashMap<String, String> getDsNames() {
		if (metaDatas != null && metaDatas.size() > 0) {
			HashMap<String, String> dsNames = new HashMap<String, String>();
			Iterator<Map.Entry<String, DataSourceMetaData>> it = metaDatas.entrySet().iterator();
			String sourceKey = null;
			DataSourceMetaData dsMetaData = null;
			while (it.hasNext()) {
				Map.Entry<String, DataSourceMetaData> entry = it.next();
				sourceKey = entry.getKey();
				dsMetaData = entry.getValue();
				// A nested group adds its children's names under their own source keys; the nested
				// group's own key is not added.
				if(dsMetaData instanceof MultiDataSourceMetaData){
					HashMap<String, String> childDsNames = ((MultiDataSourceMetaData)dsMetaData).getDsNames();
					if(childDsNames!=null && childDsNames.size()>0){
						// putAll lets a later duplicate key overwrite an earlier one, so which
						// name wins depends on HashMap iteration order.
						dsNames.putAll(childDsNames);
					}
				}else{
					String dsName = dsMetaData.getDsName();
					// Children without a dsName are left out of the result.
					if (dsName != null){
						dsNames.put(sourceKey, dsName);
					}
				}
			}
			return dsNames;
		} else {
			// Callers get null, not an empty map, when there are no children.
			return null;
		}
	}

	

	public HashMap<String, DataSourceMetaData> getMetaDatas() {
		return metaDatas;
	}

	public void setMetaDatas(HashMap<String, DataSourceMetaData> metaDatas) {
		this.metaDatas = metaDatas;
	}

	public String toString() {
		// The output is the map's own key=value listing, which uses each child's toString.
		if (metaDatas != null)
			return metaDatas.toString();
		else
			return "No meta datas";
	}
}
