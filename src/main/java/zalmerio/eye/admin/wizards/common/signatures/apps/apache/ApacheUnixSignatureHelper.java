/*
 * Finds the Apache version on Unix by checking that the signature's check file exists under a
 * given path, then taking the version from the wizard metadata rather than from the installation
 * itself. The local and network lookups run the same steps.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.apache;

import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;

public class ApacheUnixSignatureHelper extends UnixSignatureHelper {
	private ApacheUnixSignature apacheUnixSignature;
	public ApacheUnixSignatureHelper(ApacheUnixSignature apacheUnixSignature){
		super(apacheUnixSignature);
		this.apacheUnixSignature=apacheUnixSignature;
	}
	
	protected String getLocalVersionFromPath(String path) {
		String version=null;
		// When check files are switched off, the result is null and no error message is recorded.
		if(useCheckFile()){
			if(isFileExists(path,apacheUnixSignature.getCheckFile())){
				if(apacheUnixSignature.getWizardInfo().getMetaData()!=null)
					version=apacheUnixSignature.getWizardInfo().getMetaData().getVersion();
			}else{
				// A missing check file leaves the version null and records an error message built
				// from the wizard's name.
				setErrorMeassge(apacheUnixSignature.getWizardInfo().getName()+" was not found under the specified path");
			}
		}
		return version;
	}
	
    protected String getNetworkVersionFromPath(String path) {
        String version=null;
        if(useCheckFile()){
            if(isFileExists(path,apacheUnixSignature.getCheckFile())){
                if(apacheUnixSignature.getWizardInfo().getMetaData()!=null)
                    version=apacheUnixSignature.getWizardInfo().getMetaData().getVersion();
            }else{
                setErrorMeassge(apacheUnixSignature.getWizardInfo().getName()+" was not found under the specified path");
            }
        }
        return version;
    }
}
