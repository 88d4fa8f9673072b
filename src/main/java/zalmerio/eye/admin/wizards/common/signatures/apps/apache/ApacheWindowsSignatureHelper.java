/*
 * Discovers Apache on a Windows host through the registry. Each subkey under the signature's
 * registry key is treated as a version and is filtered by name pattern and by supported version.
 * The subkey's configured data value gives an install path, which must exist as a network path
 * before a signature is built. Looking up a version from a path relies instead on the check file
 * plus the wizard metadata.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.apache;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.tools.WinRegistryReader;

public class ApacheWindowsSignatureHelper extends WindowsSignatureHelper{
	private ApacheWindowsSignature apacheWindowsSignature;
	
	public ApacheWindowsSignatureHelper(ApacheWindowsSignature apacheWindowsSignature){
		super(apacheWindowsSignature);
		this.apacheWindowsSignature=apacheWindowsSignature;
	}

	protected ApplicationSignature discoverByRegistry() {
		WinRegistryReader.RegistryKey subKey=null;
		String path=null;
		String version=null;
		ApplicationSignature applicationSignature=null;
		WinRegistryReader winRegistryReader = new WinRegistryReader();
		ArrayList subKeys = winRegistryReader.getRegitrySubKeys(getHost(), apacheWindowsSignature.getRegistryKey());
				
		if(subKeys!=null){
			for(int i=0;i<subKeys.size();i++){
				subKey=(WinRegistryReader.RegistryKey)subKeys.get(i);
				// Subkeys are scanned in order and each match overwrites the previous one, so the
				// last qualifying subkey wins; null is returned when no subkey passes every check.
				if(keyValid(subKey.getName())){
					if(isVersionSupported(subKey.getName())){
						path=getRegistryDataValue(subKey.getPath(),apacheWindowsSignature.getRegistryDataName());
						if(path!=null){
							// The registry value is converted with getNetworkPathFromPath before
							// the existence check, and that converted path is the one the
							// signature records.
							path=getNetworkPathFromPath(path);
							if(isFileExists(path)){
								version=subKey.getName();
								applicationSignature=createApplicationSignature(path,version,"\\");
								validateAppPermissions(applicationSignature);
							}
						}
					}
				}
			}
		}
		return applicationSignature;
	}
	/**
	 * The whole key must match three word-character groups, so "2.2.4" is accepted while "2.2" is
	 * rejected.
	 */
	protected boolean keyValid(String key){
		Pattern p = Pattern.compile("\\w+\\.\\w+.\\w+");
		Matcher m = p.matcher(key);

		return (m.matches());
	}

	protected String getRegistryDataValue(String registryKey,String registryDataName){
		// If either argument is null, the method returns null without reading the registry.
		if(registryKey!=null && registryDataName!=null){
			WinRegistryReader winRegistryReader = new WinRegistryReader();
			return winRegistryReader.readRegistryValue(getHost(), registryKey, registryDataName);	
		}
		return null;
	}

	protected String getVersionFromPath(String path) {
		String version=null;
		if(useCheckFile()){
			if(isFileExists(path,apacheWindowsSignature.getCheckFile())){
				if(apacheWindowsSignature.getWizardInfo().getMetaData()!=null)
					version=apacheWindowsSignature.getWizardInfo().getMetaData().getVersion();
			}else{
				setErrorMeassge(apacheWindowsSignature.getWizardInfo().getName()+" was not found under the specified path");
			}
		}
		return version;
	}

}
