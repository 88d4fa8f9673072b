package zalmerio.eye.util.naming;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

/**
 * provide name token, generic method, for any record, depending on the implementation
 *
 */
public abstract class LogNamePattern implements Cloneable {
	public static final String LOG_NAME_PATTERN_TAG = "LogNamePattern";
	public static final String TYPE_ATT = "type";
	
	protected static final Logger log = Logger.getLogger(LogNamePattern.class);	
	
	public static final String TYPE_LOG_NAME = "logName";
	public static final String TYPE_LOG_PATH = "logPath";
	public static final String TYPE_HOST_NAME = "hostName";
	public static final String TYPE_LOG_TYPE = "logType";
	public static final String TYPE_GENERAL_SPLIT_TYPE = "generalSplit";
	public static final String TYPE_MESSAGE = "message";
	public static final String TYPE_LOG_APP_TAGS = "logAppTags";
	
	/**
	 * Read once per instance when the pattern is created; a later change to the property affects
	 * only new patterns.
	 */
	protected String logNameTokenSeparator = Configuration.getInstance().getPropertiesManager().getProperty("listeners.logName.logNameTokenSeparator", " ");
	protected String type = TYPE_LOG_NAME;
	
	/**
	 * get tokens for name of log, given record. 
	 */
	protected abstract String getNameToken(LogNamingQuery query);

	/**
	 * get tokens for name of log, given record. 
	 */
	protected LogNameWrapper getNameTokenWrapper(LogNamingQuery query) {
		// The default wraps the plain token with no host name; a null token gives a null wrapper.
		String logName = getNameToken(query);
		if (logName != null)
			return new LogNameWrapper(logName);
		return null;
	}

	
	/**
	 * initialize data from configuration
	 */
	public void setConfiguration(Element elem) {
		// A missing type attribute falls back to the log name type.
		this.setType(XMLUtil.getAttribute(elem, TYPE_ATT, TYPE_LOG_NAME));
	}
	
	/**
	 * get configuration element for name pattern
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOG_NAME_PATTERN_TAG);
		// Configurator reads this class name to recreate the pattern when the configuration is
		// loaded.
		elem.setAttribute("classKey", this.getClass().getName()); //class used to recreate the pattern
		
		if (this.getType() != null)
			elem.setAttribute(TYPE_ATT, this.getType());
		
		return elem;
	}
	
	
	
	
	/**
	 * true if it has some log path information included in other parts.
	 */
	public boolean hasLogPathInfo() {
		return false;
	}
	
	
	@Override
	public Object clone() {
		LogNamePattern result = null;
		 try {
			 result = (LogNamePattern)super.clone();
		 } catch(CloneNotSupportedException e) {
			 log.error("Failed to clone log name pattern", e);
		 }
		 
		 return result;		
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
