/*
 * Helpers for servlet pages: building the application's base path and full root URL from an HTTP
 * request, formatting dates with one configured pattern, building small XML result strings,
 * reading a user's dark-theme setting and escaping XML. getApplicationRoot takes its path part
 * from getBaseDirectory. transformDateToString and the long overload of formatDefaultDate both end
 * in formatDefaultDate(Date, boolean), which locks the shared formatter.
 */
package zalmerio.eye.site;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

import zalmerio.config.Configuration;

public class SiteUtil 
{
	/**
	 * Both properties are read once when the class initialises, so later changes to them are not
	 * seen by these formatters.
	 */
	protected static final String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	protected static final String millisecondsSeperator = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator",".");
	
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances are locked while formatting.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
    /**
     * With the default properties this pattern becomes "MM/dd/yyyy HH:mm:ss.SSS".
     */
    public static final SimpleDateFormat msDateFormat = new SimpleDateFormat(dateFormatStr + millisecondsSeperator + "SSS");
    
    /**
     * Takes the BASE_DIRECTORY request parameter when it passes isLocalPath and makes sure it ends
     * in "/", so "/reports" becomes "/reports/". A missing or rejected value falls back to the
     * context path plus "/", which is "/" for an application deployed at the root because its
     * context path is empty. "/logeye/" is used only if getContextPath returns null.
     */
    public static String getBaseDirectory(HttpServletRequest request)
    {
        String result = request.getParameter(SiteConstants.BASE_DIRECTORY_ATTRIBUTE);
        if (result != null && !isLocalPath(result))
        	result = null;
        if (result != null && !result.endsWith("/"))
        	result += "/";
        if(result==null){
        	
        	result = request.getContextPath();
        	if(result!=null)
        		 result += "/";
        }
        
        if(result==null) 
        	result = "/logeye/";
        return result;
    }
    
    /**
     * Only paths starting with exactly one "/" pass. "//host" and "/\host" are rejected because
     * browsers can read them as links to another host, and an empty string fails the first test.
     */
    private static boolean isLocalPath(String path)
    {
        return path.startsWith("/") && !path.startsWith("//") && !path.startsWith("/\\");
    }
    
    public static String getApplicationRoot(HttpServletRequest request)
    {
        return getApplicationRoot(request, true);
    }
    
    public static String getApplicationRoot(HttpServletRequest request, boolean replaceLocalhost)
    {
        return getApplicationRoot(request, replaceLocalhost, false);
    }
    
    public static String getApplicationRoot(HttpServletRequest request, boolean replaceLocalhost, boolean useCustomUrl)
    {
    	if (useCustomUrl)
    	{
    		// check custom url for mail links
    		String url = null;
    		String mailBaseUrl = Configuration.getInstance().getPropertiesManager().getProperty("mail.link.baseUrl");
    		if (mailBaseUrl != null && mailBaseUrl.length() > 0)
    		{
    			url = mailBaseUrl;
    			if (url.endsWith("/") == false)
    				url += "/";
    			return url;
    		}
    	}
        String result = "";
        String protocol = "http://";
        // Any request URL starting with "https", in any letter case, selects https; everything
        // else gets http.
        if (request.getRequestURL().toString().toLowerCase().startsWith("https"))
            protocol = "https://";
        result += protocol;
        String host = request.getServerName();
        if (host == null || host.length() == 0 || 
        		replaceLocalhost && (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("127.0.0.1")))
            host = Configuration.getMachineName();
        result += host;
        int port = request.getServerPort();
        String portStr = "";
        if (port > 0)
        {
            try
            {
                portStr = String.valueOf(port);
            }
            catch (Exception e) {portStr = "";}
        }
        if (portStr != null && portStr.length() > 0)
            result += ":" + portStr;
        String baseDir = getBaseDirectory(request);
        result += baseDir;
        
        return result;
    }
    
    /**
     * Returns null for a null date. The lock is per formatter, so calls with and without
     * milliseconds do not block each other.
     */
    public static String formatDefaultDate(Date d, boolean addMS)
    {
    	if (d == null)
    		return null;
    	SimpleDateFormat format = (addMS) ? msDateFormat : dateFormat;
    	String str;
    	synchronized (format)
    	{
    		str = format.format(d);
    	}
    	return str;
    }
    
    public static String formatDefaultDate(long time, boolean addMS)
    {
    	// Non-positive times give null, so the epoch instant 0 is never formatted.
    	if (time <= 0)
    		return null;
    	return formatDefaultDate(new Date(time), addMS);
    }

    /**
     * Formats the date shifted by timeDiff milliseconds.
     */
    public static String transformDateToString(Date d, long timeDiff)
    {
    	// The input is cloned before shifting, so the caller's Date keeps its value. Milliseconds
    	// are printed only when the shifted time has a non-zero millisecond part: 10:00:00.250
    	// shifted by 1000 ms prints with ".250", while 10:00:00.500 shifted by 500 ms prints whole
    	// seconds.
    	if (d == null)
    		return null;
    	if (timeDiff != 0)
    	{
    		long time = d.getTime();
    		d = (Date) d.clone();
    		d.setTime(time + timeDiff);
    	}
    	return formatDefaultDate(d, (d.getTime() % 1000 > 0));
    }
    
    /**
     * Example: adminPageParams "a=1", suffix "s" and page "p.jsp" give
     * "a=1&amp;suffix=s&amp;includePath=p.jsp", and an empty adminPageParams starts from
     * "suffix=s". Only ampersands in the parameter string are escaped; suffix, width and height go
     * in as given, and a null one appears as "null".
     */
    public static String getGeneralAdminResultXML(String suffix, String adminPageParams, String page, String width, String height)
    {
	    StringBuffer result = new StringBuffer();
	    result.append("<root>");
	    result.append("<resultType>admin</resultType>");
	    result.append("<suffix>");
	    result.append(suffix);
	    result.append("</suffix>");
	    result.append("<adminPageParams>");
	    if (adminPageParams == null || adminPageParams.length() == 0)
	        adminPageParams = "suffix=" + suffix;
	    else
	    {
	    	adminPageParams += "&suffix=" + suffix;
	    }
	    if (page != null && page.length() > 0)
	    {
	    	adminPageParams += "&includePath=" + page;
	    }
	    // The regex "\\&" matches a literal ampersand, so every one is escaped, including those
	    // appended just above.
	    adminPageParams = adminPageParams.replaceAll("\\&", "&amp;");
	    result.append(adminPageParams);
	    result.append("</adminPageParams>");
	    result.append("<width>");
	    result.append(width);
	    result.append("</width>");
	    result.append("<height>");
	    result.append(height);
	    result.append("</height>");
	    result.append("</root>");
	    return result.toString();
    }
    
    /**
     * All five values are inserted verbatim with no escaping, and a null value appears as the text
     * "null".
     */
    public static String getGeneralMessageResultXML(String suffix, String title, String message, String actionNames, String actions)
    {
	    StringBuffer result = new StringBuffer();
	    result.append("<root>");
	    result.append("<resultType>message</resultType>");
	    result.append("<suffix>");
	    result.append(suffix);
	    result.append("</suffix>");
	    result.append("<title>");
	    result.append(title);
	    result.append("</title>");
	    result.append("<message>");
	    result.append(message);
	    result.append("</message>");
	    result.append("<actionNames>");
	    result.append(actionNames);
	    result.append("</actionNames>");
	    result.append("<actions>");
	    result.append(actions);
	    result.append("</actions>");
	    result.append("</root>");
	    return result.toString();
    }
    
    /**
     * Uses the environment's UserProperties when set, otherwise builds one from the user context,
     * and reads "apps.display.darkTheme" with false as the default.
     */
    public static boolean isDarkTheme(UserEnvironment env) throws Exception 
    {
		UserProperties userProp = env.getUserProp();
		if (userProp == null)
			userProp = new UserProperties(env.getUserContext());
		if (userProp == null)
			throw new Exception("Missing user properties in general info");
		return userProp.getPropertyAsBoolean(
				"apps.display.darkTheme", false);
    }
    
    /**
     * Delegates to commons-lang3, which replaces &, <, >, " and ' with XML entities.
     */
    public static String escapeXml(String str)
    {
        return StringEscapeUtils.escapeXml(str);
    }
}
