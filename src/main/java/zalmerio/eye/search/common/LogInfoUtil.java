/*
 * Holds three lookup functions that turn a log id, given as any object and converted with
 * String.valueOf, into its host name, log name or tags through the HostsManager and LogsManager
 * singletons, returning null when the lookup finds nothing.
 */
package zalmerio.eye.search.common;

import java.util.function.Function;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class LogInfoUtil {

    /**
     * Goes through the host cached for the log id; returns null when no host is cached or that
     * host has no info.
     */
    public final static Function<Object,String> funcToExtractHost = o -> {
        String logId = String.valueOf(o);
        String cachedHost = HostsManager.getInstance().getCachedHostForLog(logId,false);
        if(cachedHost != null){
            HostInfo hostInfo = HostsManager.getInstance().getHostInfo(cachedHost);
            if(hostInfo != null)
                return hostInfo.getName();
        }

        return null;
    };

    public final static Function<Object,String> funcToExtractLogName = o -> {
        String logId = String.valueOf(o);
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
        if(logInfo != null){
            return logInfo.getLbmName();
        }

        return null;
    };


    /**
     * A known log without tags yields an empty string while an unknown log yields null, so callers
     * can tell the two apart.
     */
    public final static Function<Object,String> funcToExtractAppTag = o -> {
        String logId = String.valueOf(o);
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
        if(logInfo != null){
            String tags = logInfo.getTags();
            return tags == null ? "" : tags;
        }

        return null;
    };

}
