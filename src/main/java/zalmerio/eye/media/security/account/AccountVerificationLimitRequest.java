/*
 * Carries the user context and the account being verified into AccountVerificationHostPortLimiter,
 * which reads the user name from the context and the host and port from the account.
 */
package zalmerio.eye.media.security.account;

import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserContext;

public class AccountVerificationLimitRequest {

    protected UserContext context;
    protected Account coreAccount;

    public UserContext getContext() {
        return context;
    }

    public void setContext(UserContext context) {
        this.context = context;
    }

    public Account getCoreAccount() {
        return coreAccount;
    }

    public void setCoreAccount(Account coreAccount) {
        this.coreAccount = coreAccount;
    }

}
