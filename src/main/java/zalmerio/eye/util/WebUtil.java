/*
 * Static helpers for web output and links: HTML-escaping text, finding or stripping punctuation in
 * names, checking a name against a configured pattern, resolving the server's base URL for pages
 * and mail links, URL-encoding file names and components, escaping event text for links, probing a
 * URL, and copying a request header onto a successful JAX-RS response. The base-URL methods chain,
 * so getMailBaseUrl falls back to getBaseURL, which falls back to createDefaultBaseURL. The shared
 * state is the set and pattern of special characters and the XPLG_ placeholder strings, which
 * doHTMLEncoding and formatSearchTermForLink substitute.
 */
package zalmerio.eye.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ZalmerioSecurityManager;

public class WebUtil {


	
	/**
	 * Matches runs of ASCII punctuation except the dot, so removing matches from "my-file.log!"
	 * leaves "myfile.log".
	 */
	public static final Pattern CHARECTERS_PATTERN = Pattern.compile("[\\p{Punct}&&[^\\.]]+");
	/**
	 * Filled once by the static block below and used as the default by the contains-check and list
	 * methods; it holds one-character strings, not a pattern.
	 */
	public static final Set CHARECTERS_SET = new HashSet();
		
	/**
	 * Placeholder tokens embedded in text; doHTMLEncoding resolves SPACE, LT and GT after
	 * escaping, and formatSearchTermForLink emits APOS.
	 */
	public static final String XPLG_QUOTE = "XPLG_QUOTE";
	public static final String XPLG_APOS = "XPLG_APOS";
	public static final String XPLG_SPACE = "XPLG_SPACE";
	public static final String XPLG_LT = "XPLG_LT";
	public static final String XPLG_GT = "XPLG_GT";
	public static final String XPLG_BACKSLASH = "XPLG_BACKSLASH";
	public static final String XPLG_AMPERSAND = "XPLG_AMPERSAND";

	
	
	static
	{
		String array[] = {"+", "?", "\"", "'", ">", "<", "}", "{", "\\", "/", "!", ":", ";", "=", "(", ")", "|", "[", "]", "&", "#", "*"};
		for (int i = 0; i < array.length; i++) {
			CHARECTERS_SET.add(array[i]);
    	}
	}


    protected static final Logger log = Logger.getLogger(WebUtil.class);

    public static String doHTMLEncoding(String s)
    {
    	return WebUtil.doHTMLEncoding(s, false);
    }
    
    public static String doHTMLEncoding(String s, boolean replaceSpace)
    {
    	return WebUtil.doHTMLEncoding(s, replaceSpace, true);
    }
    
    /**
     * Escapes <, >, & and double quote one character at a time; with replaceSpace, each space that
     * follows another space becomes &nbsp;, so "a   b" becomes "a &nbsp;&nbsp;b" and the first
     * space can still wrap. Null is returned as is.
     */
    public static String doHTMLEncoding(String s, boolean replaceSpace, boolean encodePlaceHoldersForHtml)
    {
        if(s == null)
            return s;
        int length = s.length();
        StringBuffer sb = new StringBuffer();
        char lastChar = 0;
        for(int i = 0; i < length; i++)
        {
            char c = s.charAt(i);
            switch (c) {
			case ' ':
            {
                if(lastChar == ' ' && replaceSpace)
                   sb.append( "&nbsp;" );
                else sb.append(c);
                lastChar = c;
				break;
            }
			case '<':
            {
            	sb.append( "&lt;" );
            	lastChar = c;
				break; 
            }
            case '>':
            {
            	sb.append( "&gt;" );
            	lastChar = c;
				break; 
            }
			case '&':
            {
            	sb.append( "&amp;" );	
            	lastChar = c;
				break; 
            }
			case '"':
            {
            	sb.append( "&quot;" );
            	lastChar = c;
				break; 
            }
			
			default:{
                sb.append(c);
                lastChar = c;	
			}
			}
        }
        // Placeholders are resolved only after escaping, so the entities they produce are not
        // escaped again; with encodePlaceHoldersForHtml false they become plain characters
        // instead.
        String resultStr = sb.toString();
        if(encodePlaceHoldersForHtml)
        {
	         resultStr = resultStr.replaceAll(XPLG_SPACE, "&nbsp;");
	         resultStr = resultStr.replaceAll(XPLG_LT, "&lt;");
	         resultStr = resultStr.replaceAll(XPLG_GT, "&gt;");
        }
        else
        {
         resultStr = resultStr.replaceAll(XPLG_SPACE, " ");
         resultStr = resultStr.replaceAll(XPLG_LT, "<");
         resultStr = resultStr.replaceAll(XPLG_GT, ">");
        }
        return resultStr;
    }

    
    
    public static boolean isContainSpecialCharecter(String name){
    	   return WebUtil.isContainSpecialCharecter(name, CHARECTERS_SET);
       }
       
       
       /**
        * Plain substring search per element, so elements may be longer than one character; name
        * must not be null, and an empty collection gives false.
        */
       public static boolean isContainSpecialCharecter(String name, Collection col) {
    	   
    	   Iterator it = col.iterator();
			while (it.hasNext()) {
				if(name.indexOf((String)it.next())>=0)
				return true;
	        }
    	   return false;
       }
       
       // warning - dots dont't removed !!!
       public static String removeSpecialCharecter(String name){
    	   return removeSpecialCharecter(name, CHARECTERS_PATTERN);
       }
       
       public static String removeSpecialCharecter(String name, Pattern pat){
    	   return pat.matcher(name).replaceAll("");
       }
       
       public static String getSpecialCharectersList(){
    	   return getSpecialCharectersList(CHARECTERS_SET);
       }
       
       /**
        * Joins the elements with commas, using the default set when col is null; for a HashSet the
        * order follows its iteration and is not fixed.
        */
       public static String getSpecialCharectersList(Collection col){
    	   StringBuffer buffer = new StringBuffer();
    	   Iterator it = (col != null ? col : CHARECTERS_SET).iterator();
			while (it.hasNext()) {
				buffer.append(it.next().toString());
				if(it.hasNext())buffer.append(",");
	        }
    	   return buffer.toString();
       }
       
       
       /**
        * Returns true when no pattern is configured, when it is empty, or when it fails to compile
        * (the failure is logged); otherwise the whole name must match.
        */
       public static boolean isUserNamePattern(String name)
       {
           String userNamePattern = Configuration.getInstance().getPropertiesManager()
           .getProperty("zalmerio.eye.security.userNamePattern", null);
           if(userNamePattern!=null && userNamePattern.length()>0)
           {
        	   try
        	   {
        		   Pattern p = Pattern.compile(userNamePattern);
        		   return p.matcher(name).matches();
        	   }
        	   catch(Throwable t)
        	   {
        		   log.error("Failed to compile user name pattern "+userNamePattern, t);
        	   }
           }
           return true;   
       }

        
        public static String getURLWithPrefix(String url){
            return Configuration.ZALMERIO_SITE_HTTP_PATH + url; 
        }	
        
        public static String getBaseURL() {
        	return getBaseURL(false);
        }

        
        /**
         * Tries, in order, the UI node base URL when this node is not the master, the
         * htmlUtil.BaseUrl property, the configuration's base URL, and last a URL built from host
         * and ports; includeContext only affects that last step. A trailing slash is added when
         * missing.
         */
        public static String getBaseURL(boolean includeContext) {
            String url = null;
            if (!Configuration.getInstance().isMaster()) {
                url = Configuration.getInstance().getUINodeBaseUrl(true, true);
            }
            if (url == null || url.length() == 0) {
            	url = Configuration.getInstance().getPropertiesManager().getProperty("htmlUtil.BaseUrl", "");
            }
            if(url == null || url.length() == 0){
            	url = Configuration.getInstance().getBaseURL(); 
            }
            if(url == null)
            {
            	url = createDefaultBaseURL(includeContext);
            }
            if (!url.endsWith("/")) url = url+"/"; 
            return url;
        }


		public static String createDefaultBaseURL() {
			return createDefaultBaseURL(false);
		}

        
        public static String createDefaultBaseURL(boolean includeContext)
        {
        	ServerAdmin serverAdmin = SiteManagment.getAdminInstance().getServerAdministrator();
        	String address = !Configuration.isWar()?null:serverAdmin.getBaseUrl();
			if(address!=null && address.length()>0){return address;}
			
        	String host = "localhost";
        	try {
        		InetAddress inetAddress = Configuration.getCurrentNodeAddress();
        		if(inetAddress!=null) {
        			host = inetAddress.getHostAddress();
        		}
        		else
        		{
        			host = java.net.InetAddress.getLocalHost().getHostAddress();
        		}
        	} catch (Exception e) {host = "localhost";}
        	int port = serverAdmin.getHttpPort();
        	String prot = "http";
    		// The security configurator must be a ZalmerioSecurityManager here, or the cast
    		// throws.
    		ZalmerioSecurityManager sec = (ZalmerioSecurityManager)Configuration.getInstance().getSecurityConfigurator(); 
    		if(sec.isStartSSL())
    		{
    			port = serverAdmin.getSslPort();
    			prot = "https";
    		}
    		address = prot+"://"+host+":"+port;
    		if(includeContext)address += "/logeye";
        	return address;
        }
        

        public static boolean checkConnection(String urlStr){
        	try {
				URL url = new URL(urlStr);
				return checkConnection(url);
        	}
        	catch(Exception e){ return false;}
        }
        
        /**
         * Reachable only if the connection opens and its input stream can be obtained; any
         * exception gives false.
         */
        public static boolean checkConnection(URL url){
        	try{
        	URLConnection con = url.openConnection();
    		con.getInputStream().available();
        	}
        	catch(Exception e){return false;}
        	return true;
        }
        
        /**
         * A non-empty mail.link.baseUrl property overrides everything and gets a trailing slash;
         * otherwise the base URL is resolved with the context path in its last fallback.
         */
        public static String getMailBaseUrl(){
    		String url = null;
    		String mailBaseUrl = Configuration.getInstance().getPropertiesManager().getProperty("mail.link.baseUrl");
    		if(mailBaseUrl!=null && mailBaseUrl.length()>0){
    			url = mailBaseUrl;
    			if(!url.endsWith("/"))url=url+"/";
    			return url;
    		}
    		url = getBaseURL(true);
    		return url;
        }
        
        /**
         * Encodes only the part after the last slash so separators survive: "logs/my file.log"
         * gives "logs/my%20file.log". A trailing slash leaves the name unchanged; with no slash,
         * or only one at index 0, the whole string is encoded, slashes included.
         */
        public static String encodeUrlFileName(String fileName){
        	String result = fileName;
        	int index = fileName.lastIndexOf("/");
        	if(index>0){
        		String encodedFilePath = fileName.substring(0, index+1);
        		String encodedFileName = fileName.substring(index+1);
        		if(encodedFileName.length()>0){
        			try {
						// URLEncoder writes spaces as '+', so they become %20; a literal plus was
						// already encoded as %2B and is unaffected.
						encodedFileName = URLEncoder.encode(encodedFileName, "UTF-8").replaceAll("\\+", "%20");
						result = encodedFilePath+encodedFileName;
					} catch (UnsupportedEncodingException e) {
						result = fileName;
					}
        		}
        	}
        	else
        	{
        		try {
					result = URLEncoder.encode(result, "UTF-8").replaceAll("\\+", "%20");
				} catch (UnsupportedEncodingException e) {
					result = fileName;
				}
        	}
        	
        	
        	return result;
        }
        
        /**
         * Prepares text for a single-quoted link argument; "\r\n" is replaced first so it yields
         * one space, not two.
         */
        public static String getEventTextForLink(String text, boolean isJson){
        	if(text==null)return null;
        	String result = ZalmerioUtil.replaceAll(text, "\r\n", " ");
        	result = ZalmerioUtil.replaceAll(result, "\r", " ");
        	result = ZalmerioUtil.replaceAll(result, "\n", " ");
        	result = ZalmerioUtil.replaceAll(result, "\t", " ");
        	
        	if(isJson){
        		result = ZalmerioUtil.replaceJSONSpecialChars(result);
        	}
        	// Backslashes are doubled after JSON escaping, so those it added are doubled too, and
        	// before apostrophes are escaped, so it's becomes it\'s with a single backslash.
        	result = ZalmerioUtil.replaceAll(result, "\\", "\\\\");
        	result = ZalmerioUtil.replaceAll(result, "'", "\\'");
        	return result;
        }
        
        public static String formatSearchTermForLink(String text, boolean formatForHtml, boolean formatForJavascript) {
        	if(text==null)return null;
        	String result = text;
        	if(formatForHtml){
        		result = doHTMLEncoding(result);
        	}
        	
        	// The apostrophe becomes the XPLG_APOS placeholder rather than an escape, then
        	// backslashes are doubled.
        	if(formatForJavascript){
        		result = ZalmerioUtil.replaceAll(result, "'", XPLG_APOS);
        		result = ZalmerioUtil.replaceAll(result, "\\", "\\\\");
        	}
        	return result;
        	
        }

		/**
		 * Only a 200 response is rebuilt; the new one carries the old entity and the request's
		 * header value (empty when absent), but no other headers of the old response. Any failure
		 * is logged and the original returned.
		 */
		public static Response addHeaderToResponse(HttpServletRequest request, Response oldResponse, String headerName) {
			try{
				if(oldResponse.getStatus()!=200)return oldResponse;
				String headerValue = request.getHeader(headerName);
				if(headerValue == null)headerValue = "";
				 Response.ResponseBuilder builder = Response.status(200).entity(oldResponse.getEntity()).header(headerName, headerValue);
				return builder.build();
			}
			catch(Throwable t) {
				log.error("could not add header "+headerName+" to response", t);
				return oldResponse;
			}
		}

		public static String encodeUrlComponent(String str) throws UnsupportedEncodingException {
			// For example "a b+c" gives "a%20b%2Bc".
			return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20"); 
		}
		
}
