package zalmerio.ext.citigroup.security.jaas;

import com.citi.cibtech.elf.elfentitlements.service.ELFEntitlementsImpl;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.ext.citigroup.security.thirdparty.CitiGroupEntitlement;
import zalmerio.ext.citigroup.security.validator.CitigroupValidator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.base.ZalmerioAuthenticatorFactory;
import zalmerio.eye.jaas.base.ZalmerioMemoryRealm;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.siteminder.SiteminderConfiguration;
import zalmerio.eye.jaas.siteminder.SiteminderValidatorFactory;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Citigroup authentication realm
 */
public class CitiGroupRealm extends ZalmerioMemoryRealm
{
    /**
     * Either this or cgEntitlement must be set for getUser to resolve roles.
     */
    ELFEntitlementsImpl citigroupEntitlement;
    
    CitiGroupEntitlement cgEntitlement;
    
    /**
     * Maps user roles to ZalmeRio policies
     * <ROLE>=<POLICY>
     */
    Properties roleToPolicy = new Properties();
    
    /**
     * Maps user roles to admins and developers 
     * <ROLE>=<POLICY>
     */
    Properties roleToAdmin = new Properties();
    
    /**
     * Maps user roles to groups
     * <ROLE>=<GROUP>
     */
    Properties roleToGroup = new Properties();
    
    /**
     * The pattern to extract the application id parameter from the request query string
     * Application~(\d+)
     */
    protected String applicationParameterPattern = "Application~(\\d+)";
    
    /**
     * The keys for the user header value
     * sm_userdn
     */
    protected String userHeaderKey = "sm_userdn";
    
    /**
     * The pattern for extracting the user ID from the header value
     * ritsid=(\d+)
     */
    protected String userIdPattern = "ritsid=(\\d+)";
    
    /**
     * The name of the cookie that contains the full name of the user
     */
    protected String fullNameCookieName = "cts_fullname";
    
    /**
     * The name of the guest account role
     */
    protected String guestAccount;
    
    /**
     * Use the guest account role when user is missing
     * true
     */
    protected boolean useGuestAccount = true;

    protected Properties userNames = new Properties();
    
    public static final String USER_NAMES_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cgUserNames.properties";
    
    protected FileWatcher fileChange = new FileWatcher(CitiGroupRealm.USER_NAMES_FILE);
    
    private static Logger log = Logger.getLogger(CitiGroupRealm.class);
    
    /**
     * Default constructor
     */
    public CitiGroupRealm()
    {
        loadUserNames();
    }
    
    /**
     * Creates a new instance of CitiGroupRealm based on JAAS users, groups and policies files
     * @param usersFile JAAS users file
     * @param groupsFile JAAS groups file
     * @param policiesFile JAAS policies file
     */
    public CitiGroupRealm(File usersFile, File groupsFile, File policiesFile)
    {
        // The no-argument constructor runs first, so user names are loaded before the JAAS files
        // are set.
        this();
        this.usersFile = usersFile;
        this.groupsFile = groupsFile;
        this.policiesFile = policiesFile;
        
        // The inherited watcher is pointed at the three JAAS files. The names file has its own
        // watcher, fileChange.
        watcher.setFiles(new File[] { usersFile, groupsFile, policiesFile });
    }
    
    /* (non-Javadoc)
     * @see zalmerio.eye.jaas.base.ZalmerioMemoryRealm#getUser(java.lang.String)
     */
    @Override
    public ZalmerioUser getUser(String name)
    {
        return super.getUser(name);
    }
    
    /* (non-Javadoc)
     * @see zalmerio.eye.jaas.base.ZalmerioMemoryRealm#getUser(java.lang.String, javax.security.auth.callback.CallbackHandler)
     */
    @Override
    public ZalmerioUser getUser(String name, CallbackHandler callbackHandler) throws Exception
    {
        String userName = null;
        // Both entitlement sources being null ends the lookup early, because the role lookup
        // further down needs at least one of them. A missing callback handler also ends it early,
        // because without it there is no request to read the user from.
        if((citigroupEntitlement == null && cgEntitlement == null) || callbackHandler == null)
        {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "citigroupEntitlement AND cgEntitlement is null OR callbackHandler is null");
            return null;
        }
        
        // For a user already known to the realm, the visible applications are collected through a
        // throwaway context. setApplication uses them to turn bare ids into full metadata ids.
        ZalmerioUser user = getUser(name);
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "ZalmeRio user found - " + user);
        MetaData []userApps = null;
        if(user != null)
        {
            UserContext tmpUserContext = new UserContext();
            SecurityPrincipal principal = new SecurityPrincipal(user, new CitigroupValidator());
            tmpUserContext.setUser(new UserSecurity(principal, WebSecurityManager.getInstance(), true));
            userApps = SiteManagment.getInstance().getMetaDataMgr().getAllSystemMetaDatas(tmpUserContext);
        }
        Callback []callbacks = new Callback[1];
        
        callbacks[0] = new RequestCallback();

        HttpServletRequest request = null;
        UserContext userContext = null;
        String fullName = null;
        try
        {
            // Only the RequestCallback is asked for. A failure here is logged and then handled by
            // the null-request check below.
            callbackHandler.handle(callbacks);
            request = ((RequestCallback)callbacks[0]).getRequest();
        }
        catch(Exception e)
        {
           log.error("failed to get request from callback handler", e);
        }
        
        if(request == null)
        {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "request is null, returning null");
            return null;
        }
        
        AuthenticatorFactory factory = ZalmerioSecurityManager.getInstance().getAuthenticatorFactory();
        // The siteminder settings are only available when the factory is a
        // ZalmerioAuthenticatorFactory with a "siteminder" validator. Otherwise the cookie and
        // request-parameter lookups are skipped.
        ZalmerioAuthenticatorFactory zalmerioFactory = factory != null && factory instanceof ZalmerioAuthenticatorFactory ? (ZalmerioAuthenticatorFactory)factory : null;
        SiteminderConfiguration siteminderConf = null;
        if(zalmerioFactory != null)
        {
            SiteminderValidatorFactory siteminderFactory = (SiteminderValidatorFactory)zalmerioFactory.getValidatorById("siteminder");
            if(siteminderFactory != null)
                siteminderConf = SiteminderConfiguration.createSMConf(siteminderFactory.getSmConfPath());
        }

        String cookieName = siteminderConf == null ? null : siteminderConf.getCookieName();
        if(cookieName != null && cookieName.length() > 0)
        {
            Cookie []cookies = request.getCookies();
            if(cookies != null)
            {
                for(int i=0; i<cookies.length; i++)
                {
                    // Names are matched ignoring case, and the loop does not break, so the last
                    // matching cookie of each name wins. The full-name cookie is only read when a
                    // siteminder cookie name is configured.
                    if(cookies[i].getName().equalsIgnoreCase(cookieName))
                        userName = cookies[i].getValue();
                    if(cookies[i].getName().equalsIgnoreCase(fullNameCookieName))
                        fullName = cookies[i].getValue();
                }
            }
        }
        
        if(userName != null && userName.length() > 0)
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "found user in cookie " + userName);
        
        // The user name is taken from the first source that yields a non-empty value, in this
        // order: the siteminder cookie, the configured headers, the configured request parameters,
        // and finally the name argument.
        if(userName == null || userName.length() == 0)
        {
            if(userHeaderKey != null && userHeaderKey.length() > 0)
            {
                String header;
                String []keys;
                // The header keys are comma-separated, for example "sm_userdn,other_header".
                keys = userHeaderKey.split(",");
                for(int i=0; i<keys.length; i++)
                {
                    header = request.getHeader(keys[i]);
                    if(header != null && header.length() > 0)
                    {
                        // The loop stops at the first non-empty header even when the pattern finds
                        // no id in it. In that case userName stays null and the later header keys
                        // are not tried.
                        userName = getUserFromHeader(header);
                        break;
                    }
                }
            }
            if(userName != null && userName.length() > 0)
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "found user in header " + userName);
            
        }
        
        String userRequestHeaderKey = siteminderConf != null ? siteminderConf.getUserHttpRequestKey() : null;

        if(userName == null || userName.length() == 0)
        {
            if(userRequestHeaderKey != null && userRequestHeaderKey.length() > 0)
            {
                // The parameter keys are comma-separated, and the first key with a non-empty value
                // wins.
                String []keys = userRequestHeaderKey.split(",");
                for(int i=0; i<keys.length; i++)
                {

                    userName = request.getParameter(keys[i]);
                    if(userName != null && userName.length() > 0)
                        break;
    
                }
            }
            
            if(userName != null && userName.length() > 0)
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "found user in request " + userName);
        }
        
        if(userName == null || userName.length() == 0)
            userName = name;

        if(userName == null || userName.length() == 0)
        {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "the user name is null, returning null");
            return null;
        }

        String applicationIdStr = "";
        String queryStr = request.getQueryString();
        userContext = UserEnvironment.getUserContext(request);
        
        UserEnvironment env = UserEnvironment.getUserEnvironment(request);
        env.setUserContext(userContext);
        
        if(queryStr != null)
            applicationIdStr = setApplication(queryStr, userContext, userApps);

        // With no query string, or no match, the application id becomes 0.
        if(applicationIdStr == null || applicationIdStr.length() == 0)
            applicationIdStr = "0";

        int applicationId;
        
        try
        {
            // A custom pattern can capture a comma list such as "12,34". That does not parse as an
            // int, so the entitlement lookup uses 0, while the include set still holds both ids.
            applicationId = Integer.parseInt(applicationIdStr);
        }
        catch(Exception e)
        {
            applicationId = 0;
        }

        // Whenever the full-name cookie is present, the decoded value is stored under the user
        // name and the whole names file is rewritten.
        if(fullName != null)
        {
            userNames.setProperty(userName, decodeFromHtml(fullName));
            saveUserNames();
        }
        
        // Users unknown to the realm get a temporary user. The display name comes from the names
        // file, then the name argument, then the resolved user name.
        if(user == null)
        {
            // Reloads the names file first, so display names edited on disk are picked up.
            checkForChanged();
            user = new ZalmerioUser();
            user.setName(userName);
            
            String fn = userNames.getProperty(userName);
            
            if(fn == null && name != null && name.length() > 0)
                fn = name;
            
            if(fn == null)
                fn = userName;
            
            user.setDisplayName(fn);
            user.setTemporery(true);
        }
        

        // When both entitlement objects are set, cgEntitlement is used and citigroupEntitlement is
        // ignored.
        String role = cgEntitlement != null ? cgEntitlement.getApplicationIDandRole(userName, applicationId) : 
            citigroupEntitlement.getApplicationIDandRole(userName, applicationId);
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "get user from realm: user=" + userName + ", application=" + applicationId + ", role=" + (role == null ? "" : role));
        // A null, empty or "none" role (in any case) means no entitlement. With the guest account
        // disabled, the login fails. Otherwise the guest role is used, and the include set is set
        // from the guestAccount value.
        if(role == null || role.length() == 0 || role.toLowerCase().equals("none"))
        {
            if(!useGuestAccount)
            {
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "role is null, throwing exception");
                throw new FailedLoginException("");
            }
            role = guestAccount;
            setApplicationById(guestAccount, userContext);
        }
        
        // When guestAccount is unset, role stays null and the user is returned without any group
        // or policy.
        if(role != null)
        {
            // An unmapped role is used directly as the policy name, and likewise as the group name
            // below.
            String policyName = roleToPolicy.getProperty(role);
            if(policyName == null)
                policyName = role;
            
            ZalmerioPolicy policy = getPolicy(policyName);
            
            String isAdmin = roleToAdmin.getProperty(role);
            if(isAdmin == null)
                isAdmin = "false";

            String groupName = roleToGroup.getProperty(String.valueOf(role));
            if (groupName == null) 
            {
                groupName = role;
            }
            ZalmerioGroup group = getGroup(groupName);
            // A found group takes precedence, so the policy is only set directly when no group of
            // that name exists. The group is added only once per user.
            if(group != null)
            {
                if(user.getAssociatedGroup(groupName) == null)
                {
                    user.addAssociatedGroup(group, true);
                }
            }
            else if (policy != null)
            {
                user.setPolicy(policy);
            }            
            
        }
        
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "returning user - " + user);
        
        // For admins, any application filtering set above is replaced by an empty include set.
        if(userContext != null && user.isAdmin())
            resetApplication(userContext);
        
        return user;
        
    }
    
    private void saveUserNames()
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(new File(USER_NAMES_FILE));
            userNames.store(fos, "Citigroup user names");
            watcher.updateLastChanged();
        }
        catch(Exception e)
        {
            log.error("failed to save user names file", e);
        }
        finally
        {
            try
            {
                fos.close();
            }
            catch(Exception e)
            {
                
            }
        }
    }
    
    private void loadUserNames()
    {
        FileInputStream fis = null;
        File file = new File(USER_NAMES_FILE);
        // A missing file leaves the current names untouched; at construction they stay empty.
        if(!file.exists())
            return;
        
        try
        {
            fis = new FileInputStream(file);
            // The map is replaced before loading. A read error partway through therefore leaves a
            // partly filled map rather than the previous one.
            userNames = new Properties();
            userNames.load(fis);
        }
        catch(IOException e)
        {
            log.error("failed to read user names file", e);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch(Exception e)
            {
                
            }
        }
    }
    
    /**
     * Reloads the user names file if it has changed
     */
    protected synchronized void checkForChanged()
    {
        // Serialises reloads triggered by request handling, and reloads only when the watcher
        // reports a change.
        if(fileChange.isFileChanged(true))
            loadUserNames();

    }
    
    /**
     * Loads a mapping of roles to ZalmeRio policies from file
     * @param fileName The mapping file
     */
    public void loadRoleToPolicy(String fileName)
    {
        // A null, empty or missing file name keeps the existing mapping. A successful open
        // replaces it completely.
        if(fileName == null || fileName.length() == 0)
            return;
        
        File file = new File(fileName);
        if(!file.exists())
            return;
        
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            roleToPolicy = new Properties();
            roleToPolicy.load(fis);
        }
        catch(Exception e)
        {
            log.error("Failed to load role to policy mapping from " + fileName);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch(Exception e)
            {
                
            }
        }
    }
    
    /**
     * Loads a mapping of roles to admins and developers from file
     * @param fileName The mapping file
     */
    public void loadRoleToAdminOrDev(String fileName)
    {
        if(fileName == null || fileName.length() == 0)
            return;
        
        File file = new File(fileName);
        if(!file.exists())
            return;
        
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            roleToAdmin = new Properties();
            roleToAdmin.load(fis);
        }
        catch(Exception e)
        {
            log.error("Failed to load role to policy mapping from " + fileName);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch(Exception e)
            {
                
            }
        }
    }
    
    /**
     * Loads a mapping of roles to groups from file
     * @param fileName The mapping file
     */
    public void loadRoleToGroup(String fileName)
    {
        if(fileName == null || fileName.length() == 0)
            return;
        
        File file = new File(fileName);
        if(!file.exists())
            return;
        
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            roleToGroup = new Properties();
            roleToGroup.load(fis);
        }
        catch(Exception e)
        {
            log.error("Failed to load role to policy mapping from " + fileName);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch(Exception e)
            {
                
            }
        }
    }
    
    /**
     * Sets the user include set according to the application parameter in the query string
     * @param queryStr The request query string
     * @param userContext The user context
     * @return The application id
     */
    private String setApplication(String queryStr, UserContext userContext, MetaData []userApps)
    {
        String result = "";
        // An unset or empty pattern falls back to the default. The pattern must have a capture
        // group 1, and only the first match is used. For example, "x=1&Application~42" gives "42".
        String appPattern = (applicationParameterPattern != null && applicationParameterPattern.length() > 0) ? applicationParameterPattern : "Application~(\\d+)"; 
        Pattern p = Pattern.compile(appPattern);
        Matcher m = p.matcher(queryStr);
        if(m.find())
        {
            String applicationId = m.group(1);
            result = applicationId;
            if(applicationId != null && applicationId.length() > 0)
            {
                HashSet set = new HashSet();
                if(applicationId.indexOf(",") == -1)
                    set.add(applicationId);
                else
                {
                    String []apps = applicationId.split(",");
                    for(int i=0; i<apps.length; i++)
                        set.add(apps[i]);
                }

                // Each requested id is mapped to the first user application whose id starts with
                // "<id>_", for example "42" to "42_Sales". If nothing matches, the raw ids are
                // kept. If some match, the unmatched ones are dropped.
                if(userApps != null && userApps.length > 0)
                {
                    HashSet tmpSet = new HashSet();
                    Iterator it = set.iterator();
                    while(it.hasNext())
                    {
                        String setApp = (String)it.next();
                        for(int i=0; i<userApps.length; i++)
                        {
                            String appId = userApps[i].getId();
                            if(appId != null && appId.startsWith(setApp + "_"))
                            {
                                tmpSet.add(userApps[i].getId());
                                break;
                            }
                        }
                    }
                    if(tmpSet.size() > 0)
                        set = tmpSet;
                }
                
                userContext.setIncludeSet(set);
            }
            else
            {
                // An empty capture clears the include set. With no match at all, the include set
                // is left as it was and "" is returned.
                HashSet set = new HashSet();
                userContext.setIncludeSet(set);
            }
        }
        return result;
    }
    
    /**
     * Sets the user include set according to application id
     * @param applicationId The application id
     * @param userContext The user context
     */
    private void setApplicationById(String applicationId, UserContext userContext)
    {
        // A comma-separated value yields one entry per item, so "a,b" gives {"a","b"}.
        HashSet set = new HashSet();
        if(applicationId.indexOf(",") == -1)
            set.add(applicationId);
        else
        {
            String []apps = applicationId.split(",");
            for(int i=0; i<apps.length; i++)
                set.add(apps[i]);
        }
        userContext.setIncludeSet(set);
    }
    
    /**
     * Resets the user include set
     * @param userContext The user context
     * @return An empty string
     */
    private String resetApplication(UserContext userContext)
    {
        HashSet set = new HashSet();
        userContext.setIncludeSet(set);
        return "";
    }
    
    /**
     * Extracts the user id from a header string
     * @param headerStr The header string
     * @return The user id
     */
    private String getUserFromHeader(String headerStr)
    {
        String result = null;
        // An unset or empty pattern falls back to the default. With the default,
        // "cn=x,ritsid=12345,ou=y" yields "12345". No match yields null.
        String userIdP = (userIdPattern != null && userIdPattern.length() > 0) ? userIdPattern : "ritsid=(\\d+)";
        Pattern p = Pattern.compile(userIdP);
        Matcher m = p.matcher(headerStr);
        if(m.find())
        {
            String userId = m.group(1);
            result = userId;
        }
        return result;
    }
    
    /**
     * Replaces encoded spaces (%20) with spaces
     * @param s An encoded string
     * @return A decoded string
     */
    private String decodeFromHtml(String s)
    {
        if(s == null)
            return null;
        
        // Only %20 is decoded, and every other escape is kept as is.
        s = ZalmerioUtil.replaceAll(s, "%20", " ");
        
        return s;
    }

    /**
     * Gets the application id and role object
     * @return The application id and role object
     */
    public ELFEntitlementsImpl getCitigroupEntitlement()
    {
        return citigroupEntitlement;
    }

    /**
     * Sets the application id and role object
     * @param citigroupEntitlement The application id and role object
     */
    public void setCitigroupEntitlement(ELFEntitlementsImpl citigroupEntitlement)
    {
        this.citigroupEntitlement = citigroupEntitlement;
    }

    public CitiGroupEntitlement getCgEntitlement()
    {
        return cgEntitlement;
    }

    public void setCgEntitlement(CitiGroupEntitlement cgEntitlement)
    {
        this.cgEntitlement = cgEntitlement;
    }
    
    /**
     * Gets the pattern to extract the application id parameter from the request query string
     * @return The pattern to extract the application id parameter from the request query string
     */
    public String getApplicationParameterPattern()
    {
        return applicationParameterPattern;
    }

    /**
     * Sets the pattern to extract the application id parameter from the request query string.
     * The default value is "Application~(\d+)"
     * @param applicationParameterPattern The pattern to extract the application id parameter from the request query string
     */
    public void setApplicationParameterPattern(String applicationParameterPattern)
    {
        this.applicationParameterPattern = applicationParameterPattern;
    }

    /**
     * Gets the keys for the user header value
     * @return The keys for the user header value
     */
    public String getUserHeaderKey()
    {
        return userHeaderKey;
    }

    /**
     * Sets the keys for the user header value.
     * The default value is sm_userdn
     */
    public void setUserHeaderKey(String userHeaderKey)
    {
        this.userHeaderKey = userHeaderKey;
    }

    /**
     * Gets the pattern for extracting the user ID from the header value
     * @return The pattern for extracting the user ID from the header value
     */
    public String getUserIdPattern()
    {
        return userIdPattern;
    }

    /**
     * Sets the pattern for extracting the user ID from the header value.
     * The default value is ritsid=(\d+)
     */
    public void setUserIdPattern(String userIdPattern)
    {
        this.userIdPattern = userIdPattern;
    }

    /**
     * Gets the name of the guest account role
     * @return The name of the guest account role
     */
    public String getGuestAccount()
    {
        return guestAccount;
    }

    /**
     * Sets the name of the guest account role
     */
    public void setGuestAccount(String guestAccount)
    {
        this.guestAccount = guestAccount;
    }

    /**
     * Gets a flag for using the guest account role when user is missing
     * @return A flag for using the guest account role when user is missing
     */
    public boolean isUseGuestAccount()
    {
        return useGuestAccount;
    }

    /**
     * Sets a flag for using the guest account role when user is missing.
     * The default value is true
     */
    public void setUseGuestAccount(boolean useGuestAccount)
    {
        this.useGuestAccount = useGuestAccount;
    }

}
