/*
 * Holds one optional log-data pattern string and converts it to and from XML: setConfiguration
 * reads the text of a Pattern child, and getConfiguration writes it back in a CDATA section under
 * an HttpJsonConfiguration element.
 */
package zalmerio.eye.media.httplistener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HttpJsonConfiguration {
	
	public static final String HTTP_JSON_CONFIGURATION_TAG = "HttpJsonConfiguration";
	public static final String PATTERN_TAG = "Pattern";
	
	protected String httpJsonLogDataPattern = null;
	
	public void setConfiguration(Element elem) {
		
		Element e = XMLUtil.getElementByTagName(elem, PATTERN_TAG);
		
		// When there is no Pattern child, the current pattern is kept rather than cleared.
		if(e != null) {
			setHttpJsonLogDataPattern(XMLUtil.getElementData(e));
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(HTTP_JSON_CONFIGURATION_TAG);
		// A null pattern yields an empty element, so reading that element back leaves the pattern
		// unchanged.
		if(getHttpJsonLogDataPattern() != null) {
			Element e = doc.createElement(PATTERN_TAG);
			e.appendChild(doc.createCDATASection(getHttpJsonLogDataPattern()));
			elem.appendChild(e);
		}
		
		return elem;
	}

	public String getHttpJsonLogDataPattern() {
		return httpJsonLogDataPattern;
	}

	public void setHttpJsonLogDataPattern(String httpJsonLogDataPattern) {
		this.httpJsonLogDataPattern = httpJsonLogDataPattern;
	}
}
