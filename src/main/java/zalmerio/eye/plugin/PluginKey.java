/*
 * Identifies a plugin and one of its subparts by two string ids, with value-based equality so keys
 * can be used in hash maps. It converts to and from JSON through Jackson, building a new
 * ObjectMapper for each conversion. Parse failures give false or null instead of an exception, and
 * write failures give an empty string.
 */
package zalmerio.eye.plugin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * PluginKey a key object identifying a plugin and one of its subparts
 */
public class PluginKey {
	
	private static final Logger log = Logger.getLogger(PluginKey.class);

	@JsonIgnore
	private static final String PLUGIN_ID_HEADER = "Plugin ID ";
	
	@JsonIgnore
	private static final String SUBPART_ID_HEADER = "Subpart ID ";
	
	/**
	 * Both ids take part in equals and hashCode, and either may be null.
	 */
	private String pluginId;
	private String subpartId;
	
	/**
	 * This constructor is needed for serialization and for reflection classes
	 */
	public PluginKey(){
		
	}
	
	public PluginKey(String pluginId, String subpartId) {
		this.pluginId = pluginId;
		this.subpartId = subpartId;
	}
	
	/**
	 * Creates a key with an empty subpart id
	 */
	public PluginKey(String pluginId) {
		this.pluginId = pluginId;
		this.subpartId = "";
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getSubpartId() {
		return subpartId;
	}

	public void setSubpartId(String subpartId) {
		this.subpartId = subpartId;
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id hashes as 0, which matches equals, where two null ids count as equal.
		result = prime * result + ((pluginId == null) ? 0 : pluginId.hashCode());
		result = prime * result + ((subpartId == null) ? 0 : subpartId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes are compared exactly, so an instance of a subclass never equals a PluginKey.
		if (getClass() != obj.getClass())
			return false;
		PluginKey other = (PluginKey) obj;
		if (pluginId == null) {
			if (other.pluginId != null)
				return false;
		} else if (!pluginId.equals(other.pluginId))
			return false;
		if (subpartId == null) {
			if (other.subpartId != null)
				return false;
		} else if (!subpartId.equals(other.subpartId))
			return false;
		return true;
	}
	
	/**
	 * This is a static method for validating that string is a potential plugin key.
	 */
	public static boolean isStringPluginKey(String keyStr) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Any parse failure gives false, including malformed JSON and properties other than
			// pluginId and subpartId, which Jackson rejects by default.
			mapper.readValue(keyStr, PluginKey.class);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static PluginKey createKeyFromJsonString(String keyStr){
		// This cheap check returns null without logging for anything that does not start with a
		// brace once trimmed.
		if (!keyStr.trim().startsWith("{")){
			return null;
		}
		
		ObjectMapper mapper = new ObjectMapper();
		PluginKey result = null;
		try {
			result = mapper.readValue(keyStr, PluginKey.class);
		} catch (IOException e) {
			log.debug("Could not create plugin key. key format is not valid (" + keyStr + ")", e);
		}
		return result;
	}
	
	@Override
	public String toString() {
		// For ids "p1" and "s1" the result is "[Plugin ID p1,Subpart ID s1]".
		return "[" + PLUGIN_ID_HEADER +pluginId +","+SUBPART_ID_HEADER + subpartId + "]";
	}
	
	public String toJsonString(){
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Properties come from the getters, so ids "p1" and "s1" give
			// {"pluginId":"p1","subpartId":"s1"}.
			return mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			log.error("could not get convert to json string (" + pluginId + ", "+subpartId +")", e);
			return "";
		}
	}
}
