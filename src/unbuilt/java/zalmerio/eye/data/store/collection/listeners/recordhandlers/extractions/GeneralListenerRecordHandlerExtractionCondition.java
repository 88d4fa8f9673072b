/*
 * Picks one of several named extraction definitions for each value and delegates to it. The
 * incoming value is looked up in the conditions map to get a definition key, with the xplgdefault
 * and xplgempty entries as fallbacks. That map holds the entries from a properties file under
 * Configuration.ZALMERIO_ROOT_PATH merged over any set directly. The chosen definition then runs
 * its full extractColumnData. init() loads the file lazily on first use, while init(request) must
 * run before extraction so the definitions resolve their column indexes.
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
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;

public class GeneralListenerRecordHandlerExtractionCondition extends GeneralListenerRecordHandlerExtractionInfo {
    
    protected HashMap<String, GeneralListenerRecordHandlerExtractionInfo> definitions;
    protected HashMap<String, String> conditions;
    protected String conditionPath;
    
    @Override
    public void init() {
        super.init();
        if (conditionPath!=null && conditionPath.length()>0) {
            // The path is resolved under the root path. File entries are put over existing map
            // entries, so for a duplicate key the file value wins.
            File f = new File(Configuration.ZALMERIO_ROOT_PATH+conditionPath).getAbsoluteFile();
            if (f!=null && f.exists()) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(f);
                    Properties prop = new Properties();
                    prop.load(in);
                    if (conditions==null) {
                        conditions = new HashMap<>();
                    }
                    for(Map.Entry<Object, Object> entry: prop.entrySet()) {
                        String key = entry.getKey().toString();
                        String value = entry.getValue().toString();
                        conditions.put(key, value);
                    }
                } 
                catch(Exception e) {
                    // Errors are logged and not rethrown, so extraction goes on with the
                    // conditions as they stood.
                    log.error("Failed to load conditions mapping file file " + f,  e);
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
                log.error("Conditions mapping is not exists - "+conditionPath);
            }
        }
    }
    
    @Override
    public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
        super.init(request);
        
        if (definitions!=null) {
            // Each definition is initialised with the same request. A definition with no group
            // separator of its own inherits this step's separator, which Fixed needs when it joins
            // its name to the value.
            for(GeneralListenerRecordHandlerExtractionInfo value: definitions.values()) {
                value.init(request);
                if (value.getGroupSep()==null) {
                    value.setGroupSep(getGroupSep());
                }
            }
        }
    }
    
    @Override
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        // Null input returns null at once without consulting any definition, unlike an empty
        // string, which is routed through xplgempty.
        if (extractedData==null) {
            return null;
        }
        if (!initialiazed) {
            init();
        }
        if (definitions!=null) {
            // Example with conditions {"ERR":"errDef","xplgdefault":"otherDef"}: "ERR" selects
            // errDef, "WARN" selects otherDef, and "" selects the value of xplgempty or nothing.
            // Without a conditions map the value itself is the definition key.
            String key = extractedData;
            if (conditions!=null) {
                String tmpKey = null;
                if (key!=null && key.length()!=0) {
                    tmpKey = conditions.get(key);
                    if (tmpKey==null) {
                        tmpKey = conditions.get("xplgdefault");
                    }
                }
                else {
                    tmpKey = conditions.get("xplgempty");
                }
                key = tmpKey;
            }
            
            // A missing key falls to the definition named xplgempty, and an unknown key falls to
            // xplgdefault.
            if (key==null || key.length()==0) {
                key =  "xplgempty";
            }
            GeneralListenerRecordHandlerExtractionInfo defInfo = definitions.get(key);
            if (defInfo==null) {
                defInfo = definitions.get("xplgdefault");
            }
            if (defInfo!=null) {
                // The delegate gets the raw value, not the key. It may still replace that value
                // with its own column or shared data, and it stores its result under its own
                // shared key.
                return defInfo.extractColumnData(data, extractedData);
            }
        }
        return null;
    }
    


    /**
     * These getters run init() on first access, so reading a property can trigger the file load.
     * Setters don't reset the flag, so a path set after init() is never loaded.
     */
    public HashMap<String, GeneralListenerRecordHandlerExtractionInfo> getDefinitions() {
        if (!initialiazed) {
            init();
        }
        return definitions;
    }

    public void setDefinitions(HashMap<String, GeneralListenerRecordHandlerExtractionInfo> definitions) {
        this.definitions = definitions;
    }

    public HashMap<String, String> getConditions() {
        if (!initialiazed) {
            init();
        }
        return conditions;
    }

    public void setConditions(HashMap<String, String> conditions) {
        this.conditions = conditions;
    }

    public String getConditionPath() {
        if (!initialiazed) {
            init();
        }
        return conditionPath;
    }

    public void setConditionPath(String conditionPath) {
        this.conditionPath = conditionPath;
    }
    
}
