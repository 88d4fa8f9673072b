/*
 * Holds the settings of a syslog listener account: a transport type string and a TLS flag, on top
 * of what ListenerAccount keeps. setConfiguration reads both from XML attributes after the
 * superclass has read its own, and getConfiguration writes them onto the element the superclass
 * builds. getType maps the transport string to one of two account type strings, and getDefaultPort
 * maps such a type string to a port read from configuration properties. hasSameConnectionSettings
 * compares node, port, address, persistency path and enabled flag with another syslog account.
 */
package zalmerio.eye.media.syslog;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

public class SyslogServerAccount extends ListenerAccount implements
        Serializable {
    private static final long serialVersionUID = -1847352017593006594L;
    static Logger log = Logger.getLogger(SyslogServerAccount.class);

    public static final String ATT_TYPE = "type";
    public static final String ATT_USE_TLS = "useTls";

    public static final String TYPE_SYSLOG_UDP_SERVER = "syslogUdpServer";
    public static final String TYPE_SYSLOG_TCP_SERVER = "syslogTcpServer";
    public static final String TYPE_TCP = "tcp";
    public static final String TYPE_UDP = "udp";
    /**
     * Read once when the class is loaded, from the listeners.syslog.defaultPortUdp property, with
     * 514 passed as the default.
     */
    public static final int DEFAULT_SYSLOG_UDP_PORT = Configuration
            .getInstance()
            .getPropertiesManager()
            .getPropertyAsInt("listeners.syslog.defaultPortUdp", 514);
    /**
     * Read once when the class is loaded, from the listeners.syslog.defaultPortTcp property, with
     * 1468 passed as the default.
     */
    public static final int DEFAULT_SYSLOG_TCP_PORT = Configuration
            .getInstance()
            .getPropertiesManager()
            .getPropertyAsInt("listeners.syslog.defaultPortTcp", 1468);

    public static final int VERSION_1 = 1;

    public static final int CURRENT_VERSION = VERSION_1;

    /**
     * Starts as "udp", the value of TYPE_UDP, so getType reports the UDP server type until a
     * configuration sets something else.
     */
    protected String syslogType = "udp";
    /**
     * Read from a property for each new instance, with false passed as the default;
     * setConfiguration overwrites it.
     */
    protected boolean useTls = Configuration.getInstance()
            .getPropertiesManager()
            .getPropertyAsBoolean("listeners.syslog.defaultUseTlsTcp", false);

    @Override
    protected int getCurrentVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public void setConfiguration(Element elem) {
        // The superclass goes first so the base attributes are in place before the syslog ones are
        // applied.
        super.setConfiguration(elem);
        // A missing attribute gives "udp"; any other stored value later makes getType report the
        // TCP server type.
        setSyslogType(XMLUtil.getAttribute(elem, ATT_TYPE, "udp"));
        setUseTls(XMLUtil.getAttribute(elem, ATT_USE_TLS, false));
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        if (getSyslogType() != null) {
            elem.setAttribute(ATT_TYPE, getSyslogType());
        }
        // Always written, as "true" or "false", while the type attribute is skipped when null.
        elem.setAttribute(ATT_USE_TLS, String.valueOf(isUseTls()));
        return elem;
    }

    @Override
    public String getType() {
        // Only the exact string "udp" selects UDP; null, "tcp" or a value such as "UDP" in upper
        // case all give TYPE_SYSLOG_TCP_SERVER.
        if (syslogType != null && syslogType.equals(TYPE_UDP)) {
            return TYPE_SYSLOG_UDP_SERVER;
        } else {
            return TYPE_SYSLOG_TCP_SERVER;
        }
    }

    @Override
    public String getTypeForDisplay() {
        return "Syslog";
    }

    /**
     * Expects a getType() value: only TYPE_SYSLOG_TCP_SERVER gives the TCP port, so passing "tcp"
     * returns the UDP port, and a null type throws NullPointerException.
     */
    public static int getDefaultPort(String type) {
        if (type.equals(TYPE_SYSLOG_TCP_SERVER)) {
            return DEFAULT_SYSLOG_TCP_PORT;
        } else {
            return DEFAULT_SYSLOG_UDP_PORT;
        }
    }

    @Override
    public boolean isVerifiable() {
        return true;
    }

    @Override
    public boolean hasSameSettings(Account acc) {
        // Accounts of other classes are compared by the superclass rules instead.
        if (acc instanceof SyslogServerAccount) {
            return hasSameConnectionSettings((SyslogServerAccount) acc);
        } else {
            return super.hasSameSettings(acc);
        }
    }

    /**
     * Returns true if the specified SyslogServerAccount has the same settings
     * as this account
     * 
     * @param acc
     *            the account to compare with
     * @return true if the specified SyslogServerAccount has the same settings
     *         as this account; false otherwise
     */
    public boolean hasSameConnectionSettings(SyslogServerAccount acc) {
        // Starts true, and each later check runs only while it is still true, so the first
        // mismatch decides the answer.
        boolean result = true;
        if (acc != null) {
            String currAssignedNode = getAssignedNode();
            String accAssignedNode = acc.getAssignedNode();
            // Two null nodes count as equal; exactly one null, or two different strings, count as
            // a mismatch.
            if ((currAssignedNode != null && accAssignedNode == null)
                    || (currAssignedNode == null && accAssignedNode != null)
                    || (currAssignedNode != null && accAssignedNode != null && !currAssignedNode
                            .equals(accAssignedNode))) {
                result = false;
            }

            if (result) {
                // Ports are compared with ==.
                result = (getPort() == acc.getPort());
            }

            if (result) {
                String currIpAddress = getIpAddress();
                String accIpAddress = acc.getIpAddress();
                // Same null rule as for the node: both null matches, one null or different text
                // does not.
                if ((currIpAddress != null && accIpAddress == null)
                        || (currIpAddress == null && accIpAddress != null)
                        || (currIpAddress != null && accIpAddress != null && !currIpAddress
                                .equals(accIpAddress))) {
                    result = false;
                }
            }

            if (result) {
                String currPersistencyPath = getPersistencyPath();
                String accPersistencyPath = acc.getPersistencyPath();
                // Same null rule again, applied to the persistency path.
                if ((currPersistencyPath != null && accPersistencyPath == null)
                        || (currPersistencyPath == null && accPersistencyPath != null)
                        || (currPersistencyPath != null
                                && accPersistencyPath != null && !currPersistencyPath
                                    .equals(accPersistencyPath))) {
                    result = false;
                }
            }

            if (result) {
                // The syslog type and TLS flag are not compared, so accounts differing only in
                // those count as the same.
                result = (isEnabled() == acc.isEnabled());
            }
        } else {
            // A null account never matches.
            result = false;
        }
        return result;
    }

    public String getSyslogType() {
        return syslogType;
    }

    public void setSyslogType(String syslogType) {
        this.syslogType = syslogType;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }
}
