/*
 * Contract for objects that read and write their settings as DOM elements.
 */
package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface XmlCofingFile {
	
	public void setConfiguration(Element elem); 
	
	public Element getConfiguration(Document doc);
	 


}
