/*
 * Represents a plugin-backed account that round-trips through an XML element. setConfiguration
 * reads the plugin id, an optional subpart id and type, and a user-data JSON string that
 * PluginManager decrypts; getConfiguration writes the same attributes back, with a copy of the
 * user data passed through PluginManager.encryptFields. The enabled flag is mirrored into the user
 * data under the "enabled" key, so it survives that round trip. The subpart type selects which
 * plugin metadata list is searched for the display name and the summary fields, and the metadata
 * is looked up lazily and cached.
 */
package zalmerio.eye.media.plugins;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class PluginAccount extends Account {

	private static final Logger log  = Logger.getLogger(PluginKey.class);

	public static final String PLUGIN_ACCOUNT_TYPE = "listenerPlugin";
	public static final String ATT_PLUGIN_ID = "pluginId";
	public static final String ATT_SUB_PART_ID = "subpartId";
	public static final String ATT_SUB_PART_TYPE = "subpartType";
	public static final String ATT_USER_DATA = "userData";
	public static final String ENABLED_JSON_KEY = "enabled";
	public static final String ENABLED_VALUE = "enabled";
	public static final String DISABLED_VALUE = "disabled";
	public static final String EXTRA_PARAMS_FILE_TYPE = ".json";
	
	private static String FIELDS_TO_ENCRYPT_STR;
	private static final String[] ENCRYPTED_FIELDS_ARR;
	static {
		// Read once at class load and split on commas, so the default value gives the two entries
		// "password" and "kafkaPass".
		FIELDS_TO_ENCRYPT_STR = Configuration.getInstance().getPropertiesManager().getProperty("plugin.accounts.fieldsToEncrypt", "password,kafkaPass");
		ENCRYPTED_FIELDS_ARR = FIELDS_TO_ENCRYPT_STR.split(",");
	}
	
	
	/**
	 * When null, the account reports the generic listenerPlugin type and getConfiguration adds no
	 * plugin attributes.
	 */
	private PluginKey pluginKey;
	private PluginSubtypes pluginType;
	private int version;
	private JSONObject userData;
	/**
	 * Cache filled by getMetadata on first use or set directly through setMetadata.
	 */
	private PluginSubpartMetadata metadata;
	
	public PluginAccount() {		
	}
	
	public PluginAccount(PluginKey pluginKey, int version) {
		super();
		this.pluginKey = pluginKey;
		this.version = version;
	}


	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Only elements that carry a pluginId are treated as plugin accounts; any other element
		// gets just the base Account configuration.
		if (XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null)!=null) {
			userData = PluginManager.getInstance().loadUserDataAndDecrypt(XMLUtil.getAttribute(elem, ATT_USER_DATA, null));
			// Without a subpart id the key is built from the plugin id alone and pluginType is
			// left as it was.
			if (XMLUtil.getAttribute(elem, ATT_SUB_PART_ID, null)==null) {
				setPluginKey(new PluginKey(XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null)));				
			} else {
				String pluginId = XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null);
				String subpartId = XMLUtil.getAttribute(elem, ATT_SUB_PART_ID, null);
				String subpartType = XMLUtil.getAttribute(elem, ATT_SUB_PART_TYPE, null);
				setPluginType(convertFromString(subpartType));
				setPluginKey(new PluginKey(pluginId, subpartId));
			}
			// The stored flag overrides enabled only when it is a String: "enabled" gives true,
			// and any other string, such as "disabled", gives false. An absent or non-string value
			// keeps whatever the base configuration set.
			if (userData!=null && userData.get(ENABLED_JSON_KEY) instanceof String) {
				String enabledStr = (String)userData.get(ENABLED_JSON_KEY);
				enabled = ENABLED_VALUE.equals(enabledStr);
			}
		}
	}


	@Override
	public Element getConfiguration(Document doc) {		
		Element elem = super.getConfiguration(doc);
		if (pluginKey!=null) {
			elem.setAttribute("classKey", this.getClass().getName());
			elem.setAttribute(ATT_PLUGIN_ID, pluginKey.getPluginId());
			elem.setAttribute(ATT_SUB_PART_ID, pluginKey.getSubpartId());
			elem.setAttribute(ATT_SUB_PART_TYPE, pluginType!=null? pluginType.toString():null);
			// Encryption works on a fresh copy, so whatever encryptFields changes ends up in the
			// saved string and not in the userData map this account keeps using.
			JSONObject userDataCopyForSaving = new JSONObject();
			userDataCopyForSaving.putAll(userData);
			PluginManager.getInstance().encryptFields(pluginKey, userDataCopyForSaving);
			elem.setAttribute(ATT_USER_DATA, userDataCopyForSaving.toJSONString());
		}
		return elem;
	}
	
	@JsonIgnore
	public Object getUserDataByKey(String key){
		return userData.get(key);
	}
	
	@JsonIgnore
	public String getUserDataAsString(){
		return userData.toJSONString();
	}
	
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Writing "enabled" or "disabled" into userData lets the next getConfiguration persist the
		// flag; with null userData only the field changes.
		this.enabled = enabled;
		if (userData!=null) {
			this.userData.put(ENABLED_JSON_KEY, enabled?ENABLED_VALUE:DISABLED_VALUE);
		}
	}

	
	/**
	 * Null or empty input maps to no subtype; any other text must match a PluginSubtypes constant
	 * name exactly, or Enum.valueOf throws IllegalArgumentException.
	 */
	private PluginSubtypes convertFromString(String subpartType) {
		if (StringUtil.isEmpty(subpartType)) {
			return null;
		} else {
			return PluginSubtypes.valueOf(subpartType);
		}
	}

	public JSONObject getUserData() {
		return userData;
	}

	public void setUserData(JSONObject userData) {
		this.userData = userData;
	}
	
	public PluginKey getPluginKey() {
		return pluginKey;
	}
	
	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}

	protected int getCurrentVersion() {
		return 0;
	}

	@Override
	public String getType() {
		// With a key present, the subpart id doubles as the type that getTypeForDisplay matches
		// against metadata ids.
		return pluginKey==null? PLUGIN_ACCOUNT_TYPE : pluginKey.getSubpartId();
	}
	
	@Override
	public String getTypeForDisplay() {
		// Searches only the metadata registered for this account's pluginType and returns the
		// display name of the entry whose id equals getType(); if nothing matches, a fixed message
		// is returned.
		for (PluginSubpartMetadata pluginMetadata : PluginManager.getInstance().getAvailablePluginsByType(pluginType)) {
			if (pluginMetadata.getId().equals(getType())) {
				return pluginMetadata.getDisplayName();
			}
		}
		return "Plugin type for display not found";
	}	
	
	public PluginSubtypes getPluginType() {
		return pluginType;
	}
	
	public void setPluginType(PluginSubtypes pluginType) {
		this.pluginType = pluginType;
	}


	

	public PluginSubpartMetadata getMetadata() {
		// The lookup runs only once pluginType is known; a null result is not cached, so it is
		// retried on the next call.
		if (metadata==null && pluginType != null) {
			metadata = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey, pluginType);
		}
		return metadata;
	}

	public void setMetadata(PluginSubpartMetadata metadata) {
		this.metadata = metadata;
	}

	@JsonIgnore
	public String getSummary() {
		PluginSubpartMetadata metadata = getMetadata();
		StringBuilder sb = new StringBuilder();
		if (metadata != null){
			Map<String, String> fieldsMap = metadata.getSummeryFields();
			if (fieldsMap != null) {
				Iterator it = fieldsMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
					if (userData.get(entry.getKey()) != null) {
						sb.append(" " + entry.getValue() + ": " + userData.get(entry.getKey()));
					}
				}
			}
		}
		return sb.toString();
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
		result = prime * result + ((pluginType == null) ? 0 : pluginType.hashCode());
		result = prime * result + ((userData == null) ? 0 : userData.hashCode());
		result = prime * result + version;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PluginAccount other = (PluginAccount) obj;
		if (pluginKey == null) {
			if (other.pluginKey != null)
				return false;
		} else if (!pluginKey.equals(other.pluginKey))
			return false;
		// Enum constants are compared by identity.
		if (pluginType != other.pluginType)
			return false;
		if (userData == null) {
			if (other.userData != null)
				return false;
		} else if (!userData.equals(other.userData))
			return false;
		if (version != other.version)
			return false;
		return true;
	}
	
}
