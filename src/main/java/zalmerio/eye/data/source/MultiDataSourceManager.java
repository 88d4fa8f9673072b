/*
 * Keeps an ordered array of DataSourceWrapper objects, a map from each wrapper's key to a DataInfo
 * holding that wrapper and its array index, and a current position that starts at -1. Setting the
 * whole array rebuilds the map. Replacing one slot unmaps the old key and maps the new one, so
 * lookups by key and by index agree only while changes go through these methods.
 */
package zalmerio.eye.data.source;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MultiDataSourceManager {

	protected DataSourceWrapper[] dataSources;

	protected HashMap wrappersMap = new HashMap();	
	protected int position = -1;

	public MultiDataSourceManager() {
		dataSources = new DataSourceWrapper[0];
	}

	public void clear() {
		dataSources = new DataSourceWrapper[0];
		wrappersMap.clear();
		position = -1;
	}

	public void setDataSource(DataSourceWrapper[] dataSources) {
		this.dataSources = dataSources;
		
		initWrappers();
	}
	
	public void setDataSource(DataSourceWrapper data, int index) {
		if (index >= 0 && index < dataSources.length) {
			// Unmapping the old key first stops lookups by that key from finding the replaced
			// slot; an index outside the array is ignored.
			wrappersMap.remove(dataSources[index].getKey());
			
			dataSources[index] = data;
			addMap(data, index);
		}
	}

	

	protected void addMap(DataSourceWrapper data, int index) {
		DataInfo info = new DataInfo();
		info.wrapper = data;
		info.index = index;
		wrappersMap.put(data.getKey(), info);
	}

	public int getDataSourceCount() {
		return dataSources.length;
	}

	public DataSourceWrapper getDataSourceWrapperAt(int index) {
		if (index >= 0 && index < dataSources.length)
			return dataSources[index];
		return null;
	}

	public DataSource getDataSourceAt(int index) {
        DataSourceWrapper wrapper = getDataSourceWrapperAt(index);
		return wrapper==null ? null : wrapper.getDataSource();
	}

	public DataSourceWrapper getDataSourceWrapperByKey(String key) {
		DataInfo info = (DataInfo) wrappersMap.get(key);
		if (info != null)
			return info.wrapper;
		return null;
	}

	public int getDataSourceIndexByKey(String key) {
		DataInfo info = (DataInfo) wrappersMap.get(key);
		if (info != null)
			return info.index;
		return -1;
	}

	public Map getIndexesMap() {
		HashMap map = new HashMap();
		Iterator iter = wrappersMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			// Each key comes from the map itself, so its own index is always found.
			map.put(key, new Integer(getDataSourceIndexByKey(key)));
		}
		
		return map;
	}

	protected void initWrappers() {
		wrappersMap.clear();
		DataSourceWrapper wrapper= null;
		int i = getDataSourceCount();
		// Walks from the last index down to 0, so if two wrappers share a key, the lower index
		// wins because its put comes last.
		while (--i >= 0) {
			wrapper = getDataSourceWrapperAt(i);
			addMap(wrapper, i);
		}
	}

	public Set getWrappersKeys() {
		// Returns the key set of a shallow copy, so later map changes don't show in it.
		return ((HashMap)wrappersMap.clone()).keySet();
	}

	public DataSourceWrapper getCurrentDataSourceWrapper() {
		return getDataSourceWrapperAt(position);
	}
	
	public DataSource getCurrentDataSource() {
		if (position >= 0)
			return getDataSourceAt(position);
		return null;
	}

	public int getCurrentPosition() {
		return position;
	}

	/**
	 * No range check: an out-of-range position makes the current-wrapper getters return null.
	 */
	public void setPosition(int pos) {
		this.position = pos;
	}

	protected static class DataInfo {
		DataSourceWrapper wrapper;
		int index;
	}

	/**
	 * @return the wrappersMap
	 */
	public HashMap getWrappersMap() {
		return wrappersMap;
	}

	/**
	 * @param wrappersMap the wrappersMap to set
	 */
	public void setWrappersMap(HashMap wrappersMap) {
		this.wrappersMap = wrappersMap;
	}	
}
