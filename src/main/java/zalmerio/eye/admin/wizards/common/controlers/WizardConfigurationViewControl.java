/*
 * A wizard step in which the user names a configuration file, optionally relative to a root
 * directory, and a pluggable helper turns that file into wizard nodes. setConfiguration reads the
 * rootDir, configFilePath and disableValidation attributes and a nested WizardConfiguration
 * element, which creates the helper; getConfiguration writes the same items back. Path setters
 * expand environment variables and wrap paths in MediaFile when an SSH account is in use. doNext
 * checks that the file exists, locally or by listing its parent directory over SSH, then passes
 * the root directory, file and display path to the helper, runs it, and attaches the resulting
 * nodes under this step's node.
 */
package zalmerio.eye.admin.wizards.common.controlers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.config.WizardCongurationHelper;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class WizardConfigurationViewControl extends WizardViewControl {
	
	public static final String WIZARD_CONF_ELE = "WizardConfiguration" ;
	public static final String CONFIG_FILE_PATH_ATT = "configFilePath" ;
	public static final String DISABLE_VALIDATION_ATT = "disableValidation" ;
	
	
	protected File configFile;
	protected File rootDir;
	protected WizardCongurationHelper helper;
	protected String configFileStr;
	protected boolean disableValidation = false ;
	
	
	/**
	 * The root directory is set before the config file because setConfigurationFile(String)
	 * resolves the path against getRootDirectory(). DOM getAttribute returns an empty string for a
	 * missing attribute, so the fallback to the wizard's parent directory covers both cases.
	 */
	protected void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String str = elem.getAttribute("rootDir") ;
		
		if (str!=null && str.length() > 0){
			setRootDirectory(str);
		}else{
			if (wizardInfo.getParentDirectory() != null){
				setRootDirectory(wizardInfo.getParentDirectory());
			}
		}
		
		str = elem.getAttribute(CONFIG_FILE_PATH_ATT) ;
		
		if (str != null && str.length() > 0){
			setConfigurationFile(str);
		}
		// disableValidation defaults to false when the attribute is absent, which keeps validation
		// on.
		disableValidation = XMLUtil.getAttribute(elem, DISABLE_VALIDATION_ATT, false) ;
		Element e = WizardUtil.getFirstElementByTagName(elem,WIZARD_CONF_ELE) ;
		if (e != null){
			initBuilder(e) ;
		}
		
	}
	
	
	
	/**
	 * configFileStr is preferred over configFile.getPath() so the saved attribute keeps the path
	 * as it was entered or displayed rather than the resolved File path.
	 */
	public Element getConfiguration (Document doc){
		Element elem = super.getConfiguration(doc) ;
		if (configFileStr != null && configFileStr.length() > 0){
			elem.setAttribute(CONFIG_FILE_PATH_ATT,configFileStr);
		}else if (configFile != null){
			elem.setAttribute(CONFIG_FILE_PATH_ATT,configFile.getPath());
		}
		if (elem != null && disableValidation){
			elem.setAttribute(DISABLE_VALIDATION_ATT,"true") ;
		}
		if (elem != null && helper != null){
			Element e = helper.getConfiguration(doc) ;
			if (e != null){
				elem.appendChild(e);
			}
		}
		return elem ;
	}
	
	
	
	
	protected void initBuilder(Element elem){
		// The helper class is named by the element's "class" attribute and loaded through the
		// wizard's class loader; the result is cast, so the class must be a
		// WizardCongurationHelper.
		helper = (WizardCongurationHelper)WizardUtil.createWizardBuilder(elem.getAttribute("class"),wizardInfo.getClassLoader());
		helper.setConfiguration(elem,wizardInfo) ;
	}
	
	
	
	/**
	 * This sets only configFile and leaves configFileStr unchanged. Under SSH, a non-null file
	 * becomes a MediaFile so that later existence checks and paths go through the remote account.
	 */
	public void setConfigurationFile(File file){
		if (file != null){
			file = new File(ZalmerioUtil.replaceWithEnvVariables(file.getPath())) ;
		}
		if (this.usingSshAccount()){
			if (file!=null){
				configFile = new MediaFile(file.getPath()) ;
			}else{
				configFile = file ;
			}
		}else{
			configFile = file ;
		}
	}

	/**
	 * This resolves the entered path into a File and also records configFileStr, the path shown to
	 * the user and handed to the helper as the actual path. For example, on Windows with root
	 * "C:\logs" and file "app.xml", configFileStr becomes "C:\logs/app.xml".
	 */
	public void setConfigurationFile(String file){
		if (file != null){
			file = ZalmerioUtil.replaceWithEnvVariables(file);
		}
		String rootDirString = null;
		if (getRootDirectory() != null) {
			rootDirString = getRootDirectory().getPath();
		}
		File f = null ;
		// A $CONFIG_PATH$ placeholder in the path is replaced by the wizard's external property of
		// that name, when one is defined.
		String configPath = wizardInfo.getExternalProperty("$CONFIG_PATH$");
		if (configPath != null) {
			file = ZalmerioUtil.replaceAll(file, "$CONFIG_PATH$", configPath);
		}
		// With no root directory, or when the path is still exactly the unreplaced placeholder,
		// the path is used as given.
		if (getRootDirectory() != null && !file.equals("$CONFIG_PATH$")){
			if (this.usingSshAccount()){
				// The root is prefixed only when the path does not already start with it. For
				// example, root "/opt/app" with "conf/a.xml" gives
				// MediaFile("/opt/app","conf/a.xml"), while "/opt/app/conf/a.xml" is used
				// unchanged.
				if (rootDirString != null && !file.startsWith(rootDirString)) {		
					f = new MediaFile(rootDirString, file) ;
				}else {
					f = new MediaFile(file);
				}
				configFileStr = f.getPath() ;
			} else {
				// On non-Windows systems the File is resolved against the root, but configFileStr
				// keeps the entered path as normalised by MediaFile.
				if (!ZalmerioSystemInfo.isWindows()) {
					f = FileUtil.getFile(getRootDirectory(), file);
					File mf = new MediaFile(file);
					configFileStr = mf.getPath();
				} else {
					f = FileUtil.getFile(getRootDirectory(), file);
					// This adds a separator so the concatenation cannot merge the root with the
					// file name.
					if (rootDirString != null && !rootDirString.endsWith("\\") && !rootDirString.endsWith("/"))
						rootDirString += "/";
					configFileStr = rootDirString + file;
				}
			} 

		} else {
			if (this.usingSshAccount()){
				f = new MediaFile(file);
			} else {
				f = new File(file);
			}
			configFileStr = file ;
		}
		// The File overload expands environment variables once more and applies the SSH wrapping.
		setConfigurationFile(f);
	}
	
	public File getConfigurationFile(){
		return configFile ;
	}
	
	/**
	 * Under SSH, the MediaFile is flagged as a directory, since it is used as a base for relative
	 * config paths.
	 */
	public void setRootDirectory(File rDir){
		if (rDir != null){
			rDir = new File(ZalmerioUtil.replaceWithEnvVariables(rDir.getPath())) ;
		}
		if (this.usingSshAccount()){
			if (rDir != null){
				rootDir = new MediaFile(rDir.getPath()) ;
				((MediaFile)rootDir).setIsDirectory(true);
			}else{
				rootDir = rDir;
			}
			
		}else{
			rootDir =  rDir;
		}
	}
	
	/**
	 * A relative name is resolved against the wizard's parent directory when one exists, otherwise
	 * it is used as is.
	 */
	public void setRootDirectory(String file){
		if (file != null){
			file = ZalmerioUtil.replaceWithEnvVariables(file);
		}
		if (this.usingSshAccount()){
			File rootDirectory = null ;
			if (wizardInfo.getParentDirectory() == null){
				rootDirectory = new MediaFile(file) ;
			} else {
				rootDirectory = new MediaFile(wizardInfo.getParentDirectory().getPath(), file) ;
			}
			setRootDirectory(rootDirectory) ;
		} else {
			setRootDirectory(wizardInfo.getParentDirectory() == null ? new File(file) : new File(wizardInfo.getParentDirectory(), file));
		}
	}

	public File getRootDirectory(){
		return rootDir ;
	}
	
	
	
	/**
	 * The account is refreshed from wizardInfo before validation and the helper run.
	 */
	public boolean doNext(){
		if (wizardInfo != null && wizardInfo.getAccount() != null){
			account = wizardInfo.getAccount() ;
		}			
		clearErrorModel();
		try {
			if (!disableValidation){ 
				if (!doValidation()){
					return false ;
				}
			}
			// The root, the resolved file path and the display path are all given to the helper
			// before configure() builds the nodes.
			helper.setRootDirectory(getRootDirectory());
			helper.setConfigurationFile(configFile.getPath());
			helper.setActualFilePath(configFileStr) ;
			helper.configure();
			List list = helper.getWizardNodes();
			WizardNode node = this.getData();
			// Imported nodes keep their existing children and the new nodes are appended;
			// otherwise the children are replaced.
			if (!isImported()){
				node.clearChilds();
			}
			for (int i = 0; i < list.size(); i++) {
				node.addChild((WizardNode)list.get(i));
			}
			return true ;
		}catch (Exception e){
			errorModel.addError("Configuration wizard encountered building problems:");
			errorModel.addError(e.getMessage());
			log.error("Configuration wizard encountered building problems:",e);
		}
		return false ;
	}


	
	/**
	 * Starts from the base class result and can only turn it false. Wizard mode 1 suppresses the
	 * second hint line of each error.
	 */
	public boolean doValidation(){
		boolean result = super.doValidation() ;
		if (configFile == null || configFile.getPath().length() == 0){
			errorModel.addError("No configuration file was specified");
			if (wizardInfo.getWizardMode() != 1){
				errorModel.addError("Please specify the configuration file");
			}
			result = false ;
		} else{
			if (this.usingSshAccount()){
				// Over SSH, the parent directory is listed and the file name is looked up among
				// its entries; a null listing counts as empty, so the file is reported missing.
				MediaFile configFilePath = new MediaFile(configFile.getParent()) ;
				String[] list = getFileListOverSsh(configFilePath.getPath()) ;
				List files = new ArrayList() ;
				if (list != null){
				
					for (int i=0; i< list.length; i++){
						files.add(list[i]);
					}
				}
				if (!files.contains(configFile.getName())){
					errorModel.addError("The file "+configFile.getPath()+" does not exist");
					if (wizardInfo.getWizardMode() != 1){
						errorModel.addError("Please verify that the specified file exists");
					}
					result = false ;
				}
			}else{
				if (!configFile.exists()){
					errorModel.addError("The file "+configFile.getPath()+" does not exist");
					if (wizardInfo.getWizardMode() != 1){
						errorModel.addError("Please verify that the specified file exists");
					}
					result = false ;
				}
			}
		}
		return result ;
	}
	
	
	/**
	 * Export runs the full doNext, so the helper builds the nodes before data is exported.
	 */
	protected boolean prepareExportData(){
		return doNext();
	}
	
	
	public String getConfigFileStr() {
		return configFileStr;
	}



	public void setConfigFileStr(String configFileStr) {
		this.configFileStr = configFileStr;
	}



	public WizardCongurationHelper getHelper(){
		return helper;
	}
	
	
	
	/**
	 * The helper, if already created, receives the new wizard info as well.
	 */
	public void setWizardInfo(WizardInfo info){
		super.setWizardInfo(info);
		if (helper != null){
			helper.setWizardInfo(info);
		}
	}



	public boolean isDisableValidation() {
		return disableValidation;
	}



	public void setDisableValidation(boolean disableValidation) {
		this.disableValidation = disableValidation;
	}

}
