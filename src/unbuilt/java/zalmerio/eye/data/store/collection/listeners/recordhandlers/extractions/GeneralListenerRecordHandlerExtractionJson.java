/*
 * Parses the value as a JSON object and pulls fields out of it by path. jsonKey selects the
 * returned value, and jsonSharedKeys maps shared-data keys to paths whose values are published for
 * other steps. Each path spec is a comma-separated list of alternatives, and each alternative is a
 * "->"-separated chain of nested object keys; the first alternative that resolves wins. init()
 * compiles the specs into JsonExtractionInfo objects lazily, on the first value that looks like
 * JSON.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;

public class GeneralListenerRecordHandlerExtractionJson extends GeneralListenerRecordHandlerExtractionInfo {
    
    protected String jsonKey;
    protected Map<String, String> jsonSharedKeys;
    /**
     * Default true: when parsing fails, or jsonKey is set but none of its paths resolves, the
     * result is null rather than the original text.
     */
    protected boolean ignoreEmpty = true;
    
    @JsonIgnore
    protected JSONParser jsonParser;
    
    @JsonIgnore
    protected JsonExtractionInfo jsonKeyInfo;
    
    @JsonIgnore
    protected Map<String,JsonExtractionInfo> jsonSharedKeysInfo;
    
    
    public GeneralListenerRecordHandlerExtractionJson() {
    }

    public String getJsonKey() {
        return jsonKey;
    }

    public void setJsonKey(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    public Map<String, String> getJsonSharedKeys() {
        return jsonSharedKeys;
    }

    public void setJsonSharedKeys(Map<String, String> jsonSharedKeys) {
        this.jsonSharedKeys = jsonSharedKeys;
    }
    
    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }
    
    
    @Override
    public void init() {
        super.init();
        if (jsonKey!=null && jsonKey.length()>0) {
            jsonKeyInfo = new JsonExtractionInfo(jsonKey);
        }
        if (jsonSharedKeys!=null && jsonSharedKeys.size()>0) {
            jsonSharedKeysInfo = new HashMap<>();
            for(Map.Entry<String, String> entry: jsonSharedKeys.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null or empty path are dropped and never published.
                if (value!=null && value.length()>0) {
                    jsonSharedKeysInfo.put(key, new JsonExtractionInfo(value));
                }
            }
        }
    }
    
    @Override
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        if (extractedData==null) {
            return extractedData;
        }
        String json = extractedData.trim();
        // Null, blank, or text not wrapped in braces, such as "[1,2]" or "abc", is returned
        // unchanged and untrimmed, with no parse and no shared data.
        if (json.length()==0 ||
            !json.startsWith("{") || 
            !json.endsWith("}")) {
            return extractedData;
        }
        if (!initialiazed) {
            init();
        }
        if (jsonParser==null) {
            jsonParser = new JSONParser();
        }
        String result = isIgnoreEmpty() ? null : extractedData;
        JSONObject jsonObj = null;
        try {
            // Text that passed the brace check and parses is a JSON object, which the cast relies
            // on.
            jsonObj = (JSONObject) jsonParser.parse(json);
        } catch(Exception e) {
            log.error("Failed to parse json string " + json, e);
            return result;
        }
        // Shared values are published before the result is chosen, and only those whose path
        // resolved.
        if (jsonSharedKeysInfo!=null && data!=null) {
            for(Map.Entry<String,JsonExtractionInfo> entry: jsonSharedKeysInfo.entrySet()) {
                String key = entry.getKey();
                String str = entry.getValue().extract(jsonObj);
                if (str!=null) {
                    data.addSharedData(key, str);
                }
            }
        }
        if (jsonKeyInfo!=null) {
            String str = jsonKeyInfo.extract(jsonObj);
            if (str!=null) {
                result = str;
            }
        } else {
            result = extractedData;
        }
        return result;
    }
    
    /**
     * Example: "a->b, c" compiles to the alternatives [a,b] and [c]. On {"c":5} the first fails
     * because "a" is absent, and the second gives "5".
     */
    public static class JsonExtractionInfo {
        List<JsonExtractionInfoArr> list;
        
        public JsonExtractionInfo() {
        }
        
        public JsonExtractionInfo(String str) {
            parse(str);
        }
        
        public void parse(String str) {
            if (str!=null) {
                String[] values = str.split(",");
                list = new ArrayList<>();
                for(String value: values) {
                    value = value.trim();
                    if (value.length()>0) {
                        list.add(new JsonExtractionInfoArr(value));
                    }
                }
            }
        }
        
        public String extract(JSONObject jsonObj) {
            if (list!=null) {
                for(JsonExtractionInfoArr jsonExtractionInfoArr: list) {
                    String result = jsonExtractionInfoArr.extract(jsonObj);
                    if (result!=null) {
                        return result;
                    }
                }
            }
            return null;
        }
    }
    
    public static class JsonExtractionInfoArr {
        String[] arr;
        
        public JsonExtractionInfoArr() {
        }
        
        public JsonExtractionInfoArr(String str) {
            parse(str);
        }
        
        public void parse(String str) {
            if (str!=null) {
                arr = str.split("->");
                for(int i=0; i<arr.length; i++) {
                    arr[i] = arr[i].trim();
                }
            }
        }
        
        /**
         * Every key but the last must lead to a nested object, or the result is null. Example:
         * "a->b" on {"a":{"b":"x"}} gives "x", but on {"a":"s"} it gives null. The final value is
         * converted with toString.
         */
        public String extract(JSONObject jsonObj) {
            if (arr!=null && arr.length>0) {
                for(int i=0; i<arr.length-1; i++) {
                    if (jsonObj==null) {
                        return null;
                    }
                    Object obj = jsonObj.get(arr[i]);
                    if (!(obj instanceof JSONObject)) {
                        return null;
                    }
                    jsonObj = (JSONObject)obj;
                }
                Object obj = jsonObj.get(arr[arr.length-1]);
                if (obj!=null) {
                    return obj.toString();
                }
            }
            return null;
        }
    }
}
