/*
 * Holds the add-log parameters for plugin log sources, pairing a PluginLogParams section with the
 * base AddLogParams settings. initDefaults builds that section and seeds its plugin key from the
 * inherited logSourceKey, so logSourceKey must already be set when it runs. updateBuilder writes
 * the plugin section before the base settings, and updateFromBuilder reads the plugin section
 * before the base settings.
 */
package zalmerio.middleware.bl.manager.addata.logparams.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.simple.JSONObject;

import zalmerio.eye.admin.builders.PluginLogSourceBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

/**
 <p>That class adding add log parameters for plugin logs builder.</p>
 */
public class PluginAddLogParams extends AddLogParams {
    private static final long serialVersionUID = -180736771088899006L;

    protected PluginLogParams pluginParams;

    @Override
    public void initDefaults() {
        super.initDefaults();

        pluginParams = createPluginLogParams();
    }

    /**
     * Method creates plugin log parameters instance and then check
     * {@link #logSourceKey} for not empty state, if not it's parses it for
     * create plugin key instance and set plugin log parameters with plugin
     * key after that.
     * @return plugin log parameters
     */
    private PluginLogParams createPluginLogParams() {
        PluginLogParams result = new PluginLogParams();

        // A null or empty key leaves the section without a plugin key.
        if (logSourceKey != null && logSourceKey.length() > 0) {
            // A key starting with a brace is read as a JSON PluginKey; a parse failure is
            // swallowed and leaves the key unset.
            if (logSourceKey.startsWith("{")) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    PluginKey key = mapper.readValue(logSourceKey, PluginKey.class);
                    result.setPluginKey(key);
                } catch (Exception e) {
                }
            } else {
                int index = logSourceKey.indexOf("^");
                // Requiring index > 0 rejects a missing or leading caret; for example "abc^def"
                // gives plugin id "abc" and subpart id "def", while "^def" sets no key.
                if (index > 0) {
                    PluginKey key = new PluginKey();
                    key.setPluginId(logSourceKey.substring(0, index));
                    key.setSubpartId(logSourceKey.substring(index + 1));

                    result.setPluginKey(key);
                }
            }
        }

        return result;
    }

    /**
     * Method returns plugin parameters instance
     * @return plugin parameters instance
     */
    public PluginLogParams getPluginParams() {
        return pluginParams;
    }

    /**
     * Method sets plugin parameters instance
     * @param pluginParams parameters instance
     */
    public void setPluginParams(PluginLogParams pluginParams) {
        this.pluginParams = pluginParams;
    }

    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        boolean updateWithDefault = false;

        if (builder instanceof PluginLogSourceBrowserBuilder) {
            PluginLogSourceBrowserBuilder b = (PluginLogSourceBrowserBuilder)builder;

            // User data is captured before the plugin section writes, so a change can be detected;
            // a builder that had none counts as changed.
            JSONObject prev = b.getUserData();
            if (pluginParams != null) {
                pluginParams.updateBuilder(b);
                JSONObject current = b.getUserData();
                if (prev != null) {
                    if (!prev.equals(current)) {
                        updateWithDefault = true;
                    }
                } else {
                    updateWithDefault = true;
                }
            }
        }

        super.updateBuilder(builder);

        if (updateWithDefault) {
            // When the user data changed, the builder falls back to its default pattern and the
            // base parameters are re-read so they match that pattern.
            builder.updateWithDefaultPattern();
            super.updateFromBuilder(builder);
        }
    }

    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        // The plugin section is read first so its plugin key is known to initSystemParams before
        // the base settings are read.
        if (pluginParams != null) {
            pluginParams.updateFromBuilder(builder);
            
            if (pluginParams != null && pluginParams.getPluginKey() != null) {
                initSystemParams(builder, pluginParams.getPluginKey().getPluginId());
            }
        }
        super.updateFromBuilder(builder);
    }

    @Override
    public boolean isShowPatternView() {
        // The pattern view is offered only while a single log is selected.
        return !isMultiLogs();
    }
}
