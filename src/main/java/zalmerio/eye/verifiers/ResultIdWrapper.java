/*
 * Identifies one search result by monitor id, start time and end time, and converts that identity
 * to and from a string joined with ___. The query captured from a SearchVerifier is kept only in
 * memory: toString omits it and the string constructor never sets it.
 */
package zalmerio.eye.verifiers;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class ResultIdWrapper implements Serializable {
    private static final long serialVersionUID = -135114551081526717L;
    protected static Logger logger = Logger.getLogger(ResultIdWrapper.class);
    public static final String DELIMITER = "___";
    protected String monitorId;
    protected long startTime;
    protected long endTime;
    protected String searchQuery;

    public ResultIdWrapper() {

    }

    public ResultIdWrapper(SearchVerifierResult verifierResult) {
        Verifier ver = verifierResult.getSource();
        this.monitorId = ver.getId();
        this.startTime = verifierResult.getStartTime();
        this.endTime = verifierResult.getEndTime();
        if (ver instanceof SearchVerifier) {
            this.searchQuery = VerifiersHelper.getFullQueryForMonitor((SearchVerifier) ver);
        }
    }

    /**
     * Example: m7___100___250 gives monitor id m7, start 100 and end 250. On a malformed string
     * the error is logged and any field not yet parsed keeps its default, null or 0. A monitor id
     * that itself contains ___ shifts the parts, so parsing fails.
     */
    public ResultIdWrapper(String resultId) {
        try {
            String[] split = resultId.split(DELIMITER);
            this.monitorId = split[0];
            this.startTime = Long.parseLong(split[1]);
            this.endTime = Long.parseLong(split[2]);
        } catch (Exception e) {
            logger.error("failed to parse Result id , the string value = " + resultId, e);
        }
    }

    @Override
    public String toString() {
        return String.join(DELIMITER, this.monitorId, String.valueOf(this.startTime), String.valueOf(this.endTime));
    }

    public String getMonitorId() {
        return monitorId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getSearchQuery() {
        return searchQuery;
    }
}
