/*
 * Finds the servers under a JBoss installation's server/ directory, on local disk or through an
 * SSH account using MediaFile paths, and builds wizard entries for each one. For every server it
 * adds a module entry and picks a log4j configurator from whichever config file is present under
 * conf/. That configurator parses the file, and its log entries and child modules are merged in. A
 * fixed boot.log entry is then added for the server. Results build up in the inherited list and
 * modsList fields, which parseConfiguration resets before the loop, and one envVars Properties
 * object is shared by all servers.
 */
package zalmerio.wizardsExt.jboss;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationModuleInfo;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.wizardsExt.log4j.Log4jConfigurator;
import zalmerio.wizardsExt.log4j.Log4jDomConfigurator;
import zalmerio.wizardsExt.log4j.Log4jInfo;
import zalmerio.wizardsExt.log4j.Log4jPropertyConfigurator;
import zalmerio.wizardsExt.tomcat.TomcatDomConfigurator;

/**
 * Parses/updates configuration info 
 */
public class JBossMultiDirConfigurator extends WizardConfigurator {
	/** Default log4j configuraion file path */
	protected static final String LOG4J_PROPERTIES_FILE = "log4j.properties";
	/** Default log4j xml configuraion file path */
	protected static final String LOG4J_XML_FILE = "log4j.xml";
	/** Default jboss log4j xml configuraion file path */
	protected static final String JBOSS_LOG4J_XML_FILE = "jboss-log4j.xml";
	/** Default directory name related to servers configuration  */
	protected static final String SERVERS_DIRECTORY = "server/";
	/** Default jboss boot log file */
	protected static final String BOOT_LOG_FILE = "boot.log";
	/** Default jboss boot log pattern */
	protected static final String BOOT_LOG_PATTERN = "{date:Date,HH:mm:ss,SSS} "
		+ "{priority,charsLength=5,DEBUG;INFO;WARN;ERROR;FATAL} "
		+ "[{string:Category}] {string:Message}";
	
	/**
	 * Repository info id that updateRepositoryInfo stamps on every log4j-derived entry, whichever
	 * server it came from.
	 */
	protected static final String GENERIC_LOG_REP_INFO_ID = "jboss4GenericLog";

	/**
	 * Defines root directory where jboss servers are installed,
	 * and launches parsing for each server 
	 */
	public void parseConfiguration() {
		File appRootDir = getRootDirectory();
		if (appRootDir != null) {
			File serversRootDir = null;
			// Over SSH the path is a MediaFile that is flagged as a directory by hand rather than
			// checked on disk.
			if (usingSshAccount()) {
				serversRootDir = 
					new MediaFile(appRootDir.getPath(), SERVERS_DIRECTORY);
				((MediaFile) serversRootDir).setIsDirectory(true);
			} else {
				serversRootDir = new File(appRootDir, SERVERS_DIRECTORY);
			}
			
			// servers list
			String[] servers = getServersList(serversRootDir);
			// When no listing is available, list and modsList are not reset and keep whatever they
			// held before.
			if (servers != null) {
				list = new ArrayList<>();
				modsList = new ArrayList<WizardConfigurationModuleInfo>();
				Properties envVars = new Properties();
				// Placeholders map to relative values, so
				// "${jboss.server.home.dir}/log/server.log" becomes "/log/server.log" once
				// substituted.
				envVars.put("${jboss.server.log.dir}", "log");
				envVars.put("${jboss.server.home.dir}", "");
				
				// Every name in the listing is treated as a server, plain files included; such a
				// name finds no config, so it gets only a module and a boot entry.
				for (int i = 0; i < servers.length; i++) {
					parseLog4j(serversRootDir, servers[i], envVars);
					parseBoot(serversRootDir, servers[i]);
				}
			}
		}
	}

	/**
	 * Returs all server names under server directory
	 */
	protected String[] getServersList(File serversRootDir) {
		if (usingSshAccount()) {
			return getDirListOverSsh(serversRootDir.getPath());
		}
		
		// File.list returns null when the path is not a directory or cannot be read.
		return serversRootDir.list();
	}

	/**
	 * Parses log4j configuration files of the given server in server/ directory 
	 */
	protected void parseLog4j(File serversRoot, String serverName, 
			Properties envVars) {
		Log4jConfigurator jbossConf = null;
		WizardConfigurationModuleInfo modInfo = new WizardConfigurationModuleInfo();
		// Overwritten for each server, since the same Properties object is passed to every
		// configurator.
		envVars.put("nameExtension", serverName);
		modInfo.setName(serverName);
		modInfo.setId(serverName);
		// The module is registered before any config lookup, so each server appears as a module
		// even when no log4j file is found.
		modsList.add(modInfo);
		
		File rootDirectory = null;
		if (usingSshAccount()) {
			rootDirectory = 
				new MediaFile(serversRoot.getPath(), serverName);
			((MediaFile) rootDirectory).setIsDirectory(true);
		} else {
			rootDirectory = new File(serversRoot, serverName);
		}
		
		jbossConf = prepareJbossConf(serversRoot, serverName);
		if (jbossConf != null) {
			jbossConf.setRootDirectory(rootDirectory);
			jbossConf.setParentModuleInfo(modInfo);
			jbossConf.setEnvVariables(envVars);
			jbossConf.parseConfiguration();
			ArrayList logs = (ArrayList) jbossConf.getInfoList();
			Log4jInfo info = null;
			if (logs != null) {
				for (int i = 0; i < logs.size(); i++) {
					// Each entry is cast to Log4jInfo and tagged with the generic repository id
					// before being merged into list.
					info = (Log4jInfo) logs.get(i);
					updateRepositoryInfo(info, GENERIC_LOG_REP_INFO_ID);
				}
			}
			list.addAll(logs);
			// The configurator's child modules are appended after this server's own module.
			modsList.addAll((ArrayList<? extends WizardConfigurationModuleInfo>) jbossConf.getModsList());
		}
	}

	/**
	 * Chooses actual log4j configuration parser and initializes it 
	 */
	protected Log4jConfigurator prepareJbossConf(File serversRoot,
			String serverName) {
		Log4jConfigurator jbossConf = null;
		String configFilePath = "";
		File configFile = null;
		configFilePath = buildConfigFilePath(serversRoot, serverName, 
				LOG4J_XML_FILE);
		// Over SSH a single listing of conf/ replaces per-file existence checks. Both branches use
		// the same priority: log4j.xml first, then jboss-log4j.xml, then log4j.properties. If none
		// is found, the result is null.
		if (usingSshAccount()) {
			configFile = new MediaFile(configFilePath);
			// The parent of the config path is the server's conf directory. A null listing leaves
			// jbossConf null.
			String[] fileList = getFileListOverSsh(configFile.getParent());
			List files = new ArrayList();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					files.add(fileList[i]);
				}
				if (files.contains(configFile.getName()) 
						|| files.contains(JBOSS_LOG4J_XML_FILE)) {
					// If only jboss-log4j.xml exists, configFile is pointed at jboss-log4j.xml
					// and that path is set as the file.
					if (!files.contains(configFile.getName())) {
						configFilePath = buildConfigFilePath(serversRoot, serverName,
								JBOSS_LOG4J_XML_FILE);
						configFile = new MediaFile(configFilePath);
					}
					jbossConf = new Log4jDomConfigurator();
				} else {
					configFilePath = buildConfigFilePath(serversRoot, serverName,
							LOG4J_PROPERTIES_FILE);
					configFile = new MediaFile(configFilePath);
					if (files.contains(configFile.getName())) {
						jbossConf = new Log4jPropertyConfigurator();
					}
				}
			}
		} else {
			configFile = new File(configFilePath);
			if (configFile.exists()) {
				jbossConf = new Log4jDomConfigurator();
			} else {
				configFilePath = buildConfigFilePath(serversRoot, serverName, 
						JBOSS_LOG4J_XML_FILE);
				configFile = new File(configFilePath);
				if (configFile.exists()) {
					jbossConf = new Log4jDomConfigurator();
				} else {
					configFilePath = buildConfigFilePath(serversRoot, serverName,
							LOG4J_PROPERTIES_FILE);
					configFile = new File(configFilePath);
					if (configFile.exists()) {
						jbossConf = new Log4jPropertyConfigurator();
					}
				}
			}
		}
		
		if (jbossConf != null) {
			jbossConf.setWizardInfo(wizardInfo);
			// The actual file path is the server directory, while setFile receives the chosen
			// config file.
			jbossConf.setActualFilePath(serversRoot.getPath() + "/" + serverName);
			jbossConf.setFile(configFile.getPath());
		}
		
		return jbossConf;
	}
	
	protected String buildConfigFilePath(File serversRoot, String serverName,
			String configFileName) {
		// Joined with "/" whatever the platform, so root "/opt/jboss/server", server "default" and
		// "log4j.xml" give "/opt/jboss/server/default/conf/log4j.xml".
		return new StringBuilder(serversRoot.getPath()).append("/").append(
				serverName).append("/conf/").append(configFileName)
				.toString();
	}

	/**
	 * Adds boot.log pattern to config
	 */
	protected void parseBoot(File serversRoot, String serverName) {
		// The boot log directory is always server/<name>/log; envVars plays no part here.
		String logFileDir = new StringBuilder(serversRoot.getPath())
		.append("/").append(serverName).append("/log").toString();
		JBossInfo bootInfo = new JBossInfo();
		bootInfo.setName("boot");
		if (wizardInfo != null) {
			bootInfo.setAccount(wizardInfo.getAccount());
		}
		bootInfo.setFileNamePattern(BOOT_LOG_FILE);
		bootInfo.setPattern(BOOT_LOG_PATTERN);
		// Both id and name are the server name, matching the id given to the module in parseLog4j
		// so the entry attaches to that server.
		bootInfo.setParentModuleId(serverName);
		bootInfo.setParentModuleName(serverName);
		bootInfo.setActualFilePath(logFileDir);
		bootInfo.setFileDir(logFileDir);
		// Override is disabled so the fixed BOOT_LOG_PATTERN stays in force for boot.log.
		bootInfo.setAllowLogPatternOverride(false);
		list.add(bootInfo);
	}

	/**
	 * Parses tomcat server.xml and adds all configurations to list
	 */
	protected void parseTomcat(File rootDirectory, Properties envVars, 
			WizardConfigurationModuleInfo modInfo) {
		TomcatDomConfigurator tomcatDomConfigurator = new TomcatDomConfigurator();
		// server.xml is looked up at a fixed deploy/jbossweb-tomcat50.sar path under the given
		// server directory.
		tomcatDomConfigurator.setFile(rootDirectory.getPath()
				+ "/deploy/jbossweb-tomcat50.sar/server.xml");
		tomcatDomConfigurator.setWizardInfo(wizardInfo);
		tomcatDomConfigurator.setRootDirectory(rootDirectory);
		tomcatDomConfigurator.setEnvVariables(envVars);
		tomcatDomConfigurator.setParentModuleInfo(modInfo);
		tomcatDomConfigurator.parseConfiguration();
		// Tomcat entries and modules go into the same shared lists as the log4j results.
		list.addAll((ArrayList) tomcatDomConfigurator.getInfoList());
		modsList.addAll((ArrayList<? extends WizardConfigurationModuleInfo>) 
				tomcatDomConfigurator.getModsList());
	}
	
	private boolean isDirectory(String fileOrDir) {
		// A name counts as a directory only if it has no dot, so "default" is true and "log4j.xml"
		// is false.
		return fileOrDir.indexOf('.') == -1;
	}
}
