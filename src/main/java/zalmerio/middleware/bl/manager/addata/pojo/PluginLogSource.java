/*
 * A log source of type "plugin" whose source key, name and id come from a plugin key, plus an icon
 * that is resolved into an image path.
 */
package zalmerio.middleware.bl.manager.addata.pojo;

import zalmerio.eye.plugin.PluginKey;

public class PluginLogSource extends LogSource {

	private static final long serialVersionUID = 7060923504879845781L;

	private PluginKey pluginKey;
	private String icon;

	public PluginLogSource(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
		this.setType("plugin");
		String key = this.getType();
		// Example: plugin id "abc" with subpart "x" gives "abc^x" as source key, name and id; with
		// a null key or null plugin id, name and id take the value of getType().
		if (pluginKey != null && pluginKey.getPluginId() != null) {
			String sourceKey = pluginKey.getPluginId();
			if (pluginKey.getSubpartId() != null) {
				sourceKey = sourceKey + "^" + pluginKey.getSubpartId();
			}

			this.setSourceKey(sourceKey);
			key = sourceKey;
		}

		this.setName(key);
		this.setId(key);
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

	/**
	 * Empty icons or a missing key give null, and absolute URLs and rooted paths are returned as
	 * they are. A bare name such as "logo" becomes "images/logo.png" behind the key's JSON string
	 * and a slash. The icon field itself is rewritten, so getIcon returns the expanded value
	 * afterwards.
	 */
	public String getImagePath() {
		String retVal = null;
		if (icon == null || icon.length() == 0) {
			retVal = null;
		} else if (pluginKey == null) {
			retVal = null;
		} else if (icon.startsWith("http:") || icon.startsWith("https:")) {
			retVal = icon;
		} else if (icon.startsWith("/")) {
			retVal = icon;
		} else {
			if (icon.indexOf("/") == -1) {
				icon = "images/" + icon;
			}

			if (icon.indexOf(".") == -1) {
				icon = icon + ".png";
			}

			retVal = pluginKey.toJsonString() + "/" + icon;
		}

		return retVal;
	}

}
