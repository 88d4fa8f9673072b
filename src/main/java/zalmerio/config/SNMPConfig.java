/*
 * Keeps an SNMP account and SNMP configurations keyed by type, loaded first from a system XML
 * settings file and then overlaid by a user XML file. The user file is parsed into a separate
 * SNMPConfig and merged in: its account replaces the current one, and each of its types is added
 * or merged into the matching configuration. Most getters call checkForChanged first, which
 * reloads when the watcher on the user file reports a change. saveSNMPSettings writes the whole
 * merged state to the user file.
 */
package zalmerio.config;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.media.snmp.SNMPConfiguration;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

public class SNMPConfig implements XmlCofingFile {

    private static final Logger log = Logger.getLogger(SNMPConfig.class);

    public final String SNMP_CONF_TAG = "SNMPConfig";

    /**
     * The root path is joined as a plain string, so it must end with a separator for the folder to
     * fall under it.
     */
    protected File SETTINGS_FOLDER = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/settings");
    protected File settingsFile = new File(SETTINGS_FOLDER, "snmpSettings.xml").getAbsoluteFile();
    protected File settingsUserFile = new File(SETTINGS_FOLDER, "snmpSettings.user.xml").getAbsoluteFile();
    /**
     * Only the user file is watched, so edits to snmpSettings.xml are picked up only by an
     * explicit load.
     */
    protected FileWatcher fileWatcher = new FileWatcher(settingsUserFile);

    protected SNMPAccount snmpAccount = null;
    protected HashMap<String, SNMPConfiguration> snmpConfigurations;

    public SNMPConfig() {
        snmpConfigurations = new HashMap<>();
    }

    @Override
    public void setConfiguration(Element elem) {
        loadSNMPSettings();
    }

    /**
     * Reloads from disk on every call before reading the account. It returns null unless
     * AccountsHandler converts the account into the middleware SNMPAccount type.
     */
    public zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount getSysSNMPAccount() {
        loadSNMPSettings();
        SNMPAccount acc = getSnmpAccount();
        if (acc == null) {
            return null;
        }
        Account res = new AccountsHandler().convertModel(acc, true);
        if (res != null && res instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount) {
            return (zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount) res;
        }
        return null;
    }

    /**
     * The map is not cleared first, so a type removed from both files stays from an earlier load.
     * The account is replaced only when an Account element is present. A parse failure in either
     * file is logged, and loading continues.
     */
    public void loadSNMPSettings() {

        if (settingsFile.exists()) {
            try {
                Document doc = XMLUtil.parseXML(settingsFile.getAbsolutePath());
                if (doc != null) {
                    Element e = doc.getDocumentElement();
                    if (e != null) {
                        setSNMPConfiguration(e, true);
                    }
                }
            } catch (Exception e) {
                log.error("Failed to load SNMP config element", e);
            }
        }

        if (settingsUserFile.exists()) {
            try {
                Document doc = XMLUtil.parseXML(settingsUserFile.getAbsolutePath());
                if (doc != null) {
                    Element e = doc.getDocumentElement();
                    if (e != null) {
                        // A fresh instance isolates the user layer so that its entries can be
                        // merged type by type.
                        SNMPConfig userConfig = new SNMPConfig();
                        userConfig.setSNMPConfiguration(e, false);
                        mergeUserConfig(userConfig);
                    }
                }
            } catch (Exception e) {
                log.error("Failed to load user SNMP config element", e);
            }
        }
    }

    /**
     * Entries are keyed by getType, so a later element with the same type replaces an earlier one.
     * This method holds the same lock as checkForChanged.
     */
    public synchronized void setSNMPConfiguration(Element cone, boolean isSystem) {
        Element snmpAccountElem = XMLUtil.getElementByTagName(cone, "Account");
        if (snmpAccountElem != null) {
            snmpAccount = new SNMPAccount();
            snmpAccount.setConfiguration(snmpAccountElem);
        }
        List smnpConfigurationElements = XMLUtil.getElementsByTagName(cone, "SNMPConfiguration");
        if (smnpConfigurationElements != null && smnpConfigurationElements.size() > 0) {
            for (int i = 0; i < smnpConfigurationElements.size(); i++) {
                Element snmpConfigurationElem = (Element) smnpConfigurationElements.get(i);
                SNMPConfiguration snmpConfiguration = new SNMPConfiguration();
                snmpConfiguration.setConfiguration(snmpConfigurationElem, isSystem);
                snmpConfigurations.put(snmpConfiguration.getType(), snmpConfiguration);
            }
        }

    }

    /**
     * A user type missing from the system set is added as the user's own object; otherwise the
     * existing configuration merges the user values in place.
     */
    protected void mergeUserConfig(SNMPConfig userConfig) {
        if (userConfig.getSnmpAccount() != null) {
            setSnmpAccount(userConfig.getSnmpAccount());
        }
        HashMap<String, SNMPConfiguration> userSnmpConfigurations = userConfig.getSnmpConfigurations();
        if (userSnmpConfigurations != null) {
            Iterator<SNMPConfiguration> it = userSnmpConfigurations.values().iterator();
            while (it.hasNext()) {
                SNMPConfiguration userSnmpConfiguration = it.next();
                SNMPConfiguration snmpConfiguration = getSnmpConfiguration(userSnmpConfiguration.getType());
                if (snmpConfiguration == null) {
                    setSnmpConfiguration(userSnmpConfiguration);
                } else {
                    snmpConfiguration.mergeUserConfigutaion(userSnmpConfiguration);
                }
            }
        }
    }


    @Override
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SNMP_CONF_TAG);
        if (snmpAccount != null) {
            Element snmpAccountElem = snmpAccount.getConfiguration(doc);
            if (snmpAccountElem != null) {
                elem.appendChild(snmpAccountElem);
            }
        }
        Iterator<SNMPConfiguration> it = snmpConfigurations.values().iterator();
        SNMPConfiguration snmpConfiguration = null;
        while (it.hasNext()) {
            snmpConfiguration = it.next();
            Element snmpConfigurationElem = snmpConfiguration.getConfiguration(doc);
            if (snmpConfigurationElem != null) {
                elem.appendChild(snmpConfigurationElem);
            }
        }

        return elem;

    }

    /**
     * The saved document holds system-derived entries as well as user ones, because
     * getConfiguration serializes the merged state. It returns false if the settings folder cannot
     * be created.
     */
    public boolean saveSNMPSettings() {
        try {
            Document doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc);
            if (elem == null) {
                return false;
            } else {
                doc.appendChild(elem);
                if (!settingsUserFile.getParentFile().exists()) {
                    if (!settingsUserFile.getParentFile().mkdirs()) {
                        return false;
                    }
                }
                XMLUtil.saveXml(doc, settingsUserFile);
            }
            return true;
        } catch (Exception e) {
            log.error("Failed to save SNMP settings", e);
        }
        return false;
    }


    public SNMPAccount getSnmpAccount() {
        checkForChanged();
        return snmpAccount;
    }

    public void setSnmpAccount(SNMPAccount snmpAccount) {
        this.snmpAccount = snmpAccount;
    }

    public boolean isSNMPConfigured() {
        checkForChanged();
        return snmpAccount != null;
    }

    /**
     * Returns the live map; mergeUserConfig reads the user instance's entries through it.
     */
    private HashMap<String, SNMPConfiguration> getSnmpConfigurations() {
        return snmpConfigurations;
    }

    public SNMPConfiguration getSnmpConfiguration(String type) {
        checkForChanged();
        return snmpConfigurations.get(type);
    }

    public void setSnmpConfiguration(SNMPConfiguration snmpConfiguration) {
        snmpConfigurations.put(snmpConfiguration.getType(), snmpConfiguration);
    }

    /**
     * @param type the SNMP configuration type
     * @return the predefined task variables of that type, or null if no configuration exists for it
     */
    public SNMPTaskVariable[] getPredefinedSNMPTaskVariables(String type) {
        checkForChanged();
        SNMPConfiguration snmpConfiguration = snmpConfigurations.get(type);
        return snmpConfiguration == null ? null : snmpConfiguration.getPredefinedSnmpTaskVariables();
    }

    public synchronized void checkForChanged() {
        if (fileWatcher.isFileChanged(true)) {
            loadSNMPSettings();
        }
    }
}
