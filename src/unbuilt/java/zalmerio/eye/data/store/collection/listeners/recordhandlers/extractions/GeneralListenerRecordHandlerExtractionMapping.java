/*
 * Translates a value through a lookup table. The table holds the entries of a properties file
 * named by mappingPath under Configuration.ZALMERIO_ROOT_PATH plus any entries set directly.
 * extractCurrentData goes through getMapping, which runs init() on first use to load the file. The
 * xplgempty entry gives the output for null or empty input and xplgdefault the output for values
 * with no entry; each falls back to the input itself when absent.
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

public class GeneralListenerRecordHandlerExtractionMapping extends GeneralListenerRecordHandlerExtractionInfo {
    
    public static final String XPLGEMPTY_KEY = "xplgempty";
    public static final String XPLGDEFAULT_KEY = "xplgdefault";
    
    protected HashMap<String, String> mapping;
    protected String mappingPath;
    
    @Override
    public void init() {
        super.init();
        if (mappingPath!=null && mappingPath.length()>0) {
            File f = new File(Configuration.ZALMERIO_ROOT_PATH+mappingPath).getAbsoluteFile();
            // File entries overwrite entries set directly. Load errors are logged and swallowed,
            // while a missing file is reported through writeErrorByLogLevel so that errorLogLevel
            // can quiet it.
            if (f!=null && f.exists()) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(f);
                    Properties prop = new Properties();
                    prop.load(in);
                    if (mapping==null) {
                        mapping = new HashMap<>();
                    }
                    for(Map.Entry<Object, Object> entry: prop.entrySet()) {
                        String key = entry.getKey().toString();
                        String value = entry.getValue().toString();
                        mapping.put(key, value);
                    }
                } 
                catch(Exception e) {
                    log.error("Failed to load properties file " + f,  e);
                }
                finally {
                    if (in!=null) {
                        try {
                            in.close();
                        } catch(IOException e) {
                        }
                    }
                }
            }
            else {
                writeErrorByLogLevel("Mapping path is not exists - "+mappingPath, null);
            }
        }
    }



    public HashMap<String, String> getMapping() {
        if (!initialiazed) {
            init();
        }
        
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
    
    @Override
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        // Example with mapping {"1":"ON","xplgdefault":"OTHER"}: "1" gives "ON", "7" gives
        // "OTHER", and "" stays "" because there is no xplgempty. Without xplgdefault, "7" would
        // pass through unchanged.
        HashMap<String, String> map = getMapping();
        if (map!=null) {
            if (extractedData==null || extractedData.length()==0) {
                return map.getOrDefault(XPLGEMPTY_KEY, extractedData);
            }
            else {
                String result = map.get(extractedData);
                if (result!=null) {
                    return result;
                }
                return map.getOrDefault(XPLGDEFAULT_KEY, extractedData);
            }
        }
        // With no mapping at all the step passes its input through unchanged.
        return extractedData;
    }
    
    
    
}
