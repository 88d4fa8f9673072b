/*
 * Base of a chain of configurable string extraction steps that turn one field of a record into a
 * value. Jackson picks the subclass from the "type" property, uses this class when the type is
 * missing, and omits empty properties when writing. Setup calls init(request) to resolve the
 * column index and recurses into nested extractions. At run time extractColumnData reads shared
 * data or the record field, feeds it through the nested steps, applies the extractCurrentData hook
 * and publishes the result under sharedKey. Steps pass values to each other through the shared
 * data in GeneralListenerHandlerData.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.script.GeneralListenerRecordHandlerExtractionScript;
import zalmerio.eye.util.StringUtil;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME, 
        property = "type",
        visible = true,
        defaultImpl = GeneralListenerRecordHandlerExtractionInfo.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionInfo.class, name = "simple"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionRegExp.class, name = "regex"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionMapping.class, name = "map"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionPredefined.class, name = "predefined"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionFixed.class, name = "fixed"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionEmpty.class, name = "empty"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionCondition.class, name = "condition"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionScript.class, name = "script"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionJson.class, name = "json"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionReplace.class, name = "replace"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionTemplates.class, name = "templates"),
})
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class GeneralListenerRecordHandlerExtractionInfo implements Cloneable {
    
    public static Logger log = Logger.getLogger(GeneralListenerRecordHandlerExtractionInfo.class);
    protected String type;
    protected GeneralListenerRecordHandlerExtractionInfo[] extractions;
    protected String groupSep;
    protected String extractionsSep;
    protected String ftypeColumn;
    // -1 means no column is resolved, so getColumnData reads nothing from the record.
    protected int colIndex = -1;
    protected String columnName;
    protected String sharedKey;
    protected String inputSharedKey;
    protected boolean mandatory = false;
    // When true, a non-empty incoming value is returned as is and this step does no work.
    // setUpdateIfNotEmpty sets this same field.
    protected boolean updateIfEmpty = false;
    // "info" or "debug" limit writeErrorByLogLevel to when that level is enabled; any other value
    // or none always logs.
    protected String errorLogLevel = null;
    
    @JsonIgnore
    protected boolean initialiazed = false;
    
    public void init() {
        initialiazed = true;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public GeneralListenerRecordHandlerExtractionInfo[] getExtractions() {
        return extractions;
    }

    public void setExtractions(GeneralListenerRecordHandlerExtractionInfo[] extractions) {
        this.extractions = extractions;
    }
    
    public String getFtypeColumn() {
        return ftypeColumn;
    }

    public void setFtypeColumn(String ftypeColumn) {
        this.ftypeColumn = ftypeColumn;
    }

    public int getColIndex() {
        return colIndex;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getGroupSep() {
        return groupSep;
    }

    public void setGroupSep(String groupSep) {
        this.groupSep = groupSep;
    }
    
    // Runs only while colIndex is -1, so an index given in the configuration is kept. ftypeColumn
    // is tried before columnName: with ftypeColumn "ts" and ftypes map {"ts":3}, colIndex becomes
    // 3, and if "ts" is absent the name map is tried. This does not call init(), so the lazy
    // init() of subclasses still runs on first use.
    public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
        if (getColIndex()==-1) {
            String ftype = getFtypeColumn();
            if (StringUtil.isNotEmpty(ftype)) {
                Map<String, Integer> map = null;                
                if (map==null) {
                    map = request.getFtypesMap();
                }
                if (map!=null && map.containsKey(ftype)) {
                    setColIndex(map.get(ftype));
                }
            }
        }
        if (getColIndex()==-1) {
            String name = getColumnName();
            if (StringUtil.isNotEmpty(name)) {
                Map<String, Integer> nameMap = null;
                if (nameMap==null) {
                    nameMap = request.getNameMap();
                }
                if (nameMap!=null && nameMap.containsKey(name)) {
                    setColIndex(nameMap.get(name));
                }
            }
        }
        
        if (getExtractions()!=null) {
            for(GeneralListenerRecordHandlerExtractionInfo extraction: getExtractions()) {
                extraction.init(request);
            }
        }
    }
    
    protected String getColumnData(GeneralListenerHandlerData data) {
        // Shared data under inputSharedKey, or under sharedKey when there is no input key, takes
        // priority over the record field. A step with a sharedKey therefore reads back a value
        // already stored under that key.
        String result = data.getSharedData(getInputSharedKey()!=null ? getInputSharedKey() : getSharedKey());
        if (result!=null) {
            return result;
        }
        zalmerio.eye.data.Record record = data.getRecord();
        int colIndex = getColIndex();
        // An unresolved or out-of-range index yields null rather than an exception.
        if (colIndex!=-1 && colIndex<record.getSize()) {
            Object obj = record.getFieldAt(colIndex);
            if (obj!=null) {
                String str = obj.toString();
                return str;
            }
        }
        return null;
    }
    
    public String extractColumnData(GeneralListenerHandlerData data) {
        return extractColumnData(data, null);
    }
    
    protected void updateSharedData(GeneralListenerHandlerData  data, String value) {
        if (getSharedKey()!=null && value!=null) {
            data.addSharedData(getSharedKey(), value);
        }
    }
    
    public String extractColumnData(GeneralListenerHandlerData data, String extractedData) {
        if (isUpdateIfEmpty() && extractedData!=null && extractedData.length()>0) {
            return extractedData;
        }
        String colData = getColumnData(data);
        // A column value replaces the passed-in value, but a null column leaves the passed-in
        // value in place, so a step with no column just transforms its input.
        if (colData!=null) {
            extractedData = colData;
        }
        if (getExtractions()!=null) {
            StringBuilder builder = new StringBuilder();
            // Without a separator, nested steps run in sequence, each getting the previous output.
            // With one, every nested step gets the same input and the non-empty results are
            // joined. Example: with sep ",", outputs "a", null and "b" give "a,b", and all-empty
            // outputs give "" rather than null.
            boolean useSep = getExtractionsSep()!=null && getExtractionsSep().length()>0;
            for(GeneralListenerRecordHandlerExtractionInfo extraction: getExtractions()) {
                if (useSep) {
                    String str = extraction.extractColumnData(data, extractedData);
                    if (str!=null && str.length()>0) {
                        if (builder.length()>0) {
                            builder.append(getExtractionsSep());
                        }
                        builder.append(str);
                    }
                    
                }
                else {
                    extractedData = extraction.extractColumnData(data, extractedData);
                }
            }
            if (useSep) {
                extractedData =  builder.toString();
            }
        }
        // The subclass hook sees the combined result of the nested steps, and only a non-null
        // result is stored as shared data.
        extractedData = extractCurrentData(data, extractedData);
        updateSharedData(data, extractedData);
        return extractedData;    
    }
    
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        return extractedData;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public String getInputSharedKey() {
        return inputSharedKey;
    }

    public void setInputSharedKey(String inputSharedKey) {
        this.inputSharedKey = inputSharedKey;
    }

    public String getExtractionsSep() {
        return extractionsSep;
    }

    public void setExtractionsSep(String extractionsSep) {
        this.extractionsSep = extractionsSep;
    }
 
    
    // Object.clone copies fields shallowly. Only the nested extractions array is rebuilt, with
    // each element cloned recursively, so maps and other references in subclasses stay shared
    // between copies.
    public Object clone() throws CloneNotSupportedException
    {
        
        GeneralListenerRecordHandlerExtractionInfo result = (GeneralListenerRecordHandlerExtractionInfo)super.clone();
        if (result!=null && result.extractions!=null) {
            result.extractions = new GeneralListenerRecordHandlerExtractionInfo[extractions.length];
            for(int i=0; i<extractions.length; i++) {
                result.extractions[i] = (GeneralListenerRecordHandlerExtractionInfo)extractions[i].clone();
            }
        }
        return result;
    }

    
    public boolean isUpdateIfEmpty() {
        return updateIfEmpty;
    }

    public void setUpdateIfNotEmpty(boolean updateIfNotEmpty) {
        this.updateIfEmpty = updateIfNotEmpty;
    }

    public void setUpdateIfEmpty(boolean updateIfEmpty) {
        this.updateIfEmpty = updateIfEmpty;
    }
    
    public String getErrorLogLevel() {
        return errorLogLevel;
    }

    public void setErrorLogLevel(String errorLogLevel) {
        this.errorLogLevel = errorLogLevel;
    }
    
    // Example: with errorLogLevel "debug" and the logger at INFO, nothing is written. When a
    // message is written it always goes out at error level.
    protected void writeErrorByLogLevel(String message, Throwable e) {
        boolean writeError = true;
        if (StringUtil.isNotEmpty(getErrorLogLevel())) {
            String errorLevel = getErrorLogLevel();
            if (errorLevel.equalsIgnoreCase("info")) {
                writeError = log.isInfoEnabled();
            }
            else if (errorLevel.equalsIgnoreCase("debug")) {
                writeError = log.isDebugEnabled();
            }
        }
        if (writeError) {
            if (e!=null) {
                log.error(message,  e);
            }
            else {
                log.error(message);
            }
        }
        
    }
}
