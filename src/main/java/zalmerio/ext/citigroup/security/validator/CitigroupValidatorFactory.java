/*
 * Builds validators from an XML configuration element. setConfiguration reads an optional
 * implementation class name and the path of a validator configuration file, and
 * updateConfiguration writes both back onto an element. createValidator instantiates the named
 * class, or the default type when no name is set, and attaches a configuration loaded from the
 * stored path.
 */
package zalmerio.ext.citigroup.security.validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.util.XMLUtil;

public class CitigroupValidatorFactory extends ZalmerioValidatorFactory {

	
	/**
	 * Attribute names shared by the read and write methods, so a configuration written by
	 * updateConfiguration reads back the same way.
	 */
	protected static final String VALIDATOR_CLASS_ATT = "validatorClass";
	protected static final String CG_VALIDATOR_CONF_PATH_ATT = "cgValidatorConfPath";
	
	
	protected String validatorClass;
	
	
	protected String cgValidatorConfPath;
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
		// A blank class name is stored as null so that createValidator falls back to the default
		// validator type.
		if (null != validatorClass && validatorClass.trim().length() == 0) {
			validatorClass = null;
		}
		
		cgValidatorConfPath = XMLUtil.getAttribute(elem, CG_VALIDATOR_CONF_PATH_ATT, "conf/general/security/cgValidatorConf.xml");
	}
	
	@Override
	public void updateConfiguration(Document doc, Element elem) {
		super.updateConfiguration(doc, elem);
		if (null != validatorClass) {
			elem.setAttribute(VALIDATOR_CLASS_ATT, validatorClass);
		} else {
			// Null is written as an empty string, which setConfiguration turns back into null on
			// the next read.
			elem.setAttribute(VALIDATOR_CLASS_ATT, "");
		}
		
		// A null path leaves whatever attribute the element already has; setCgValidatorConfPath
		// can make it null.
		if (null != cgValidatorConfPath) {
			elem.setAttribute(CG_VALIDATOR_CONF_PATH_ATT, cgValidatorConfPath);
		} 
	
	}
	
	@Override
	public Validator createValidator(SecurityInfo info) throws Exception {
		CitigroupValidator result = null;
		
		if (null != validatorClass && validatorClass.length() > 0) {

			// If the named class is not a CitigroupValidator, the cast throws ClassCastException
			// and it propagates to the caller.
			result = (CitigroupValidator) ClassResourceManager.createObject(validatorClass);

		}  else {

			result = new CitigroupValidator();
		}

		if (null != result) {
			// The configuration is requested from the current path on every call, so a path
			// changed through the setter applies to validators created afterwards.
			CitigroupValidatorConfiguration cgValidatorConf = CitigroupValidatorConfiguration.createCGValidatorConf(cgValidatorConfPath);
			result.setCgConf(cgValidatorConf);
		}	
		
		return result;
	}

	public String getCgValidatorConfPath() {
		return cgValidatorConfPath;
	}

	public void setCgValidatorConfPath(String cgValidatorConfPath) {
		this.cgValidatorConfPath = cgValidatorConfPath;
	}

	
	
		
}
