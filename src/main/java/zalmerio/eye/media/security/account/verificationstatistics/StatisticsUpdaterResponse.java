/*
 * Carries the result of one updater call: the statistics after the update, which the updaters
 * return as the same object they received, and whether the distinct-value count reached the
 * request's threshold.
 */
package zalmerio.eye.media.security.account.verificationstatistics;

public class StatisticsUpdaterResponse {

    protected Statistics accountAddressStatistics;
    /**
     * True when the updated set size is at least maxAttempts.
     */
    protected boolean isLimitReached;

    public StatisticsUpdaterResponse(Statistics accountAddressStatistics, boolean isLimitReached) {
        this.accountAddressStatistics = accountAddressStatistics;
        this.isLimitReached = isLimitReached;
    }

    public Statistics getAccountStatistics() {
        return accountAddressStatistics;
    }

    public void setAccountAddressStatistics(Statistics accountAddressStatistics) {
        this.accountAddressStatistics = accountAddressStatistics;
    }

    public boolean isLimitReached() {
        return isLimitReached;
    }

    public void setLimitReached(boolean limitReached) {
        isLimitReached = limitReached;
    }
}
