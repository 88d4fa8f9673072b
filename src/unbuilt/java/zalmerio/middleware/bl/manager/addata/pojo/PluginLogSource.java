/*
 * Builds a log source for a plugin, keyed by the plugin id plus an optional subpart id, and turns
 * the plugin's icon into an image path.
 */
package zalmerio.middleware.bl.manager.addata.pojo;

import zalmerio.eye.plugin.PluginKey;

public class PluginLogSource extends LogSource {

	private static final long serialVersionUID = 7060923504879845781L;

	private PluginKey pluginKey;

	private String icon;

	public PluginLogSource(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
		setType("plugin");
		// When the key or its plugin id is null, the type "plugin" serves as both name and id. For
		// example, id x with subpart y gives x^y.
		String key = getType();
		if (pluginKey != null && pluginKey.getPluginId() != null) {
			String sourceKey = pluginKey.getPluginId();
			if (pluginKey.getSubpartId() != null) {
				sourceKey += "^" + pluginKey.getSubpartId();
			}
			setSourceKey(sourceKey);
			key = sourceKey;
		}
		setName(key);
		setId(key);
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getImagePath() {
		if (icon == null || icon.length() == 0) {
			return null;
		}
		if (pluginKey == null) {
			return null;
		}
		if (icon.startsWith("/")) {
			return icon;
		}
		// A bare name such as log becomes images/log.png. This rewrites the icon field, so later
		// calls see the prefixed value.
		if (icon.indexOf("/") == -1) {
			icon = "images/" + icon;
		}

		if (icon.indexOf(".") == -1) {
			icon += ".png";
		}
		return pluginKey.toJsonString() + "/" + icon;
	}

}
