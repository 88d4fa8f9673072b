/*
 * Carries the resolution of an aggregation run as an ExecutionInfo of type "aggregation". The
 * resolution is kept both as a key and name and as a millisecond count, and the count can be set
 * directly or as a string. The numeric getter falls back to parsing the string form.
 */
package zalmerio.eye.search.savedsearch.data.computation.conf.log;

public class AggregationExecutionInfo extends ExecutionInfo {
    public static final String TYPE = "aggregation";
    protected String resolutionKey;
    protected String resolutionName;
    protected String resolutionInMillisStr;
    protected long resolutionInMillis;

    public String getResolutionKey() {
        return resolutionKey;
    }

    public void setResolutionKey(String resolutionKey) {
        this.resolutionKey = resolutionKey;
    }

    public String getResolutionName() {
        return resolutionName;
    }

    public void setResolutionName(String resolutionName) {
        this.resolutionName = resolutionName;
    }

    public String getResolutionInMillisStr() {
        return resolutionInMillisStr;
    }

    public void setResolutionInMillisStr(String resolutionInMillisStr) {
        this.resolutionInMillisStr = resolutionInMillisStr;
    }

    public long getResolutionInMillis() {
        // lazily parsed from the string form when not set directly
        if (resolutionInMillis == 0) {
            // The parsed value is cached in the field. A null or non-numeric string makes
            // Long.parseLong throw NumberFormatException here. A string that parses to 0 leaves
            // the field at 0, so it is parsed again on every call.
            resolutionInMillis = Long.parseLong(resolutionInMillisStr);
        }
        return resolutionInMillis;
    }

    public void setResolutionInMillis(long resolutionInMillis) {
        this.resolutionInMillis = resolutionInMillis;
    }
}
