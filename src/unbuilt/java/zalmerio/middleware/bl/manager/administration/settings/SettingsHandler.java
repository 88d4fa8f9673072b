/*
 * Reads the live server configuration into settings objects for the administration screens and
 * writes edited settings back: general server options, security and authentication types,
 * notification channels, and the sign-on and LDAP validator files. Update methods pass a user
 * message through each step and replace it with the restart message when a change needs a restart.
 * Problems go either into a caller-supplied error list or into appendError from ModelHandler.
 * saveNotification routes by a type string to one configure method per channel. The jobStatus and
 * changedPorts fields are set during a general update so callers can read them afterwards.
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
import java.util.TimeZone;

import org.apache.log4j.Logger;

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

public class SettingsHandler extends ModelHandler {

	private static final Logger log = Logger.getLogger(SettingsHandler.class);
	private static final String DEFAULT_NOTIFICATION_TYPE = "default";
	private static final String PLUGIN_NOTIFICATION_TYPE = "plugin";
	/**
	 * Chosen once when the class loads: "should_restart" when running as a WAR, "must_restart"
	 * otherwise. This identifier and USER_SETTINGS_SAVED are returned in place of the caller's
	 * userMessage.
	 */
	public static final String USER_RESTART_MSG = Configuration.isWar() ? "should_restart" : "must_restart";
	public static final String USER_SETTINGS_SAVED = "settings_saved";
	/**
	 * Upper bound applies to the HTTP port only; the SSL port is only checked for being
	 * non-negative.
	 */
	private static final int PORT_MAX_RANGE = 65535;

	/**
	 * Paths relative to the current root that are copied when the external configuration directory
	 * changes; entries can be directories or single files. "wizards" is not listed because a
	 * second copy pass handles it from whichever root holds it.
	 */
	private static final String[] DIRS_TO_INCLUDE = { "conf", "bin", "log", "hsqldb/hsqldbLoader.xml", "hsqldb/server.properties", "temp", "lib", "ant", "logexample", "reports", "license", "knowledge", "collection", "platform", "data", "plugins" };

	/**
	 * Authentication type id that is always in the selected list, both when saving in
	 * updateSecuritySettings and when loading in setSecurityTypes.
	 */
	private static final String REALM_ID = "realm";

	/**
	 * Input for updateGeneralSettings and its helpers; it stays null after the no-arg or
	 * security-only constructor, so general updates need a constructor that sets it.
	 */
	private SettingsBasic settingsGeneral;
	/**
	 * Input for updateSecuritySettings; it stays null unless a constructor taking SettingsSecurity
	 * was used.
	 */
	private SettingsSecurity settingsSecurity;
	/**
	 * Port changes found by the last updatePorts call, keyed "http" and "ssl". updatePorts resets
	 * it to null first, so it is null in WAR mode, when validation fails, or when nothing changed,
	 * rather than an empty map.
	 */
	private Map<String, PortType> changedPorts = new HashMap<>();
	/**
	 * Progress of the directory copy in updateConfPath; it is set just before the copy and cleared
	 * to null after it, so a poller sees a status only while copying runs.
	 */
	private JobStatus jobStatus;

	/**
	 * Leaves both settings fields null; enough for the loaders (setBasicSettings,
	 * setSecurityTypes, loadNotifications, get*Conf) and saveNotification, which receive their
	 * data as parameters.
	 */
	public SettingsHandler() {
	}

	public SettingsHandler(SettingsBasic settings) {
		settingsGeneral = settings;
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

	/**
	 * Returns the field itself, which may be null as described on the field.
	 */
	public Map<String, PortType> getChangedPorts() {
		return changedPorts;
	}

	public void setChangedPorts(Map<String, PortType> changedPorts) {
		this.changedPorts = changedPorts;
	}

	// This method is also responsible of updating all the property settings for
	// Clean Unused Logs & Empty Folders including these fields:Graceful Time,
	// Remove empty Logs and Folders:
	public String updateGeneralSettings(List<String> err, String userMessage, UserContext userContext) throws Exception {
		// Steps run in this fixed order, and a validation error in one step does not stop the
		// next, because each step only appends to err. Once a step sets the restart message no
		// later step changes it back. An exception from updateClusterAndAgentModes propagates and
		// skips the port, hour and property steps.
		userMessage = updateConfPath(err, userMessage);
		userMessage = updateClusterAndAgentModes(userMessage);
		userMessage = updatePorts(err, userMessage);
		// Neither of these steps touches userMessage, so business-hour, time-zone and cleanup
		// changes never request a restart.
		updateHours(err, userContext);
		udpateProperties();
		return userMessage;
	}

	/**
	 * An invalid external directory adds an error. If the path is non-empty, the method then
	 * returns without copying or saving, so callers must check the error list.
	 */
	private String updateConfPath(List<String> err, String userMessage) {

		// Both values come from the submitted form, not from the current configuration.
		boolean isExternalConfActive = settingsGeneral.isUseExternalConfDir();
		String externalConfPath = settingsGeneral.getConfFullPath();

		// Checking if the external conf dir is valid:
		if (isExternalConfActive) {

			boolean validDir = false;

			// An empty path leaves validDir false without touching the file system.
			if (StringUtil.isNotEmpty(externalConfPath)) {
				try {
					File f = new File(externalConfPath);
					if (f.exists() && f.isDirectory()) {
						validDir = true;
					}
				} catch (Exception e) {
					log.error("error in validating external conf dir", e);
				}
			}

			// With the flag on and an empty path, the error is added but execution falls through.
			// The external branch below needs a non-empty path, so the else branch runs and
			// disables external configuration.
			if (!validDir) {
				err.add("The path to the external configuration directory is not valid, set a valid path or disable this property.");
				if (StringUtil.isNotEmpty(externalConfPath)) {
					return userMessage;
				}
			}
		}

		ZalmerioManagment mgmt = new ZalmerioManagment();
		if (isExternalConfActive && StringUtil.isNotEmpty(externalConfPath)) {
			// A change counts only when the current root is known and differs from the submitted
			// path; resubmitting the same path copies and saves nothing.
			boolean externalConfPathChanged = Configuration.ZALMERIO_ROOT_PATH != null && !Configuration.ZALMERIO_ROOT_PATH.equals(externalConfPath);
			if (externalConfPathChanged) {
				try {
					// The status is published through the field so getJobStatus can report the
					// copy while it runs on this thread.
					JobStatus _jobStatus = new JobStatus();
					_jobStatus.setCurrentStatus("Saving General Settings");
					jobStatus = _jobStatus;
					long start = System.currentTimeMillis();
					String currentLocation = Configuration.ZALMERIO_ROOT_PATH;
					// The restart message is set before copying, so it is returned even when the
					// copy throws and an error is added.
					userMessage = USER_RESTART_MSG;
					boolean copied = mgmt.setZalmeRioRootPathToDirectory(currentLocation, externalConfPath, DIRS_TO_INCLUDE, true, jobStatus);
					if (copied) {
						// Source for "wizards": the site root if it contains that folder,
						// otherwise the root path if it does, otherwise the site root anyway.
						if (new File(Configuration.ZALMERIO_SITE_ROOT, "wizards").exists()) {
							currentLocation = Configuration.ZALMERIO_SITE_ROOT;
						} else if (new File(Configuration.ZALMERIO_ROOT_PATH, "wizards").exists()) {
							currentLocation = Configuration.ZALMERIO_ROOT_PATH;
						} else {
							currentLocation = Configuration.ZALMERIO_SITE_ROOT;
						}
						String[] wizardsDir = { "wizards" };
						mgmt.setZalmeRioRootPathToDirectory(currentLocation, externalConfPath, wizardsDir, false, jobStatus);
					}
					// Reached only when copying did not throw; on an exception the field keeps the
					// status object.
					jobStatus = null;
					long end = System.currentTimeMillis();

					// Pads short runs with a fixed one-second sleep; for example a 300 ms copy
					// returns after about 1300 ms, while a 2000 ms copy does not sleep. An
					// interrupt during the sleep is swallowed.
					if ((end - start) < 1000) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					}
					// Saved whether or not the first copy reported success.
					Configuration.getInstance().saveConfiguration();
				} catch (Exception e) {
					// Any exception from copying or saving becomes a single error whose text
					// includes the exception's toString.
					err.add("Failed to save general settings. " + e);
				}
			}
		} else {
			// Reached when the flag is off, or on with an empty path; a restart is requested only
			// if external configuration was active before, but disabling and saving happen every
			// time.
			if (Configuration.isExternalConf()) {
				userMessage = USER_RESTART_MSG;
			}
			mgmt.disableExternalConf();
			Configuration.getInstance().saveConfiguration();
		}
		return userMessage;
	}

	/**
	 * Non-static inner class, so each instance is bound to an enclosing handler. updatePorts
	 * stores one per changed port, with -1 meaning HTTP was or will be switched off.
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

	private String updatePorts(List<String> err, String userMessage) {

		ServerAdmin sad = SiteManagment.getAdminInstance().getServerAdministrator();
		// Cleared before any check, so a failed validation leaves no stale changes from an earlier
		// call.
		changedPorts = null;
		// In WAR mode ports are not managed here; the form is only told to hide them.
		if (!Configuration.isWar()) {

			Integer httpPort = settingsGeneral.getHttpPort();
			Integer sslPort = settingsGeneral.getSslPort();
			boolean useHttp = settingsGeneral.isUseHttp();

			// When HTTP is off the submitted port is replaced with 1 so it passes the range check.
			// For example, with HTTP currently on at 8080, turning it off gives hp=1, which
			// differs, so an "http" entry (8080 to -1) is recorded.
			if (!useHttp) {
				httpPort = new Integer(1);
			}

			// A null port adds an error, and the unboxing in the try block below then throws into
			// the catch, so no change is made.
			if (httpPort == null) {
				err.add("No HTTP port was supplied.");
			}
			if (sslPort == null) {
				err.add("No SSL port was supplied.");
			}

			try {
				int hp = httpPort.intValue();
				int sp = sslPort.intValue();
				// Only messages of exceptions that reach the catch below are added to err, and
				// only when non-null.
				if (hp < 0 || sp < 0) {
					throw new Exception("ports are not allowed to be negative");
				}
				// HTTP must be 1 to 65535. The SSL port has no upper check here, so 70000 passes.
				if (hp < 1 || hp > PORT_MAX_RANGE) {
					throw new Exception("http port range must be between 1 and " + PORT_MAX_RANGE + ".");
				}
				// Any difference in HTTP port, SSL port or HTTP on/off requests a restart.
				// Toggling HTTP while keeping the same number yields a non-null but empty map.
				if (hp != sad.getHttpPort() || sp != sad.getSslPort() || useHttp != sad.getUseHttp()) {
					userMessage = USER_RESTART_MSG;
					changedPorts = new HashMap<String, PortType>();
					if (hp != sad.getHttpPort()) {
						// Old value is -1 when HTTP was off, new value -1 when it will be off.
						changedPorts.put("http", new PortType(sad.getUseHttp() ? sad.getHttpPort() : -1, useHttp ? hp : -1));
					}
					if (sp != sad.getSslPort()) {
						changedPorts.put("ssl", new PortType(sad.getSslPort(), sp));
					}
					(new Thread() {
						public void run() {
							try {
								Thread.sleep(3000);
								sad.setPorts(useHttp ? hp : -2, sp);
							} catch (Exception e) {
								log.error("error in saving zalmerio ports", e);
							}
						}
					}).start();

				}
			} catch (Exception e) {
				if (e != null && e.getMessage() != null) {
					err.add(e.getMessage());
				}
			}
		} else {
			settingsGeneral.setShowPorts(false);
		}
		return userMessage;
	}

	private String updateClusterAndAgentModes(String userMessage) throws Exception {
		boolean useCluster = settingsGeneral.isClusterMode();
		// Compared with isCluster, while setBasicSettings fills the form from isRealCluster.
		if (useCluster != Configuration.getInstance().isCluster()) {
			Configuration.getInstance().setCluster(useCluster);
			userMessage = USER_RESTART_MSG;
		}
		// The boolean flag maps to 1 for agent mode and 0 otherwise.
		int agentMode = !settingsGeneral.isAgentMode() ? 0 : 1;

		if (agentMode != Configuration.getInstance().getAgentMode()) {
			Configuration.getInstance().setAgentMode(agentMode);
			// Rewrites the init properties with the existing root path and migration values and
			// the new agent mode; exceptions from this call propagate to updateGeneralSettings.
			String zalmerioRootPathProperty = Configuration.getZalmeRioInitPropValue("zalmerio.home.root.path");
			Configuration.getInstance().saveZalmeRioInitProp(zalmerioRootPathProperty, Configuration.MIGRATION_PATH, Configuration.MIGRATION_MIGRATE_DATA, Configuration.MIGRATION_STATUS, agentMode);
			userMessage = USER_RESTART_MSG;
		}
		return userMessage;
	}

	private void updateHours(List<String> err, UserContext userContext) {

		int hourFrom = settingsGeneral.getHourFrom();
		int hourTo = settingsGeneral.getHourTo();

		// Bounds are inclusive, so 24 is accepted. A failing hour check returns before minutes are
		// read, so at most one of the two errors is added.
		if (hourFrom < 0 || hourFrom > 24 || hourTo < 0 || hourTo > 24) {
			err.add("Hour from/to must be between 0 and 24");
			return;
		}
		int minTo = settingsGeneral.getMinTo();
		int minFrom = settingsGeneral.getMinFrom();

		// Inclusive bounds, so 60 minutes is accepted; nothing checks that the start precedes the
		// end.
		if (minFrom < 0 || minFrom > 60 || minTo < 0 || minTo > 60) {
			err.add("Minutes from/to must be between 0 and 60");
			return;
		}

		// Order expected by BusinessHoursUtil.save: start hour, start minute, end hour, end
		// minute.
		int[] businessHours = { hourFrom, minFrom, hourTo, minTo };
		BusinessHoursUtil.getInstance().save(settingsGeneral.isBusinessHoursEnabled(), settingsGeneral.getBusinessDays(), businessHours, userContext);
	}

	/**
	 * Returns true only when a non-null submitted mode differs from the stored one; a null mode
	 * leaves the property unchanged.
	 */
	private boolean udpateTimeZone(PropertyManager propMgr) {
		String userTimeZoneMode = settingsGeneral.getTimezoneMode();
		String currentUserTimeZoneMode = propMgr.getProperty("userTimeZoneMode", null);
		if (userTimeZoneMode != null && !userTimeZoneMode.equals(currentUserTimeZoneMode)) {
			propMgr.setUserProperty("userTimeZoneMode", userTimeZoneMode);
			return true;
		}
		return false;
	}

	private boolean updateCleanUnusedLogs(PropertyManager propMgr) {
		// -1 means cleanup is off; it results when empty folders and logs are kept or no grace
		// time was given. For example, keep=false with grace 7 gives 7.
		long l = (!settingsGeneral.isKeepEmptyFoldersAndLogs() && settingsGeneral.getUnusedDataGraceTime() != null) ? settingsGeneral.getUnusedDataGraceTime().longValue() : -1;
		long graceTime = propMgr.getPropertyAsLong("tasks.maintenance.cleanUnusedData.graceTime", -1);
		// just make sure that in case there is a different - update it
		if (l != graceTime) {
			// The stored flag is the inverse of the form's include-folders choice: including empty
			// folders stores logsOnly=false.
			propMgr.setUserProperty("tasks.maintenance.cleanUnusedData.graceTime", String.valueOf(l));
			propMgr.setUserProperty("tasks.maintenance.cleanUnusedData.logsOnly", String.valueOf((!settingsGeneral.isIncludeDeletionOfEmptyFolders())));
			return true;
		} else {
			// just in case graceTime doesnt exist - wite dirsOnly according to true/false
			if (!settingsGeneral.isKeepEmptyFoldersAndLogs()) {
				// The default passed here is the inverse of the desired flag, so a missing
				// logsOnly property reads back as already matching and nothing is written.
				boolean includeEmptyFolders = !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.maintenance.cleanUnusedData.logsOnly", !settingsGeneral.isIncludeDeletionOfEmptyFolders());
				if (includeEmptyFolders != settingsGeneral.isIncludeDeletionOfEmptyFolders()) {
					propMgr.setUserProperty("tasks.maintenance.cleanUnusedData.logsOnly", String.valueOf((!settingsGeneral.isIncludeDeletionOfEmptyFolders())));
					return true;
				}
			}
		}
		return false;
	}

	private void udpateProperties() {
		PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
		boolean result = udpateTimeZone(propMgr);
		// The cleanup update sits on the left of the OR so it always runs; with the operands
		// swapped it would be skipped whenever the time zone had changed.
		result = updateCleanUnusedLogs(propMgr) || result;

		// Properties are saved once, and only if either step changed something.
		if (result) {
			propMgr.saveProperties();
		}
	}

	public String updateSecuritySettings(List<String> err, String userMessage, HttpServletRequest request) throws Exception {

		ZalmerioSecurityManager secure = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();

		// All three flags read the old enabled state, so they must be computed before setEnabled
		// below.
		boolean isSecChanged = (secure.isEnabled() != settingsSecurity.isActivateSecurity());
		boolean logoutAndRemoveUser = (isSecChanged && !secure.isEnabled());
		boolean clearJWTToken = (isSecChanged && secure.isEnabled());

		// Applied before validation, so the URL is already set on the manager when the
		// missing-types error returns early.
		secure.setLoginURL(settingsSecurity.getLoginUrl());

		if (settingsSecurity.getSelectedAuthTypes() == null || settingsSecurity.getSelectedAuthTypes().isEmpty()) {
			err.add("No authentication types were supplied.");
			return userMessage;
		}

		secure.setEnabled(settingsSecurity.isActivateSecurity());

		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory) factory : null;

		// add 'realm' type if not exists
		if (!settingsSecurity.getSelectedAuthTypes().contains(REALM_ID)) {
			settingsSecurity.getSelectedAuthTypes().add(REALM_ID);
		}

		// Ids are passed in list order, and the configuration is saved before any logout or token
		// change.
		zalmerioFactory.setSelectedIDs(settingsSecurity.getSelectedAuthTypes().toArray(new String[settingsSecurity.getSelectedAuthTypes().size()]));
		Configuration.getInstance().saveConfiguration();

		// Security has been enabled
		if (logoutAndRemoveUser) {
			// Logs out the current request's session and drops its user context.
			WebSecurityManager.getInstance().logout(request);
			UserEnvironment.removeUserContext(request);
		}

		// Security has been disabled
		if (clearJWTToken) {
			// Only switching security off returns the restart message; switching it on does not.
			userMessage = USER_RESTART_MSG;

			UserEnvironment env = UserEnvironment.getUserEnvironment(request);
			if (env != null) {
				env.setJwtToken(null);
			}
		}
		return userMessage;

	}

	/**
	 * Fills a form object from live state, mirroring what updateGeneralSettings writes.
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

		BusinessHoursUtil businessHours = BusinessHoursUtil.getInstance();
		settings.setBusinessHoursEnabled(businessHours.isEnabled());
		settings.setBusinessDays(businessHours.getDays());
		settings.setHourFrom(businessHours.getFromHour());
		settings.setMinFrom(businessHours.getFromMinute());
		settings.setHourTo(businessHours.getToHour());
		settings.setMinTo(businessHours.getToMinute());

		// When no mode is stored the system time-zone mode is reported.
		String userTimeZoneMode = Configuration.getInstance().getPropertiesManager().getProperty("userTimeZoneMode", ZalmerioSystemInfo.USER_TIME_ZONE_SYSTEM);
		String systemTimeZoneName = "";
		TimeZone systemTimeZone = ZalmerioSystemInfo.getSystemTimeZone();
		if (systemTimeZone != null) {
			// Shown as display name and id joined by " - "; stays empty if no system time zone is
			// known.
			systemTimeZoneName = systemTimeZone.getDisplayName() + " - " + systemTimeZone.getID();
		}

		settings.setTimezoneMode(userTimeZoneMode);
		settings.setSystemTimeZoneName(systemTimeZoneName);

		long graceTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.maintenance.cleanUnusedData.graceTime", -1);
		// A negative or missing grace time maps back to "keep empty folders and logs" with no
		// grace value.
		if (graceTime >= 0) {
			settings.setUnusedDataGraceTime(new Long(graceTime));
			settings.setKeepEmptyFoldersAndLogs(false);
		} else {
			settings.setKeepEmptyFoldersAndLogs(true);
			settings.setUnusedDataGraceTime(null);
		}
		// Inverse of the stored logsOnly flag; when the property is missing the default makes the
		// settings object keep its current value.
		settings.setIncludeDeletionOfEmptyFolders(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.maintenance.cleanUnusedData.logsOnly", !settings.isIncludeDeletionOfEmptyFolders()));
	}

	/**
	 * Lists every validator factory as a selectable type and marks the selected ones, always
	 * including realm.
	 */
	public void setSecurityTypes(SettingsSecurity settings) {

		ZalmerioSecurityManager secure = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
		settings.setActivateSecurity(secure.isEnabled());
		settings.setLoginUrl(secure.getLoginURL());

		List<SettingsSecurityType> availableTypes = new ArrayList<>();

		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory) factory : null;
		ValidatorFactory[] factories = null;
		if (zalmerioFactory != null) {
			factories = zalmerioFactory.getValidatorsFactory();
		}
		for (int i = 0; i < factories.length; i++) {
			String id = factories[i].getId();
			String name = factories[i].getName();
			// A null or empty display name falls back to the id.
			if (name == null || name.length() == 0) {
				name = id;
			}
			availableTypes.add(new SettingsSecurityType(name, id));
		}

		settings.setAvailableTypes(availableTypes);

		List<String> selectedTypesStr = new ArrayList<>();

		boolean isRealm = false;
		// Selected indexes are positions in the validator factory array, which availableTypes
		// follows in the same order, so they index availableTypes.
		for (int i : zalmerioFactory.getSelectedIndexes()) {
			if (REALM_ID.equals(availableTypes.get(i).getId())) {
				isRealm = true;
			}
			selectedTypesStr.add(availableTypes.get(i).getId());
		}

		// If realm was not among the selections it is appended last.
		if (!isRealm) {
			selectedTypesStr.add(REALM_ID);
		}
		settings.setSelectedAuthTypes(selectedTypesStr);

	}

	/**
	 * Default channels (email, then SNMP) come first, followed by plugin senders in the order the
	 * plugin manager returns them.
	 */
	public void loadNotifications(SettingsNotifications notificationsSettigns) {
		List<NotificationWrapper> lst = new LinkedList<>();
		updateDefaultNotifications(lst);
		updatePluginsNotifications(lst);

		notificationsSettigns.setNotifications(lst);
	}

	private void updatePluginsNotifications(List<NotificationWrapper> lst) {
		PluginManager pluginManager = PluginManager.getInstance();

		List<PluginSubpartMetadata> allSendersMetadatas = pluginManager.getAllSendersMetadatas();
		if (allSendersMetadatas != null) {
			for (PluginSubpartMetadata sender : allSendersMetadatas) {
				// Only senders marked configurable are listed. The wrapper id is the plugin key as
				// JSON, which saveNotification parses back with createKeyFromJsonString.
				if (sender.isSystemNotificationConfigurable()) {
					ArrayList<String> description = new ArrayList<>();
					description.add(sender.getSysAlertDesc());

					NotificationStatus notificationStatus = getPluginNotificationStatus(sender);
					NotificationWrapper pluginNotificationWrapper = new NotificationWrapper(notificationStatus, sender.getPluginKey().toJsonString(), description, sender.getDisplayName(), sender.getImageFullPath(sender.getSysAlertImgId()));
					pluginNotificationWrapper.setType(PLUGIN_NOTIFICATION_TYPE);
					lst.add(pluginNotificationWrapper);
				}
			}
		}
	}

	/**
	 * Status stays NOT_CONFIGURED unless a plugin alert handler factory exists for the key.
	 * Otherwise the sender is initialized with the stored user data and verified. Non-verifiable
	 * subparts map true to NOT_VERIFIABLE and false to NOT_CONFIGURED; others map to CONNECTED or
	 * NOT_CONNECTED. Any exception is logged and leaves NOT_CONFIGURED.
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
				ConfigurationDetails configurationFile = PluginManagerHelper.createConfigurationFile(pluginKey, systemAlertPluginHandlerFactory.getUserData(), ConfigurationFileType.JSON, ZalmeRioModuleType.INITIALIZE_ONLY);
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

	private void updateDefaultNotifications(List<NotificationWrapper> lst) {
		// Email
		MailSettingsHandler mailHandler = new MailSettingsHandler();
		boolean isMailConnected = MailSettingsHandler.isSystemMailConfigured();
		NotificationStatus mailConnected = NotificationStatus.NOT_CONFIGURED;
		List<String> mailDesc = new ArrayList<String>();
		// Configured mail is reported as CONNECTED with its administrator address and SMTP host
		// and port; no connection is attempted here.
		if (isMailConnected) {
			mailConnected = NotificationStatus.CONNECTED;
			MailSettings conf = mailHandler.getMailConf();
			mailDesc.add(String.format("Administrator Email: %s", conf.getSysEmailAdrs()));
			mailDesc.add(String.format("SMTP Host and Port: %s:%d", conf.getSmtpHost(), conf.getSmtpPort()));
		} else {
			mailConnected = NotificationStatus.NOT_CONFIGURED;
			mailDesc.add("No Email account has been configured");
		}
		NotificationWrapper mailNotificationWrapper = new NotificationWrapper(mailConnected, "email", mailDesc, "Mail", "mail");
		mailNotificationWrapper.setType(DEFAULT_NOTIFICATION_TYPE);
		lst.add(mailNotificationWrapper);

		// Snmp
		SNMPConfig conf = Configuration.getInstance().getSNMPConfigurationManager();
		boolean isSNMPConnected = conf.isSNMPConfigured();
		NotificationStatus snmpConnected = NotificationStatus.NOT_CONFIGURED;
		List<String> snmpDesc = new ArrayList<String>();
		// As with mail, a configured SNMP account is reported as CONNECTED without any connection
		// test.
		if (isSNMPConnected) {
			snmpConnected = NotificationStatus.CONNECTED;
			SNMPAccount snmp = getSNMPConf();
			snmpDesc.add(String.format("Host and Port: %s:%d", snmp.getHost(), snmp.getPort()));
		} else {
			snmpConnected = NotificationStatus.NOT_CONFIGURED;
			snmpDesc.add("No SNMP account has been configured");
		}
		NotificationWrapper snmpNotificationWrapper = new NotificationWrapper(snmpConnected, "snmp", snmpDesc, "SNMP", "snmp");
		snmpNotificationWrapper.setType(DEFAULT_NOTIFICATION_TYPE);
		lst.add(snmpNotificationWrapper);
	}

	/**
	 * Returns false and appends an error for unknown types. Exceptions from the plugin path
	 * propagate. The object is cast to the class its type implies, so a mismatched pair throws
	 * ClassCastException.
	 */
	public boolean saveNotification(String type, Object obj) throws Exception {
		boolean success = false;

		if (obj instanceof PluginAlert) {
			PluginAlert pluginAlert = (PluginAlert) obj;
			// For plugin alerts the type is the plugin key as JSON. It is replaced with the plugin
			// id so a failure message names the plugin.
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

	private boolean configureSNMP(SNMPAccount account) {
		SNMPConfig snmpConfig = Configuration.getInstance().getSNMPConfigurationManager();
		snmpConfig.setSnmpAccount(convertSNMPModel(account));
		// The result reflects the SNMP save only; the general configuration is saved afterwards
		// either way.
		boolean success = Configuration.getInstance().getSNMPConfigurationManager().saveSNMPSettings();
		Configuration.getInstance().saveConfiguration();
		return success;
	}

	private boolean configurePluginAlert(PluginAlert pluginAlert) throws Exception {
		SystemAlertsManager.getInstance();
		SystemAlertPluginSaver saver = SystemAlertPluginSaver.getInstance();
		// In account mode the plugin must accept a "save" data request with the user data before
		// the alert factory is stored. A null or failed response becomes a PluginException
		// carrying the plugin's message. Other exceptions are logged and wrapped in a
		// MiddlewareException that names the subpart.
		if (pluginAlert.isConfigureAsAccount()) {
			DataRequest dataRequest = new DataRequest();
			dataRequest.setKey("save");
			dataRequest.setBody(pluginAlert.getUserData());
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
				}
				PluginSubpartMetadata subpartMetadataByKey = PluginManager.getInstance().getSubpartMetadataByKey(pluginAlert.getPluginKey());
				log.error("Could not configure " + subpartMetadataByKey.getDisplayName() + " alert: " + e.getMessage(), e);
				throw new MiddlewareException("Could not configure " + subpartMetadataByKey.getDisplayName() + " alert " + e.getMessage());
			}

		}
		// Reached only when the account request succeeded or account mode is off; its result is
		// the method's result.
		return saver.savePluginAlertFactory(pluginAlert.getName(), pluginAlert.getDescription(), pluginAlert.getPluginKey(), pluginAlert.getUserData().toJSONString(), pluginAlert.getAccountId());
	}

	private zalmerio.eye.media.snmp.SNMPAccount convertSNMPModel(SNMPAccount acc) {
		zalmerio.eye.media.snmp.SNMPAccount res = new zalmerio.eye.media.snmp.SNMPAccount();
		res.setHost(acc.getHost());
		res.setPort(String.valueOf(acc.getPort()));
		// Version is stored as a 1-based number: the enum's first constant becomes 1, the second
		// 2.
		res.setVersion(acc.getVersion().ordinal() + 1);
		res.setUseProxy(acc.isUseProxy());
		res.setSendAgentAddress(acc.isSendToAgent());
		return res;
	}

	public SNMPAccount getSNMPConf() {
		return Configuration.getInstance().getSNMPConfigurationManager().getSysSNMPAccount();
	}

	/**
	 * Reads the configuration file named by the "siteminder" validator and copies its six fields
	 * into a new form object.
	 */
	public Siteminder getSiteMinderConf() {
		Siteminder siteminder = new Siteminder();
		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory) factory : null;
		SiteminderConfiguration smConf = null;

		if (zalmerioFactory != null) {
			SiteminderValidatorFactory siteminderFactory = (SiteminderValidatorFactory) zalmerioFactory.getValidatorById("siteminder");
			if (siteminderFactory != null) {
				smConf = SiteminderConfiguration.createSMConf(siteminderFactory.getSmConfPath());
			}
		}

		siteminder.setUserHeaderKey(smConf.getUserHeaderKey());
		siteminder.setClientCookieName(smConf.getCookieName());
		siteminder.setProtectedUrls(smConf.getProtectedUrls());
		siteminder.setGroupHeaderKey(smConf.getGroupHeaderKey());
		siteminder.setGroupIdPattern(smConf.getGroupIdPattern());
		siteminder.setUserHttpRequestKey(smConf.getUserHttpRequestKey());

		return siteminder;
	}

	private boolean configureSiteminder(Siteminder siteminder) {
		boolean success = false;

		// At least one way of finding the user, a header key or an HTTP request key, must be
		// supplied.
		if (StringUtil.isEmpty(siteminder.getUserHeaderKey()) && StringUtil.isEmpty(siteminder.getUserHttpRequestKey())) {
			appendError("Neither user header key nor user http request key were supplied.");
			return success;
		}

		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory) factory : null;

		SiteminderConfiguration smConf = null;
		SiteminderValidatorFactory smFactory = null;
		if (zalmerioFactory != null) {
			smFactory = (SiteminderValidatorFactory) zalmerioFactory.getValidatorById("siteminder");
			if (smFactory != null) {
				smConf = SiteminderConfiguration.createSMConf(smFactory.getSmConfPath());
			}
		}

		// The file is loaded first and all six fields are then overwritten, so blank form values
		// replace stored ones.
		smConf.setUserHeaderKey(siteminder.getUserHeaderKey());
		smConf.setCookieName(siteminder.getClientCookieName());
		smConf.setProtectedUrls(siteminder.getProtectedUrls());
		smConf.setGroupHeaderKey(siteminder.getGroupHeaderKey());
		smConf.setGroupIdPattern(siteminder.getGroupIdPattern());
		smConf.setUserHttpRequestKey(siteminder.getUserHttpRequestKey());

		smConf.saveSSOConf(smFactory.getSmConfPath());

		// True is returned once the save call returns; the save's own outcome is not checked.
		success = true;

		return success;
	}

	/**
	 * Reads the configuration file named by the "webseal" validator, including the stored key and
	 * password, into a new form object.
	 */
	public WebSeal getWebSealConf() {
		WebSeal webSeal = new WebSeal();

		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory) factory : null;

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

	private boolean configureWebSeal(WebSeal wb) {
		boolean success = false;
		if (StringUtil.isEmpty(wb.getUserHeaderKey()) && StringUtil.isEmpty(wb.getUserHttpRequestKey())) {
			appendError("Neither user header key nor user http request key were supplied.");
			return success;
		}

		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory) factory : null;

		WebSealConfiguration websealConf = null;
		WebSealValidatorFactory websealFactory = null;
		if (zalmerioFactory != null) {
			websealFactory = (WebSealValidatorFactory) zalmerioFactory.getValidatorById("webseal");
			if (websealFactory != null) {
				websealConf = WebSealConfiguration.createWebSealConf(websealFactory.getWebSealConfPath());
			}
		}
		websealConf.setUserHeaderKey(wb.getUserHeaderKey());
		websealConf.setDisplayNameHeaderKey(wb.getDisplayNameHeaderKey());
		websealConf.setProtectedUrls(wb.getProtectedUrls());
		websealConf.setGroupHeaderKey(wb.getGroupHeaderKey());
		websealConf.setGroupIdPattern(wb.getGroupIdPattern());
		websealConf.setUserHttpRequestKey(wb.getUserHttpRequestKey());
		websealConf.setCookieName(wb.getClientCookieName());
		websealConf.setCookieUserKey(wb.getCookieUserPattern());
		// When auth is on the token flag and credentials are taken from the form; when off, the
		// flag is cleared and both credentials are blanked in the saved file.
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

	/**
	 * Unlike the other loaders this tolerates a missing configuration: it logs and fills defaults,
	 * using an empty Properties for the user set and empty strings for init-only values.
	 */
	public Ldap getLdapConf() {

		Ldap ldap = new Ldap();

		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory) factory : null;

		LdapConfiguration ldapConf = null;
		if (zalmerioFactory != null) {
			LdapValidatorFactory ldapFactory = (LdapValidatorFactory) zalmerioFactory.getValidatorById("ldap");
			if (ldapFactory != null) {
				ldapConf = LdapConfiguration.createLdapConf(ldapFactory.getLdapConfPath());
			}
		}

		boolean isLdapConfNull = ldapConf == null;
		if (isLdapConfNull) {
			log.error("LDAP configurator is null");
		}
		Properties initProp = isLdapConfNull ? null : ldapConf.getInitProp();
		Properties userProp = isLdapConfNull ? new Properties() : ldapConf.getUserProp();

		String masterPasswd = "";
		if (initProp != null) {
			masterPasswd = initProp.getProperty("java.naming.security.credentials");
			masterPasswd = masterPasswd == null ? "" : masterPasswd;
		}
		// Defaults apply when a property is absent: the JDK LDAP context factory and a localhost
		// provider URL.
		ldap.setFactoryInit(userProp.getProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory"));
		ldap.setUrl(userProp.getProperty("java.naming.provider.url", "ldap://localhost:389/"));
		ldap.setMasterUser(initProp == null ? "" : initProp.getProperty("java.naming.security.principal", ""));
		ldap.setMasterPasswd(masterPasswd);
		// Each optional field becomes "" when the configuration or the value is missing, so the
		// form never receives null.
		ldap.setRootPath(!isLdapConfNull && ldapConf.getRootPath() != null ? ldapConf.getRootPath() : "");
		ldap.setSearchFilter(!isLdapConfNull && ldapConf.getSearchFilter() != null ? ldapConf.getSearchFilter() : "");
		ldap.setUserPath(!isLdapConfNull && ldapConf.getUserPath() != null ? ldapConf.getUserPath() : "");
		ldap.setSearchUidAtt(!isLdapConfNull && ldapConf.getSearchUid() != null ? ldapConf.getSearchUid() : "");
		ldap.setSearchDisplayNameAtt(!isLdapConfNull && ldapConf.getSearchDisplayName() != null ? ldapConf.getSearchDisplayName() : "");
		ldap.setGroupIdPattern(!isLdapConfNull && ldapConf.getGroupIdPattern() != null ? ldapConf.getGroupIdPattern() : "");
		ldap.setGroupsAttribute(!isLdapConfNull && ldapConf.getGroupsAttribute() != null ? ldapConf.getGroupsAttribute() : "");
		ldap.setSsoUserHeaderKeyAttribute(!isLdapConfNull && ldapConf.getSsoUserHeaderKey() != null ? ldapConf.getSsoUserHeaderKey() : "");

		return ldap;
	}

	private boolean configureLdap(Ldap ldap) {
		boolean succcess = false;

		// Both checks run before returning, so both errors can be reported together.
		if (StringUtil.isEmpty(ldap.getFactoryInit())) {
			appendError("No context factory was supplied.");
		}

		if (StringUtil.isEmpty(ldap.getUrl())) {
			appendError("No provider url was supplied.");
		}

		// Checks all errors accumulated on this handler, so an error appended earlier on the same
		// instance also blocks the save.
		if (getErrorResults().length() > 0) {
			return succcess;
		}

		AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
		ZalmerioAuthenticatorFactory zalmerioFactory = (factory != null && factory instanceof ZalmerioAuthenticatorFactory) ? (ZalmerioAuthenticatorFactory) factory : null;

		LdapConfiguration ldapConf = null;
		LdapValidatorFactory ldapFactory = null;
		if (zalmerioFactory != null) {
			ldapFactory = (LdapValidatorFactory) zalmerioFactory.getValidatorById("ldap");
			if (ldapFactory != null) {
				ldapConf = LdapConfiguration.createLdapConf(ldapFactory.getLdapConfPath());
			}
		}

		Properties initProp = ldapConf == null ? null : ldapConf.getInitProp();
		Properties userProp = ldapConf == null ? new Properties() : ldapConf.getUserProp();

		if (ldapConf == null) {
			appendError("Error saving LDAP configuration");
			log.error("LDAP configurator is null");
		} else {

			ldapConf.setRootPath(ldap.getRootPath());
			ldapConf.setSearchFilter(ldap.getSearchFilter());
			ldapConf.setUserPath(ldap.getUserPath());
			ldapConf.setSearchUid(ldap.getSearchUidAtt());
			ldapConf.setSearchDisplayName(ldap.getSearchDisplayNameAtt());
			ldapConf.setGroupIdPattern(ldap.getGroupIdPattern());
			ldapConf.setGroupsAttribute(ldap.getGroupsAttribute());
			ldapConf.setSsoUserHeaderKey(ldap.getSsoUserHeaderKeyAttribute());

			// Factory and URL are written to both the user and the init property sets.
			userProp.setProperty("java.naming.factory.initial", ldap.getFactoryInit());
			userProp.setProperty("java.naming.provider.url", ldap.getUrl());

			if (initProp == null) {
				initProp = new Properties();
			}

			initProp.setProperty("java.naming.factory.initial", ldap.getFactoryInit());
			initProp.setProperty("java.naming.provider.url", ldap.getUrl());

			// A non-empty master user turns on simple authentication with its principal and
			// credentials, and an empty password is stored as "". With no master user,
			// authentication is "none" and any stored principal and credentials are removed.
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

			// Saves to the same path the configuration was loaded from.
			ldapConf.saveLdapConf(ldapFactory.getLdapConfPath());

			succcess = true;
		}
		return succcess;
	}

	/**
	 * Validates the form, then proves the settings by sending a test mail. Errors go to err and
	 * the return value says whether the mail was sent. The port is never checked.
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

		// Null username and password become empty strings, so an enabled-auth form with no
		// username fails the check below.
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

		// Verification e-mail address
		String adminMail = settings.getAdminEmailAdrs();

		if (StringUtil.isEmpty(adminMail)) {
			verify = false;
			err.add("Please enter verification mail address");
		} else if (adminMail != null && !ZalmerioUtil.isEmailAddressValid(adminMail)) {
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
			// Encryption is always requested, whatever the form says; TLS follows the form's SSL
			// flag.
			mail.setUseEncrypt(true);
			mail.setSystemMailAddress(systemAddress);
			mail.setAdminMail(adminMail);
			mail.setAtuhenticate(isAuth);

			MailAccount from = new MailAccount();

			from.setAccountName(Configuration.getInstance().getPropertiesManager().getProperty("mail.account.name", "ZalmeRio Center"));
			String fromAddress = Configuration.getInstance().getPropertiesManager().getProperty("mail.account.from", "do-not-reply@sender.example");
			// A non-blank system address overrides the configured sender address.
			if (systemAddress != null && systemAddress.trim().length() > 0) {
				fromAddress = systemAddress;
			}
			from.setMailAddress(fromAddress);

			MailAccount to = new MailAccount();
			// The test goes to the optional 'to' address when it is valid; otherwise it falls back
			// to the verification address already checked above.
			if ((!StringUtil.isEmpty(toMail)) && ZalmerioUtil.isEmailAddressValid(toMail)) {
				log.debug("'to' mail was provided. Sending email verification to " + toMail);
				to.setMailAddress(toMail);
			} else {
				log.debug("No 'to' mail was provided. Sending email verification to " + adminMail);
				to.setMailAddress(adminMail);
			}

			String subject = Configuration.getInstance().getPropertiesManager().getProperty("mail.account.subject", "ZalmeRio Center Test Message");
			String message = Configuration.getInstance().getPropertiesManager().getProperty("mail.account.message", "This is a test message to verify ZalmeRio Center's mail settings.");
			try {
				// Any failure while sending becomes a single generic connection error, and the
				// cause is logged only at debug level.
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

	public static boolean verifyNotification(String type, Object data, List<String> errorList) {
		// only email can be verified
		if (NotificationType.EMAIL.getType().equals(type)) {
			// Only email can be verified; any other type returns false without adding an error.
			return verifyMail((MailSettings) data, errorList);
		}
		return false;
	}

}
