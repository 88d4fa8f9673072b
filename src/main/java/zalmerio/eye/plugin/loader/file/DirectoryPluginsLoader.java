/*
 * Loader config that builds plugins from a named directory. It resolves a relative directory
 * against the configured root path, then delegates scanning to the directory plugins builder with
 * the inherited ignore set.
 */
package zalmerio.eye.plugin.loader.file;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.loader.AbstractPluginsLoader;

public class DirectoryPluginsLoader extends AbstractPluginsLoader{

	protected String directory;

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	/**
	 * Keeps this derived value out of Jackson serialization, so only the raw directory string is
	 * bound.
	 */
	@JsonIgnore
	protected File getPluginDirectory() {
		String directory = getDirectory();
		if(directory == null) {
			return null;
		}
		
		File f = new File(directory);
		if(f.isAbsolute() == false) {
			// The root path is prefixed by concatenation. For example, "plugins" becomes the root
			// path followed by "plugins", so the root must end with a separator.
			f = new File(Configuration.ZALMERIO_ROOT_PATH + directory);
		}
		
		return f;
		
	}
	
	@Override
	public Map<PluginKey, PluginInfo> build() {
		
		File dir = getPluginDirectory();
		// No configured directory means no plugins, returned as an immutable empty map.
		if(dir == null) {
			return Collections.emptyMap();
		}
		
		return buildWithDirectory(dir.getAbsolutePath());
		
		
	}
	
	protected Map<PluginKey, PluginInfo> buildWithDirectory(String directory) {
		// Guards direct callers of this method, since build never passes null.
		if(directory == null) {
			return Collections.emptyMap();
		}
		DirectoryPluginsBuilder builder = new DirectoryPluginsBuilder();
		builder.withPath(directory);
		builder.withPluginsToIgnore(getOldPluginsToIgnoreSet());

		return builder.build();
	}

}
