/*
 * Holds per-account verification statistics as a map from each key to the set of distinct values
 * recorded for it; the updaters change this map in place.
 */
package zalmerio.eye.media.security.account.verificationstatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Statistics {

    private Map<String, Set<String>> mapStatisticsIpPort = new HashMap<>();

    public Map<String, Set<String>> getMapStatisticsIpPort() {
        return mapStatisticsIpPort;
    }

    public void setMapStatisticsIpPort(Map<String, Set<String>> mapStatisticsIpPort) {
        this.mapStatisticsIpPort = mapStatisticsIpPort;
    }
}
