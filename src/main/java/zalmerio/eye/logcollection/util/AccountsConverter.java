/*
 * Converts an Account between two parallel families of account classes by exporting its
 * configuration as an XML element and loading that element into a new instance of the counterpart
 * class. Two static maps pair each class key with its counterpart, one map per direction. Both
 * conversion methods follow the same steps: build a document, export the element, set useEncrypt,
 * look up the counterpart class, instantiate it, apply the element and copy the password.
 */
package zalmerio.eye.logcollection.util;

import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdHelper;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AccountsConverter {
    /**
     * Keys and values are fully qualified class names, and the entries are exact inverses of the
     * other map, so a new account type needs a pair in both maps to convert in both directions.
     */
    protected static HashMap zalmerioToLogcollectionAccounts = new HashMap();
    protected static HashMap logcollectionToZalmerioAccounts = new HashMap();

    static {
        zalmerioToLogcollectionAccounts.put("zalmerio.eye.media.ftp.FTPAccount", "com.zalmerio.logcollection.media.ftp.FTPAccount");
        zalmerioToLogcollectionAccounts.put("zalmerio.eye.media.telsh.TelnetAccount", "com.zalmerio.logcollection.media.telsh.TelnetAccount");
        logcollectionToZalmerioAccounts.put("com.zalmerio.logcollection.media.ftp.FTPAccount", "zalmerio.eye.media.ftp.FTPAccount");
        logcollectionToZalmerioAccounts.put("com.zalmerio.logcollection.media.telsh.TelnetAccount", "zalmerio.eye.media.telsh.TelnetAccount");

    }

    /**
     * Returns null when the input is null, the document cannot be built, the account exports no
     * element, its classKey has no mapping, or Configurator returns no instance.
     */
    public static Account getLogCollectionAccount(Account zalmerioAccount) {
        Account logCollectionAccount = null;
        if (zalmerioAccount != null) {
            Document doc = null;
            try {
                doc = XMLUtil.buildXml();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            Element elem = zalmerioAccount.getConfiguration(doc);
            if (elem != null) {
                // The attribute is set on the same element that is later applied to the new
                // account, so the converted account always receives useEncrypt as false.
                elem.setAttribute("useEncrypt", "false");
                String classKey = elem.getAttribute("classKey");
                String logCollectionClassKey = (String) zalmerioToLogcollectionAccounts.get(classKey);
                if (logCollectionClassKey != null) {
                    logCollectionAccount = (Account) Configurator.createInstance(logCollectionClassKey);
                    if (logCollectionAccount != null) {
                        logCollectionAccount.setConfiguration(elem);
                        // The password is copied through the accessors, separately from the
                        // configuration element.
                        logCollectionAccount.setPassword(zalmerioAccount.getPassword());
                    }
                }
            }
        }
        return logCollectionAccount;
    }

    /**
     * Mirror of getLogCollectionAccount that uses the reverse map and returns null in the same
     * cases.
     */
    public static Account getZalmerioAccount(Account logCollectionAccount) {
        Account zalmerioAccount = null;
        if (logCollectionAccount != null) {
            Document doc = null;
            try {
                doc = XMLUtil.buildXml();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            Element elem = logCollectionAccount.getConfiguration(doc);
            if (elem != null) {
                elem.setAttribute("useEncrypt", "false");
                String classKey = elem.getAttribute("classKey");
                String zalmerioClassKey = (String) logcollectionToZalmerioAccounts.get(classKey);
                if (zalmerioClassKey != null) {
                    zalmerioAccount = (Account) Configurator.createInstance(zalmerioClassKey);
                    if (zalmerioAccount != null) {
                        zalmerioAccount.setConfiguration(elem);
                        zalmerioAccount.setPassword(logCollectionAccount.getPassword());
                    }
                }
            }
        }
        return zalmerioAccount;
    }

    /**
     * Looks up one account by a fixed id, converts it and passes the result to
     * SyslogdHelper.getConf; nothing happens if the lookup returns null.
     */
    public static void main(String[] args) {
        Account acc = AddressBook.getInstance().getAccountById("1213687907288");
        if (acc != null) {
            Account logCollectionAccount = AccountsConverter.getLogCollectionAccount(acc);
            SyslogdHelper.getConf(logCollectionAccount);
        }
    }
}
