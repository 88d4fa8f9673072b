/*
 * Apache support on Unix, layered over the Unix signature: it reads and writes the id and name
 * attributes next to the inherited configuration. Each getWizardSignatureHelper call builds a new
 * ApacheUnixSignatureHelper bound to this instance.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.apache;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.UnixSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class ApacheUnixSignature extends UnixSignature{


	public WizardSignatureHelper getWizardSignatureHelper() {
		return new ApacheUnixSignatureHelper(this);
	}

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        id = XMLUtil.getAttribute(elem,"id",null);
        name = XMLUtil.getAttribute(elem,"name",null);
    }

    /**
     * Attributes are written only when the field is non-null, so an element loaded without id or
     * name is written back without them.
     */
    public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
        if(id!=null) elem.setAttribute("id",id);
		if(name!=null) elem.setAttribute("name",name);
		return elem;
    }
}
