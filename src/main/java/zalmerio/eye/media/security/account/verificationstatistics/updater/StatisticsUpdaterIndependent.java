/*
 * Ignores the request's dependent value and collects every independent value under one fixed key,
 * so the limit counts distinct independent values across all calls that share these statistics.
 */
package zalmerio.eye.media.security.account.verificationstatistics.updater;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.media.security.account.verificationstatistics.Statistics;
import zalmerio.eye.media.security.account.verificationstatistics.StatisticsUpdaterRequest;
import zalmerio.eye.media.security.account.verificationstatistics.StatisticsUpdaterResponse;

public class StatisticsUpdaterIndependent implements StatisticsUpdater {

    /**
     * Fixed map key shared by every call, so all values land in a single set.
     */
    private final String defaultHostPort = "";

    @Override
    public StatisticsUpdaterResponse updateStatisticsAndCheckLimit(StatisticsUpdaterRequest accountStatisticsRequest) {
        Statistics accountStatistics = accountStatisticsRequest.getAccountStatistics();
        String independent = accountStatisticsRequest.getIndependent();
        int maxAttempts = accountStatisticsRequest.getMaxAttempts();
        Map<String, Set<String>> mapStatisticsIpPort = accountStatistics.getMapStatisticsIpPort();
        Set<String> setValues;
        if (mapStatisticsIpPort.containsKey(defaultHostPort)) {
            setValues = mapStatisticsIpPort.get(defaultHostPort);
        } else {
            setValues = new HashSet<>();
        }
        // With maxAttempts 2, recording A and then A again leaves size 1 and false; recording B
        // next gives size 2 and true.
        setValues.add(independent);
        boolean isLimitReached = setValues.size() >= maxAttempts;
        // Stores a newly created set; for an existing set it puts back the same reference.
        mapStatisticsIpPort.put(defaultHostPort, setValues);
        accountStatistics.setMapStatisticsIpPort(mapStatisticsIpPort);
        return new StatisticsUpdaterResponse(accountStatistics, isLimitReached);
    }
}
