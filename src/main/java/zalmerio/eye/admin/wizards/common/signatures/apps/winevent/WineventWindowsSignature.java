/*
 * Windows event log signature with no settings of its own; it only returns a helper that probes
 * event log access.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.winevent;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;

public class WineventWindowsSignature extends WindowsSignature{
	public WizardSignatureHelper getWizardSignatureHelper(){
		return new WineventWindowsSignatureHelper(this);
	}
}
