/*
 * Builds SiteminderValidator instances from an XML configuration element, in the same way as the
 * LDAP factory. setConfiguration reads an optional custom validator class and a SiteMinder
 * configuration path, and updateConfiguration writes them back. createValidator instantiates the
 * class and injects a SiteminderConfiguration from createSMConf on every call.
 */
package zalmerio.eye.jaas.siteminder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.util.XMLUtil;

public class SiteminderValidatorFactory extends ZalmerioValidatorFactory
{
    protected static final String VALIDATOR_CLASS_ATT = "validatorClass";
    protected static final String SM_CONF_PATH_ATT = "siteminderConfPath";
    
    protected String validatorClass; 
    protected String smConfPath;
    
    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // A blank or whitespace-only class name is stored as null, so createValidator falls back
        // to plain SiteminderValidator.
        validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
        if(validatorClass != null && validatorClass.trim().length() == 0)
        {
            validatorClass = null;
        }
        smConfPath = XMLUtil.getAttribute(elem, SM_CONF_PATH_ATT, null);
    }
    
    public void updateConfiguration(Document doc, Element elem)
    {
        super.updateConfiguration(doc, elem);
        if (validatorClass != null)
        {
            elem.setAttribute(VALIDATOR_CLASS_ATT, validatorClass);
        }
        else
        {
            // A null class is written as an empty attribute, which setConfiguration reads back as
            // null. A null path writes nothing and leaves any existing attribute alone.
            elem.setAttribute(VALIDATOR_CLASS_ATT, "");
        }
        if(smConfPath != null)
        {
            elem.setAttribute(SM_CONF_PATH_ATT, smConfPath);
        }
    }
    
    public Validator createValidator(SecurityInfo info) throws Exception
    {
        SiteminderValidator result = null;
        if(validatorClass != null && validatorClass.length() > 0)
        {
            // The named class must extend SiteminderValidator, otherwise the cast throws
            // ClassCastException out of createValidator.
            result = (SiteminderValidator) ClassResourceManager.createObject(validatorClass);
        }
        else
        {
            result = new SiteminderValidator();
        }
        if(result != null)
        {
            // A null or empty smConfPath makes createSMConf use its fixed default path.
            SiteminderConfiguration smConf = SiteminderConfiguration.createSMConf(smConfPath);
            result.setSmConf(smConf);
            
        }
        return result;
        
    }

    /**
     * @return Returns the smConfPath.
     */
    public String getSmConfPath()
    {
        return smConfPath;
    }
    /**
     * @param smConfPath The smConfPath to set.
     */
    public void setSmConfPath(String smConfPath)
    {
        this.smConfPath = smConfPath;
    }
    
}
