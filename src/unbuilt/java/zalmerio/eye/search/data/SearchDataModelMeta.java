package zalmerio.eye.search.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * This class defines the structure of data.
 * Also, it contains extra data information
 */
public class SearchDataModelMeta implements Serializable, Cloneable {

	private static final long serialVersionUID = 8522921840964037715L;
	/**
	 * columns information
	 */
	protected SearchDataMetaColumnInfo[] columns = null;
	
	/**
	 * Lower case column names mapped to their column indexes
	 */
	protected HashMap<String, Integer> namesToIndexes = new HashMap<String, Integer>();
	
	/**
	 * The key of this meta information if each model 
	 * represented as one row
	 */
	protected SearchDataMetaColumnInfo keyColumn = null;
	
	/**
	 * The extra info map
	 */
	protected HashMap extraInfo = new HashMap();
	
	protected boolean includeLinkColumn = false;
	

	/**
	 * return columns count
	 * @return
	 */
	public int getColumnsCount(){
		// A null columns array counts as zero columns, so callers can loop without a null check.
		return columns == null ? 0 : columns.length;
	}
	
	/**
	 * get the column information at specified index
	 * @param ind
	 * @return
	 */
	public SearchDataMetaColumnInfo getColumnInfoAt(int ind){
		// Out-of-range or negative indexes give null instead of throwing, so callers must check
		// the result.
		if(columns != null && ind >= 0 && ind < columns.length){
			return columns[ind];
		}
		return null;
	}
		
	/**
	 * @return columns ref
	 */
	public SearchDataMetaColumnInfo[] getColumns() {
		return columns;
	}

	/**
	 * set columns done after creation
	 * @param columns
	 */
	public void setColumns(SearchDataMetaColumnInfo[] columns) {
		this.columns = columns;
		
		// The name map is rebuilt from scratch so names from a previous column set never resolve
		// to stale indexes.
		namesToIndexes.clear();
		if(columns != null){
			for(int i=0; i<columns.length; i++){
				SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
				// Keys are lower case, so lookups ignore case; with duplicate names the later
				// column wins. A null column or name throws here.
				namesToIndexes.put(searchDataMetaColumnInfo.getColumnName().toLowerCase(), new Integer(i));
			}
		}
	}
	
	/**
	 * Adds name to index mappings for names not already mapped
	 * @param namesToColsIndexes
	 */
	public void updateNamesToColumns(Map<String, Integer> namesToColsIndexes) {
		Iterator<Map.Entry<String, Integer>> iterator = namesToColsIndexes.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iterator.next();
			String lower = entry.getKey().toLowerCase();
			// Existing mappings are kept, so an incoming name never overrides a column already
			// known by that name.
			if(!namesToIndexes.containsKey(lower))
				namesToIndexes.put(lower, entry.getValue());
		}
	}
	
	/**
	 * Will replace a column with computation column data
	 * We are trying to peek a new name and index from the name to column dictionary. 
	 * If not found, the column is skipped 
	 * @param columns
	 */
	public void updateColumns(SearchComputationColumnInfo[] columns) {
		if(columns != null){
			for(int i=0; i<columns.length; i++){
				SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
				
				//identify the column index based on there query on meta
				int index = getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
				// A column whose meta query does not resolve is left unchanged.
				if(index >= 0){
					SearchDataMetaColumnInfo colInfo = getColumnInfoAt(index);
					String oldName = colInfo.getColumnName();
					searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
					// The old name is unmapped before the new one is added, because
					// updateSearchMetaColumn may rename the column in place.
					namesToIndexes.remove(oldName != null ? oldName.toLowerCase() : null);
					namesToIndexes.put(colInfo.getColumnName().toLowerCase(), new Integer(index));
				}				
			}
		}
	}
	
	/**
	 * return the column information by query
	 * @param metaQuery
	 * @return
	 */
	public SearchDataMetaColumnInfo getColumnInfoByMeta(SearchDataMetaQuery metaQuery){
		int index = getColumnIndexByMeta(metaQuery);
		// Any index other than -1 is read straight from columns, so the name map must stay in
		// range of the current array.
		return index == -1 ? null : columns[index];
	}
	
	/**
	 * return the index of the searched column in the current meta
	 * @param metaQuery
	 * @return
	 */
	public int getColumnIndexByMeta(SearchDataMetaQuery metaQuery){
		if(metaQuery == null){
			return -1;
		}
		else if(metaQuery.getColumnName() != null && metaQuery.getColumnName().length() > 0){
			// The lookup depends on the query giving a lower case name, matching how keys are
			// stored.
			Integer intValue = namesToIndexes.get(metaQuery.getColumnNameLowerCase());
			return intValue == null ? -1 : intValue.intValue();
		}
		else
			return -1;
	}
	
	/**
	 * @return keyColumn ref
	 */
	public SearchDataMetaColumnInfo getKeyColumn() {
		return keyColumn;
	}

	/**
	 * @param keyColumn
	 */
	public void setKeyColumn(SearchDataMetaColumnInfo keyColumn) {
		this.keyColumn = keyColumn;
	}

	
	/**
	 * @return the extra info map
	 */
	public HashMap getExtraInfoMap() {
		return extraInfo;
	}

	/**
	 * @param extraInfo
	 */
	public void setExtraInfoMap(HashMap extraInfo) {
		// The map is taken by reference, and its keys are not lower-cased here, so
		// getExtraInfoValue may miss keys added this way.
		this.extraInfo = extraInfo;
	}

	/**
	 * Adds an extra info value under the lower case key
	 * @param key
	 * @param value
	 */
	public void addExtraInfo(String key, Object value){
		if(extraInfo == null){
			extraInfo = new HashMap();
		}
		// A null key throws here, unlike getExtraInfoValue, which returns null for it.
		extraInfo.put(key.toLowerCase(), value);
	}
	
	
	public Object getExtraInfoValue(String key){
		return (extraInfo == null || key == null)? null : extraInfo.get(key.toLowerCase()); 
	}
	
	public boolean isContainsExtraInfo(String key){
		// A null key throws here when the map exists.
		return extraInfo == null ? false : extraInfo.containsKey(key.toLowerCase()); 
	}
	
	public boolean isIncludeLinkColumn() {
		return includeLinkColumn;
	}

	public void setIncludeLinkColumn(boolean includeLinkColumn) {
		this.includeLinkColumn = includeLinkColumn;
	}

	/**
	 * Will add extra data values.
	 * Will add log, folder, host, application info
	 * @param lbm
	 * @param logInfo
	 */
	public void updateExtraData(LinearBrowsingManager lbm, SearchResultLogInfo logInfo) {
		
		addExtraInfo(SearchConstants.getExtDataKey("Log ID"), lbm.getId());
		addExtraInfo(SearchConstants.getExtDataKey("Log"), lbm.getName());
		
		//we need to make sure we add the parent module folder
		try {
			// Folder lookup failures are ignored, so the folder entry is simply missing when the
			// parent module cannot be read.
			zalmerio.eye.Module parentModule = SiteManagment.getInstance().getParentModule(lbm.getId());
			if(parentModule != null){
				addExtraInfo(SearchConstants.getExtDataKey("Folder"), parentModule.getName());
			}
		} catch (IOException e) {}
		
		// Each entry is added only when present and non-empty, so consumers must handle absent
		// keys.
		if(logInfo != null){
			//if we have data here, lets add to extra data
			String host = logInfo.getAccountHostName();
			if(host != null){
				addExtraInfo(SearchConstants.getExtDataKey("Host"), host);
			}
			
			List list = logInfo.getApplicationNames();
			if(list != null && list.size() > 0){
				addExtraInfo(SearchConstants.getExtDataKey("Apps"), list);
			}
			
			List logTypes = logInfo.getLogsTypes();
			if(logTypes != null && logTypes.size() > 0){
				addExtraInfo(SearchConstants.getExtDataKey("LogTypes"), logTypes);
			}
			
			List<String> systemsTypesName = logInfo.getSystems();
			if(systemsTypesName != null && systemsTypesName.size() > 0){
				addExtraInfo(SearchConstants.getExtDataKey("Systems"), systemsTypesName);
			}
		}
		else{
			//without log info, look up the host and apps directly
			String host = HostsManager.getInstance().getCachedHostForLog(lbm.getId(), false);
			if(host != null){
				HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
				if(hostInfo != null){
					addExtraInfo(SearchConstants.getExtDataKey("Host"), hostInfo.getName());
				}
			}
			
			//we have to extract the apps names directly
			ArrayList appsNames = new ArrayList();
			// Each metadata entry attached to the log contributes its name to the apps list.
			Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", lbm.getId(), true);
			if(metaDatas != null && metaDatas.size() > 0){
				Iterator it = metaDatas.iterator();
				MetaData md = null;
				while(it.hasNext()){
					md = (MetaData)it.next();
					appsNames.add(md.getName());
				}
			}
			if(appsNames != null && appsNames.size() > 0){
				addExtraInfo(SearchConstants.getExtDataKey("Apps"), appsNames);
			}
			
			List<String> list = lbm.getSourceTypesList();
			if(list != null && !list.isEmpty()){
				addExtraInfo(SearchConstants.getExtDataKey("LogTypes"), list);
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException {
		SearchDataModelMeta result = (SearchDataModelMeta)super.clone();
		if(result != null){ 
			//the names map is copied so the clone does not share it
			if(namesToIndexes != null)
				result.namesToIndexes = (HashMap)namesToIndexes.clone();
		}
		return result;
	}

}
