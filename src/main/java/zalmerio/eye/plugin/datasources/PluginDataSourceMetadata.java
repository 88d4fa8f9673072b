/*
 * Adds two data-source entries, read from the plugin JSON, to the common subpart metadata. The
 * first is the data model version, which PluginDataSourceConverterFactory uses to pick a message
 * converter. The second is an optional map of default values. loadMetadataFromJson must run before
 * the getters; until then the version is -1 and defaults is null.
 */
package zalmerio.eye.plugin.datasources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;

public class PluginDataSourceMetadata extends PluginSubpartMetadata {
	
	public static final Logger log = Logger.getLogger(PluginDataSourceMetadata.class);

	private static final String ATT_DATA_MODEL_VERSION  = "data-model-version";
	private static final String ATT_DEFAULTS = "defaults";
	public static final String KEY_PATTERN = "pattern";
	

	/**
	 * -1 stands for a missing data-model-version attribute; the factory accepts only 1, so such a
	 * plugin gets NotSupportedDataModelVersionException.
	 */
	private long dataModelVersion = -1;
	private Map<String, Object> defaults;

	@Override
	public void loadMetadataFromJson(JSONObject json, PluginSubtypes type, String pluginId) {
		super.loadMetadataFromJson(json, type, pluginId);
		if (json.get(ATT_DATA_MODEL_VERSION) != null) {
			// json-simple parses whole numbers as Long, so this cast holds for them; a decimal or
			// string value throws ClassCastException.
			dataModelVersion = (Long)json.get(ATT_DATA_MODEL_VERSION);
		}
		// Reassigned on every load, so JSON without a defaults entry resets the map to null.
		defaults = loadDefaultsParam(json);
	}

	private static Map<String, Object> loadDefaultsParam(JSONObject json){

		try {
			TypeReference<Map<String, Object>> mapRef
			= new TypeReference<Map<String, Object>>(){};

			// A defaults value that is not a JSON object fails this cast with ClassCastException,
			// which the handlers below do not catch.
			JSONObject formsMapJson = (JSONObject)json.get(ATT_DEFAULTS);

			if (formsMapJson == null) {
				return null;
			}

			final ObjectMapper mapper = new ObjectMapper(); // jackson's objectmapper
			// Goes through the JSON text so that Jackson builds plain Java values: nested objects
			// become Maps and arrays become Lists.
			return mapper.readValue(formsMapJson.toJSONString(), mapRef);

		} catch (JsonParseException e) {
			// Parse errors are logged without the exception and return null, the same result as a
			// missing defaults entry.
			PluginDataSourceMetadata.log.error("Error parse plugin metadata file");
			return null;
		} catch (JsonMappingException e) {
			PluginDataSourceMetadata.log.error("Error parse plugin metadata file");
			return null;
		} catch (IOException e) {
			PluginDataSourceMetadata.log.error("Error parse plugin metadata file");
			return null;
		}
	}


	public long getDataModelVersion() {
		return dataModelVersion;
	}

	public Map<String, Object> getDefaults() {
		return defaults;
	}
}
