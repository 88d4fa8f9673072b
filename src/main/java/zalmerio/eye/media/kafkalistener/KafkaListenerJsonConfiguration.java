/*
 * Stores one log data pattern and converts it to and from XML: a ZalmerioJsonConfiguration element
 * whose Pattern child holds the text in a CDATA section. Without a pattern, the element is written
 * empty. Reading an element with no Pattern child leaves the current value unchanged.
 */
package zalmerio.eye.media.kafkalistener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

@Deprecated
public class KafkaListenerJsonConfiguration {
	
	public static final String ZALMERIO_JSON_CONFIGURATION_TAG = "ZalmerioJsonConfiguration";
	public static final String PATTERN_TAG = "Pattern";
	
	protected String zalmerioJsonLogDataPattern = null;
	
	public void setConfiguration(Element elem) {
		Element e = XMLUtil.getElementByTagName(elem, PATTERN_TAG);
		if (e != null) {
			setZalmerioJsonLogDataPattern(XMLUtil.getElementData(e));
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ZALMERIO_JSON_CONFIGURATION_TAG);

		if (getZalmerioJsonLogDataPattern() != null) {

			Element e = doc.createElement(PATTERN_TAG);
			e.appendChild(doc.createCDATASection(getZalmerioJsonLogDataPattern()));
			elem.appendChild(e);
		}

		return elem;
	}

	public String getZalmerioJsonLogDataPattern() {
		return zalmerioJsonLogDataPattern;
	}


	public void setZalmerioJsonLogDataPattern(String zalmerioJsonLogDataPattern) {
		this.zalmerioJsonLogDataPattern = zalmerioJsonLogDataPattern;
	}

}
