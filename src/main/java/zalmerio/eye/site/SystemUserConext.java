/*
 * Supplies one shared UserContext whose user is a ZalmerioUser named and displayed as "system",
 * wrapped in a SecurityPrincipal and UserSecurity. The instance is built once, when the class
 * initialises, and getSystemUserContext always returns that same object.
 */
package zalmerio.eye.site;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.security.UserSecurity;

public class SystemUserConext extends UserContext 
{
	private static final SystemUserConext current = new SystemUserConext();
    
    
    /**
     * Sets the system user.
     */
    private SystemUserConext()
    {
        ZalmerioUser user = new ZalmerioUser("system");
        user.setDisplayName("system");
        UserSecurity security = new UserSecurity(new SecurityPrincipal(user), null);
        this.setUser(security);
    }
    
    /**
     * @return Returns the current.
     */
    public static SystemUserConext getSystemUserContext()
    {
        return current;
    }
}
