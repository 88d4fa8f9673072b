/*
 * Accepts an account only when its getType() equals the syslog UDP server type, so TCP syslog
 * accounts are rejected.
 */
package zalmerio.eye.media.syslog;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.ListenerAccountFilter;

public class SyslogServerAccountFilter extends ListenerAccountFilter {

    @Override
    public boolean isAccepted(Account acc) {
        return acc.getType().equals(SyslogServerAccount.TYPE_SYSLOG_UDP_SERVER);
    }
}
