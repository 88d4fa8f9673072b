/*
 * Carries a plugin key and a string-keyed user-data map between this section and a log browser
 * builder, and acts only when the builder is a PluginLogSourceBrowserBuilder. updateBuilder pushes
 * state out: the key when set, and the map serialized with Jackson and reparsed into a json-simple
 * JSONObject. updateFromBuilder pulls state back: it reads the builder's JSONObject into a map,
 * drops keys tied to encrypted fields, stores the rest, and fills whichever side lacks a plugin
 * key.
 */
package zalmerio.middleware.bl.manager.addata.logparams.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.admin.builders.PluginLogSourceBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

public class PluginLogParams implements LogParamsSection {

	protected static Logger log = Logger.getLogger(PluginLogParams.class);

	protected Map<String, Object> userData = null;

	protected PluginKey pluginKey;

	public Map<String, Object> getUserData() {
		return userData;
	}

	public void setUserData(Map<String, Object> userData) {
		this.userData = userData;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		if (builder instanceof PluginLogSourceBrowserBuilder) {
			PluginLogSourceBrowserBuilder b = (PluginLogSourceBrowserBuilder) builder;

			if (pluginKey != null) {
				b.setPluginKey(pluginKey);
			}

			// A null or empty map clears the builder's user data instead of leaving an earlier
			// value in place.
			if (userData != null && !userData.isEmpty()) {

				ObjectMapper mapper = new ObjectMapper();

				String data = null;
				// A serialization failure is only logged; data stays null, so the builder keeps
				// whatever user data it already had.
				try {
					data = mapper.writeValueAsString(userData);
				} catch (Exception e) {
					log.error("Failed write plugin user data for plugin " + pluginKey, e);
				}

				if (data != null) {
					JSONObject jsonData = null;
					// Parse errors are not caught here and reach the caller; the cast holds
					// because a serialized map is always a JSON object.
					jsonData = (JSONObject) new JSONParser().parse(data);

					b.setUserData(jsonData);
				}

			} else {
				b.setUserData(null);
			}
		}

	}

	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		if (builder instanceof PluginLogSourceBrowserBuilder) {
			PluginLogSourceBrowserBuilder b = (PluginLogSourceBrowserBuilder) builder;

			JSONObject userData = b.getUserData();

			Map<String, Object> userDataMap = null;

			String data = userData == null ? null : userData.toJSONString();

			if (data != null && data.length() > 0) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					userDataMap = mapper.readValue(data, Map.class);
				} catch (Exception e) {
					log.error("Failed read plugin user data for plugin " + pluginKey, e);
				}
			}

			// When the builder has no user data or the read fails, this.userData keeps its
			// previous value.
			if (userDataMap != null) {
				updateUserDataLogsParamsFromBuilder(userDataMap);
			}

			// If both sides already have a key, the builder's key is left as it is and ours is not
			// replaced.
			if (pluginKey == null) {
				pluginKey = b.getPluginKey();
			} else if (b.getPluginKey() == null) {
				b.setPluginKey(pluginKey);
				b.updateWithDefaultPattern();
			}
		}

	}

	/**
	 * Keys are collected first and removed afterwards, so the map is not changed while its key set
	 * is being walked; the same map object then becomes this.userData.
	 */
	private void updateUserDataLogsParamsFromBuilder(Map<String, Object> userData) {
		Set<String> encryptedKeys = getEncryptedKeys(userData);
		Iterator<String> iterator = encryptedKeys.iterator();
		while (iterator.hasNext()) {
			String encryptedKey = iterator.next();
			userData.remove(encryptedKey);
		}

		this.userData = userData;
	}

	private Set<String> getEncryptedKeys(Map<String, Object> userData) {
		Set<String> encryptedKeys = new HashSet<String>();

		for (Object keyObj : userData.keySet()) {
			String key = String.valueOf(keyObj);
			// Example: "passwordEncrypted__Field__Suffix" adds itself and "password". If the
			// marker is not at the end, removeEnd returns the key unchanged, so only that key is
			// added.
			if (key.contains("Encrypted__Field__Suffix")) {
				encryptedKeys.add(key);
				String encryptedValue = StringUtils.removeEnd(key, "Encrypted__Field__Suffix");
				encryptedKeys.add(encryptedValue);
			}
		}

		return encryptedKeys;
	}

}
