/*
 * Declares the single operation each limit strategy provides: record the request's data in its
 * statistics and report whether the threshold is now met.
 */
package zalmerio.eye.media.security.account.verificationstatistics.updater;

import zalmerio.eye.media.security.account.verificationstatistics.StatisticsUpdaterRequest;
import zalmerio.eye.media.security.account.verificationstatistics.StatisticsUpdaterResponse;

public interface StatisticsUpdater {

    StatisticsUpdaterResponse updateStatisticsAndCheckLimit(StatisticsUpdaterRequest accountStatisticsRequest);

}
