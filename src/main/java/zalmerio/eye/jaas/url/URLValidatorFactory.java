/*
 * Configures and creates URL validators. setConfiguration reads an optional validator subclass
 * name and configuration path from the factory's XML element, and updateConfiguration writes them
 * back. createValidator instantiates the named class or a plain URLValidator and gives it a
 * URLConfiguration loaded from that path, or from the default file when the path is null or empty.
 */
package zalmerio.eye.jaas.url;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.util.XMLUtil;

public class URLValidatorFactory extends ZalmerioValidatorFactory {
	
	protected static final String VALIDATOR_CLASS_ATT = "validatorClass";
	
	protected static final String URL_CONF_PATH_ATT = "urlConfPath";
	
	protected String validatorClass;
	
	protected String urlConfPath;
  
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		// A blank or whitespace-only class name is stored as null, so the plain URLValidator is
		// used; it is written back as an empty attribute.
		validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
		if(validatorClass != null && validatorClass.trim().length() == 0)
			validatorClass = null;
		
		urlConfPath = XMLUtil.getAttribute(elem, URL_CONF_PATH_ATT , null);
	}
	
	public void updateConfiguration(Document doc, Element elem)
	{
		super.updateConfiguration(doc, elem);
		
		if(validatorClass != null)
			elem.setAttribute(VALIDATOR_CLASS_ATT, validatorClass);
		else
			elem.setAttribute(VALIDATOR_CLASS_ATT, "");
		// A null path is left out of the XML, so a reload falls back to the default file.
		if(urlConfPath != null)
			elem.setAttribute(URL_CONF_PATH_ATT, urlConfPath);
	}

	@Override
	public Validator createValidator(SecurityInfo info) throws Exception {
		URLValidator result = null;
		// The named class must be a URLValidator subclass, or the cast throws out of
		// createValidator; if createObject returns null, null is returned unconfigured.
		if(validatorClass != null && validatorClass.length() > 0)
			result = (URLValidator) ClassResourceManager.createObject(validatorClass);
		else
			result = new URLValidator();
		
		if(result != null)
		{
			// Every validator gets its own freshly loaded configuration, so edits to the file
			// affect only validators created afterwards.
			URLConfiguration urlConf = URLConfiguration.createURLConf(urlConfPath);
			result.setURLConf(urlConf);
		}
		
		return result;
	}
	
	public String getURLConfPath() {
		return urlConfPath;
	}

	public void setURLConfPath(String urlConfPath) {
		this.urlConfPath = urlConfPath;
	}
}
