/*
 * Keeps one shared login state: a static instance holds the currently authenticated UserSecurity
 * plus a map of arbitrary attributes. login stores the result of the inherited autenticate and
 * logout clears it. checkForPermission then reads that stored user.
 */
package zalmerio.eye.security;

import java.util.HashMap;

public class ApplicationSecurityManager extends BaseSecurityManager{
    private static ApplicationSecurityManager manager = new ApplicationSecurityManager();
    
    private UserSecurity user;
    
    private HashMap attributes = new HashMap();
    
    protected ApplicationSecurityManager(){
       
    }
    
    public static ApplicationSecurityManager getInstance(){
        return manager;
    }	
    
    public boolean logout() throws Exception{
        user = null;
        return true;
    }
    
    public UserSecurity getUserSecurity(){
        return user;
    }
    
    public boolean login(String username, String password) throws Exception{
        user = autenticate(username, password);
        return user != null;
    }
    
    /**
     * Everyone passes while security is disabled; with no logged-in user, or an invalid one, the
     * answer is false rather than the permissive default of isHavePermission.
     */
    public boolean checkForPermission(String permission){
        //Check for security enabled;
        if (!ZalmerioSecurityManager.getInstance().isEnabled())
            return true;
        
        UserSecurity security = getUserSecurity();
        if (security != null && security.isValid())
            return isHavePermission(security, permission);
        
        return false;
    }
    
    public Object getAttribute(String key){
        return attributes.get(key);
    }
    
    public void setAttribute(String key, Object value){
        attributes.put(key, value);
    }
    
    public void removeAttribute(String key){
        attributes.remove(key);
    }
}
