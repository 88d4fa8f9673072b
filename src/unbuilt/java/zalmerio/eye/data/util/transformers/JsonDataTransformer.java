/*
 * Pulls values out of a JSON text held in one slot of a row array and writes them into a run of
 * consecutive slots, one per configured key path such as a->b. Settings come from the XML element
 * read by setConfiguration or from the key-array constructor. Both build JsonColumnInfo entries
 * whose output slot is columnIndex plus their position, so columnIndex must be set before the
 * columns are built. transformDataPattern runs once per row: it parses the text lazily, lets each
 * JsonColumnInfo walk its path, and can take values from a query instead of parsing when columns
 * are flagged as stored. The store-index and store-value arrays are cached per instance and reused
 * across rows until reset or a key change clears them.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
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

public class JsonDataTransformer extends DataPatternTransformer implements StoreDataTransformer{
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
     * Read once when the class loads; isAllowDataPatternUpdate needs both this global switch and
     * the per-instance dynamic flag.
     */
    public static final boolean isAllowDynamic = Configuration.getInstance().getPropertiesManager().
            getPropertyAsBoolean("pattern.json.allowDynamic", true);

    /**
     * refIndex is the row slot whose text is parsed when dataRefIndex is -1, and it is also the
     * slot that receives the leftover JSON text; -1 disables the transform.
     */
    protected int refIndex = -1;
    protected int dataRefIndex = -1;
    /**
     * First output slot; column i of columnsInfo writes to columnIndex + i, so three columns with
     * columnIndex 5 fill slots 5, 6 and 7.
     */
    protected int columnIndex = -1;
    protected JsonColumnInfo[] columnsInfo = new JsonColumnInfo[0];
    protected boolean ignoreCase = true;
    /**
     * The next three property defaults are copied into each JsonColumnInfo when it is created, so
     * changing them through setters afterwards does not affect columns that already exist.
     */
    protected boolean removeJsonData =
            Configuration.getInstance().getPropertiesManager().
                    getPropertyAsBoolean("pattern.json.removeJsonData", false);
    protected boolean isFlattenArrays =
            Configuration.getInstance().
                    getPropertiesManager().getPropertyAsBoolean("pattern.json.shouldFlattenArrays", false);
    protected int maxNumOfItemsInArray =
            Configuration.getInstance().getPropertiesManager().getPropertyAsInt("pattern.json.maxNumOfItemsInArray", 50);
    protected long errorTimeInterval =
            Configuration.getInstance().getPropertiesManager().getPropertyAsLong("pattern.json.error.timeInterval", 60 * 1000);
    protected boolean storeData = false;
    /**
     * True when at least one column is flagged storeData; updateKeysToInfo recomputes it from the
     * columns.
     */
    protected boolean storeColumnsData = false;
    protected String storeDataStr = "";
    protected List<JsonColumnInfo> storeDataColumns;
    /**
     * Maps every path segment of every column to that column, lowercased when ignoreCase is set;
     * when two columns share a segment, the later column wins.
     */
    protected HashMap keysToInfo = new HashMap();
    protected JSONParser parser = new JSONParser();
    protected Map<String, DataPatternTransformer> keyToTransformer = null;
    protected boolean dynamic = false;
    /**
     * Time of the last logged parse failure, or -1 before the first one; extractJsonObject uses it
     * to rate-limit the error log.
     */
    protected long lastErrorTime = -1;
    /**
     * Cached slot list and matching value buffer for stored columns, built lazily by
     * getStoreColumnsIndexes and prepareStoreDataValues and cleared by resetStoreDataValues.
     */
    protected int[] storeColumnIndexes = null;
    protected String[] storeColumnValues = null;

    public JsonDataTransformer() {
    }

    /**
     * The array settings come from the request rather than the configured properties, while
     * removeJsonData keeps its property default. columnIndex is assigned before setKeys because
     * each created column takes columnIndex + i as its slot.
     */
    public JsonDataTransformer(int refIndex, int columnIndex, String[] keys, InitJsonDataTransformerRequest initJsonDataTransformerRequest) {
        this.isFlattenArrays = initJsonDataTransformerRequest.isFlattenArrays();
        this.maxNumOfItemsInArray = initJsonDataTransformerRequest.getMaxNumOfItemsInArray();
        this.refIndex = refIndex;
        this.columnIndex = columnIndex;
        setKeys(keys);
    }

    /**
     * The order matters: the index and array settings must be in place before
     * setColumnsConfiguration, because each column copies removeJsonData, isFlattenArrays and
     * maxNumOfItemsInArray and derives its slot from columnIndex. The three array-related
     * attributes fall back to the current field values, which hold the property defaults.
     */
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setColumnIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, -1));
        setDataRefIndex(XMLUtil.getAttribute(elem, DATA_REF_INDEX_ATT, -1));
        setIgnoreCase(XMLUtil.getAttribute(elem, IGNORE_CASE_ATT, true));
        setDynamic(XMLUtil.getAttribute(elem, DYNAMIC_ATT, false));
        setRemoveJsonData(XMLUtil.getAttribute(elem, REMOVE_JSON_DATA_ATT, removeJsonData));
        setFlattenArrays(XMLUtil.getAttribute(elem, IS_FLATTEN_ARRAYS_ATT, isFlattenArrays));
        setMaxNumOfItemsInArray(XMLUtil.getAttribute(elem, MAX_NUM_OF_ITEMS_IN_ARRAY_ATT, maxNumOfItemsInArray));
        // Null means the attribute is absent. An absent or empty attribute leaves storeData
        // unchanged, while any other value except exactly "true" turns it off.
        storeDataStr = XMLUtil.getAttribute(elem, STORE_DATA_ATT, (String) null);
        if(storeDataStr != null && storeDataStr.length() > 0){
            this.storeData = storeDataStr.equals("true");
        }
        setColumnsConfiguration(elem);
    }

    /**
     * With no JsonColumn children the column array becomes empty, and updateKeysToInfo is not
     * called on that path, so keysToInfo and storeColumnsData keep their previous contents.
     */
    protected void setColumnsConfiguration(Element elem) {
        List list = XMLUtil.getChildsElementsByTagName(elem, JSON_COLUMN_ELE);
        if (list != null) {
            columnsInfo = new JsonColumnInfo[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Element e = (Element) list.get(i);
                columnsInfo[i] = this.createColumnsConfiguration(e);
                columnsInfo[i].refIndex = this.columnIndex + i;
            }
            updateKeysToInfo();
        } else {
            columnsInfo = new JsonColumnInfo[0];
        }
    }

    protected JsonColumnInfo createColumnsConfiguration(Element e){
        // The per-column storeData flag is on only when the attribute is exactly "true"; a missing
        // attribute yields an empty string from DOM getAttribute and so false.
        return createColumnsConfiguration(e.getAttribute(KEY_ATT), "true".equals(e.getAttribute(STORE_DATA_ATT)));
    }

    protected JsonColumnInfo createColumnsConfiguration(String key){
        return createColumnsConfiguration(key, false);
    }

    /**
     * The new column inherits this transformer's current removeJsonData, flattening and
     * array-limit settings at creation time.
     */
    protected JsonColumnInfo createColumnsConfiguration(String key, boolean storeData){
        JsonColumnInfo result = new JsonColumnInfo(removeJsonData, isFlattenArrays, maxNumOfItemsInArray);
        result.initFromKey(key);
        result.setStoreData(storeData);
        return result;
    }

    /**
     * Writes back every attribute that setConfiguration reads, so the element can be read again.
     * Instances never configured from XML still hold the initial empty storeDataStr, which is
     * written as an empty attribute and ignored when read back.
     */
    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColumnIndex()));
        e.setAttribute(REF_INDEX_ATT, String.valueOf(getRefIndex()));
        e.setAttribute(DATA_REF_INDEX_ATT, String.valueOf(getDataRefIndex()));
        e.setAttribute(IGNORE_CASE_ATT, String.valueOf(isIgnoreCase()));
        e.setAttribute(DYNAMIC_ATT, String.valueOf(isDynamic()));
        e.setAttribute(REMOVE_JSON_DATA_ATT, String.valueOf(isRemoveJsonData()));
        e.setAttribute(IS_FLATTEN_ARRAYS_ATT, String.valueOf(isFlattenArrays()));
        e.setAttribute(MAX_NUM_OF_ITEMS_IN_ARRAY_ATT, String.valueOf(getMaxNumOfItemsInArray()));
        if(storeDataStr != null){
            e.setAttribute(STORE_DATA_ATT, storeDataStr);
        }
        updateColumnsConfiguration(doc, e);
        return e;
    }

    /**
     * Keys are written in their normalized form, for example " a -> b " becomes "a->b". storeData
     * is written only when true, matching the "true" check used on reading.
     */
    protected void updateColumnsConfiguration(Document doc, Element e) {
        if (columnsInfo != null) {
            for (int i = 0; i < columnsInfo.length; i++) {
                Element elem = doc.createElement(JSON_COLUMN_ELE);
                elem.setAttribute(KEY_ATT, columnsInfo[i].getFormatKey());
                if (columnsInfo[i].isStoreData()) {
                    elem.setAttribute(STORE_DATA_ATT, String.valueOf(columnsInfo[i].isStoreData()));
                }
                e.appendChild(elem);
            }
        }
    }

    /**
     * Runs without a query, so stored values never replace JSON extraction, and nothing is
     * captured into the store buffers.
     */
    @Override
    public Object[] transformDataPattern(Object[] data) {
        return transformDataPattern(data, null, null);
    }

    /**
     * Overwrites slots of the given array in place and returns that same array. An empty or null
     * source text leaves every slot untouched, including the output columns.
     */
    @Override
    public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
        // Unconfigured transformers pass rows through unchanged.
        if (refIndex == -1 || columnIndex == -1 || columnsInfo == null) {
            return data;
        }
        // The value buffer is shared across rows, so it is blanked first to keep one row's stored
        // values from leaking into the next.
        clearStoreDataValues();
        boolean prepareStoreDataValues = false;
        // The source slot must hold a String or null; any other type makes this cast throw
        // ClassCastException.
        String dataValue = (String) data[dataRefIndex == -1 ? refIndex : dataRefIndex];
        if (dataValue != null && dataValue.length() > 0) {
            JSONObject jsonObj = null;
            boolean objInitalized = false;
            // With no stored data anywhere, the text is parsed up front and every column is read
            // from it.
            if(!storeData && !storeColumnsData){
                jsonObj = extractJsonObject(dataValue);
                objInitalized = true;
            } else {
                // When the client asks only for particular columns, parsing can be skipped
                // entirely if every requested column that falls inside this transformer's range is
                // stored. For example, with columnIndex 5 and a request for slots 5 and 7, both
                // columns 0 and 2 must be flagged storeData.
                ClientDataQueryInfo clientQueryInfo = query == null ? null : query.getClientQueryInfo();
                if(clientQueryInfo != null){
                    int[] columnsDataOnly = clientQueryInfo.getColumnsDataOnly();
                    if(columnsDataOnly != null) {
                        boolean isAllStored = true;
                        for(int i = 0; i < columnsDataOnly.length; i++){
                            // Requested slots outside this transformer's range give an index
                            // outside 0..length-1 and are ignored, so a request with no slots in
                            // range also counts as all stored.
                            int index = columnsDataOnly[i] - columnIndex;
                            if(index >= 0 && index < columnsInfo.length && !columnsInfo[index].isStoreData()) {
                                isAllStored = false;
                                break;
                            }
                        }
                        // Marking the object as initialized with an empty text prevents any parse,
                        // so every column keeps whatever the query supplies, and the ref slot
                        // receives an empty text unless a stored value exists for it.
                        if(isAllStored){
                            objInitalized = true;
                            dataValue = "";
                        }
                    }
                } else if(query != null && query.getDataTransformerValues() == null){
                    // A query that carries no stored values yet means this row must be captured,
                    // so the store buffer is filled after the columns are written.
                    prepareStoreDataValues = true;
                }
            }
            for (int i = 0; i < columnsInfo.length; i++) {
                // A stored value is looked up only when the transformer or this column stores data
                // and a query exists; otherwise the column always comes from the JSON.
                Object result = (!storeData && !columnsInfo[i].isStoreData()) || query == null ? null : query.getDataTransformerValue(columnIndex + i);
                // Parsing happens at most once per row, and only when the first column lacking a
                // stored value is reached.
                if(!objInitalized && result == null){
                    jsonObj = extractJsonObject(dataValue);
                    objInitalized = true;
                }
                // Once the text has been parsed into an object, the JSON value takes precedence
                // over any stored value for this column and all later columns.
                if (jsonObj != null) {
                    result = columnsInfo[i].getDataFromJson(jsonObj);
                }
                // Missing paths, unparsable text and JSON that is not an object all yield an empty
                // string. A flattened array can instead yield a List, which is stored as is.
                if (result == null) {
                    result = "";
                }
                data[columnIndex + i] = result;
            }
            // The ref slot is rewritten unless the output columns start at it, in which case the
            // first column has already overwritten it; with no columns it is always rewritten.
            if (columnIndex != refIndex || (columnIndex == refIndex && columnsInfo.length == 0)) {
                // A stored ref value is used only when the whole transformer is in storeData mode
                // and a query is present.
                Object result = storeData && query != null ? query.getDataTransformerValue(refIndex) : null;
                if (result != null) {
                    data[refIndex] = result;
                } else {
                    // With removeJsonData on, the extracted keys have already been deleted from
                    // jsonObj, so the slot receives only the unextracted remainder, or an empty
                    // string once nothing is left.
                    if (removeJsonData && jsonObj != null) {
                        if(jsonObj.isEmpty()) {
                            dataValue = "";
                        } else {
                            dataValue = jsonObj.toJSONString();
                        }
                    }
                    data[refIndex] = dataValue;
                }
            }
            // Runs after all slots are written, so the captured values are the final ones for this
            // row.
            if(prepareStoreDataValues) {
                prepareStoreDataValues(data, header, query);
            }
        }
        return data;
    }

    protected void clearStoreDataValues(){
        if(storeColumnValues != null){
            for(int i = 0; i < storeColumnValues.length; i++){
                storeColumnValues[i] = null;
            }
        }
    }

    protected void resetStoreDataValues(){
        storeColumnIndexes = null;
        storeDataColumns = null;
        storeColumnValues = null;
    }

    /**
     * Sizes the buffer once from the cached slot list; when no slot is stored, the buffer stays
     * null and nothing is captured. Slots beyond the row length, and null values, are captured as
     * empty strings.
     */
    protected void prepareStoreDataValues(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query){
        if(storeColumnValues == null) {
            int[] indexes = getStoreColumnsIndexes();
            if(indexes != null && indexes.length > 0){
                storeColumnValues = new String[indexes.length];
            }
        }
        if(storeColumnValues != null && storeColumnIndexes != null){
            for(int i = 0; i < storeColumnIndexes.length; i++){
                Object obj = storeColumnIndexes[i] < data.length ? data[storeColumnIndexes[i]] : null;
                storeColumnValues[i] = obj == null ? "" : obj.toString();
            }
        }
    }

    @Override
    public void reset(){
        super.reset();
        resetStoreDataValues();
    }

    @Nullable
    private JSONObject extractJsonObject(String dataValue) {
        JSONObject jsonObj = null;
        try {
            Object obj = parser.parse(dataValue);

            if (obj instanceof JSONObject) {
                jsonObj = (JSONObject) obj;
            }
        } catch (Exception e) {
            if(errorTimeInterval >= 0 && (lastErrorTime == -1 || (System.currentTimeMillis() - lastErrorTime >= errorTimeInterval))) {
                lastErrorTime = System.currentTimeMillis();
                log.error("Failed to parse json " + dataValue, e);
            }
        }
        return jsonObj;
    }

    /**
     * Number of output slots this transformer fills, starting at columnIndex.
     */
    public int getExtraColumns() {
        return columnsInfo.length;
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

    /**
     * Rebuilds the key map immediately, so changing case sensitivity after the columns exist takes
     * effect at once.
     */
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        updateKeysToInfo();
    }

    /**
     * Also recomputes storeColumnsData and then clears the store caches, because the set of
     * flagged columns may have changed. Every path that creates or reflags columns ends here.
     */
    protected void updateKeysToInfo() {
        if (columnsInfo != null && columnsInfo.length > 0) {
            keysToInfo.clear();
            storeColumnsData = false;
            for (int i = 0; i < columnsInfo.length; i++) {
                if (columnsInfo[i].keys != null) {
                    for (int j = 0; j < columnsInfo[i].keys.length; j++) {
                        String key = columnsInfo[i].keys[j];
                        if (ignoreCase) {
                            key = key.toLowerCase();
                        }
                        keysToInfo.put(key, columnsInfo[i]);
                    }
                }
                if(columnsInfo[i].storeData) {
                    storeColumnsData = true;
                }
            }
        }
        resetStoreDataValues();
    }

    /**
     * Returns the normalized "->" joined form of each column's path, in slot order.
     */
    public String[] getKeys() {
        String[] keys = new String[columnsInfo.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = columnsInfo[i].getFormatKey();
        }
        return keys;
    }

    /**
     * A null array yields no columns. Each column's slot is columnIndex + i, so columnIndex must
     * already hold its final value when this is called.
     */
    public void setKeys(String[] keys) {
        int length = keys == null ? 0 : keys.length;
        columnsInfo = new JsonColumnInfo[length];
        for (int i = 0; i < columnsInfo.length; i++) {
            columnsInfo[i] = this.createColumnsConfiguration(keys[i]);
            columnsInfo[i].refIndex = this.columnIndex + i;
        }
        updateKeysToInfo();
    }

    /**
     * Looks up each column by its segments joined with "->", the same form getFormatKey produces.
     * A matching entry sets the column's storeData to true only when its storeData property is the
     * String "true", and sets it to false otherwise. Columns without an entry keep their flag. The
     * final updateKeysToInfo call clears the caches so that the new flags are picked up.
     */
    public void updateFromPropsMap(Map<String, Properties> keyToProps) {
        for (JsonColumnInfo jsonColumnInfo : this.columnsInfo) {
            String key = String.join("->", jsonColumnInfo.keys);
            Properties properties = keyToProps.get(key);
            if (properties != null) {
                Object isStoreData = properties.get("storeData");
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
     * One extracted column: a key path, the absolute row slot it writes to, and the removal and
     * flattening settings copied from the owning transformer when it was created.
     */
    public static class JsonColumnInfo {

        protected String[] keys;
        protected int refIndex = -1;
        protected boolean removeJsonData;
        protected boolean isFlattenArrays = false;
        /**
         * A negative limit means that flattening visits every array element.
         */
        protected int maxNumOfItemsInArray = -1;
        protected boolean storeData = false;
        protected boolean isXplgJsonTransactionArraysId = false;
        protected static AtomicLong atomicLong = new AtomicLong(System.currentTimeMillis());

        public JsonColumnInfo(boolean removeJsonData, boolean isFlattenArrays, int maxNumOfItemsInArray) {
            this.removeJsonData = removeJsonData;
            this.isFlattenArrays = isFlattenArrays;
            this.maxNumOfItemsInArray = maxNumOfItemsInArray;
        }

        /**
         * Splits on "->" and trims each segment, so "data -> result" becomes ["data", "result"]. A
         * null key throws NullPointerException.
         */
        public void initFromKey(String key) {
            keys = key.split("->");
            for (int i = 0; i < keys.length; i++) {
                keys[i] = keys[i].trim();
            }
        }

        public boolean isStoreData() {
            return this.storeData;
        }

        public void setStoreData(boolean storeData) {
            this.storeData = storeData;
        }

        public String getFormatKey() {
            if (keys == null) {
                return "";
            }
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < keys.length; i++) {
                if (i > 0)
                    buffer.append("->");
                buffer.append(keys[i]);
            }
            return buffer.toString();
        }

        /**
         * Returns null for a column with no path segments, so the caller writes an empty string.
         */
        public Object getDataFromJson(JSONObject jsonObj) {
            if (keys != null && keys.length != 0) {
                Object result = getDataFromJson(jsonObj, keys, 0);
                return result;
            }
            return null;
        }

        /**
         * Walks the path one segment per call, with index being the current segment; callers must
         * keep index below keys.length. A key present with a JSON null becomes the string "null"
         * at the last segment, but at an intermediate segment it ends the walk with null. When
         * removeJsonData is on, the matched leaf is removed from its parent object, and parents
         * that become empty are removed too.
         */
        public Object getDataFromJson(JSONObject jsonObj, String[] keys, int index) {
            if (keys == null) {
                return null;
            }
            String key = keys[index];
            Object result = jsonObj.get(key);
            if (result == null && jsonObj.containsKey(key)) {
                result = "null";
            }
            // At an intermediate segment, only objects, and arrays when flattening is on, can be
            // descended; any other value, including an array when flattening is off, gives null.
            if (result != null && index < keys.length - 1) {
                if (result instanceof JSONObject) {
                    JSONObject jsonChildObj = (JSONObject) result;
                    result = getDataFromJson(jsonChildObj, keys, index + 1);
                    // The emptiness check runs after the recursive call, so removals made deeper
                    // in the path can cascade upward one level at a time.
                    if (removeJsonData && jsonChildObj.isEmpty()) {
                        jsonObj.remove(key);
                    }
                    return result;
                } else if (isFlattenArrays && result instanceof JSONArray) {
                    // Example: path a->b with {"a":[{"b":"x"},{"b":" y"},5]} collects ["x","y"],
                    // since the non-object 5 is skipped and values from nested lists are trimmed.
                    // A single match is returned as a plain string, and no matches return null.
                    List<String> resultsForChilds = null;
                    JSONArray jsonChildsArrayObj = (JSONArray) result;
                    Iterator<?> iterator = jsonChildsArrayObj.iterator();
                    // Counts every element it visits, including skipped non-objects, against
                    // maxNumOfItemsInArray, so a limit of 2 stops after the first two elements
                    // whatever their type.
                    for (int processedChilds = 0; iterator.hasNext() &&
                            (maxNumOfItemsInArray < 0 || processedChilds < maxNumOfItemsInArray); processedChilds++) {
                        Object childObj = iterator.next();
                        // Flattening reads objects at this level, so elements that are not
                        // objects, including nulls, are skipped.
                        if (!(childObj instanceof JSONObject)) {
                            continue;
                        }
                        JSONObject jsonChildObj = (JSONObject) childObj;
                        Object resultForChild = getDataFromJson(jsonChildObj, keys, index + 1);
                        if (resultForChild != null) {
                            if (resultsForChilds == null) {
                                resultsForChilds = new ArrayList<>();
                            }
                            if (resultForChild instanceof List) {
                                for(Object o: (List)resultForChild) {
                                    if(o == null) {
                                        continue;
                                    }
                                    resultsForChilds.add(o.toString().trim());
                                }
                            } else {
                                resultsForChilds.add(resultForChild.toString());
                            }
                        }
                    }
                    // This pass scans the whole array, beyond the flattening limit, keeping
                    // non-object elements and objects that still have content. In the example
                    // above, both objects become empty, so "a" is replaced by [5]; if nothing
                    // remains, the key is removed.
                    if(removeJsonData){
                        JSONArray nonEmptyChildsArray = null;
                        for (Object childObj: jsonChildsArrayObj){
                            if (!(childObj instanceof JSONObject) || !((JSONObject) childObj).isEmpty()) {
                                if (nonEmptyChildsArray == null) {
                                    nonEmptyChildsArray = new JSONArray();
                                }
                                nonEmptyChildsArray.add(childObj);
                            }
                        }
                        if (CollectionUtils.isEmpty(nonEmptyChildsArray)) {
                            jsonObj.remove(key);
                        } else {
                            jsonObj.put(key, nonEmptyChildsArray);
                        }
                    }

                    if(resultsForChilds != null && resultsForChilds.size() == 1) {
                        return resultsForChilds.get(0);
                    }
                    return resultsForChilds;
                }
                return null;
            } else {
                if (result != null) {
                    if (removeJsonData) {
                        jsonObj.remove(key);
                    }
                    // Leaf values are converted with toString and trimmed, so numbers and booleans
                    // come back as text and nested objects as JSON text.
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

    public Map<String, DataPatternTransformer> getKeyToTransformer() {
        return keyToTransformer;
    }

    public void setKeyToTransformer(Map<String, DataPatternTransformer> keyToTransformer) {
        this.keyToTransformer = keyToTransformer;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public boolean isAllowDataPatternUpdate() {
        // Dynamic pattern updates need both the global pattern.json.allowDynamic property and this
        // instance's dynamic flag.
        return isAllowDynamic && dynamic;
    }

    /**
     * Carries the flattening settings for the key-array constructor, which uses them in place of
     * the configured property defaults.
     */
    public static class InitJsonDataTransformerRequest{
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
     * Builds a sample event document whose nested file list holds 100 copies of one parsed file
     * entry, each with a different file_path, and prints it; the transformer itself is not used.
     */
    public static void main(String[] args) {
        String prefix = "{\"tenant_id\": 3, \"event\": \"MFT_DAG_task_finish\", \"description\": \"\", \"user_id\": null, \"user_name\": \"system\", " +
                "\"user_type\": \"\", \"user_ip\": \"10.0.0.156\", \"url_host\": \"10.0.0.156\", \"app_host\": \"app.example\", \"user_agent\":" +
                " \"mft_server\", \"successful\": 1, \"client_name\": \"Sample Secure MFT Server\", \"client_id\": \"CLIENT_ID_PLACEHOLDER\", " +
                "\"client_device\": \"None\", \"flag\": 1, \"data\": {\"dag_id\": \"to118_068de65a\", \"task_id\": \"sample_action_1\", \"status\": " +
                "\"success\", \"run_id\": \"scheduled__2022-01-06T00:11:00+00:00\", \"execution_date\": \"20220106T001100\", \"start_date\": \"20220106T131001\", " +
                "\"end_date\": \"\", \"message\": \"success\", \"result\": {\"files\": [";

        String postfix = "], \"root_path\": \"test1-source\", \"source_root\": {\"path\": \"test1-source\", \"id\": \"c8c23d7e-d92e-4871-97a3-85710facbe06\"}, " +
                "\"temp_download_folder\": \"\"}, \"mft_user\": {\"id\": null, \"email\": null, \"username\": \"system\"}, \"created\": 1641474602, " +
                "\"session\": \"SESSION_PLACEHOLDER\", " +
                "\"context\": \"CONTEXT_PLACEHOLDER\"}, \"application\": \"sample_app\"}";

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

        StringBuilder sb = new StringBuilder();
        sb.append(prefix);

        JSONObject parsed = null;
        try {
            parsed = (JSONObject) new JSONParser().parse(jsonStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Elements are appended without separating commas, so the printed text is not valid JSON
        // as written.
        for(int i = 0; i < 100; i++){
            parsed.put("file_path", "b" + i + ".txt");
            sb.append(parsed.toJSONString());
        }
        sb.append(postfix);

        System.out.println(sb);
    }

    /**
     * Keeps storeDataStr in step, so getConfiguration writes the new value back out.
     */
    public void setStoreData(boolean storeData) {
        this.storeData = storeData;
        storeDataStr = String.valueOf(storeData);
    }

    /**
     * Returns the absolute row slots whose values are captured: each flagged column's slot in
     * column order, followed by refIndex when storeData is on.
     */
    @Override
    public int[] getStoreColumnsIndexes() {
        // The indexes are cached after the first call. storeDataColumns is also cached, so columns
        // added or flagged later are not picked up until the store buffers are reset.
        if(storeColumnIndexes != null) {
            return storeColumnIndexes;
        }
        int[] indexes = null;
        if(storeDataColumns == null) {
            storeDataColumns = new ArrayList<>();
            for(JsonColumnInfo jsonColumnInfo: columnsInfo) {
                if(jsonColumnInfo.storeData){
                    storeDataColumns.add(jsonColumnInfo);
                }
            }
        }
        // For example, with columns at slots 5, 6 and 7, slots 5 and 7 flagged, storeData on and
        // refIndex 2, the result is [5, 7, 2]. When no column is flagged the result is empty even
        // with storeData on, because the ref slot is appended only alongside flagged columns.
        if(!storeDataColumns.isEmpty()) {
            indexes = new int[storeDataColumns.size() + (storeData ? 1 : 0)];
            for (int i = 0; i < storeDataColumns.size(); i++) {
                indexes[i] = storeDataColumns.get(i).refIndex;
            }
            if(storeData) {
                indexes[storeDataColumns.size()] = refIndex;
            }
            storeColumnIndexes = indexes;
        } else {
            storeColumnIndexes = new int[0];
        }
        return storeColumnIndexes;
    }

    @Override
    public String[] getStoreColumnValues() {
        return storeColumnValues;
    }
}
