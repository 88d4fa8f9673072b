/*
 * Windows counterpart of the Apache Unix signature: it adds the id and name attributes to the
 * inherited configuration in both directions. Each getWizardSignatureHelper call creates a new
 * ApacheWindowsSignatureHelper tied to this signature.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.apache;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class ApacheWindowsSignature extends WindowsSignature{

	public WizardSignatureHelper getWizardSignatureHelper() {
		return new ApacheWindowsSignatureHelper(this);
	}

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        id = XMLUtil.getAttribute(elem,"id",null);
        name = XMLUtil.getAttribute(elem,"name",null);
    }

	/**
	 * Null fields are skipped, so unset values never appear as attributes.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
        if(id!=null) elem.setAttribute("id",id);
		if(name!=null) elem.setAttribute("name",name);
		return elem;
    }

}
