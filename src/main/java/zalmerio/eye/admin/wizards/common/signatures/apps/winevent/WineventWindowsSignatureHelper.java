/*
 * Reports Windows event log access as a discovered application instead of searching paths or the
 * registry. When event logs are usable, it connects to the host's Application log, using the JNA
 * source or falling back to WMI. It then marks the result discovered, or not discovered with an
 * Access denied message, and disconnects.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.winevent;

import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationDiscoveryResult;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.data.log.winevent.AbstractWinEventInputSource;
import zalmerio.eye.data.log.winevent.JNAWinEventInputSource;
import zalmerio.eye.data.log.winevent.WMIWinEventInputSource;

public class WineventWindowsSignatureHelper extends WindowsSignatureHelper {

	public WineventWindowsSignatureHelper(WineventWindowsSignature wineventWindowsSignature){
		super(wineventWindowsSignature);
	}
	
	public ApplicationDiscoveryResult discover() {
		ApplicationDiscoveryResult result = new ApplicationDiscoveryResult();
		if (WinEventAdminHelper.isWindowsEventCanBeUsed()) {
			// A null host becomes an empty string, so setInputSource never gets null.
			String host = getHost() == null ? "" : getHost();
			AbstractWinEventInputSource source = new JNAWinEventInputSource();
			if (!JNAWinEventInputSource.canBeUsed()) {
				source = new WMIWinEventInputSource();
			}
			source.setInputSource(host, "Application", "");
			source.setWriteToLog(false);
			source.connect();

			// The wizard id fills both the wizard id and the id, and path and version are empty.
			ApplicationSignature applicationSignature = new ApplicationSignature();
			applicationSignature.setWizardId(windowsSignature.getWizardInfo().getID());
			applicationSignature.setId(windowsSignature.getWizardInfo().getID());
			applicationSignature.setName(windowsSignature.getWizardInfo().getName());
			applicationSignature.setPath("");
			applicationSignature.setVersion("");

			if (source.isConnected()) {
				result.setDiscovered(true);
			} else {
				result.setDiscovered(false);
				applicationSignature.setCanBeExecuted(false);
				applicationSignature.setMessage("Access denied");
				result.setCanBeExecuted(false);
				result.setMessage("Access denied");
			}
			// The source is disposed in both outcomes, and the signature is added to the inherited
			// list either way. When event logs are unusable, the empty result is returned
			// untouched.
			source.dispose();
			applicationSignatures.add(applicationSignature);
			result.setApplicationSignatures(applicationSignatures);
		}
		return result;
	}
}
