/*
 * Fetches a JSON document of plugin definitions from a URL and turns each definition into a loaded
 * plugin. Each entry's pluginId names a folder under the root's plugins/url directory. The entry's
 * JSON is written there as metadata.json, and the folder is then loaded by the directory plugin
 * builder. The with-setters must be called before build(), since url and urlLoadInfo are read only
 * there. Any exception during the fetch, the parse or the loop is printed, and whatever was
 * collected up to then is returned.
 */
package zalmerio.eye.plugin.loader.url;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.loader.AbstractPluginsBuilder;
import zalmerio.eye.plugin.loader.config.PluginsDefinitionsWrapper;
import zalmerio.eye.plugin.loader.file.DirectorySinglePluginBuilder;
import zalmerio.eye.util.JSONUtil;

public class URLPLuginsBuilder extends AbstractPluginsBuilder {
    protected static final Logger log = Logger.getLogger(URLPLuginsBuilder.class);
    protected String url = null;
    /**
     * May stay null, in which case the resource loader treats url as a full address with no base
     * prefix.
     */
    protected UrlLoaderInfo urlLoadInfo = null;


    public URLPLuginsBuilder withUrl(String url) {
        this.url = url;
        return this;
    }

    public URLPLuginsBuilder withUrlLoadInfo(UrlLoaderInfo urlLoadInfo) {
        this.urlLoadInfo = urlLoadInfo;
        return this;
    }

    public static URLPLuginsBuilder newBuilder() {
        return new URLPLuginsBuilder();
    }

    @Override
    public Map<PluginKey, PluginInfo> build() {
        Map<PluginKey, PluginInfo> result = new HashMap<>();
        try {
            UrlXplgPluginResourceLoader loader = new UrlXplgPluginResourceLoader(urlLoadInfo);
            InputStream inputStream = loader.fetchResourceStream(url);
            if (inputStream != null) {
                PluginsDefinitionsWrapper pluginsDefinitionsWrapper = JSONUtil.parseJSON(inputStream,
                        PluginsDefinitionsWrapper.class, url);
                if (pluginsDefinitionsWrapper != null) {
                    List<JsonNode> plugins = pluginsDefinitionsWrapper.getPlugins();
                    if (plugins != null) {
                        for (JsonNode plugin : plugins) {
                            // Results are merged with putAll, so a later plugin producing the same
                            // key replaces an earlier one.
                            loadPlugin(result, plugin);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void loadPlugin(Map<PluginKey, PluginInfo> result, JsonNode jsonNode) {
        JsonNode pluginIdNode = jsonNode.get("pluginId");
        // A node without pluginId makes get return null and asText throw, which ends the loop in
        // build and skips all remaining entries.
        String pluginId = pluginIdNode.asText();
        File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/url/" + pluginId);
        // Rejects ids that escape the url plugins folder: "../other" resolves to plugins/other,
        // which lacks the "plugins/url/" prefix. An empty id resolves to the folder itself, whose
        // canonical path has no trailing separator, so it is rejected as well.
        if (!isInsideDirectory(new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/url/"), dir)) {
            log.error("Plugin id " + pluginId + " from " + url + " does not resolve to a folder under the url plugins folder");
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File metadataFile = new File(dir, "metadata.json");
        // An existing metadata.json is kept as is, so a changed definition at the URL does not
        // replace one already on disk.
        if (!metadataFile.exists()) {
            String metadata = jsonNode.toPrettyString();
            FileWriter writer = null;
            try {
                writer = new FileWriter(metadataFile);
                writer.write(metadata);
                writer.close();
            } catch (IOException e) {
                log.error("Failed to write meta from " + url + " plugin " + pluginId + " to file " + metadataFile, e);
            }
        }

        // Loading happens whether or not the write succeeded, and reads whatever metadata.json is
        // in the folder.
        DirectorySinglePluginBuilder singlePluginBuilder = new DirectorySinglePluginBuilder()
                .withPath(dir.getAbsolutePath());
        Map<PluginKey, PluginInfo> build = singlePluginBuilder.build();
        if (build != null) {
            result.putAll(build);
        }
    }

    private static boolean isInsideDirectory(File baseDir, File candidate) {
        try {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator stops a sibling such as "urlx" from matching a base ending in
            // "url".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return candidate.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            log.error("Failed to resolve plugin folder " + candidate, e);
            // An unresolvable path counts as outside, so the plugin is skipped.
            return false;
        }
    }
}
