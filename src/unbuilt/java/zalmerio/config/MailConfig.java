/*
 * Holds the SMTP and mail-address settings. It reads them from mailSettings.xml under the root
 * path when that file exists, otherwise from a MailConfigSection element of the main
 * configuration, and writes them back as the same attributes. All loading goes through
 * setMailConfiguration, which parses the attributes, decrypts the password if asked and lets a
 * feeder class override the host. A FileWatcher on the settings file lets getSmtpHost and
 * getSystemMailAddress reload the settings when the file changes. A separate indicator file
 * records whether the mail settings have been displayed on a demo licence.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class MailConfig implements XmlCofingFile {
    protected final static Logger log = Logger.getLogger(MailConfig.class);
    public final String MAIL_CONF_TAG = "MailConfigSection";
    public final String DATA_FEED_CLASS_ATT = "DataFeedClass";
    public final String SMTP_HOST_ATT = "SmtpHost";
    public final String SMTP_PORT_ATT = "SmtpPort";
    public final String SMTP_USER_ATT = "SmtpUser";
    public final String SMTP_PWD_ATT = "SmtpPwd";
    public final String SMTP_ISAuth_ATT = "SmtpIsAuth";
    public final String SYSTEM_MAIL_ADDRESS_ATT = "systemMailAddress";
    public final String ADMIN_MAIL_ATT = "adminMail";
    public final String IS_TLS_ATT = "isTLS";
    public final String USE_ENCRYPT_PWD = "useEncrypt";

    /**
     * Marker file under conf/general; once it exists, displayMailSettings returns false.
     */
    public static final String SHOW_MAIL_SETTINGS_INDICATOR_FILE = "showMailSettings.log";
    public static final String DEF_SMTP_ADDRESS = "my.domain.com";

    /**
     * When this file exists, it takes priority over the element passed to setConfiguration, and it
     * is the file the FileWatcher checks for reloads.
     */
    protected File settingsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/settings/mailSettings.xml").getAbsoluteFile();
    protected FileWatcher fileWatcher = new FileWatcher(settingsFile);
    protected String smtpHost = "";
    /**
     * Stays -1 until a configuration has been parsed.
     */
    protected int smtpPort = -1;
    protected boolean isAtuhent = false;
    protected String user;
    protected String password;
    protected String systemMailAddress = "";
    protected String adminMail = "";
    protected boolean isTLS = false;
    protected boolean useEncrypt = false;

    /**
     * When the settings file exists, the passed element is ignored entirely. Otherwise the first
     * MailConfigSection found under elem is read, and that section is expected to be present.
     */
    @Override
    public void setConfiguration(Element elem) {
        if (settingsFile.exists()) {
            loadMailSettings();
        } else {
            Element cone = (Element) elem.getElementsByTagName(MAIL_CONF_TAG).item(0);
            setMailConfiguration(cone);
        }
    }

    /**
     * Synchronized, like checkForChanged, so a reload cannot interleave with another load. DOM
     * getAttribute returns an empty string for a missing attribute, so the null checks below do
     * not fire and absent values become empty strings.
     */
    public synchronized void setMailConfiguration(Element cone) {
        smtpHost = cone.getAttribute(SMTP_HOST_ATT);

        String port = cone.getAttribute(SMTP_PORT_ATT);
        user = cone.getAttribute(SMTP_USER_ATT);
        if (user == null) {
            user = "";
        }
        String isAtuh = cone.getAttribute(SMTP_ISAuth_ATT);
        if (isAtuh != null) {
            try {
                // Only the exact string "true" turns the flag on, so "TRUE" or "yes" give false;
                // the TLS flag below follows the same rule.
                isAtuhent = isAtuh.equals("true");
            } catch (Exception e) {
                isAtuhent = false;
            }
        } else {
            isAtuhent = false;
        }

        String isTLSStr = cone.getAttribute(IS_TLS_ATT);
        if (isTLSStr != null) {
            try {
                isTLS = isTLSStr.equals("true");
            } catch (Exception e) {
                isTLS = false;
            }
        } else {
            isTLS = false;
        }
        // the password may be stored encrypted

        String useEncryptStr = cone.getAttribute(USE_ENCRYPT_PWD);
        // A blank useEncrypt attribute means the password is read as plain text.
        if (useEncryptStr != null && useEncryptStr.trim().length() > 0) {
            useEncrypt = useEncryptStr.equals("true");
        } else {
            useEncrypt = false;
        }

        String passwd = cone.getAttribute(SMTP_PWD_ATT);
        if (useEncrypt) {
            // If decryption throws or returns null, the raw attribute value is kept as the
            // password.
            try {
                String result = CryptoUtil.decryptFromHex(passwd);
                if (result != null) {
                    passwd = result;
                }
            } catch (Exception e) {
                log.error("Failed to decrypt password", e);
            }
        }
        password = passwd;

        // An optional feeder class named by DataFeedClass is built by reflection. When it reports
        // a host, that host replaces the SmtpHost attribute; any failure is logged and the
        // attribute value stays.
        String classFeed = cone.getAttribute(DATA_FEED_CLASS_ATT);
        if (classFeed != null && !classFeed.trim().equals("")) {
            try {
                ZalmeRioConfigurationFeeder feed = (ZalmeRioConfigurationFeeder) Class.forName(classFeed).getDeclaredConstructor().newInstance();
                if (feed != null && feed.getSmtpHost() != null) {
                    smtpHost = feed.getSmtpHost();
                }
            } catch (Exception e) {
                log.error("Failed to set smtp host", e);
            }
        }
        // A missing or non-numeric SmtpPort, such as "", makes parseInt throw here. By then host,
        // user, flags and password are already updated, but the addresses are not.
        smtpPort = Integer.parseInt(port);


        systemMailAddress = cone.getAttribute(SYSTEM_MAIL_ADDRESS_ATT);
        if (systemMailAddress == null) {
            systemMailAddress = "";
        }

        adminMail = cone.getAttribute(ADMIN_MAIL_ATT);
        if (adminMail == null) {
            adminMail = "";
        }
    }

    /**
     * Writes every setting as an attribute of a new MailConfigSection element, and replaces a null
     * user or password on this object with "" first. getSmtpHost may reload from the file before
     * writing. DataFeedClass is not written, so a host supplied by a feeder is saved as a plain
     * SmtpHost.
     */
    @Override
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(MAIL_CONF_TAG);
        elem.setAttribute(SMTP_HOST_ATT, getSmtpHost());
        elem.setAttribute(SMTP_PORT_ATT, String.valueOf(getSmtpPort()));
        if (getUser() == null) {
            setUser("");
        }
        elem.setAttribute(SMTP_USER_ATT, getUser());

        if (getPassword() == null) {
            setPassword("");
        }

        String passwd = getPassword();
        // Encrypts only when useEncrypt is set, and writes the same useEncrypt flag alongside the
        // password.
        if (useEncrypt) {
            try {
                // If encryption fails or returns null, the unencrypted text is written in its
                // place.
                String result = CryptoUtil.encryptToHex(passwd);
                if (result != null) {
                    passwd = result;
                }
            } catch (Exception e) {
                log.error("Failed to encrypt password", e);
            }
        }
        elem.setAttribute(SMTP_PWD_ATT, passwd);
        elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(useEncrypt));
        elem.setAttribute(SMTP_ISAuth_ATT, String.valueOf(isAtuhenticate()));
        elem.setAttribute(IS_TLS_ATT, String.valueOf(isTLS()));

        // The setters accept null, and a null address leaves its attribute out instead of writing
        // it.
        if (systemMailAddress != null) {
            elem.setAttribute(SYSTEM_MAIL_ADDRESS_ATT, systemMailAddress);
        }
        if (adminMail != null) {
            elem.setAttribute(ADMIN_MAIL_ATT, adminMail);
        }

        return elem;
    }

    /**
     * Checks the settings file first, so the host can change between calls when the file is
     * edited.
     */
    public String getSmtpHost() {
        checkForChanged();
        return smtpHost;
    }

    public void setSmtpHost(String host) {
        smtpHost = host;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int port) {
        smtpPort = port;
    }

    public boolean isAtuhenticate() {
        return isAtuhent;
    }

    public void setAtuhenticate(boolean isAtuhent) {
        this.isAtuhent = isAtuhent;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Like getSmtpHost, this checks the settings file before returning, while the other getters
     * return the cached value without checking.
     */
    public String getSystemMailAddress() {
        checkForChanged();
        return systemMailAddress;
    }

    public void setSystemMailAddress(String systemMailAddress) {
        this.systemMailAddress = systemMailAddress;
    }

    public String getAdminMail() {
        return adminMail;
    }

    public void setAdminMail(String adminMail) {
        this.adminMail = adminMail;
    }

    /**
     * The root element is read as the section itself, matching the layout saveMailSettings writes.
     * Parse or load errors, including a bad port, are only logged, and the fields keep whatever
     * setMailConfiguration had set before it stopped.
     */
    public void loadMailSettings() {
        if (settingsFile.exists()) {
            try {
                Document doc = XMLUtil.parseXML(settingsFile.getAbsolutePath());
                if (doc != null) {
                    Element e = doc.getDocumentElement();
                    if (e != null) {
                        setMailConfiguration(e);
                    }
                }
            } catch (Exception e) {
                log.error("Failed to load mail config elment", e);
            }
        }
    }

    /**
     * Builds a new document whose root is the configuration element, creates missing parent
     * directories and writes the file. It returns false if directory creation or any step throws.
     */
    public boolean saveMailSettings() {
        try {
            Document doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc);
            if (elem == null) {
                return false;
            }

            doc.appendChild(elem);

            if (!settingsFile.getParentFile().exists()) {
                if (!settingsFile.getParentFile().mkdirs()) {
                    return false;
                }
            }

            XMLUtil.saveXml(doc, settingsFile);
        } catch (Exception e) {
            log.error("Failed to save saveMailSettings", e);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the licence is a demo, the indicator file is absent and the licence
     * is valid. writeMailSettingsIndicatorFile creates that file, so later calls return false.
     */
    public boolean displayMailSettings() {
        File showMailSettingsIndicatorFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/" + SHOW_MAIL_SETTINGS_INDICATOR_FILE);
        boolean showMailSettings = false;
        boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
        if (isDemo && !showMailSettingsIndicatorFile.getAbsoluteFile().exists()) {
            if (SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
                showMailSettings = true;
            }
        }
        return showMailSettings;
    }

    public void writeMailSettingsIndicatorFile() {
        File showMailSettingsIndicatorFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/" + SHOW_MAIL_SETTINGS_INDICATOR_FILE);
        FileOutputStream fos = null;
        try {
            // Only the file's existence is checked elsewhere; its text is never read here. The
            // stream is closed in finally even when the write fails.
            fos = new FileOutputStream(showMailSettingsIndicatorFile);
            fos.write("Mail settings displayed".getBytes());
        } catch (Exception e) {
            log.error("Failed to save mail settings indicator file " + showMailSettingsIndicatorFile, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    log.error("Failed to close output stream for file " + showMailSettingsIndicatorFile, e);
                }
            }
        }
    }

    /**
     * The test for a change and the reload run together under this object's lock.
     */
    public synchronized void checkForChanged() {
        if (fileWatcher.isFileChanged(true)) {
            loadMailSettings();
        }
    }

    public boolean isTLS() {
        return isTLS;
    }

    public void setTLS(boolean TLS) {
        isTLS = TLS;
    }

    public boolean isUseEncrypt() {
        return useEncrypt;
    }

    public void setUseEncrypt(boolean useEncrypt) {
        this.useEncrypt = useEncrypt;
    }
}
