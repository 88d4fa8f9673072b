/*
 * Discovers Tomcat on a Windows host. Registry discovery takes the install path from the
 * signature's key and data name, and takes the version from a separate value name when one is
 * configured. Without a registry version it falls back to the wizard metadata. Path-based lookup
 * only confirms the check file and takes the version from metadata. Version support falls back to
 * the signature's default version.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.tomcat;

import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.tools.WinRegistryReader;

public class TomcatWindowsSignatureHelper extends WindowsSignatureHelper {
	private TomcatWindowsSignature tomcatWindowsSignature = null;

	public TomcatWindowsSignatureHelper(TomcatWindowsSignature tomcatWindowsSignature) {
		super(tomcatWindowsSignature);
		this.tomcatWindowsSignature = tomcatWindowsSignature;
	}

	protected ApplicationSignature discoverByRegistry() {
		String path = null;
		String version = null;
		ApplicationSignature applicationSignature = null;
		// Both key and data name are required; without either, no registry read happens and null
		// is returned.
		if(tomcatWindowsSignature.getRegistryKey() != null && tomcatWindowsSignature.getRegistryDataName() != null) {			
			path = getPathFromRegistry(getHost(), tomcatWindowsSignature.getRegistryKey(), tomcatWindowsSignature.getRegistryDataName(), tomcatWindowsSignature.getRegistryRegexp());
			// An empty value name counts as unset, so no second registry read is made.
			if(tomcatWindowsSignature.getRegistryVersionDataName() != null && !tomcatWindowsSignature.getRegistryVersionDataName().equals(""))
				version = getVersionFromRegistry(getHost(), tomcatWindowsSignature.getRegistryKey(), tomcatWindowsSignature.getRegistryVersionDataName());
			// A failed or skipped registry read falls back to the metadata version.
			if(version == null && tomcatWindowsSignature.getWizardInfo().getMetaData() != null)
				version = tomcatWindowsSignature.getWizardInfo().getMetaData().getVersion();
			// A path and a version are both needed. The path is turned into its network form
			// before the existence check. The signature is built with a backslash separator, and
			// permissions are validated on it before it is returned.
			if(path != null && version != null) {
				path = getNetworkPathFromPath(path);
				if(isFileExists(path)) {
					applicationSignature = createApplicationSignature(path, version, "\\");
					validateAppPermissions(applicationSignature);
				}
			}
		}
		return applicationSignature;
	}

	/**
	 * Reads from getHost(), which is the same host the discovery code passes in.
	 */
	protected String getVersionFromRegistry(String host, String registryKey, String registryDataName) {
		String version = null;
		WinRegistryReader winRegistryReader = new WinRegistryReader();
		version = winRegistryReader.readRegistryValue(getHost(), registryKey, registryDataName);
		return version;
	}

	protected String getVersionFromPath(String path) {
		String version = null;
		// Without the check file, null is returned and no error message is set.
		if(useCheckFile()) {
			if(isFileExists(path, tomcatWindowsSignature.getCheckFile())) {
				if(tomcatWindowsSignature.getWizardInfo().getMetaData() != null)
					version = tomcatWindowsSignature.getWizardInfo().getMetaData().getVersion();
			} else
				setErrorMeassge(tomcatWindowsSignature.getWizardInfo().getName() + " was not found under the specified path");
		}
		return version;
	}

	/**
	 * Example: an inherited rejection of "6.0" becomes true when the default version is "6.0".
	 */
	protected boolean isVersionSupported(String version) {
		boolean isSupportedVersion = false;
		String defaultVersion = tomcatWindowsSignature.getDefaultVersion();
		isSupportedVersion = super.isVersionSupported(version);
		if(!isSupportedVersion && defaultVersion != null) {
			isSupportedVersion = version.equals(defaultVersion);
		}
		return isSupportedVersion;
	}

}
