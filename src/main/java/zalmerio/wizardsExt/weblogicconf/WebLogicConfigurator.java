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
 * Reads a WebLogic domain XML file and builds one module per domain and per named server, plus one
 * log entry for each domain log, server log, JDBC log and access log.
 */
public class WebLogicConfigurator extends WizardConfigurator {

	protected static Logger			logger						= Logger.getLogger(LoggingConfigurator.class);
	static final String				SERVER_TAG				= "Server";					// tag that represents server (logical) module

	static final String				LOG_TAG						= "Log";						// Log tag
	static final String				WEB_SERVER_TAG		= "WebServer";			// WebServer tag
	static final String				SERVER_ATTR				= "Server";					// Server attribute
	static final String				NAME_ATTR					= "Name";						// Name attribute - server or root name
	static final String				FILE_NAME_ATTR		= "FileName";				// FileName attribute - log file name
	static final String				LOG_FILE_NAME_ATTR= "LogFileName";		// LogFileName attribute - log file name
	static final String				JDBC_LOG_NAME_ATTR= "JDBCLogFileName";// JDBCLogFileName attribute - jdbc log file name
	static final String				JDBC_LOG_NAME_DEFAULT= "jdbc.log";
	static final String				ACCESS_LOG_NAME_DEFAULT = "access.log";
	static final String				DEFAULT_PREFFIX		= ".log";
	static final String				PREFFIX_NUMBER		= "{number}";

	static final String				DEFAULT_PATTERN		= "{string}";
	static final String				DEFAULT_ROOT			= "Domain";

	static final String				JDBC_PATTERN			= "SQLException:{string:message}\njava.sql.SQLException: {string:message}";

	/**
	 * Matches the WebLogic "####<...>" line layout; the optional blocks let the User field and its
	 * closing bracket be empty.
	 */
	static final String				LOG_PATTERN			  = "####<{date:Timestamp,MMM dd, yyyy hh:mm:ss a z}> <{priority:Severity,Debug;Info;Warning;Error;Notice;Critical;Alert;Emergency}> "
																										+ "<{text:Subsystem}> <{text:Server Name}> <{text:Machine Name}> <{text:Thread ID}> {block,start,emptiness=true}<{block,end,emptiness=true}<{text:User}>"
																										+ "{block,start,emptiness=true}>{block,end,emptiness=true} <{text:Transaction ID}> <{text:Message ID}> "
																										+ "<{string:Message}> ";
	/**
	 * Matches access log lines; {eoe} closes each event.
	 */
	static final String				ACCESS_PATTERN	  = "{text:Source IP,Source IP} {string:LogName} "
																											+ "{string:RemoteUser} [{date:date,dd/MMM/yyyy:HH:mm:ss Z}] \"{string:Method} "
																											+ "{string:URL} {string:Protocol}\" {number:Status} {string:Message}{eoe}";							

	static final String				GENERIC_LOG_REP_INFO_ID=	"weblogic81GenericLog";
	static final String				ACCESS_LOG_REP_INFO_ID =	"access";

	protected WebLogicInfo	webLogicInfo;

	/**
	 * Parse weblogic log configuration
	 * Prepare modsList and info object and put it to list
	 */
	public void parseConfiguration() {
		InputStream input = null;

		try {
			// The list is replaced on every call, so entries from an earlier parse never carry
			// over.
			list = new ArrayList();

			input = getInputStream(file);
			// When no stream can be opened, the list stays empty and no modules are added here.
			if (input != null) {
				// External entities and DTDs are switched off, so the parse reads only the given
				// file.
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities or load external DTDs
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(input);

				// normalize text representation
				doc.getDocumentElement().normalize();
				parseRoot(doc.getDocumentElement());
			}

		} catch (Exception e) {
			logger.error("problem in parsing configuration of file " + file, e);
		} finally {
			// The stream is closed on every path, and a failed close is only logged.
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				logger.error("Could not close [" + file + "].", e);
			}
		}
	}
	
	/**
	 * parse Weblogic element that contain all the information for log file
	 * @param rootElement
	 */
	protected void parseRoot(Element rootElement) {
		// Set modsList
		WizardConfigurationModuleInfo modInfo = 
										new WizardConfigurationModuleInfo();
		// Name and id both come from the Name attribute, defaulting to "Domain", so the root id
		// equals its name.
		modInfo.setName(XMLUtil.getAttribute(rootElement, NAME_ATTR, 
																				DEFAULT_ROOT));
		modInfo.setId(XMLUtil.getAttribute(rootElement, NAME_ATTR, DEFAULT_ROOT));
		modsList.add(modInfo);
		boolean foundDomainLog = false;
		
		// set log name
		List domainLogsList = 
									XMLUtil.getChildsElementsByTagName(rootElement, LOG_TAG);
		// Only direct Log children of the root count as domain logs; each one adds its own entry.
		Element currentElement = null;
		
		if (domainLogsList != null) {
			
			Iterator iter = domainLogsList.iterator();
			while (iter.hasNext()) {
				foundDomainLog = true;
				currentElement = (Element) iter.next ();
				parseDomainLogElement(currentElement, modInfo.getName(), 
																															modInfo.getId());
			}
		}
		
		// A domain with no Log child still gets one default domain log entry.
		if (!foundDomainLog) {
			addDefaultDomainLogElement(modInfo.getName(), modInfo.getId());
		}
		
		// handle all the servers (weblogic modules)
		List serversList = XMLUtil.getElementsByTagName(rootElement, SERVER_TAG);

		Iterator iter = serversList.iterator();
		while (iter.hasNext()) {
			// Servers hang under the domain name, which is also the root module id.
			parseServerElement((Element) iter.next (), modInfo.getName());
		}
	}
	
	/**
	 * Build the domain log file information from a domain Log element
	 * 
	 * @param LogElement				- domain Log element
	 * @param domainName				- domain name
	 * @param parentModuleId		- parent module id
	 */
	protected void parseDomainLogElement(Element LogElement, String domainName,
																								   String parentModuleId) {
		// With no FileName, the path defaults to "/<domain>.log"; for "Domain" this gives
		// "/Domain.log".
		String currentLogName = 
								XMLUtil.getAttribute(LogElement, FILE_NAME_ATTR,
										"/" + domainName + DEFAULT_PREFFIX);
		// Example: "/Domain.log" gives the file name pattern "Domain.log{number}".
		String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;

			insertLogInfoToList(domainName, currentLogName,	
					fileNamePat, LOG_PATTERN, parentModuleId, 
											GENERIC_LOG_REP_INFO_ID, "Weblogic domain log file");	
	}
	
	/**
	 * Handle case that root element does not contain information regarding
	 * the domain log file
	 * 
	 * @param domainName			- domain name
	 * @param parentModuleId	- module id
	 */
	protected void addDefaultDomainLogElement(String domainName, 
																																String parentModuleId) {
		// Same path and pattern as the domain Log element with no FileName attribute.
		String currentLogName = "/" + domainName + DEFAULT_PREFFIX;
		String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;

		insertLogInfoToList(domainName, currentLogName,		
							fileNamePat, LOG_PATTERN, parentModuleId, 
										GENERIC_LOG_REP_INFO_ID, "Weblogic domain log file");						
	}
	

	/**
	 * parse Weblogic server element and its log, jdbc log and web server log files
	 * @param serverElement
	 * @param parentName
	 */
	protected void parseServerElement(Element serverElement,
																																	 String parentName) {

		String currentServerName = serverElement.getAttribute (NAME_ATTR);
		String modId;
		// A server with no Name attribute is skipped whole: no module and no log entries.
		if (currentServerName.equals("")) return;

		WizardConfigurationModuleInfo modInfo = 
									new WizardConfigurationModuleInfo();
		modInfo.setName(currentServerName);
		// Example: domain "Domain" and server "ms1" give the id "Domain/ms1".
		modId = parentName + "/" + currentServerName;
		modInfo.setId(modId);
		modInfo.setParentModuleId(parentName);
		modsList.add(modInfo);

		// A JDBC log entry is added for every named server, whether or not the attribute is
		// present.
		String currentJdbcLogName = XMLUtil.getAttribute(serverElement, 
					   JDBC_LOG_NAME_ATTR, currentServerName + "/" + 
					 																JDBC_LOG_NAME_DEFAULT);
		
		// The extension is added again after the number. Example: "ms1/jdbc.log" gives
		// "jdbc.log{number}.log".
		String fileNamePat = getLogName(currentJdbcLogName) + PREFFIX_NUMBER +
																												DEFAULT_PREFFIX;
		
		// A null repository info id is passed for JDBC logs.
		insertLogInfoToList(currentServerName, currentJdbcLogName,	
							fileNamePat, JDBC_PATTERN, modId, null, 
																				 "Weblogic server jdbc log file");		
		Element currentElement = null;
		String tagName = null;
		List children = XMLUtil.getChildsElements(serverElement);
		boolean foundLogElement = false, foundWebServerElement = false;
		
		Iterator iter = children.iterator();
		// Only direct children are checked; each Log or WebServer child adds one entry.
		while (iter.hasNext()) {
			currentElement = (Element) iter.next ();
			tagName = currentElement.getTagName();

			if (tagName.equals(LOG_TAG)) {
				parseLogElement(currentElement, currentServerName, modId);
				foundLogElement = true;
			} else if (tagName.equals(WEB_SERVER_TAG)) {
				parseWebServerElement(currentElement, currentServerName, modId);
				foundWebServerElement = true;
			}
		}
		
		// A default entry is added only when the server has no element of that kind.
		if (!foundLogElement) {
			addDefaultLogElement(currentServerName, modId);
		}
		
		if (!foundWebServerElement) {
			addDefaultWebServerElement(currentServerName, modId);
		}
	}
	
	/**
	 * Build the server log file information from a server Log element
	 * 
	 * @param LogElement				- server Log element
	 * @param serverName				- name of the weblogic server
	 * @param parentModuleId		- parent module id
	 */
	protected void parseLogElement(Element LogElement, 
															String serverName, String parentModuleId) {
		String currentLogName = 
								XMLUtil.getAttribute(LogElement, FILE_NAME_ATTR,
										serverName + "/" + serverName + DEFAULT_PREFFIX);
		String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;

		insertLogInfoToList(serverName, currentLogName,	
					fileNamePat, LOG_PATTERN, parentModuleId, 
										GENERIC_LOG_REP_INFO_ID, "Weblogic server log file");		
	}
	
	/**
	 * Handle case where there are no log elements existing in the
	 * weblogic server 
	 * 
	 * @param serverName - name of the weblogic server
	 * @param parentModuleId
	 */
	protected void addDefaultLogElement(String serverName, 
																													String parentModuleId) {
		String currentLogName = serverName + "/" + serverName + DEFAULT_PREFFIX;
		String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;

		insertLogInfoToList(serverName, currentLogName,		
							fileNamePat, LOG_PATTERN, parentModuleId, 
										GENERIC_LOG_REP_INFO_ID, "Weblogic server log file");						
	}
	
	/**
	 * build object of webserver element
	 * 
	 * @param webServerElement
	 * @param serverName
	 * @param parentModuleId
	 */
	protected void parseWebServerElement(Element webServerElement, 
																String serverName, String parentModuleId) {
		String currentWebServerLogName = 
								XMLUtil.getAttribute(webServerElement, LOG_FILE_NAME_ATTR,
												serverName + "/" + ACCESS_LOG_NAME_DEFAULT);
		String fileNamePat = getLogName(currentWebServerLogName) + PREFFIX_NUMBER;
		insertLogInfoToList(serverName, currentWebServerLogName,	
							fileNamePat, ACCESS_PATTERN, parentModuleId,
								ACCESS_LOG_REP_INFO_ID, "Weblogic server access log file");		
	}
	
	/**
	 * Handle case where there are no WebServerLog elements existing in the
	 * weblogic server 
	 * 
	 * @param serverName - name of the weblogic server
	 * @param parentModuleId
	 */
	protected void addDefaultWebServerElement(String serverName,
																													String parentModuleId) {
		String currentLogName = serverName + "/" + ACCESS_LOG_NAME_DEFAULT;
		String fileNamePat = getLogName(currentLogName) + PREFFIX_NUMBER;

		insertLogInfoToList(serverName, currentLogName,		
							fileNamePat, ACCESS_PATTERN, parentModuleId, 
						ACCESS_LOG_REP_INFO_ID, "Weblogic server access log file");						
	}
	
	/**
	 * insert log information to list.
	 * 
	 * @param serverName					- the weblogic server name
	 * @param currentLogName			- log file name
	 * @param fileNamePat
	 * @param pattern							- log file pattern
	 * @param parentModuleId			-	the parent module
	 * @param repInfoId
	 * @param desc								- log file description	 
	 */
	protected void insertLogInfoToList(String serverName, String currentLogName,					
						String fileNamePat, String pattern, String parentModuleId, 
												String repInfoId, String desc) {
			// The field is replaced on each call, so it holds only the most recent entry.
			webLogicInfo = new WebLogicInfo(getLogName(currentLogName), 
													fileNamePat, 	getLogDir(currentLogName), 
												pattern, serverName, desc);
			webLogicInfo.setParentModuleName(serverName);
			webLogicInfo.setParentModuleId(parentModuleId);					
			webLogicInfo.setAccount(wizardInfo.getAccount());	
			webLogicInfo.setActualFilePath(getFile());
			// Entries that fail isValid are dropped without repository info or logging.
			if (webLogicInfo.isValid()) {
				updateRepositoryInfo(webLogicInfo, repInfoId);
				list.add(webLogicInfo);
			}
	}
	
	/**
	 * Returns only the last path element. Example: "ms1/ms1.log" gives "ms1.log".
	 */
	protected String getLogName(String path) {
		File file = new File(path);		
		return file.getName();
	}
}
