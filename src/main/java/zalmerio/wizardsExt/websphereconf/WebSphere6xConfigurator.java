/*
 * Finds WebSphere application server configurations under a root directory, either locally or
 * through an SSH account, by walking the profiles, config/cells, nodes and servers directories. A
 * module tree is built at the same time. Profiles and cells get their own module only when there
 * is more than one of them, while every node and server gets one, with ids formed by joining the
 * parent id and the name. Before each server's server.xml is handed to a WebSphereConfigurator,
 * the variables.xml files at node and server level are merged into the shared envVariables. That
 * configurator's descriptions and modules are then appended to this object's lists.
 */
package zalmerio.wizardsExt.websphereconf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationModuleInfo;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class WebSphere6xConfigurator extends WizardConfigurator {
	
  protected static Logger logger = Logger.getLogger(WebSphere6xConfigurator.class);
  
	
	protected static final String PROFILES_DIRECTORY = "profiles";
	protected static final String CELLS_DIRECTORY = "config/cells";
	protected static final String NODES_DIRECTORY = "nodes";
	protected static final String SERVERS_DIRECTORY = "servers";
	protected static final String CONFIG_FILE = "config.xml";
	
	protected static final String PROJECTS_DIRECTORIES = "user_projects/domains/";
	
	protected static final String NODE_MANAGER_CONFIG_DIR = "weblogic92/common/nodemanager/";
	
	protected static final String NODE_MANAGER_CONFIG_FILE = 
		NODE_MANAGER_CONFIG_DIR + "nodemanager.domains";
	
	protected static final String SERVER_CONFIG_DIR = "config";
	
	// Walks profiles / cells / nodes / servers and parses each server.xml found.
	@Override
	public void parseConfiguration() {
		File appRootDir = getRootDirectory();
		if (appRootDir == null) {
			return;
		}
		File profilesDir = null; 
		// Over SSH, each level is a MediaFile flagged as a directory; locally, a plain File is
		// used. The same choice is repeated at every level below.
		if (usingSshAccount()) {
			profilesDir = new MediaFile(appRootDir.getPath(), PROFILES_DIRECTORY);
			((MediaFile)profilesDir).setIsDirectory(true);
		} else {
			profilesDir = new File(appRootDir, PROFILES_DIRECTORY); 
		}
		String[] profiles = getDirList(profilesDir);
		WizardConfigurationModuleInfo profileModule = null, cellModule = null, nodeModule = null, serverModule = null; 
		// A null listing, which only the SSH branch of getDirList can return, ends the walk before
		// list and modsList are replaced.
		if (profiles == null) {
			return;
		}
  	// Both lists are recreated here, which discards results from an earlier run. addModuleInfo
  	// relies on modsList being set at this point.
  	list = new ArrayList();
    modsList = new ArrayList();
		String currentProfileStr = null;
		File currentProfile = null;
		for (int i = 0; i < profiles.length; i++) {
			currentProfileStr = profiles[i];
			if (usingSshAccount()) {
				currentProfile = new MediaFile(profilesDir.getPath(), currentProfileStr);
				((MediaFile)currentProfile).setIsDirectory(true);
			} else {
				currentProfile = new File(profilesDir.getPath(), currentProfileStr);
			}
			// A single profile gets no module of its own, so its cells and nodes attach one level
			// higher.
			if (profiles.length > 1) {
				profileModule = addModuleInfo(null, currentProfileStr);
			}
			File cellsDir = null; 
			if (usingSshAccount()) {
				cellsDir = new MediaFile(currentProfile.getPath(), CELLS_DIRECTORY);
				((MediaFile)cellsDir).setIsDirectory(true);
			} else {
				cellsDir = new File(currentProfile.getPath(), CELLS_DIRECTORY);
			}	
			String[] cells = getDirList(cellsDir);
			if (cells == null) {
				continue;
			}
			String currentCellStr = null;
			File currentCell = null;
			for (int j = 0; j < cells.length; j++) {
				currentCellStr = cells[j];
				if (usingSshAccount()) {
					currentCell = new MediaFile(cellsDir.getPath(), currentCellStr);
					((MediaFile)currentCell).setIsDirectory(true);
				} else {
					currentCell = new File(cellsDir.getPath(), currentCellStr);
				}
				// Reset for each cell so that a node never attaches to the previous cell's module.
				cellModule = null;
				if (cells.length > 1) {
					cellModule = addModuleInfo(profileModule == null ? null : profileModule.getId(), currentCellStr);
				}	
				File nodesDir = null; 
				if (usingSshAccount()) {
					nodesDir = new MediaFile(currentCell.getPath(), NODES_DIRECTORY);
					((MediaFile)nodesDir).setIsDirectory(true);
				} else {
					nodesDir = new File(currentCell.getPath(), NODES_DIRECTORY);
				}	
				String[] nodes = getDirList(nodesDir);
				if (nodes == null) {
					continue;
				}
				String currentNodeStr = null;
				File currentNode = null;
				for (int k = 0; k < nodes.length; k++) {
					currentNodeStr = nodes[k];
					if (usingSshAccount()) {
						currentNode = new MediaFile(nodesDir.getPath(), currentNodeStr);
						((MediaFile)currentNode).setIsDirectory(true);
					} else {
						currentNode = new File(nodesDir.getPath(), currentNodeStr);
					}
					// A node attaches to the nearest recorded ancestor: the cell module, otherwise
					// the profile module, otherwise the top level. For example, with one profile
					// and cells c1 and c2, node n in c1 gets the id c1_n.
					if (cellModule != null) {
						nodeModule = addModuleInfo(cellModule.getId(), currentNodeStr);
					} else if (profileModule != null) {
						nodeModule = addModuleInfo(profileModule.getId(), currentNodeStr);
					} else {
						nodeModule = addModuleInfo(null, currentNodeStr);
					}	
					// The node's variables.xml is read before its servers, so those values are
					// already in envVariables when each server is parsed.
					parseVariablesXml(currentNode.getPath());						
					File serversDir = null; 
					if (usingSshAccount()) {
						serversDir = new MediaFile(currentNode.getPath(), SERVERS_DIRECTORY);
						((MediaFile)serversDir).setIsDirectory(true);
					} else {
						serversDir = new File(currentNode.getPath(), SERVERS_DIRECTORY);
					}
					String[] servers = getDirList(serversDir);
					if (servers == null) {
						continue;
					}		
					String currentServerStr = null;
					File currentServer = null;
					for (int l = 0; l < servers.length; l++) {
						currentServerStr = servers[l];
						if (usingSshAccount()) {
							currentServer = new MediaFile(serversDir.getPath(), currentServerStr);
							((MediaFile)currentServer).setIsDirectory(true);
						} else {
							currentServer = new File(serversDir.getPath(), currentServerStr);
						}					
						// Every server gets a module, even one with no server.xml. Its id extends
						// the node id, so server s under node c1_n becomes c1_n_s.
						serverModule = addModuleInfo(nodeModule.getId(), currentServerStr);
						String configFilePath = currentServer.getPath() + "/" + "server.xml";
						File configFile = null;
						boolean configFileExists = false;
						// Over SSH, the file is found by listing its parent directory and looking
						// for the name; locally, File.exists is used.
						if (usingSshAccount()) {
							configFile = new MediaFile(configFilePath);
							String[] fileList = getFileListOverSsh(configFile.getParent());
							if (fileList != null) {
								List files = new ArrayList();
								for (int m = 0; m < fileList.length; m++) {
									files.add(fileList[m]);
								}
								if (files.contains(configFile.getName())) {
									configFileExists = true;
								}
							}
						} else {
							configFile = new File(configFilePath);
							if (configFile.exists()) {
								configFileExists = true;
							}
						}	
						if (configFileExists) {
							// Server-level variables are merged after the node's, so same-named
							// keys take the server's value.
							parseVariablesXml(currentServer.getPath());						
	  					// The child configurator is given this server's directory, its server.xml
	  					// path, the wizard info, the current variables and the server module as
	  					// parent. Its description and module lists are then appended here.
	  					WebSphereConfigurator webSphereConf = new WebSphereConfigurator();
	  					webSphereConf.setWizardInfo(wizardInfo);
	  					webSphereConf.setFile(configFilePath);	
	  					webSphereConf.setRootDirectory(currentServer);
	  					webSphereConf.setEnvVariables(getEnvVariables());
	  					webSphereConf.setUseLog4J(false);
	  					webSphereConf.setParentModuleInfo(serverModule);
	  					webSphereConf.parseConfiguration();
	  					list.addAll((ArrayList)webSphereConf.getInfoList());
	  					modsList.addAll((ArrayList)webSphereConf.getModsList());
						}	
					}
				}
			}
		}
	}
	
	/**
	 * Over SSH, the remote listing is returned unchanged. Locally, only subdirectory names are
	 * kept, and an unreadable or empty directory gives an empty array rather than null.
	 */
	protected String[] getDirList(File dir) {
		if (usingSshAccount()) {
			return getDirListOverSsh(dir.getPath());
		}	
		String[] list = dir.list();
		File current = null;
		ArrayList dirs = new ArrayList();
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				current = new File(dir, list[i]);
				if (current.isDirectory()) {
					dirs.add(list[i]);
				}
			}
		}
		return (String[])dirs.toArray(new String[dirs.size()]);
	}
	
	/**
	 * Appends every module it creates to modsList. The id joins parent and name with '_', so
	 * parent a and name b give a_b. A top-level id is just the name.
	 */
	protected WizardConfigurationModuleInfo addModuleInfo(String parent, String name) {
		WizardConfigurationModuleInfo moduleInfo = new WizardConfigurationModuleInfo();
		if (parent != null) {			
			moduleInfo.setParentModuleId(parent);
			moduleInfo.setId(parent + "_" + name);	
		} else {
			moduleInfo.setId(name);	
		}
		moduleInfo.setName(name);
		modsList.add(moduleInfo);
		return moduleInfo;
	}
	
	// Reads variables.xml in the given directory into envVariables as ${name} -> value.
	protected void parseVariablesXml(String path) {
		String VARIABLES_MAP_TAG = "variables:VariableMap";
		String ENTRIES_TAG = "entries";
		String SYMBOLIC_NAME_ATT = "symbolicName";
		String VALUE_ATT = "value";
		InputStream input = null;
		String symbolicName = "", value = "", newValue = "";
		// envVariables is created on first use and then grows across every call. Later files
		// overwrite existing keys.
		if (envVariables == null) {
			envVariables = new Properties();
		}
		// A separator is added only when it is missing, so a path with or without a trailing slash
		// resolves to the same variables.xml.
		if (!path.endsWith("\\") && !path.endsWith("/")) {
			path += "/";
		}
		path += "variables.xml";
		try {
			input = getInputStream(path);
			if(input != null) {
				DocumentBuilderFactory docBuilderFactory = 
					DocumentBuilderFactory.newInstance();
				// These three features turn off loading of external general entities, external
				// parameter entities and external DTDs during parsing.
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(input);		
				doc.getDocumentElement().normalize();
				Element rootElement = doc.getDocumentElement();
				// Entries are taken from the VariableMap element when it exists; otherwise they
				// are searched for from the root element.
				Element variablesMap = XMLUtil.getElementByTagName(rootElement, VARIABLES_MAP_TAG);
				List entries = null;
				if (variablesMap == null) {
					entries = XMLUtil.getElementsByTagName(rootElement, ENTRIES_TAG);
				} else {
					entries = XMLUtil.getElementsByTagName(variablesMap, ENTRIES_TAG);
				}	
				if (entries == null) {
					return;
				}
  			Element currentEntry = null;
  			Iterator iter = entries.iterator();
  			while (iter.hasNext()) {
  				newValue = null;
  				currentEntry = (Element)iter.next();
  				symbolicName = currentEntry.getAttribute(SYMBOLIC_NAME_ATT);
  				// Keys are stored in placeholder form, so the symbolic name LOG_ROOT becomes
  				// ${LOG_ROOT}.
  				symbolicName = "${" + symbolicName + "}";  				
  				value = currentEntry.getAttribute(VALUE_ATT);
  				// A value containing '{' is passed through replaceWithEnvVariable, and a non-null
  				// result replaces it.
  				if (value.indexOf("{") > -1) {
  					newValue = replaceWithEnvVariable(value);
  				}
  				if (newValue != null) {
  					value = newValue;
  				}
  				// A value containing either kind of slash is treated as a path and passed through
  				// getNetworkPathFromPath.
  				if (value.indexOf("\\") > -1 || value.indexOf("/") > -1) {
  					value = getNetworkPathFromPath(value);
  				} 				
  				envVariables.put(symbolicName, value);		
  			}
			}
		} catch (Exception e) {
  		// Any failure stops reading this file. Entries already stored stay in envVariables.
  		logger.error("problem in parsing configuration of file " + file, e);
		} finally {					
	    if(input != null) {
        try {input.close();} 
        catch(IOException e) {logger.error("Could not close [" + file + "].", e);}
	    }
		}
	}
	
	// Turns a local path on a remote Windows host into a UNC administrative share path.
	protected String getNetworkPathFromPath(String path) {
		String networkPath = path;
		// A path is converted only when the host is set, not empty and not localhost, there is no
		// account or a Windows one, and the path does not already start with a backslash. For
		// example, host h and C:\logs\a give \\h\C:\logs\a, and ZalmerioUtil.replaceAll is then
		// asked to replace ':' with '$'.
		if (wizardInfo != null 
				&& wizardInfo.getMetaData() != null 
				&& wizardInfo.getMetaData().getHost() != null
				&& !wizardInfo.getMetaData().getHost().equals("")
				&& !wizardInfo.getMetaData().getHost().equals("localhost")
				&& (wizardInfo.getAccount() == null || wizardInfo.getAccount() instanceof WinAuthenticationAccount)
				&& !networkPath.startsWith("\\")) {
			networkPath = "\\\\" + wizardInfo.getMetaData().getHost() + "\\" + networkPath;
			networkPath = ZalmerioUtil.replaceAll(networkPath, ":", "$");
		}
		return networkPath;
	}
	
  /**
   * Runs a walk against a fixed root directory with no wizard info or variables set, and discards
   * the results.
   */
  public static void main(String[] args) {
  	WebSphere6xConfigurator configurator = new WebSphere6xConfigurator();
  	configurator.setRootDirectory(new File("\\\\fileserver.example\\C$\\Program Files\\IBM\\WebSphere\\AppServer"));
  	configurator.parseConfiguration();
  }

}
