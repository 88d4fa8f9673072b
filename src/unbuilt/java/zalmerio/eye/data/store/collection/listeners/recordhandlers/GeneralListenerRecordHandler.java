/*
 * Turns a raw log record into a ListenerLogRecordWrapper by extracting the message, log name, host
 * name, log path, template and app tags. Each of these comes from a per-type
 * GeneralListenerRecordHandlerInfo keyed by a fixed type string, with a fallback to the
 * LogNameExtractor's predefined patterns of the same type name. transformRecord initializes
 * lazily, runs the shared extractions, then fills one GeneralListenerHandlerData in a fixed order.
 * A mandatory type that yields nothing sets the ignore flag; every later lookup then
 * short-circuits and no wrapper is returned. getKeys and clone support registering templates and
 * creating per-account runtime copies.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.collection.listeners.ListenerLogRecordWrapper;
import zalmerio.eye.data.store.collection.listeners.ListenerRecordHandler;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionInfo;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.naming.LogNameExtractor;
import zalmerio.eye.util.naming.LogNameWrapper;
import zalmerio.eye.util.naming.LogNamingQuery;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class GeneralListenerRecordHandler extends ListenerRecordHandler implements Cloneable{
    protected String listenerType;
    protected String [] listenerTypes;
    protected String [] appTags;
    /**
     * Maps header names to expected values; DynamicListenersRecordHandlerFactory picks this
     * handler when a record's field equals the value stored under the column's header name.
     */
    protected HashMap<String, Object> associateColumns = null;
    protected String [] associateHeaderColumnsNames = null;
    protected String listenerAccountInfoId;
    /**
     * Set on runtime copies; init only initializes extractions when this is present.
     */
    protected RecordMask recordMask;
    protected TemplateManager templatesMgr = null;
    /**
     * Keys are the type strings used by the update methods: "message", "logName", "hostName",
     * "logPath", "template" and "logAppTags".
     */
    protected Map<String, GeneralListenerRecordHandlerInfo> typesToInfo;
    /**
     * Run on every record before the per-type extractions.
     */
    protected GeneralListenerRecordHandlerExtractionInfo[] sharedExtractions;
    protected boolean addSourceKey = true;
    protected boolean checkPredefined = true;  // if not found yet check predefined listener pattern...
    protected boolean buildDynamicPattern = true;
    protected boolean initialiazed = false;
    protected String name;
    protected boolean isExternalId =  false;
    protected long multiLineWaitingTime = -2;

    public String getListenerAccountInfoId() {
        return listenerAccountInfoId;
    }

    public void setListenerAccountInfoId(String listenerAccountInfoId) {
        this.listenerAccountInfoId = listenerAccountInfoId;
    }

    @JsonIgnore
    public RecordMask getRecordMask() {
        return recordMask;
    }

    @JsonIgnore
    public void setRecordMask(RecordMask recordMask) {
        this.recordMask = recordMask;
    }

    public String getListenerType() {
        return listenerType;
    }

    public String[] getListenerTypes() {
        return listenerTypes;
    }

    public String[] getAppTags() {
        return appTags;
    }

    public void setAppTags(String[] appTags) {
        this.appTags = appTags;
    }

    public void setListenerTypes(String[] listenerTypes) {
        this.listenerTypes = listenerTypes;
    }

    public void setListenerType(String listenerType) {
        this.listenerType = listenerType;
    }

    /**
     * Double-checked, one-time initialization; extractions are only initialized when a record
     * mask is set.
     */
    public void init(){
        if(!initialiazed){
            synchronized (this){
                if(!initialiazed){
                    if(typesToInfo == null){
                        // With no configured types an empty map is made.
                        typesToInfo = new HashMap<>();
                    }
                    if(recordMask != null){
                        GeneralListenerRecordHandlerInfoInitRequest request = new GeneralListenerRecordHandlerInfoInitRequest();
                        request.setRecordMask(getRecordMask());
                        for(GeneralListenerRecordHandlerInfo info : typesToInfo.values()){
                            info.init(request);
                        }
                        if(sharedExtractions != null){
                            for(GeneralListenerRecordHandlerExtractionInfo sharedExtraction : sharedExtractions){
                                sharedExtraction.init(request);
                            }
                        }
                    }
                }
                // The flag is set even when no record mask was present, so a mask set after the
                // first init is not used to initialize extractions.
                initialiazed = true;
            }
        }
    }

    @Override
    public ListenerLogRecordWrapper transformRecord(LogRecord record, LogNameExtractor logNameExtractor) throws Exception {
        init();
        ListenerLogRecordWrapper result = null;
        GeneralListenerHandlerData data = initGeneralListenerHandlerData(record, logNameExtractor);
        // Shared extractions run first and their return values are discarded; they act only
        // through the data object.
        updateShared(data);
        // Order matters: once a mandatory type such as "message" fails, ignore is set and every
        // later update gets null from getColumnData.
        updateColumnMessage(data);
        updateLogName(data);
        updateHostName(data);
        updateLogPath(data);
        updateTemplate(data);
        updateAppTags(data);

        if(!data.ignore){
            result = new ListenerLogRecordWrapper(data.message, "", data.hostName, "", data.logName, "", data.appTags);

            // Builder creator info is attached only when a log path was found; its template id is
            // the "template" value, which may be null.
            if(data.logPath != null && data.logPath.length() > 0){
                if(result.getBuilderCreatorInfo() == null){
                    result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
                }
                result.getBuilderCreatorInfo().setTemplateId(data.logType);
                result.getBuilderCreatorInfo().setZalmerioPath(data.logPath);
                if(data.message != null && isBuildDynamicPattern()){
                    result.getBuilderCreatorInfo().setBuildDynamicPattern(true);
                }
            }

            // Log path "apps/web" with log name "access" gives the key "apps/web->access"; the key
            // is set only when both are non-empty and addSourceKey is on.
            if(isAddSourceKey() && data.logPath != null && data.logPath.length() > 0 && data.logName != null && data.logName.length() > 0){
                String logKey  = data.logPath + "->" + data.logName;
                result.setLogKey(logKey);
            }
            result.setMultiLineWaitingTime(getMultiLineWaitingTime());
        }
        return result;
    }

    protected GeneralListenerHandlerData initGeneralListenerHandlerData(LogRecord record, LogNameExtractor logNameExtractor){
        GeneralListenerHandlerData result = new GeneralListenerHandlerData();
        result.record = record;
        result.logNameExtractor = logNameExtractor;
        return result;
    }

    /**
     * Tries the configured info first, then the extractor's predefined pattern for the same type
     * name, but only if nothing was found, the record is not ignored, checkPredefined is on and an
     * extractor was given.
     */
    protected String getColumnData(GeneralListenerHandlerData data, String type){
        if(data.isIgnore()){
            return null;
        }
        LogRecord record = data.record;
        GeneralListenerRecordHandlerInfo info = (typesToInfo == null) ? null : typesToInfo.get(type);
        String result = null;
        if(info != null){
            result = info.extractColumnData(data);
            // A mandatory info with no result marks the record ignored, which also blocks the
            // predefined-pattern fallback below.
            if(result == null && info.mandatory){ //skipping...
                data.ignore = true;
            }
        }
        if(result == null && !data.isIgnore() && isCheckPredefined() && data.getLogNameExtractor() != null){
            LogNamingQuery logNamingQuery = new LogNamingQuery(record);
            logNamingQuery.setLogNamePatternType(type);
            LogNameWrapper logTypeWrapper = data.getLogNameExtractor().getLogName(logNamingQuery);
            if(logTypeWrapper != null){
                // The wrapper's log name is returned even when it is null.
                return logTypeWrapper.getLogName();
            }
        }
        return result;
    }

    protected void updateShared(GeneralListenerHandlerData data){
        if(sharedExtractions != null){
            for(GeneralListenerRecordHandlerExtractionInfo sharedExtraction : sharedExtractions){
                sharedExtraction.extractColumnData(data);
            }
        }
    }

    /**
     * When no message is extracted, or the record is ignored, the record's original data is used,
     * cast to String.
     */
    protected void updateColumnMessage(GeneralListenerHandlerData data){
        LogRecord record = data.record;
        String originalData = (String)record.getOriginalData();
        String message = getColumnData(data, "message");
        if(message != null && !data.ignore){
            data.message = message;
        }else{
            data.message = originalData;
        }
    }

    protected void updateLogName(GeneralListenerHandlerData data){
        LogRecord record = data.record;
        String logName = getColumnData(data, "logName");
        if(logName != null && !data.ignore){
            data.logName  = logName;
        }
    }

    protected void updateHostName(GeneralListenerHandlerData data){
        LogRecord record = data.record;
        String hostName = getColumnData(data, "hostName");
        if(hostName != null && !data.ignore){
            data.hostName  = hostName;
        }
    }
    protected void updateLogPath(GeneralListenerHandlerData data){
        LogRecord record = data.record;
        String logPath = getColumnData(data, "logPath");
        if(logPath != null && !data.ignore){
            data.logPath  = logPath;
        }
    }

    protected void updateAppTags(GeneralListenerHandlerData data){
        LogRecord record = data.record;
        String appTags = getColumnData(data, "logAppTags");
        if(appTags != null && !data.ignore){
            data.appTags  = appTags;
        }
    }

    protected void updateTemplate(GeneralListenerHandlerData data){
        LogRecord record = data.record;
        String logType = getColumnData(data, "template");
        if(logType != null && !data.ignore){
            data.logType = logType;
        }
    }

    /**
     * Prefers the extractor's "message" pattern when hasLogTypePattern is set; otherwise it keeps
     * the text up to one character past the first "]" and drops everything through the third "] ".
     */
    protected String getRecrdMessage(LogRecord record, LogNameExtractor logNameExtractor, boolean hasLogTypePattern){
        String originalData = (String)record.getOriginalData();

        if (hasLogTypePattern) {
            //check that it is logs data message pattern
            LogNamingQuery logNamingQuery = new LogNamingQuery(record);
            logNamingQuery.setLogNamePatternType("message");
            LogNameWrapper logTypeWrapper = logNameExtractor.getLogName(logNamingQuery);
            if(logTypeWrapper != null){
                String msg = logTypeWrapper.getLogName();
                if(msg != null && msg.length() > 0){
                    return msg;
                }
            }
            if(messageColumnIndex != -1 && messageColumnIndex < record.getSize()) {
                String fieldAt = (String) record.getFieldAt(messageColumnIndex);
            }
        }
        // Example: "[a] [b] [c] msg" has its first "]" at index 2, a "] " at 6 and another at 10,
        // so the result is "[a] " plus "msg", that is "[a] msg"; with fewer such brackets the data
        // is returned unchanged.
        int index = originalData.indexOf("]");
        if(index != -1) {
            int index0 = originalData.indexOf("] ", index + 1);
            if (index0 != -1) {
                index0 = originalData.indexOf("] ", index0 + 1);
                if (index0 != -1) {
                    return originalData.substring(0, index + 2) + originalData.substring(index0 + 2);
                }
            }
        }
        return originalData;
    }

    @JsonIgnore
    public List<String> getKeys(){
        List<String> keys = new ArrayList<>();
        if(StringUtil.isNotEmpty(listenerAccountInfoId)){
            keys.add(listenerAccountInfoId);
        }else{
            List<String> allListenerTypes = new ArrayList<>();
            List<String> allAppTags = new ArrayList<>();
            if(listenerTypes != null && listenerTypes.length > 0){
                allListenerTypes.addAll(Arrays.asList(listenerTypes));
            }
            if(StringUtil.isNotEmpty(listenerType)){
                allListenerTypes.add(listenerType);
            }
            if(appTags != null && appTags.length > 0){
                allAppTags.addAll(Arrays.asList(appTags));
            }
            if(!allListenerTypes.isEmpty() && !allAppTags.isEmpty()){
                for(String oneListenerType : allListenerTypes){
                    for(String oneAppTag : allAppTags){
                        // For types ["syslog"] and tags ["web", "db"] this yields "syslog____web"
                        // and "syslog____db".
                        keys.add(getListenerTypeAndAppTagKey(oneListenerType, oneAppTag));
                    }
                }
            }else{
                keys.addAll(allListenerTypes);
                keys.addAll(allAppTags);
            }
        }
        return keys;
    }

    public static  String getListenerTypeAndAppTagKey(String listenerType, String appTag){
        return listenerType + "____" + appTag;
    }
    /**
     * The types-to-info map and the shared extractions are rebuilt from clones, so a runtime copy
     * can be given its own record mask without sharing these objects with the template.
     */
    public Object clone() throws CloneNotSupportedException {

        GeneralListenerRecordHandler result = (GeneralListenerRecordHandler)super.clone();

        if (result != null) {
            if (result.typesToInfo != null) {
                result.typesToInfo = new HashMap<>();
                for (Map.Entry<String, GeneralListenerRecordHandlerInfo> entry : typesToInfo.entrySet()) {
                    GeneralListenerRecordHandlerInfo info = (GeneralListenerRecordHandlerInfo) entry.getValue().clone();
                    result.typesToInfo.put(entry.getKey(), info);
                }
            }
            if (result.sharedExtractions != null) {
                result.sharedExtractions = new GeneralListenerRecordHandlerExtractionInfo[sharedExtractions.length];
                for (int i = 0; i < sharedExtractions.length; i++) {
                    result.sharedExtractions[i] = (GeneralListenerRecordHandlerExtractionInfo) sharedExtractions[i].clone();
                }
            }
        }
        return result;
    }

    @JsonIgnore
    public void setExternalType(String listenerType){
        if(StringUtil.isNotEmpty(listenerType)){
            setListenerType(listenerType);
        }
    }

    @JsonIgnore
    public void setExternalAccountId(String id){
        if(StringUtil.isNotEmpty(id)){
            setListenerAccountInfoId(id);
            setExternalId(true);
        }
    }

    public Map<String, GeneralListenerRecordHandlerInfo> getTypesToInfo() {
        return typesToInfo;
    }

    public void setTypesToInfo(Map<String, GeneralListenerRecordHandlerInfo> typesToInfo) {
        this.typesToInfo = typesToInfo;
    }

    @JsonIgnore
    public GeneralListenerRecordHandlerInfo getGeneralListenerRecordHandlerInfo(String key){
        if(typesToInfo != null){
            return typesToInfo.get(key);
        }
        return null;
    }

    public boolean isAddSourceKey() {
        return addSourceKey;
    }

    public void setAddSourceKey(boolean addSourceKey) {
        this.addSourceKey = addSourceKey;
    }

    public boolean isCheckPredefined() {
        return checkPredefined;
    }

    public void setCheckPredefined(boolean checkPredefined) {
        this.checkPredefined = checkPredefined;
    }

    public GeneralListenerRecordHandlerExtractionInfo[] getSharedExtractions() {
        return sharedExtractions;
    }

    public void setSharedExtractions(GeneralListenerRecordHandlerExtractionInfo[] sharedExtractions) {
        this.sharedExtractions = sharedExtractions;
    }

    public boolean isBuildDynamicPattern() {
        return buildDynamicPattern;
    }

    public void setBuildDynamicPattern(boolean buildDynamicPattern) {
        this.buildDynamicPattern = buildDynamicPattern;
    }

    public HashMap<String, Object> getAssociateColumns() {
        return associateColumns;
    }

    public void setAssociateColumns(HashMap<String, Object> associateColumns) {
        this.associateColumns = associateColumns;
    }

    public String[] getAssociateHeaderColumnsNames() {
        return associateHeaderColumnsNames;
    }

    public void setAssociateHeaderColumnsNames(String[] associateHeaderColumnsNames) {
        this.associateHeaderColumnsNames = associateHeaderColumnsNames;
    }

    @JsonIgnore
    public boolean isUsingAssociateColumns(){
        return associateHeaderColumnsNames != null && associateHeaderColumnsNames.length > 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public String getUniqueKey(){
        String name = getName();
        if(StringUtil.isNotEmpty(name)){
            return name;
        }
        return super.toString();
    }

    @JsonIgnore
    public boolean isExternalId() {
        return isExternalId;
    }

    @JsonIgnore
    public void setExternalId(boolean externalId) {
        isExternalId = externalId;
    }

    public long getMultiLineWaitingTime() {
        return multiLineWaitingTime;
    }

    /**
     * The value is copied onto every wrapper built by transformRecord.
     */
    public void setMultiLineWaitingTime(long multiLineWaitingTime) {
        this.multiLineWaitingTime = multiLineWaitingTime;
    }
}
