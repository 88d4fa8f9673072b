/*
 * Finds WebSphere on a Windows host either through the registry or from a version file under a
 * given path. discoverByRegistry lists the sub keys under the signature's registry key and keeps
 * those whose names look like versions and pass isVersionSupported. For each one it reads an
 * install path, turns it into a network path, and builds an application signature when that path
 * exists. getVersionFromPath instead reads the Version entry of a properties file named by the
 * signature.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.tools.WinRegistryReader;

public class WebSphereWindowsSignatureHelper extends WindowsSignatureHelper {

	private WebSphereWindowsSignature websphereWindowsSignature;
	
	public WebSphereWindowsSignatureHelper(WebSphereWindowsSignature websphereWindowsSignature){
		super(websphereWindowsSignature);
		this.websphereWindowsSignature = websphereWindowsSignature;
	}

	protected ApplicationSignature discoverByRegistry(){
		WinRegistryReader.RegistryKey subKey = null;
		String path = null;
		String version = null;
		ApplicationSignature applicationSignature = null;
		
		WinRegistryReader winRegistryReader = new WinRegistryReader();
		ArrayList subKeys = winRegistryReader.getRegitrySubKeys(
				getHost(),
				websphereWindowsSignature.getRegistryKey());
		if (subKeys != null) {
			// Each matching sub key replaces the previous result, so with several installs the
			// last one listed is returned; with no match the result is null.
			for (int i = 0; i < subKeys.size(); i++) {
				subKey = (WinRegistryReader.RegistryKey) subKeys.get(i);
				// The sub key name itself becomes the version, so it must fit the version pattern
				// before its data is read.
				if(keyValid(subKey.getName()) && isVersionSupported(subKey.getName())){
					path = getRegistryDataValue(subKey.getPath(),
							websphereWindowsSignature.getRegistryDataName());
					if(path != null){
						path = getNetworkPathFromPath(path);
						if(isFileExists(path)){
							version = subKey.getName();
							applicationSignature = createApplicationSignature(path, version, "\\");
							validateAppPermissions(applicationSignature);
						}
					}
				}
			}
		}
		return applicationSignature;
	}
	
    protected boolean keyValid(String key){
    	// accepts registry sub key names shaped like a version, e.g. "7.0.0"
    	Pattern p = Pattern.compile("\\w+\\.\\w+.\\w+");

        java.util.regex.Matcher m = p.matcher(key);
        return m.matches();
    }
    
    protected String getRegistryDataValue(String registryKey, String registryDataName){
		// A null key or data name returns null before any registry access, which the caller treats
		// as no install path.
		if (registryKey == null || registryDataName == null) {
			return null;
		}
		
		WinRegistryReader winRegistryReader = new WinRegistryReader();
		
		return winRegistryReader.readRegistryValue(getHost(),
				registryKey, registryDataName);
	}
    	
	protected String getVersionFromPath(String path) {
		String version = null;
		if(isUseVersionFile()){
			if(isFileExists(path, websphereWindowsSignature.getVersionFile())){
				version = getVersionFromVersionFile(path);
			}
			else{
				setErrorMeassge(websphereWindowsSignature.getWizardInfo().getName() + " was not found under the specified path");
			}
		}
		return version;
	}
	
	protected boolean isUseVersionFile(){
		return websphereWindowsSignature.getVersionFile() != null && !websphereWindowsSignature.getVersionFile().equals("");
	}
	
	protected String getVersionFromVersionFile(String path) {
		String version = null;
		// Joined with File.separator, the separator of the machine running this code, not of the
		// host being examined.
		String filePath = path + File.separator + websphereWindowsSignature.getVersionFile();

		if (!new File(filePath).exists()) {
			return null;
		}
		FileInputStream input = null;
		try {
			input = new FileInputStream(filePath);
			Properties properties = new Properties();
			properties.load(input);
			// getProperty gives null when there is no Version key.
			version = properties.getProperty("Version");
		} catch (Exception e) {
			log.error("Failed to read file " + filePath, e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					log.error("Failed to close stream of file " + filePath, e);
				}
			}
		}

		return version;
	}
}
