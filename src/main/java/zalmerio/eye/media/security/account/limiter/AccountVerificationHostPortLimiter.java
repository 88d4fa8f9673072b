/*
 * Counts account verification attempts per user name against the host and port of remote or telnet
 * accounts, and decides whether the configured limit is reached. The constructor fixes the
 * limitation type, the matching statistics updater and the shared cache from
 * VerificationCacheRepository. Max attempts is read again on every handleVerificationAttempts
 * call. Each attempt looks up or creates the user's Statistics, turns host and port into
 * independent and dependent keys according to the limit type, and lets the updater count the
 * attempt and report the limit. isLimitReached reports the outcome of the latest handled attempt
 * on the same instance.
 */
package zalmerio.eye.media.security.account.limiter;

import com.google.common.cache.Cache;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.security.account.AccountVerificationLimitRequest;
import zalmerio.eye.media.security.account.LimiterProperties;
import zalmerio.eye.media.security.account.cache.VerificationCacheRepository;
import zalmerio.eye.media.security.account.pojo.enums.limittype.HostPortLimitType;
import zalmerio.eye.media.security.account.verificationstatistics.Statistics;
import zalmerio.eye.media.security.account.verificationstatistics.StatisticsUpdaterRequest;
import zalmerio.eye.media.security.account.verificationstatistics.StatisticsUpdaterResponse;
import zalmerio.eye.media.security.account.verificationstatistics.factory.StatisticsFactory;
import zalmerio.eye.media.security.account.verificationstatistics.factory.StatisticsUpdaterFactory;
import zalmerio.eye.media.security.account.verificationstatistics.updater.StatisticsUpdater;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.UserContext;

public class AccountVerificationHostPortLimiter {

    /**
     * Stays -1 until initIfNeeded reads configuration; isLimitReached compares the current
     * configured value against it.
     */
    private int maxAttempts = -1;
    private final int timeWindowSeconds;
    private final HostPortLimitType accountHostPortLimitType;

    private Cache<String, Statistics> cache_User_VerificationFailedAttempts;
    private boolean isLimiterActive = false;

    private StatisticsUpdater accountStatisticsUpdater;

    /**
     * These are the keys handed to the updater. Only the per-port and per-host types write
     * dependent, so with the other types it keeps its earlier value, which starts out empty.
     */
    private String dependent = "", independent = "";
    /**
     * Holds the outcome of the last updater call; it is one flag for the whole instance, not one
     * per user.
     */
    private boolean isLimitReached = false;

    public AccountVerificationHostPortLimiter() {
        // An unsupported configured type makes HostPortLimitType.get throw, so construction fails.
        final String limitationType = LimiterProperties.getLimitationType();
        accountHostPortLimitType = HostPortLimitType.get(limitationType);

        initUpdater();

        this.timeWindowSeconds = LimiterProperties.getTimeWindowSeconds();

        // This must come after the time window is read, because getCache builds the cache with
        // that expiry; if the repository's cache still holds entries, it is returned with its
        // earlier expiry.
        initAccountVerificationAttemptsCache();
    }

    private void initUpdater(){
        accountStatisticsUpdater = StatisticsUpdaterFactory.getUpdater(accountHostPortLimitType.getLimitType());
    }

    private void initAccountVerificationAttemptsCache() {
        cache_User_VerificationFailedAttempts = VerificationCacheRepository.getCache(this.timeWindowSeconds);
    }

    /**
     * Runs on every attempt, so a change to max attempts takes effect without building a new
     * limiter.
     */
    private void initIfNeeded(){
        maxAttempts = LimiterProperties.getMaxAttempts();
        isLimiterActive = maxAttempts > 0;
    }

    /**
     * Updates the verification attempt statistics of the request's user for the account's host and port,
     * taking the limitation type (by host, by port, by host and port) into account,
     * and records whether the limit is reached.
     * Does nothing if the limiter is not active (max attempts not positive).
     *
     * @param accountVerificationRequest - user context and account being verified
     */
    public void handleVerificationAttempts(AccountVerificationLimitRequest accountVerificationRequest) {

        initIfNeeded();
        if (!isLimiterActive) return;

        final UserContext context = accountVerificationRequest.getContext();
        final Account coreAccount = accountVerificationRequest.getCoreAccount();

        final String userName = context.getUserName();

        // Accounts of any other type are not counted, and isLimitReached keeps its previous value.
        if (coreAccount instanceof RemoteXplgAccount remoteAccount) {
            final String host = remoteAccount.getHostName();
            final String port = remoteAccount.getHttpPort();
            checkAttemptsInCache(userName, host, port);
        } else if (coreAccount instanceof TelnetAccount telnetAccount) {
            final String host = telnetAccount.getHost();
            // The telnet port is an int and is turned into a string, so that both branches produce
            // string keys.
            final String port = Integer.toString(telnetAccount.getPort());
            checkAttemptsInCache(userName, host, port);
        }
    }

    private Statistics getAccountStatistics(String userName){
        // A null user name is looked up under the empty key, the same key checkAttemptsInCache
        // stores it under.
        if (userName == null) { userName =  ""; }
        return cache_User_VerificationFailedAttempts.getIfPresent(userName);
    }

    private void checkAttemptsInCache(String userName, String host, String port) {

        Statistics accountStatistics = getAccountStatistics(userName);
        if (accountStatistics == null){
            accountStatistics = StatisticsFactory.getEmptyAccountStatistics();
            cache_User_VerificationFailedAttempts.put(userName == null ? "" : userName, accountStatistics);
        }

        updateStatisticsAndLimitCounter(accountStatistics, host, port);

        // When this limiter holds the repository's current cache, every value is already present
        // and nothing is rewritten.
        VerificationCacheRepository.setCache(cache_User_VerificationFailedAttempts);
    }

    private void updateStatisticsAndLimitCounter(Statistics accountStatistics, String host, String port){
        setDependentIndependent(host, port);

        StatisticsUpdaterRequest accountStatisticsRequest = new StatisticsUpdaterRequest(accountStatistics, independent, dependent, maxAttempts);
        StatisticsUpdaterResponse accountStatisticsResponse =  accountStatisticsUpdater.updateStatisticsAndCheckLimit(accountStatisticsRequest);
        isLimitReached = accountStatisticsResponse.isLimitReached();
    }

    public boolean isLimitReached(AccountVerificationLimitRequest accountVerificationRequest){

        final String userName = accountVerificationRequest.getContext().getUserName();
        Statistics accountStatistics = getAccountStatistics(userName);

        if (accountStatistics != null ){

            // If max attempts changed since the last handled attempt, the stored outcome was
            // computed against the old limit, so false is returned. For example, if the limit was
            // reached at 5 and is then set to 10, the result is false until the next attempt is
            // handled.
            int newMaxAttempts = LimiterProperties.getMaxAttempts();
            if (newMaxAttempts != maxAttempts){
                return false;
            }

            return isLimitReached ;

        }

        // A user with no statistics is not limited; this covers users never counted and users
        // whose entry expired after the time window.
        return false;
    }

    private void setDependentIndependent(String host, String port) {

        // HOST_AND_PORT falls to the default case, so host "a" and port "80" give the independent
        // key "a80".
        switch (accountHostPortLimitType) {

            // INDEPENDENT TYPE

            case HOST_ONLY:
                independent = host;
                break;

            case PORT_ONLY:
                independent = port;
                break;

            default:
                independent = host + port;
                break;

            // DEPENDENT TYPE

            case HOST_PER_PORT:
                // The updater gets the port as the independent key and the host as the dependent
                // key; PORT_PER_HOST swaps the two.
                independent = port;
                dependent = host;
                break;

            case PORT_PER_HOST:
                independent = host;
                dependent = port;
                break;
        }
    }
}
