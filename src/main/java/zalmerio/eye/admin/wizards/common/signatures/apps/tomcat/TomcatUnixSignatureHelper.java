/*
 * Resolves a Tomcat version for the Unix signature without reading one from the installation. The
 * check file under the given path only confirms that Tomcat is present, and the version itself
 * comes from the wizard metadata. Local and network lookups follow identical steps. The version
 * support check falls back to the signature's default version when the inherited check rejects a
 * version.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.tomcat;

import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;

public class TomcatUnixSignatureHelper extends UnixSignatureHelper {
	/**
	 * Kept as the concrete type so Tomcat-specific getters such as getDefaultVersion are reachable
	 * without a cast.
	 */
	private TomcatUnixSignature tomcatUnixSignature = null;

	public TomcatUnixSignatureHelper(TomcatUnixSignature tomcatUnixSignature) {
		super(tomcatUnixSignature);
		this.tomcatUnixSignature = tomcatUnixSignature;
	}

	protected String getLocalVersionFromPath(String path) {
		String version = null;
		// When the check file is not in use, the result is null and no error message is set.
		if (useCheckFile()) {
			if (isFileExists(path, tomcatUnixSignature.getCheckFile())) {
				// A found check file with no metadata still yields null, and no error message is
				// set in that case.
				if (tomcatUnixSignature.getWizardInfo().getMetaData() != null)
					version = tomcatUnixSignature.getWizardInfo().getMetaData().getVersion();
			} else
				setErrorMeassge(tomcatUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
		}
		return version;
	}

	protected String getNetworkVersionFromPath(String path) {
		String version = null;
		// Same steps as the local lookup; only the caller's choice of local or network path
		// differs.
		if (useCheckFile()) {
			if (isFileExists(path, tomcatUnixSignature.getCheckFile())) {
				if (tomcatUnixSignature.getWizardInfo().getMetaData() != null)
					version = tomcatUnixSignature.getWizardInfo().getMetaData().getVersion();
			} else
				setErrorMeassge(tomcatUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
		}
		return version;
	}

	/**
	 * Example: if the inherited check rejects "7.0" and the default version is "7.0", the result
	 * is true. With no default version, the inherited answer stands unchanged.
	 */
	protected boolean isVersionSupported(String version) {
		boolean isSupportedVersion = false;
		String defaultVersion = tomcatUnixSignature.getDefaultVersion();
		isSupportedVersion = super.isVersionSupported(version);
		if (!isSupportedVersion && defaultVersion != null) {
			isSupportedVersion = version.equals(defaultVersion);
		}
		return isSupportedVersion;
	}

}
