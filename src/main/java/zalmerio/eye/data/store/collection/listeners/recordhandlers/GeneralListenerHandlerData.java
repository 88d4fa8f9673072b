package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.naming.LogNameExtractor;

/**
 * The working data of one record passing through a GeneralListenerRecordHandler: the record, the
 * column values resolved so far, the values extractions share with each other by key, and whether
 * the record is to be ignored.
 */
public class GeneralListenerHandlerData {
    protected LogRecord record;
    protected LogNameExtractor logNameExtractor;
    protected boolean ignore = false;

    protected String message;
    protected String logName;
    protected String hostName;
    protected String logPath;
    protected String template;
    protected String logTypes;
    protected String appTags;
    protected String pattern;
    protected String charset;
    protected String timezone;

    /**
     * Values stored by extractions under their shared key; created on first use.
     */
    protected Map<String, String> sharedData;

    public LogRecord getRecord() {
        return record;
    }

    public LogNameExtractor getLogNameExtractor() {
        return logNameExtractor;
    }

    public boolean isIgnore() {
        return ignore;
    }

    /**
     * A later value under the same key replaces the earlier one.
     */
    public void addSharedData(String key, String value) {
        if (sharedData == null) {
            sharedData = new HashMap<String, String>();
        }
        sharedData.put(key, value);
    }

    /**
     * Returns null when nothing was shared under the key.
     */
    public String getSharedData(String key) {
        if (sharedData == null) {
            return null;
        }
        return sharedData.get(key);
    }
}
