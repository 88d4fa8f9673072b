/*
 * Account settings for a web-app listener, adding a domains string and a JSON object to what
 * ListenerAccountInfo holds. setConfiguration reads both from an XML element and parses the JSON
 * from a child element's text. getConfiguration writes them back, with the JSON as CDATA inside a
 * child element of the same tag. updateFromExtraData replaces both from a map.
 */
package zalmerio.eye.media.listeners;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class LogloudWebappListenerAccountInfo extends ListenerAccountInfo {

	
	public static final String WEBAPP_DOMAINS_ATT = "webappDomains";
	public static final String JSON_CONFIGURATION_TAG = "webAppConfiguration";
	
	protected String webappDomains;
	protected JSONObject webAppConfiguration;

	protected final static Logger log = Logger.getLogger(LogloudWebappListenerAccountInfo.class);

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		// The class key is written onto the incoming element itself, after the superclass has read
		// it.
		elem.setAttribute("classKey", LogloudWebappListenerAccountInfo.class.getName());		
		
		webappDomains = XMLUtil.getAttribute(elem, WEBAPP_DOMAINS_ATT, null);
		
		Element e = XMLUtil.getElementByTagName(elem, JSON_CONFIGURATION_TAG);
		if(e != null) {
			String jsonInitStr = XMLUtil.getElementData(e);
			if (jsonInitStr != null) {
				JSONParser jsonParser = new JSONParser();
				try {
					Object obj = jsonParser.parse(jsonInitStr);
					// Valid JSON that is not an object, such as an array, is ignored. Like a parse
					// failure, it leaves webAppConfiguration as it was.
					if (obj instanceof JSONObject) {
						webAppConfiguration = (JSONObject)obj;
					}
				} catch (Exception e1) {
					log.error("Failed to parse json string " + jsonInitStr + " for account " + getName(), e1);
				}
			}
		}
	}

	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// getClass() records the runtime class, so a subclass saves its own name here.
		elem.setAttribute("classKey", getClass().getName());
		if(webappDomains != null)
			elem.setAttribute(WEBAPP_DOMAINS_ATT, webappDomains);
		
		if(webAppConfiguration != null) {
			String jsonInitStr = webAppConfiguration.toJSONString();
			Element e = doc.createElement(JSON_CONFIGURATION_TAG);
			e.appendChild(doc.createCDATASection(jsonInitStr));
			elem.appendChild(e);
		}
			
		return elem; 
	}


	@Override
	public void updateFromExtraData(HashMap extraData)
	{
		super.updateFromExtraData(extraData);
		
		if(extraData != null)
		{
			String webappDomains = (String) extraData.get(WEBAPP_DOMAINS_ATT);
			setWebappDomains(webappDomains);
			// The map key is "jsonConfiguration", not the XML tag name. An absent key yields null
			// and clears the field, and the same happens to the domains.
			JSONObject webappConfiguration = (JSONObject)extraData.get("jsonConfiguration");
			setWebAppConfiguration(webappConfiguration);
			
		}
	}
	


	public String getWebappDomains() {
		return webappDomains;
	}


	public void setWebappDomains(String webappDomains) {
		this.webappDomains = webappDomains;
	}


	public JSONObject getWebAppConfiguration() {
		return webAppConfiguration;
	}


	public void setWebAppConfiguration(JSONObject webAppConfiguration) {
		this.webAppConfiguration = webAppConfiguration;
	}	
	
}
