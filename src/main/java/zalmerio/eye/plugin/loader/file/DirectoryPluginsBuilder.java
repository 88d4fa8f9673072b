/*
 * Scans a plugins directory and merges the plugins found in its immediate subdirectories into one
 * map keyed by plugin key. Each subdirectory is handed to a single-plugin builder together with
 * the ignore set. Both path and ignore set are configured fluently before build is called.
 */
package zalmerio.eye.plugin.loader.file;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.loader.AbstractPluginsBuilder;

public class DirectoryPluginsBuilder extends AbstractPluginsBuilder{
	
	protected static final Logger log = Logger.getLogger(  DirectoryPluginsBuilder.class );
	
	protected String path = null;
	
	protected Set<String> pluginsToIgnore = null;


	public DirectoryPluginsBuilder withPath(String path) {
		this.path = path;
		return this;
	}
	
	public DirectoryPluginsBuilder withPluginsToIgnore(Set<String> pluginsToIgnore) {
		this.pluginsToIgnore = pluginsToIgnore;
		return this;
	}

	public static DirectoryPluginsBuilder newBuilder() {
		return new DirectoryPluginsBuilder();
	}
	
	@Override
	public Map<PluginKey, PluginInfo> build(){
		Map<PluginKey, PluginInfo> result = new HashMap<PluginKey, PluginInfo>();
		
		// The path must be set first. A null path makes the File constructor throw
		// NullPointerException, which happens outside the try block and so reaches the caller.
		loadPlugins( result, path );
		
		return result;
	}
	

	private void loadPlugins( Map<PluginKey, PluginInfo> result, String pluginLocation ) {
		String plginJarPath = null;
		List<String> pluginCipherKeys = new ArrayList<String>();
		File pluginsDir = new File( pluginLocation );
		// A path that does not exist yields an empty map.
		if ( pluginsDir.exists() ) {
			File dirToLoadsPluginsFrom = pluginsDir;

			
			try {
				if ( dirToLoadsPluginsFrom != null ) {
					log.error( "Loading plugins from " + dirToLoadsPluginsFrom.getAbsolutePath() );
				}
				// listFiles returns null when the path is not a directory. The resulting exception
				// is caught below, and the map stays empty.
				for ( File file : dirToLoadsPluginsFrom.listFiles() ) {
					plginJarPath = "";

					// Plain files directly under the directory are skipped. Only subdirectories
					// are treated as plugins.
					if ( file.isDirectory() ) {
						DirectorySinglePluginBuilder singlePluginBuilder = new DirectorySinglePluginBuilder()
								.withPath(file.getAbsolutePath())
								.withPluginsToIgnore(pluginsToIgnore);
						
						Map<PluginKey, PluginInfo> build = singlePluginBuilder.build();
						if ( build != null ) {
							// A key found again in a later subdirectory replaces the earlier
							// entry. The listing order is not specified, so which entry wins is
							// not fixed.
							result.putAll( build );
						}
					}

				}
			} catch ( Throwable t ) {
				// Any failure stops the scan of the remaining subdirectories. Plugins already
				// merged stay in the result.
				log.error( "Unable to create URL instance from jar file path", t );
			}
		}
	}
}
