/*
 * Declares how a security component reads its settings from XML and writes them back into XML.
 */
package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface SecurityConfigurator {
    String SECURITY_CONFIG_TAG = "SecurityConfig";
    String CLASS_ATT = "class";
    void setConfiguration(Element elem);
    void updateConfiguration(Document doc, Element elem);
}
