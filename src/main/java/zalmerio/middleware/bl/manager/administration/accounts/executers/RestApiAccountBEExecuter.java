/*
 * Backend executer for a REST call that creates a listener account. It accepts only UDP, TCP or
 * HTTP, ignoring case, fills in a default name and port, and hands off to RestApiAccountsHandler;
 * any other type throws.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.RestApiAccountsHandler;

public class RestApiAccountBEExecuter extends BEExecuter {

    private String accountName;
    private String accountType;
    private String port;

    @Override
    protected Object executeProcess() throws Exception {
        if ("UDP".equalsIgnoreCase(accountType) || "TCP".equalsIgnoreCase(accountType) ||"HTTP".equalsIgnoreCase(accountType)) {
            // The generated name is written back into the field, so running the same instance
            // again reuses it.
            if (accountName == null)
                accountName = "Injected " + accountType + "_" + System.currentTimeMillis();

            // 1468 is kept when port is null or not an integer, because the parse failure is
            // swallowed; for example "abc" gives 1468 and "514" gives 514.
            int portInt = 1468;
            try {portInt = Integer.parseInt(port);} catch (Exception e) {}
            // May return null when no template matches or creation fails.
            return RestApiAccountsHandler.createUdpSyslogListener(accountType, accountName,portInt);
        }
        throw new Exception("unsupported type, currently this api supports  UDP,TCP and HTTP only");
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
