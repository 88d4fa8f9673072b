/*
 * Listener media for syslog whose connect accepts only a SyslogServerAccount, storing it in the
 * inherited account field.
 */
package zalmerio.eye.media.syslog;

import zalmerio.eye.common.Status;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.listeners.ListenerMedia;

public class SyslogServerMedia extends ListenerMedia implements Media, Status {
    private static final long serialVersionUID = 7819253102478956753L;
    public static final String SYSLOG_SERVER_MEDIA_TYPE = "SyslogServerMedia";

    @Override
    public String[] getAllStatus() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public boolean connect(Account account) {
        // A null account also fails instanceof, so it returns false and leaves the stored account
        // unchanged.
        if (!(account instanceof SyslogServerAccount)) {
            return false;
        }
        this.account = (SyslogServerAccount) account;
        return true;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void start() {

    }

}
