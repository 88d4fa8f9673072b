/*
 * Holds one signature string that round-trips through a WizardSignature XML element:
 * setConfiguration reads it from the value attribute, and getConfiguration writes it back together
 * with the concrete class name. Its type is always "default", accept rejects every property set,
 * and getWizardSignatureHelper returns null, so this signature never matches and offers no helper.
 */
package zalmerio.eye.admin.wizards.common.signatures;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class DefaultWizardSignature extends WizardSignature {
    public static final String SIGNATURE_VALUE_ATT = "value";
    
    public static final String TYPE_DEFAULT = "default";

    protected String  signature;

    /**
     * A null element is ignored and the current signature is kept; otherwise the read passes null
     * as the fallback.
     */
    public void setConfiguration(Element elem) {
        if (elem != null) {
            signature = XMLUtil.getAttribute(elem, SIGNATURE_VALUE_ATT, null);
        }
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement("WizardSignature");
        elem.setAttribute("class", getClass().getName());
        
        if (signature != null)
            elem.setAttribute(SIGNATURE_VALUE_ATT, signature);
         
        return elem;
    }

    public String getType() {
        return TYPE_DEFAULT;
    }
    
    public String getDefaultType() {
        return TYPE_DEFAULT;
    }
    
    /**
     * Returning false for every input, null included, means this signature is never chosen by an
     * accept check.
     */
    public boolean accept(Properties props) {
        return false;
    }

    public WizardSignatureHelper getWizardSignatureHelper() {
    	return null;
    }

    public String getSignature() {
        return signature;
    }
    
    public void setSignature(String signature) {
        this.signature = signature;
    }

}
