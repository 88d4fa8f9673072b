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

/**
 * SMTP and mail-address settings. When mailSettings.xml exists it takes priority over the main
 * configuration element, and it is reloaded when FileWatcher reports a change.
 */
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

  public static final String SHOW_MAIL_SETTINGS_INDICATOR_FILE = "showMailSettings.log";

  public static final String DEF_SMTP_ADDRESS = "my.domain.com";

  protected File settingsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/settings/mailSettings.xml").getAbsoluteFile();
  protected FileWatcher fileWatcher = new FileWatcher(settingsFile);

  protected String smtpHost = "";
  protected int smtpPort = -1;
  protected boolean isAtuhent = false;
  protected String user;
  protected String password;
  protected String systemMailAddress = "";
  protected String adminMail = "";
  protected boolean isTLS = false;
  protected boolean useEncrypt = false;

  /**
   * set Mail configuration, get values from the configuration DOM element
   *
   * @param elem parent DOM element, must be the correct type
   */
  @Override
  public void setConfiguration(Element elem) {
    // Once mailSettings.xml exists, the MailConfigSection in the main configuration is ignored
    // completely.
    if (settingsFile.exists()) {
      loadMailSettings();
    }
    else {
      Element cone = (Element) elem.
              getElementsByTagName(MAIL_CONF_TAG).item(0);
      setMailConfiguration(cone);
    }
  }

  /**
   * Fills every field from cone. Absent attributes come back as empty strings, so the null checks
   * never fire. An absent or non-numeric SmtpPort is logged and the previous port is kept, while the
   * other fields are still filled.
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

    String useEncryptStr = cone.getAttribute(USE_ENCRYPT_PWD);
    // The password is decrypted only when useEncrypt is "true". Otherwise the stored text is used
    // as-is.
    if (useEncryptStr != null && useEncryptStr.trim().length()>0) {
      useEncrypt = useEncryptStr.equals("true");
    } else {
      useEncrypt = false;
    }

    String passwd = cone.getAttribute(SMTP_PWD_ATT);
    if (useEncrypt) {
      try {
        String result = CryptoUtil.decryptFromHex(passwd);
        // If decryption returns null or throws, the stored hex string is kept as the password.
        if (result != null) {
          passwd = result;
        }
      }
      catch (Exception e) {
        log.error("Failed to decrypt password",e);
      }
    }

    password = passwd;

    String classFeed = cone.getAttribute(DATA_FEED_CLASS_ATT);

    if (classFeed != null && !classFeed.trim().equals("")) {
      try {
        // The feeder class is loaded by name and needs a public no-argument constructor. Only its
        // SMTP host is used, and it overrides the host from the element. Any failure is logged and
        // the element's host is kept.
        ZalmeRioConfigurationFeeder feed = (ZalmeRioConfigurationFeeder)Class.forName(classFeed).newInstance();
        if(feed!=null)
        {
          if(feed.getSmtpHost()!=null)
          {
            smtpHost=feed.getSmtpHost();
          }
        }
      }
      catch (Exception e) {
        log.error("Failed to set smtp host",e);
      }
    }
    try {
      smtpPort = Integer.parseInt(port);
    }
    catch (NumberFormatException e) {
      log.error("Invalid smtp port: " + port, e);
    }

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
   * get Mail Configuration data as DOM element
   *
   * @return Mail Configuration data as DOM element
   */
  @Override
  public Element getConfiguration(Document  doc) {
    // This calls getSmtpHost, which may reload mailSettings.xml before the host is written out.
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

    // Here the password is encrypted only when useEncrypt is set, and the attribute below says
    // whether it was.
    if (useEncrypt) {
      try {
        String result = CryptoUtil.encryptToHex(passwd);
        if (result != null) {
          passwd = result;
        }
      }
      catch (Exception e) {
        log.error("Failed to encrypt password",e);
      }
    }

    elem.setAttribute(SMTP_PWD_ATT, passwd);
    elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(useEncrypt));
    elem.setAttribute(SMTP_ISAuth_ATT, String.valueOf(isAtuhenticate()));
    elem.setAttribute(IS_TLS_ATT, String.valueOf(isTLS()));
    if (systemMailAddress != null) {
      elem.setAttribute(SYSTEM_MAIL_ADDRESS_ATT, systemMailAddress);
    }
    if (adminMail != null) {
      elem.setAttribute(ADMIN_MAIL_ATT, adminMail);
    }
    return elem;
  }

  /**
   * get smtp host for sending mails
   *
   * @return smtp host
   */
  public String getSmtpHost() {
    // Checks mailSettings.xml for a change before returning, so external edits are picked up on
    // read. getSystemMailAddress does the same; the other getters do not.
    checkForChanged();
    return smtpHost;
  }

  /**
   * set smtp host for sending mails
   *
   * @param host smtp host
   */
  public void setSmtpHost(String host) {
    this.smtpHost = host;
  }

  /**
   * get smtp port for sending mails
   *
   * @return smtp port
   */
  public int getSmtpPort() {
    return smtpPort;
  }

  /**
   * set smtp port for sending mails
   *
   * @param port smtp port
   */
  public void setSmtpPort(int port) {
    this.smtpPort = port;
  }

  /**
   * smtp host need auth for sending mails
   *
   * @return true need auth
   */
  public boolean isAtuhenticate() {
    return isAtuhent;
  }

  /**
   * smtp host need auth for sending mails
   *
   * @param isAtuhent need auth
   */
  public void setAtuhenticate(boolean isAtuhent) {
    this.isAtuhent = isAtuhent;
  }

  /**
   * user password
   *
   * @return password
   */
  public String getPassword() {
    return password;
  }

  /**
   * set user password
   *
   * @param password pass
   */
  public void setPassword(String password) {
    this.password = password;
  }


  /**
   * get user name
   *
   * @return user
   */
  public String getUser() {
    return user;
  }


  /**
   * set user
   *
   * @param user its name
   */
  public void setUser(String user) {
    this.user = user;
  }

  /**
   * return email address which used to send outgoing mail
   *
   * @return return email address which used to send outgoing mail
   */
  public String getSystemMailAddress() {
    checkForChanged();
    return systemMailAddress;
  }

  /**
   * set email address which used to send outgoing mail
   * @param systemMailAddress email address
   */
  public void setSystemMailAddress(String systemMailAddress) {
    this.systemMailAddress = systemMailAddress;
  }

  /**
   * return admin mail address which used to send alerts
   *
   * @return return mail address which used to send outgoing mail
   */
  public String getAdminMail() {
    return adminMail;
  }

  /**
   * set admin mail address which used to send alerts
   *
   * @param adminMail mail address
   */
  public void setAdminMail(String adminMail) {
    this.adminMail = adminMail;
  }

  /**
   * Takes the document's root element as the mail section, so the file's root must carry the mail
   * attributes itself.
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
      }
      catch (Exception e) {
        log.error("Failed to load mail config elment",e);
      }
    }
  }

  /**
   * Writes the current settings as the root of a new document into mailSettings.xml, creating its
   * folder if needed. From then on, setConfiguration reads this file instead of the main
   * configuration.
   */
  public boolean saveMailSettings() {
    try {
      Document doc = XMLUtil.buildXml();
      Element elem = getConfiguration(doc);
      if (elem == null) {
        return false;
      }
      doc.appendChild(elem);
      if (!settingsFile.getParentFile().exists() && !settingsFile.getParentFile().mkdirs()) {
        return false;
      }
      XMLUtil.saveXml(doc, settingsFile);
      return true;
    } catch (Exception e) {
      log.error("Failed to save saveMailSettings", e);
    }
    return false;
  }

  /**
   * Returns true only for a demo licence whose licence is valid and whose indicator file does not
   * yet exist. Writing the indicator file stops it from being shown again.
   */
  public boolean displayMailSettings() {
    File showMailSettingsIndicatorFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/" + SHOW_MAIL_SETTINGS_INDICATOR_FILE);
    boolean showMailSettings = false;

    boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();

    if (isDemo &&
            !showMailSettingsIndicatorFile.getAbsoluteFile().exists() && SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
      showMailSettings = true;
    }

    return showMailSettings;
  }

  public void writeMailSettingsIndicatorFile() {
    File showMailSettingsIndicatorFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/" + SHOW_MAIL_SETTINGS_INDICATOR_FILE);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(showMailSettingsIndicatorFile);
      fos.write("Mail settings displayed".getBytes());
    } catch (Exception e) {
      log.error("Failed to save mail settings indicator file "+showMailSettingsIndicatorFile,e);
    }
    finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          log.error("Failed to close output stream for file "+showMailSettingsIndicatorFile, e);
        }
      }
    }
  }

  /**
   * The true argument is passed to FileWatcher.isFileChanged, and a reload happens only when the
   * file has changed.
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
