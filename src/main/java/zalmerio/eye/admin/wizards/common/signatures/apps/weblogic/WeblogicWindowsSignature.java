/*
 * Windows-side WebLogic signature that adds three inherited settings to the configuration: the XML
 * file names, the element tag names and the attribute names. The helper splits each on semicolons
 * and matches them by index. Each is read after the superclass parse and written back only when
 * non-null, so absent attributes stay absent.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.weblogic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class WeblogicWindowsSignature extends WindowsSignature {
	public WizardSignatureHelper getWizardSignatureHelper() {
		return new WeblogicWindowsSignatureHelper(this);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A null fallback leaves the field null when the attribute is absent.
		xmlFileName = XMLUtil.getAttribute(elem, "xmlFileName", null);
		xmlElementTagName = XMLUtil.getAttribute(elem, "xmlElementTagName", null);
		xmlElementAttributeName = XMLUtil.getAttribute(elem, "xmlElementAttributeName", null);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(xmlFileName != null)
			elem.setAttribute("xmlFileName", xmlFileName);
		if(xmlElementTagName != null)
			elem.setAttribute("xmlElementTagName", xmlElementTagName);
		if(xmlElementAttributeName != null)
			elem.setAttribute("xmlElementAttributeName", xmlElementAttributeName);
		return elem;
	}
}
