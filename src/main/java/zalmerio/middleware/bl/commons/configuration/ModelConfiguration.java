/*
 * Holds the JSON-bound configuration of one model view: its module, column headers, the action
 * lists for items, the table and double-clicks, and the name of the id field. It also holds two
 * string maps, fields and values, that translate logical keys into the configuration's actual
 * field names. Jackson chooses TreeModelConfiguration or MultiTableModelConfiguration from the
 * "type" property for those variants, and this class otherwise. Lookups through getFieldName and
 * getValueFieldName return null instead of failing when the corresponding map was never set.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * "tree" and "tableTree" map to TreeModelConfiguration and "multitable" to
 * MultiTableModelConfiguration. A missing or unknown type falls back to this class because of
 * defaultImpl.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type", defaultImpl=ModelConfiguration.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "table"),
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "list"),
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "none"),
	@JsonSubTypes.Type(value = TreeModelConfiguration.class, name = "tree"),
	@JsonSubTypes.Type(value = TreeModelConfiguration.class, name = "tableTree"),
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "list"), 
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "form"),
	@JsonSubTypes.Type(value = MultiTableModelConfiguration.class, name = "multitable")}) 
public class ModelConfiguration {
	private String moduleName;
	private Header[] headers;
	private Action[] itemactions;
	private Action[] tableactions;
	private Action[] doubleClickActions;
	private String idFieldName;
	// Maps a logical key, for example a ConfigFieldKey name such as "id", to the actual field name
	// used by this model.
	protected Map<String,String> fields; 
	protected Map<String,String> values;
	protected String subType;
	
	public Action[] getItemactions() {
		return itemactions;
	}
	public void setItemactions(Action[] itemactions) {
		this.itemactions = itemactions;
	}
	public Action[] getTableactions() {
		return tableactions;
	}
	public void setTableactions(Action[] tableactions) {
		this.tableactions = tableactions;
	}
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public Header[] getHeaders() {
		return headers;
	}
	public void setHeaders(Header[] headers) {
		this.headers = headers;
	} 
    public String getIdFieldName() {
        return idFieldName;
    }
    public void setIdFieldName(String idFieldName) {
        this.idFieldName = idFieldName;
    }
    public Map<String, String> getFields() {
        return fields;
    }
    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }
    // Returns null both when no fields map is set and when the key is absent.
    public String getFieldName(String fieldKey){
    	return fields != null ? fields.get(fieldKey) : null;
    }
    // Delegates by enum name, so ConfigFieldKey.id looks up the key "id" in fields; a null key
    // returns null instead of throwing.
    public String getFieldName(ConfigFieldKey key){
    	return key == null ? null : getFieldName(key.toString());
    }
	public Action[] getDoubleClickActions() {
		return doubleClickActions;
	}
	public void setDoubleClickActions(Action[] doubleClickActions) {
		this.doubleClickActions = doubleClickActions;
	}
	
    public Map<String, String> getValues() {
        return values;
    }
    public void setValues(Map<String, String> values) {
        this.values = values;
    }
    // Same null-tolerant lookup as getFieldName, but against the values map.
    public String getValueFieldName(String fieldKey){
    	return values != null ? values.get(fieldKey) : null;
    }
	public String getSubType() {
		return subType;
	}
	public void setSubType(String subType) {
		this.subType = subType;
	}
	
}
