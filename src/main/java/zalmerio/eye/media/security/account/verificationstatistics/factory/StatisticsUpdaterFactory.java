/*
 * Picks the statistics updater for a limit type: DEPENDENT tracks distinct values per key, and
 * INDEPENDENT tracks distinct keys under one shared entry.
 */
package zalmerio.eye.media.security.account.verificationstatistics.factory;

import zalmerio.eye.media.security.account.pojo.enums.limittype.LimitType;
import zalmerio.eye.media.security.account.verificationstatistics.updater.StatisticsUpdater;
import zalmerio.eye.media.security.account.verificationstatistics.updater.StatisticsUpdaterDependent;
import zalmerio.eye.media.security.account.verificationstatistics.updater.StatisticsUpdaterIndependent;

public class StatisticsUpdaterFactory {

    public static StatisticsUpdater getUpdater(LimitType accountLimitType) {
        StatisticsUpdater accountStatisticsUpdater;
        // A new updater is built on each call; switching on a null enum throws
        // NullPointerException before any case is reached.
        switch (accountLimitType) {
            case DEPENDENT:
                accountStatisticsUpdater = new StatisticsUpdaterDependent();
                break;
            case INDEPENDENT:
                accountStatisticsUpdater = new StatisticsUpdaterIndependent();
                break;
            // Any other LimitType constant is rejected here, so adding a constant needs a new
            // case.
            default:
                throw new IllegalArgumentException("LimitType '" + accountLimitType + "' is not supported");
        }
        return accountStatisticsUpdater;
    }
}
