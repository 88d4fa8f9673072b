/*
 * Decides for each request whether to pass it down the filter chain, answer 403, or stop after a
 * failed permission check. init reads comma-separated lists from configuration into fields that
 * doFilter reads on every request: allowed URL prefixes, allowed static-file suffixes,
 * login-forward URLs, CSRF-exempt prefixes and, in enhanced security mode, blocked URLs. doFilter
 * normalizes the request path and matches it against these lists. It applies fixed rules for
 * /logic/, /reports/, /support/ and download URLs, then hands anything not yet allowed to
 * WebSecurityManager.checkForPermission. The lists are assigned only in init, so init must run
 * before doFilter.
 */
package zalmerio.eye.site.servlets.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.servlets.SendRedirectOverloadedResponse;

/**
 * The Filter to control restricted pages access  
 */
public class SessionFilter implements Filter {
  
  private static final Logger log = Logger.getLogger(SessionFilter.class);
  
  /**
   * Overwritten from configuration at the start of every doFilter call; when false, every request
   * passes through unchecked.
   */
  private boolean isActive;

  private ArrayList allowedStaticFilesList;
  /**
   * Stays 0 when the property is absent, so the matching loop never touches the null list; the
   * same holds for the other two counts.
   */
  private int numberOfAllowedStaticFiles;
  
  private ArrayList allowedUrlsList;
  private int numberOfAllowedUrls;
  
  private ArrayList loginForwardUrlsList;
  private int numberOfLoginForwardUrls;
  
  /**
   * Prefixes exempt from the CSRF check; null when the property is absent.
   */
  private ArrayList<String> allowedUrlsCsrfList;
  
  /**
   * Exact-match URLs answered with 403; built only in enhanced security mode when the property is
   * set, otherwise null.
   */
  private HashSet<String> blockEnhancedSecurityUrls;
  
  /**
   * Read once at class load; when true, the response handed down the chain is wrapped in
   * SendRedirectOverloadedResponse.
   */
  static boolean useHttps = Configuration.propertiesManager.getPropertyAsBoolean("zalmerio.eye.security.sessionFilter.responseRedirectUseHttps",false);
  /**
   * Class-wide default that init ANDs with enhanced security mode; because the field is static,
   * the result is shared by every instance.
   */
  static boolean checkCsrfToken = Configuration.propertiesManager.getPropertyAsBoolean("zalmerio.eye.security.checkCsrfToken.default",false);

  public void destroy() {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, 
                                                          ServletException {
                                                                
    ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();  
    PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
    isActive = propertiesManager.getPropertyAsBoolean("zalmerio.eye.security.sessionFilter.isActive",false);
 
    
    // Skips all checks when the filter is inactive, when security is enabled but no allowedUrls
    // property was configured, or when security is enabled and isEnablingSecurity is true.
    if (!isActive ||
         (securityManager.isEnabled() && allowedUrlsList == null) ||
         (allowedUrlsList != null && securityManager.isEnabled() && securityManager.isEnablingSecurity())) {
      if (!useHttps){
        chain.doFilter(req, res);
      } else {
        chain.doFilter(req, new SendRedirectOverloadedResponse((HttpServletRequest)req, (HttpServletResponse)res)); 
     }
      return;
    }
    
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    
    boolean useRequestURIInWar = propertiesManager.
                                              getPropertyAsBoolean("zalmerio.eye.security.sessionFilter.useRequestURIInWar", true);
    
    // In a WAR deployment with the flag true this is the full request URI including the context
    // path; otherwise it is the servlet path. An empty or "/" value falls back to the servlet
    // path.
    String url = (Configuration.isWar() && useRequestURIInWar) ? request.getRequestURI() : request.getServletPath();
    if (url == null || url.trim().length() == 0 || url.trim().equals("/")) {
      url = request.getServletPath();
    }
    if (url != null && url.indexOf(".") == -1) {
      // no extension: take the rest of the request URL starting at the path
      String url0 = request.getRequestURL().toString();
      int index = url0.indexOf(url);
      if (index != -1) {
        url = url0.substring(index);
      }
    }
    
    boolean allowedRequest = false;
    
    // an allowed url matches from the start of the path within the application, up to a whole segment
    String path = url.startsWith(request.getContextPath() + "/") ? url.substring(request.getContextPath().length()) : url;
    for (int i=0; i<numberOfAllowedUrls; i++) {
      String allowedUrl = (String)allowedUrlsList.get(i);
      // An entry "/login" matches "/login", "/login/x" and "/login;jsessionid=..." but not
      // "/loginx", while an entry ending in "/" accepts any continuation. charAt cannot go out of
      // range because startsWith guarantees the path is at least as long, and equal lengths
      // short-circuit first.
      if (path.startsWith(allowedUrl) && (path.length() == allowedUrl.length() || allowedUrl.endsWith("/") || "/;".indexOf(path.charAt(allowedUrl.length())) != -1)) {
        allowedRequest = true;
        break;
      }
    }
    
    if (!allowedRequest) {
      for (int i=0; i<numberOfAllowedStaticFiles; i++) {
        // Suffix match on the full url, not the context-stripped path, so an entry such as ".css"
        // allows any URL ending that way.
        if (url.endsWith((String)allowedStaticFilesList.get(i))) {
          allowedRequest = true;
          break;
        }
      } // end for
    } // end if
    
    // Fetched before the path rules because the /support/ rule needs the user.
    UserContext user = UserEnvironment.getUserContext(request);
    
    // reject direct access to restricted paths
    if (url.startsWith("/logic/")) {
      // These rules apply even to requests already allowed above; the status is set with no body
      // and the chain is not called.
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    } else if (url.startsWith("/reports/")) {
      // /reports/ is refused only while ReportsManager is inactive.
      if (!ReportsManager.IS_ACTIVE) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    } else if (url.startsWith("/support/")) {
      // Refused only when a user object is present and is not an admin; a request with no user
      // context passes this rule.
      if (user != null && user.getUser() != null && !user.getUser().isAdmin()) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    } else if (FilterRequestUtil.shouldRejectDownloadURL(url)) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
      
    }
    
    if (log.isDebugEnabled()) {
      boolean debugAllUrls = Configuration.getInstance().getPropertiesManager().
                                                                 getPropertyAsBoolean("zalmerio.eye.security.sessionFilter.debugAllUrls",false);
      if (debugAllUrls) {
        // Logs a hex hash of the session id rather than the id itself.
        log.debug("session filter activity: url="+url+", session="+(request.getSession() == null ? "N/A" : Integer.toHexString(request.getSession().getId().hashCode()))+", remote ip="+request.getRemoteAddr());
      }
    }
    
    // requests marked as export are allowed
    if (!allowedRequest) {
      // Runs after the forbidden-path rules, so marking a request as an export cannot get it past
      // them.
      allowedRequest = FilterRequestUtil.checkIsExport(request);
    }
    
    if (blockEnhancedSecurityUrls != null && !allowedRequest) {
      // Exact string match against the normalized url, checked only for requests not yet allowed
      // and only while security is enabled.
      if (securityManager.isEnabled() && blockEnhancedSecurityUrls.contains(url)) {
        log.error("session filter activity: block enhanced security url="+url+", session="+(request.getSession() == null ? "N/A" : Integer.toHexString(request.getSession().getId().hashCode()))+", remote ip="+request.getRemoteAddr());
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    }
    
    if (!allowedRequest && securityManager.isEnabled()) {
      // Stored as a request attribute before checkForPermission runs.
      String loginForwardUrl = getLoginForwardUrl(request);
      if (loginForwardUrl != null) {
        request.setAttribute("loginForwardURL", loginForwardUrl);
      }
      
      WebSecurityManager webSecurityManager = WebSecurityManager.getInstance();
      boolean checkCsrf = false;
      if (checkCsrfToken) {
        // CSRF checking applies only to URLs containing ".jsp", and is then dropped if the url
        // starts with any CSRF-exempt prefix.
        checkCsrf = url.contains(".jsp");
        if (checkCsrf && allowedUrlsCsrfList != null && !allowedUrlsCsrfList.isEmpty()) {
          for (int i=0 ;i<allowedUrlsCsrfList.size(); i++) {
            if (url.startsWith(this.allowedUrlsCsrfList.get(i))) {
              checkCsrf = false;
              break;
            }
          }
        }
      }
      // On false, this method neither sets a status nor calls the chain, so any response is left
      // to checkForPermission, which is given the response object.
      if (!webSecurityManager.checkForPermission(request, response, null, true, checkCsrf)) {
        
        log.error("session filter activity: invalid url="+url+", session="+(request.getSession() == null ? "N/A" : Integer.toHexString(request.getSession().getId().hashCode()))+", remote ip="+request.getRemoteAddr());
        
        if (log.isDebugEnabled()) {
          boolean debugInvalidUrls = Configuration.getInstance().getPropertiesManager().
                                                                     getPropertyAsBoolean("zalmerio.eye.security.sessionFilter.debugInvalidUrls",false);
          
          if (debugInvalidUrls) {
            log.debug("session filter activity: invalid url="+url+", session="+(request.getSession() == null ? "N/A" : Integer.toHexString(request.getSession().getId().hashCode()))+", remote ip="+request.getRemoteAddr());
          }
        }

        return;
      } 
    }
    
    // Same pass-through as the early exit, with the same optional response wrapping.
    if (!useHttps){
      chain.doFilter(req, res);
    }
    else {
      
      chain.doFilter(req, new SendRedirectOverloadedResponse((HttpServletRequest)req, (HttpServletResponse)res)); 
    }
    
  }


  /**
   * Substring-matches the servlet path against each login-forward entry without breaking, so the
   * last matching entry wins. It appends "?" and the query string: entry "/report.jsp" with query
   * "id=5" gives "/report.jsp?id=5", and with no query gives "/report.jsp?". Returns null when
   * nothing matches.
   */
  private String getLoginForwardUrl(HttpServletRequest request) {
    String loginForwardUrl = null;
    String url = request.getServletPath();
    if (url != null) {
      for (int i=0; i<numberOfLoginForwardUrls; i++) {
        String currentLoginForwardUrl = (String)loginForwardUrlsList.get(i);
        if (url.indexOf(currentLoginForwardUrl) != -1) {
          loginForwardUrl = currentLoginForwardUrl + "?";
        }
      }
    }
    
    if (loginForwardUrl != null) {
      String query = request.getQueryString();
      if (query == null) {
        query = "";
      }
      loginForwardUrl += query;
    }
    
    return loginForwardUrl;
  }

  public void init(FilterConfig config) throws ServletException {
    // Set as a system property only when the container maps the root to a real directory.
    String docBase = config.getServletContext().getRealPath("/");
    if (docBase != null) {
      System.setProperty("zalmerio.docBase", docBase);
    }
    PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
    String allowedUrls = propertiesManager.getProperty("zalmerio.eye.security.sessionFilter.allowedUrls");
    if (allowedUrls != null) {
      // StringTokenizer skips empty tokens between consecutive commas and each entry is trimmed,
      // so an empty property yields an empty list with a count of 0; the lists below are parsed
      // the same way.
      StringTokenizer token = new StringTokenizer(allowedUrls, ",");
      
      allowedUrlsList = new ArrayList();
      
      while (token.hasMoreTokens()) {
        allowedUrlsList.add(token.nextToken().trim());
      }
     
      numberOfAllowedUrls = allowedUrlsList.size();
    }
    
    String allowedStaticFiles = propertiesManager.getProperty("zalmerio.eye.security.sessionFilter.allowedStaticFiles");
    if (allowedStaticFiles != null) {
      StringTokenizer token = new StringTokenizer(allowedStaticFiles, ",");
      
      allowedStaticFilesList = new ArrayList();
      
      while (token.hasMoreTokens()) {
        allowedStaticFilesList.add(token.nextToken().trim());
      }
     
      numberOfAllowedStaticFiles = allowedStaticFilesList.size();
    }
    
    String loginForwardUrls = propertiesManager.getProperty("zalmerio.eye.security.sessionFilter.loginForwardUrls");
    if (loginForwardUrls != null) {
      StringTokenizer token = new StringTokenizer(loginForwardUrls, ",");
      
      loginForwardUrlsList = new ArrayList();
      
      while (token.hasMoreTokens()) {
        loginForwardUrlsList.add(token.nextToken().trim());
      }
     
      numberOfLoginForwardUrls = loginForwardUrlsList.size();
    }
    
    String allowedUrlsCsrf = propertiesManager.getProperty("zalmerio.eye.security.sessionFilter.csrf.allowedUrls");
    if (allowedUrlsCsrf != null) {
      StringTokenizer token = new StringTokenizer(allowedUrlsCsrf, ",");
      
      allowedUrlsCsrfList = new ArrayList();
      
      while (token.hasMoreTokens()) {
        allowedUrlsCsrfList.add(token.nextToken().trim());
      }
    }
    
    // Evaluated on each init call, so CSRF checking stays off unless both the default property and
    // enhanced security mode are true.
    checkCsrfToken = checkCsrfToken && ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode(); // csrf check only in enhanced security mode
    
    // Outside enhanced mode blockEnhancedSecurityUrls stays null, and doFilter skips the block
    // check.
    if (ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode()) {
      String blockUrls = propertiesManager.getProperty("zalmerio.eye.security.sessionFilter.enhancedSecurityMode.blockUrls");
      if (blockUrls != null) {
        StringTokenizer token = new StringTokenizer(blockUrls, ",");
        
        blockEnhancedSecurityUrls = new HashSet<String>();
          
        while (token.hasMoreTokens()) {
          blockEnhancedSecurityUrls.add(token.nextToken().trim());
        }
      }
    }
  }
}
