/*
 * Plain holder of settings for a data-forwarder REST API request, each read and written only
 * through its getter and setter, with no checks or conversion.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

import org.json.simple.JSONObject;

public class RestApiDataForwardersInput {

    /**
     * String fields and the replace map start as null, so readers must handle unset values.
     */
    protected String basePath = null;
    protected String query = null;
    protected String accountId = null;
    protected String accountType = null;
    protected String forwarderName = null;
    protected JSONObject replaceMap = null;
    /**
     * Defaults to 0 when not set; the setter stores any int as given, including negative values.
     */
    protected int maxOutputsPerForwarder = 0;
    protected String hostFormat;

    /**
     * Kept as text with a default of "1" rather than as a number; nothing here parses it, so any
     * string is accepted.
     */
    protected String numberOfEventsToBuffer = "1";

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getForwarderName() {
        return forwarderName;
    }

    public void setForwarderName(String forwarderName) {
        this.forwarderName = forwarderName;
    }

    public JSONObject getReplaceMap() {
        return replaceMap;
    }

    public void setReplaceMap(JSONObject replaceMap) {
        this.replaceMap = replaceMap;
    }

    public int getMaxOutputsPerForwarder() {
        return maxOutputsPerForwarder;
    }

    public void setMaxOutputsPerForwarder(int maxOutputsPerForwarder) {
        this.maxOutputsPerForwarder = maxOutputsPerForwarder;
    }


    public String getHostFormat() {
        return hostFormat;
    }

    public void setHostFormat(String hostFormat) {
        this.hostFormat = hostFormat;
    }

    public String getNumberOfEventsToBuffer() {
        return numberOfEventsToBuffer;
    }

    public void setNumberOfEventsToBuffer(String numberOfEventsToBuffer) {
        this.numberOfEventsToBuffer = numberOfEventsToBuffer;
    }
}
