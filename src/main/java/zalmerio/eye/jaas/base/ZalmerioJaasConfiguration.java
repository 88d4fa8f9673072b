/*
 * Reads and writes a security configuration as an XML file under the Zalmerio root path, with
 * subclasses mapping their fields to and from the root element. createConf parses the file,
 * re-creates the class named in the root's class attribute, which updateConfiguration records when
 * saving, and passes the element to setConfiguration. saveConf runs the reverse path, building a
 * root element named by getRootTagName and letting updateConfiguration fill it. A null or empty
 * file name yields null, while an unreadable file yields defaultConf unconfigured.
 */
package zalmerio.eye.jaas.base;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.XMLUtil;

/**
 * Base class for configuration file
 * The extending classes will do the Marshall and Unmarshall to the config class
 *
 */

public  abstract class ZalmerioJaasConfiguration implements SecurityFactoryConfiguration{
	protected Logger log  = Logger.getLogger(getClass());
	public static final String SECURITY_CONF_ELE = "SecurityConf";

	public void setConfiguration(Element elem) {
		// Empty
	}

	public void updateConfiguration(Document doc, Element elem) {
		elem.setAttribute("class",getClass().getName());
	}

	public static ZalmerioJaasConfiguration createConf(String fileName,ZalmerioJaasConfiguration defaultConf) {
		if(fileName == null || fileName.length() == 0)
			return null;
		
		// Load the configuration file and set it !
		ZalmerioJaasConfiguration conf = defaultConf;
		Document doc  = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + fileName);
		if(doc != null){
			Element elem =  (Element) doc.getFirstChild();
			if(elem != null){
				if(elem.hasAttribute("class")){
					// If the named class cannot be created, defaultConf is configured from this
					// element instead.
					conf = (ZalmerioJaasConfiguration) ClassResourceManager.createObject(elem.getAttribute("class"));
					if(conf == null)
						conf = defaultConf;
				}

				// Config them
				conf.setConfiguration(elem);
			}
		}
		return conf;
		
	}

	/**
	 * Errors while building or writing are logged and not rethrown, so the caller cannot tell a
	 * failed save.
	 */
	public void saveConf(String fileName) {
		try{
			// Save it !
			Document doc = XMLUtil.buildXml();
			Element elem = doc.createElement(getRootTagName());
			updateConfiguration(doc,elem);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc,new File(Configuration.ZALMERIO_ROOT_PATH + fileName));
		}catch (Exception e) {
			log.error("Failed to save ldap conf",e);
		}
	}

	protected String getRootTagName() {
		return SECURITY_CONF_ELE;
	}
}
