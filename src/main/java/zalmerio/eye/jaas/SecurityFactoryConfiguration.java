/*
 * Lets security factories read their settings from a DOM element and write them back into a
 * document; CLASS_ATT is the string "class".
 */
package zalmerio.eye.jaas;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface SecurityFactoryConfiguration {

	String CLASS_ATT = "class";

	void setConfiguration(Element confElement);

	void updateConfiguration(Document doc, Element confElement);
}
