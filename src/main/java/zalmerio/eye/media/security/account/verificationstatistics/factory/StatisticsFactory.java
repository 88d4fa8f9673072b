/*
 * Supplies a new Statistics with its own empty map on each call, so callers never share state
 * through it.
 */
package zalmerio.eye.media.security.account.verificationstatistics.factory;

import zalmerio.eye.media.security.account.verificationstatistics.Statistics;

public class StatisticsFactory {

    public static Statistics getEmptyAccountStatistics() {
        return new Statistics();
    }
}
