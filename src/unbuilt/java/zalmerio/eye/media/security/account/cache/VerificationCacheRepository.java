/*
 * Keeps one process-wide Guava cache from string keys to Statistics, with entries expiring a set
 * number of seconds after their last write. getCache builds the cache on first use; setCache
 * merges another cache into it.
 */
package zalmerio.eye.media.security.account.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentMap;

import zalmerio.eye.media.security.account.verificationstatistics.Statistics;

public class VerificationCacheRepository {
    private static Cache<String, Statistics> cache_User_VerificationFailedAttempts = null;
    private static Integer timeFrameSeconds = null;
    public static final java.util.concurrent.TimeUnit timeUnit = java.util.concurrent.TimeUnit.SECONDS;

    public static Cache<String, Statistics> getCache(int timeFrame){
        // a changed time frame only rebuilds the cache while it is still empty
        if(cache_User_VerificationFailedAttempts == null || ((timeFrame != timeFrameSeconds) && cache_User_VerificationFailedAttempts.size() == 0)){
            cache_User_VerificationFailedAttempts = CacheBuilder.<String, Statistics> newBuilder().expireAfterWrite(timeFrame, timeUnit).build();
        }
        // Stored even when the cache was kept, so a later call with this same value will not
        // rebuild it.
        timeFrameSeconds = timeFrame;

        return cache_User_VerificationFailedAttempts;
    }

    public static void setCache(Cache<String, Statistics> cache){
        // Nothing is copied before getCache has run; copied entries count as new writes, so their
        // expiry restarts.
        if(cache_User_VerificationFailedAttempts != null){
            ConcurrentMap<String, Statistics> stringStatisticsConcurrentMap = cache.asMap();
            cache_User_VerificationFailedAttempts.putAll(stringStatisticsConcurrentMap);
        }
    }
}
