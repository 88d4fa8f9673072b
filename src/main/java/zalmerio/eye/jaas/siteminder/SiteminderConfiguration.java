/*
 * SSO configuration for SiteMinder. The constructor sets the user header key to HTTP_SM_USER, and
 * createSMConf passes a fresh instance to createSSOConf along with the given path, or a fixed
 * default path when that is null or empty.
 */
package zalmerio.eye.jaas.siteminder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.sso.SSOConfiguration;

public class SiteminderConfiguration extends SSOConfiguration
{
    public static final String SITEMINDER_CONF_ELE = "SiteminderConf";
    
    public SiteminderConfiguration()
    {
        userHeaderKey = "HTTP_SM_USER";
    }

    
    public static SiteminderConfiguration createSMConf(String siteminderConfPath)
    {
        if(siteminderConfPath == null || siteminderConfPath.length() == 0)
        {
            siteminderConfPath = "conf/general/security/siteminderConf.xml";
        }
        return (SiteminderConfiguration) createSSOConf(siteminderConfPath, new SiteminderConfiguration());
        
    }

    /**
     * Gives the element name used when an empty configuration element is created for this type.
     */
    protected Element createEmptyElement(Document doc)
    {
        return doc.createElement(SITEMINDER_CONF_ELE);
    }
    
}
