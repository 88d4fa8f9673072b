/*
 * Builds a listener account from predefined templates kept in a JSON file, so callers only supply
 * a type, a name and a port. The file is read into OobListenersAccounts on every call, and the
 * first syslog template whose syslog type matches the requested type, ignoring case, is filled in,
 * registered with ListenersManager and AddressBook, and returned. For type HTTP, the first HTTP
 * template is used instead. If no template matches, or any exception occurs, the result is null,
 * and exceptions are logged.
 */
package zalmerio.middleware.bl.manager.administration.accounts;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.syslog.SyslogServerAccount;
import zalmerio.eye.site.FirstTimeActionsManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

public class RestApiAccountsHandler {

    private static final Logger log = Logger.getLogger(RestApiAccountsHandler.class);

    public static ListenerAccount createUdpSyslogListener(String accountType, String accountName, int port) {

        ObjectMapper mapper = new ObjectMapper();
        try {

            OobListenersAccounts accountsFromFile = mapper.readValue(new File(FirstTimeActionsManager.LISTENERS_FILE), OobListenersAccounts.class);

            for (SyslogServerAccount listener : accountsFromFile.getSyslogListeners()) {

                if (accountType.equalsIgnoreCase(listener.getSyslogType())) {
                    // The stored port is whatever oobListenerPortCheck returns for the requested
                    // port and the template's type, not the raw argument.
                    listener.setPort(FirstTimeActionsManager.getInstance().oobListenerPortCheck(port, listener.getType()));
                    listener.setId(ZalmerioUtil.generateID(accountName));
                    listener.setAccountName(accountName);
                    listener.setParentFolder(accountName);
                    // The log name pattern is registered before the account enters the address
                    // book, under the account name just set.
                    ListenersManager.getInstance().addLogNamePattern(listener, listener.getAccountName());
                    AddressBook.getInstance().addAccount(listener);
                    return listener;
                }
            }
            if (accountType.equalsIgnoreCase("HTTP")) {
                // The loop returns on its first element, so only the first HTTP template is ever
                // used; an empty list falls through to null.
                for (HttpListenerAccount listener : accountsFromFile.getHttpListeners()) {
                    listener.setAccountName(accountName);
                    listener.setParentFolder(accountName);
                    // Unlike syslog accounts, the id is the current time in milliseconds, so two
                    // HTTP accounts made in the same millisecond get equal ids.
                    listener.setId(String.valueOf(System.currentTimeMillis()));
                    ListenersManager.getInstance().addHttpListenerAccount(listener,null,"httpListenersModule");
                    return listener;
                }
            }

        } catch (Exception e) {
            log.error("Couldn't initiate predefined listener", e);
        }
        return null;
    }


}
