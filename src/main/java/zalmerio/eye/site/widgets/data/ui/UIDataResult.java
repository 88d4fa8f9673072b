/*
 * Carries the outcome of a widget data request: request and result timestamps, running time, cache
 * flags, an error description and UI preferences kept as JSON text. isError derives an error state
 * from the error message and the error type code. UI preferences are stored only as a string;
 * getUIPrefsJson parses them on every call, and addUIPrefs either replaces them or merges new
 * entries into a freshly parsed copy and serializes that copy back. adjustToTimeZone records the
 * request zone's ID after calling a protected hook that does nothing here and that subclasses can
 * override.
 */
package zalmerio.eye.site.widgets.data.ui;

import java.io.Serializable;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.ZalmerioUtil;

public class UIDataResult implements Serializable {
    private static final long serialVersionUID = -6169924821710942387L;
    /**
     * Static, so it is shared by all instances and is not part of the serialized state.
     */
    protected static final Logger log = Logger.getLogger(UIDataResult.class);

    /**
     * errorType starts at -1, which matches none of these codes. isError treats codes 1, 2 and 3
     * as errors even with no message, while ERROR_TYPE_DEFAULT (0) counts as an error only when
     * errorMessage is non-empty.
     */
    public static final int ERROR_TYPE_DEFAULT = 0;
    public static final int ERROR_TYPE_INPUTS = 1;
    public static final int ERROR_NO_PREPARED_DATA = 2;
	public static final int ERROR_WAITING_FOR_GLOBAL_CACHE = 3;

    protected long requestTimestamp;
    /**
     * Set when the object is constructed, so a result reports its creation time unless
     * setResultTimestamp overwrites it.
     */
    protected long resultTimestamp = System.currentTimeMillis();
    protected long runningTime;
    protected boolean needToUpdateResultTimestamp = true;
    protected boolean saveToCache = true;
    protected boolean useCachedResult = false;
    protected String timeZoneId = null;
    protected int errorType = -1;
    protected String errorTitle = null;
    protected String errorMessage = null;
    protected String errorQuery = null;
    protected GridValueWrapper generalLinkWrapper;
    protected boolean allowItemClick = false;

    protected String uiPrefsJson = null;

    /**
     * The hook is called with setToServerTimeZone false before the zone ID is stored. A null zone
     * still reaches the hook but leaves timeZoneId unchanged.
     */
    public void adjustToTimeZone(TimeZone requestTimeZone) {
        adjustToTimeZone(requestTimeZone, false);
        if (requestTimeZone != null) {
            setTimeZoneId(requestTimeZone.getID());
        }
    }

    /**
     * Empty in this class, so for a plain UIDataResult the public overload only records the zone
     * ID.
     */
    protected void adjustToTimeZone(TimeZone requestTimeZone, boolean setToServerTimeZone) {
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    public void setRequestTimestamp(long requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    public long getResultTimestamp() {
        return resultTimestamp;
    }

    public void setResultTimestamp(long resultTimestamp) {
        this.resultTimestamp = resultTimestamp;
    }

    public boolean isNeedToUpdateResultTimestamp() {
        return needToUpdateResultTimestamp;
    }

    public void setNeedToUpdateResultTimestamp(boolean needToUpdateResultTimestamp) {
        this.needToUpdateResultTimestamp = needToUpdateResultTimestamp;
    }

    public long getRunningTime() {
        return runningTime;
    }

    public void setRunningTime(long runningTime) {
        this.runningTime = runningTime;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorQuery() {
        return errorQuery;
    }

    public void setErrorQuery(String errorQuery) {
        this.errorQuery = errorQuery;
    }

    /**
     * For example, errorType 0 with errorMessage "" gives false, errorType 0 with "Timeout" gives
     * true, and errorType 2 with a null message gives true.
     */
    public boolean isError() {
        return (errorMessage != null && errorMessage.length() > 0) ||
				errorType == ERROR_TYPE_INPUTS ||
				errorType == ERROR_NO_PREPARED_DATA ||
				errorType == ERROR_WAITING_FOR_GLOBAL_CACHE;
    }

    public GridValueWrapper getGeneralLinkWrapper() {
        return generalLinkWrapper;
    }

    public void setGeneralLinkWrapper(GridValueWrapper generalLinkWrapper) {
        this.generalLinkWrapper = generalLinkWrapper;
    }

    public boolean isAllowItemClick() {
        return allowItemClick;
    }

    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
    }

    public boolean isSaveToCache() {
        return saveToCache;
    }

    public void setSaveToCache(boolean saveToCache) {
        this.saveToCache = saveToCache;
    }

    public boolean isUseCachedResult() {
        return useCachedResult;
    }

    public void setUseCachedResult(boolean useCachedResult) {
        this.useCachedResult = useCachedResult;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getUiPrefsJson() {
        return uiPrefsJson;
    }

    public void setUiPrefsJson(String uiPrefsJson) {
        this.uiPrefsJson = uiPrefsJson;
    }

    /**
     * A null json leaves the stored preferences untouched. With doMerge false, or when nothing
     * parseable is stored yet, json replaces the stored string outright. Otherwise the stored text
     * is parsed and passed with json to ZalmerioUtil.mergeJson. Only that parsed copy is
     * serialized back, so the result depends on what mergeJson writes into its first argument.
     */
    public void addUIPrefs(JSONObject json, boolean doMerge) {
        if (json != null) {
            if (doMerge) {
                JSONObject tmpJson = getUIPrefsJson();
                if (tmpJson != null) {
                    ZalmerioUtil.mergeJson(tmpJson, json);
                    uiPrefsJson = tmpJson.toJSONString();
                } else {
                    uiPrefsJson = json.toJSONString();
                }
            } else {
                uiPrefsJson = json.toJSONString();
            }
        }
    }

    /**
     * Each call parses a new JSONObject from the stored string, so edits to it do not reach
     * uiPrefsJson until addUIPrefs or setUiPrefsJson writes them back. Null or blank text gives
     * null. Text that fails to parse, or parses to something other than an object, is logged with
     * the raw text and also gives null.
     */
    public JSONObject getUIPrefsJson() {
        if (uiPrefsJson != null && uiPrefsJson.trim().length() > 0) {
            try {
                JSONParser parser = new JSONParser();
                return (JSONObject) parser.parse(uiPrefsJson);
            } catch (Exception e) {
                log.error("Failed to parse ui prefs json " + uiPrefsJson, e);
            }
        }
        return null;
    }

    /**
     * Returns the same raw text as getUiPrefsJson, without parsing.
     */
    public String getUIPrefsJsonAsString() {
        return uiPrefsJson;
    }
}
