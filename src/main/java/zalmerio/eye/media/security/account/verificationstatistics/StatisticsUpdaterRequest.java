/*
 * Carries the inputs for one updater call: the statistics to change, the key and value to record,
 * and the threshold to check against.
 */
package zalmerio.eye.media.security.account.verificationstatistics;

public class StatisticsUpdaterRequest {

    protected Statistics accountStatistics;
    protected String independent;
    protected String dependent;
    /**
     * Threshold compared with the size of a value set using >=, so 3 reports the limit once the
     * set holds three entries, and zero or less reports it on every call.
     */
    protected int maxAttempts;

    public StatisticsUpdaterRequest(Statistics accountStatistics, String independent, String dependent, int maxAttempts) {
        this.accountStatistics = accountStatistics;
        this.independent = independent;
        this.dependent = dependent;
        this.maxAttempts = maxAttempts;
    }

    public Statistics getAccountStatistics() {
        return accountStatistics;
    }

    public void setAccountStatistics(Statistics accountStatistics) {
        this.accountStatistics = accountStatistics;
    }

    public String getIndependent() {
        return independent;
    }

    public void setIndependent(String independent) {
        this.independent = independent;
    }

    public String getDependent() {
        return dependent;
    }

    public void setDependent(String dependent) {
        this.dependent = dependent;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }
}
