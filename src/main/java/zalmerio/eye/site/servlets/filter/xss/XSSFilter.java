/*
 * Decides for each request whether to wrap it in an XSSRequestWrapper before passing it down the
 * filter chain. Requests are inspected only when the security manager reports enhanced mode or
 * input validation is switched on; otherwise they pass through untouched. init turns the
 * configured comma-separated URL list into exact strings and wildcard patterns. doFilter matches
 * the context-relative URI against them to decide whether unhandled parameters should be printed.
 * URLInputValidatorsManager then supplies exclusions and per-URL validators, and a request is
 * wrapped when printing applies or a validator exists.
 */
package zalmerio.eye.site.servlets.filter.xss;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.inputvalidation.URLInputValidator;
import zalmerio.eye.util.inputvalidation.URLInputValidatorsManager;

/**
 * Servlet Filter implementation class XSSFilter
 */

public class XSSFilter implements Filter {

	protected static final String DEFAULT_VALIDATORS_KEY = "default";
	
	/**
	 * Read from configuration once per filter instance; false when the property is absent.
	 */
	protected boolean PRINT_UNHANDLED_PARAMETERS = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.xss.printUnhandledParameters",false);
	
	/**
	 * A comma-separated URL list; init turns entries containing * into patterns and keeps the
	 * others as exact matches. Null or empty means printing applies to every URL.
	 */
	protected String PRINT_UNHANDLED_PARAMETERS_URLS = Configuration.getInstance()
	.getPropertiesManager().getProperty("zalmerio.eye.security.xss.printUnhandledParametersUrls",null);
	
	protected boolean ACTIVATE_INPUT_VALIDATION = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.xss.activateInputValidation",false);
	
	protected HashSet<String> urls;
	
	protected HashSet<Pattern> urlsPatterns;
	
	/**
     * @see Filter#init(FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
	// Both sets stay null unless printing is enabled and a non-empty list is configured, so
	// doFilter checks each one for null before use.
	if( PRINT_UNHANDLED_PARAMETERS && 
		PRINT_UNHANDLED_PARAMETERS_URLS != null &&
		PRINT_UNHANDLED_PARAMETERS_URLS.length() > 0 )
	{
		// Entries are not trimmed, so a space after a comma becomes part of the URL.
		String[] urlsToPrint = PRINT_UNHANDLED_PARAMETERS_URLS.split(","); 
		String url = null;
		for( int i = 0; i < urlsToPrint.length; i++ )
		{
			url = urlsToPrint[i];
			if( url.indexOf("*") != -1 )
			{
				String urlPattern = ZalmerioUtil.replaceAll(url,"*",".*").toLowerCase();
				Pattern p = Pattern.compile(urlPattern);
				if( urlsPatterns == null )
				{
					urlsPatterns = new HashSet<Pattern>();
				}
				urlsPatterns.add(p);
			}
			else
			{
				if( urls == null )
				{
					urls = new HashSet<String>();
				}
				urls.add(url);
			}
		}
	}
	
    	 
    }

	/**
     * @see Filter#destroy()
     */
    public void destroy() {
    	
    }

	/**
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	
    	HttpServletRequest request = (HttpServletRequest)req;
    	if( ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() || ACTIVATE_INPUT_VALIDATION )
    	{
    		String requestURI = request.getRequestURI();
        	String contextPath = request.getContextPath();
        	// Strips the context path, so "/app/reports/view" under context "/app" becomes
        	// "/reports/view", the form that is compared with the configured URLs.
        	if( requestURI.startsWith(contextPath))
        	{
        		requestURI = requestURI.substring(contextPath.trim().length());
        	}
        	boolean printUrl = PRINT_UNHANDLED_PARAMETERS;
        	// With printing on but no URL list configured, printUrl stays true for every request.
        	// With a list, it starts false and only a match turns it back on.
        	if( printUrl && ( ( urls != null && urls.size() > 0 ) || ( urlsPatterns != null && urlsPatterns.size() > 0 ) ) )
        	{
        		printUrl = false;
        		if( urls != null && urls.size() > 0 )
    			{
    				if( urls.contains(requestURI) )
    				{
    					printUrl = true;
    				}
    			}
        		if( !printUrl && urlsPatterns != null && urlsPatterns.size() > 0 )
        		{
        			Iterator<Pattern> it = urlsPatterns.iterator();
        			Pattern p = null;
        			Matcher m = null;
        			String url = requestURI.toLowerCase();
        			while( it.hasNext() )
        			{
        				p = it.next();
        				m = p.matcher(url);
        				if( m.matches() )
        				{
        					printUrl = true;
        					break;
        				}
        			}
        		}
        	}
        	URLInputValidatorsManager inputValidatorsMgr = URLInputValidatorsManager.getInstance();
        	// The exclusion check is skipped when printing applies, so a URL selected for printing
        	// is still wrapped.
        	if( !printUrl && inputValidatorsMgr.isExcludeUrl(requestURI) )
        	{
        		chain.doFilter(request, response);
        		return;
        	}
    		URLInputValidator urlInputValidator = inputValidatorsMgr.getURLInputValidator(requestURI);
        	// The wrapper receives the validator even when it is null, which happens when only
        	// printing applies.
        	if( printUrl || urlInputValidator != null )
    		{
    			chain.doFilter(new XSSRequestWrapper(request, urlInputValidator ), response);
    		} else
    		{
    		chain.doFilter(request, response);
    		}
    	}
    	else
    	{
    		chain.doFilter(req, response);
    	}
    }
}
