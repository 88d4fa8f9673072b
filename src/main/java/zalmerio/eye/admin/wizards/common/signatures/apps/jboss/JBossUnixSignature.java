/*
 * JBoss support on Unix: beyond the inherited configuration, it carries id, name, the readme file
 * name and the version regular expression as element attributes. setConfiguration reads them and
 * getConfiguration writes back the non-null ones. Each getWizardSignatureHelper call builds a new
 * JBossUnixSignatureHelper, which uses the readme name and regexp to find the version.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.jboss;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.UnixSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class JBossUnixSignature extends UnixSignature{

	public WizardSignatureHelper getWizardSignatureHelper() {
		return new JBossUnixSignatureHelper(this);
	}
    
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        id = XMLUtil.getAttribute(elem,"id",null);
        name = XMLUtil.getAttribute(elem,"name",null);
        readmeFileName = XMLUtil.getAttribute(elem,"readmeFileName",null);
        versionRegexp = XMLUtil.getAttribute(elem,"versionRegexp",null);
    }

    public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
        if(id!=null) elem.setAttribute("id",id);
		if(name!=null) elem.setAttribute("name",name);
        if(readmeFileName!=null) elem.setAttribute("readmeFileName",readmeFileName);
        if(versionRegexp!=null) elem.setAttribute("versionRegexp",versionRegexp);
        return elem;
    }


}
