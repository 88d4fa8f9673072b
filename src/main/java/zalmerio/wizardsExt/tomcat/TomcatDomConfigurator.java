/*
 * Reads a Tomcat XML configuration file and turns its Logger elements, and its Valve elements
 * whose className ends in AccessLogValve, into TomcatInfo entries that describe log files.
 * parseConfiguration opens a stream on the inherited file and hands it to doConfigure, which
 * parses the DOM and visits every Logger element before any Valve element. Each parse method fills
 * in the directory, file-name pattern, line pattern and name, adds the info to the inherited list
 * when it is valid, and registers it under a repository id. Access log patterns are rewritten
 * token by token into field placeholders.
 */
package zalmerio.wizardsExt.tomcat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TomcatDomConfigurator extends WizardConfigurator {
	
	static Logger logger = Logger.getLogger(TomcatDomConfigurator.class);
	
	protected static final String LOGGER_ELE = "Logger";
	
	protected static final String VALVE_ELE = "Valve";

	protected static final String CLASS_NAME_ATT = "className";

	protected static final String DIRECTORY_ATT = "directory";

	protected static final String PREFIX_ATT = "prefix";
	
	protected static final String SUFFIX_ATT = "suffix";
	
	protected static final String TIMESTAMP_ATT = "timestamp";
	
	protected static final String PATTERN_ATT = "pattern";
	
	protected static final String FILE_DATE_FORMAT_ATT = "fileDateFormat";
	
	/**
	 * Uses HH, a 24-hour clock, like the access log date in setPattern.
	 */
	protected static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	
	protected static final String FILE_TIME_PATTERN = "yyyy-MM-dd";
	
	/**
	 * Tomcat's "common" access log format; the "combined" format below adds the quoted Referer and
	 * User-Agent.
	 */
	protected static final String COMMON_ACCESS_LOG_PATTERN = "%h %l %u %t \"%r\" %s %b";
	
	protected static final String COMBINED_ACCESS_LOG_PATTERN = "%h %l %u %t \"%r\" %s %b \"%{Referer}\" \"%{User-Agent}\"";
	
	/**
	 * Repository ids passed to updateRepositoryInfo, one for Logger entries and one for access log
	 * valves.
	 */
	protected static final String GENERIC_LOG_REP_INFO_ID = "tomcatGenericLog";
	
	protected static final String ACCESS_LOG_REP_INFO_ID = "access";
	
	/**
	 * Failures in opening or parsing are logged and not rethrown, so a bad file keeps whatever
	 * entries were added before the failure. The stream is closed in the finally block either way.
	 */
	public void parseConfiguration() {
		InputStream input = null;
		try{
			input = getInputStream(file);
			// A null stream means nothing is parsed and no error is logged.
			if(input != null)
				doConfigure(new InputSource(input));
		}catch (Exception e) {
			logger.error("Could not open [" + file + "].", e);
		}catch (FactoryConfigurationError fce) {
			  logger.error("problem in parsing configuration ", fce);
		}finally{
			try{if(input != null)input.close();}
			catch (IOException e) {logger.error("Could not close [" + file + "].", e);	}
		}
	}
	
	protected void doConfigure(InputSource inputSource) throws Exception {
		DocumentBuilder docBuilder = XMLUtil.createDocumentBuilder();	
		Document doc  = docBuilder.parse(inputSource);
		
		NodeList list = doc.getElementsByTagName(LOGGER_ELE);
		int num = list.getLength();
		// Every Logger element is handled before any Valve element, so Logger entries enter the
		// list first.
		for (int i = 0; i < num; i++) {
			Element toConfigure = (Element) list.item(i);
			parseLogger(toConfigure);
		}
		
		list = doc.getElementsByTagName(VALVE_ELE);
		for (int i = 0; i < list.getLength(); i++){
			Element toConfigure = (Element) list.item(i);			
			parseValve(toConfigure);			
		}
	}
	
	protected void parseLogger(Element element) throws Exception {	 
		TomcatInfo info = new TomcatInfo();
		String dir = element.getAttribute(DIRECTORY_ATT);
		// DOM getAttribute returns an empty string for a missing attribute, so the length check is
		// what applies the default. After it, dir is never empty and the next test always passes.
		if(dir == null || dir.length() == 0)
			dir = "logs";
		if(dir != null && dir.length() > 0) {
			dir = getRootDirForAccount(dir);
			info.setFileDir(dir);
		}
		String perfix = element.getAttribute(PREFIX_ATT);
		if(perfix == null || perfix.length() == 0)
			perfix = "catalina_log.";
		String suffix = element.getAttribute(SUFFIX_ATT);
		if(suffix == null || suffix.length() == 0)
			suffix = ".log";
		String timestampStr = element.getAttribute(TIMESTAMP_ATT);
		boolean timestamp = false;
		// Only the exact string "true" turns the timestamp on; "TRUE" or "yes" leaves it off.
		if(timestampStr != null && timestampStr.equals("true"))
			timestamp = true;
		
		// With the defaults this gives "catalina_log.{date,yyyy-MM-dd}.log".
		String filePattern = perfix + "{date,"+FILE_TIME_PATTERN+"}" + suffix; 
		info.setFileNamePattern(filePattern);
		
		// With a timestamp this is "{date:date,yyyy-MM-dd HH:mm:ss} {string:message}"; without one
		// it is only "{string:message}".
		String zalmerioPattern = (timestamp? "{date:date," + TIME_PATTERN + "} " : "") + "{string:message}";
		info.setPattern(zalmerioPattern);
		// The name is the prefix with one trailing dot removed, so "catalina_log." becomes
		// "catalina_log".
		String name = perfix;
		if(name.endsWith("."))
			name = name.substring(0, name.length()-1);
		info.setName(name);
		info.setDescription("");
		
		if(parentModuleInfo != null)
			info.setParentModuleId(parentModuleInfo.getId());		
		// isValid is checked before the actual path and account are set. updateRepositoryInfo runs
		// whether or not the info was added.
		if(info.isValid())
			list.add(info);
		info.setActualFilePath(actualFilePath);
		
		if(wizardInfo != null)
			info.setAccount(wizardInfo.getAccount());
		updateRepositoryInfo(info, GENERIC_LOG_REP_INFO_ID);
	}
	
	protected void parseValve(Element element) throws Exception {
		TomcatInfo info = new TomcatInfo();
		String className = element.getAttribute(CLASS_NAME_ATT);
		// A missing className reads as empty, so that valve also returns before anything is
		// registered.
		if(!className.endsWith("AccessLogValve"))
			return;
		String dir = element.getAttribute(DIRECTORY_ATT);
		if(dir == null || dir.length() == 0)
			dir = "logs";
		if(dir != null && dir.length() > 0) {
			dir = getRootDirForAccount(dir);
			info.setFileDir(dir);
		}
		String perfix = element.getAttribute(PREFIX_ATT);
		if(perfix == null || perfix.length() == 0)
			perfix = "localhost_access_log.";
		String suffix = element.getAttribute(SUFFIX_ATT);
		if(suffix == null || suffix.length() == 0)
			suffix = ".log";
		
		// Unlike Logger, the file date format can be set per valve; the default equals
		// FILE_TIME_PATTERN.
		String fileDateFormat = element.getAttribute(FILE_DATE_FORMAT_ATT);
		if(fileDateFormat == null || fileDateFormat.length() == 0)
			fileDateFormat = "yyyy-MM-dd";
		
		String filePattern = perfix + "{date,"+fileDateFormat+"}" + suffix; 
		info.setFileNamePattern(filePattern);
		
		String pattern = element.getAttribute(PATTERN_ATT);
		// A missing pattern counts as "common". Any value other than the two names is taken as a
		// literal token string.
		if(pattern == null || pattern.length() == 0 || pattern.equals("common") )
			pattern = COMMON_ACCESS_LOG_PATTERN;
		else if(pattern.equals("combined"))
			pattern = COMBINED_ACCESS_LOG_PATTERN;
		
		// For "common" the result is "{text:Remote Host} {string:Remote Logical Username}
		// {string:Remote User} [{date:Date,dd/MMM/yyyy:HH:mm:ss Z}] "{string:Method} {string:URL}
		// {string:Protocol}" {number:Status} {string:Bytes Sent}".
		String zalmerioPattern = setPattern(pattern);
		info.setPattern(zalmerioPattern);
		info.setAllowLogPatternOverride(false);
		
		String name = perfix;
		if(name.endsWith("."))
			name = name.substring(0, name.length()-1);
		info.setName(name);
		info.setDescription("");
		if(parentModuleInfo != null)
			info.setParentModuleId(parentModuleInfo.getId());		
		if(info.isValid())
			list.add(info);
		info.setActualFilePath(actualFilePath);
		
		if(wizardInfo != null)
			info.setAccount(wizardInfo.getAccount());
		updateRepositoryInfo(info, ACCESS_LOG_REP_INFO_ID);
	}
	
	// Translates a Tomcat access log pattern into an ZalmeRio log pattern
	private String setPattern(String pattern) {
		// No replacement text contains '%', so a later step cannot match inside an earlier
		// replacement.
		pattern = ZalmerioUtil.replaceAll(pattern, "%%", "%");
		pattern = ZalmerioUtil.replaceAll(pattern, "%a", "{text:Remote Ip}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%A", "{text:Local Ip}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%b", "{string:Bytes Sent}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%B", "{number:Bytes Sent}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%h", "{text:Remote Host}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%H", "{string:Request Protocol}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%l", "{string:Remote Logical Username}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%m", "{string:Method}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%p", "{string:Local Port}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%q", "{string:Query String}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%r", "{string:Method} {string:URL} {string:Protocol}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%s", "{number:Status}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%S", "{string:Session Id}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%t", "[{date:Date,dd/MMM/yyyy:HH:mm:ss Z}]");
		pattern = ZalmerioUtil.replaceAll(pattern, "%u", "{string:Remote User}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%U", "{text:URL}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%v", "{text:Server Name}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%D", "{number:Request Time (Millis)}");
		pattern = ZalmerioUtil.replaceAll(pattern, "%T", "{number:Request Time (Secs)}");
		// No single-letter token above matches "%{", so the quoted Referer and User-Agent tokens
		// survive until here.
		pattern = ZalmerioUtil.replaceAll(pattern, "\"%{Referer}\"", "\"{text:Referer}\"");
		pattern = ZalmerioUtil.replaceAll(pattern, "\"%{User-Agent}\"", "\"{text:User Agent}\"");		
		
		return pattern;
	}
	
	@Override
	public File getRootDirectory(){
		// When the superclass gives no root, the grandparent of the configuration file is used:
		// "/opt/tomcat/conf/server.xml" gives "/opt/tomcat". Each step is taken only when a parent
		// exists, so a bare "server.xml" stays as it is.
		File rootDir = super.getRootDirectory();
		if(rootDir == null){
			rootDir = new File(file);
			if(rootDir.getParentFile() != null)
				rootDir = rootDir.getParentFile();
			if(rootDir.getParentFile() != null)
				rootDir = rootDir.getParentFile();
		}
		return rootDir;
	}
}
