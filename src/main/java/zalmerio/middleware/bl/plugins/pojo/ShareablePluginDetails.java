package zalmerio.middleware.bl.plugins.pojo;

import java.io.Serializable;

/**
 * A sender plug-in that search results can be shared through: its display name, its plug-in key
 * (as JSON) and the key of its image.
 */
public class ShareablePluginDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String displayName;
	private String pluginKey;
	private String imageKey;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}
}
