/*
 * SSO validator whose default configuration comes from createSMConf(null); its typed accessors
 * cast the inherited SSO configuration to SiteminderConfiguration.
 */
package zalmerio.eye.jaas.siteminder;

import zalmerio.eye.jaas.sso.SSOConfiguration;
import zalmerio.eye.jaas.sso.SSOValidator;

public class SiteminderValidator extends SSOValidator
{
    protected SSOConfiguration createDefaultConf()
    {
        return SiteminderConfiguration.createSMConf(null);
    }
    
    public SiteminderConfiguration getSmConf()
    {
        return (SiteminderConfiguration) getSSOConf();
    }
    
    public void setSmConf(SiteminderConfiguration smConf)
    {
        setSSOConf(smConf);
    }
}
