/*
 * Pulls values out of JSON record text using configured "->" paths and passes them on through the
 * handler data. init turns the string settings into parsed JsonExtractionInfo and
 * JsonExtractionInfoArr lookups. extractCurrentData parses each record with json-simple or
 * fastjson2, chosen by a configuration property, and both branches run the same steps. They copy
 * each shared-key path into the handler data and replace the record with the jsonKey value. When
 * the inherited sharedKey is set, they also rebuild a reduced JSON holding only the keep-only
 * paths and hand it to updateSharedData. If init has not run, the first record that looks like
 * JSON triggers it.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import com.alibaba.fastjson2.JSON;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.util.Pair;
import zalmerio.eye.util.StringUtil;

public class GeneralListenerRecordHandlerExtractionJson extends GeneralListenerRecordHandlerExtractionInfo {

    //fields
    protected String jsonKey;

    /**
     * Maps a shared-data name to a path spec; each value found in a record is added to the handler
     * data under that name.
     */
    protected Map<String,String> jsonSharedKeys;

    /**
     * Maps a target path in the reduced JSON to a source path spec in the record; when null, init
     * uses jsonSharedKeys instead, reading its names as target paths.
     */
    protected Map<String,String> jsonKeepOnlyKeys;

    /**
     * When true, a record that fails to parse, or whose jsonKey path finds nothing, yields null
     * instead of the raw text.
     */
    protected boolean ignoreEmpty = true;

    /**
     * Read from configuration when the instance is created, defaulting to false, and selects the
     * fastjson2 branch over json-simple.
     */
    protected boolean useFastJson = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.parser.handler.json.useFastJson", false);

    //internal
    @JsonIgnore
    protected org.json.simple.parser.JSONParser jsonParser;

    /**
     * Parsed form of jsonKey; stays null when jsonKey is empty, and then the record text itself is
     * the result unless a sharedKey is set.
     */
    @JsonIgnore
    protected JsonExtractionInfo jsonKeyInfo;

    /**
     * Parsed form of jsonSharedKeys, skipping entries whose path is null or empty; stays null when
     * that map is empty.
     */
    @JsonIgnore
    protected Map<String, JsonExtractionInfo> jsonSharedKeysInfo;

    /**
     * One pair per keep-only entry: the target path split on "->" and the source path spec; null
     * unless a sharedKey is set and the chosen map has entries.
     */
    @JsonIgnore
    protected List<Pair<JsonExtractionInfoArr,JsonExtractionInfo>> keepOnlyInfos;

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

    public Map<String, String> getJsonKeepOnlyKeys() {
        return jsonKeepOnlyKeys;
    }

    public void setJsonKeepOnlyKeys(Map<String, String> jsonKeepOnlyKeys) {
        this.jsonKeepOnlyKeys = jsonKeepOnlyKeys;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    /**
     * Rebuilds the derived lookups from the current settings, so it must run again after a setter
     * changes them; the extract methods call it only while the inherited initialiazed flag is
     * false.
     */
    @Override
    public void init() {
        super.init();

        if(StringUtil.isNotEmpty(jsonKey))
            jsonKeyInfo = new JsonExtractionInfo(jsonKey);

        if(MapUtils.isNotEmpty(jsonSharedKeys)){
            jsonSharedKeysInfo = new HashMap<>();

            for(Map.Entry<String,String> entry:jsonSharedKeys.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                if(value!=null && value.length()>0)
                    jsonSharedKeysInfo.put(key, new JsonExtractionInfo(value));
            }
        }

        if(StringUtil.isNotEmpty(getSharedKey())) {
            // Keep-only entries fall back to the shared-key map, so the paths that feed shared
            // data also shape the reduced JSON.
            Map<String, String> sharedKeysMap = jsonKeepOnlyKeys == null ? jsonSharedKeys : jsonKeepOnlyKeys;
            if (MapUtils.isNotEmpty(sharedKeysMap)) {
                // Entries with an empty target or source are dropped, and both sides are parsed
                // here so that per-record work is only lookups.
                keepOnlyInfos = sharedKeysMap.entrySet().stream()
                        .filter(e -> StringUtil.isAllNotEmpty(e.getKey(), e.getValue()))
                        .map(e -> Pair.of(new JsonExtractionInfoArr(e.getKey()), new JsonExtractionInfo(e.getValue())))
                        .collect(Collectors.toList());
            }

        }
    }

    /**
     * Both branches return null for null input, and the untouched text for blank text or text that
     * does not start with "{" and end with "}"; otherwise they follow the same steps.
     */
    @Override
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        if(useFastJson)
            return extractCurrentDataFast(data,extractedData);
        else
            return extractCurrentDataSimple(data,extractedData);

    }
    private String extractCurrentDataSimple(GeneralListenerHandlerData data, String extractedData) {

        //empty data -> return null or original text from back
        if(extractedData==null)
            return extractedData;

        final String json = extractedData.trim();
        if(json.length()==0)
            return extractedData;

        // Plain lines pass through without a parse attempt, e.g. "error 42" is returned as is.
        if(!json.startsWith("{") || !json.endsWith("}"))
            return extractedData;

        // Lazy setup covers handlers used without an explicit init, and happens only once the text
        // looks like JSON.
        if(!initialiazed)
            init();

        if(jsonParser==null)
            jsonParser = new org.json.simple.parser.JSONParser();

        // With ignoreEmpty, a record whose configured jsonKey path is not found, or that fails to
        // parse, yields null instead of the raw text. Without a jsonKey (and no sharedKey) the raw
        // text is kept.
        String result = isIgnoreEmpty()?null:extractedData;
        org.json.simple.JSONObject jsonObj = null;

        try {
            // A parse failure is logged and returns null or the raw text, depending on
            // ignoreEmpty, before any shared data is touched.
            jsonObj = (org.json.simple.JSONObject) jsonParser.parse(json);
        } catch (Exception e) {
            log.error("Failed to parse json string "+json,e);
            return result;
        }

        // Shared values are added only when handler data is supplied; a path that finds nothing
        // adds no entry rather than a null.
        if(jsonSharedKeysInfo!=null && data!=null){
            for(Map.Entry<String,JsonExtractionInfo> stringJsonExtractionInfoEntry:jsonSharedKeysInfo.entrySet()){
                String key = stringJsonExtractionInfoEntry.getKey();
                String extracted = stringJsonExtractionInfoEntry.getValue().extractSimple(jsonObj);
                if(extracted!=null)
                    data.addSharedData(key,extracted);
            }
        }

        // A found jsonKey value replaces the result; otherwise the earlier default stays, e.g.
        // with ignoreEmpty and jsonKey "msg", the record {"level":"x"} returns null.
        if(jsonKeyInfo!=null){
            String extracted = jsonKeyInfo.extractSimple(jsonObj);
            if(extracted!=null)
                result = extracted;
        }
        else if(StringUtil.isEmpty(getSharedKey()))
            result = extractedData;

        // updateSharedData receives the reduced JSON string, or null when keepOnlyInfos is null.
        if(StringUtil.isNotEmpty(getSharedKey())){
            String keepOnlyJsonAsStr = getKeepOnlyJsonAsStrSimple(jsonObj);
            updateSharedData(data,keepOnlyJsonAsStr);
        }

        return result;
    }

    /**
     * Builds a new object holding only the keep-only values at their target paths, creating nested
     * objects on the way; e.g. target "k->name->pod" with value "myPod" gives
     * {"k":{"name":{"pod":"myPod"}}}. Values are stored as the strings the extractors return.
     */
    private String getKeepOnlyJsonAsStrFast(com.alibaba.fastjson2.JSONObject origJson){
        if(keepOnlyInfos!=null){
            com.alibaba.fastjson2.JSONObject keepOnlyJsonObj = new com.alibaba.fastjson2.JSONObject();
            for(Pair<JsonExtractionInfoArr,JsonExtractionInfo> pair:keepOnlyInfos){
                String extracted = pair.getValue().extractFast(origJson);
                if(extracted!=null){
                    //build json if neccessery
                    com.alibaba.fastjson2.JSONObject node;
                    JsonExtractionInfoArr jsonExtractionInfo = pair.getKey();
                    String[] arr = jsonExtractionInfo.arr;
                    if(arr==null)
                        continue;

                    node = keepOnlyJsonObj;
                    for(int i=0;i<arr.length;i++){
                        String subKey = arr[i];
                        // Existing objects are reused, so targets sharing a prefix, such as
                        // "k->host" and "k->name->pod", end up under one "k" object.
                        Object next = node.get(subKey);
                        if(next instanceof com.alibaba.fastjson2.JSONObject){
                            node = (com.alibaba.fastjson2.JSONObject) next;
                        }else if(next==null){
                            if(i==arr.length-1) {
                                node.put(subKey, extracted);
                                break;
                            }else {
                                next = new com.alibaba.fastjson2.JSONObject();
                                node.put(subKey, next);
                                node = (com.alibaba.fastjson2.JSONObject) next;
                            }
                        }
                    }
                }

            }
            // Serialized even when nothing matched, so the caller then gets "{}" rather than null.
            return keepOnlyJsonObj.toJSONString();
        }
        return null;
    }

    /**
     * Same construction as getKeepOnlyJsonAsStrFast, using json-simple objects to match the
     * json-simple parsing branch.
     */
    private String getKeepOnlyJsonAsStrSimple(org.json.simple.JSONObject origJson) {
        if(keepOnlyInfos!=null){
            org.json.simple.JSONObject keepOnlyJsonObj = new org.json.simple.JSONObject();
            for(Pair<JsonExtractionInfoArr,JsonExtractionInfo> pair:keepOnlyInfos){
                String extracted = pair.getValue().extractSimple(origJson);
                if(extracted!=null){
                    //build json if necessary
                    org.json.simple.JSONObject node;
                    JsonExtractionInfoArr jsonExtractionInfo = pair.getKey();
                    String[] arr = jsonExtractionInfo.arr;
                    if(arr==null)
                        continue;

                    node = keepOnlyJsonObj;
                    for(int i=0;i<arr.length;i++){
                        String subKey = arr[i];
                        Object next = node.get(subKey);
                        if(next instanceof org.json.simple.JSONObject){
                            node = (org.json.simple.JSONObject) next;
                        }else if(next==null){
                            if(i==arr.length-1) {
                                node.put(subKey, extracted);
                                break;
                            }else {
                                next = new org.json.simple.JSONObject();
                                node.put(subKey, next);
                                node = (org.json.simple.JSONObject) next;
                            }
                        }
                    }
                }

            }
            return keepOnlyJsonObj.toJSONString();
        }
        return null;
    }

    /**
     * Mirrors extractCurrentDataSimple over fastjson2 objects; a change to one branch needs the
     * same change in the other, or the two configurations behave differently.
     */
    private String extractCurrentDataFast(GeneralListenerHandlerData data, String extractedData) {

        //empty data -> return null or original text from back
        if(extractedData==null)
            return extractedData;

        final String json = extractedData.trim();
        if(json.length()==0)
            return extractedData;

        if(!json.startsWith("{") || !json.endsWith("}"))
            return extractedData;

        if(!initialiazed)
            init();

        String result = isIgnoreEmpty()?null:extractedData;
        com.alibaba.fastjson2.JSONObject jsonObj = null;

        try {
            jsonObj = JSON.parseObject(json);
        } catch (Exception e) {
            log.error("Failed to parse json string "+json,e);
            return result;
        }

        if(jsonSharedKeysInfo!=null && data!=null){
            for(Map.Entry<String,JsonExtractionInfo> stringJsonExtractionInfoEntry:jsonSharedKeysInfo.entrySet()){
                String key = stringJsonExtractionInfoEntry.getKey();
                String extracted = stringJsonExtractionInfoEntry.getValue().extractFast(jsonObj);
                if(extracted!=null)
                    data.addSharedData(key,extracted);
            }
        }

        if(jsonKeyInfo!=null){
            String extracted = jsonKeyInfo.extractFast(jsonObj);
            if(extracted!=null)
                result = extracted;
        }
        else if(StringUtil.isEmpty(getSharedKey()))
            result = extractedData;

        if(StringUtil.isNotEmpty(getSharedKey())){
            String keepOnlyJsonAsStr = getKeepOnlyJsonAsStrFast(jsonObj);
            updateSharedData(data,keepOnlyJsonAsStr);
        }

        return result;
    }

    /**
     * A path spec with comma-separated alternatives; extraction returns the first alternative that
     * finds a non-null value, e.g. "a->b, c" on {"c":1} gives "1".
     */
    public static class JsonExtractionInfo {

        List<JsonExtractionInfoArr> list;

        public JsonExtractionInfo() {
        }

        public JsonExtractionInfo(String text) {
            parse(text);
        }

        public void parse(String text) {
            if(text!=null){
                // Blank alternatives are dropped, so "a,,b" yields two paths; a null text leaves
                // list null, and every extraction then returns null.
                String[] values = text.split(",");
                list = new ArrayList<>();
                for(String value:values) {
                    value = value.trim();
                    if(value.length()>0)
                        list.add(new JsonExtractionInfoArr(value));
                }
            }
        }

        public String extractSimple(org.json.simple.JSONObject jsonObj){
            if(list!=null){
                for(JsonExtractionInfoArr jsonExtractionInfoArr : list){
                    String result = jsonExtractionInfoArr.extractSimple(jsonObj);
                    if(result!=null)
                        return result;
                }
            }
            return null;
        }

        public String extractFast(com.alibaba.fastjson2.JSONObject jsonObj){
            if(list!=null){
                for(JsonExtractionInfoArr jsonExtractionInfoArr : list){
                    String result = jsonExtractionInfoArr.extractFast(jsonObj);
                    if(result!=null)
                        return result;
                }
            }
            return null;
        }
    }

    /**
     * One nested key path, e.g. "k -> host" becomes ["k","host"] after trimming.
     */
    public static class JsonExtractionInfoArr{

        String[] arr;

        public JsonExtractionInfoArr() {
        }

        public JsonExtractionInfoArr(String text) {
            parse(text);
        }

        public void parse(String text) {
            if(text!=null) {
                arr = text.split("->");
                for(int i=0;i<arr.length;i++)
                    arr[i] = arr[i].trim();

            }

        }

        /**
         * Walks every key but the last through nested objects and returns the last value's
         * toString, so numbers, arrays and objects come back as text; a missing or non-object step
         * returns null. E.g. "k->host" on {"k":{"host":"h"}} gives "h", and on {"k":"s"} gives
         * null.
         */
        public String extractSimple(org.json.simple.JSONObject jsonObj){
            if(arr!=null && arr.length>0){
                for(int i=0;i<arr.length-1;i++){
                    if(jsonObj==null)
                        return null;

                    Object value = jsonObj.get(arr[i]);
                    if(!(value instanceof org.json.simple.JSONObject))
                        return null;

                    jsonObj = (org.json.simple.JSONObject)value;
                }

                Object value = jsonObj.get(arr[arr.length-1]);
                if(value!=null)
                    return value.toString();

            }
            return null;
        }

        /**
         * Same walk as extractSimple, over fastjson2 objects.
         */
        public String extractFast(com.alibaba.fastjson2.JSONObject jsonObj){
            if(arr!=null && arr.length>0){
                for(int i=0;i<arr.length-1;i++){
                    if(jsonObj==null)
                        return null;

                    Object value = jsonObj.get(arr[i]);
                    if(!(value instanceof com.alibaba.fastjson2.JSONObject))
                        return null;

                    jsonObj = (com.alibaba.fastjson2.JSONObject)value;
                }

                Object value = jsonObj.get(arr[arr.length-1]);
                if(value!=null)
                    return value.toString();

            }
            return null;
        }


    }

    //for test purpose
    public static void main(String[] args) {
        // Manual check: keep-only target paths identical to their source paths should rebuild the
        // sample document, and the second printed line compares the rebuilt document with the
        // original.
        String json = "{\n" +
                "\t\t\"kubernetes\": {\n" +
                "\t\t\t\"host\": \"myHost\",\n" +
                "\t\t\t\"container_name\": \"myContainerName\",\n" +
                "\t\t\t\"name\": {\n" +
                "\t\t\t\t\"pod_name\": \"myPod\",\n" +
                "\t\t\t\t\"namespace_name\": \"myNameSpace\"\n" +
                "\t\t\t}\n" +
                "\t\t}\n" +
                "\t}\n";
        GeneralListenerRecordHandlerExtractionJson extractionJson = new GeneralListenerRecordHandlerExtractionJson();
        Map<String,String> map = new HashMap<>();
        map.put("kubernetes->host","kubernetes->host");
        map.put("kubernetes->container_name","kubernetes->container_name");
        map.put("kubernetes->name->pod_name","kubernetes->name->pod_name");
        map.put("kubernetes->name->namespace_name","kubernetes->name->namespace_name");


        extractionJson.jsonKeepOnlyKeys = map;
        // init builds keepOnlyInfos only when getSharedKey is non-empty, so the key is set before
        // init is called.
        extractionJson.sharedKey = "sharedKey";
        extractionJson.init();

        org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
        try {
            org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject)parser.parse(json);
            String keepOnlyJsonAsStrSimple = extractionJson.getKeepOnlyJsonAsStrSimple(jsonObj);
            System.out.println(keepOnlyJsonAsStrSimple);
            System.out.println(jsonObj.equals(parser.parse(keepOnlyJsonAsStrSimple)));
        } catch (org.json.simple.parser.ParseException e) {
            e.printStackTrace();
        }

    }

}
