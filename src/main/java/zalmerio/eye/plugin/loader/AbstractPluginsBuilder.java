/*
 * Gives subclasses shared steps for turning plugin metadata JSON into PluginMetadata: reading the
 * plugin key, then walking the known subpart arrays and parsing each element into the metadata
 * class that kind needs. loadPluginMetadata makes senders, listeners, flow components and data
 * forwarders plain PluginSubpartMetadata, datasources and complex and anomaly functions
 * PluginDataSourceMetadata, and validators PluginSecurityAuthMetadata. It reads the plugin id from
 * pluginMetadata, so that object's key must be set before the call. getAllSecureFieldsFromForm
 * separately lists the fields a form marks for encryption.
 */
package zalmerio.eye.plugin.loader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import zalmerio.eye.plugin.PluginAttributeType;
import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginMetadata;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.plugin.datasources.PluginDataSourceMetadata;
import zalmerio.eye.plugin.security.auth.PluginSecurityAuthMetadata;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.commons.forms.pojo.FormSection;

/**
 * Base class for building plugins from their metadata.
 */
public abstract class AbstractPluginsBuilder {

    /**
     * this builds the plugins to managed data structure. Key is {@link PluginKey}, value is {@link PluginInfo}.
     */
    public abstract Map<PluginKey, PluginInfo> build();

    /**
     * Top-level key holding the plugin id string in a metadata file.
     */
    private static final String PLUGIN_ID_MD_KEY = "pluginId";

    /**
     * @param metadataJson
     * @return Plugin key from metadata json
     */
    protected PluginKey loadPluginKeyFromMetadata(JSONObject metadataJson) {
        // Stays null for null JSON; a JSON without pluginId still builds a PluginKey, passing it a
        // null string.
        PluginKey result = null;
        if (metadataJson != null) {
            String keyStr = (String) metadataJson.get(PLUGIN_ID_MD_KEY);
            result = new PluginKey(keyStr);
        }
        return result;
    }

    /**
     * @param jsonArray
     * @param type
     * @param pluginId
     * @return load datasource sub parts metadata list
     */
    protected List<PluginSubpartMetadata> loadDatasourceSubpartMetadata(JSONArray jsonArray, PluginSubtypes type,
                                                                        String pluginId) {
        List<PluginSubpartMetadata> metaDatas = new ArrayList<PluginSubpartMetadata>();
        // Every element must be a JSON object or the cast throws ClassCastException; an empty
        // array gives an empty list and a null array throws NullPointerException at size().
        for (int i = 0; i < jsonArray.size(); i++) {
            // Elements are PluginDataSourceMetadata although the list is typed with the base
            // class, so callers can cast them back.
            PluginSubpartMetadata pluginSubpartMetadata = new PluginDataSourceMetadata();
            pluginSubpartMetadata.loadMetadataFromJson((JSONObject) jsonArray.get(i), type, pluginId);
            metaDatas.add(pluginSubpartMetadata);
        }
        return metaDatas;
    }

    /**
     * @param jsonArray
     * @param type
     * @param pluginId
     * @return Security Auth List
     */
    protected List<PluginSubpartMetadata> loadSecurityAuthSubpartMetadata(JSONArray jsonArray, PluginSubtypes type,
                                                                          String pluginId) {
        List<PluginSubpartMetadata> metaDatas = new ArrayList<PluginSubpartMetadata>();
        for (int i = 0; i < jsonArray.size(); i++) {
            // Elements are PluginSecurityAuthMetadata; the type argument, not this class, decides
            // what getType returns.
            PluginSubpartMetadata pluginSubpartMetadata = new PluginSecurityAuthMetadata();
            pluginSubpartMetadata.loadMetadataFromJson((JSONObject) jsonArray.get(i), type, pluginId);
            metaDatas.add(pluginSubpartMetadata);
        }
        return metaDatas;
    }

    /**
     * @param jsonArray
     * @param type
     * @param pluginId
     * @return List<zalmerio.eye.plugin.PluginSubpartMetadata>
     */
    protected List<PluginSubpartMetadata> loadSubpartMetadata(JSONArray jsonArray, PluginSubtypes type,
                                                              String pluginId) {

        List<PluginSubpartMetadata> metaDatas = new ArrayList<PluginSubpartMetadata>();
        for (int i = 0; i < jsonArray.size(); i++) {
            // Plain base-class metadata; element rules match the datasource loader above.
            PluginSubpartMetadata pluginSubpartMetadata = new PluginSubpartMetadata();
            pluginSubpartMetadata.loadMetadataFromJson((JSONObject) jsonArray.get(i), type, pluginId);
            metaDatas.add(pluginSubpartMetadata);
        }
        return metaDatas;
    }

    /**
     * @param jsonArray
     * @param type
     * @param pluginId
     * @return List<zalmerio.eye.plugin.datasources.PluginDataSourceMetadata>
     */
    protected List<PluginDataSourceMetadata> loadDatasourcesMetadata(JSONArray jsonArray, PluginSubtypes type,
                                                                     String pluginId) {

        // Same loop as loadDatasourceSubpartMetadata but typed as PluginDataSourceMetadata, so
        // callers need no cast; loadPluginMetadata does not call it.
        List<PluginDataSourceMetadata> metaDatas = new ArrayList<PluginDataSourceMetadata>();
        for (int i = 0; i < jsonArray.size(); i++) {
            PluginDataSourceMetadata pluginSubpartMetadata = new PluginDataSourceMetadata();
            pluginSubpartMetadata.loadMetadataFromJson((JSONObject) jsonArray.get(i), type, pluginId);
            metaDatas.add(pluginSubpartMetadata);
        }
        return metaDatas;
    }

    /**
     * This load all plugin metadata
     *
     * @param metadataJson
     * @param pluginMetadata
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ParseException
     */
    protected void loadPluginMetadata(JSONObject metadataJson, PluginMetadata pluginMetadata)
            throws FileNotFoundException, IOException, ParseException {

        // Each array is optional and an absent key skips that kind; arrays reach addSubparts in a
        // fixed order, senders first and validators last.
        JSONArray sendersArr = null;
        if ((sendersArr = (JSONArray) metadataJson.get(PluginAttributeType.senders.toString())) != null) {
            pluginMetadata.addSubparts(loadSubpartMetadata(sendersArr, PluginSubtypes.Sender,
                    pluginMetadata.getPluginKey().getPluginId()));
        }

        JSONArray listenersArr = null;
        if ((listenersArr = (JSONArray) metadataJson.get(PluginAttributeType.listeners.toString())) != null) {
            pluginMetadata.addSubparts(loadSubpartMetadata(listenersArr, PluginSubtypes.Listener,
                    pluginMetadata.getPluginKey().getPluginId()));
        }

        // This variable is reused for every later array; each assignment replaces it before its
        // null test.
        JSONArray dataSourcesArr = null;
        if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.datasources.toString())) != null) {
            pluginMetadata.addSubparts(loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.DataSource,
                    pluginMetadata.getPluginKey().getPluginId()));
        }

        // Complex and anomaly functions are parsed as datasource metadata but tagged with their
        // own subtype.
        if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.complexfunctions.toString())) != null) {
            pluginMetadata
                    .addSubparts(loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.ComplexFunction, pluginMetadata.getPluginKey().getPluginId()));
        }

        if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.anomalyfunctions.toString())) != null) {
            pluginMetadata.addSubparts(
                    loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.AnomalyFunction, pluginMetadata.getPluginKey().getPluginId()));
        }

        if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.flowComponents.toString())) != null) {
            pluginMetadata.addSubparts(
                    loadSubpartMetadata(dataSourcesArr, PluginSubtypes.FlowComponent, pluginMetadata.getPluginKey().getPluginId()));
        }

        if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.dataForwarders.toString())) != null) {
            pluginMetadata.addSubparts(
                    loadSubpartMetadata(dataSourcesArr, PluginSubtypes.DataForwarder, pluginMetadata.getPluginKey().getPluginId()));
        }

        // Validators use the security-auth parser; no array read here maps to Authenticator or
        // RealmQuery.
        if ((dataSourcesArr = (JSONArray) metadataJson.get(PluginAttributeType.validators.toString())) != null) {
            pluginMetadata.addSubparts(
                    loadSecurityAuthSubpartMetadata(dataSourcesArr, PluginSubtypes.Validator, pluginMetadata.getPluginKey().getPluginId()));
        }

    }

    /**
     * Loads the form at formPath through FormBEExecuter, then gathers the names of the fields in
     * all sections whose isEncryptField is true. Collecting into a set drops a name repeated
     * across sections; sections [a encrypted, b] and [a encrypted] give {a}.
     */
    protected Collection<String> getAllSecureFieldsFromForm(String formPath) throws Exception {
        FormBEExecuter executer = new FormBEExecuter();
        executer.setPath(formPath);
        // Both settings must be in place before getForm reads the form.
        executer.setResourcePath(true);

        Form form = executer.getForm();
        return Arrays.stream(form.getSections()).map(FormSection::getFields)
                .flatMap(Arrays::stream).filter(FormField::isEncryptField).map(FormField::getFieldName)
                .collect(Collectors.toSet());
    }
}
