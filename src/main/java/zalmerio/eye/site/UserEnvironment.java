/*
 * Keeps one per-session store of user state for the web site, looked up through the static
 * getUserEnvironment under the session attribute USER_ENV_PARAMETER and created lazily with a CSRF
 * token. Static helpers such as getUserContext, getUserProp and getUserAppsManager all go through
 * that lookup, then build their objects lazily and cache them on the stored instance, so later
 * calls in the same session reuse them. Temporary attributes are read-once by default, while
 * global ones last for the session. Most collaborators are transient, so after the session is
 * serialized they come back null and the lazy getters rebuild them; the CSRF token is regenerated
 * on the next lookup.
 */
package zalmerio.eye.site;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerRequest;
import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.managment.ApplicationComponent;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.controllers.SiteWizardController;
import zalmerio.eye.site.main.MainViewModel;
import zalmerio.eye.system.MessageTip;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.UserData;

/**
 * Class to hold all the data necessary to a user per session
 */
public class UserEnvironment implements Serializable {
	
	static final long serialVersionUID = 8650140143925858L;

	/**
	 * Session attribute name under which the environment is stored and looked up.
	 */
	public static final String USER_ENV_PARAMETER = "UserEnvironment";
	
	private transient UserData userData;
	
	/**
	 * Used by executors
	 */
	protected transient ProgressRunner progressRunner;
	
	/**
	 * Temporary attributes, removed when read by default
	 */
	protected HashMap tempAttributes = new HashMap();
	
	/**
	 * Global attributes, live for the entire session
	 */
	protected HashMap globalAttributes = new HashMap();
	
	
	/**
	 * Transient fields like this one are null after deserialization, and getHist,
	 * getSearchValuesMgr and getUserSearches recreate them on demand.
	 */
	protected transient UserHistory hist = new UserHistory();
	
	protected transient SearchValuesMgr searchMgr = new SearchValuesMgr();    
	protected transient UserSearches searches = new UserSearches();
	protected transient ApplicationComponent selectedComponent;
	protected transient UserContext userContext;
	protected transient MainViewModel mainViewModel;
	protected transient ViewContext viewContext;
	/**
	 * The constructor sets this to the creation time in milliseconds, and nothing in this class
	 * changes it afterwards.
	 */
	protected long wizardWindowId;
	
	protected UserEnvironment mainEnv; 
	
	protected transient UserProperties userProp = null;
	protected List userTips = null;
	
	protected transient IssueTracking issueTracking = null;
	protected transient UserAppsManager userAppsManager = null;
	
	/**
	 * Transient, so a deserialized environment loses it; getUserEnvironment regenerates it when it
	 * finds it null.
	 */
	protected transient String csrfToken = null;
	
	protected transient boolean appLoaded = false; //flag to indicate that app has been loaded
	
	/**
	 * Holds the JWT only while the user context has no user; see setJwtToken.
	 */
	private String jwt;
	
	public UserEnvironment() {
		wizardWindowId = System.currentTimeMillis();
	}
	
	protected static final Logger log = Logger.getLogger(UserEnvironment.class);
	
	
	/**
	 * Returns the session's stored environment, creating and storing one with a fresh CSRF token
	 * on first use. With a null request or no existing session (getSession(false) does not create
	 * one), a new unstored environment with no CSRF token is returned, so anything cached on it is
	 * lost after the call.
	 */
	public static UserEnvironment getUserEnvironment(HttpServletRequest request) {
	    if (request == null) {
	        return createUserEnvironment();
	    }
	    else {
            HttpSession session = request.getSession(false);

            if (session != null) {
                UserEnvironment result = (UserEnvironment) session.getAttribute(USER_ENV_PARAMETER);
                if (result == null) {
                    result = createUserEnvironment();
                    result.generateCSRFToken();
                    session.setAttribute(USER_ENV_PARAMETER, result);
                } else {
                    // A null token shows up after the session was deserialized, because the field
                    // is transient.
                    if (result.getCsrfToken() == null) {
                        // the stored environment has no CSRF token, generate one
                        result.generateCSRFToken();
                    }
                }
                return result;
            } else {
                return createUserEnvironment();
            }
        }
	}
	
	protected static UserEnvironment createUserEnvironment() {
		return new UserEnvironment();
	}
	
	/**
	 * Sets csrfToken to the constant "NoToken" when enhanced security mode is off and the
	 * zalmerio.eye.security.useCsrfToken property (default true) is false; otherwise it fills
	 * csrfToken with the hex form of 32 random bytes.
	 */
	protected void generateCSRFToken() {
	     
	    boolean USE_CSRF_TOKEN = Configuration.getInstance()
                .getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.useCsrfToken", true);
	    
	    if (!ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() &&
	            !USE_CSRF_TOKEN) {
	        csrfToken = "NoToken";
	    }
	    else {
    	    SecureRandom sr = null;
    	    byte[] random = new byte[32];
    	      	    	    
    	    try {
    	    	sr = SecureRandom.getInstance("SHA1PRNG"); 
                sr.nextBytes (random); //generate a random sequence based on the SHA1PRNG algorithm     	    	    
    	    	csrfToken = ZalmerioUtil.bytesToHex(random);
    	    }
    	    catch (Throwable e) {
    	    	log.error("Failed to generate CSRF Token", e);
    	    }
	    }

	}

	/**
	 * Clears the temporary attributes of the environment
	 */
	public void clear() {
		clearTempAttributes();
	}
	
	public void clearTempAttributes() {
		tempAttributes.clear();
	}
	
	/**
	 * Reads are destructive by default: a second call with the same key returns null unless the
	 * value was set again.
	 */
	public Object getTempAttribute(String key) {
		return getTempAttribute(key, true);
	}
	
	public Object getTempAttribute(String key, boolean doRemove) {
		Object result = tempAttributes.get(key);
		if (doRemove) {
			removeTempAttribute(key);
		}
		return result;
	}
	
	public void setTempAttribute(String key, Object value) {
		tempAttributes.put(key, value);
	}
	
	public void removeTempAttribute(String key) {
		tempAttributes.remove(key);
	}
	
	public void clearGlobalAttributes() {
		globalAttributes.clear();
	}
	
	public Object getGlobalAttribute(String key) {
		return globalAttributes.get(key);
	}	

	public void setGlobalAttribute(String key, Object value) {
		globalAttributes.put(key, value);
	}	
	
	public void removeGlobalAttribute(String key) {
		globalAttributes.remove(key);
	}
	
	public ProgressRunner getProgressRunner() {
		return progressRunner;
	}
	
	public void setProgressRunner(
			ProgressRunner progressRunner) {
		this.progressRunner = progressRunner;
	}
	
	public void removeProgressRunner() {
		setProgressRunner(null);
	}

	public UserHistory getHist() {
		if (hist == null) {
			hist = new UserHistory();
		}
		return hist;
	}
	
	public void setHist(UserHistory hist) {
		this.hist = hist;
	}

	public SearchValuesMgr getSearchValuesMgr() {
		if (searchMgr == null) {
			searchMgr = new SearchValuesMgr();
		}
		
		return searchMgr;
	}
	
	public UserSearches getUserSearches() {
		if (searches == null) {
			searches = new UserSearches();
		}
		return searches;
	}
	
	public void setUserSearches(UserSearches searches) {
		this.searches = searches;
	}

	/**
	 * On first call this asks the application components manager for a component with a null id
	 * and caches the result, so later calls ignore the user argument until setSelectedComponent or
	 * deserialization resets the field.
	 */
	public ApplicationComponent getSelectedComponent(UserSecurity user) {
		if (selectedComponent == null) {
			selectedComponent = 
				SiteManagment.getInstance().getApplicationComponentsManager().getApplicationComponent(user, null, true);
		}
		return selectedComponent;
	}
	
	public void setSelectedComponent(UserSecurity user, String selectedComponentId) {
		// A null or empty id clears the selection, so the next getSelectedComponent call resolves
		// the null-id component again.
		if (selectedComponentId == null || selectedComponentId.length() == 0) {
			selectedComponent = null;
		}
		else {
			selectedComponent = 
				SiteManagment.getInstance().getApplicationComponentsManager().getApplicationComponent(user, selectedComponentId, true);		
		}
	}
	
	/**
	 * The controller is kept in the global attributes under CURRENT_CONTROLLER, so it stays across
	 * requests for the whole session; passing null removes it.
	 */
	public void setSiteWizardController(SiteWizardController controller) {
		if (controller == null) {
			removeGlobalAttribute("CURRENT_CONTROLLER");
		}
		else {
			setGlobalAttribute("CURRENT_CONTROLLER", controller);
		}
	}
	
	public SiteWizardController getSiteWizardController() {
		return (SiteWizardController)getGlobalAttribute("CURRENT_CONTROLLER");
	}
	
	public void removeSiteWizardController() {
		removeGlobalAttribute("CURRENT_CONTROLLER");
	}	
	
	/**
	 * Builds the context once per environment from the security user, session id, client address
	 * and host name, then caches it on the environment. Later calls only copy the CSRF token onto
	 * the user when the user has none, which covers a token regenerated after deserialization.
	 */
	public static UserContext getUserContext(HttpServletRequest request) {
		UserEnvironment env = getUserEnvironment(request);
		if (env.userContext == null) {
			env.userContext = new UserContext();
			env.userContext.setUser(WebSecurityManager.getInstance().getUserSecurity(request));
			
			//session id 
			HttpSession session = request.getSession(false);
			String sessionId = session != null ? session.getId() : null;
			
		    String address = request.getRemoteAddr(); 
		    String host = request.getRemoteHost(); 
		    if (host == null || host.length() == 0) {
		        host = request.getRemoteHost(); 
		    }      
		    
		    env.userContext.setSessionId(sessionId);
		    env.userContext.setClientIp(address);
		    env.userContext.setHostName(host);
		    
		    //for non admin users, schedule an update of saved searches to the user environment
		    if (env.userContext.getUser() != null && !env.userContext.getUser().isAdmin()) {
		        
		        // For non-admin users the saved-searches cache update runs on the general cache
		        // thread pool, so the context is returned before that update finishes.
		        boolean ignoreSavedSearchesInUserEnvironment = Configuration.getInstance()
	                    .getPropertiesManager().getPropertyAsBoolean("savedSearches.ignoreSavedSearchesInUserEnvironment", false);   //here we read directly from the global properties manager
		        
		        if (!ignoreSavedSearchesInUserEnvironment) {
		        
    		        UserContextUpdateRequest updateRequest = new UserContextUpdateRequest(env.userContext);
    		        updateRequest.setUpdateSavedSearchesCache(true);
    		        UserContextUpdater updater = new UserContextUpdater(updateRequest);
    		        Configuration.generalCacheThreadPool.submit(updater);
		        }
		    }		    		    
		    
		    // A null or empty token is not copied, while the "NoToken" placeholder is copied like
		    // any other value.
		    if (env.userContext.getUser() != null && StringUtil.isNotEmpty(env.getCsrfToken())) {
		        env.userContext.getUser().setCsrfToken(env.getCsrfToken());
		    }
		}
		else {
		    if (env.csrfToken != null && env.userContext.getUser() != null &&
		            env.userContext.getUser().getCsrfToken() == null) {
		        env.userContext.getUser().setCsrfToken(env.getCsrfToken());
		    }		    
		}
		
		return env.userContext;
	}
	
	
	/**
	 * Only the cached field is cleared, so the next getUserContext call rebuilds it from the
	 * request; objects already built with the old context, such as a cached main view model, are
	 * not rebuilt.
	 */
	public static void removeUserContext(HttpServletRequest request) {
	    UserEnvironment env = getUserEnvironment(request);
	    env.userContext = null;
	}
	
	public static String getCsrfToken(HttpServletRequest request) {
	    UserEnvironment env = getUserEnvironment(request);
	    return env.getCsrfToken();
	}

	public static String getCsrfTokenOrEmpty(HttpServletRequest request) {
        UserEnvironment env = getUserEnvironment(request);
        return env.getCsrfTokenOrEmpty();
    }
	
	public UserContext getUserContext() {
		return userContext;
	}
	
	public void setUserContext(UserContext context) {
	    this.userContext = context;
	}

	/**
	 * Synchronized so concurrent requests of one session create a single model. The model captures
	 * userContext as it is at creation, which is null if getUserContext has not run yet.
	 */
	public synchronized MainViewModel getMainViewModel() {
		if (mainViewModel == null) {
			mainViewModel = new MainViewModel();
			mainViewModel.setUserContext(userContext);
		}
		return mainViewModel;
	}

	public void setMainViewModel(MainViewModel mainViewModel) {
		this.mainViewModel = mainViewModel;
	}
	
	/**
	 * Returns the field without creating a model, so the result can be null.
	 */
	public MainViewModel getOriginalMainViewModel() {
		return mainViewModel;
	}

	public ViewContext getViewContext() {
		if (viewContext == null) {
			viewContext = createViewContext();
		}
		return viewContext;
	}

	/**
	 * Protected factory so subclasses can supply their own view context; the new context gets its
	 * default open slides set before first use.
	 */
	protected ViewContext createViewContext() {
		ViewContext result = new ViewContext();
		result.updateDefaultOpenSlides();
		return result;
	}	
	
	public void setViewContext(ViewContext viewContext) {
		this.viewContext = viewContext;
	}
	
	/**
	 * Reads the selectedComponent field directly without the lazy lookup in getSelectedComponent,
	 * so nothing is stored when no component has been resolved yet.
	 */
	public void setUsePage(String page) {
		ViewContext context = getViewContext();
		if (selectedComponent != null) {
			context.setUsePage(selectedComponent.getId(), page);
		}
	}
	
	public String getUsePage() {
		ViewContext context = getViewContext();
		if (selectedComponent != null) {
			return context.getUsePage(selectedComponent.getId());
		}
		return null;
	}		
	
	/**
	 * Without a selected component, a fresh AppViewContext is returned that is not stored in the
	 * view context, so changes to it are lost.
	 */
	public AppViewContext getAppViewContext() {
		ViewContext context = getViewContext();
		if (selectedComponent != null) {
			return context.getAppViewContext(selectedComponent.getId(), true);
		}
		return new AppViewContext();
	}

	public long getWizardWindowId() {
		return wizardWindowId;
	}
	
	public static UserProperties getUserProp(HttpServletRequest request) {
		UserEnvironment env = getUserEnvironment(request);
		if (env.userProp == null) {
			env.userProp = new UserProperties(UserEnvironment.getUserContext(request));			
		}
		return env.userProp;
	}

	/**
	 * Loads the tip list from the system config on first call, then removes and returns the first
	 * tip whose exclude pattern does not fully match the page. For example, with tip A excluding
	 * "admin.*" and tip B without a pattern, page "admin/x" returns B and keeps A, while a null
	 * page returns A. Returns null when no tip qualifies, and each tip is returned at most once.
	 */
	public MessageTip getNextTip(String currentPage) {
		if (userTips == null) {
			 userTips = ZalmeRioSystemMnager.getInstance().getConfig().getTipsList();
		}
		MessageTip result = null;
		if (userTips != null) {
			for (int i=0; i < userTips.size(); i++) {
				result = (MessageTip)userTips.get(i);
				if (currentPage == null || result.getExcludePagePattern() == null ||
						!result.getExcludePagePattern().matcher(currentPage).matches()) { 
					userTips.remove(i);
					return result;
				}
				// Reset so that a loop ending without a match returns null rather than the last
				// tip checked.
				result = null;
			}
		}
		return result;
	}
	
	public IssueTracking getIssueTracking() {
		return issueTracking;
	}
	
	public void setIssueTracking(IssueTracking issueTracking) {
		this.issueTracking = issueTracking;
	}	
	
	public static UserAppsManager getUserAppsManager(HttpServletRequest request) {
		return getUserEnvironment(request).getUserAppsManager();
	}
	
	/**
	 * While a dashboards upgrade is running (status other than -1), this polls every 100 ms for up
	 * to 10 seconds and returns null if the upgrade has not finished; interruptions are ignored
	 * and the wait continues. Otherwise it creates the manager from a request carrying the current
	 * user context and caches it.
	 */
	public UserAppsManager getUserAppsManager() {
		if (userAppsManager == null) {
		    
		    if (Configuration.DASHBOARDS_UPGARDE_STATUS != -1) {
		        //we are upgrading dashboards, wait for up to 10 seconds till the upgrade is done, and if not, return null to the caller
		        long timeToWaitForDashboardsUpgrade = 10000; 
		        long start = System.currentTimeMillis();
		        long curr = start;
		        
        		while (Configuration.DASHBOARDS_UPGARDE_STATUS != -1 && (curr - start) < timeToWaitForDashboardsUpgrade) {
        		    try {
                        Thread.sleep(100);   
                        curr = System.currentTimeMillis();
                    } catch (InterruptedException e) {
                    }
        		}
		        
        		if (Configuration.DASHBOARDS_UPGARDE_STATUS != -1) {
        		    //upgrade is still not done, just return null
        		    return null;
        		}
		    }
		    
			UserAppsManagerRequest request = new UserAppsManagerRequest();
			//pass the current user context to the new request
			request.setUserContext(userContext);
			return getUserAppsManager(request);
		}
		else {
			return userAppsManager;
		}
	}
	
	/**
	 * The request is used only when no manager is cached yet; an existing manager is returned
	 * whatever request is passed.
	 */
	public UserAppsManager getUserAppsManager(UserAppsManagerRequest request)  {
		if (userAppsManager == null) {
			userAppsManager = UserAppsManager.createUserAppsManager(request);
		}
		return userAppsManager;		
	}
	
	public void setUserAppsManager(UserAppsManager userAppsManager) {
		this.userAppsManager = userAppsManager;
	}

	public String getCsrfToken() {
		return csrfToken;
	}
	
	public String getCsrfTokenOrEmpty() {
	    return csrfToken == null ? "" : csrfToken;
	}

	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}	
	
	/**
	 * Yields "csrfToken=" with an empty value when there is no token.
	 */
	public String getUrlCsrfToken() {
		return "csrfToken=" + (csrfToken == null ? "" : csrfToken);
	}	
	
	public String addUrlCsrfToken(String url) {
		return addUrlCsrfToken(url, false);
	}
	
	/**
	 * Inserts the token as the first query parameter: with token T, "page.jsp?a=1" becomes
	 * "page.jsp?csrfToken=T&a=1" and "page.jsp" becomes "page.jsp?csrfToken=T". A null url, a url
	 * starting with "http" and a url already containing "csrfToken" come back unchanged. Without
	 * forceAddParameter, an empty url or a missing token also leaves the url as is; with
	 * forceAddParameter, a missing token is added as an empty value.
	 */
	public String addUrlCsrfToken(String url, boolean forceAddParameter) {
		if (url == null) {
			return url;
		}
		if (!forceAddParameter && (csrfToken == null || url.length() == 0)) {
			return url;
		}
		if (url.startsWith("http") || url.contains("csrfToken")) {
		    return url;
		}
        else if (!url.contains("?")) {
            // With an anchor but no query, the parameter text goes right after the #, in front of
            // the anchor's own text.
            if (url.contains("#")) {
                //insert the token right after the anchor sign
                int indexOf = url.indexOf("#");
                url = url.substring(0, indexOf + 1) + "csrfToken=" + (csrfToken == null ? "" : csrfToken) +  url.substring(indexOf+1, url.length());
            }
            else {
                url = url + "?csrfToken=" + (csrfToken == null ? "" : csrfToken);
            }
		}
		else {
            int indexOf = url.indexOf("?");
            url = url.substring(0, indexOf + 1) + "csrfToken=" + (csrfToken == null ? "" : csrfToken) + "&" +  url.substring(indexOf+1, url.length());
		}
		return url;
	}

	public boolean isAppLoaded() {
		return appLoaded;
	}

	public void setAppLoaded(boolean appLoaded) {
		this.appLoaded = appLoaded;
	}

	public UserProperties getUserProp() {
		return userProp;
	}
	
	/**
	 * The token goes on the security user when the user context has one, otherwise into the local
	 * jwt field. A value stored locally is not moved to the user once a user appears, and
	 * getJwtToken then reads the user's token instead.
	 */
	public void setJwtToken(String token) {
	    if (getUserContext() != null && getUserContext().getUser() != null) {
	        getUserContext().getUser().setJwtToken(token);
	    }
	    else {
	        this.jwt = token;
	    }
	}
	
	public String getJwtToken() {
	    if (getUserContext() != null && getUserContext().getUser() != null) {
            return getUserContext().getUser().getJwtToken();
        }
	    else {
	        return this.jwt;
	    }
	}

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }	
}
