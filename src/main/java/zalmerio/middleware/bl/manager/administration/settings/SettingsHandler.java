/*
 * Reads the server's current settings into the settings objects for the administration screens,
 * and writes edited values back to configuration files, property stores and the server.
 * updateGeneralSettings reads settingsGeneral and updateSecuritySettings reads settingsSecurity,
 * so the constructor must supply the matching object before either runs. Both add errors to a list
 * the caller passes in. The notification, plugin-security and SSO methods report through
 * appendError instead. While the general settings are saved, progress for an
 * external-configuration copy is published through jobStatus, and any port change is recorded in
 * changedPorts for the caller to read afterwards.
 */
package zalmerio.middleware.bl.manager.administration.settings;

import com.zalmerio.plugins.common.exception.PluginException;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.config.PropertyManager;
import zalmerio.config.SNMPConfig;
import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.ValidatorFactory;
import zalmerio.eye.jaas.base.ZalmerioAuthenticatorFactory;
import zalmerio.eye.jaas.ldap.LdapConfiguration;
import zalmerio.eye.jaas.ldap.LdapValidatorFactory;
import zalmerio.eye.jaas.siteminder.SiteminderConfiguration;
import zalmerio.eye.jaas.siteminder.SiteminderValidatorFactory;
import zalmerio.eye.jaas.webseal.WebSealConfiguration;
import zalmerio.eye.jaas.webseal.WebSealValidatorFactory;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.ZalmerioSender;
import zalmerio.eye.plugin.security.auth.PluginSecurityAuthLoginInfo;
import zalmerio.eye.plugin.security.auth.PluginSecurityAuthMetadata;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.system.alerts.SystemAlertsHandlerFactory;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.plugins.SystemAlertPluginHandlerFactory;
import zalmerio.eye.system.alerts.plugins.SystemAlertPluginSaver;
import zalmerio.eye.util.BusinessHoursUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;
import zalmerio.middleware.bl.manager.administration.settings.enums.NotificationStatus;
import zalmerio.middleware.bl.manager.administration.settings.pojo.Ldap;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationWrapper;
import zalmerio.middleware.bl.manager.administration.settings.pojo.PluginSecurity;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SSOType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsBasic;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsNotifications;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsSecurity;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsSecurityType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.Siteminder;
import zalmerio.middleware.bl.manager.administration.settings.pojo.WebSeal;
import zalmerio.middleware.bl.manager.settings.mail.MailSettingsHandler;
import zalmerio.middleware.bl.manager.settings.mail.pojo.MailSettings;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Inherits appendError and getErrorResults from ModelHandler. The notification and SSO save paths
 * use these, so errors from several calls on the same instance build up in one place.
 */
public class SettingsHandler extends ModelHandler {

    private static final Logger log = Logger.getLogger(SettingsHandler.class);
    private static final String DEFAULT_NOTIFICATION_TYPE = "default";
    private static final String PLUGIN_NOTIFICATION_TYPE = "plugin";
    /**
     * Worked out once, when the class is initialized. A WAR deployment gets "should_restart" and a
     * standalone server gets "must_restart". Every update method returns this constant, or the
     * caller's own message, as a key rather than display text.
     */
    public static final String USER_RESTART_MSG = Configuration.isWar() ? "should_restart" : "must_restart";
    public static final String USER_SETTINGS_SAVED = "settings_saved";
    /**
     * Upper bound used only in the HTTP port check in updatePorts. For example, 70000 is rejected
     * with the range message.
     */
    private static final int PORT_MAX_RANGE = 65535;
    /**
     * Paths relative to the current root that are copied when configuration moves to an external
     * directory. The list holds both whole directories and single files such as the two hsqldb
     * entries. "wizards" is left out because updateConfPath copies it in a separate second step.
     */
    private static final String[] DIRS_TO_INCLUDE = {"conf", "bin", "log", "hsqldb/hsqldbLoader.xml", "hsqldb/server.properties", "temp", "lib", "ant", "logexample", "reports", "license", "knowledge", "collection", "platform", "data", "plugins"};
    /**
     * updateSecuritySettings always adds this authentication type to the selection before saving.
     * setSecurityTypes always reports it, using the same value written as a literal.
     */
    private static final String REALM_ID = "realm";

    /**
     * Form values that updateGeneralSettings and its helpers read. It stays null unless a
     * constructor that takes SettingsBasic was used.
     */
    private SettingsBasic settingsGeneral;
    /**
     * Form values that updateSecuritySettings reads. It stays null unless a constructor that takes
     * SettingsSecurity was used.
     */
    private SettingsSecurity settingsSecurity;
    /**
     * After updatePorts this holds null when nothing changed or in WAR mode. Otherwise it is a new
     * map whose keys can be "http" and "ssl". The initial empty map is seen only before
     * updatePorts has run.
     */
    private Map<String, PortType> changedPorts = new HashMap<>();
    /**
     * Set to a fresh JobStatus only while updateConfPath copies files, and reset to null once the
     * copy ends. A caller reading getJobStatus from another thread sees a non-null value only
     * during the copy.
     */
    private JobStatus jobStatus;

    /**
     * Leaves both settings objects null. It suits methods that take their data as parameters, such
     * as loadNotifications, saveNotification or the SSO getters.
     */
    public SettingsHandler() {

    }

    public SettingsHandler(SettingsBasic settings) {
        this.settingsGeneral = settings;
    }

    public SettingsHandler(SettingsSecurity settingsSecurity) {
        this.settingsSecurity = settingsSecurity;
    }

    public SettingsHandler(SettingsBasic settingsGeneral, SettingsSecurity settingsSecurity) {
        this.settingsGeneral = settingsGeneral;
        this.settingsSecurity = settingsSecurity;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public Map<String, PortType> getChangedPorts() {
        return changedPorts;
    }

    public void setChangedPorts(Map<String, PortType> changedPorts) {
        this.changedPorts = changedPorts;
    }

    /**
     * Runs five steps in a fixed order: configuration path, cluster and agent modes, ports,
     * business hours, then properties. Each step either keeps the incoming message or replaces it
     * with USER_RESTART_MSG, so one step asking for a restart is enough. An error recorded in one
     * step does not stop the later steps. An exception from updateClusterAndAgentModes leaves this
     * method and skips the ports, hours and properties.
     */
    public String updateGeneralSettings(List<String> err, String userMessage, UserContext userContext) throws Exception {
        userMessage = updateConfPath(err, userMessage);
        userMessage = updateClusterAndAgentModes(userMessage);
        userMessage = updatePorts(err, userMessage);
        updateHours(err, userContext);
        udpateProperties();
        return userMessage;
    }

    /**
     * Has four outcomes. An existing directory that differs from the current root is copied to and
     * saved. A non-empty path that is not an existing directory adds an error and returns
     * unchanged. Enabled with an empty path adds an error and then disables external
     * configuration. Disabled goes straight to the disable branch.
     */
    private String updateConfPath(List<String> err, String userMessage) {
        boolean isExternalConfActive = settingsGeneral.isUseExternalConfDir();
        String externalConfPath = settingsGeneral.getConfFullPath();

        // An invalid external path adds an error; a non-empty one then returns without copying or
        // saving, and an empty one still disables external configuration below.
        if (isExternalConfActive) {
            boolean validDir = false;
            // The directory check runs only for a non-empty path, so an empty path keeps validDir
            // false and always reaches the error.
            if (StringUtil.isNotEmpty(externalConfPath)) {
                try {
                    File f = new File(externalConfPath);
                    if (f.exists() && f.isDirectory()) {
                        validDir = true;
                    }
                } catch (Exception e) {
                    // Any exception from the File checks is only logged; validDir stays false and
                    // the error below is added.
                    log.error("error in validating external conf dir", e);
                }
            }
            if (!validDir) {
                err.add("The path to the external configuration directory is not valid, set a valid path or disable this property.");
                if (StringUtil.isNotEmpty(externalConfPath)) {
                    return userMessage;
                }
            }
        }
        // A single instance serves both the copy branch and the disable branch.
        ZalmerioManagment mgmt = new ZalmerioManagment();
        if (isExternalConfActive && StringUtil.isNotEmpty(externalConfPath)) {
            // Nothing is copied or saved when the root path is unknown (null) or already equals
            // the requested path. In that case the message also stays as it was.
            boolean externalConfPathChanged = Configuration.ZALMERIO_ROOT_PATH != null && !Configuration.ZALMERIO_ROOT_PATH.equals(externalConfPath);
            if (externalConfPathChanged) {
                try {
                    // The new status object is published through the field before the copy starts,
                    // so getJobStatus can report progress while setZalmeRioRootPathToDirectory
                    // updates it.
                    JobStatus _jobStatus = new JobStatus();
                    _jobStatus.setCurrentStatus("Saving General Settings");
                    jobStatus = _jobStatus;
                    long start = System.currentTimeMillis();
                    String currentLocation = Configuration.ZALMERIO_ROOT_PATH;
                    // Set before copying. If the copy throws, the catch adds an error and the
                    // method still returns the restart message.
                    userMessage = USER_RESTART_MSG;
                    // First copy, of DIRS_TO_INCLUDE from the current root. The wizards copy below
                    // runs only when this call returns true.
                    boolean copied = mgmt.setZalmeRioRootPathToDirectory(currentLocation, externalConfPath, DIRS_TO_INCLUDE, true, jobStatus);
                    if (copied) {
                        // Picks the source of the wizards directory. The site root is used if it
                        // has one, otherwise the root path if it has one, and otherwise the site
                        // root again. For example, when only ZALMERIO_ROOT_PATH/wizards exists,
                        // that directory is the source.
                        if (new File(Configuration.ZALMERIO_SITE_ROOT, "wizards").exists()) {
                            currentLocation = Configuration.ZALMERIO_SITE_ROOT;
                        } else if (new File(Configuration.ZALMERIO_ROOT_PATH, "wizards").exists()) {
                            currentLocation = Configuration.ZALMERIO_ROOT_PATH;
                        } else {
                            currentLocation = Configuration.ZALMERIO_SITE_ROOT;
                        }
                        String[] wizardsDir = {"wizards"};
                        mgmt.setZalmeRioRootPathToDirectory(currentLocation, externalConfPath, wizardsDir, false, jobStatus);
                    }
                    // Cleared right after both copies, so a poller stops seeing progress before
                    // the configuration is saved.
                    jobStatus = null;
                    long end = System.currentTimeMillis();
                    // Pads a short copy with a full one-second sleep. A copy taking 200 ms
                    // therefore takes about 1200 ms in total, while one taking 1500 ms gets no
                    // sleep.
                    if (end - start < 1000) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                    // Reached only when both copies returned without throwing. An exception before
                    // this line skips the save.
                    Configuration.getInstance().saveConfiguration();
                } catch (Exception e) {
                    err.add("Failed to save general settings. " + e);
                }
            }
        } else {
            // Returns the restart message only when external configuration was active before.
            // Disabling it when already disabled still saves, but leaves the message unchanged.
            if (Configuration.isExternalConf()) {
                userMessage = USER_RESTART_MSG;
            }
            mgmt.disableExternalConf();
            Configuration.getInstance().saveConfiguration();
        }
        return userMessage;
    }

    /**
     * Pairs the old and new port of one connector for the caller. An HTTP value of -1 means HTTP
     * is disabled on that side. Being a non-static inner class, it needs an enclosing
     * SettingsHandler to be constructed, as happens in updatePorts.
     */
    public class PortType {

        private int oldPort;
        private int newPort;

        public PortType(int oldPort, int newPort) {
            this.oldPort = oldPort;
            this.newPort = newPort;
        }

        public int getOldPort() {
            return oldPort;
        }

        public void setOldPort(int oldPort) {
            this.oldPort = oldPort;
        }

        public int getNewPort() {
            return newPort;
        }

        public void setNewPort(int newPort) {
            this.newPort = newPort;
        }

    }

    /**
     * In WAR mode ports are not managed; the method only hides them from the form. Standalone, it
     * validates the requested ports, compares them with the running ServerAdmin, and, if anything
     * differs, records the change and applies it later on another thread.
     */
    private String updatePorts(List<String> err, String userMessage) {
        ServerAdmin sad = SiteManagment.getAdminInstance().getServerAdministrator();
        // Reset on every call, so a stale map from an earlier call never survives. It becomes
        // non-null again only when a change is found below.
        changedPorts = null;
        if (!Configuration.isWar()) {
            Integer httpPort = settingsGeneral.getHttpPort();
            Integer sslPort = settingsGeneral.getSslPort();
            boolean useHttp = settingsGeneral.isUseHttp();
            // When HTTP is turned off, the HTTP port becomes 1 so that it passes the checks below.
            // setPorts never receives 1; it gets -2 for HTTP instead.
            if (!useHttp) {
                httpPort = 1;
            }

            if (httpPort == null) {
                err.add("No HTTP port was supplied.");
            }
            if (sslPort == null) {
                err.add("No SSL port was supplied.");
            }
            // verify ports are valid
            try {
                int hp = httpPort.intValue();
                int sp = sslPort.intValue();
                // Checks run in order, and the first failure is thrown and then added to err by
                // the catch. Example: hp=70000 and sp=8443 fails the range check with the message
                // ending "between 1 and 65535.".
                if (hp < 0 || sp < 0) {
                    throw new Exception("ports are not allowed to be negative");
                } else if (hp > PORT_MAX_RANGE) {
                    throw new Exception("http port range must be between 1 and " + PORT_MAX_RANGE
                            + ".");
                } else if (hp != sad.getHttpPort() || sp != sad.getSslPort() || useHttp != sad.getUseHttp()) {
                    userMessage = USER_RESTART_MSG;
                    changedPorts = new HashMap<>();
                    if (hp != sad.getHttpPort()) {
                        // The old side is -1 when HTTP is currently off, and the new side is -1
                        // when it is being turned off. Example: HTTP running on 8080 and the user
                        // disables it, so hp=1 differs from 8080 and the entry becomes
                        // PortType(8080, -1).
                        changedPorts.put("http", new PortType((sad.getUseHttp()) ? sad.getHttpPort() : -1, useHttp ? hp : -1));
                    }
                    if (sp != sad.getSslPort()) {
                        // Recorded only when the SSL number itself changes; toggling HTTP alone
                        // adds no "ssl" entry.
                        changedPorts.put("ssl", new PortType(sad.getSslPort(), sp));
                    }
                    // Returns at once, and the new ports are applied on a separate thread after a
                    // three-second sleep. A failure there is only logged and never reaches err or
                    // the returned message.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                sad.setPorts(useHttp ? hp : -2, sp);
                            } catch (Exception e) {
                                log.error("error in saving zalmerio ports", e);
                            }
                        }
                    }.start();

                }
            } catch (Exception e) {
                // Only exceptions that carry a message add text to err, such as the validation
                // messages thrown above.
                if (e != null && e.getMessage() != null) {
                    err.add(e.getMessage());
                }
            }
        } else {
            // A WAR deployment has no ports to edit, so the form is told to hide them and
            // changedPorts stays null.
            settingsGeneral.setShowPorts(false);
        }
        return userMessage;
    }

    /**
     * Compares each requested mode with the current configuration and changes only the ones that
     * differ. Each change sets the restart message.
     */
    private String updateClusterAndAgentModes(String userMessage) throws Exception {
        boolean useCluster = settingsGeneral.isClusterMode();
        if (useCluster != Configuration.getInstance().isCluster()) {
            Configuration.getInstance().setCluster(useCluster);
            userMessage = USER_RESTART_MSG;
        }

        // Agent mode is kept as an int, so true becomes 1 and false becomes 0 for the comparison
        // and for storage.
        int agentMode = settingsGeneral.isAgentMode() == true ? 1 : 0;
        if (agentMode != Configuration.getInstance().getAgentMode()) {
            Configuration.getInstance().setAgentMode(agentMode);
            String zalmerioRootPathProperty = Configuration.getZalmeRioInitPropValue("zalmerio.home.root.path");
            // Writes the initialization properties again. The current home root path and the
            // migration values are passed through unchanged, so only the agent mode value differs
            // from what was stored.
            Configuration.getInstance().saveZalmeRioInitProp(zalmerioRootPathProperty, Configuration.MIGRATION_PATH, Configuration.MIGRATION_MIGRATE_DATA, Configuration.MIGRATION_STATUS, agentMode);
            userMessage = USER_RESTART_MSG;
        }
        return userMessage;
    }

    /**
     * Hours must be in 0..24 and minutes in 0..60, both inclusive. Hours are checked first, so bad
     * hours hide any minute error. Nothing is saved when either check fails. The saved array order
     * is hourFrom, minFrom, hourTo, minTo, so 09:30 to 17:00 becomes {9, 30, 17, 0}.
     */
    private void updateHours(List<String> err, UserContext userContext) {
        int hourFrom = settingsGeneral.getHourFrom();
        int hourTo = settingsGeneral.getHourTo();
        if (hourFrom < 0 || hourFrom > 24 || hourTo < 0 || hourTo > 24) {
            err.add("Hour from/to must be between 0 and 24");
        } else {
            int minTo = settingsGeneral.getMinTo();
            int minFrom = settingsGeneral.getMinFrom();
            if (minFrom < 0 || minFrom > 60 || minTo < 0 || minTo > 60) {
                err.add("Minutes from/to must be between 0 and 60");
            } else {
                int[] businessHours = new int[4];
                businessHours[0] = hourFrom;
                businessHours[1] = minFrom;
                businessHours[2] = hourTo;
                businessHours[3] = minTo;
                BusinessHoursUtil.getInstance().save(settingsGeneral.isBusinessHoursEnabled(), settingsGeneral.getBusinessDays(), businessHours, userContext);
            }
        }
    }

    /**
     * Writes the mode only when the form supplies one that differs from the stored value. A null
     * mode leaves the stored value alone. Returns true so the caller knows a save is needed; the
     * save itself happens in udpateProperties.
     */
    private boolean udpateTimeZone(PropertyManager propMgr) {
        String userTimeZoneMode = settingsGeneral.getTimezoneMode();
        String currentUserTimeZoneMode = propMgr.getProperty("userTimeZoneMode", null);
        if (userTimeZoneMode != null && (!userTimeZoneMode.equals(currentUserTimeZoneMode))) {
            propMgr.setUserProperty("userTimeZoneMode", userTimeZoneMode);
            return true;
        }
        return false;
    }

    /**
     * A grace time of -1 means unused-data cleaning is off. Keeping folders and logs, or leaving
     * the grace time empty, maps to -1; otherwise the form's value is used. For example,
     * keep=false with grace 30 gives 30, while keep=true gives -1. A changed grace time writes
     * both the grace time and logsOnly, which is the inverse of the include-empty-folders flag.
     */
    private boolean updateCleanUnusedLogs(PropertyManager propMgr) {
        long l = !settingsGeneral.isKeepEmptyFoldersAndLogs() && settingsGeneral.getUnusedDataGraceTime() != null ? settingsGeneral.getUnusedDataGraceTime().longValue() : -1;

        long graceTime = propMgr.getPropertyAsLong("tasks.maintenance.cleanUnusedData.graceTime", -1);
        if (l != graceTime) {
            propMgr.setUserProperty("tasks.maintenance.cleanUnusedData.graceTime", String.valueOf(l));
            propMgr.setUserProperty("tasks.maintenance.cleanUnusedData.logsOnly", String.valueOf(!settingsGeneral.isIncludeDeletionOfEmptyFolders()));
            return true;
        } else if (!settingsGeneral.isKeepEmptyFoldersAndLogs()) {
            // Reached when the grace time is unchanged and cleaning is on, so only the folder flag
            // may have changed. The default equals the form's value, so a missing property counts
            // as no change. Example: stored logsOnly=true and the form asks to include folders, so
            // includeEmptyFolders is false, differs from true, and logsOnly=false is written.
            boolean includeEmptyFolders = !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.maintenance.cleanUnusedData.logsOnly", !settingsGeneral.isIncludeDeletionOfEmptyFolders());
            if (includeEmptyFolders != settingsGeneral.isIncludeDeletionOfEmptyFolders()) {
                propMgr.setUserProperty("tasks.maintenance.cleanUnusedData.logsOnly", String.valueOf(!settingsGeneral.isIncludeDeletionOfEmptyFolders()));
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the property-store updates so the store is saved at most once, and only when
     * something changed.
     */
    private void udpateProperties() {
        PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
        boolean result = udpateTimeZone(propMgr);
        // The clean-logs update sits on the left of || so it always runs. With the operands
        // swapped, a time-zone change would short-circuit it and its values would be lost.
        result = updateCleanUnusedLogs(propMgr) || result;
        if (result) {
            propMgr.saveProperties();
        }
    }

    /**
     * The flags are worked out before setEnabled, so they describe the switch itself. Turning
     * security on gives logoutAndRemoveUser, and turning it off gives clearJWTToken and a restart
     * message. For example, security currently off and the form activating it gives
     * isSecChanged=true, logoutAndRemoveUser=true and clearJWTToken=false.
     */
    public String updateSecuritySettings(List<String> err, String userMessage, HttpServletRequest request) throws Exception {
        ZalmerioSecurityManager secure = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
        boolean isSecChanged = secure.isEnabled() != settingsSecurity.isActivateSecurity();
        boolean logoutAndRemoveUser = isSecChanged && !secure.isEnabled();
        boolean clearJWTToken = isSecChanged && secure.isEnabled();
        // Assigned before the auth-type check, so the new login URL stays in memory even when the
        // method returns early without saving the configuration.
        secure.setLoginURL(settingsSecurity.getLoginUrl());

        if (settingsSecurity.getSelectedAuthTypes() == null || settingsSecurity.getSelectedAuthTypes().isEmpty()) {
            err.add("No authentication types were supplied.");
            return userMessage;
        }

        // Comes after the empty-selection check, so a rejected form never changes the enabled
        // flag.
        secure.setEnabled(settingsSecurity.isActivateSecurity());
        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && (factory instanceof ZalmerioAuthenticatorFactory)) ? (ZalmerioAuthenticatorFactory) factory : null;

        // Adds "realm" to the form's own list when it is missing, so the selection always includes
        // it. Example: ["ldap"] becomes ["ldap", "realm"] before the IDs are handed to the
        // factory.
        if (!settingsSecurity.getSelectedAuthTypes().contains(REALM_ID)) {
            settingsSecurity.getSelectedAuthTypes().add(REALM_ID);
        }
        // Assumes the authenticator factory is an ZalmerioAuthenticatorFactory; any other factory
        // leaves zalmerioFactory null and this call throws.
        zalmerioFactory.setSelectedIDs(settingsSecurity.getSelectedAuthTypes().toArray(new String[settingsSecurity.getSelectedAuthTypes().size()]));

        // A single save persists the enabled flag, the login URL and the selected authentication
        // IDs together.
        Configuration.getInstance().saveConfiguration();

        // When security was just turned on, the requesting session is logged out and its user
        // context removed.
        if (logoutAndRemoveUser) {
            WebSecurityManager.getInstance().logout(request);
            UserEnvironment.removeUserContext(request);
        }
        // When security was just turned off, the restart message is returned and any JWT held by
        // the requesting user environment is cleared. A missing environment is skipped.
        if (clearJWTToken) {
            userMessage = USER_RESTART_MSG;
            UserEnvironment env = UserEnvironment.getUserEnvironment(request);
            if (env != null) {
                env.setJwtToken(null);
            }
        }
        return userMessage;
    }

    /**
     * Fills the given form object from live state and is the read side of updateGeneralSettings.
     * Ports are filled in even for a WAR deployment; showPorts=false only hides them there.
     */
    public void setBasicSettings(SettingsBasic settings) {
        settings.setUseExternalConfDir(Configuration.isExternalConf());
        settings.setConfFullPath(Configuration.ZALMERIO_ROOT_PATH);
        settings.setClusterMode(Configuration.getInstance().isRealCluster());
        settings.setAgentMode(Configuration.getInstance().isAgentMode());
        ServerAdmin sad = SiteManagment.getAdminInstance().getServerAdministrator();
        settings.setHttpPort(sad.getHttpPort());
        settings.setSslPort(sad.getSslPort());
        settings.setShowPorts(!Configuration.isWar());
        settings.setUseHttp(sad.getUseHttp());
        // hours
        BusinessHoursUtil businessHours = BusinessHoursUtil.getInstance();
        settings.setBusinessHoursEnabled(businessHours.isEnabled());
        settings.setBusinessDays(businessHours.getDays());
        settings.setHourFrom(businessHours.getFromHour());
        settings.setMinFrom(businessHours.getFromMinute());
        settings.setHourTo(businessHours.getToHour());
        settings.setMinTo(businessHours.getToMinute());
        // time zone
        String userTimeZoneMode = Configuration.getInstance().getPropertiesManager().getProperty("userTimeZoneMode", ZalmerioSystemInfo.USER_TIME_ZONE_SYSTEM);
        String systemTimeZoneName = "";
        TimeZone systemTimeZone = ZalmerioSystemInfo.getSystemTimeZone();
        if (systemTimeZone != null) {
            systemTimeZoneName = systemTimeZone.getDisplayName() + " - " + systemTimeZone.getID();
        }
        settings.setTimezoneMode(userTimeZoneMode);
        settings.setSystemTimeZoneName(systemTimeZoneName);
        //clean unused logs
        long graceTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.maintenance.cleanUnusedData.graceTime", -1);
        if (graceTime >= 0) {
            settings.setUnusedDataGraceTime(new Long(graceTime));
            settings.setKeepEmptyFoldersAndLogs(false);
        } else {
            settings.setKeepEmptyFoldersAndLogs(true);
            settings.setUnusedDataGraceTime(null);
        }
        // logsOnly is stored inverted. The default comes from the form's current value, so a
        // missing property leaves that value as it is.
        settings.setIncludeDeletionOfEmptyFolders(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.maintenance.cleanUnusedData.logsOnly", !settings.isIncludeDeletionOfEmptyFolders()));
    }

    /**
     * Builds the list of available types in the order getValidatorsFactories returns them, with
     * the display name falling back to the id. The factory's selected indexes are positions in
     * that same list, so both must keep that order. "realm" is always reported as selected.
     */
    public void setSecurityTypes(SettingsSecurity settings) {
        ZalmerioSecurityManager secure = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
        settings.setActivateSecurity(secure.isEnabled());
        settings.setLoginUrl(secure.getLoginURL());

        List<SettingsSecurityType> availableTypes = new ArrayList<>();

        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && (factory instanceof ZalmerioAuthenticatorFactory)) ? (ZalmerioAuthenticatorFactory) factory : null;

        ValidatorFactory factories[] = null;
        if (zalmerioFactory != null) {
            factories = zalmerioFactory.getValidatorsFactories();
        }

        // Needs an ZalmerioAuthenticatorFactory: with any other factory, factories stays null and
        // this loop throws.
        for (int i = 0; i < factories.length; i++) {
            String id = factories[i].getId();
            String name = factories[i].getName();
            // A factory with id "ldap" and an empty name is shown as "ldap".
            if (name == null || name.length() == 0) {
                name = id;
            }
            availableTypes.add(new SettingsSecurityType(name, id));
        }
        settings.setAvailableTypes(availableTypes);

        List<String> selectedTypesStr = new ArrayList<>();
        boolean isRealm = false;
        // Each selected index is turned back into an id by its position in availableTypes. For
        // example, index 2 picks the third factory's id.
        for (int i : zalmerioFactory.getSelectedIndexes()) {
            if ("realm".equals(availableTypes.get(i).getId())) {
                isRealm = true;
            }
            selectedTypesStr.add(availableTypes.get(i).getId());
        }
        if (!isRealm) {
            selectedTypesStr.add("realm");
        }
        settings.setSelectedAuthTypes(selectedTypesStr);
    }

    /**
     * The mail and SNMP entries come first, then one entry per configurable plugin sender.
     */
    public void loadNotifications(SettingsNotifications notificationsSettigns) {
        List<NotificationWrapper> lst = new LinkedList<>();
        updateDefaultNotifications(lst);
        updatePluginsNotifications(lst);
        notificationsSettigns.setNotifications(lst);

    }

    /**
     * Only senders marked as system-notification configurable are listed. Each entry is identified
     * by its plugin key as a JSON string, which saveNotification later parses back with
     * createKeyFromJsonString.
     */
    private void updatePluginsNotifications(List<NotificationWrapper> lst) {
        PluginManager pluginManager = PluginManager.getInstance();
        List<PluginSubpartMetadata> allSendersMetadatas = pluginManager.getAllSendersMetadatas();
        if (allSendersMetadatas != null) {
            for (PluginSubpartMetadata sender : allSendersMetadatas) {
                if (sender.isSystemNotificationConfigurable()) {
                    List<String> description = new ArrayList<>();
                    description.add(sender.getSysAlertDesc());
                    NotificationStatus notificationStatus = getPluginNotificationStatus(sender);
                    NotificationWrapper pluginNotificationWrapper
                            = new NotificationWrapper(notificationStatus,
                                    sender.getPluginKey().toJsonString(),
                                    description,
                                    sender.getDisplayName(),
                                    sender.getImageFullPath(sender.getSysAlertImgId()));
                    pluginNotificationWrapper.setType(PLUGIN_NOTIFICATION_TYPE);
                    lst.add(pluginNotificationWrapper);
                }
            }
        }
    }

    /**
     * Returns NOT_CONFIGURED unless a plugin-type alert handler factory is stored for this key.
     * With one, the sender is initialized from the stored user data and verified. A sender marked
     * not verifiable gives NOT_VERIFIABLE on success and NOT_CONFIGURED on failure. Any other
     * sender gives CONNECTED or NOT_CONNECTED. Any exception is logged and the status stays
     * NOT_CONFIGURED.
     */
    private NotificationStatus getPluginNotificationStatus(PluginSubpartMetadata subpartMetadata) {
        PluginKey pluginKey = subpartMetadata.getPluginKey();
        SystemAlertsManager sysAlertMngr = SystemAlertsManager.getInstance();
        SystemAlertsHandlerFactory systemAlertsHandlerFactory = sysAlertMngr.getSystemAlertsHandlerFactory(pluginKey.toJsonString());
        NotificationStatus result = NotificationStatus.NOT_CONFIGURED;
        if (systemAlertsHandlerFactory instanceof SystemAlertPluginHandlerFactory) {
            SystemAlertPluginHandlerFactory systemAlertPluginHandlerFactory = (SystemAlertPluginHandlerFactory) systemAlertsHandlerFactory;
            PluginManager pluginManager = PluginManager.getInstance();
            try {
                ZalmerioSender sender = pluginManager.getSenderByKey(pluginKey);
                // The stored user data is wrapped as a JSON configuration for an initialize-only
                // module, which is what sender.initialize expects here.
                ConfigurationDetails configurationFile = PluginManagerHelper.createConfigurationFile(pluginKey,
                        systemAlertPluginHandlerFactory.getUserData(),
                        ConfigurationFileType.JSON,
                        ZalmeRioModuleType.INITIALIZE_ONLY);
                sender.initialize(configurationFile);
                boolean verifyResult = sender.verifySender();
                if (subpartMetadata.isNotVerifiable()) {
                    result = verifyResult ? NotificationStatus.NOT_VERIFIABLE : NotificationStatus.NOT_CONFIGURED;
                } else {
                    result = verifyResult ? NotificationStatus.CONNECTED : NotificationStatus.NOT_CONNECTED;
                }
            } catch (Exception e) {
                log.error("Notification plugin not found: " + pluginKey, e);
            }
        }
        return result;
    }

    /**
     * Adds two fixed entries, "email" then "snmp", each with a connection status and description
     * lines for the notification list.
     */
    private void updateDefaultNotifications(List<NotificationWrapper> lst) {
        MailSettingsHandler mailHandler = new MailSettingsHandler();
        boolean isMailConnected = MailSettingsHandler.isSystemMailConfigured();
        NotificationStatus mailConnected = NotificationStatus.NOT_CONFIGURED;
        List<String> mailDesc = new ArrayList<>();
        if (isMailConnected) {
            mailConnected = NotificationStatus.CONNECTED;
            //mail description
            MailSettings conf = mailHandler.getMailConf();
            // Example: host smtp.example and port 25 give "SMTP Host and Port: smtp.example:25".
            mailDesc.add(String.format("Administrator Email: %s", conf.getSysEmailAdrs()));
            mailDesc.add(String.format("SMTP Host and Port: %s:%d", conf.getSmtpHost(), conf.getSmtpPort()));
        } else {
            mailConnected = NotificationStatus.NOT_CONFIGURED;
            mailDesc.add("No Email account has been configured");
        }
        NotificationWrapper mailNotificationWrapper
                = new NotificationWrapper(mailConnected,
                        "email",
                        mailDesc,
                        "Mail",
                        "mail");
        mailNotificationWrapper.setType(DEFAULT_NOTIFICATION_TYPE);
        lst.add(mailNotificationWrapper);

        SNMPConfig conf = Configuration.getInstance().getSNMPConfigurationManager();

        // SNMP has no live check: being configured is reported as CONNECTED, and its host and port
        // come from getSNMPConf.
        boolean isSNMPConnected = conf.isSNMPConfigured();
        NotificationStatus snmpConnected = NotificationStatus.NOT_CONFIGURED;
        List<String> snmpDesc = new ArrayList<>();
        if (isSNMPConnected) {
            snmpConnected = NotificationStatus.CONNECTED;
            //snmp description
            SNMPAccount snmp = getSNMPConf();
            snmpDesc.add(String.format("Host and Port: %s:%d", snmp.getHost(), snmp.getPort()));
        } else {
            snmpConnected = NotificationStatus.NOT_CONFIGURED;
            snmpDesc.add("No SNMP account has been configured");
        }
        NotificationWrapper snmpNotificationWrapper
                = new NotificationWrapper(snmpConnected,
                        "snmp",
                        snmpDesc,
                        "SNMP",
                        "snmp");
        snmpNotificationWrapper.setType(DEFAULT_NOTIFICATION_TYPE);
        lst.add(snmpNotificationWrapper);
    }

    /**
     * Only the user data is taken from obj, and it must be a PluginSecurity; the key always comes
     * from selectedPluginKey. A null key raises IllegalArgumentException before anything is sent.
     */
    public boolean saveSecurity(PluginKey selectedPluginKey, Object obj) throws Exception {
        if (selectedPluginKey != null) {
            PluginSecurity pluginSecurity = new PluginSecurity();
            pluginSecurity.setPluginKey(selectedPluginKey);
            pluginSecurity.setUserData(((PluginSecurity) obj).getUserData());
            return handlePluginSecurityRequest(pluginSecurity);
        } else {
            throw new IllegalArgumentException("no such plugin");
        }
    }

    //sends the plugin security settings to the plugin for saving
    private boolean handlePluginSecurityRequest(PluginSecurity pluginSecurity) throws Exception {

        try {
            // Sends a "save" request to the plugin with the user data as body and no account. A
            // missing response or a false status becomes a PluginException carrying the plugin's
            // message or a fixed text.
            DataRequestResponse dataRequestResponse = null;
            DataRequest dataRequest = new DataRequest();
            dataRequest.setKey("save");
            dataRequest.setBody(pluginSecurity.getUserData());
            dataRequestResponse = PluginManager.sendPluginDataRequest(pluginSecurity.getPluginKey(), dataRequest, null);
            if (dataRequestResponse == null || !dataRequestResponse.isStatus()) {
                throw new PluginException(dataRequestResponse != null ? dataRequestResponse.getErrorMessage() : "No data response from plugin data request");
            }
        } catch (Exception e) {
            // PluginException passes through unchanged. Any other failure is logged and wrapped in
            // MiddlewareException naming the plugin's display name.
            if (e instanceof PluginException) {
                throw e;
            } else {
                PluginSubpartMetadata subpartMetadataByKey = PluginManager.getInstance().getSubpartMetadataByKey(pluginSecurity.getPluginKey());
                log.error("Could not configure " + subpartMetadataByKey.getDisplayName() + " alert: " + e.getMessage(), e);
                throw new MiddlewareException("Could not configure " + subpartMetadataByKey.getDisplayName() + " alert " + e.getMessage());
            }
        }
        return true;

    }

    /**
     * A null key raises IllegalArgumentException; otherwise the plugin is asked for its stored
     * security settings.
     */
    public Object loadSecurity(PluginKey selectedPluginKey) throws Exception {
        if (selectedPluginKey != null) {
            PluginSecurity pluginSecurity = new PluginSecurity();
            pluginSecurity.setPluginKey(selectedPluginKey);
            return handlePluginLoadSecurityRequest(pluginSecurity);
        } else {
            throw new IllegalArgumentException("no such plugin");
        }
    }

    /**
     * get plugin security settings
     */
    private Object handlePluginLoadSecurityRequest(PluginSecurity pluginSecurity) throws Exception {

        // The return type depends on the reply. A JSONObject result is returned as is. No
        // response, or a non-JSON result, returns the PluginSecurity holding only the key. Callers
        // must handle both types.
        try {
            DataRequestResponse dataRequestResponse = null;
            DataRequest dataRequest = new DataRequest();
            dataRequest.setKey("load");
            dataRequestResponse = PluginManager.sendPluginDataRequest(pluginSecurity.getPluginKey(), dataRequest, null);
            if (dataRequestResponse == null) {
                return pluginSecurity;
            }
            Object result = dataRequestResponse.getResult();
            if (!(result instanceof JSONObject)) {
                return pluginSecurity;
            }
            JSONObject json = (JSONObject) result;

            pluginSecurity.setUserData(json);
            return json;
        } catch (Exception e) {
            if (e instanceof PluginException) {
                throw e;
            } else {
                PluginSubpartMetadata subpartMetadataByKey = PluginManager.getInstance().getSubpartMetadataByKey(pluginSecurity.getPluginKey());
                log.error("Could not load " + subpartMetadataByKey.getDisplayName() + " error: " + e.getMessage(), e);
                throw new MiddlewareException("Could not load " + subpartMetadataByKey.getDisplayName() + " error " + e.getMessage());
            }
        }

    }

    /**
     * A PluginAlert is checked before the type string. In that case type holds a plugin key in
     * JSON form, which is parsed and then replaced by the plugin id so the error text names the
     * plugin. An unknown type is logged and returns false. Every false result also appends "Could
     * not save <type> account settings", for example "Could not save snmp account settings".
     */
    public boolean saveNotification(String type, Object obj) throws Exception {
        boolean success = false;
        if (obj instanceof PluginAlert) {
            PluginAlert pluginAlert = (PluginAlert) obj;
            PluginKey pluginKey = PluginKey.createKeyFromJsonString(type);
            pluginAlert.setPluginId(pluginKey.getPluginId());
            pluginAlert.setSubpartId(pluginKey.getSubpartId());
            type = pluginKey.getPluginId();
            success = configurePluginAlert(pluginAlert);
        } else if (NotificationType.EMAIL.getType().equals(type)) {
            MailSettingsHandler handler = new MailSettingsHandler();
            success = handler.configureMailSettings((MailSettings) obj);
        } else if (NotificationType.SNMP.getType().equals(type)) {
            success = configureSNMP((SNMPAccount) obj);
        } else if (SSOType.SITEMINDER.getType().equals(type)) {
            success = configureSiteminder((Siteminder) obj);
        } else if (SSOType.WEBSEAL.getType().equals(type)) {
            success = configureWebSeal((WebSeal) obj);
        } else if (SSOType.LDAP.getType().equals(type)) {
            success = configureLdap((Ldap) obj);
        } else {
            log.error("Error saving system alert: Unrecognized type was supplied (" + type + ")");
        }
        if (!success) {
            appendError("Could not save " + type + " account settings");
        }
        return success;

    }

    /**
     * Converts the form into the stored SNMP account, saves the SNMP settings, then saves the
     * whole configuration. The result reflects only saveSNMPSettings.
     */
    private boolean configureSNMP(SNMPAccount account) {
        SNMPConfig snmpConfig = Configuration.getInstance().getSNMPConfigurationManager();
        snmpConfig.setSnmpAccount(convertSNMPModel(account));
        boolean success = Configuration.getInstance().getSNMPConfigurationManager().saveSNMPSettings();
        Configuration.getInstance().saveConfiguration();
        return success;

    }

    /**
     * When the alert is set up as an account, the plugin first receives a "save" request tied to
     * the address-book account with that id. A failed reply throws before anything is stored. The
     * alert factory is then saved with the user data as a JSON string, and its result is returned.
     */
    private boolean configurePluginAlert(PluginAlert pluginAlert) throws Exception {
        SystemAlertsManager.getInstance();
        SystemAlertPluginSaver saver = SystemAlertPluginSaver.getInstance();
        if (pluginAlert.isConfigureAsAccount()) {
            DataRequest dataRequest = new DataRequest();
            dataRequest.setKey("save");
            dataRequest.setBody(pluginAlert.getUserData());
            // The account looked up by id is cast to PluginAccount, so the id must refer to a
            // plugin account.
            PluginAccount pluginAccount = (PluginAccount) AddressBook.getInstance().getAccountById(pluginAlert.getAccountId());
            DataRequestResponse dataRequestResponse = null;
            try {
                dataRequestResponse = PluginManager.sendPluginDataRequest(pluginAlert.getPluginKey(), dataRequest, pluginAccount);
                if (dataRequestResponse == null || !dataRequestResponse.isStatus()) {
                    throw new PluginException(dataRequestResponse != null ? dataRequestResponse.getErrorMessage() : "No data response from plugin data request");
                }
            } catch (Exception e) {
                if (e instanceof PluginException) {
                    throw e;
                } else {
                    PluginSubpartMetadata subpartMetadataByKey = PluginManager.getInstance().getSubpartMetadataByKey(pluginAlert.getPluginKey());
                    log.error("Could not configure " + subpartMetadataByKey.getDisplayName() + " alert: " + e.getMessage(), e);
                    throw new MiddlewareException("Could not configure " + subpartMetadataByKey.getDisplayName() + " alert " + e.getMessage());
                }
            }
        }
        return saver.savePluginAlertFactory(pluginAlert.getName(), pluginAlert.getDescription(), pluginAlert.getPluginKey(), pluginAlert.getUserData().toJSONString(), pluginAlert.getAccountId());

    }

    /**
     * The port is stored as text, and the version becomes the enum position plus one. For example,
     * the first constant maps to 1 and the second to 2.
     */
    private zalmerio.eye.media.snmp.SNMPAccount convertSNMPModel(SNMPAccount acc) {
        zalmerio.eye.media.snmp.SNMPAccount res = new zalmerio.eye.media.snmp.SNMPAccount();
        res.setHost(acc.getHost());
        res.setPort(String.valueOf(acc.getPort()));
        res.setVersion(acc.getVersion().ordinal() + 1);
        res.setUseProxy(acc.isUseProxy());
        res.setSendAgentAddress(acc.isSendToAgent());
        return res;
    }

    /**
     * Reads the system SNMP account straight from the SNMP configuration manager; nothing is
     * cached in this handler.
     */
    public SNMPAccount getSNMPConf() {
        return Configuration.getInstance().getSNMPConfigurationManager().getSysSNMPAccount();
    }

    /**
     * Loads the SiteMinder settings file afresh from the path known to the "siteminder" validator
     * on every call, and copies its fields into a new form object.
     */
    public Siteminder getSiteMinderConf() {
        Siteminder siteminder = new Siteminder();
        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && (factory instanceof ZalmerioAuthenticatorFactory)) ? (ZalmerioAuthenticatorFactory) factory : null;
        SiteminderConfiguration smConf = null;
        if (zalmerioFactory != null) {
            SiteminderValidatorFactory siteminderFactory = (SiteminderValidatorFactory) zalmerioFactory.getValidatorById("siteminder");
            if (siteminderFactory != null) {
                smConf = SiteminderConfiguration.createSMConf(siteminderFactory.getSmConfPath());
            }
        }

        // Throws when the siteminder validator or the ZalmerioAuthenticatorFactory is missing,
        // because smConf is then still null.
        siteminder.setUserHeaderKey(smConf.getUserHeaderKey());
        siteminder.setClientCookieName(smConf.getCookieName());
        siteminder.setProtectedUrls(smConf.getProtectedUrls());

        siteminder.setGroupHeaderKey(smConf.getGroupHeaderKey());
        siteminder.setGroupIdPattern(smConf.getGroupIdPattern());
        siteminder.setUserHttpRequestKey(smConf.getUserHttpRequestKey());
        return siteminder;
    }

    /**
     * At least one of the user header key and the user HTTP request key is required. For example,
     * an empty header key with request key "user" passes. The current file is loaded, six fields
     * are overwritten from the form, and it is written back to the same path.
     */
    private boolean configureSiteminder(Siteminder siteminder) {
        boolean success = false;
        if (StringUtil.isEmpty(siteminder.getUserHeaderKey()) && StringUtil.isEmpty(siteminder.getUserHttpRequestKey())) {
            appendError("Neither user header key nor user http request key were supplied.");
            return success;
        }
        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && (factory instanceof ZalmerioAuthenticatorFactory)) ? (ZalmerioAuthenticatorFactory) factory : null;
        SiteminderConfiguration smConf = null;
        SiteminderValidatorFactory smFactory = null;
        if (zalmerioFactory != null) {
            smFactory = (SiteminderValidatorFactory) zalmerioFactory.getValidatorById("siteminder");
            if (smFactory != null) {
                smConf = SiteminderConfiguration.createSMConf(smFactory.getSmConfPath());
            }
        }

        smConf.setUserHeaderKey(siteminder.getUserHeaderKey());
        smConf.setCookieName(siteminder.getClientCookieName());
        smConf.setProtectedUrls(siteminder.getProtectedUrls());

        smConf.setGroupHeaderKey(siteminder.getGroupHeaderKey());
        smConf.setGroupIdPattern(siteminder.getGroupIdPattern());
        smConf.setUserHttpRequestKey(siteminder.getUserHttpRequestKey());

        smConf.saveSSOConf(smFactory.getSmConfPath());
        success = true;
        return success;
    }

    /**
     * Works like getSiteMinderConf but uses the "webseal" validator's file. It also copies the
     * display-name header, the cookie user key, the encryption flag and the LTPA key and password.
     */
    public WebSeal getWebSealConf() {
        WebSeal webSeal = new WebSeal();

        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && (factory instanceof ZalmerioAuthenticatorFactory)) ? (ZalmerioAuthenticatorFactory) factory : null;
        WebSealConfiguration wbConf = null;
        if (zalmerioFactory != null) {
            WebSealValidatorFactory websealFactory = (WebSealValidatorFactory) zalmerioFactory.getValidatorById("webseal");
            if (websealFactory != null) {
                wbConf = WebSealConfiguration.createWebSealConf(websealFactory.getWebSealConfPath());
            }
        }

        webSeal.setUserHeaderKey(wbConf.getUserHeaderKey());
        webSeal.setUserHeaderDisplayName(wbConf.getDisplayNameHeaderKey());

        webSeal.setClientCookieName(wbConf.getCookieName());
        webSeal.setCookieUserPattern(wbConf.getCookieUserKey());
        webSeal.setProtectedUrls(wbConf.getProtectedUrls());
        webSeal.setGroupHeaderKey(wbConf.getGroupHeaderKey());
        webSeal.setGroupIdPattern(wbConf.getGroupIdPattern());
        webSeal.setUserHttpRequestKey(wbConf.getUserHttpRequestKey());

        webSeal.setAuth(wbConf.isUseEncrypt());

        webSeal.setLtpa3DESKey(wbConf.getLtpa3DESKey());
        webSeal.setLtpaPassword(wbConf.getLtpaPassword());

        return webSeal;
    }

    /**
     * Needs the same key check as configureSiteminder, then loads the WebSEAL file, overwrites it
     * from the form and saves it to the same path.
     */
    private boolean configureWebSeal(WebSeal wb) {
        boolean success = false;
        if (StringUtil.isEmpty(wb.getUserHeaderKey()) && StringUtil.isEmpty(wb.getUserHttpRequestKey())) {
            appendError("Neither user header key nor user http request key were supplied.");
            return success;
        }
        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && (factory instanceof ZalmerioAuthenticatorFactory)) ? (ZalmerioAuthenticatorFactory) factory : null;
        WebSealConfiguration websealConf = null;
        WebSealValidatorFactory websealFactory = null;
        if (zalmerioFactory != null) {
            websealFactory = (WebSealValidatorFactory) zalmerioFactory.getValidatorById("webseal");
            if (websealFactory != null) {
                websealConf = WebSealConfiguration.createWebSealConf(websealFactory.getWebSealConfPath());
            }
        }

        websealConf.setUserHeaderKey(wb.getUserHeaderKey());
        websealConf.setDisplayNameHeaderKey(wb.getUserHeaderDisplayName());
        websealConf.setProtectedUrls(wb.getProtectedUrls());
        websealConf.setGroupHeaderKey(wb.getGroupHeaderKey());
        websealConf.setGroupIdPattern(wb.getGroupIdPattern());
        websealConf.setUserHttpRequestKey(wb.getUserHttpRequestKey());
        websealConf.setCookieName(wb.getClientCookieName());
        websealConf.setCookieUserKey(wb.getCookieUserPattern());

        // With authentication on, the submitted LTPA key and password are stored as given. With it
        // off, the encrypted-token flag is cleared and both values are set to empty strings, so
        // earlier values are dropped from the file.
        if (wb.isAuth()) {
            websealConf.setEncryptedToken(wb.isAuth());
            websealConf.setLtpa3DESKey(wb.getLtpa3DESKey());
            websealConf.setLtpaPassword(wb.getLtpaPassword());
        } else {
            websealConf.setEncryptedToken(false);
            websealConf.setLtpa3DESKey("");
            websealConf.setLtpaPassword("");
        }
        websealConf.saveSSOConf(websealFactory.getWebSealConfPath());
        success = true;
        return success;
    }

    public Ldap getLdapConf() {
        Ldap ldap = new Ldap();
        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && (factory instanceof ZalmerioAuthenticatorFactory)) ? (ZalmerioAuthenticatorFactory) factory : null;
        LdapConfiguration ldapConf = null;
        if (zalmerioFactory != null) {
            LdapValidatorFactory ldapFactory = (LdapValidatorFactory) zalmerioFactory.getValidatorById("ldap");
            if (ldapFactory != null) {
                ldapConf = LdapConfiguration.createLdapConf(ldapFactory.getLdapConfPath());
            }
        }
        boolean isLdapConfNull = (ldapConf == null);
        if (isLdapConfNull) {
            log.error("LDAP configurator is null");
        }
        Properties initProp = isLdapConfNull ? null : ldapConf.getInitProp();
        Properties userProp = isLdapConfNull ? new Properties() : ldapConf.getUserProp();

        // A missing credentials property shows as an empty password rather than null.
        String masterPasswd = "";
        if (initProp != null) {
            masterPasswd = initProp.getProperty("java.naming.security.credentials");
            if (masterPasswd == null) {
                masterPasswd = "";
            }
        }

        ldap.setFactoryInit(userProp.getProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory"));
        ldap.setUrl(userProp.getProperty("java.naming.provider.url", "ldap://localhost:389/"));

        ldap.setMasterUser((initProp == null) ? "" : initProp.getProperty("java.naming.security.principal", ""));
        ldap.setMasterPasswd(masterPasswd);

        ldap.setRootPath((isLdapConfNull || ldapConf.getRootPath() == null) ? "" : ldapConf.getRootPath());
        ldap.setSearchFilter((isLdapConfNull || ldapConf.getSearchFilter() == null) ? "" : ldapConf.getSearchFilter());
        ldap.setUserPath((isLdapConfNull || ldapConf.getUserPath() == null) ? "" : ldapConf.getUserPath());

        ldap.setSearchUidAtt((isLdapConfNull || ldapConf.getSearchUid() == null) ? "" : ldapConf.getSearchUid());

        ldap.setSearchDisplayNameAtt((isLdapConfNull || ldapConf.getSearchDisplayName() == null) ? "" : ldapConf.getSearchDisplayName());

        ldap.setGroupIdPattern((isLdapConfNull || ldapConf.getGroupIdPattern() == null) ? "" : ldapConf.getGroupIdPattern());
        ldap.setGroupsAttribute((isLdapConfNull || ldapConf.getGroupsAttribute() == null) ? "" : ldapConf.getGroupsAttribute());

        ldap.setSsoUserHeaderKeyAttribute((isLdapConfNull || ldapConf.getSsoUserHeaderKey() == null) ? "" : ldapConf.getSsoUserHeaderKey());
        return ldap;
    }

    /**
     * Any error already recorded on this handler, not only the two checks here, makes it return
     * false before anything is loaded. After that, the form's values are written into the loaded
     * file and its two property sets, and the file is saved to the validator's path.
     */
    private boolean configureLdap(Ldap ldap) {
        boolean succcess = false;
        if (StringUtil.isEmpty(ldap.getFactoryInit())) {
            appendError("No context factory was supplied.");
        }
        if (StringUtil.isEmpty(ldap.getUrl())) {
            appendError("No provider url was supplied.");
        }
        if (getErrorResults().length() > 0) {
            return succcess;
        }
        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && (factory instanceof ZalmerioAuthenticatorFactory)) ? (ZalmerioAuthenticatorFactory) factory : null;
        LdapConfiguration ldapConf = null;
        LdapValidatorFactory ldapFactory = null;
        if (zalmerioFactory != null) {
            ldapFactory = (LdapValidatorFactory) zalmerioFactory.getValidatorById("ldap");
            if (ldapFactory != null) {
                ldapConf = LdapConfiguration.createLdapConf(ldapFactory.getLdapConfPath());
            }
        }
        // The property sets are read before the null check, and the method returns straight after
        // it when there is no configuration.
        Properties initProp = (ldapConf == null) ? null : ldapConf.getInitProp();
        Properties userProp = (ldapConf == null) ? new Properties() : ldapConf.getUserProp();

        if (ldapConf == null) {
            appendError("Error saving LDAP configuration");
            log.error("LDAP configurator is null");
            return succcess;
        }

        ldapConf.setRootPath(ldap.getRootPath());

        ldapConf.setSearchFilter(ldap.getSearchFilter());
        ldapConf.setUserPath(ldap.getUserPath());

        ldapConf.setSearchUid(ldap.getSearchUidAtt());

        ldapConf.setSearchDisplayName(ldap.getSearchDisplayNameAtt());

        ldapConf.setGroupIdPattern(ldap.getGroupIdPattern());
        ldapConf.setGroupsAttribute(ldap.getGroupsAttribute());

        ldapConf.setSsoUserHeaderKey(ldap.getSsoUserHeaderKeyAttribute());

        // Factory and URL are written to both property sets so that the user and init contexts
        // agree.
        userProp.setProperty("java.naming.factory.initial", ldap.getFactoryInit());
        userProp.setProperty("java.naming.provider.url", ldap.getUrl());

        if (initProp == null) {
            initProp = new Properties();
        }

        initProp.setProperty("java.naming.factory.initial", ldap.getFactoryInit());
        initProp.setProperty("java.naming.provider.url", ldap.getUrl());

        // A master user switches the init context to simple authentication with that principal,
        // and with the password or an empty string. Without one, the authentication mode becomes
        // "none" and the principal and credentials are removed. For example, user "cn=admin" with
        // an empty password stores credentials "".
        if (StringUtil.isNotEmpty(ldap.getMasterUser())) {
            initProp.setProperty("java.naming.security.authentication", "simple");
            initProp.setProperty("java.naming.security.principal", ldap.getMasterUser());
            initProp.setProperty("java.naming.security.credentials", StringUtil.isEmpty(ldap.getMasterPasswd()) ? "" : ldap.getMasterPasswd());
        } else {
            initProp.setProperty("java.naming.security.authentication", "none");
            initProp.remove("java.naming.security.principal");
            initProp.remove("java.naming.security.credentials");
        }

        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ldap.addSSLInfo", true)) {
            if (StringUtil.isNotEmpty(ldap.getUrl()) && ldap.getUrl().toLowerCase().indexOf("ldaps:") >= 0) {
                boolean useCustomTrustManager = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ldap.useCustomTrustManager", true);

                initProp.setProperty("java.naming.security.protocol", "ssl");
                if (useCustomTrustManager) {
                    initProp.setProperty("java.naming.ldap.factory.socket", "zalmerio.eye.jaas.ldap.LdapCustomSSLSocketFactory");
                }

                userProp.setProperty("java.naming.security.protocol", "ssl");
                if (useCustomTrustManager) {
                    userProp.setProperty("java.naming.ldap.factory.socket", "zalmerio.eye.jaas.ldap.LdapCustomSSLSocketFactory");
                }
            } else {
                initProp.remove("java.naming.security.protocol");
                initProp.remove("java.naming.ldap.factory.socket");
                userProp.remove("java.naming.security.protocol");
                userProp.remove("java.naming.ldap.factory.socket");
            }
        }

        ldapConf.saveLdapConf(ldapFactory.getLdapConfPath());
        succcess = true;
        return succcess;
    }

    /**
     * Collects every validation error rather than stopping at the first. It needs a host, a
     * username when authentication is on, and a valid verification address. When all pass, it
     * sends a real test message and returns true only if sending did not throw. A null username or
     * password is treated as empty.
     */
    public static boolean verifyMail(MailSettings settings, List<String> err) {
        String host = settings.getSmtpHost();
        int port = settings.getSmtpPort();
        boolean isAuth = settings.isUseAuth();
        String username = settings.getSmtpUsername();
        String password = settings.getSmtpPassword();
        boolean isTLS = settings.isUseSsl();
        String toMail = settings.getToMail();
        boolean verify = true;
        if (StringUtil.isEmpty(host)) {
            verify = false;
            err.add("No host was supplied");
        }
        if (username == null) {
            username = "";
        }

        if (isAuth && username.length() == 0) {
            verify = false;
            err.add("SMTP username was not specified");
        }
        if (password == null) {
            password = "";
        }
        String systemAddress = settings.getSysEmailAdrs();
        String adminMail = settings.getAdminEmailAdrs();
        if (StringUtil.isEmpty(adminMail)) {
            verify = false;
            err.add("Please enter verification mail address");
        } else if (adminMail == null || !ZalmerioUtil.isEmailAddressValid(adminMail)) {
            verify = false;
            err.add("Verification mail address is not valid");
        }
        if (verify) {
            MailConfig mail = new MailConfig();
            mail.setSmtpHost(host);
            mail.setSmtpPort(port);
            mail.setUser(username);
            mail.setPassword(password);
            mail.setTLS(isTLS);
            // The encryption flag is always set on this temporary config, whatever the form says.
            mail.setUseEncrypt(true);
            mail.setSystemMailAddress(systemAddress);
            mail.setAdminMail(adminMail);
            mail.setAtuhenticate(isAuth);

            MailAccount from = new MailAccount();
            from.setAccountName(Configuration.getInstance().getPropertiesManager().getProperty("mail.account.name", "ZalmeRio Center"));
            // The sender is the system address when it is non-blank. Otherwise it is the
            // "mail.account.from" property, which has a built-in default.
            String fromAddress = Configuration.getInstance().getPropertiesManager().getProperty("mail.account.from", "do-not-reply@mailer.example");
            if (systemAddress != null && systemAddress.trim().length() > 0) {
                fromAddress = systemAddress;
            }
            from.setMailAddress(fromAddress);

            MailAccount to = new MailAccount();
            // send to toMail if it is valid, otherwise to the verification mail address
            if (StringUtil.isNotEmpty(toMail) && ZalmerioUtil.isEmailAddressValid(toMail)) {
                log.debug("'to' mail was provided. Sending email verification to " + toMail);
                to.setMailAddress(toMail);
            } else {
                log.debug("No 'to' mail was provided. Sending email verification to " + adminMail);
                to.setMailAddress(adminMail);
            }

            // Subject and body come from properties with built-in defaults, so they can be changed
            // without code changes.
            String subject = Configuration.getInstance().getPropertiesManager().getProperty("mail.account.subject", "ZalmeRio Center Test Message");
            String message = Configuration.getInstance().getPropertiesManager().getProperty("mail.account.message", "This is a test message to verify ZalmeRio Center's mail settings.");
            try {
                PostOffice.sendMail(from, to, subject, message, false, mail);
                verify = true;
            } catch (Exception e) {
                verify = false;
                err.add("Problem connecting to SMTP account");
                log.debug("Could not connectoi to SMTP account", e);
            }
        }
        return verify;
    }

    /**
     * Only email can be verified. Any other type returns false without adding an error.
     */
    public static boolean verifyNotification(String type, Object data, List<String> errorList) {
        if (NotificationType.EMAIL.getType().equals(type)) {
            return verifyMail((MailSettings) data, errorList);
        }
        return false;
    }

    /**
     * Covers every authentication plugin whose login info is set to show on the login page,
     * whether it is selected or not.
     */
    public List<PluginSecurityAuthLoginInfo> getLoginInfoPluginsMeta() {
        List<PluginSecurityAuthLoginInfo> result = new ArrayList<>();
        getLoginInfoPluginsMeta(result, true, null);
        return result;
    }

    /**
     * Keeps only plugins whose key, as a JSON string, is among the selected authentication types.
     */
    public List<PluginSecurityAuthLoginInfo> getSelectedLoginInfoPluginsMeta() {
        List<String> selectedAuthTypes = getSelectedAuthTypes();
        Set<String> collect = selectedAuthTypes.stream().collect(Collectors.toSet());
        List<PluginSecurityAuthLoginInfo> result = new ArrayList<>();
        getLoginInfoPluginsMeta(result, true, collect);
        return result;
    }

    /**
     * Works on a new handler and a new form object, so this handler's own settingsSecurity is
     * neither read nor changed. The result always includes "realm".
     */
    public List<String> getSelectedAuthTypes() {
        SettingsSecurity settingsSecurity = new SettingsSecurity();
        SettingsHandler handler = new SettingsHandler(settingsSecurity);
        handler.setSecurityTypes(settingsSecurity);
        return settingsSecurity.getSelectedAuthTypes();
    }

    public List<PluginSecurityAuthMetadata> getSelectedAuthPluginsMeta() {
        List<String> selectedAuthTypes = getSelectedAuthTypes();
        Set<String> collect = selectedAuthTypes.stream().collect(Collectors.toSet());
        List<PluginSecurityAuthMetadata> result = new ArrayList<>();
        getLoginInfoPluginsMeta(result, false, collect);
        return result;
    }

    /**
     * Matches the plugin id or the subpart id, ignoring case, and returns the first match in
     * validator order. For each entry the plugin id is tried before the subpart id. A null id
     * returns null at once.
     */
    public PluginSecurityAuthMetadata getSelectedAuthPluginsMeta(String pluginId) {
        if (pluginId == null) {
            return null;
        }
        List<PluginSecurityAuthMetadata> list = getSelectedAuthPluginsMeta();
        PluginSecurityAuthMetadata result = null;
        if (list != null) {
            for (PluginSecurityAuthMetadata meta : list) {
                if (meta.getPluginKey().getPluginId().equalsIgnoreCase(pluginId)) {
                    return meta;
                }
                if (meta.getPluginKey().getSubpartId().equalsIgnoreCase(pluginId)) {
                    return meta;
                }
            }
        }

        return null;
    }

    /**
     * The raw list receives PluginSecurityAuthLoginInfo items when loginInfoOnly is true, and
     * PluginSecurityAuthMetadata items otherwise, so each caller passes a list of the matching
     * type. A null selectedSet means no filter. Validators without security-auth metadata are
     * skipped. In login-info mode, entries with no login info, or not shown on the login page, are
     * skipped too.
     */
    protected void getLoginInfoPluginsMeta(List result, boolean loginInfoOnly, Set<String> selectedSet) {
        List<PluginSubpartMetadata> allValidatorsMetadatas = PluginManager.getInstance().getAllValidatorsMetadatas();
        if (allValidatorsMetadatas != null) {
            for (PluginSubpartMetadata meta : allValidatorsMetadatas) {
                if (selectedSet != null) {
                    if (!selectedSet.contains(meta.getPluginKey().toJsonString())) {
                        continue;
                    }
                }
                if (!(meta instanceof PluginSecurityAuthMetadata)) {
                    continue;
                }
                PluginSecurityAuthMetadata authMeta = (PluginSecurityAuthMetadata) meta;
                PluginSecurityAuthLoginInfo loginInfo = authMeta.getLoginInfo();
                if (loginInfoOnly) {
                    if (loginInfo != null) {
                        if (loginInfo.isShowInLoginPage()) {
                            result.add(loginInfo);
                        }
                    }
                } else {
                    result.add(authMeta);
                }
            }
        }
    }

}
