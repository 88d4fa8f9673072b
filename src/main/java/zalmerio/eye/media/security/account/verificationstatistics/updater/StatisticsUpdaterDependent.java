/*
 * Records each distinct value seen with a key, and flags the limit once that key has gathered
 * maxAttempts distinct values.
 */
package zalmerio.eye.media.security.account.verificationstatistics.updater;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.media.security.account.verificationstatistics.Statistics;
import zalmerio.eye.media.security.account.verificationstatistics.StatisticsUpdaterRequest;
import zalmerio.eye.media.security.account.verificationstatistics.StatisticsUpdaterResponse;

public class StatisticsUpdaterDependent implements StatisticsUpdater {

    @Override
    public StatisticsUpdaterResponse updateStatisticsAndCheckLimit(StatisticsUpdaterRequest accountStatisticsRequest) {
        Statistics accountStatistics = accountStatisticsRequest.getAccountStatistics();
        String independent = accountStatisticsRequest.getIndependent();
        String dependent = accountStatisticsRequest.getDependent();
        int maxAttempts = accountStatisticsRequest.getMaxAttempts();
        Map<String, Set<String>> mapStatisticsIpPort = accountStatistics.getMapStatisticsIpPort();
        Set<String> setDependents;
        // An existing set is changed in place, while a new set is only stored by the put below.
        if (mapStatisticsIpPort.containsKey(independent)) {
            setDependents = mapStatisticsIpPort.get(independent);
        } else {
            setDependents = new HashSet<>();
        }
        // Duplicates leave the size unchanged: with maxAttempts 3 and key A holding {x, y}, adding
        // z gives size 3 and true, while adding x again keeps size 2 and false.
        setDependents.add(dependent);
        boolean isLimitReached = setDependents.size() >= maxAttempts;
        mapStatisticsIpPort.put(independent, setDependents);
        // Writes back the same map instance, so the caller's Statistics object has already changed
        // before the response is built.
        accountStatistics.setMapStatisticsIpPort(mapStatisticsIpPort);
        return new StatisticsUpdaterResponse(accountStatistics, isLimitReached);
    }
}
