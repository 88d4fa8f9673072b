package zalmerio.wizardsExt.weblogicconf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationModuleInfo;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.wizardsExt.javaLogging.LoggingConfigurator;

/**
 * WebLogic 9.2 configurator. Handles the xml domain configuration file for WebLogic log files.
 *
 */
public class WebLogic92Configurator extends WizardConfigurator {
 
    /**
     * Messages from this class are logged under the LoggingConfigurator category.
     */
    protected static Logger logger = Logger.getLogger(LoggingConfigurator.class);

    // The server tag name.
    final static String SERVER_TAG = "server";

    // The log tag name.
    final static String LOG_TAG = "log";

    // The web server tag name.
    final static String WEB_SERVER_TAG = "WebServer";

    // The server attribute name.
    final static String SERVER_ATTR = "Server";

    // The name tag for domain, server and log elements.
    final static String NAME_TAG = "name";

    // An attribute that contains a file name.
    final static String FILE_NAME_ATTR = "FileName";
    
    // An attribute that contains the log file name.
    final static String LOG_FILE_NAME_ATTR = "LogFileName";
    
    // An attribute that contains the jdbc log file name.
    final static String JDBC_LOG_NAME_ATTR = "JDBCLogFileName";
    
    // The default jdbc log file name.
    final static String JDBC_LOG_NAME_DEFAULT = "jdbc.log";
    
    // The default access log file name.
    final static String ACCESS_LOG_NAME_DEFAULT = "access.log";

    // The default file name extention.
    final static String DEFAULT_PREFFIX = ".log";

    // The number placeholder appended to file name patterns.
    final static String PREFFIX_NUMBER = "{number}";

    // The default log record pattern.
    final static String DEFAULT_PATTERN = "{string}";

    // The default root tag pattern.
    final static String DEFAULT_ROOT = "Domain";
    
    // The default jdbc SQL exception pattern
    final static String JDBC_PATTERN = "SQLException:{string:message}\n" +
    		"java.sql.SQLException: {string:message}";

    //A pattern for the default log record
    final static String LOG_PATTERN = "####<{date:Timestamp,MMM dd, yyyy hh:mm:ss a z}> <{priority:Severity,Debug;Info;Warning;Error;Notice;Critical;Alert;Emergency}> <{text:Subsystem}> <{text:Machine Name}> <{text:Server Name}> <{text:Thread ID}> {block,start,emptiness=true}<{block,end,emptiness=true}<{text:User ID}>{block,start,emptiness=true}>{block,end,emptiness=true} <{text:Transaction ID}> <{string:Diagnostic Context ID}> <{string:Raw Time Value}> <{text:Message ID}> <{string:Message}> "; 
    
    //A pattern for the default access log record
    final static String ACCESS_PATTERN = "{text:Source IP,Source IP} {string:LogName} {string:RemoteUser} [{date:date,dd/MMM/yyyy:HH:mm:ss Z}] \"{string:Method} {string:URL} {string:Protocol}\" {number:Status} {string:Message}{eoe}";
    
    // A name tag for admin-server name.
    final static String ADMIN_SERVER_NAME_TAG = "admin-server-name";
   
    // A tag for the domain log file name.
    final static String ADMIN_FILE_NAME_ATTR = "file-name";
    
    // An ID from the report info xml file.
    final static String GENERIC_LOG_REP_INFO_ID = "weblogic92GenericLog";
    
    // An ID from the report info xml file.
    final static String ACCESS_LOG_REP_INFO_ID = "access";

    /**
     * The most recently created <code>WebLogicInfo</code> instance.
     */
    protected WebLogicInfo webLogicInfo;

    /**
     * Parses an appropriate configuration file and fills
     * a list that contains instances of <code>WebLogicInfo</code> objects.
     */
    public void parseConfiguration() {
      
        // Initialize the list of WebLogicInfo instances. 
        InputStream input = null;

        try {
            // The list is recreated before the file is opened, so a missing or unparsable file
            // leaves an empty list rather than the results of an earlier call.
            list = new ArrayList();
            input = getInputStream(file);

            // A null stream means nothing is parsed and the list stays empty.
            if (input != null) {
                // set up a DOM tree to query
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(input);
                
                // normalize text representation               
                doc.getDocumentElement().normalize();
                // creates an hierarchy from the input document
                parseRoot(doc.getDocumentElement());
            }
        }

        catch (Exception e) {
            // Any parse failure is logged and swallowed, so callers see only the entries added
            // before the failure.
            logger.error("problem in parsing configuration of file " + file, e);
        } finally {
            // The stream is closed in finally so it is released on both success and failure.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Could not close [" + file + "].", e);
                }
            }
        }
    }

    /**
     * Parses the root element that there is only one per configuration file.
     *
     * @param rootElement a <code>Element</code> instance.
     */
    protected void parseRoot(Element rootElement) {
      
    	WizardConfigurationModuleInfo modInfo = new WizardConfigurationModuleInfo();
    
        // Without a domain name nothing is registered, neither the domain log nor any server.
        Element nameElement = XMLUtil.getFirstElementByTagName(rootElement, NAME_TAG);
        if (nameElement == null) {
            return;
        }
        
        
        String name = XMLUtil.getElementData(nameElement);
        if (name == null) {
            return;
        }
        // The domain name serves as both name and id, and server ids are built on it as
        // "<domain>/<server>".
        modInfo.setName(name);
        modInfo.setId(name);
        modsList.add(modInfo);
       


        Element adminServerNameElement = XMLUtil.getFirstElementByTagName(rootElement, ADMIN_SERVER_NAME_TAG); 
        
        if (adminServerNameElement != null) {
        	String adminServerName = XMLUtil.getElementData(adminServerNameElement); 
        	
        	// An empty or missing admin server name skips the domain log entirely, including the
        	// default one.
        	if (adminServerName != null && !adminServerName.equals("")) {
        
			        boolean foundDomainLog = false;
					List domainLogsList = XMLUtil.getChildsElementsByTagName(rootElement, LOG_TAG);
				    Element currentElement = null;
				    
				    if (domainLogsList != null) {
				        // iterates on root childs elements
				        Iterator iter = domainLogsList.iterator();
					    while (iter.hasNext()) {
					    	// The flag is set inside the loop, so an empty list counts the same as
					    	// no list and triggers the default.
					    	foundDomainLog = true;
					        // child element of root
					        currentElement = (Element)iter.next();
					        // Every log child of the root adds one domain log entry under the
					        // admin server.
					        parseDomainLogElement(currentElement, modInfo.getName(), modInfo.getId(), adminServerName);
					    }
				    }
				    
				    if (!foundDomainLog) {
				    	addDefaultDomainLogElement(modInfo.getName(), modInfo.getId(), adminServerName);
				    }
        	}
        } 
        	    
        
        
        List serversList = XMLUtil.getElementsByTagName(rootElement, SERVER_TAG);

        Iterator iter = serversList.iterator();
        while (iter.hasNext()) {
	       parseServerElement((Element)iter.next(), modInfo.getName());
        }
           
    }

    /**
     * Parses an element that contains a domain log configuration.
     * @param LogElement
     * @param domainName
     * @param parentModuleId
     * @param adminServerName
     */
    protected void parseDomainLogElement(Element LogElement, String domainName, String parentModuleId, String adminServerName) {
    	// a name of the domain log file.
        String fileName = null;

        List fileNameElements = XMLUtil.getChildsElementsByTagName(LogElement, ADMIN_FILE_NAME_ATTR);
        Element fileNameElement = null;
        
        if (fileNameElements != null) {
	        // iterates on the file name elements of the log element
	        Iterator iter = fileNameElements.iterator();
	        
		    // When several file-name elements exist, the last one wins.
		    while (iter.hasNext()) {
		        // file name element of the log element
		        fileNameElement = (Element)iter.next();
		        
		        fileName = XMLUtil.getElementData(fileNameElement); 
		    }
        }
		    
		// if the file name tag does not exists there is still
	    // a log file with the default name.
	    if (fileName == null) {
	        // For domain "mydomain" the default is "logs/mydomain.log".
	        fileName = "logs/" + domainName + DEFAULT_PREFFIX;
	    }
	    
	    // For admin server "AdminServer" this gives "AdminServer/logs/mydomain.log" and the
	    // pattern "mydomain.log{number}".
	    String currentLogName = adminServerName + "/" + fileName;
        String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;
        
        insertLogInfoToList(adminServerName, currentLogName, 
                fileNamePat, LOG_PATTERN, parentModuleId, GENERIC_LOG_REP_INFO_ID, "Weblogic domain log file");
    }
    
    protected void addDefaultDomainLogElement(String domainName, String parentModuleId, String adminServerName) {
	    // Same default as parseDomainLogElement uses when no file-name element is present.
	    String fileName = "logs/" + domainName + DEFAULT_PREFFIX;
	        
	    String currentLogName = adminServerName + "/" + fileName;
        String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;
        
        insertLogInfoToList(adminServerName, currentLogName, 
                fileNamePat, LOG_PATTERN, parentModuleId, GENERIC_LOG_REP_INFO_ID, "Weblogic domain log file");
    }
    
    /**
     * Parses an element that contains a server configuration.
     *
     * @param serverElement a <code>Element</code> instance.
     */
    protected void parseServerElement(Element serverElement, String parentName) {     
                 
        Element nameElement = XMLUtil.getFirstElementByTagName(serverElement, NAME_TAG);
        String currentServerName = nameElement == null ? null : XMLUtil.getElementData(nameElement);
        
        // A server without a name gets no module and no log entries.
        if (currentServerName == null || currentServerName.equals("")) {
        	return;
        }
        
        WizardConfigurationModuleInfo modInfo = new WizardConfigurationModuleInfo();
        modInfo.setName(currentServerName);
        // For domain "mydomain" and server "ms1" the id is "mydomain/ms1".
        String modId = parentName + "/" + currentServerName;
        modInfo.setId(modId);
        modInfo.setParentModuleId(parentName);        
        modsList.add(modInfo);
        
        // child element of the server element
        Element currentElement = null;

        // a name of the element.
        String tagName = null;

		List children = XMLUtil.getChildsElements(serverElement);        
        boolean foundLogElement = false;
        boolean foundWebServerElement = false;

        // iterates on server childs elements
        Iterator iter = children.iterator();
        // Only direct children are checked, and every log or WebServer child adds its own entry.
        while (iter.hasNext()) {

            currentElement = (Element)iter.next();
            tagName = currentElement.getTagName();

            // if it is log element insert the name of the log to the list.
            if (tagName.equals(LOG_TAG)) {
               parseLogElement(currentElement, currentServerName, modId);
               foundLogElement = true;
            } else if (tagName.equals(WEB_SERVER_TAG)) {
               parseWebServerElement(currentElement, currentServerName, modId);     
               foundWebServerElement = true;
            }
        }
        
        // Each server always gets a server log entry, from its log element or this default.
        if (!foundLogElement) {
        	addDefaultLogElement(currentServerName, modId);
        }
        
        // Each server always gets an access log entry, from its WebServer element or this default.
        if (!foundWebServerElement) {
        	addDefaultWebServerElement(currentServerName, modId);
        }
    }

    /**
     * Parses an element that contains a log configuration.
     * @param logElement
     * @param serverName
     */
    protected void parseLogElement(Element logElement, String serverName, String parentModuleId) {
     
        Element nameElement = XMLUtil.getFirstElementByTagName(logElement, NAME_TAG);
        if (nameElement == null) {
            return;
        } 
        
        String currentLogName = XMLUtil.getElementData(nameElement);
        
        // An empty name is not rejected here and yields the name ".log".
        if (currentLogName == null) {
        	return;
        }
       
        // The log name becomes a file name, e.g. "ms1" gives "ms1.log" and the pattern
        // "ms1.log{number}".
        currentLogName += DEFAULT_PREFFIX;
        
        String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;
        
        insertLogInfoToList(serverName, currentLogName, 
                fileNamePat, LOG_PATTERN, parentModuleId, GENERIC_LOG_REP_INFO_ID, "Weblogic server log file");
    }
    
    protected void addDefaultLogElement(String serverName, String parentModuleId) {
    	String currentLogName = serverName + DEFAULT_PREFFIX;
        
        String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;
        
        insertLogInfoToList(serverName, currentLogName, 
                fileNamePat, LOG_PATTERN, parentModuleId, GENERIC_LOG_REP_INFO_ID, "Weblogic server log file");
    }
    
    protected void addDefaultWebServerElement(String serverName, String parentModuleId) {
    	
    	// No server prefix is needed because getLogName keeps only the base name, which gives the
    	// same "access.log" as the parseWebServerElement default.
    	String currentLogName = ACCESS_LOG_NAME_DEFAULT;
    	
        String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;
        
        insertLogInfoToList(serverName, currentLogName, 
                fileNamePat, ACCESS_PATTERN, parentModuleId, ACCESS_LOG_REP_INFO_ID, "Weblogic server access log file");
    }
   
    
    /**
     * Parses an element that contains a web-server log configuration.
     * @param webServerElement 
     * @param serverName
     */
    protected void parseWebServerElement(Element webServerElement, String serverName, String parentModuleId) {
    	
    	// Without a LogFileName attribute the default "<server>/access.log" is used, and only
    	// "access.log" survives getLogName.
    	String currentWebServerLogName = XMLUtil.getAttribute(webServerElement, LOG_FILE_NAME_ATTR, 
    			serverName + "/" + ACCESS_LOG_NAME_DEFAULT);
    	
        String fileNamePat = getLogName(currentWebServerLogName) + PREFFIX_NUMBER;
        
        insertLogInfoToList(serverName, currentWebServerLogName, 
                fileNamePat, ACCESS_PATTERN, parentModuleId, ACCESS_LOG_REP_INFO_ID, "Weblogic server access log file");
    }
    
    /**
     * Creates and initialize a new instance of <code>WebLogicInfo</code>
     * class and insert it to the list.
     *
     * @param serverName a <code>String</code> instance.
     * @param fileName a <code>String</code> instance.
     * @param fileNamePattern a <code>String</code> instance.
     * @param pattern a <code>String</code> instance.
     */
    protected void insertLogInfoToList(String serverName, String fileName, String fileNamePattern, 
            	String pattern, String parentModuleId, String repInfoId, String desc) {
                     
        // Only the base name of the file reaches WebLogicInfo, and the directory always comes from
        // getLogDir(serverName), so any directory part given in the configuration is dropped here.
        webLogicInfo = 
            new WebLogicInfo(getLogName(fileName),
	            		fileNamePattern,
	                    getLogDir(serverName),
	                    pattern, serverName, desc); 
        webLogicInfo.setParentModuleName(serverName);
        webLogicInfo.setParentModuleId(parentModuleId);
        webLogicInfo.setAccount(wizardInfo.getAccount());
        webLogicInfo.setActualFilePath(getFile());
        // Invalid entries are not listed, but the webLogicInfo field still refers to the last one
        // built, valid or not.
        if (webLogicInfo.isValid()) {
            updateRepositoryInfo(webLogicInfo, repInfoId);
            list.add(webLogicInfo); 
        }
        
    }

    
    /**
     * Get a short name of the log file.
     *
     * @return a <code>String</code> containing a short name.
     */
    protected String getLogName(String path) {
        // File.getName keeps only the last path component, e.g. "AdminServer/logs/mydomain.log"
        // gives "mydomain.log". Backslashes count as separators only on platforms that use them.
        File file = new File(path);
        return file.getName();
    }
    
    
    /**
     * Get a log directory.
     *
     * @param serverName a <code>String</code> representing a server instance.
     * @return a <code>String</code> containing a directory that contains log files.
     */
    @Override
    protected String getLogDir(String serverName) {
        File dir = getRootDirectory();
        String appDir = dir == null ? "" : dir.getAbsolutePath();
        
        if (appDir != null && !appDir.endsWith("\\") && !appDir.endsWith("/")) {
        	appDir += "/";
        }
        
        // The directory is derived from the server name alone, e.g. server "ms1" gives
        // "servers/ms1/logs" resolved for the account.
        return getRootDirForAccount("servers/" + serverName + "/logs");
    }


}
