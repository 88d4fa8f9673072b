/*
 * Bridges a search format to its script. init calls the script's createFormat with the format
 * arguments and keeps the returned object, and later calls prefer that object's methods over the
 * script's global functions. getColumns turns a comma-separated column string from the script into
 * parsed column descriptors. formatData calls formatEvent, with a JSON copy of the event's current
 * row placed before the values, when it exists, and otherwise formatData with the values alone.
 */
package zalmerio.eye.search.data.format.script;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.util.ZalmerioUtil;

public class ScriptSearchFormatContext {
	
	protected static Logger log = Logger.getLogger(ScriptSearchFormatContext.class);
	protected ZalmerioScriptSearchFormatInfo scriptInfo =  null;
	protected Object formatObject = null;
	
	public ScriptSearchFormatContext() {
	}
	
	public ScriptSearchFormatContext(ZalmerioScriptSearchFormatInfo scriptInfo){
		this.scriptInfo = scriptInfo;
	}
	
	/**
	 * If createFormat throws, the error is only printed, false is returned and formatObject is
	 * left as it was.
	 */
	public boolean init(Object[] args) {
		try {
			formatObject = scriptInfo.invokeFunction("createFormat", args);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
	}
	
	public SearchComputationColumnInfo[] getInputColumns(){
		return getColumns("getInputColumns");
	}
	
	/**
	 * The global function is tried first, and the format object's method only when the function
	 * returns null. Any failure is logged and yields null, as does a missing column string.
	 */
	public SearchComputationColumnInfo[] getColumns(String function) {
		try {
			String columnsStr = (String) scriptInfo.invokeFunction(function, (Object[])null);
			if(formatObject!=null && columnsStr==null && scriptInfo.isMethodExists(formatObject, function)){
				columnsStr = (String) scriptInfo.invokeMethod(formatObject, function, (Object[])null);
			}
			if(columnsStr==null)
				return null;
			// Each piece from splitting on commas becomes one descriptor, in order.
			String[] names = ZalmerioUtil.splitNotInEquals(columnsStr, ',', true, false);
			SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[names.length];
			for(int i=0;i<names.length;i++){
				operationColumns[i] = new SearchComputationColumnInfo();
				operationColumns[i].parseColumnInfo(names[i], null, null);
			}
			return operationColumns;
		} catch (Exception e) {
			log.error("Failed to getOutputColumns script", e);
		}
        return null;
	}

	
	
	/**
	 * When a format object exists only its methods are used, and null comes back if it has neither
	 * formatEvent nor formatData. Without an object, formatEvent is used if defined, and
	 * formatData is called otherwise.
	 */
	public Object formatData(SearchDataModelEvent event, Object[] data) throws Exception {
		if(formatObject!=null){
			if(scriptInfo.isMethodExists(formatObject, "formatEvent"))
				return scriptInfo.invokeMethod(formatObject, "formatEvent", updateEventData(event, data));
			else if(scriptInfo.isMethodExists(formatObject, "formatData"))
				return scriptInfo.invokeMethod(formatObject, "formatData", data);
			return null;
		}
		if(scriptInfo.isFuncExists("formatEvent"))
			return scriptInfo.invokeFunction("formatEvent", updateEventData(event, data));
		return scriptInfo.invokeFunction("formatData", data);
	}

	
	/**
	 * Shifts the values one slot right to make room for the event: data [a, b] becomes [event, a,
	 * b], and null data becomes a single slot. Slot 0 holds the script's stringToJSON result and
	 * stays null when the event yields no JSON.
	 */
	protected Object[] updateEventData(SearchDataModelEvent event, Object[] data) throws Exception {
		Object[] tmpData = data==null ? new Object[1] : new Object[data.length+1];
		String str = updateEventToJson(event);
		if(str!=null && str.length()>0)
			tmpData[0] = scriptInfo.invokeFunction("stringToJSON", str);
		if(data!=null)
			System.arraycopy(data, 0, tmpData, 1, data.length);
		return tmpData;
	}
	
	/**
	 * Builds one key per current column, its name lowercased, with the value's toString or null; a
	 * column Host holding 80 becomes {"host":"80"}. Returns null when the event has no column
	 * list.
	 */
	protected String updateEventToJson(SearchDataModelEvent event) {
		SearchDataMetaColumnInfo[] cols = event.getCurrentMetaColumns();
		if(cols!=null){
			JSONObject obj = new JSONObject();
			for(int i=0;i<cols.length;i++){
				SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
				Object data = event.getDataByMeta(searchDataMetaColumnInfo.getMetaQuery());
				obj.put(searchDataMetaColumnInfo.getColumnName().toLowerCase(), data==null ? null : data.toString());
			}
			return obj.toJSONString();
		}
		return null;
	}

	public void setScriptInfo(ZalmerioScriptSearchFormatInfo scriptInfo) {
		this.scriptInfo = scriptInfo;
	}
	
}
