/*
 * Adapts a plugin-supplied data source to the LogDataSource interface by holding a plugin key and
 * a JSON user-data object and forwarding navigation (next, prev, references, start and end) to the
 * instance that PluginManager creates for that key. Configuration round-trips through XML
 * attributes: getConfiguration writes the key as JSON and the user data as encrypted by
 * PluginManager, and setConfiguration reads both back, recreates the plugin instance and decrypts
 * the user data. The plugin instance is initialized lazily with the user data's JSON text on the
 * first update call. Failures while creating, encrypting or decrypting are logged rather than
 * thrown, so the plugin instance or the user data can stay null.
 */
package zalmerio.eye.data.source;

import java.io.File;
import java.util.Comparator;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginInitializeFailedException;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.plugin.datasources.ZalmeRioPluginDataSource;

@SuppressWarnings("rawtypes")
public class PluginDataSource extends LogDataSource {
    private static final long serialVersionUID = -9212484119325034401L;

    public static final String ENCRYPTED_SUFFIX = "Encrypted__Field__Suffix";
    public static final String PASSWORD = "password";

    public static final String ATT_PLUGIN_KEY = "pluginKey";
    public static final String ATT_USER_DATA = "userData";

    private static final String TYPE_PROPERTY = "type";
    private static final String UI_PREFS_PROPERTY = "uiprefs";

    /**
     * The plugin key information
     */
    private PluginKey pluginKey;

    /**
     * The user data as a JSON object
     */
    private JSONObject userData;

    /**
     * Set by init before the plugin is initialized, so update calls init at most once even if
     * initialization throws.
     */
    protected boolean initiliazed = false;

    private ZalmeRioPluginDataSource zalmeRioPluginDataSource;

    public PluginDataSource() {
    }

    /**
     * Parsing comes before instance creation in the same try, so invalid JSON, or JSON that is not
     * an object (which fails the JSONObject cast), also leaves the plugin instance unset; the
     * exception is only logged.
     */
    public PluginDataSource(PluginKey pluginKey, String userData) {
        try {
            this.pluginKey = pluginKey;
            this.userData = (JSONObject) new JSONParser().parse(userData);

            PluginManager instance = PluginManager.getInstance();
            this.zalmeRioPluginDataSource = instance.createPluginDataSourceInstance(pluginKey);
        } catch (Exception e) {
            log.error("Could not create plugin data source instance: ", e);
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        // Attributes are added to the base element; if encryption throws, the userData attribute
        // is left off but the element is still returned.
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(ATT_PLUGIN_KEY, pluginKey.toJsonString());
        try {
            elem.setAttribute(ATT_USER_DATA, PluginManager.getInstance().encryptFields(pluginKey, userData));
        } catch (Exception e) {
            log.error("failed to encrypt the user data", e);
        }
        return elem;
    }

    @Override
    public void setConfiguration(Element elem, LbmRequest lbmRequest) {
        super.setConfiguration(elem, lbmRequest);
        String pluginKeyStr = elem.getAttribute(ATT_PLUGIN_KEY);
        if (pluginKeyStr != null) {
            // Rebuilds the plugin instance from the stored key; a PluginNotFoundException is only
            // logged and keeps whatever instance the field already held.
            this.pluginKey = PluginKey.createKeyFromJsonString(pluginKeyStr);
            try {
                PluginManager instance = PluginManager.getInstance();
                this.zalmeRioPluginDataSource = instance.createPluginDataSourceInstance(this.pluginKey);
            } catch (PluginNotFoundException e) {
                log.error(e);
            }
        }

        // Separate try, so a user-data decryption failure does not undo the key and instance
        // restored above.
        try {
            this.userData = PluginManager.getInstance().loadUserDataAndDecrypt(elem.getAttribute(ATT_USER_DATA));
        } catch (Exception e) {
            log.error("failed to parse the userData", e);
        }
    }

    @Override
    public void update() throws Exception {
        // The base update runs first, then the one-time plugin initialization.
        super.update();
        if (!this.initiliazed) {
            init();
        }
    }

    public void init() throws PluginInitializeFailedException {
        this.initiliazed = true;

        if (this.zalmeRioPluginDataSource != null) {
            // json-simple's toString yields the object's JSON text, so the plugin receives the
            // same string form the constructor parses.
            this.zalmeRioPluginDataSource.initialize(this.userData.toString());
        }
    }

    @Override
    public LogDataSourceResult nextLogResult() throws Exception {
         return zalmeRioPluginDataSource.getNext();
    }

    @Override
    public LogDataSourceResult prevLogResult() throws Exception {
        return zalmeRioPluginDataSource.getPrev();
    }

    /**
     * Generic next and prev route through the log-result methods, so both paths return the
     * plugin's results.
     */
    @Override
    public DataSourceResult next() throws Exception {
        return this.nextLogResult();
    }

    @Override
    public DataSourceResult prev() throws Exception {
        return this.prevLogResult();
    }

    @Override
    public void goToByRef(DataReference ref) throws Exception {
        this.zalmeRioPluginDataSource.goToRef(ref);
    }

    @Override
    public DataReference getRef() throws Exception {
        // Returns null when no plugin instance was created.
        return this.zalmeRioPluginDataSource == null ? null : this.zalmeRioPluginDataSource.getRef();
    }

    @Override
    public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
        return zalmeRioPluginDataSource.getMedianRef(from, to);
    }

    @Override
    public void goStart() throws Exception {
        zalmeRioPluginDataSource.goToStart();
    }

    @Override
    public void goEnd() throws Exception {
        zalmeRioPluginDataSource.goToEnd();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Comparator getDataRefComparator() {
        return null;
    }

    @Override
    public File[] getDataAsFiles() {
        return new File[0];
    }

    @Override
    public DataReferenceBuilder getDataReferenceBuilder() {
        return null;
    }

    @Override
    public String getInfo() {
        return null;
    }

    @Override
    public JobStatus getJobStatus() {
        return null;
    }

    @Override
    public String getID() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void dispose() {
    }

    /**
     * Reports false when no plugin instance exists; otherwise the plugin decides.
     */
    public boolean isConnected() {
        if (zalmeRioPluginDataSource != null) {
            return zalmeRioPluginDataSource.isConnected();
        }
        return false;
    }

    @Override
    public void setClosed(boolean isClosed) {
        super.setClosed(isClosed);
        // Only closing is forwarded; setClosed(false) does not reopen the plugin.
        if (isClosed && zalmeRioPluginDataSource != null) {
            zalmeRioPluginDataSource.close();
        }
    }

    @Override
    public long getSize() {
        return 0;
    }

    public void setAccount(PluginAccount pluginAccount) {
    }

    public PluginKey getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(PluginKey pluginKey) {
        this.pluginKey = pluginKey;
    }

    public JSONObject getUserData() {
        return userData;
    }

    public void setUserData(JSONObject userData) {
        this.userData = userData;
    }

    @Override
    public DataStatus getStatus() {
        DataStatus statusTemp = super.getStatus();

        // The plugin's last error message replaces the base status only when that status is null
        // or not failed, so an existing failure is kept.
        if (zalmeRioPluginDataSource != null && (statusTemp == null || !statusTemp.isFailed())) {
            String message = zalmeRioPluginDataSource.getLastErrorMessage();
            if (message != null) {
                // Builds a status with code 2 and the plugin's message and also stores it in the
                // inherited status field, not just the returned value.
                statusTemp = new DataStatus(2, message);
                status = statusTemp;
            }
        }

        return statusTemp;
    }

    public ZalmeRioPluginDataSource getZalmeRioPluginDataSource() {
        return zalmeRioPluginDataSource;
    }
}
