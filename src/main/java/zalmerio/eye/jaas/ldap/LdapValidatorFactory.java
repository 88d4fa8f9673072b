/*
 * Builds LdapValidator instances from an XML configuration element. setConfiguration reads an
 * optional custom validator class and an LDAP configuration path, and updateConfiguration writes
 * them back. createValidator instantiates the class and injects an LdapConfiguration newly created
 * from the path on every call.
 */
package zalmerio.eye.jaas.ldap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.util.XMLUtil;

public class LdapValidatorFactory extends ZalmerioValidatorFactory 
{
    protected static final String VALIDATOR_CLASS_ATT = "validatorClass";
    protected static final String LDAP_CONF_PATH_ATT = "ldapConfPath";
    
    protected String validatorClass; 
    protected String ldapConfPath;
    
    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // A blank or whitespace-only class name is stored as null, so createValidator falls back
        // to plain LdapValidator.
        validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
        if(validatorClass != null && validatorClass.trim().length() == 0)
        {
            validatorClass = null;
        }
        ldapConfPath = XMLUtil.getAttribute(elem, LDAP_CONF_PATH_ATT, null);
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
        if(ldapConfPath != null)
        {
            elem.setAttribute(LDAP_CONF_PATH_ATT, ldapConfPath);
        }
    }
    
    public Validator createValidator(SecurityInfo info) throws Exception
    {
    	LdapValidator result = null;
        if(validatorClass != null && validatorClass.length() > 0)
        {
            // The named class must extend LdapValidator, otherwise the cast throws
            // ClassCastException out of createValidator.
            result = (LdapValidator) ClassResourceManager.createObject(validatorClass);
        }
        else
        {
            result = new LdapValidator();
        }
        if(result != null)
        {
            // A null path goes straight to createLdapConf, the same call validate makes when no
            // configuration was injected.
            LdapConfiguration ldapConf = LdapConfiguration.createLdapConf(ldapConfPath);
            result.setLdapConf(ldapConf);
            
        }
        return result;
        
    }

    /**
     * @return Returns the ldapConfPath.
     */
    public String getLdapConfPath()
    {
        return ldapConfPath;
    }
    /**
     * @param ldapConfPath The ldapConfPath to set.
     */
    public void setLdapConfPath(String ldapConfPath)
    {
        this.ldapConfPath = ldapConfPath;
    }
}
