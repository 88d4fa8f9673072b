/*
 * Base of a JSON-configured tree of column extractions that turns a record into a string value.
 * init(request) resolves each node's column index from type or name maps and recurses into child
 * extractions. extractColumnData reads the node's input from shared data or the record, then runs
 * the children either chained or joined. It then applies the extractCurrentData hook that
 * subclasses override and publishes the result under sharedKey, where later nodes can read it
 * through inputSharedKey.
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
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom.GeneralListenerRecordHandlerExtractionCustom;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom.GeneralListenerRecordHandlerExtractionCustomFunction;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.script.GeneralListenerRecordHandlerExtractionScript;
import zalmerio.eye.util.StringUtil;

/**
 * The type property selects the subclass by the names listed below and, being visible, is also
 * passed to setType; a missing type deserializes as this base class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true, defaultImpl = GeneralListenerRecordHandlerExtractionInfo.class)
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
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionCustom.class, name = "custom"),
    @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionCustomFunction.class, name = "customFunction")
})
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class GeneralListenerRecordHandlerExtractionInfo implements Cloneable {
	public static Logger log = Logger.getLogger(GeneralListenerRecordHandlerExtractionInfo.class);
	public static final String LISTENERS_PREFIX_PATH = "conf/listeners/handlers/";
	protected String type;
	protected GeneralListenerRecordHandlerExtractionInfo[] extractions;
	protected String groupSep;
	protected String extractionsSep;
	protected String ftypeColumn;
	// -1 means no column is resolved; init(request) only looks one up while it is still -1, so an
	// explicitly configured index is kept.
	protected int colIndex = -1;
	protected String columnName;
	protected String sharedKey;
	protected String inputSharedKey;
	protected boolean mandatory = false;
	protected boolean updateIfEmpty = false;
	protected String errorLogLevel = null;
	
	// Set by init(); subclasses check it to load their settings lazily, and it is kept out of
	// JSON.
	@JsonIgnore
	protected boolean initialiazed;
	
	public GeneralListenerRecordHandlerExtractionInfo() {
		initialiazed = false;
	}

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

	public void setExtractions(
			GeneralListenerRecordHandlerExtractionInfo[] extractions) {
		this.extractions = extractions;
	}

	/**
	 * can be used by init
	 * @return
	 */
	public String getFtypeColumn() {
		return ftypeColumn;
	}

	/**
	 * can be used by init
	 * @param ftypeColumn
	 */
	public void setFtypeColumn(String ftypeColumn) {
		this.ftypeColumn = ftypeColumn;
	}

	/**
	 * can be used by init
	 * @return
	 */
	public int getColIndex() {
		return colIndex;
	}

	/**
	 * can be used by init
	 * @param colIndex
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	/**
	 * can be used by init
	 * @return
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * can be used by init
	 * @param columnName
	 */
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

	public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
		// The type-column map is tried first and the name map only if that found nothing; e.g.
		// ftypeColumn T missing from the type map but columnName C mapped to 4 gives colIndex 4.
		if (getColIndex() == -1) {
			String ftype = getFtypeColumn();
			if (StringUtil.isNotEmpty(ftype)) {
				Map<String, Integer> map = null;
				if (map == null) {
					map = request.getFtypesMap();
				}
				if (map != null && map.containsKey(ftype)) {
					setColIndex(map.get(ftype));
				}
			}
		}
		if (getColIndex() == -1) {
			String name = getColumnName();
			if (StringUtil.isNotEmpty(name)) {
				Map<String, Integer> nameMap = null;
				if (nameMap == null) {
					nameMap = request.getNameMap();
				}
				if (nameMap != null && nameMap.containsKey(name)) {
					setColIndex(nameMap.get(name));
				}
			}
		}
		// Children are resolved against the same request, so the whole tree uses one set of column
		// maps.
		if (getExtractions() != null) {
			for (GeneralListenerRecordHandlerExtractionInfo extraction : getExtractions()) {
				extraction.init(request);
			}
		}
	}

	protected String getColumnData(GeneralListenerHandlerData data) {
		// Shared data takes priority over the record: inputSharedKey if set, else sharedKey, so a
		// value already published under this node's own key is reused instead of re-read.
		String result = data.getSharedData((getInputSharedKey() != null)? getInputSharedKey(): getSharedKey());
		if (result != null)
			return result;
		// Try to get from record
		zalmerio.eye.data.Record record = data.getRecord();
		int colIndex = getColIndex();
		// An index past the end of the record, or a null field, yields null rather than an error.
		if (colIndex != -1 && colIndex < record.getSize()) {
			Object obj = record.getFieldAt(colIndex);
			if (obj != null) {
				return obj.toString();
			}
		}
		return null;
	}

	public String extractColumnData(GeneralListenerHandlerData data) {
		return extractColumnData(data, null);
	}
	
	protected void updateSharedData(GeneralListenerHandlerData data, String value) {
		if (getSharedKey() != null && value != null) {
			data.addSharedData(getSharedKey(), value);
		}
	}

	public String extractColumnData(GeneralListenerHandlerData data,
			String extractedData) {
		// Check if should extract already
		if (isUpdateIfEmpty() && extractedData != null && extractedData.length() > 0) {
			return extractedData;
		}
		String colData = getColumnData(data);
		// A non-null column value replaces the incoming value; a null one leaves it as passed in.
		if (colData != null) {
			extractedData = colData;
		}
		if (getExtractions() != null) {
			StringBuilder builder = new StringBuilder();
			// Without a separator each child receives the previous child's output, forming a
			// chain; with one, every child receives the same input and non-empty outputs are
			// joined, e.g. separator | and outputs a, empty, b give a|b.
			boolean useSep = getExtractionsSep() != null && getExtractionsSep().length() > 0;
			for (GeneralListenerRecordHandlerExtractionInfo extraction : getExtractions()) {
				if (!useSep) {
					extractedData = extraction.extractColumnData(data,
							extractedData);
				} else {
					String str = extraction.extractColumnData(data, extractedData);
					if (str != null && str.length() > 0) {
						if (builder.length() > 0) {
							builder.append(getExtractionsSep());
						}
						builder.append(str);
					}
				}
			}
			if (useSep) {
				extractedData = builder.toString();
			}
		}
		// Hook for subclasses, applied after the children; the base version returns the value
		// unchanged.
		extractedData = extractCurrentData(data, extractedData);
		// Publishing comes after the hook so shared data holds the final value; null results are
		// not published.
		updateSharedData(data, extractedData);
		return extractedData;
	}

	public String extractCurrentData(GeneralListenerHandlerData data,
			String extractedData) {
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
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		GeneralListenerRecordHandlerExtractionInfo result = (GeneralListenerRecordHandlerExtractionInfo)super.clone();
		if (result != null) {
			if (result.extractions != null) {
				result.extractions = new GeneralListenerRecordHandlerExtractionInfo[extractions.length];
				for (int i = 0; i < extractions.length; i++) {
					result.extractions[i] = (GeneralListenerRecordHandlerExtractionInfo) extractions[i].clone();
				}
			}
		}
		return result;
	}
	
	public boolean isUpdateIfEmpty() {
		return updateIfEmpty;
	}
	
	// Sets the same updateIfEmpty flag as setUpdateIfEmpty, so either property name works in
	// configuration.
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

	// The message is always written at error level; errorLogLevel info or debug only gates it on
	// that level being enabled, and any other value writes it unconditionally.
	protected void writeErrorByLogLevel(String message, Throwable e) {
		boolean writeError = true;
		if (StringUtil.isNotEmpty(getErrorLogLevel())) {
			String errorLevel = getErrorLogLevel();
			if (errorLevel.equalsIgnoreCase("info")) {
				writeError = log.isInfoEnabled();
			} else if (errorLevel.equalsIgnoreCase("debug")) {
				writeError = log.isDebugEnabled();
			}
		}
		if (writeError) {
			if (e != null) 
				log.error(message, e);
			else 
				log.error(message);
		}
	}
}
