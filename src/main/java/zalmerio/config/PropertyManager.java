/*
 * Holds the application's key/value settings, merged from three properties files that share one
 * base path. The defaults file and every file in a sibling "defaults" folder load first, then the
 * ".custom" file, then the user file, and each later layer overrides earlier keys.
 * setConfiguration must run first: it resolves the three files, puts a watcher on each and calls
 * init, which rebuilds the merged map, keeps the user layer apart in propUser and copies selected
 * keys into JVM system properties. Typed getters read the merged map, and saveProperties writes
 * only the user layer back.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.tools.ZalmerioSystemInfo;

public class PropertyManager {

    /**
     * OS sub-prefixes, checked after the system prefix has been stripped in
     * setAllSystemProperties.
     */
    public static final String WINDOWS_PREFIX = "windows.";
    public static final String LINUX_PREFIX = "linux.";

    static Logger log = Logger.getLogger(ClassResourceManager.class);

    public final String PROPERTIES_TAG = "PropertiesConfig";
    public final String USER_FILE_PATH_ATT = "defaultsFilePath";
    public final String DEFAULTS_FILE_SUFFIX = ".defaults";
    public final String CUSTOM_FILE_SUFFIX = ".custom";

    /**
     * Orders keys case-insensitively, with null sorting first. For example, "Alpha" and "beta"
     * compare as "alpha" and "beta", which gives a negative result. "A" and "a" are not equal, but
     * both lower-case to "a", so the result is 0.
     */
    public static final Comparator<String> KEYS_COMPARATOR = (s1, s2) -> {
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        if (s1.equals(s2)) {
            return 0;
        }
        // compare lower case strings
        return s1.toLowerCase().compareTo(s2.toLowerCase());
    };

    /**
     * The merged view that all getters read; init replaces it with a whole new map.
     */
    protected PropMap prop;
    /**
     * Only the user-file layer plus user edits; this is exactly what saveProperties persists.
     */
    protected PropMap propUser;
    private String defaultsFilePath;
    private File defaultsFile;
    private FileWatcher defaultsFileWatcher;

    private String customFilePath;
    private File customFile;
    private FileWatcher customFileWatcher;

    private String userFilePath;
    private File userFile;
    private FileWatcher userFileWatcher;

    /**
     * Keys that setUserProperty silently refuses to change; they are filled in by the constructor.
     */
    private HashSet restrictedKeys = null;

    private static class PropMap extends HashMap<String, String> {

        /**
         * Sends every entry through put one at a time, so a later source overwrites an earlier
         * value for the same key.
         */
        @Override
        public void putAll(Map<? extends String, ? extends String> other) {
            other.forEach(this::put);
        }

        public void putAll(Properties properties) {
            putAll(propToMap(properties));
        }

        public String getProperty(String key) {
            return get(key);
        }

        public String getProperty(String key, String defaultValue) {
            String value = getProperty(key);
            return value == null ? defaultValue : value;
        }

        public String setProperty(String key, String value) {
            return put(key, value);
        }
    }

    /**
     * Returns an empty map for null input. Keys and values are cast to String, so a non-String
     * entry throws ClassCastException.
     */
    public static PropMap propToMap(Properties properties) {
        PropMap result = new PropMap();
        if (properties == null) {
            return result;
        }
        properties.forEach((k, v) -> result.put((String) k, (String) v));
        return result;
    }

    public PropertyManager() {
        this.prop = new PropMap();
        this.restrictedKeys = new HashSet<>();

        this.restrictedKeys.add("zalmerio.eye.security.sessionFilter.allowedUrls");
        this.restrictedKeys.add("zalmerio.eye.security.sessionFilter.allowedStaticFiles");
        this.restrictedKeys.add("zalmerio.eye.security.sessionFilter.loginForwardUrls");
        this.restrictedKeys.add("support.fileContent.filesWhitelist");
        this.restrictedKeys.add("zalmerio.eye.security.sessionFilter.csrf.allowedUrls");
        this.restrictedKeys.add("zalmerio.eye.security.sessionFilter.enhancedSecurityMode.blockUrls");

    }

    /**
     * Reads the user file path from the first PropertiesConfig descendant of elem; if there is no
     * such element, item(0) is null and the cast object throws on use.
     */
    public void setConfiguration(Element elem) {
        elem = (Element) elem.getElementsByTagName(PROPERTIES_TAG).item(0);
        userFilePath = elem.getAttribute(USER_FILE_PATH_ATT);
        setConfiguration(userFilePath);
    }

    /**
     * The other two paths come from the user path by suffix. For example, "conf/app.properties"
     * gives "conf/app.properties.custom" and "conf/app.properties.defaults". Each path is resolved
     * against ZALMERIO_ROOT_PATH.
     */
    public void setConfiguration(String userFilePath) {
        userFile = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), userFilePath);
        userFileWatcher = new FileWatcher(userFile);
        customFilePath = userFilePath + this.CUSTOM_FILE_SUFFIX;
        customFile = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), customFilePath);
        customFileWatcher = new FileWatcher(customFile);
        defaultsFilePath = userFilePath + this.DEFAULTS_FILE_SUFFIX;
        defaultsFile = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), defaultsFilePath);
        defaultsFileWatcher = new FileWatcher(defaultsFile);
        init();
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(PROPERTIES_TAG);
        elem.setAttribute(USER_FILE_PATH_ATT, userFilePath);
        return elem;
    }

    /**
     * The map is built locally and assigned in a single step, so concurrent readers see either the
     * old or the new full map, never a partly merged one. Layer order matters: with a=1 in
     * defaults, a=2 in custom and no a in the user file, the result is a=2. Because prop is
     * replaced, values set through setProperty and unsaved setUserProperty edits are lost on every
     * reload.
     */
    protected void init() {
        PropMap prop = new PropMap();
        Properties defaults = getDefaultsProperties();
        if (defaults != null) {
            prop.putAll(defaults);
        }
        Properties custom = getCustomProperties();
        if (custom != null) {
            prop.putAll(custom);
        }
        Properties user = getUserProperties();
        if (user != null) {
            prop.putAll(user);
        }
        this.prop = prop;
        this.propUser = propToMap(user);
        setAllSystemProperties();
    }

    // Copies prefixed properties into system properties, honouring OS-specific sub-prefixes
    private void setAllSystemProperties() {
        try {
            PropMap props = this.prop;
            Set<String> allKeys = props.keySet();
            // The prefix is itself configurable through the merged properties and defaults to
            // "systemEnvironmentVariable.".
            String systemPrefix = props.getOrDefault("propertyManager.system.envVariables.keyPrefix", "systemEnvironmentVariable.");
            boolean isWindows = ZalmerioSystemInfo.isWindows();
            // For example, "systemEnvironmentVariable.windows.TEMP_DIR" becomes system property
            // "TEMP_DIR" on Windows and is skipped elsewhere. A key with no OS sub-prefix is
            // applied on every OS.
            for (String key : allKeys) {
                if (key.startsWith(systemPrefix)) {
                    String evnVariableKey = key.substring(systemPrefix.length());
                    if (evnVariableKey.startsWith(WINDOWS_PREFIX)) {
                        if (!isWindows) {
                            continue;
                        }
                        evnVariableKey = evnVariableKey.substring(WINDOWS_PREFIX.length());
                    } else if (evnVariableKey.startsWith(LINUX_PREFIX)) {
                        if (isWindows) {
                            continue;
                        }
                        evnVariableKey = evnVariableKey.substring(LINUX_PREFIX.length());
                    }
                    String evnVariableValue = props.get(key);
                    System.setProperty(evnVariableKey, evnVariableValue);
                }
            }
        } catch (Throwable e) {
            log.error("failed to initalize system environment variables ", e);
        }

    }

    public Properties getDefaultsProperties() {
        Properties result = getProperties(defaultsFile);
        if (result != null) {
            // Files in the "defaults" folder next to the defaults file override the main defaults
            // file. listFiles gives no order guarantee, so when two of those files share a key,
            // the winner depends on listing order.
            File dir = defaultsFile.getParentFile();
            File subDir = new File(dir, "defaults");
            if (subDir != null && subDir.exists()) {
                File[] files = subDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        Properties props = getProperties(file);
                        if (props != null) {
                            result.putAll(props);
                        }
                    }
                }
            }
        }
        return result;
    }

    public Properties getCustomProperties() {
        return getProperties(customFile);
    }

    public Properties getUserProperties() {
        return getProperties(userFile);
    }

    /**
     * Never returns null. A missing file yields empty Properties, and a load failure is logged and
     * returns whatever was read.
     */
    public Properties getProperties(File f) {
        Properties prop = new Properties();
        if (f != null && f.exists()) {
            FileInputStream fis = null;
            prop = new Properties();
            try {
                fis = new FileInputStream(f);
                prop.load(fis);
            } catch (Exception e) {
                log.error("Failed to load properties from file " + f, e);
            } finally {
                if (fis != null) try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }

        return prop;
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defaultValue) {
        return getProperty(key, defaultValue, true);
    }

    /**
     * A missing key is logged only when logger.isDebugMode is exactly "true" (case-sensitive),
     * while isDebugMode() accepts any case.
     */
    public String getProperty(String key, String defaultValue, boolean writeException) {
        PropMap prop = this.prop;
        String result = prop.getProperty(key);
        if (result == null) {
            boolean isDebugMode = "true".equals(prop.getProperty("logger.isDebugMode", "false"));
            if (isDebugMode)
                log.warn("Missing property " + key);
            result = defaultValue;
        }
        return result;
    }

    /**
     * Changes only the merged map. The value is not saved, and the next init overwrites it.
     */
    public void setProperty(String key, String value) {
        this.prop.setProperty(key, value);
    }

    /**
     * Restricted keys are ignored without any error. This needs init to have run, because propUser
     * is created there.
     */
    public void setUserProperty(String key, String value) {
        if (restrictedKeys != null && restrictedKeys.contains(key))
            return;
        setProperty(key, value);
        this.propUser.setProperty(key, value);
    }

    /**
     * Restores the value from the files on disk, reread at call time: custom first, then defaults,
     * otherwise the key is removed. For example, a key absent from both files disappears from the
     * merged map. Removing it from propUser keeps it out of the next save.
     */
    public void resetProperty(String key) {
        Properties customProp = getCustomProperties();
        String defaultValue = customProp.getProperty(key);
        if (defaultValue == null) {
            Properties defaultProp = getDefaultsProperties();
            defaultValue = defaultProp.getProperty(key);
        }
        if (defaultValue != null) {
            setProperty(key, defaultValue);
        } else {
            this.prop.remove(key);
        }

        this.propUser.remove(key);
    }

    /**
     * Overwrites the user file with propUser only, so inherited defaults and custom values are
     * never copied into it. Failures are logged, not thrown.
     */
    public void saveProperties() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), userFilePath));
            Properties properties = new Properties();
            properties.putAll(propUser);
            properties.store(fos, "");
        } catch (Exception e) {
            log.error("Property manager failed to store user properties - " + e.getMessage());
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }
    }

    public int getPropertyAsInt(String key) {
        return getPropertyAsInt(key, -1);
    }

    public int getPropertyAsInt(String key, int defaultValue) {
        return getPropertyAsInt(key, defaultValue, true);
    }

    /**
     * Absent or unparsable values return defaultValue. For example, "12a" fails, and so does " 5",
     * because parseInt does not trim whitespace.
     */
    public int getPropertyAsInt(String key, int defaultValue, boolean writeException) {
        String val = getProperty(key);
        if (val != null) {
            try {
                return Integer.parseInt(val);
            } catch (Exception ex) {
                log.error("Property manager failed in parsing to integer [key=" + key + " ,value=" + val + "]");
            }
        }
        return defaultValue;
    }

    public long getPropertyAsLong(String key) {
        return getPropertyAsLong(key, -1);
    }

    public long getPropertyAsLong(String key, long defaultValue) {
        return getPropertyAsLong(key, defaultValue, true);
    }

    public long getPropertyAsLong(String key, long defaultValue, boolean writeException) {
        String val = getProperty(key);
        if (val != null) {
            try {
                return Long.parseLong(val);
            } catch (Exception ex) {
                log.error("Property manager failed in parsing to long [key=" + key + " ,value=" + val + "]");
            }
        }
        return defaultValue;
    }

    public double getPropertyAsDouble(String key) {
        return getPropertyAsDouble(key, -1);
    }

    public double getPropertyAsDouble(String key, double defaultValue) {
        return getPropertyAsDouble(key, defaultValue, true);
    }

    public double getPropertyAsDouble(String key, double defaultValue, boolean writeException) {
        String val = getProperty(key);
        if (val != null) {
            try {
                return Double.parseDouble(val);
            } catch (Exception ex) {
                log.error("Property manager failed in parsing to double [key=" + key + " ,value=" + val + "]");
            }
        }
        return defaultValue;
    }

    public boolean getPropertyAsBoolean(String key) {
        return getPropertyAsBoolean(key, false);
    }

    public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
        return getPropertyAsBoolean(key, defaultValue, true);
    }

    /**
     * Any present value other than "true" (ignoring case) yields false, even when defaultValue is
     * true. For example, "yes" gives false.
     */
    public boolean getPropertyAsBoolean(String key, boolean defaultValue, boolean writeException) {
        String val = getProperty(key);
        if (val != null) {
            return val.equalsIgnoreCase("true");
        }
        return defaultValue;
    }

    public String[] getPropertyAsStringArray(String key) {
        return getPropertyAsStringArray(key, null);
    }

    public String[] getPropertyAsStringArray(String key, String defaultValue) {
        return getPropertyAsStringArray(key, defaultValue, ",");
    }

    /**
     * The separator is a regular expression for String.split, and parts are not trimmed. "a, b"
     * gives "a" and " b", "a,b," drops the trailing empty part, and an invalid pattern is logged
     * and gives null. It also returns null when there is neither a value nor a default.
     */
    public String[] getPropertyAsStringArray(String key, String defaultValue, String separator) {
        String val = this.getProperty(key);
        if (val == null) {
            val = defaultValue;
        }
        if (val != null) {
            try {
                return val.split(separator);
            } catch (Exception e) {
                log.error("Property manager failed in parsing to String array [key=" + key + " ,value=" + val + "]");
            }
        }
        return null;
    }

    public Set<String> getPropertyAsStringSet(String key) {
        return getPropertyAsStringSet(key, (String) null);
    }

    /**
     * The string default is split like a real value. With neither a value nor a default, an empty
     * set is returned, never null.
     */
    public Set<String> getPropertyAsStringSet(String key, String defaultValue) {
        String[] val = getPropertyAsStringArray(key, defaultValue);
        if (val != null) {
            try {
                return new HashSet(Arrays.asList(val));
            } catch (Exception e) {
                log.error("Property manager failed in parsing to String set [key=" + key + " ,value=" + this.getProperty(key) + "]");
            }
        }
        return new HashSet<>();
    }

    /**
     * When the key is missing, the given set is returned as is, which may be null.
     */
    public Set<String> getPropertyAsStringSet(String key, Set<String> defaultValue) {
        String[] val = getPropertyAsStringArray(key);
        if (val != null) {
            try {
                return new HashSet(Arrays.asList(val));
            } catch (Exception e) {
                log.error("Property manager failed in parsing to String set [key=" + key + " ,value=" + this.getProperty(key) + "]");
            }
        }
        return defaultValue;
    }

    /**
     * Keys come back in KEYS_COMPARATOR order, or as an empty list when there are no properties.
     */
    public List<String> getAllPropertiesKeys() {
        List<String> allKeys = new LinkedList<>();
        if (MapUtils.isNotEmpty(prop)) {
            allKeys = prop.keySet().stream().sorted(KEYS_COMPARATOR).collect(Collectors.toList());
        }
        return allKeys;
    }

    /**
     * Because || short-circuits, once one watcher reports a change the remaining watchers are not
     * asked in this call. The watchers exist only after setConfiguration.
     */
    public synchronized void checkForChanged() {
        if (this.userFileWatcher.isFileChanged(true) || this.customFileWatcher.isFileChanged(true) || this.defaultsFileWatcher.isFileChanged(true)) {
            init();
        }
    }

    public boolean isDebugMode() {
        return getPropertyAsBoolean("logger.isDebugMode", false, false);
    }

    /**
     * Returns the live set, so changes made by callers affect setUserProperty.
     */
    public HashSet getRestrictedKeys() {
        return this.restrictedKeys;
    }

    public String getUserProperty(String key) {
        return this.propUser.getProperty(key);
    }

}
