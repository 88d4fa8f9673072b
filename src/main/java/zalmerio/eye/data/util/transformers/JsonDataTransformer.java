/*
 * Copies values out of a JSON text held in one cell of a row array into a run of extra columns,
 * one per configured key path. Columns come from XML (setConfiguration and getConfiguration write
 * back the same attributes) or from keys given to the constructor, and each becomes a
 * JsonColumnInfo numbered from columnIndex. transformDataPattern parses the source cell once per
 * row and fills each column from the JSON or from values a query already holds. It then rewrites
 * the source cell, optionally with the extracted keys taken out. Columns flagged storeData feed
 * getStoreColumnsIndexes and getStoreColumnValues, which are cached until reset or a column
 * change.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.ClientDataQueryInfo;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

public class JsonDataTransformer extends DataPatternTransformer implements StoreDataTransformer {

	protected Logger log = Logger.getLogger(getClass().getName());

	public static final String JSON_COLUMN_ELE = "JsonColumn";
	public static final String KEY_ATT = "key";
	public static final String COL_INDEX_ATT = "colIndex";
	public static final String REF_INDEX_ATT = "refIndex";
	public static final String DATA_REF_INDEX_ATT = "dataRefIndex";

	public static final String IGNORE_CASE_ATT = "ignoreCase";
	public static final String DYNAMIC_ATT = "dynamic";
	public static final String REMOVE_JSON_DATA_ATT = "removeJsonData";
	public static final String IS_FLATTEN_ARRAYS_ATT = "isFlattenArrays";
	public static final String MAX_NUM_OF_ITEMS_IN_ARRAY_ATT = "maxNumOfItemsInArray";
	public static final String STORE_DATA_ATT = "storeData";


	/**
	 * Read once when the class loads. isAllowDynamic gates isAllowDataPatternUpdate together with
	 * the per-instance dynamic flag. The other two apply when flattening arrays, where an element
	 * lacking the key adds defaultNonExistingValue so list positions stay aligned with array
	 * elements.
	 */
	public static final boolean isAllowDynamic = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.allowDynamic",true) ;
	public static final boolean useDefaultValueIfKeyDoesntExist = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.useDefaultValueIfKeyDoesntExist",true) ;
	public static final String defaultNonExistingValue = Configuration.getInstance().getPropertiesManager().getProperty("pattern.json.defaultNonExistingValue","") ;
	
	/**
	 * refIndex is the cell holding the JSON and is rewritten after extraction; dataRefIndex, when
	 * not -1, is read instead; columnIndex is the first output column. transformDataPattern
	 * changes nothing while refIndex or columnIndex is -1.
	 */
	protected int refIndex = -1;
	protected int dataRefIndex = -1;
	protected int columnIndex = -1;

	protected JsonColumnInfo[] columnsInfo = new JsonColumnInfo[0];
	protected boolean ignoreCase = true;
	protected boolean removeJsonData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.removeJsonData",false);
	
	/**
	 * Configured defaults that XML or the constructor can override; each JsonColumnInfo copies
	 * them when it is created, so later setter calls do not reach columns already built.
	 */
	protected boolean isFlattenArrays = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.shouldFlattenArrays",false) ;
	protected int maxNumOfItemsInArray = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("pattern.json.maxNumOfItemsInArray",50) ;
	/**
	 * Minimum milliseconds between two logged parse errors; a negative value turns that logging
	 * off.
	 */
	protected long errorTimeInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("pattern.json.error.timeInterval",60000) ;
	/**
	 * storeData covers the whole source cell; storeColumnsData is true when any column is flagged
	 * and is recomputed by updateKeysToInfo.
	 */
	protected boolean storeData = false;
	protected boolean storeColumnsData = false;
	protected String storeDataStr = "";
	protected List<JsonColumnInfo> storeDataColumns;
	protected HashMap keysToInfo = new HashMap();

	protected JSONParser parser = new JSONParser();

	protected Map<String, DataPatternTransformer> keyToTransformer = null;
	protected boolean dynamic = false;
	protected long lastErrorTime = -1;

	/**
	 * Caches for the stored columns: their row indexes and this row's string values, kept parallel
	 * to each other.
	 */
	protected int[] storeColumnIndexes = null;
	protected String[] storeColumnValues = null;
	public JsonDataTransformer(){

	}

	/**
	 * columnIndex must be set before setKeys, which numbers each column's refIndex from it.
	 */
	public JsonDataTransformer(int refIndex, int columnIndex, String[] keys, InitJsonDataTransformerRequest initJsonDataTransformerRequest){
		this.isFlattenArrays = initJsonDataTransformerRequest.isFlattenArrays();
		this.maxNumOfItemsInArray = initJsonDataTransformerRequest.getMaxNumOfItemsInArray();
		this.refIndex = refIndex;
		this.columnIndex = columnIndex;
		setKeys(keys);
	}


	@Override
	public void setConfiguration(Element elem) {
		// Order matters: columnIndex and the removal and flatten flags must be set before
		// setColumnsConfiguration, because the columns copy them and are numbered from
		// columnIndex.
		super.setConfiguration(elem);
		setColumnIndex(XMLUtil.getAttribute(elem,COL_INDEX_ATT,-1));
		setRefIndex(XMLUtil.getAttribute(elem,REF_INDEX_ATT,-1));
		setDataRefIndex(XMLUtil.getAttribute(elem,DATA_REF_INDEX_ATT,-1));
		setIgnoreCase(XMLUtil.getAttribute(elem,IGNORE_CASE_ATT,true));
		setDynamic(XMLUtil.getAttribute(elem,DYNAMIC_ATT,false));
		setRemoveJsonData(XMLUtil.getAttribute(elem,REMOVE_JSON_DATA_ATT,removeJsonData));
		setFlattenArrays(XMLUtil.getAttribute(elem,IS_FLATTEN_ARRAYS_ATT,isFlattenArrays));
		setMaxNumOfItemsInArray(XMLUtil.getAttribute(elem,MAX_NUM_OF_ITEMS_IN_ARRAY_ATT,maxNumOfItemsInArray));
		// The raw attribute is kept so getConfiguration writes back exactly what was read;
		// storeData changes only for a non-empty value, and any text other than "true" sets it
		// false.
		this.storeDataStr = XMLUtil.getAttribute(elem,STORE_DATA_ATT,(String)null);
		if (storeDataStr != null && storeDataStr.length() > 0) {
			this.storeData = storeDataStr.equals("true");
		}
		setColumnsConfiguration(elem);
	}

	/**
	 * Each JsonColumn child becomes one column in document order; with columnIndex 5 and three
	 * children, their refIndex values are 5, 6 and 7.
	 */
	protected void setColumnsConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem,JSON_COLUMN_ELE);
		if (list != null){
			this.columnsInfo = new JsonColumnInfo[list.size()];
			for (int i = 0; i < list.size(); i++){
				Element e = (Element) list.get(i);
				this.columnsInfo[i] = createColumnsConfiguration(e);
				this.columnsInfo[i].refIndex = this.columnIndex + i;
			}
			updateKeysToInfo();
		} else {
			this.columnsInfo = new JsonColumnInfo[0];
		}
	}

	protected JsonColumnInfo createColumnsConfiguration(Element e){
		// A column stores its data only when the attribute is exactly "true"; absent reads as
		// false.
		return createColumnsConfiguration(e.getAttribute(KEY_ATT),"true".equals(e.getAttribute(STORE_DATA_ATT)));
	}

	protected JsonColumnInfo createColumnsConfiguration(String key){
		return createColumnsConfiguration(key,false);
	}

	protected JsonColumnInfo createColumnsConfiguration(String key, boolean storeData){
		JsonColumnInfo result = new JsonColumnInfo(this.removeJsonData, this.isFlattenArrays, this.maxNumOfItemsInArray);
		result.initFromKey(key);
		result.setStoreData(storeData);
		return result;
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		e.setAttribute(COL_INDEX_ATT,String.valueOf(getColumnIndex()));
		e.setAttribute(REF_INDEX_ATT,String.valueOf(getRefIndex()));
		e.setAttribute(DATA_REF_INDEX_ATT,String.valueOf(getDataRefIndex()));
		e.setAttribute(IGNORE_CASE_ATT,String.valueOf(isIgnoreCase()));
		e.setAttribute(DYNAMIC_ATT,String.valueOf(isDynamic()));
		e.setAttribute(REMOVE_JSON_DATA_ATT,String.valueOf(isRemoveJsonData()));
		e.setAttribute(IS_FLATTEN_ARRAYS_ATT,String.valueOf(isFlattenArrays()));
		e.setAttribute(MAX_NUM_OF_ITEMS_IN_ARRAY_ATT,String.valueOf(getMaxNumOfItemsInArray()));
		// Written only when storeData came from XML or from setStoreData.
		if (this.storeDataStr != null) {
			e.setAttribute(STORE_DATA_ATT, this.storeDataStr);
		}
		updateColumnsConfiguration(doc,e);
		return e;
	}

	/**
	 * Each key is written as getFormatKey rebuilds it, so reading this element back through
	 * setColumnsConfiguration gives the same paths.
	 */
	protected void updateColumnsConfiguration(Document doc, Element e) {
		if (columnsInfo != null){
			for (int i = 0; i < this.columnsInfo.length; i++){
				Element elem = doc.createElement(JSON_COLUMN_ELE);
				elem.setAttribute(KEY_ATT,this.columnsInfo[i].getFormatKey());
				// Written only when true, matching the reader's treatment of an absent attribute
				// as false.
				if (this.columnsInfo[i].isStoreData()) {
					elem.setAttribute(STORE_DATA_ATT, String.valueOf(this.columnsInfo[i].isStoreData()));
				}
				e.appendChild(elem);
			}
		}
	}

	@Override
	public Object[] transformDataPattern(Object[] data){
		return transformDataPattern(data,null,null);
	}
	@Override
	public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query){
		if (refIndex != -1 && columnIndex != -1 && columnsInfo != null){
			// Clears the previous row's stored values so they do not carry into a row where
			// prepareStoreDataValues does not run.
			clearStoreDataValues();
			boolean prepareStoreDataValues = false;
			// The cell is cast to String; a null or empty value leaves the whole row, output
			// columns included, as it was.
			String dataValue = (String) data[dataRefIndex == -1 ? refIndex : dataRefIndex];
			if (dataValue != null && dataValue.length() > 0){
				JSONObject jsonObj = null;
				boolean objInitalized = false;
				// With nothing stored, the JSON is parsed once up front; otherwise parsing waits
				// until some column has no value from the query.
				if (!storeData && !this.storeColumnsData) {
					jsonObj = extractJsonObject(dataValue);
					objInitalized = true;
				} else {
					// When the client asks only for certain columns and each of those inside this
					// range is stored, parsing is skipped and the source cell becomes "". With
					// columnIndex 10 and only column 11 stored, {11} skips parsing while {11,12}
					// does not; indexes outside the range are ignored.
					ClientDataQueryInfo clientQueryInfo = query == null ? null : query.getClientQueryInfo();
					if (clientQueryInfo != null) {
						int[] columnsDataOnly = clientQueryInfo.getColumnsDataOnly();
						if (columnsDataOnly != null) {
							boolean isAllStored = true;
							for (int i = 0 ; i < columnsDataOnly.length ; i++) {
								int index =  columnsDataOnly[i] - this.columnIndex;
								if (index >= 0 && index < this.columnsInfo.length && !columnsInfo[index].isStoreData()) {
									isAllStored = false;
									break;
								}
							}
							if (isAllStored) {
								objInitalized = true;
								dataValue = "";
							}
						}
					} else if (query != null && query.getDataTransformerValues() == null) {
						prepareStoreDataValues = true;
					}

				}
				
				for (int i = 0; i < this.columnsInfo.length; i++) {
					// A query value is looked up only when this column or the whole source is
					// stored; otherwise null forces a JSON lookup.
					Object result = (!storeData && !columnsInfo[i].isStoreData()) || query == null ? null : query.getDataTransformerValue(this.columnIndex + i);
					// The first column lacking a value triggers the single parse; once jsonObj is
					// non-null, every later column reads from the JSON even if the query held a
					// value.
					if (!objInitalized && result == null) {
						jsonObj = extractJsonObject(dataValue);
						objInitalized = true;
					}
					if (jsonObj != null) {
						result = this.columnsInfo[i].getDataFromJson(jsonObj);
					} 
					// A missing key or failed parse leaves an empty string, so output cells are
					// never null.
					if (result == null){
						result = "";
					}
					data[this.columnIndex + i] = result;
				}
				// The source cell is rewritten unless it is also the first output column while
				// columns exist, which would overwrite that column's result.
				if (this.columnIndex != this.refIndex || this.columnIndex == this.refIndex && this.columnsInfo.length == 0) {
					Object result = storeData && query != null ? query.getDataTransformerValue(this.refIndex) : null;
					if (result != null) {
						data[this.refIndex] = result;
					} else {
						// Removal during lookup has already taken extracted keys out of jsonObj,
						// so the cell keeps only the rest, and a fully consumed object becomes "".
						// A failed parse keeps the original text.
						if (removeJsonData && jsonObj != null) {
							if (jsonObj.isEmpty()) {
								dataValue = "";
							} else {
								dataValue = jsonObj.toJSONString();
							}
						}
						data[this.refIndex] = dataValue;

					}
				}
				if (prepareStoreDataValues) {
					prepareStoreDataValues(data,header, query);
				}
			}


			
			return data;
		} else {
			return data;
		}
	}

	protected void clearStoreDataValues() {
		if (this.storeColumnValues != null) {
			for (int i = 0 ; i < this.storeColumnValues.length ; i++) {
				this.storeColumnValues[i] = null;
			}
		}
	}

	protected void resetStoreDataValues(){
		this.storeColumnIndexes = null;
		this.storeDataColumns = null;
		this.storeColumnValues = null;
	}

	/**
	 * The values array is allocated lazily with one slot per stored index; an index past the row's
	 * end or a null cell yields "".
	 */
	protected void prepareStoreDataValues(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
		if (this.storeColumnValues == null) {
			int[] indexes = getStoreColumnsIndexes();
			if (indexes != null && indexes.length > 0) {
				this.storeColumnValues = new String[indexes.length];
			}
		}
		if (this.storeColumnValues != null && this.storeColumnIndexes != null) {
			Object obj;
			for (int i = 0 ; i < this.storeColumnIndexes.length ; i++) {
				obj = this.storeColumnIndexes[i] < data.length ? data[this.storeColumnIndexes[i]] : null;
				this.storeColumnValues[i] = obj == null ? "" : obj.toString();
			}

		}
	}

	@Override
	public void reset() {
		super.reset();
		resetStoreDataValues();
	}

	/**
	 * Returns null for a parse failure or for JSON that is not an object, such as an array.
	 * Failures are logged at most once per errorTimeInterval, so with 60000 one per minute is
	 * logged and the rest are dropped.
	 */
	private JSONObject extractJsonObject(String dataValue) {
		JSONObject jsonObj = null;
		try {
			Object obj = parser.parse(dataValue);
			if (obj instanceof  JSONObject) {
				jsonObj = (JSONObject) obj;
			}
		} catch (Exception e) {
			if (this.errorTimeInterval >= 0 && (this.lastErrorTime == -1 || System.currentTimeMillis() - this.lastErrorTime >= this.errorTimeInterval)) {
				this.lastErrorTime = System.currentTimeMillis();
				log.error("Failed to parse json " + dataValue,
						e);
			}

		}
		return jsonObj;
	}


	@Override
	public int getExtraColumns(){
		return this.columnsInfo.length;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getRefIndex() {
		return refIndex;
	}

	public void setRefIndex(int refIndex) {
		this.refIndex = refIndex;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		// Map keys depend on the case mode, so they are rebuilt.
		this.ignoreCase = ignoreCase;
		updateKeysToInfo();
	}

	/**
	 * Rebuilds the key map and storeColumnsData from the columns, then drops the stored-column
	 * caches; with no columns only the caches are dropped.
	 */
	protected void updateKeysToInfo(){
		if (this.columnsInfo != null && this.columnsInfo.length > 0){
			this.keysToInfo.clear();
			this.storeColumnsData = false;
			for (int i = 0; i < this.columnsInfo.length; i++){
				if (this.columnsInfo[i].keys != null){
					for (int j = 0; j < this.columnsInfo[i].keys.length; j++){
						String key = this.columnsInfo[i].keys[j];
						if (ignoreCase){
							key = key.toLowerCase();
						}
						this.keysToInfo.put(key,this.columnsInfo[i]);
					}
				}
				if (this.columnsInfo[i].storeData) {
					this.storeColumnsData = true;
				}
			}
		}
		resetStoreDataValues();
	}

	public String[] getKeys() {
		String[] keys = new String[this.columnsInfo.length];
		for (int i = 0; i < keys.length; i++){
			keys[i] = this.columnsInfo[i].getFormatKey();
		}
		return keys;
	}

	/**
	 * A null array gives no columns; columnIndex must already be set.
	 */
	public void setKeys(String[] keys) {
		int length = keys == null ? 0 : keys.length;
		this.columnsInfo = new JsonColumnInfo[length];
		for (int i = 0; i < this.columnsInfo.length; i++){
			this.columnsInfo[i] = createColumnsConfiguration(keys[i]);
			columnsInfo[i].refIndex = this.columnIndex + i;
		}
		updateKeysToInfo();
	}

	/**
	 * The lookup key joins the trimmed path with "->" and no spaces, so a column configured as "a
	 * -> b" matches "a->b". Columns absent from the map keep their flag; present ones turn on only
	 * for the String "true".
	 */
	public void updateFromPropsMap(Map<String,Properties> keyToProps) {
		for (JsonColumnInfo jsonColumnInfo : this.columnsInfo) {
			String key = String.join("->",jsonColumnInfo.keys);
			Properties properties = keyToProps.get(key);
			if (properties != null){
				Object isStoreData = properties.get(STORE_DATA_ATT);
				if ("true".equals(isStoreData)) {
					jsonColumnInfo.storeData = true;
				} else {
					jsonColumnInfo.storeData = false;
				}
			}
		}
		updateKeysToInfo();
	}

	/**
	 * One output column: a path of key segments, optional alternative paths, and its own copy of
	 * the removal and flatten settings.
	 */
	public static class JsonColumnInfo{

		public static final String MULTI_KEYS_SEP = Configuration.getInstance().getPropertiesManager().getProperty("pattern.json.multipleKeys.separator",",");
		public static final String JSON_KEYS_SEP = "->";

		protected String[] keys;
		protected List<String[]> multipleKeys = null;
		protected int refIndex = -1;
		protected boolean removeJsonData;
		protected boolean isFlattenArrays = false;
		protected int maxNumOfItemsInArray = -1;
		protected boolean storeData = false;
		/**
		 * Both forceUse flags must be true for a one-item flattened result to stay a list.
		 */
		protected boolean supportMultipleKeys = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.multipleKeys.enabled",true);
		protected boolean forceUseMultilineForSingleElement =   Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.multiline.forceUseListForSingleElement",true);
		protected boolean jsonForceUseMultilineForSingleElement =   Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.multiline.forceUseListForSingleElement",true);


		public JsonColumnInfo(boolean removeJsonData, boolean isFlattenArrays, int maxNumOfItemsInArray) {
			this.removeJsonData = removeJsonData;
			this.isFlattenArrays = isFlattenArrays;
			this.maxNumOfItemsInArray = maxNumOfItemsInArray;
		}

		/**
		 * "data -> status" gives keys ["data","status"]. With separator "," the key "a->x,b->y"
		 * also gives multipleKeys [["a","x"],["b","y"]], and lookups then use only multipleKeys.
		 */
		public void initFromKey(String key) {
			this.keys = key.split(JSON_KEYS_SEP);
			for (int i = 0; i < this.keys.length; i++) {
				this.keys[i] = this.keys[i].trim();
			}

			if (supportMultipleKeys) {
				if (key.contains(MULTI_KEYS_SEP)) {
					this.multipleKeys = new LinkedList<>();
					String[] allKeys = key.split(MULTI_KEYS_SEP);
					for (String oneKey: allKeys){
						String[] keys = oneKey.split(JSON_KEYS_SEP);
						for (int i = 0; i < keys.length; i++) {
							keys[i] = keys[i].trim();
						}
						multipleKeys.add(keys);
					}
				}
			}
		}

		public boolean isStoreData() {
			return storeData;
		}

		public void setStoreData(boolean storeData) {
			this.storeData = storeData;
		}

		/**
		 * Rejoins segments with "->" and no spaces; for alternatives the middle segment still
		 * holds the separator, so the text reads back the same.
		 */
		public String getFormatKey(){
			if (keys == null){
				return "";
			}
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < keys.length; i++){
				if (i > 0) {
					buffer.append(JSON_KEYS_SEP);
				}
				buffer.append(keys[i]);
			}
			return buffer.toString();
		}

		public Object getDataFromJson(JSONObject jsonObj){
			// Alternative paths are tried in order and the first non-null result wins.
			if (supportMultipleKeys && CollectionUtils.isNotEmpty(multipleKeys)) {
				for (String[] oneKeyArr: multipleKeys) {
					if (ArrayUtils.isNotEmpty(oneKeyArr)){
						Object result = getDataFromJson(jsonObj,oneKeyArr,0);
						if (result != null){
							return result;
						}
					}

				}
			} else if (ArrayUtils.isNotEmpty(keys)){
				return getDataFromJson(jsonObj,keys,0);
			}
			return null;
		}
		/**
		 * Recursive walk where index is the current segment; an explicit JSON null becomes the
		 * string "null", so a present null differs from a missing key.
		 */
		public Object getDataFromJson(JSONObject jsonObj, String[] keys, int index) {
			if (keys == null){
				return null;
			}
			String key = keys[index];
			Object result = jsonObj.get(key);
			if (result == null && jsonObj.containsKey(key)){
				result = "null";
			}
			// On an inner segment it descends into an object, or flattens an array when enabled;
			// any other value there gives null.
			if (result != null && index < keys.length -1 ){
				if (result instanceof JSONObject) {
					JSONObject jsonChildObj = (JSONObject) result;
					result = getDataFromJson(jsonChildObj, keys, index + 1);
					// A child object emptied by removal is pruned so no empty object is left
					// behind.
					if (removeJsonData && jsonChildObj.isEmpty()) {
						jsonObj.remove(key);
					}
					return result;
				} else if (this.isFlattenArrays && result instanceof JSONArray) {
					List<String> resultsForChilds = null;
					JSONArray jsonChildsArrayObj = (JSONArray) result;
					Iterator iterator = jsonChildsArrayObj.iterator();
					Object childObj;
					Object resultForChild;
					int processedChilds = 0;
					// A negative limit means no limit; with 50, elements after the fiftieth add
					// nothing, not even defaults.
					while (iterator.hasNext() && (this.maxNumOfItemsInArray < 0 || processedChilds < this.maxNumOfItemsInArray)) {
						childObj = iterator.next();
						// Elements that are not objects, including nulls, give no value, as a
						// missing key does.
						resultForChild = childObj instanceof JSONObject ? getDataFromJson((JSONObject) childObj,keys, index + 1) : null;
						if (resultForChild != null) {
							if (resultsForChilds == null) {
								resultsForChilds = new ArrayList<>();
							}
							// A nested list is merged into one flat list, skipping nulls and
							// trimming each item.
							if (resultForChild instanceof List) {
								for (Object o: (List)resultForChild){
									if (o == null){
										continue;
									}
									resultsForChilds.add(o.toString().trim());
								}
							} else {
								resultsForChilds.add(resultForChild.toString());
							}
						} else {
							if (JsonDataTransformer.useDefaultValueIfKeyDoesntExist){
								if (resultsForChilds == null) {
									resultsForChilds = new ArrayList<>();
								}
								resultsForChilds.add(JsonDataTransformer.defaultNonExistingValue);
							}
						}
						processedChilds++;
					}

					// Rebuilds the array without emptied objects, keeping non-object elements; if
					// nothing remains the key is removed.
					if (this.removeJsonData) {
						JSONArray nonEmptyChildsArray = null;
						for (Object obj : jsonChildsArrayObj) {
							if (!(obj instanceof JSONObject) || !((JSONObject) obj).isEmpty()) {
								if (nonEmptyChildsArray == null) {
									nonEmptyChildsArray = new JSONArray();
								}
								nonEmptyChildsArray.add(obj);
							}
						}
						if (CollectionUtils.isEmpty(nonEmptyChildsArray)) {
							jsonObj.remove(key);
						} else {
							jsonObj.put(key, nonEmptyChildsArray);
						}
					}
					// A one-item result is unwrapped only when either force flag is false; a list
					// with no values at all is returned as null.
					boolean shouldForceArray = this.forceUseMultilineForSingleElement && this.jsonForceUseMultilineForSingleElement;
					if (resultsForChilds != null && resultsForChilds.size() == 1 && !shouldForceArray){
						return resultsForChilds.get(0);
					}
					return resultsForChilds;
				} else {
					return null;
				}
			} else {
				// On the last segment the value's text is returned trimmed, and a nested object
				// gives its JSON text; with removal the key is taken out of its parent.
				if (result!= null){
					if (removeJsonData){
						jsonObj.remove(key);
					}
					return result.toString().trim();
				}
				return null;
			}
		}
	}

	public int getDataRefIndex() {
		return dataRefIndex;
	}

	public void setDataRefIndex(int dataRefIndex) {
		this.dataRefIndex = dataRefIndex;
	}

	public boolean isRemoveJsonData() {
		return removeJsonData;
	}

	public void setRemoveJsonData(boolean removeJsonData) {
		this.removeJsonData = removeJsonData;
	}

	public boolean isFlattenArrays() {
		return isFlattenArrays;
	}

	public void setFlattenArrays(boolean flattenArrays) {
		isFlattenArrays = flattenArrays;
	}

	public int getMaxNumOfItemsInArray() {
		return maxNumOfItemsInArray;
	}

	public void setMaxNumOfItemsInArray(int maxNumOfItemsInArray) {
		this.maxNumOfItemsInArray = maxNumOfItemsInArray;
	}

	public Map<String,DataPatternTransformer> getKeyToTransformer() {
		return keyToTransformer;
	}

	public void setKeyToTransformer(Map<String,DataPatternTransformer> keyToTransformer) {
		this.keyToTransformer  = keyToTransformer;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	@Override
	public boolean isAllowDataPatternUpdate() {
		// Updates need both the global setting and this instance's flag.
		return isAllowDynamic && dynamic;
	}

	/**
	 * Carries the flatten settings into the keyed constructor.
	 */
	public static class InitJsonDataTransformerRequest {
		protected boolean isFlattenArrays;
		protected int maxNumOfItemsInArray;


		public InitJsonDataTransformerRequest(boolean isFlattenArrays, int maxNumOfItemsInArray) {
			this.isFlattenArrays = isFlattenArrays;
			this.maxNumOfItemsInArray = maxNumOfItemsInArray;
		}

		public boolean isFlattenArrays() {
			return isFlattenArrays;
		}

		public void setFlattenArrays(boolean flattenArrays) {
			isFlattenArrays = flattenArrays;
		}

		public int getMaxNumOfItemsInArray() {
			return maxNumOfItemsInArray;
		}

		public void setMaxNumOfItemsInArray(int maxNumOfItemsInArray) {
			this.maxNumOfItemsInArray = maxNumOfItemsInArray;
		}
	}

	/**
	 * Builds one JSON text from a prefix, the parsed file object appended 100 times with file_path
	 * "b0.txt" through "b99.txt", and a postfix, then prints it.
	 */
	public static void main(String[] args) {
		String prefix ="{\"tenant_id\": 3, \"event\": \"MFT_DAG_task_finish\", \"description\": \"\", \"user_id\": null, \"user_name\": \"system\", \"user_type\": \"\", \"user_ip\": \"10.0.0.156\", \"url_host\": \"10.0.0.156\", \"app_host\": \"app.example\", \"user_agent\": \"mft_server\", \"successful\": 1, \"client_name\": \"Accellion Secure MFT Server\", \"client_id\": \"b652b572-f713-5d6a-a87d-cbc799795a70\", \"client_device\": \"None\", \"flag\": 1, \"data\": {\"dag_id\": \"to118_068de65a\", \"task_id\": \"accellion_action_1\", \"status\": \"success\", \"run_id\": \"scheduled__2022-01-06T00:11:00+00:00\", \"execution_date\": \"20220106T001100\", \"start_date\": \"20220106T131001\", \"end_date\": \"\", \"message\": \"success\", \"result\": {\"files\": [";
		String jsonStr = "{\n" +
				"\t\t\t\t\t\"size\": null,\n" +
				"\t\t\t\t\t\"locked\": false,\n" +
				"\t\t\t\t\t\"file_path\": \"b1.txt\",\n" +
				"\t\t\t\t\t\"destination\": null,\n" +
				"\t\t\t\t\t\"parent\": null,\n" +
				"\t\t\t\t\t\"parent_id\": \"c8c23d7e-d92e-4871-97a3-85710facbe06\",\n" +
				"\t\t\t\t\t\"status\": true,\n" +
				"\t\t\t\t\t\"custom_node_meta\": null,\n" +
				"\t\t\t\t\t\"id\": \"01f8890d-a75e-4d20-b6aa-a9b05a56c69e\",\n" +
				"\t\t\t\t\t\"local_path\": null,\n" +
				"\t\t\t\t\t\"error\": null,\n" +
				"\t\t\t\t\t\"context_id\": \"3628ffee-afa5-4056-8d37-349a09f440fc\",\n" +
				"\t\t\t\t\t\"checksum\": null,\n" +
				"\t\t\t\t\t\"version_id\": null\n" +
				"\t\t\t\t}";
		String postfix = "], \"root_path\": \"test1-source\", \"source_root\": {\"path\": \"test1-source\", \"id\": \"c8c23d7e-d92e-4871-97a3-85710facbe06\"}, \"temp_download_folder\": \"\"}, \"mft_user\": {\"id\": null, \"email\": null, \"username\": \"system\"}, \"created\": 1641474602, \"session\": \"SESSION_TOKEN_PLACEHOLDER\", \"context\": \"a94e32fe05fc5c5d01aa333908f7c9556948d5bd\"}, \"application\": \"kiteworks\"}";
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		JSONObject parsed = null;
		try {
			parsed = (JSONObject) new JSONParser().parse(jsonStr );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		for (int i =0; i < 100 ; i++){
			parsed.put("file_path","b" + i + ".txt");
			sb.append(parsed.toJSONString());
		}
		sb.append(postfix);
		System.out.println(sb);
	}

	/**
	 * Also sets storeDataStr so getConfiguration writes the flag.
	 */
	public void setStoreData(boolean storeData) {
		this.storeData = storeData;
		storeDataStr= String.valueOf(storeData);
	}

	@Override
	public int[] getStoreColumnsIndexes() {
		if (storeColumnIndexes != null) {
			return storeColumnIndexes;
		}
		int[] indexes = null;
		if (storeDataColumns == null) {
			storeDataColumns = new ArrayList<>();
			for (JsonColumnInfo jsonColumnInfo : this.columnsInfo) {
				if (jsonColumnInfo.storeData) {
					storeDataColumns.add(jsonColumnInfo);
				}
			}
		}
		if (!storeDataColumns.isEmpty()) {
			indexes = new int[storeDataColumns.size() + (storeData ? 1 : 0)];
			for (int i = 0; i < storeDataColumns.size(); i++) {
				indexes[i] = storeDataColumns.get(i).refIndex;
			}
			if (storeData) {
				indexes[storeDataColumns.size()] = this.refIndex;
			}
			storeColumnIndexes = indexes;
		} else {
			storeColumnIndexes = new int[0];
		}
		return storeColumnIndexes;
	}

	@Override
	public String[] getStoreColumnValues(){
		return storeColumnValues;
	}
}
