/*
 * Finds the installed WebSphere version on a Unix host by reading a Java properties file, named by
 * the signature, and taking its Version entry. The local route opens the file directly. The
 * network route fetches its bytes through the inherited media, cast to a TelShManager, and parses
 * them from memory. Both routes return null when no version file name is set, and record an error
 * message when the file is absent.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.websphere;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.media.telsh.TelShManager;

public class WebSphereUnixSignatureHelper extends UnixSignatureHelper {

	private WebSphereUnixSignature websphereUnixSignature;
	
	public WebSphereUnixSignatureHelper(WebSphereUnixSignature websphereUnixSignature){
		super(websphereUnixSignature);
		this.websphereUnixSignature = websphereUnixSignature;
	}

	protected String getLocalVersionFromPath(String path) {
		String version = null;
		// Joined with a slash, so a path of /opt/was and a file named v.txt give /opt/was/v.txt.
		String filePath = path + "/" + websphereUnixSignature.getVersionFile();
		if(isUseVersionFile()){
			if(isFileExists(filePath)){
				version = getLocalVersionFromVersionFile(filePath);
			}
			else{
				setErrorMeassge(websphereUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
			}
		}
		return version;
	}
	
	protected String getNetworkVersionFromPath(String path){
		String version = null;
		String filePath = path + "/" + websphereUnixSignature.getVersionFile();
		if(isUseVersionFile()){
			if(isFileExists(filePath)){
				File file = new File(filePath);
				// A null result here leaves the version null and sets no error message.
				byte[] bytes = this.readFile(file, (TelShManager)media);
				
				if(bytes != null){
					version = getNetworkVersionFromVersionFile(new ByteArrayInputStream(bytes));
				}
			}
			else{
				setErrorMeassge(websphereUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
			}
		}
		return version;
	} 
	
	protected String getLocalVersionFromVersionFile(String path) {
		String version = null;

		if (!new File(path).exists()) {
			return null;
		}
		FileInputStream input = null;
		try {
			input = new FileInputStream(path);
			Properties properties = new Properties();
			properties.load(input);
			// getProperty gives null when there is no Version key, so a readable file can still
			// yield no version.
			version = properties.getProperty("Version");
		} catch (Exception e) {
			log.error("Failed to read file " + path, e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					log.error("Failed to close stream of file " + path, e);
				}
			}
		}

		return version;
	}
	
	protected String getNetworkVersionFromVersionFile(InputStream input){
		String version = null;

		try {
			Properties properties = new Properties();
			properties.load(input);
			version = properties.getProperty("Version");
		} catch (IOException e) {
			log.error("Failed to close stream of file", e);
		} 

		return version;
	}
	
	protected boolean isUseVersionFile(){
		// An empty file name counts as unset, the same as null.
		return websphereUnixSignature.getVersionFile() != null && !websphereUnixSignature.getVersionFile().equals("");
	}
}
