/*
 * Lets a web request in without a password by reading the user name from values that a single
 * sign-on layer in front of the application puts on the request. validate gets the
 * HttpServletRequest through a RequestCallback and checks the servlet path against the protected
 * URLs. It then looks for a display name, a user name (from headers, then a named cookie, then
 * request parameters) and a group, and writes audit entries along the way. It may register the
 * user with ZalmerioSessionsManager to enforce a session limit, and it succeeds only when it has
 * found a non-empty user name. Subclasses supply the default configuration and can override the
 * decrypt hooks that each found value passes through.
 */
package zalmerio.eye.jaas.sso;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.base.AbstractZalmerioValidator;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.util.ZalmerioUtil;

public class SSOValidator extends AbstractZalmerioValidator {

	/**
	 * Set through setSSOConf. When it is null, validate and getGroupIdFromHeader each call
	 * createDefaultConf again.
	 */
	protected SSOConfiguration ssoConf;
    protected Logger log =  Logger.getLogger(getClass());
    
	/**
	 * Returns null here, so without setSSOConf or an override validate returns false before it
	 * reads the request.
	 */
	protected SSOConfiguration createDefaultConf() {
		// subclasses supply their default configuration
		return null;
	}


	public boolean validate(CallbackHandler callbackHandler) {
		if (callbackHandler == null) {
			return false;
		}
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new RequestCallback();
		SSOConfiguration conf = ssoConf != null ? ssoConf : createDefaultConf();
		if (conf == null) {
    	   return false;
		}
		try {
			// handle must fill the RequestCallback with the current request. An IOException or
			// UnsupportedCallbackException from it makes validate return false.
			callbackHandler.handle(callbacks);
		    HttpServletRequest request = ((RequestCallback) callbacks[0]).getRequest();
		    String protUrls = conf.getProtectedUrls(); 
		    String requestUrl = request.getServletPath();
		    // Requests whose servlet path is outside the protected list are refused before any
		    // user lookup.
		    if (!checkProtectedUrls(protUrls,requestUrl)) {
    			return false;
		    }
    		// displayName and username are inherited fields, and a value already set keeps its
    		// lookup from running. Keys are tried from left to right and the first non-empty
    		// header wins: with "A,B", header B is used only when A is missing or empty.
    		if (displayName == null || displayName.length() == 0) {
    			String displayNameHeaderKey = conf.getDisplayNameHeaderKey();
    			if (displayNameHeaderKey != null && displayNameHeaderKey.length() > 0) {
    				String[] keys = displayNameHeaderKey.split(",");
    				for (int i=0;i<keys.length;i++) {
	    				displayName = request.getHeader(keys[i]);
	    				if (displayName != null && displayName.length() > 0) {	    					
	    					displayName = decryptHeaderToken(displayName);
	    					break;
	    				}
    				}
    			}
    		}
    		
    		// Suffix for audit messages: a display name X gives " (X)", and no display name gives
    		// "".
    		String auditDisplayName = (displayName != null && displayName.length() > 0) ? ( " ("+ displayName + ")"):"";
    		
    		if (username == null || username.length() == 0) {
    			String userHeaderKey = conf.getUserHeaderKey();
    			if (userHeaderKey != null && userHeaderKey.length() > 0) {
    				String[] keys = userHeaderKey.split(",");
    				for (int i=0;i<keys.length;i++) {
	    				username = request.getHeader(keys[i]);
	    				if (username != null && username.length() > 0) {	    					
	    					username = decryptHeaderToken(username);
	    					break;
	    				}
    				}
    			}
    			if (username != null && username.length() > 0) {
    				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Found user in header "+ username + auditDisplayName);
    			}
    		}
    		// Cookie names are compared without regard to case, and the loop does not stop at a
    		// match, so the last cookie with that name sets the value. Unlike the header and
    		// parameter cases, this find is audited only when debugLevel is above 0.
    		if (username == null || username.length() == 0) {
    			String cookieName = conf.getCookieName();
    			if (cookieName != null && cookieName.length() > 0) {
	    			Cookie cookies[] = request.getCookies();
		            if (cookies != null) {
		            	for (int i=0;i<cookies.length;i++) {
		            		if (cookies[i].getName().equalsIgnoreCase(cookieName)) {
		            			username = cookies[i].getValue();
			    				if (username != null && username.length() > 0) {	    					
			    					username = decryptCookieToken(username);
			    				}
		            		}
		            	}
		            }
    			}
    			if (username != null && username.length() > 0 && conf.getDebugLevel() > 0) {
    				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"Found user in cookie "+ username + auditDisplayName);
    			}
    		}

			// Last fallback: request parameters named by userHttpRequestKey. Their values go
			// through decryptHeaderToken, not the cookie hook.
			if (username == null || username.length() == 0) {
    			String userHttpRequestKey = conf.getUserHttpRequestKey();
    			if (userHttpRequestKey != null &&  userHttpRequestKey.length() > 0) {
    				
    				String[] keys = userHttpRequestKey.split(",");
    				for (int i=0;i<keys.length;i++) {
	    				username = request.getParameter(keys[i]);
	    				if (username != null && username.length() > 0) {	    					
	    					if (username != null && username.length() > 0) {
	    						username = decryptHeaderToken(username);
	    					}
	    					break;
	    				}
    				}
    			}
    			if (username != null && username.length() > 0) {
    				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"Found user in request "+ username + auditDisplayName);
    			}
    		}

    		// search for the group
    		String groupHeaderKey = conf.getGroupHeaderKey();
    		String groupName = null;
    		// Only the first header with a non-empty value is examined, and the loop breaks there
    		// even if no group id comes out of it. A found group replaces associatedGroups with an
    		// array of one element.
    		if (groupHeaderKey != null && groupHeaderKey.length() > 0) {
    			String [] keys = groupHeaderKey.split(",");
    			for (int i=0;i<keys.length;i++) {
	    			String header = request.getHeader(keys[i]);
	    			if (header != null && header.length() > 0) {
	    				groupName = getGroupIdFromHeader(header);
	    				if (groupName != null && groupName.length() > 0) {
	    					
	    					groupName = decryptHeaderToken(groupName);
	    					
	    					associatedGroups = new String[1];
	    					associatedGroups[0] = groupName;
	    				}
	    				break;
	    			}
    			}
    		}
    		boolean isAdmin = false;
    		if (groupName != null && groupName.length() > 0) {
    			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"Found group in header "+ groupName);
    			// Exact, case-sensitive match. The flag is used only when the session manager is
    			// updated below.
    			if (groupName.equals("administrators")) {
    				isAdmin = true;
    			}
    		}
    		

    		boolean printHeaders = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jaas.sso.printHeaders", false);
    		// The request dump runs when debugLevel is above 0 or when the jaas.sso.printHeaders
    		// property is true. Level 1 lists only names, with each cookie's domain shown in
    		// parentheses. Level 2 or the property also adds values, with null written as "".
    		if (conf.getDebugLevel() > 0 || printHeaders) { 
    			StringBuffer buffer = new StringBuffer("sso validators headres = ");
    			boolean isFirst = true;
    			Enumeration e = request.getHeaderNames();
    			while (e.hasMoreElements()) {
    				String key = e.nextElement().toString();
    				String value = request.getHeader(key);
    				if (!isFirst) {
    					buffer.append(",");
    				} else {
    					isFirst = false;
    				}
    				buffer.append(key);
    				if (conf.getDebugLevel() == 2  || printHeaders ) {
    					buffer.append("=");
        				buffer.append( value == null ? "" : value);
    				}
    			}
    			buffer.append(" , sso validators cookies = ");
    			
    			Cookie cookies[] = request.getCookies();
	            if (cookies != null && cookies.length > 0) {
	                isFirst = true;
		            for (int i=0;i<cookies.length;i++) {
	    				String key = cookies[i].getName();
	    				String value = cookies[i].getValue();
	    				String domain = cookies[i].getDomain();
	    				if (!isFirst) {
	    					buffer.append(",");
	    				} else {
	    					isFirst = false;
	    				}
	            		buffer.append(key);
	            		buffer.append("(").append(domain).append(")");
	    				if (conf.getDebugLevel() == 2  || printHeaders) {
	    					buffer.append("=");
	        				buffer.append( value == null ? "" : value);
	    				}
	            	}
		        }
	            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,buffer.toString());

    		}
    		ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();
    		//if there is a callbackhandler, set error messages and create the user session and check if it's allowed
    		WebCallbackHandler webCallbackHandler = null;    
    		// Session limiting runs only for a WebCallbackHandler and only when the maximum is
    		// positive. It runs before the user-name check, so updateSessionUser can receive a
    		// null or empty name.
    		if (callbackHandler instanceof WebCallbackHandler && ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS > 0) {     			
    			webCallbackHandler = (WebCallbackHandler) callbackHandler;
	    		if (request != null) {
			    	
	    			HttpSession session = request.getSession();
	    			if (session != null) {
	    				String address = request.getRemoteAddr();
	    				String host = request.getRemoteHost();
	    				if (address != null && address.length() > 0) {
		    				try {
					    		// Reverse lookup of the client IP. If it fails, host keeps
					    		// getRemoteHost's value, and an empty result also falls back to
					    		// getRemoteHost.
					    		host = InetAddress.getByName(address).getHostName();
		    				}
		    				catch (Exception e) {
		    					log.error("Failed to get host name from ip "+address, e);
		    				}
	    				}
	    				if (host == null || host.length()==0){
	    					host = request.getRemoteHost();
	    				}
	    			    boolean userSessionAllowed = zalmerioSessionsMgr.updateSessionUser(session, username, isAdmin,address,host);
				    	// should we go on or not.
				    		
				    	if (!userSessionAllowed) {
				    		// Marks the handler so the caller can report the session limit instead
				    		// of a wrong user.
				    		webCallbackHandler.setMaxUserSessionsExceeded();
				    		return false;
				    	}
	    			}
		    		
	    		}
    		}
		    // Success depends only on a non-empty user name; the display name and group are
		    // optional.
		    isValidate = (username != null && username.length()>0);
		    if (!isValidate && webCallbackHandler != null) {
	    		webCallbackHandler.setWrongUserOrPassword();
	    	}
		    
		} catch (IOException e) {
			return false;
		} catch (UnsupportedCallbackException e) {
			return false;
		}

		
	    
		return isValidate;
	}


	public SSOConfiguration getSSOConf() {
		return ssoConf;
	}


	public void setSSOConf(SSOConfiguration ssoConf) {
		this.ssoConf = ssoConf;
	}
    
    private boolean checkProtectedUrls (String protectedUrlString, String urlPath) {
    	if (protectedUrlString == null || protectedUrlString.length() == 0) {
    		// if none protected are declared we assume that all are protected
    		return true;
    	}
    	if (urlPath == null) {
    		return false;
    	}
    	String[]urls = protectedUrlString.split(",");
    	if (urls == null) {
    		return false;
    	}
	    for (int i = 0; i < urls.length; i++) {
	    	String url = urls[i];
	    	url = ZalmerioUtil.replaceAll(url, "*",".*");
		    if ( Pattern.matches(url, urlPath) ) {
				return true;
			}
	     }
		    
	     return false;
    }
    
    /**
     * {0} becomes a (\w+) capture group. With the pattern "cn={0}," the header
     * "uid=x;cn=staff,ou=g" yields "staff". The first try needs one or more non-word characters
     * right before the pattern; if that finds nothing, the plain pattern is searched anywhere.
     * Null means no pattern is set or nothing matched.
     */
    private String getGroupIdFromHeader (String headerStr) {
    
		SSOConfiguration conf = ssoConf != null ? ssoConf : createDefaultConf();
		String groupIdPattern = conf.getGroupIdPattern();
		if (groupIdPattern == null || groupIdPattern.length() == 0) {
    		// no pattern configured, no group can be extracted
    		return null;
    	}
		groupIdPattern = ZalmerioUtil.replaceAll(groupIdPattern, "{0}" , "(\\w+)");
		Pattern p = Pattern.compile("[\\W]+"+groupIdPattern);
	    Matcher m = p.matcher(headerStr);
	    if (m.find()) {
	    	return m.group(1);
	    }
		p = Pattern.compile(groupIdPattern);
	    m = p.matcher(headerStr);
	    if (m.find()) {
		    return m.group(1);
	    }
	    return null;
	     
    }
    
    /**
     * Returns the token as given. It is applied to header, parameter and group values, and
     * subclasses can override it to decode them.
     */
    protected String decryptHeaderToken(String token)
    {
    	return token;
    }
    
    /**
     * Returns the token as given; only cookie values pass through this hook.
     */
    protected String decryptCookieToken(String token)
    {
    	return token;
    }
}
