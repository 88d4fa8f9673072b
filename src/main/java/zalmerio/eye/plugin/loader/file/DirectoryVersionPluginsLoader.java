/*
 * Chooses which version of a plugin directory to load. Among subdirectories whose names are all
 * digits, the one with the largest number is loaded through the inherited buildWithDirectory; the
 * plugin directory itself is used when there is no such subdirectory or their numbers cannot be
 * compared. After loading, if deleteOldPlugins is set, older version directories beyond a
 * configured count are removed, skipping the one just loaded. A missing directory or a failed
 * build yields an empty map.
 */
package zalmerio.eye.plugin.loader.file;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.util.FileUtil;

public class DirectoryVersionPluginsLoader extends DirectoryPluginsLoader {

    protected boolean deleteOldPlugins = false;

    /**
     * If <deleteOldPlugins>=true, old numeric version directories beyond the configured maximum are deleted after loading
     * @return whether old version directories are deleted
     */
    public boolean isDeleteOldPlugins() {
        return deleteOldPlugins;
    }

    /**
     * @param deleteOldPlugins whether old version directories are deleted
     */
    public void setDeleteOldPlugins(boolean deleteOldPlugins) {
        this.deleteOldPlugins = deleteOldPlugins;
    }

    /**
     * Build method loads the plugins from the highest numeric version directory under the plugin directory,
     * or from the plugin directory itself when there is none
     * @return the Map containing the plugin keys
     */
    @Override
    public Map<PluginKey, PluginInfo> build() {
        Map<PluginKey, PluginInfo> result = null;
        String plginJarPath = null;
        List<URL> urls = new ArrayList<URL>();
        File pluginsDir = getPluginDirectory();
        if (pluginsDir != null && pluginsDir.exists()) {
            File dirToLoadsPluginsFrom = pluginsDir;
            // StringUtils.isNumeric accepts only names made of digits, so "v2" or "1.0" do not
            // count as version directories.
            File[] numericVersionDirs = pluginsDir.listFiles((dir, name) -> StringUtils.isNumeric(name));
            if (numericVersionDirs == null || numericVersionDirs.length == 0) {
                log.info("Could not load plugins from " + pluginsDir + ", there are no numeric dirs");
            } else {
                try {
                    // Numbers are compared, not names: with "3", "7" and "10" the directory "10"
                    // is chosen. A name too long for an int throws NumberFormatException, and the
                    // catch falls back to the plugin directory itself.
                    Optional<File> maxNumericDir = Arrays.stream(numericVersionDirs).max(Comparator.comparingInt(nvd -> Integer.parseInt(nvd.getName())));
                    dirToLoadsPluginsFrom = maxNumericDir.get();
                } catch(Exception e) {
                    log.error("Could not load plugins from numeric dir", e);
                    dirToLoadsPluginsFrom = pluginsDir;
                }
            }

            try {
                result = buildWithDirectory(dirToLoadsPluginsFrom.getAbsolutePath());
            } catch (Throwable t) {
                log.error("Unable to create URL instance from jar file path", t);
            }

            // Runs after the build whether or not the build succeeded.
            if (isDeleteOldPlugins()) {
                deleteOldPlugins(numericVersionDirs, dirToLoadsPluginsFrom);
            }
        }

        if (result == null) {
            return Collections.emptyMap();
        }

        return result;
    }

    private void deleteOldPlugins(File[] numericVersionDirs, File dirToLoadsPluginsFrom) {
        try {

            // Keeps the newest entries, 5 by default. With versions 1 to 8, the descending sort
            // puts 8 to 4 at indices 0 to 4, and indices 5 to 7 (versions 3, 2 and 1) are deleted.
            int maxNumOfPlugins =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("plugins.maxNumOfOldVersions", 5);
            if(numericVersionDirs.length > maxNumOfPlugins) {
                Arrays.sort(numericVersionDirs, (first, second) -> {
                    return Integer.compare(Integer.parseInt(second.getName()), Integer.parseInt(first.getName()));
                });

                for(int i=maxNumOfPlugins; i<numericVersionDirs.length;++i) {
                    // Skips the directory that was loaded, so it is never deleted.
                    if(!numericVersionDirs[i].equals(dirToLoadsPluginsFrom)){
                        FileUtil.deleteFile(numericVersionDirs[i]);
                    }
                }
            }

        } catch(Throwable t) {
            log.error("Could not complete deleting old plugin dirs");
        }

    }

}
