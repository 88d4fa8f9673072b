package zalmerio.eye.plugin.loader.file;

import java.util.Collections;
import java.util.Map;

import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;

/**
 * Class DirectorySinglePluginLoader is used to load plugins from only a given directory
 *
 */
public class DirectorySinglePluginLoader extends DirectoryPluginsLoader {

    /**
     * Method buildWithDirectory
     *
     * @param path path to plugin you wish to load
     * @return the plugins loaded from the directory
     */
    @Override
    protected Map<PluginKey, PluginInfo> buildWithDirectory(String path) {
        // A null path yields an empty map rather than an error.
        if (path == null) {
            return Collections.emptyMap();
        }
        DirectorySinglePluginBuilder builder = new DirectorySinglePluginBuilder().withPath(path);
        return builder.build();

    }
}
