/*
 * Collects WebLogic configuration for the node-manager layout under weblogic92. It reads the
 * node-manager domains file to find registered domains, parses each domain's config/config.xml
 * with WebLogic92Configurator, then also parses a config.xml lying directly in the application
 * root. All results are appended to the inherited list and modsList. usingSshAccount switches
 * every existence check and read between SSH helpers on MediaFile paths and the local file system.
 * getServersList(File) opens the domains file, and its stream overload yields {name, path} pairs
 * whose paths updateServerPath rebases onto rootDir.
 */
package zalmerio.wizardsExt.webLogicProjects;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.wizardsExt.weblogicconf.WebLogic92Configurator;

public class WebLogic92ProjectsConfigurator extends WizardConfigurator {

	protected static final String CONFIG_FILE = "config.xml";

	protected static final String PROJECTS_DIRECTORIES = "user_projects/domains/";
	protected static final String NODE_MANAGER_CONFIG_DIR = "weblogic92/common/nodemanager/";
	protected static final String NODE_MANAGER_CONFIG_FILE = NODE_MANAGER_CONFIG_DIR + "nodemanager.domains";
	protected static final String SERVER_CONFIG_DIR = "config";
	
	public WebLogic92ProjectsConfigurator() {
	}
	
	@Override
	public void parseConfiguration() {
		File appRootDir = getRootDirectory();
		if (appRootDir == null) {
			return;
		}
		// Only a successful SSH listing that lacks the file name, or a missing local file, clears
		// this flag; a null SSH listing leaves it true and a read is still attempted.
		boolean nodeManagerFileExists = true;
		File nodeMgrConfFile = null;
		if (usingSshAccount()) {
			nodeMgrConfFile = new MediaFile(appRootDir.getPath(), NODE_MANAGER_CONFIG_FILE);
			String[] fileList = getFileListOverSsh(nodeMgrConfFile.getParent());
			List files = new ArrayList();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					files.add(fileList[i]);
				}
				if (!files.contains(nodeMgrConfFile.getName())) {
					nodeManagerFileExists = false;
				}
			}
		} else {//local account
			nodeMgrConfFile = new File(appRootDir, NODE_MANAGER_CONFIG_FILE);
			if (!nodeMgrConfFile.exists()) {
				nodeManagerFileExists = false;
			}
		}
		File rootDirectory = null;
		File configFile = null;
		String configFilePath = "";
		boolean configFileExists = false;
		String[] fileList = null;
		
		if (nodeManagerFileExists) {
			//exists, get servers list
			String[][] servers = null;
			try {
				// Errors are logged and leave servers null, which skips the per-domain pass and
				// leaves list untouched.
				servers = getServersList(nodeMgrConfFile);
			} catch (Exception e) {
				log.error("Failed to get servers list for node manager config file " + nodeMgrConfFile);
			}
			if (servers != null) {
				// Any earlier contents of list and modsList are discarded once a servers array,
				// even an empty one, has been read.
				list = new ArrayList();
				modsList = new ArrayList();
				for (int i = 0; i < servers.length; i++) {
					String server = servers[i][0];
					String path = servers[i][1];
					// Builds the expected domain file, e.g. path /u01/dom gives
					// /u01/dom/config/config.xml.
					configFilePath = path+"/"+SERVER_CONFIG_DIR+"/"+CONFIG_FILE;
					rootDirectory = null;
					configFile = null;
					configFileExists = false;
					if (usingSshAccount()) {
						rootDirectory = new MediaFile(path);
						((MediaFile)rootDirectory).setIsDirectory(true);
						configFile = new MediaFile(configFilePath);
						
						// Over SSH, existence means the file name appears in the listing of its
						// config directory; a null listing counts as absent.
						fileList = getFileListOverSsh(configFile.getParent());	
						List files = new ArrayList();
						if (fileList != null) {
							for (int j = 0; j < fileList.length; j++) {
								files.add(fileList[j]);
							}
						}
						if (files.contains(configFile.getName())) {
							configFileExists = true;
						}
					} else {//local account
						rootDirectory = new File(path);
						configFile = new File(configFilePath);
						if (configFile.exists()) {
							configFileExists = true;
						}
					}
					
					if (configFileExists) {
						// Each configurator shares wizardInfo, is rooted at the domain directory,
						// and its entries are appended after those of earlier domains.
						WebLogic92Configurator conf = new WebLogic92Configurator();
						conf.setWizardInfo(wizardInfo);
						conf.setFile(configFilePath);
						conf.setRootDirectory(rootDirectory); 
						conf.parseConfiguration();
						list.addAll((ArrayList)conf.getInfoList());
						modsList.addAll((ArrayList)conf.getModsList());
					}	
				}
			}
		}
		
		if (usingSshAccount()) {
			// Marked as a directory so the SSH listing of the root behaves as a directory listing.
			appRootDir = new MediaFile(appRootDir.getPath());
			((MediaFile)appRootDir).setIsDirectory(true);
			fileList = getFileListOverSsh(appRootDir.getPath());
		} else {
			fileList = appRootDir.list();
		}
		
		// Nothing more to add when the root cannot be listed or is empty; earlier domain results
		// stay.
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
			// Lists are created on demand because the node-manager pass may not have run.
			if (list == null) {
				list = new ArrayList();
				modsList = new ArrayList();
			}
			
			configFilePath = appRootDir.getPath()+"/"+CONFIG_FILE;
			WebLogic92Configurator conf = new WebLogic92Configurator();
			conf.setWizardInfo(wizardInfo);
			conf.setFile(configFilePath);
			// Rooted at the parent of the application root, not at the root itself as in the
			// per-domain case.
			conf.setRootDirectory(appRootDir.getParentFile());
			conf.parseConfiguration();
			list.addAll((ArrayList)conf.getInfoList());
			modsList.addAll((ArrayList)conf.getModsList());
		}
	}

	/**
	 * The stream stays open until the parser returns, then the finally block closes it and
	 * swallows close errors. Exceptions are rethrown to parseConfiguration, and a null SSH read
	 * returns null.
	 */
	protected String[][] getServersList(File nodeManagerFullPath) throws Exception {
		InputStream is = null;
		try {
			if (usingSshAccount()) {
				byte[] bytes = readFileOverSsh((MediaFile)nodeManagerFullPath);
				if (bytes == null) {
					return null;
				}
				is = new ByteArrayInputStream(bytes);
				return getServersList(is);
			} else {
				is = new FileInputStream(nodeManagerFullPath);
				return getServersList(is);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if(is!=null) {
					is.close();
				}
			} catch(Exception e){
			}
		}
	}
	
	/**
	 * Reads node manager domain entries (name=path), skipping comment lines.
	 * @param input
	 * @return pairs of {server name, server path}
	 */
	protected String[][] getServersList(InputStream input) throws Exception {
		if (input == null) {
			return null;
		}
		BufferedReader br = null;
		br = new BufferedReader(new InputStreamReader(input));
		String line = null;
		
		String serverName = null;
		String serverPath = null;
		String[] arr = null;
		
		List list = new LinkedList();
		// Split happens at the first '=', so 'd1=C:\bea\d1' yields name 'd1' and the path
		// C:\bea\d1 before rebasing; comment lines and lines without '=' are dropped.
		while((line = br.readLine()) != null){
			if (line.startsWith("#") 
				|| line.indexOf("=") == -1) {
				continue;
			}
			int ind = line.indexOf("=");
			serverName = line.substring(0, ind);
			serverPath = line.substring(ind+1);
			serverPath = updateServerPath(serverPath);
			arr = new String[]{serverName, serverPath};
			list.add(arr);
		}
		// Returns a zero-length array when no line qualifies.
		return (String[][])list.toArray(new String[list.size()][2]);
	}

	/**
	 * Rebases a backslash-separated server path onto the root directory when a path segment matches its end.
	 * @param serverPath
	 * @return
	 */
	private String updateServerPath(String serverPath) {
		if (serverPath == null) {
			return null;
		}
		// Walks the backslash-separated path one segment at a time; the first segment that
		// rootDirPath ends with is replaced, together with all before it, by rootDirPath. Example:
		// C:\bea\dom\d1 with rootDirPath /opt/bea: 'C:' fails, 'bea' matches, giving /opt/bea, a
		// backslash, then the converted remainder dom\d1.
		String rootDirPath = rootDir.getAbsolutePath();		
		for (int i = 0; i < serverPath.length(); i++) {
			int ind = serverPath.indexOf("\\", i);
			if (ind >= i) {				
				String p = serverPath.substring(i, ind);
				if (p == null || p.length() == 0) {
					continue;
				}
				if (rootDirPath.endsWith(p)) {
					String pathEnd = serverPath.substring(ind+1);
					pathEnd = ZalmerioUtil.replaceAll(pathEnd, "\\\\", "/");
					return rootDirPath + "\\" + pathEnd;
				}
				// Jumps to the backslash so the next pass, after i++, starts at the following
				// segment instead of inside the current one.
				i = ind;
			}
		}
		// Reached when no segment matches or the path has no backslash; the final segment is never
		// compared because no backslash follows it.
		return serverPath;
	}
}
