/*
 * Holds a plugin account: its plugin key, subpart type, version and a JSON map of user data,
 * stored as attributes of an XML element. setConfiguration reads those attributes, has
 * PluginManager decrypt the user data and takes the enabled flag from the user data's "enabled"
 * entry. getConfiguration writes them back with an encrypted copy of the user data. Subpart
 * metadata is fetched lazily from PluginManager and feeds the summary and the display type.
 */
package zalmerio.eye.media.plugins;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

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

	private static final Logger log = Logger.getLogger(PluginKey.class);

	public static final String PLUGIN_ACCOUNT_TYPE = "listenerPlugin";

	public static final String ATT_PLUGIN_ID = "pluginId";
	public static final String ATT_SUB_PART_ID = "subpartId";
	public static final String ATT_SUB_PART_TYPE = "subpartType";
	public static final String ATT_USER_DATA = "userData";

	public static final String ENABLED_JSON_KEY = "enabled";
	public static final String ENABLED_VALUE = "enabled";
	public static final String DISABLED_VALUE = "disabled";

	public static final String EXTRA_PARAMS_FILE_TYPE = ".json";

	/**
	 * Read once when the class loads, as a comma-separated list with the default
	 * "password,kafkaPass".
	 */
	private static String FIELDS_TO_ENCRYPT_STR = Configuration.getInstance()
			.getPropertiesManager()
			.getProperty("plugin.accounts.fieldsToEncrypt", "password,kafkaPass");

	private final static String[] ENCRYPTED_FIELDS_ARR = FIELDS_TO_ENCRYPT_STR
			.split(",");

	private PluginKey pluginKey;
	private PluginSubtypes pluginType;
	private int version;
	private JSONObject userData;
	private PluginSubpartMetadata metadata;

	public PluginAccount() {
	}

	public PluginAccount(PluginKey pluginKey, int version) {
		this.pluginKey = pluginKey;
		this.version = version;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Only elements with a pluginId attribute are handled as plugin accounts. For any other
		// element only the base configuration is applied, and the user data and key stay as they
		// were.
		if (XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null) != null) {
			userData = PluginManager.getInstance()
					.loadUserDataAndDecrypt(XMLUtil.getAttribute(elem, ATT_USER_DATA, null));
			// Without a subpart id, the key is built from the plugin id alone and the plugin type
			// is left unset. With one, the type is parsed from the subpartType attribute.
			if (XMLUtil.getAttribute(elem, ATT_SUB_PART_ID, null) == null) {
				setPluginKey(new PluginKey(XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null)));
			} else {
				String pluginId = XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null);
				String subpartId = XMLUtil.getAttribute(elem, ATT_SUB_PART_ID, null);
				String subpartType = XMLUtil.getAttribute(elem, ATT_SUB_PART_TYPE, null);
				setPluginType(convertFromString(subpartType));
				setPluginKey(new PluginKey(pluginId, subpartId));
			}

			// The flag is only overridden when the entry is a String: exactly "enabled" gives true
			// and any other string gives false. A missing or non-string entry keeps the current
			// value.
			if (userData != null && userData.get(ENABLED_JSON_KEY) instanceof String) {
				String enabledStr = (String) userData.get(ENABLED_JSON_KEY);
				enabled = ENABLED_VALUE.equals(enabledStr);
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Without a key only the base attributes are written. The classKey attribute records the
		// concrete class name.
		if (pluginKey != null) {
			elem.setAttribute("classKey", this.getClass().getName());
			elem.setAttribute(ATT_PLUGIN_ID, pluginKey.getPluginId());
			elem.setAttribute(ATT_SUB_PART_ID, pluginKey.getSubpartId());
			elem.setAttribute(ATT_SUB_PART_TYPE,
					pluginType != null ? pluginType.toString() : null);
			// Encryption runs on a copy, so the in-memory user data keeps its plain values.
			JSONObject userDataCopyForSaving = new JSONObject();
			userDataCopyForSaving.putAll(userData);
			PluginManager.getInstance().encryptFields(pluginKey, userDataCopyForSaving);
			elem.setAttribute(ATT_USER_DATA, userDataCopyForSaving.toJSONString());
		}

		return elem;
	}

	public Object getUserDataByKey(final String key) {
		return userData.get(key);
	}

	public String getUserDataAsString() {
		return userData.toJSONString();
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (userData != null) {
			// Keeps the user data entry in step with the flag, so the saved JSON restores the same
			// state through setConfiguration.
			userData.put(ENABLED_JSON_KEY, enabled ? ENABLED_VALUE : DISABLED_VALUE);
		}
	}

	private PluginSubtypes convertFromString(String subpartType) {
		// A null or empty name gives no type. Any other name goes to Enum.valueOf, which throws
		// IllegalArgumentException for a name that is not a constant.
		if (StringUtil.isEmpty(subpartType)) {
			return null;
		}
		return PluginSubtypes.valueOf(subpartType);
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
		// Without a key this returns "listenerPlugin"; otherwise it returns the key's subpart id.
		return pluginKey == null ? PLUGIN_ACCOUNT_TYPE : pluginKey.getSubpartId();
	}

	@Override
	public String getTypeForDisplay() {
		// Searches the plugins of this account's type for one whose id equals getType(), which is
		// the subpart id when a key is set. If none matches, it returns a fixed message.
		List<PluginSubpartMetadata> allPluginsByType = PluginManager.getInstance()
				.getAvailablePluginsByType(pluginType);
		for (PluginSubpartMetadata pluginMetadata : allPluginsByType) {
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
		// The lookup needs a plugin type. A non-null result is cached; a null result is looked up
		// again on the next call.
		if (metadata == null && pluginType != null) {
			metadata = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey,
					pluginType);
		}
		return metadata;
	}

	public void setMetadata(PluginSubpartMetadata metadata) {
		this.metadata = metadata;
	}

	public String getSummary() {
		PluginSubpartMetadata metadata = getMetadata();
		StringBuilder sb = new StringBuilder();
		// For each summary field whose key has a non-null user data value, this appends a space,
		// the label, a colon and the value. For example, fields {host -> Host} with user data
		// {host: h1} give " Host: h1". Without metadata the result is empty.
		if (metadata != null) {
			Map<String, String> fieldsMap = metadata.getSummeryFields();
			for (Iterator<Entry<String, String>> it = fieldsMap.entrySet()
					.iterator(); it.hasNext();) {
				Entry<String, String> entry = it.next();

				if (userData.get(entry.getKey()) != null) {
					sb.append(
							" " + entry.getValue() + ": " + userData.get(entry.getKey()));
				}
			}
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so equal accounts hash alike. Base
		// Account fields and the metadata are not included.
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
		// A reference comparison is enough because the type is an enum constant.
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
