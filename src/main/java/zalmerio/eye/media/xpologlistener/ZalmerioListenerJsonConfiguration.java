/*
 * Holds one optional pattern string that is read from and written to a ZalmerioJsonConfiguration
 * XML element. setConfiguration reads the text of the Pattern child and leaves the pattern
 * unchanged when that child is missing. getConfiguration writes the pattern back inside a CDATA
 * section, so characters such as < and & need no escaping, and it leaves out the child when the
 * pattern is null.
 */
package zalmerio.eye.media.xpologlistener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ZalmerioListenerJsonConfiguration
{
	public static final String ZALMERIO_JSON_CONFIGURATION_TAG = "ZalmerioJsonConfiguration";
	public static final String PATTERN_TAG = "Pattern";
	
	protected String zalmerioJsonLogDataPattern = null;
	
	
	public void setConfiguration(Element elem)
	{		
		Element e = XMLUtil.getElementByTagName(elem, PATTERN_TAG);
		if (e != null) 
		{
			setZalmerioJsonLogDataPattern(XMLUtil.getElementData(e));
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(ZALMERIO_JSON_CONFIGURATION_TAG);
		if (getZalmerioJsonLogDataPattern() != null) 
		{
			Element e = doc.createElement(PATTERN_TAG);
			e.appendChild(doc.createCDATASection(getZalmerioJsonLogDataPattern()));
			elem.appendChild(e);
		}
		return elem;
	}

	public String getZalmerioJsonLogDataPattern()
	{
		return zalmerioJsonLogDataPattern;
	}

	public void setZalmerioJsonLogDataPattern(String zalmerioJsonLogDataPattern)
	{
		this.zalmerioJsonLogDataPattern = zalmerioJsonLogDataPattern;
	}
}
