/*
 * Reads the three limiter settings from configuration on every call: the limitation type, the
 * maximum number of attempts and the time window in seconds. Nothing is cached here, so
 * configuration changes are picked up on the next call. Each getter uses the
 * enhanced-security-mode key only when that mode is on and the user has not set the plain key. In
 * every other case the plain key applies, with its looser default.
 */
package zalmerio.eye.media.security.account;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioSecurityManager;

public class LimiterProperties {

    private static final String LIMITATION_TYPE_KEY = "zalmerio.eye.security.ssrf.accountVerify.limitationType";
    private static final String LIMITATION_TYPE_KEY_ENHANCED = "zalmerio.eye.security.ssrf.accountVerify.enhancedSecurityMode.limitationType";

    private static final String MAX_ATTEMPTS_KEY = "zalmerio.eye.security.ssrf.accountVerify.maxAttempts";
    private static final String MAX_ATTEMPTS_KEY_ENHANCED = "zalmerio.eye.security.ssrf.accountVerify.enhancedSecurityMode.maxAttempts";

    private static final String TIME_WINDOW_SECONDS_KEY = "zalmerio.eye.security.ssrf.accountVerify.timeWindowSeconds";
    private static final String TIME_WINDOW_SECONDS_KEY_ENHANCED = "zalmerio.eye.security.ssrf.accountVerify.enhancedSecurityMode.timeWindowSeconds";

    /**
     * The result must be one of the HostPortLimitType names, because HostPortLimitType.get throws
     * IllegalArgumentException for any other value; the defaults map to HOST_AND_PORT in enhanced
     * mode and PORT_ONLY otherwise.
     */
    public static String getLimitationType() {
        boolean isEnhancedSecurityMode = ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode();
        String userProperty = Configuration.getInstance().getPropertiesManager().getUserProperty(LIMITATION_TYPE_KEY);

        if (isEnhancedSecurityMode && userProperty == null) {
            return Configuration.getInstance().getPropertiesManager().getProperty(LIMITATION_TYPE_KEY_ENHANCED, "host_and_port");
        } else {
            return Configuration.getInstance().getPropertiesManager().getProperty(LIMITATION_TYPE_KEY, "port");
        }

    }

    /**
     * A value of zero or below turns the limiter off, because AccountVerificationHostPortLimiter
     * acts only when max attempts is positive; the defaults are 5 in enhanced mode and 100
     * otherwise.
     */
    public static int getMaxAttempts() {
        boolean isEnhancedSecurityMode = ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode();
        String userProperty = Configuration.getInstance().getPropertiesManager().getUserProperty(MAX_ATTEMPTS_KEY);

        if (isEnhancedSecurityMode && userProperty == null) {
            return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(MAX_ATTEMPTS_KEY_ENHANCED, 5);
        } else {
            return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(MAX_ATTEMPTS_KEY, 100);
        }

    }

    /**
     * The defaults are 30 * 60 = 1800 seconds in enhanced mode and 12 * 60 * 60 = 43200 seconds
     * otherwise; the value becomes the expire-after-write time of the shared cache.
     */
    public static int getTimeWindowSeconds() {
        boolean isEnhancedSecurityMode = ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode();
        String userProperty = Configuration.getInstance().getPropertiesManager().getUserProperty(TIME_WINDOW_SECONDS_KEY);

        if (isEnhancedSecurityMode && userProperty == null) {
            return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(TIME_WINDOW_SECONDS_KEY_ENHANCED, 30 * 60);
        } else {
            return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(TIME_WINDOW_SECONDS_KEY, 12 * 60 * 60);
        }

    }

}
