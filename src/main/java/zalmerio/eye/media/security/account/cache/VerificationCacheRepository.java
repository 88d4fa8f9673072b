package zalmerio.eye.media.security.account.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import zalmerio.eye.media.security.account.verificationstatistics.Statistics;

/**
 * Cache with verification failed attempts
 * String - key (user name)
 * Statistics - the verification attempt statistics of that user
 */
public class VerificationCacheRepository {

    /**
     * Shared by every limiter instance; keyed by user name, with an empty string standing for a
     * null name.
     */
    private static Cache<String, Statistics> cache_User_VerificationFailedAttempts = null;
    private static Integer timeFrameSeconds = null;

    public final static TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * Returns cache with verification failed attempts.
     * A new cache is created if none exists yet, or if the time window parameter changed
     * and the current cache is empty; otherwise the existing cache is kept.
     *
     * @param newTimeFrameSeconds - time window number for all attempts (seconds)
     * @return the shared cache
     */
    public static Cache<String, Statistics> getCache(int newTimeFrameSeconds) {
        // A changed time window only takes effect once the cache is empty, so live entries keep
        // their original expiry until they age out.
        if (cache_User_VerificationFailedAttempts == null
                || newTimeFrameSeconds != timeFrameSeconds
                && cache_User_VerificationFailedAttempts.size() == 0) {

            cache_User_VerificationFailedAttempts = CacheBuilder.newBuilder()
                    .expireAfterWrite(newTimeFrameSeconds, timeUnit)
                    .build();
        }

        // Recorded even when the cache was kept, so the next call with the same window will not
        // rebuild it.
        timeFrameSeconds = newTimeFrameSeconds;

        return cache_User_VerificationFailedAttempts;
    }

    /**
     * Puts the entries of the given cache not already held into the shared cache, if it exists
     * @param cache - to set
     */
    public static void setCache(Cache<String, Statistics> cache) {
        // Does nothing before getCache has run; only entries whose value is not already held are
        // written, which restarts their expire-after-write timer.
        if (cache_User_VerificationFailedAttempts != null) {
            for (Map.Entry<String, Statistics> entry : cache.asMap().entrySet()) {
                if (cache_User_VerificationFailedAttempts.getIfPresent(entry.getKey()) != entry.getValue()) {
                    cache_User_VerificationFailedAttempts.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
