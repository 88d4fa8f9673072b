/*
 * Builds and refreshes system health data held in one SystemHealthRepositorySystemInfo, split into
 * four keyed units, and posts alerts through the SystemAlertsManager singleton. init creates the
 * units; monitor runs a one-time first pass (properties picked by config-key suffix, then Java
 * version, open-files and build-number checks), then on every call refreshes license figures on
 * master nodes, base URL reachability, uptime and one resource property. Each alert is added only
 * after shouldSendAlert or shouldSendPositiveAlert approves its key, so repeated calls reuse the
 * same keys. Property severities in this code run from -1, meaning none set, up to 4.
 */
package zalmerio.eye.system.monitor.global;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.SystemHealthPropertyConfiguration;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfo;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfoProperties;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemProperty;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Health monitor that fills four units of system information (machine, ZalmeRio, resources and
 * license) and raises system alerts. Static facts are collected once, on the first monitor() call;
 * uptime, base URL reachability, resources and license figures are refreshed on every call.
 */
public class  ZalmeRioSystemHealthGlobalMonitor extends ZalmeRioSystemHealthDefaultGlobalMonitor{
	/**
	 * Set until runFirst finishes, so the static facts are collected once per monitor instance.
	 */
	protected boolean isFirst = true;
	
	/**
	 * Fractions of allowed logs in use, checked in order; the index of the first one the usage is
	 * below becomes the logs severity, and 4 if none.
	 */
	protected double[] licenseLogsSeverities = new double[]{0.4, 0.6, 0.8, 0.9};
	/**
	 * Remaining-days thresholds in descending order; the index of the first one daysLeft reaches
	 * becomes the expiry severity, and 4 if none.
	 */
	protected int[] licenseExpireSeverities = new int[]{200, 100, 30, 10};
	
	protected static final String ALERT_DAYS_INTERVALS = "0,1,2,3,4,5,6,7,10,20";
	
	@Override
	public void init()
	{
		// The casts of this.data in this class rely on it being the
		// SystemHealthRepositorySystemInfo that createData returns.
		super.init();
		SystemHealthRepositorySystemInfo systemInfo = (SystemHealthRepositorySystemInfo)this.data;

		// Keys and display names are parallel arrays matched by index; the keys are the ones later
		// passed to getUnit, so renaming one here means renaming it in every lookup.
		String[] unitsKeys = new String[]{"machineInfo", "zalmerioInfo", "resourcesInfo", "licenseInfo"};
		String[] unitsNames = new String[]{"Machine Information", "ZalmeRio Information", "System Resources", "License Information"};
		
		for(int i=0; i<unitsNames.length; i++)
		{
			SystemHealthRepositorySystemInfoProperties unit = new SystemHealthRepositorySystemInfoProperties(unitsKeys[i]);
			unit.setName(unitsNames[i]);
			systemInfo.setUnit(unit);
			
			// The license unit is shown only on a master node, which matches monitor calling
			// runLicenseInfo only there.
			unit.setVisibleInUi(!(unitsKeys[i] == "licenseInfo" && !Configuration.getInstance().isMaster()));
		}
	}
	
	@Override
	public void monitor()
	{
		// The one-time pass runs before the refresh steps so that units already hold their static
		// properties when the refreshed ones are added.
		if(this.isFirst)
		{
			runFirst();
		}
		
		SystemHealthRepositorySystemInfo systemInfo = (SystemHealthRepositorySystemInfo)this.data;
		if(Configuration.getInstance().isMaster())
			runLicenseInfo(systemInfo);
		
		runZalmeRioInfoAdvanced(systemInfo);
		runSystemResourcesAdvanced(systemInfo);
		
		// Stamped only after all refresh steps return, so an exception earlier in monitor leaves
		// the previous update time in place.
		this.data.updateLastTime();
	}
	
	protected void runFirst()
	{
		SystemHealthRepositorySystemInfo systemInfo = (SystemHealthRepositorySystemInfo)this.data;
		// runFirstMessages comes last because runBuildMessages reads properties with the
		// _xpologenv suffix that runZalmeRioInfo collects.
		runMachineInfo(systemInfo);
		runZalmeRioInfo(systemInfo);
		runSystemResources(systemInfo);
		runFirstMessages(systemInfo);
		
		// Cleared only after every step returns; an exception in any of them leaves isFirst set
		// and the whole first pass repeats on the next monitor call.
		this.isFirst = false;
	}
	
	protected void runZalmeRioInfoAdvanced(SystemHealthRepositorySystemInfo systemInfo)
	{
		SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties)systemInfo.getUnit("zalmerioInfo");
		if(unit == null)
			return;
		
		// Each refreshed property is added only when the config defines it, so removing an entry
		// from the config turns that check off.
		SystemHealthPropertyConfiguration property = this.config.getPropertyConfig("baseUrl");
		if(property != null)
		{
			String baseUrl = WebUtil.getBaseURL(true);
			boolean connectionValid = false;
			// With an empty or null base URL no connection is tried and no baseUrl property is
			// added at all.
			if(baseUrl != null && baseUrl.length() > 0)
			{
				InputStream is = null;
				try {
					//connect url
				    URL url = new URL(baseUrl);
				    URLConnection con = url.openConnection();
				    is =con.getInputStream();
				    // Reached only when getInputStream returns; any Throwable from parsing,
				    // connecting or reading leaves connectionValid false.
				    connectionValid = true;
				} catch (Throwable e) {
				} finally
				{
					// The stream is closed in finally so that a successful probe on every monitor
					// call does not leave it open; close errors are ignored.
					if(is != null)
						try{is.close();}catch(Exception e){}
				}
				
				// Reachable gives an empty remark and severity 0; unreachable gives the remark and
				// severity 3.
				addPropertyWithConfig(unit, "baseUrl", baseUrl, property.getDisplayName(), 
						connectionValid ? "" : "Base URL is unreachable", connectionValid ? 0 : 3);
			}
		}
		
		property = this.config.getPropertyConfig("uptime_xpologenv");
		if(property != null)
		{
			long startedTime = Configuration.getInstance().getStartedTime();
			// Elapsed time is now minus the recorded start; a start 90 minutes ago yields
			// 5,400,000 ms for formatTime, followed by the start date in brackets.
			addProperty(unit, "uptime_xpologenv", 
					DateUtil.formatTime(System.currentTimeMillis() - startedTime) + 
					" (since " + DateUtil.formatDate(startedTime) + ")", 
					property.getDisplayName());
		}
		
		property = this.config.getPropertyConfig("master_xpologenv");
		if(property != null)
		{
			addProperty(unit, "master_xpologenv", 
					Configuration.getInstance().isMaster() ? "Master" : "Not Master",
					property.getDisplayName());
		}
	}
	
	protected void runSystemResourcesAdvanced(SystemHealthRepositorySystemInfo systemInfo)
	{
		SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties)systemInfo.getUnit("resourcesInfo");
		if(unit == null)
			return;
		// Only this one resource property is refreshed on each call; the other _sysres properties
		// are gathered once by runSystemResources.
		SystemHealthPropertyConfiguration property = this.config.getPropertyConfig("maxMemory_sysres");
		if(this.config != null)
		{
			addZalmeRioEnv(unit, property);
		}
	}
	
	
	protected void runFirstMessages(SystemHealthRepositorySystemInfo systemInfo)
	{
		runJavaMessages();
		// Each of the three checks looks up what it needs on its own, so their order here does not
		// change their results.
		runOpenFiles(systemInfo);
		runBuildMessages(systemInfo);
	}
	
	protected void runBuildMessages(SystemHealthRepositorySystemInfo systemInfo)
	{
		SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties)systemInfo.getUnit("zalmerioInfo");
		if(unit == null)
			return;

		try {
			// Both build numbers must be present before they are compared; values that are not
			// plain integers throw at parseInt, and the outer catch then also skips the
			// available-version check below.
			SystemHealthRepositorySystemProperty installProperty = unit.getProperty("installBuildNumber_xpologenv");
			SystemHealthRepositorySystemProperty property = unit.getProperty("buildNumber_xpologenv");
			
			if(installProperty != null && property != null)
			{
				int installBuild = Integer.parseInt(installProperty.getValue());
				int build = Integer.parseInt(property.getValue());
				// One key covers both the mismatch alert and the positive alert, so
				// SystemAlertsManager can pair them per machine.
				String key = "buildNumber" + getMachineKey();
				if(installBuild != build)
				{
					// An installation build above the configuration build gets severity 4, below
					// it gets 3; for example install 120 and config 118 gives 4.
					int severity = installBuild > build ? 4 : 3;
					installProperty.setRemark("Installation and configuration build numbers are different");
					installProperty.setSeverity(severity);
					// The remark and severity are set on every mismatching pass; only the alert
					// itself is gated by shouldSendAlert.
					if(SystemAlertsManager.getInstance().shouldSendAlert(10,  key, this.config.getAlertPolicyId()))
					{
						StringBuffer message = new StringBuffer();
						message.append("System Information:\n<br>");
						message.append("Installation and configuration build numbers are different.");
						message.append("Installation Build:").append(installBuild);
						message.append(", Configuration Build:").append(build);
						
						String templateId = "buildNumber_Template";

						SystemAlert alert = new SystemAlert( 10,  key, 
								this.config.getAlertPolicyId(), 
								templateId, 
								2, "SYSTEM_HEALTH", message.toString());
						
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("ALERT_SUBJECT", "");
						extraData.put("INSTALL_VERSION", Configuration.getVersion());
						extraData.put("INSTALL_BUILD", String.valueOf(installBuild));
						extraData.put("CONFIG_VERSION", "");
						extraData.put("CONFIG_BUILD", String.valueOf(build));
						alert.setExtraData(extraData);
						
						SystemAlertsManager.getInstance().addAlert(alert);
					}
				}
				else
				{
					// send positive alert
					if(SystemAlertsManager.getInstance().shouldSendPositiveAlert(10,  key))
					{
						StringBuffer message = new StringBuffer();
						message.append("System Information:\n<br>");
						message.append("Installation and configuration build numbers are identical");
						message.append("Installation Build:").append(installBuild);
						message.append(", Configuration Build:").append(installBuild);
						
						String templateId = "buildNumber_PositiveTemplate";
						
						SystemAlert alert = new SystemAlert( 10,  key, 
								this.config.getAlertPolicyId(), 
								templateId, 
								0, "SYSTEM_HEALTH", message.toString());
						alert.setPositive(true);
						
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("ALERT_SUBJECT", "");
						extraData.put("INSTALL_VERSION", Configuration.getVersion());
						extraData.put("INSTALL_BUILD", String.valueOf(installBuild));
						extraData.put("CONFIG_VERSION", "");
						extraData.put("CONFIG_BUILD", String.valueOf(build));
						alert.setExtraData(extraData);
						
						SystemAlertsManager.getInstance().addAlert(alert);
					}
				}
			}
			
			
			SystemHealthRepositorySystemProperty availableVersionProperty = unit.getProperty("avilableVersion_xpologenv");
			if(availableVersionProperty != null)
			{
				String availableVersion = availableVersionProperty.getValue();
				// A missing, blank or N/A value means nothing to compare, so the property is left
				// as collected.
				if(availableVersion != null && availableVersion.trim().length() > 0 && !availableVersion.equals("N/A"))
				{
					String[] avVersionSplit = availableVersion.split("\\.");
					// Only a value with exactly one dot is checked, and its second part is
					// compared as text with the inner build number.
					if(avVersionSplit.length == 2)
					{
						if(!avVersionSplit[1].trim().equals(Configuration.getInnerBuildNumber()))
						{
							// no remark when the running inner build is newer than the available one
							boolean addRemark = true;
							try
							{
								// If either side is not an integer the catch keeps addRemark true;
								// for example available 4.512 with inner build 520 clears it,
								// while inner build 510 keeps it.
								Integer ver1 = Integer.parseInt(Configuration.getInnerBuildNumber());
								Integer ver2 = Integer.parseInt(avVersionSplit[1].trim());
								if(ver1 != null && ver2 != null)
								{
									if(ver1 > ver2)
										addRemark = false;
								}
							} catch(Exception e){}
							
							if(addRemark)
							{
								availableVersionProperty.setRemark("A newer version of ZalmeRio is avilable for download in the ZalmeRio website");
								availableVersionProperty.setSeverity(3);
							}
						}
					}
				}
			}
		} catch(Exception e){}
	}
	
	protected void runJavaMessages()
	{
		String javaVersion = System.getProperty("java.version");
		
		String key = null;
		String templateId = null;
		
		// Only Java versions starting with 1.5 or 1.6 set a key; any other version sends no
		// message.
		if(javaVersion.startsWith("1.5"))
		{
			key = javaVersion;
			templateId = "Java1_5_Template";
		}
		else if(javaVersion.startsWith("1.6"))
		{
			key = javaVersion;
			templateId = "Java1_6_Template";
		}
		
		if(key != null)
		{
			// The key joins machine key and full version, so each machine and Java version is
			// judged separately by shouldSendAlert.
			key = getMachineKey() + "_java.version" + "_" + key;
			if(SystemAlertsManager.getInstance().shouldSendAlert(10,  key, this.config.getAlertPolicyId()))
			{
				StringBuffer message = new StringBuffer();
				message.append("System Information:\n<br>");
				message.append("Sending java system message for java ").append(javaVersion);

				SystemAlert alert = new SystemAlert( 10,  key, 
						this.config.getAlertPolicyId(), 
						templateId, 
						0, "SYSTEM_HEALTH", message.toString());
				
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("ALERT_SUBJECT", "");
				alert.setExtraData(extraData);
				
				SystemAlertsManager.getInstance().addAlert(alert);
			}
		}
	}
	
	protected void runOpenFiles(SystemHealthRepositorySystemInfo systemInfo)
	{
		
		int numberOfOpenFiles = Configuration.getInstance().getNumberOfOpenFiles();
		// A count of zero or below skips the open-files check entirely, including the openFiles
		// property.
		if(numberOfOpenFiles > 0)
		{
			SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties)systemInfo.getUnit("resourcesInfo");
			if(unit == null)
				return;
			
			String key = this.getMachineKey() + "_openFilesInfo";
			int severity = -1;
			String remark = "";
			// Only limits of 2000 or less may send the recommendation alert and get a severity;
			// above 2000 severity stays -1 with an empty remark.
			if(numberOfOpenFiles <= 2000)
			{
				if(SystemAlertsManager.getInstance().shouldSendAlert(10,  key, this.config.getAlertPolicyId()))
				{
					StringBuffer message = new StringBuffer();
					message.append("System Information:\n<br>");
					message.append("Sending java system message for open files limitation: ").append(numberOfOpenFiles);

					SystemAlert alert = new SystemAlert( 10,  key, 
							this.config.getAlertPolicyId(), 
							"UnixOpenFilesRecommendation_Template",
							0, "SYSTEM_HEALTH", message.toString());
					
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("ALERT_SUBJECT", "");
					extraData.put("OPEN_FILES_LIMITATION", String.valueOf(numberOfOpenFiles));
					alert.setExtraData(extraData);
					
					SystemAlertsManager.getInstance().addAlert(alert);
				}
				
				
				// 1500 gives severity 2 with no remark, while 800 gives severity 3 with the
				// low-limit remark.
				severity = numberOfOpenFiles >= 1000 ? 2 : 3;
				remark = numberOfOpenFiles >= 1000 ? "" : "Open Files Limitation is too low. please increase it.";
			}
				
			// The property is added after the alert branch so it carries whatever severity and
			// remark were chosen, including -1 for limits above 2000.
			SystemHealthPropertyConfiguration property = this.config.getPropertyConfig("openFiles");
			if(property != null)
			{
				addPropertyWithConfig(unit, "openFiles", String.valueOf(numberOfOpenFiles), property.getDisplayName(), remark, severity);
			}			
		}
	}
	
	protected void runMachineInfo(SystemHealthRepositorySystemInfo systemInfo)
	{
		SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties)systemInfo.getUnit("machineInfo");
		if(unit == null)
			return;
		
		// Every config whose key ends with _sysenv is collected into the machine unit.
		SystemHealthPropertyConfiguration[] configs = this.config.getPropertiesConfigWithSuffix("_sysenv");
		for(int i=0; i< configs.length; i++)
		{
			SystemHealthPropertyConfiguration systemHealthPropertyConfiguration = configs[i];
			// Each property gets its own try, so one that fails does not stop the rest of the
			// loop.
			try
			{
				addZalmeRioEnv(unit, systemHealthPropertyConfiguration);
			}catch(Exception e){}
		}
		
		
	}
	
	protected void runZalmeRioInfo(SystemHealthRepositorySystemInfo systemInfo)
	{
		SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties)systemInfo.getUnit("zalmerioInfo");
		if(unit == null)
			return;
		
		// Every config whose key ends with _xpologenv lands here, including the build and
		// available-version properties runBuildMessages reads later.
		SystemHealthPropertyConfiguration[] configs = this.config.getPropertiesConfigWithSuffix("_xpologenv");
		for(int i=0; i< configs.length; i++)
		{
			SystemHealthPropertyConfiguration systemHealthPropertyConfiguration = configs[i];
			try
			{
				addZalmeRioEnv(unit, systemHealthPropertyConfiguration);
			}catch(Exception e){}
		}
	}
	
	protected void runSystemResources(SystemHealthRepositorySystemInfo systemInfo)
	{
		SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties)systemInfo.getUnit("resourcesInfo");
		if(unit == null)
			return;
		
		// Every config whose key ends with _sysres is collected once here, each in its own try.
		SystemHealthPropertyConfiguration[] configs = this.config.getPropertiesConfigWithSuffix("_sysres");
		for(int i=0; i< configs.length; i++)
		{
			SystemHealthPropertyConfiguration systemHealthPropertyConfiguration = configs[i];
			try
			{
				addZalmeRioEnv(unit, systemHealthPropertyConfiguration);
			}catch(Exception e){}
		}
	}
	
	@Override
	protected SystemHealthRepositoryData createData() {
		// The repository data is keyed by this monitor's key, which ties the stored data to this
		// monitor.
		return new SystemHealthRepositorySystemInfo(this.getKey());
	}
	
	protected void runLicenseInfo( SystemHealthRepositorySystemInfo systemInfo)
	{
		SystemHealthRepositorySystemInfoProperties unit = (SystemHealthRepositorySystemInfoProperties)systemInfo.getUnit("licenseInfo");
		if(unit == null)
			return;
		
		ZalmerioLicenseManager licenseManager = ZalmerioLicenseManager.getInstance();
		ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();
		double allowedNumberOfLogs = xman.getAllowedNumberOfLogs();
		double currentNumberOfLogs = SiteManagment.getAdminInstance().getNumberOfLogs();
		int daysLeft = ZalmerioLicenseManager.getInstance().getDaysLeft();
		boolean licenseValid = xman.isLicenseValid();
		boolean isPermanent = ZalmerioLicenseManager.getInstance().isPermanentLicense();

		// All license alerts share this policy and differ only by alert key: licenseInvalid,
		// logsCapacity and daysLeft.
		String policyId = "zalmerio_license_alert_policy";
		String alertKey = "licenseInvalid";
		// An invalid license only sends an alert here; the license_validation property below gets
		// severity 4 for the same case.
		if(!licenseValid)
		{
			if(SystemAlertsManager.getInstance().shouldSendAlert(3, alertKey, policyId))
			{
				String message = "Invalid License";
				
				SystemAlert alert = new SystemAlert( 3, alertKey, policyId, 
						"InvalidLicense_Template", 2, "CONFIGURATION", message );
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				
				alert.setExtraData(extraData);
				SystemAlertsManager.getInstance().addAlert(alert);
			}
		}
		
		//process the logs capacity
		double logsPercent = allowedNumberOfLogs <= 0 ? 0 : (currentNumberOfLogs /  allowedNumberOfLogs) ;
		String logsRemark = "";
		int logsSeverity = -1;

		// logsPercent is a fraction of the allowance, not a percentage, and is forced to 0 when
		// the allowance is zero or below so the division is skipped; in that case severity stays
		// -1.
		if(allowedNumberOfLogs > 0)
		{
			logsSeverity = 4;
			// For 850 of 1000 logs, 0.85 is not below 0.4, 0.6 or 0.8 but is below 0.9, so
			// severity is 3; at 0.95 it stays 4.
			for(int i=0; i<this.licenseLogsSeverities.length; i++)
			{
				if(logsPercent < this.licenseLogsSeverities[i])
				{
					logsSeverity = i;
					break;
				}
			}
		}
		
		alertKey = "logsCapacity";
		// isSeverityAlert decides from logsSeverity alone whether the capacity alert is considered
		// at all.
		if(isSeverityAlert(logsSeverity))
		{
			if(SystemAlertsManager.getInstance().shouldSendAlert(3, alertKey, policyId))
			{
				String message = "There are currently [CURRENT_LOGS] logs defined in your system.\n" +
				"The maximum number of logs allowed by your license is [MAX_LOGS].\n" +
				"Please contact ZalmeRio support in order to update it.";
				
				// Counts are cast to int for the message text, while extraData below keeps the
				// double text forms.
				message = ZalmerioUtil.replaceAll(message, "[CURRENT_LOGS]", String.valueOf((int)currentNumberOfLogs));
				message = ZalmerioUtil.replaceAll(message, "[MAX_LOGS]", String.valueOf((int)allowedNumberOfLogs));
				message = ZalmerioUtil.replaceAll(message, "[LOGS_PERCENT]", this.data.formatDecimal(logsPercent ) + "%");

				SystemAlert alert = new SystemAlert( 3, alertKey, policyId, 
						"LogsCapacityLicense_Template", 2, "CONFIGURATION", message );
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("CURRENT_LOGS", String.valueOf(currentNumberOfLogs));
				extraData.put("MAX_LOGS", String.valueOf(allowedNumberOfLogs));
				extraData.put("LOGS_PERCENT", this.data.formatDecimal(logsPercent ) + "%");
				
				alert.setExtraData(extraData);
				SystemAlertsManager.getInstance().addAlert(alert);
			}
		}
		

		
		// severity is the index of the first threshold the remaining days reach, 4 if none
		int expireSeverity = -1;
		String expireRemark = "";
		// A permanent license skips the threshold loop and is set to severity 0 in the else
		// branch.
		if(!isPermanent)
		{
			expireSeverity = 4;
			// For 45 days left, 45 reaches neither 200 nor 100 but reaches 30, so severity is 2;
			// for 5 days it reaches none and stays 4.
			for(int i=0; i<this.licenseExpireSeverities.length; i++)
			{
				if(daysLeft >= this.licenseExpireSeverities[i])
				{
					expireSeverity = i;
					break;
				}
			}
		}
		else
			expireSeverity = 0;
		
		
		alertKey = "daysLeft";
		// Only severities 3 and 4, that is fewer than 30 days left, consider an alert; 3 (10 to 29
		// days) uses alert level 1 and 4 (under 10 days) uses level 2.
		if(expireSeverity >= 3)
		{
			if(SystemAlertsManager.getInstance().shouldSendAlert(3, alertKey, policyId))
			{
				String message = "Your ZalmeRio license will expire in [DAYS] days.\n" +
				"Please contact ZalmeRio support in order to update it.";
				
				message = ZalmerioUtil.replaceAll(message, "[DAYS]", String.valueOf(daysLeft));
				String type = expireSeverity == 3 ? "" : "";
				SystemAlert alert = new SystemAlert( 3, alertKey, policyId, 
						 type + "DaysLeftLicense_Template", 
						expireSeverity == 3 ? 1 : 2, 
								"CONFIGURATION", message );
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("DAYS", String.valueOf(daysLeft));
				
				alert.setExtraData(extraData);
				SystemAlertsManager.getInstance().addAlert(alert);
			}
			
		}
		licenseManager.getMaxDataSources();
		SiteManagment.getInstance().getZalmerioManagment().getDataSlotInfoAsString();

		licenseManager.isDemo();
		
		
		// A valid license gets severity -1 and an invalid one 4, each with an empty remark.
		addPropertyWithConfig(unit, "license_validation", licenseValid? "Valid" : "Not valid", "License", "",  licenseValid ? -1 : 4);
		addPropertyWithConfig(unit, "license_allowNumberOfLogs", String.valueOf((int)allowedNumberOfLogs), "License Logs Count", "", -1);
		
		// The current count and percentage are shown only when the license sets a positive
		// allowance, which is also the only case where logsSeverity is not -1.
		if(allowedNumberOfLogs > 0)
		addPropertyWithConfig(unit, "license_currentNumberOfLogs", 
				String.valueOf((int)currentNumberOfLogs) + " (" + unit.formatPercentage((long)currentNumberOfLogs, (long)allowedNumberOfLogs) + "%)", "Current Logs Count", logsRemark, logsSeverity);
		
		// A permanent license shows Permanent instead of a day count, with the severity 0 chosen
		// above.
		addPropertyWithConfig(unit, "license_daysLeft", isPermanent ? "Permanent" : String.valueOf(daysLeft), "Days Left", expireRemark, expireSeverity);

		// The data-volume block is filled only when the license defines a non-empty data volume.
		if(licenseManager.getDataVolume() != null && licenseManager.getDataVolume().length() > 0)
		{
			String dataVolume = licenseManager.getDataVolume();
			String dataTimeFrame = licenseManager.getDataTimeFrame();
			int dataIgnoreTimes = licenseManager.getDataIgnoreTimes();
			
			addPropertyWithConfig(unit, "license_dataVolume", dataVolume, "Data Volume", "", -1);
			addPropertyWithConfig(unit, "license_dataVolumeFrame", dataTimeFrame, "Data Time Frame", "", -1);
			addPropertyWithConfig(unit, "license_dataIgnoreTimes", String.valueOf(dataIgnoreTimes), "Data Volume Exceptions", "", -1);
			String currentDataSlotString = null;
			int currentSeverity = -1;
			String previousDataSlotString = null;
			int prevSeverity = -1;
			String averageDataSlotString = null;
			int avaerageSeverity = -1;
			// The slot map is read by fixed keys, and each value is cast to String, Integer or
			// Long as stored.
			HashMap dataSlotInfo = SiteManagment.getInstance().getZalmerioManagment().getDataSlotInfo(); 
			if(dataSlotInfo != null && dataSlotInfo.size() > 0)
			{
				currentDataSlotString = (String)dataSlotInfo.get("currentDataSlotString");
	
				Integer numberOfPreviousSlots = (Integer)dataSlotInfo.get("numberOfPreviousSlots");
				Long previousTotalIndexSize = (Long)dataSlotInfo.get("previousTotalIndexSize");
				
				// The positive slot count guards the division; the average is integer division of
				// bytes, so 3000 over 4 slots gives 750 before formatSize.
				if(numberOfPreviousSlots != null && numberOfPreviousSlots > 0 && previousTotalIndexSize != null)
					averageDataSlotString = ZalmerioUtil.formatSize(previousTotalIndexSize / numberOfPreviousSlots) + 
					" (based on " + numberOfPreviousSlots + " " + (numberOfPreviousSlots == 1 ? "slot" : "slots") + ") ";
			}
			
			// Each slot row is added only when its text is non-empty, so missing map entries
			// simply produce no property.
			if(currentDataSlotString != null && currentDataSlotString.length() > 0)
				addPropertyWithConfig(unit, "license_currentDataSlot", currentDataSlotString, "Current Data Slot", "", currentSeverity);
			if(previousDataSlotString != null && previousDataSlotString.length() > 0)
				addPropertyWithConfig(unit, "license_prevDataSlot", previousDataSlotString, "Previous Data Slot", "", prevSeverity);
			if(averageDataSlotString != null && averageDataSlotString.length() > 0)
				addPropertyWithConfig(unit, "license_averageDataSlot", averageDataSlotString, "Average Data Slot", "",  avaerageSeverity);
		}


	}
}
