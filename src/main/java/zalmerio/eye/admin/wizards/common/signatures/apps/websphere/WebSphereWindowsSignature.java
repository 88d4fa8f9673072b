/*
 * Describes WebSphere on a Windows host by adding a version file name to the inherited Windows
 * signature settings. setConfiguration reads it, with id and name, from an XML element, and
 * getConfiguration writes the non-null ones back. getWizardSignatureHelper hands the signature to
 * a Windows helper that searches the registry or reads the version file.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.websphere;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class WebSphereWindowsSignature extends WindowsSignature {
	public static final String VERSION_FILE_ATT = "versionFile"; 
	
	protected String versionFile;

	public WizardSignatureHelper getWizardSignatureHelper() {
		return new WebSphereWindowsSignatureHelper(this);
	}
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		// A missing attribute yields null, so reading a new element clears any value set earlier.
		id = XMLUtil.getAttribute(elem, "id", null);
		name = XMLUtil.getAttribute(elem, "name", null);
		versionFile = XMLUtil.getAttribute(elem, VERSION_FILE_ATT, null);
	}
	
	public Element getConfiguration(Document doc){
		// Null fields are skipped, so only attributes present when read come back out.
		Element elem = super.getConfiguration(doc);
		if(id != null){
			elem.setAttribute("id", id);
		}
		if(name != null){
			elem.setAttribute("name", name);
		}
		if(versionFile != null){
			elem.setAttribute(VERSION_FILE_ATT, versionFile);
		}
		return elem;
	}

	public String getVersionFile() {
		return versionFile;
	}

	public void setVersionFile(String versionFile) {
		this.versionFile = versionFile;
	}

}
