/*
 * Reads a plugin subpart's descriptor from a json-simple JSONObject into typed fields and keeps
 * the whole object as well. loadMetadataFromJson fills the fields in one pass: plain strings are
 * copied as they come, optional flags are set only when present, the summary-field array becomes a
 * key-to-display-name map, and the forms map is converted by Jackson. It finishes by deriving a
 * PluginKey from the given plugin id and the descriptor's own id, which getImageFullPath then uses
 * to build image paths.
 */
package zalmerio.eye.plugin;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PluginSubpartMetadata {
	
	private static final Logger log = Logger.getLogger(PluginSubpartMetadata.class);
	/**
	 * Placed between the key's JSON string and the image id by getImageFullPath.
	 */
	private static final String IMAGES_DIR = "/images/";
	
	/**
	 * Stored as the version when the descriptor has no version attribute.
	 */
	public static final int NOT_DECLARED_VERSION = -1;
	
	public static final String ATT_VERSION = "version";
	public static final String ATT_ID = "id";
	public static final String ATT_DISPLAY_NAME = "display-name";
	public static final String ATT_SHORT_DISPLAY_NAME = "short-display-name";
	public static final String ATT_CHARSET = "charset";
	public static final String ATT_TIMEZONE_ID = "timezone-id";
	public static final String ATT_PARENT_MODULE_NAME = "parent-module-name";
	public static final String ATT_PARENT_MODULE_ID = "parent-module-id";
	/**
	 * The value under this key is stored as is in the notVerifiable flag, so true sets
	 * notVerifiable.
	 */
	public static final String ATT_VERIFIABLE = "notVerifiable";
	public static final String ATT_SYS_ALERT_IMAGE_ID = "sys-alert-image-id";
	public static final String ATT_SYS_ALERT_DESC = "sys-alert-desc";
	
	public static final String ATT_SUMMERY_FIELDS = "summary-fields";
	public static final String ATT_FIELD_DISPLAY_NAME = "fieldDisplayName";
	public static final String ATT_FIELD_KEY = "fieldKey";
	
	/**
	 * Read only by loadPluginFormsMap, whose value must be a JSON object keyed by
	 * ZalmeRioModuleType constant names.
	 */
	private static final String ATT_FORMS_MAP = "formsMap";
	
	private static final String ATT_SEARCH_SHAREABLE = "search-shareable";
	private static final String ATT_IMAGE_KEY = "imageKey";
	private static final String ATT_SYSTEM_NOTIFICATION_CONFIGURABLE = "system-notification-configurable";
	
	private static final String ATT_RELATED_ID = "related-id";
	
	private long version;
	/**
	 * Taken from the caller of loadMetadataFromJson, not from the descriptor.
	 */
	private PluginSubtypes type;
	private String id;
	private String displayName;
	private String shortDisplayName;
	private String charset;
	private String timezoneId;
	private String parentModuleId;
	private String parentModuleName;
	private boolean searchShareable;

	private String sysAlertImgId;
	private String sysAlertDesc;
	private boolean notVerifiable;
	private String imageKey;
	//map: key = {@link PluginSubpartMetadata#ATT_FIELD_KEY} , value = {@link PluginSubpartMetadata#ATT_FIELD_DISPLAY_NAME}
	private Map<String, String> summeryFields;
	private Map<ZalmeRioModuleType, String> formsMap;
	private String relatedId;
	private boolean systemNotificationConfigurable;
	
	/**
	 * Derived at the end of loading; null before then.
	 */
	private PluginKey pluginKey;
	
	/**
	 * The descriptor object as passed to loadMetadataFromJson, returned by getAllMetadata.
	 */
	private JSONObject allData;
	
	/**
	 * Protected, so instances come from this package or subclasses and are filled by
	 * loadMetadataFromJson.
	 */
	protected PluginSubpartMetadata(){
		
	}
	
	/**
	 * When their keys are missing, the string attributes read unconditionally are reset to null.
	 * notVerifiable, searchShareable, imageKey, relatedId and summeryFields instead keep their
	 * previous values, which on a new instance means false or null.
	 */
	public void loadMetadataFromJson(JSONObject json, PluginSubtypes type,
										String pluginId) {
		// json-simple parses integral numbers as Long, so a declared version such as 3 is cast
		// directly; without the attribute the version is -1.
		setVersion(json.get(ATT_VERSION)!=null ? (Long)json.get(ATT_VERSION) : NOT_DECLARED_VERSION);
		setAllData(json);
		this.type = type;
		setId((String)json.get(ATT_ID));
		setDisplayName((String)json.get(ATT_DISPLAY_NAME));
		setShortDisplayName((String)json.get(ATT_SHORT_DISPLAY_NAME));
		setCharset((String)json.get(ATT_CHARSET));
		setTimezoneId((String)json.get(ATT_TIMEZONE_ID));
		setParentModuleId((String)json.get(ATT_PARENT_MODULE_ID));
		setParentModuleName((String)json.get(ATT_PARENT_MODULE_NAME));
		setSysAlertDesc((String)json.get(ATT_SYS_ALERT_DESC));
		setSysAlertImgId((String)json.get(ATT_SYS_ALERT_IMAGE_ID));

		// Null when the formsMap attribute is missing or cannot be converted.
		setFormsMap(loadPluginFormsMap(json));
		if(json.get(ATT_VERIFIABLE) != null)
			setNotVerifiable((Boolean)json.get(ATT_VERIFIABLE));

		if(json.get(ATT_SEARCH_SHAREABLE) != null)
			setSearchShareable((Boolean)json.get(ATT_SEARCH_SHAREABLE));

		if(json.get(ATT_IMAGE_KEY) != null)
			setImageKey((String)json.get(ATT_IMAGE_KEY));

		// Entries that are not objects are skipped, and a repeated fieldKey keeps its last display
		// name. For example, [{fieldKey:a, fieldDisplayName:A}, "x", {fieldKey:a,
		// fieldDisplayName:B}] gives {a=B}.
		JSONArray jsonArray = (JSONArray) json.get(ATT_SUMMERY_FIELDS);
		if(jsonArray != null){
			Map<String, String> fieldsMap = new HashMap<String, String>();
			for (Object object : jsonArray)
				if(object instanceof JSONObject){
					JSONObject fieldJson = (JSONObject) object;
					fieldsMap.put((String) fieldJson.get(ATT_FIELD_KEY),
								  (String) fieldJson.get(ATT_FIELD_DISPLAY_NAME));
				}
			setSummeryFields(fieldsMap);
		}

		if(json.get(ATT_RELATED_ID) != null)
			setRelatedId((String)json.get(ATT_RELATED_ID));

		// Unlike the other flags, this one defaults to true when absent.
		if(json.get(ATT_SYSTEM_NOTIFICATION_CONFIGURABLE) != null)
			setSystemNotificationConfigurable((Boolean)json.get(ATT_SYSTEM_NOTIFICATION_CONFIGURABLE));
		else
			setSystemNotificationConfigurable(true);
		
		// Must follow setId, since the key is built from the id read above.
		setPluginKey(new PluginKey(pluginId, getId()));
	}

	/**
	 * Round-trips the nested object through its JSON text so Jackson can map its keys to
	 * ZalmeRioModuleType constants by name. A missing attribute, or a parse, mapping or I/O
	 * failure, yields null; failures are only logged.
	 */
	private static Map<ZalmeRioModuleType, String> loadPluginFormsMap(JSONObject json){
		try {
			TypeReference<Map<ZalmeRioModuleType, String>> mapRef = new TypeReference<Map<ZalmeRioModuleType, String>>() {};
			JSONObject formsMapJson = (JSONObject) json.get(ATT_FORMS_MAP);
			if(formsMapJson == null)
				return null;
			ObjectMapper mapper = new ObjectMapper();
			return (Map<ZalmeRioModuleType, String>)mapper.readValue(formsMapJson.toJSONString(), mapRef);
		} catch (JsonParseException e) {
			log.error("Error parse plugin metadata file");
		} catch (JsonMappingException e) {
			log.error("Error parse plugin metadata file");
		} catch (IOException e) {
			log.error("Error parse plugin metadata file");
		}
		return null;
	}
	
	/**
	 * For a key whose JSON string is K and image id logo.png, the result is K/images/logo.png. The
	 * plugin key must already be set, which loadMetadataFromJson does.
	 */
	public String getImageFullPath(String imageId){
		String confPath = getPluginKey().toJsonString() + IMAGES_DIR;
		return confPath + imageId;
	}
	
	public JSONObject getAllMetadata() {
		return allData;
	}

	public void setAllData(JSONObject obj) {
		this.allData = obj;
	}
	
	public PluginSubtypes getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	private void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	private void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getShortDisplayName() {
		return shortDisplayName;
	}

	private void setShortDisplayName(String shortDisplayName) {
		this.shortDisplayName = shortDisplayName;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}

	public String getParentModuleId() {
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}

	public String getParentModuleName() {
		return parentModuleName;
	}

	public void setParentModuleName(String parentModuleName) {
		this.parentModuleName = parentModuleName;
	}

	public Map<String, String> getSummeryFields() {
		return summeryFields;
	}

	public void setSummeryFields(Map<String, String> summeryFields) {
		this.summeryFields = summeryFields;
	}

	public Map<ZalmeRioModuleType, String> getFormsMap() {
		return formsMap;
	}

	public void setFormsMap(Map<ZalmeRioModuleType, String> formsMap) {
		this.formsMap = formsMap;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public String getSysAlertImgId() {
		return sysAlertImgId;
	}

	public void setSysAlertImgId(String sysAlertImgId) {
		this.sysAlertImgId = sysAlertImgId;
	}

	public String getSysAlertDesc() {
		return sysAlertDesc;
	}

	public void setSysAlertDesc(String sysAlertDesc) {
		this.sysAlertDesc = sysAlertDesc;
	}

	public boolean isSearchShareable() {
		return searchShareable;
	}

	public void setSearchShareable(boolean searchShareable) {
		this.searchShareable = searchShareable;
	}

	public boolean isNotVerifiable() {
		return notVerifiable;
	}

	public void setNotVerifiable(boolean notVerifiable) {
		this.notVerifiable = notVerifiable;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}

	public long getVersion() {
		return version;
	}

	private void setVersion(long version) {
		this.version = version;
	}

	public String getRelatedId() {
		return relatedId;
	}

	public void setRelatedId(String relatedId) {
		this.relatedId = relatedId;
	}

	public boolean isSystemNotificationConfigurable() {
		return systemNotificationConfigurable;
	}

	public void setSystemNotificationConfigurable(
			boolean systemNotificationConfigurable) {
		this.systemNotificationConfigurable = systemNotificationConfigurable;
	}
}
