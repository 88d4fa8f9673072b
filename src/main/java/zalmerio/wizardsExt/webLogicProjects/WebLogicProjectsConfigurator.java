/*
 * Gathers WebLogic configuration by treating each extension-less entry under
 * user_projects/domains/ as a domain. A domain's config.xml sits directly in its directory and is
 * parsed with WebLogicConfigurator into the inherited list and modsList. When no domain supplies a
 * config.xml, a config.xml directly in the application root is parsed instead. Directory listings
 * come either from a TelShManager session over SSH or from the local file system, depending on
 * usingSshAccount.
 */
package zalmerio.wizardsExt.webLogicProjects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.wizardsExt.weblogicconf.WebLogicConfigurator;

public class WebLogicProjectsConfigurator extends WizardConfigurator {

	protected static final String CONFIG_FILE = "config.xml";

	protected static final String PROJECTS_DIRECTORIES = "user_projects/domains/";
	public WebLogicProjectsConfigurator() {
	}
	
	@Override
	public void parseConfiguration() {
		File appRootDir = getRootDirectory();
		if (appRootDir == null) {
			return;
		}
		File serversRootDir = null;
		if (usingSshAccount()) {
			serversRootDir = new MediaFile(appRootDir.getPath(), PROJECTS_DIRECTORIES);
			((MediaFile)serversRootDir).setIsDirectory(true);
		} else {//local account
			serversRootDir = new File(appRootDir, PROJECTS_DIRECTORIES);
		}
		// Returns null when the domains directory cannot be listed or, over SSH, lists nothing,
		// which skips the per-domain pass.
		String[] servers = this.getServersList(serversRootDir);
		File rootDirectory = null;
		File configFile = null;
		String configFilePath = "";
		boolean configFileExists = false;
		boolean serverConfigFileExists = false;
		String[] fileList = null;
		
		if (servers != null) {
			list = new ArrayList();
			modsList = new ArrayList();
			for (int i = 0; i < servers.length; i++) {
				// Entries containing a dot are skipped, so a domain directory name with a dot is
				// never scanned.
				if (!isDirectory(servers[i])) {
					continue;
				}
				// config.xml is expected directly in the domain directory, e.g.
				// user_projects/domains/d1/config.xml, with no config subdirectory.
				configFilePath = serversRootDir.getPath()+"/"+servers[i]+"/"+CONFIG_FILE;
				rootDirectory = null;
				configFile = null;
				configFileExists = false;
				if (usingSshAccount()) {
					rootDirectory = new MediaFile(serversRootDir.getPath(), servers[i]);
					
					((MediaFile)rootDirectory).setIsDirectory(true);
					configFile = new MediaFile(configFilePath);
					
					fileList = getFileListOverSsh(configFile.getParent());	
					List files = new ArrayList();
					if (fileList != null) {
						for (int j = 0; j < fileList.length; j++) {
							files.add(fileList[j]);
						}
						if (files.contains(configFile.getName())) {
							configFileExists = true;
							// Records that at least one domain supplied config.xml, so the
							// root-level fallback is skipped.
							serverConfigFileExists = true;
						}
					}
				} else {//local account
					rootDirectory = new File(serversRootDir.getPath(), servers[i]);
					configFile = new File(configFilePath);
					if (configFile.exists()) {
						configFileExists = true;
						serverConfigFileExists = true;
					}
				}
				
				if (configFileExists) {
					WebLogicConfigurator conf = new WebLogicConfigurator();
					conf.setWizardInfo(wizardInfo);
					conf.setFile(configFilePath);
					conf.setRootDirectory(rootDirectory); 
					conf.parseConfiguration();
					list.addAll((ArrayList)conf.getInfoList());
					modsList.addAll((ArrayList)conf.getModsList());
				}	
			}
		}
		
		if (serverConfigFileExists) {
			return;		//a server directory already supplied config.xml
		}
		
		if (usingSshAccount()) {
			appRootDir = new MediaFile(appRootDir.getPath());
			((MediaFile)appRootDir).setIsDirectory(true);
			fileList = getFileListOverSsh(appRootDir.getPath());
		} else {
			fileList = appRootDir.list();
		}
		
		if (fileList == null || fileList.length <= 0) {
			return;
		}
		
		configFileExists = false;
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].equals(CONFIG_FILE)) {
				configFileExists = true;
				break;
			}
		}
		
		if (configFileExists) {
			if (list == null) {
				list = new ArrayList();
				modsList = new ArrayList();
			}
			
			configFilePath = appRootDir.getPath()+"/"+CONFIG_FILE;
			WebLogicConfigurator conf = new WebLogicConfigurator();
			conf.setWizardInfo(wizardInfo);
			conf.setFile(configFilePath);
			// Here the configurator is rooted at the application root itself.
			conf.setRootDirectory(appRootDir);
			conf.parseConfiguration();
			list.addAll((ArrayList)conf.getInfoList());
			modsList.addAll((ArrayList)conf.getModsList());
		}
	}
	
	// names without an extension are taken as directories
	private boolean isDirectory(String fileOrDir) {
		// A name such as base_domain counts as a directory, while config.xml does not.
		return fileOrDir.indexOf('.') == -1;
	}

	protected String[] getServersList(File serversRootDir) {
		if (usingSshAccount()) {
			return getServersListOverSsh((MediaFile)serversRootDir);
		} else {//local account
			return serversRootDir.list();
		}
	}

	protected String[] getServersListOverSsh(MediaFile serversRootDir) {
		String[] servers = null;
		XFileInfo[] files = null;
		// Gets the media for the wizard account and sets the account on it before connecting.
		TelShManager media = (TelShManager)MediaManager.newInstace().
			getMediaByAccount(wizardInfo.getAccount());
		if (media != null) {
			media.setAccount((TelnetAccount)wizardInfo.getAccount());
		}
		if (media != null && media.connect()) {
			try {
				files = media.getDirList(serversRootDir.getPath());
				// Only a non-empty listing is returned; an empty one or an exception leaves
				// servers null.
				if (files != null && files.length > 0) {
					servers = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						servers[i] = files[i].getName();
					}
					return servers;
				}
			} catch (Exception e) {
				log.error("Failed to get weblogic servers list from account "
						+ wizardInfo.getAccount().getAccountName(), e);
			} finally {
				// The connection is closed after every connected attempt, including after an
				// exception.
				if (media.isConnected()) {
					media.close();
				}
			}	
		}
		return servers;
	}
}
