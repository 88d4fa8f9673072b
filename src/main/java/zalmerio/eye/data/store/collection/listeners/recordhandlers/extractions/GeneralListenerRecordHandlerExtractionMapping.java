/*
 * Replaces each record value with its entry in a key-to-value table loaded from properties files.
 * init loads an optional defaults file and then the main mapping file over it, so main entries win
 * on shared keys. With caching on, an empty or absent main file falls back to the alternative
 * path. extractCurrentData looks up the record text, uses the special empty and default keys for
 * blank and unmatched values, and triggers init lazily through getMapping.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class GeneralListenerRecordHandlerExtractionMapping extends GeneralListenerRecordHandlerExtractionInfo {

    /**
     * Mapping key whose value replaces a null or empty record.
     */
    public static final String XPLGEMPTY_KEY = "xplgempty";
    /**
     * Mapping key whose value replaces any record that has no entry of its own.
     */
    public static final String XPLGDEFAULT_KEY = "xplgdefault";

    /**
     * Static, so it is read once per class load; when false, the main file is read directly and
     * the defaults and alternative files are not used.
     */
    public static boolean USE_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.parser.handler.map.cache", true);

    //internal
    protected HashMap<String,String> mapping;

    protected HashMap<String,String> defaultsMapping;

    protected HashMap<String,String> alternativeMapping;

    protected String mappingPath;

    protected String defaultsMappingPath;

    protected String alternativeMappingPath;

    /**
     * Entries are merged into any existing mapping, including one given through setMapping, so
     * repeated calls add or overwrite keys instead of resetting the table.
     */
    @Override
    public void init() {
        super.init();

        if(mappingPath!=null && mappingPath.length()>0) {

            // Paths are resolved relative to the ZalmeRio root and concatenated directly, so
            // configured paths must carry their own separator.
            File mappingFile = new File(Configuration.ZALMERIO_ROOT_PATH+mappingPath).getAbsoluteFile();
            Properties cachedProperties = USE_CACHE?ZalmerioUtil.getCachedProperties(mappingFile,false, true):null;

            // The alternative file is tried only through the cache, and only when the main file
            // gave no entries.
            if(USE_CACHE && StringUtil.isNotEmpty(alternativeMappingPath) && (cachedProperties==null || cachedProperties.isEmpty())){
                mappingFile = new File(Configuration.ZALMERIO_ROOT_PATH+alternativeMappingPath).getAbsoluteFile();
                cachedProperties = USE_CACHE?ZalmerioUtil.getCachedProperties(mappingFile,false, true):null;
            }

            Properties defaultCachedProperties = null;
            if(StringUtil.isNotEmpty(defaultsMappingPath)){
                File defFile = new File(Configuration.ZALMERIO_ROOT_PATH+defaultsMappingPath).getAbsoluteFile();
                defaultCachedProperties = USE_CACHE?ZalmerioUtil.getCachedProperties(defFile,false, true):null;
            }

            // A missing file is reported only when no cached properties came back; cached content
            // is used even if the file is absent.
            if(mappingFile==null || (cachedProperties==null && !mappingFile.exists()))
                writeErrorByLogLevel("Mapping path is not exists - "+mappingPath,null);
            else {
                FileInputStream in = null;
                try {
                    Properties props = cachedProperties;
                    // The file is read from disk only when the cache gave nothing; the stream is
                    // closed in the finally block.
                    if (props == null) {
                        in = new FileInputStream(mappingFile);
                        props = new Properties();
                        props.load(in);
                    }

                    if (mapping == null)
                        mapping = new HashMap<>();

                    // Defaults go in first, so the main file's entries overwrite them.
                    if(defaultCachedProperties!=null)
                    for (Map.Entry<Object, Object> entry : defaultCachedProperties.entrySet()) {
                        String key = entry.getKey().toString();
                        String value = entry.getValue().toString();
                        mapping.put(key, value);
                    }

                    for (Map.Entry<Object, Object> entry : props.entrySet()) {
                        String key = entry.getKey().toString();
                        String value = entry.getValue().toString();
                        mapping.put(key, value);
                    }
                } catch (Exception e) {
                    // A load failure is logged and leaves whatever entries were already merged.
                    log.error("Failed to load properties file " + mappingFile, e);
                } finally {
                    if (in != null)
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                }
            }
        }
    }

    public HashMap<String, String> getMapping() {
        if(!initialiazed)
            init();
        return mapping;
    }

    public void setMapping(HashMap<String, String> mapping) {
        this.mapping = mapping;
    }

    public String getMappingPath() {
        return mappingPath;
    }

    public void setMappingPath(String mappingPath) {
        this.mappingPath = mappingPath;
    }

    public String getDefaultsMappingPath() {
        return defaultsMappingPath;
    }

    public void setDefaultsMappingPath(String defaultsMappingPath) {
        this.defaultsMappingPath = defaultsMappingPath;
    }

    public String getAlternativeMappingPath() {
        return alternativeMappingPath;
    }

    public void setAlternativeMappingPath(String alternativeMappingPath) {
        this.alternativeMappingPath = alternativeMappingPath;
    }

    //data
    @Override
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        // Example: the mapping {"1":"ERROR","xplgdefault":"OTHER"} turns "1" into "ERROR" and "7"
        // into "OTHER"; without xplgdefault, "7" stays "7". A null mapping passes every record
        // through.
        HashMap<String, String> map = getMapping();
        if(map!=null) {
            if(extractedData == null || extractedData.length() == 0){
                return map.getOrDefault(XPLGEMPTY_KEY,extractedData);
            }

            String result = map.get(extractedData);
            if (result != null)
                return result;
            else
                return map.getOrDefault(XPLGDEFAULT_KEY,extractedData);
        }else
            return extractedData;

    }

}
