/*
 * Turns a raw LogRecord into a ListenerLogRecordWrapper by resolving a fixed set of named columns
 * (message, logName, hostName, logPath, template, logTypes, logAppTags, pattern, timezone,
 * charset) one after another on a single GeneralListenerHandlerData. Each column is looked up
 * first in the per-type info map and then, if that yields nothing and predefined checking is on,
 * through the supplied LogNameExtractor. A missing mandatory column marks the record ignored, and
 * transformRecord then returns null. Infos and shared extractions are set up lazily, once, on the
 * first transform. The handler also builds lookup keys from its account id, listener types and app
 * tags, and deep-copies its infos when cloned.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.collection.listeners.ListenerLogRecordWrapper;
import zalmerio.eye.data.store.collection.listeners.ListenerRecordHandler;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionInfo;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.naming.LogNameExtractor;
import zalmerio.eye.util.naming.LogNameWrapper;
import zalmerio.eye.util.naming.LogNamingQuery;

/**
 * With NON_EMPTY, Jackson leaves out null fields and empty strings, arrays and maps, so unset
 * types, tags or infos are not written to JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class GeneralListenerRecordHandler extends ListenerRecordHandler implements Cloneable {
    /**
     * Read from the itemName.maxChars property when the instance is created, with -1 as the
     * default. It bounds log name, host name, app tags and log path. It is not serialised, so the
     * value always comes from configuration.
     */
    @JsonIgnore
    protected int entityNameMaxChars = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("itemName.maxChars", -1);
    protected String listenerType;
    protected String[] listenerTypes;
    protected String[] appTags;
    protected HashMap<String, Object> associateColumns = null;
    protected String[] associateHeaderColumnsNames = null;
    protected String listenerAccountInfoId;
    protected RecordMask recordMask;
    protected TemplateManager templatesMgr = null;
    /**
     * Keyed by the column type string passed to getColumnData, such as "message" or "logPath".
     */
    protected Map<String, GeneralListenerRecordHandlerInfo> typesToInfo;
    /**
     * Run on every record before any column lookup, on the same data object that the column steps
     * read.
     */
    protected GeneralListenerRecordHandlerExtractionInfo[] sharedExtractions;
    /**
     * When true and both a log path and a log name resolve, the wrapper gets a key of the form
     * path->name.
     */
    protected boolean addSourceKey = true;
    /**
     * Enables the fallback to the LogNameExtractor for columns that no info resolved.
     */
    protected boolean checkPredefined = true;
    protected boolean buildDynamicPattern = true;

    /**
     * Set once by init. It is checked both outside and inside the lock.
     */
    protected boolean initialiazed = false;
    protected String name;
    protected boolean isExternalId = false;
    /**
     * Copied unchanged onto every wrapper that transformRecord returns.
     */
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
     * Uses a double check of the flag, outside and inside the lock on this, so that concurrent
     * first calls from transformRecord run the info setup only once.
     */
    public void init() {
        if (!initialiazed) {
            synchronized (this) {
                if (!initialiazed) {
                    // With no configured infos, an empty map is created so later lookups never hit
                    // null. Infos and shared extractions are initialised only when there is a
                    // record mask. Without a mask they stay uninitialised, but the
                    // handler is still marked as initialised.
                    if (typesToInfo == null) {
                        typesToInfo = new HashMap<String, GeneralListenerRecordHandlerInfo>();
                    }
                    if (recordMask != null) {
                        // The same request, carrying the mask, is passed to every info and every
                        // shared extraction.
                        GeneralListenerRecordHandlerInfoInitRequest request = new GeneralListenerRecordHandlerInfoInitRequest();
                        request.setRecordMask(getRecordMask());
                        for (GeneralListenerRecordHandlerInfo info : typesToInfo.values()) {
                            info.init(request);
                        }
                        if (sharedExtractions != null) {
                            for (GeneralListenerRecordHandlerExtractionInfo sharedExtraction : sharedExtractions) {
                                sharedExtraction.init(request);
                            }
                        }
                    }
                }
                initialiazed = true;
            }
        }
    }

    /**
     * The update steps run in a fixed order on one data object, and each column step first checks
     * the ignore flag. Once a mandatory column is missing, the later steps add nothing and null is
     * returned. Shared extractions run before every column step.
     */
    @Override
    public ListenerLogRecordWrapper transformRecord(LogRecord record, LogNameExtractor logNameExtractor) throws Exception {
        init();
        ListenerLogRecordWrapper result = null;
        GeneralListenerHandlerData data = initGeneralListenerHandlerData(record, logNameExtractor);
        updateShared(data);
        updateColumnMessage(data);
        updateLogName(data);
        updateHostName(data);
        updateLogPath(data);
        updateTemplate(data);
        updateLogTypes(data);
        updateAppTags(data);
        updatePattern(data);
        updateTimezone(data);
        updateCharset(data);
        if (data.isIgnore()) {
            return null;
        }

        // Only message, host, log name and app tags go into the wrapper itself. The empty strings
        // fill the constructor arguments that this handler does not resolve.
        result = new ListenerLogRecordWrapper(data.message, "", data.hostName, "", data.logName, "", data.appTags);
        // Builder info is filled only when a log path resolved. For example, a record with a
        // template and a pattern but no logPath gets neither of them on its wrapper.
        if (data.logPath != null && data.logPath.length() > 0) {
            if (result.getBuilderCreatorInfo() == null) {
                result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
            }
            result.getBuilderCreatorInfo().setTemplateId(data.template);
            result.getBuilderCreatorInfo().setZalmerioPath(data.logPath);
            if (StringUtil.isNotEmpty(data.pattern)) {
                result.getBuilderCreatorInfo().setPattern(data.pattern);
            }
            if (StringUtil.isNotEmpty(data.charset)) {
                result.getBuilderCreatorInfo().setCharset(data.charset);
            }
            if (StringUtil.isNotEmpty(data.timezone)) {
                result.getBuilderCreatorInfo().setTimezoneId(data.timezone);
            }
            if (StringUtil.isNotEmpty(data.logTypes)) {
                // logTypes is comma-separated, so "a,b" is passed on as two types.
                LogAdminHelper.updateLogBuilderWithLogTypes(result.getBuilderCreatorInfo(), data.logTypes.split(","));
            }
            // data.message holds the resolved column or the raw original data, so this test fails
            // only when both are null.
            if (data.message != null && isBuildDynamicPattern()) {
                result.getBuilderCreatorInfo().setBuildDynamicPattern(true);
            }
        }
        // For example, logPath "/var/log" and logName "app" give the key "/var/log->app".
        if (isAddSourceKey() && data.logPath != null && data.logPath.length() > 0 && data.logName != null && data.logName.length() > 0) {
            String logKey = data.logPath + "->" + data.logName;
            result.setLogKey(logKey);
        }
        result.setMultiLineWaitingTime(getMultiLineWaitingTime());
        return result;
    }

    protected GeneralListenerHandlerData initGeneralListenerHandlerData(LogRecord record, LogNameExtractor logNameExtractor) {
        GeneralListenerHandlerData result = new GeneralListenerHandlerData();
        result.record = record;
        result.logNameExtractor = logNameExtractor;
        return result;
    }

    /**
     * Returns null straight away for an ignored record. The info result comes first. When a
     * mandatory info finds nothing, the ignore flag is set before the fallback is checked, so the
     * extractor cannot rescue a mandatory column. The fallback result is returned as the extractor
     * gives it, which may itself be null.
     */
    protected String getColumnData(GeneralListenerHandlerData data, String type) {
        if (data.isIgnore()) return null;
        LogRecord record = data.record;
        GeneralListenerRecordHandlerInfo info = typesToInfo == null ? null : typesToInfo.get(type);
        String result = null;
        if (info != null) {
            result = info.extractColumnData(data);
            if (result == null && info.mandatory) {
                data.ignore = true;
            }
        }
        // The extractor is queried with the column type as its pattern type, so each column has
        // its own predefined pattern.
        if (result == null && !data.isIgnore() && isCheckPredefined() && data.getLogNameExtractor() != null) {
            LogNamingQuery logNamingQuery = new LogNamingQuery(record);
            logNamingQuery.setLogNamePatternType(type);
            LogNameWrapper logTypeWrapper = data.getLogNameExtractor().getLogName(logNamingQuery);
            if (logTypeWrapper != null) {
                return logTypeWrapper.getLogName();
            }
        }
        return result;
    }

    /**
     * Return values are not kept. Anything an extraction produces reaches later steps only through
     * data.
     */
    protected void updateShared(GeneralListenerHandlerData data) {
        if (sharedExtractions != null) {
            for (GeneralListenerRecordHandlerExtractionInfo sharedExtraction : sharedExtractions) {
                sharedExtraction.extractColumnData(data);
            }
        }
    }

    /**
     * Falls back to the raw original data when no message column resolved or the record is
     * ignored. The original data is cast to String, so a non-String payload throws here.
     */
    protected void updateColumnMessage(GeneralListenerHandlerData data) {

        LogRecord record = data.record;
        String originalData = (String) record.getOriginalData();
        String message = getColumnData(data, "message");
        if (message != null && !data.isIgnore()) {
            data.message = message;
        } else {
            data.message = originalData;
        }
    }

    /**
     * Leaves data.logName unset when nothing resolves. The name is cut to entityNameMaxChars.
     */
    protected void updateLogName(GeneralListenerHandlerData data) {
        String logName = getColumnData(data, "logName");
        if (logName != null && !data.isIgnore()) {
            logName = StringUtil.truncate(logName, entityNameMaxChars);
            data.logName = logName;
        }
    }

    protected void updateHostName(GeneralListenerHandlerData data) {
        String hostName = getColumnData(data, "hostName");
        if (hostName != null && !data.isIgnore()) {
            hostName = StringUtil.truncate(hostName, entityNameMaxChars);
            data.hostName = hostName;
        }
    }

    /**
     * Uses path-aware truncation rather than the plain string truncation used for names.
     */
    protected void updateLogPath(GeneralListenerHandlerData data) {

        String logPath = getColumnData(data, "logPath");
        if (logPath != null && !data.isIgnore()) {
            logPath = ModuleMembersUtil.truncatePath(logPath, entityNameMaxChars);
            data.logPath = logPath;
        }
    }

    /**
     * The column type is "logAppTags", which differs from the field name that receives the value.
     */
    protected void updateAppTags(GeneralListenerHandlerData data) {
        String appTags = getColumnData(data, "logAppTags");
        if (appTags != null && !data.isIgnore()) {
            appTags = StringUtil.truncate(appTags, entityNameMaxChars);
            data.appTags = appTags;
        }
    }

    /**
     * Template, log types, pattern, charset and timezone are stored without truncation.
     */
    protected void updateTemplate(GeneralListenerHandlerData data) {
        String template = getColumnData(data, "template");
        if (template != null && !data.isIgnore()) {
            data.template = template;
        }
    }


    protected void updateLogTypes(GeneralListenerHandlerData data) {
        LogRecord record = data.record;
        String logTypes = getColumnData(data, "logTypes");
        if (logTypes != null && !data.isIgnore()) {
            data.logTypes = logTypes;
        }
    }

    protected void updatePattern(GeneralListenerHandlerData data) {
        LogRecord record = data.record;
        String pattern = getColumnData(data, "pattern");
        if (pattern != null && !data.isIgnore()) {
            data.pattern = pattern;
        }
    }

    protected void updateCharset(GeneralListenerHandlerData data) {
        LogRecord record = data.record;
        String charset = getColumnData(data, "charset");
        if (charset != null && !data.isIgnore()) {
            data.charset = charset;
        }
    }

    protected void updateTimezone(GeneralListenerHandlerData data) {
        LogRecord record = data.record;
        String timezone = getColumnData(data, "timezone");
        if (timezone != null && !data.isIgnore()) {
            data.timezone = timezone;
        }
    }

    /**
     * When hasLogTypePattern is true, logNameExtractor must be non-null, and a non-empty "message"
     * result from it wins. Otherwise, or without a pattern, the result comes from the raw line.
     * The original data must be a non-null String.
     */
    protected String getRecrdMessage(LogRecord record, LogNameExtractor logNameExtractor, boolean hasLogTypePattern) {
        String originalData = (String) record.getOriginalData();
        if (hasLogTypePattern) {
            LogNamingQuery logNamingQuery = new LogNamingQuery(record);
            logNamingQuery.setLogNamePatternType("message");
            LogNameWrapper logTypeWrapper = logNameExtractor.getLogName(logNamingQuery);
            if (logTypeWrapper != null) {
                String msg = logTypeWrapper.getLogName();
                if (msg != null && msg.length() > 0) {
                    return msg;
                }
            }
            if (messageColumnIndex != -1 && messageColumnIndex < record.getSize()) {
                String fieldAt = (String) record.getFieldAt(messageColumnIndex);
            }

        }
        // Cut out the second and third "] "-terminated fields of the raw line
        int index = originalData.indexOf("]");

        // Worked example: for "[a] [b] [c] text", index is 2, the next "] " is found at 6 and the
        // one after at 10. The result is "[a] " plus the text from 12, giving "[a] text". With
        // fewer than three markers, the raw line is returned unchanged.
        if (index != -1) {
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


    /**
     * A non-empty account id is the only key. Otherwise, when types or tags are missing, whichever
     * list exists is returned as is. When both exist, every type is paired with every tag. For
     * example, types [syslog] plus type "web" and tags [t1, t2] give four keys such as
     * "syslog____t1". Duplicates are not removed.
     */
    @JsonIgnore
    public List<String> getKeys() {
        List<String> keys = new ArrayList<String>();
        if (StringUtil.isNotEmpty(listenerAccountInfoId)) {
            keys.add(listenerAccountInfoId);
        } else {
            List<String> allListenerTypes = new ArrayList<String>();
            List<String> allAppTags = new ArrayList<String>();
            if (listenerTypes != null && listenerTypes.length > 0) {
                allListenerTypes.addAll(Arrays.asList(listenerTypes));
            }
            if (StringUtil.isNotEmpty(listenerType)) {
                allListenerTypes.add(listenerType);
            }
            if (appTags != null && appTags.length > 0) {
                allAppTags.addAll(Arrays.asList(appTags));
            }
            if (allListenerTypes.isEmpty() || allAppTags.isEmpty()) {
                keys.addAll(allListenerTypes);
                keys.addAll(allAppTags);
            } else {
                for (String oneListenerType : allListenerTypes) {
                    for (String oneAppTag : allAppTags) {
                        keys.add(getListenerTypeAndAppTagKey(oneListenerType, oneAppTag));
                    }
                }
            }

        }
        return keys;
    }

    /**
     * Joins the type and the tag with four underscores, as getKeys uses for each pair.
     */
    public static String getListenerTypeAndAppTagKey(String listenerType, String appTag) {
        return listenerType + "____" + appTag;
    }

    /**
     * super.clone copies fields shallowly. Only the infos and the shared extractions are cloned
     * one by one, so initialising the copy does not touch the original's infos. The mask, the
     * arrays, the associate columns and the initialised flag are carried over as they are.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        GeneralListenerRecordHandler result = (GeneralListenerRecordHandler) super.clone();
        if (result != null) {
            if (result.typesToInfo != null) {
                result.typesToInfo = new HashMap<String, GeneralListenerRecordHandlerInfo>();
                for (Map.Entry<String, GeneralListenerRecordHandlerInfo> stringGeneralListenerRecordHandlerInfoEntry : typesToInfo.entrySet()) {
                    GeneralListenerRecordHandlerInfo info = (GeneralListenerRecordHandlerInfo) stringGeneralListenerRecordHandlerInfoEntry.getValue().clone();
                    result.typesToInfo.put(stringGeneralListenerRecordHandlerInfoEntry.getKey(), info);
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
    public void setExternalType(String listenerType) {
        if (StringUtil.isNotEmpty(listenerType)) {
            setListenerType(listenerType);
        }
    }

    @JsonIgnore
    public void setExternalAccountId(String id) {
        if (StringUtil.isNotEmpty(id)) {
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
    public GeneralListenerRecordHandlerInfo getGeneralListenerRecordHandlerInfo(String key) {
        if (typesToInfo != null) {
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
    public boolean isUsingAssociateColumns() {
        return associateHeaderColumnsNames != null && associateHeaderColumnsNames.length > 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public String getUniqueKey() {
        String name = getName();
        if (StringUtil.isNotEmpty(name)) {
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

    /**
     * Whatever value is set here, default -2, is passed to each wrapper by transformRecord.
     */
    public long getMultiLineWaitingTime() {
        return multiLineWaitingTime;
    }

    public void setMultiLineWaitingTime(long multiLineWaitingTime) {
        this.multiLineWaitingTime = multiLineWaitingTime;
    }
}
