/*
 * Describes one HTTP listener account on top of the settings its ListenerAccount parent keeps:
 * token, TLS flag, format type, listening nodes, logging level, session timeout and JSON parsing
 * level. setConfiguration and getConfiguration first delegate to the parent, then move these
 * values between fields and XML attributes. The format type decides which listener type the
 * account reports. updateToCurrentVersion migrates older accounts by adding JSON-based name, type
 * and app-tag patterns to the inherited name extractor, and needToUpdate says when that is due.
 */
package zalmerio.eye.media.httplistener;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.naming.JsonColumnNamePattern;
import zalmerio.eye.util.naming.LogNamePattern;

public class HttpListenerAccount extends ListenerAccount implements Serializable {

	private static final long serialVersionUID = -8706315499775879232L;

	public static final String ATT_IS_TLS = "isSSL";
	public static final String ATT_FORMAT_TYPE = "formatType";
	public static final String ATT_TOKEN = "token";
	public static final String ATT_LISTENING_NODES = "listeningNodes";
	public static final String ATT_LOGGING_LEVEL = "loggingLevel";
	public static final String ATT_HTTP_SESSION_TIMEOUT = "httpSessionTimeout";
	public static final String ATT_JSON_PARSING_LEVEL = "jsonParsingLevel";
	
	public static final String TYPE_HTTP_LISTENER = "httpListener";
	public static final String TYPE_HTTP_WEBAPP_LISTENER = "webappListener";
	
	public static final String TYPE_JSON = "json";
	public static final String TYPE_WEBAPP = "webapp";	

	public static final int VERSION_1 = 1;
	public static final int CURRENT_VERSION = VERSION_1;

	public static final int SUB_VERSION_1 = 1;
	public static final int CURRENT_SUB_VERSION = SUB_VERSION_1;

	@Override
	protected int getCurrentVersion() {
		return CURRENT_VERSION;
	}

	@Override
	protected int getCurrentSubVersion() {
		return CURRENT_SUB_VERSION;
	}

	/**
	 * The default is the webapp format, but setConfiguration replaces it with null when the XML
	 * has no formatType attribute, and getType then reports httpListener.
	 */
	protected String formatType = TYPE_WEBAPP;
	
	protected String token;
	protected boolean isSSL = false;
	/**
	 * Null means no nodes were configured, and getConfiguration then omits the attribute.
	 */
	protected String[] listeningNodes = null;
	protected String loggingLevel;
	/**
	 * -1 marks an unset timeout: it is the load default, and getConfiguration writes the attribute
	 * only for other values.
	 */
	protected long httpSessionTimeout = -1L;
	/**
	 * The property value, 1 by default, only survives until setConfiguration, which sets 1
	 * whenever the attribute is missing.
	 */
	protected int jsonParsingLevel = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.httplisteners.defaultJsonParsingLevel", 1);
		
	@Override
	public String getType() {
		// "json" gives httpListener and "webapp" gives webappListener; null or any other value
		// falls back to httpListener.
		if(formatType != null) {
			if(formatType.equals(TYPE_JSON)) {
				return TYPE_HTTP_LISTENER;
			} else if(formatType.equals(TYPE_WEBAPP)) {
				return TYPE_HTTP_WEBAPP_LISTENER;
			}
		}
		return TYPE_HTTP_LISTENER;
	}

	@Override
	public String getTypeForDisplay() {
		return "HTTP Listener";
	}

	@Override
	public void setConfiguration(Element elem) {
		// Parent settings are read first; each attribute below then overwrites its field, and the
		// defaults shown apply when an attribute is absent.
		super.setConfiguration(elem);
		
		setToken(XMLUtil.getAttribute(elem, ATT_TOKEN, null));
		setSSL(Boolean.parseBoolean(XMLUtil.getAttribute(elem, ATT_IS_TLS, "false")));
		setFormatType(XMLUtil.getAttribute(elem, ATT_FORMAT_TYPE, null));
		String listeningNodesString = XMLUtil.getAttribute(elem, ATT_LISTENING_NODES, null);
		if(listeningNodesString != null) {
			// The split does no trimming, so "a, b" yields "a" and " b"; the empty middle entry of
			// "a,,b" is kept here and dropped only when written back.
			setListeningNodes(listeningNodesString.split(","));
		}
		setLoggingLevel(XMLUtil.getAttribute(elem, ATT_LOGGING_LEVEL, "ERROR"));
		setHttpSessionTimeout(XMLUtil.getAttribute(elem, ATT_HTTP_SESSION_TIMEOUT, -1));
		setJsonParsingLevel(XMLUtil.getAttribute(elem, ATT_JSON_PARSING_LEVEL, 1));
	}

	@Override
	public boolean updateToCurrentVersion() {
		
		// Returns false without changes when the account is already at sub-version 1 or has no
		// name extractor; otherwise the patterns are migrated and the sub-version is stamped
		// current.
		if(getSubVersion() == 1 || logNameExtractor == null) {
			return false;
		}
				
		boolean zalmerioNamePatternUpdated = false;
		// Existing logName patterns whose JSON keys are exactly "zalmerioName" are widened in
		// place to also read "zalmerioType".
		List<LogNamePattern> logNamePatternsList = logNameExtractor.getLogNamePatternsList("logName");
		if (logNamePatternsList != null && logNamePatternsList.size() > 0)
		{
			for (int i = 0; i < logNamePatternsList.size(); i++)
			{
				LogNamePattern logNamePattern = logNamePatternsList.get(i);

				if (logNamePattern instanceof JsonColumnNamePattern jsonColumnNamePattern)
				{
					String jsonKeysString = jsonColumnNamePattern.getJsonKeysString();
					if (jsonKeysString != null && jsonKeysString.equals("zalmerioName"))
					{
						jsonKeysString = "zalmerioName;zalmerioType";
						jsonColumnNamePattern.setJsonKeys(jsonKeysString);
						zalmerioNamePatternUpdated = true;
					}
				}
			}
			
		}
		
		// If no pattern was widened, a new logName pattern over the Message column is appended, so
		// a migrated account always has one that reads both keys.
		if(!zalmerioNamePatternUpdated){
			JsonColumnNamePattern jsonNamePattern = new JsonColumnNamePattern();
			jsonNamePattern.setColumnName("Message");
			String jsonKeysString = "zalmerioName;zalmerioType";
			jsonNamePattern.setJsonKeys(jsonKeysString);
			jsonNamePattern.setType("logName");
			logNameExtractor.addLogNamePattern(jsonNamePattern);
		}
		
		// Type and app-tag patterns are added only when none of that kind exist, which leaves
		// configured ones untouched.
		List<LogNamePattern> logTypePatternsList = logNameExtractor.getLogNamePatternsList("logType");
		if (logTypePatternsList == null || logTypePatternsList.size() == 0){
			JsonColumnNamePattern jsonNamePattern = new JsonColumnNamePattern();
			jsonNamePattern.setColumnName("Message");
			jsonNamePattern.setJsonKeys("zalmerioType");
			jsonNamePattern.setType("logType");
			logNameExtractor.addLogNamePattern(jsonNamePattern);
		}
		
		List<LogNamePattern> logAppTagsPatternsList = logNameExtractor.getLogNamePatternsList("logAppTags");
		if (logAppTagsPatternsList == null || logAppTagsPatternsList.size() == 0){
			JsonColumnNamePattern jsonNamePattern = new JsonColumnNamePattern();
			jsonNamePattern.setColumnName("Message");
			jsonNamePattern.setJsonKeys("zalmerioAppTags");
			jsonNamePattern.setType("logAppTags");
			logNameExtractor.addLogNamePattern(jsonNamePattern);
		}
		
		setSubVersion(getCurrentSubVersion());
		return true;
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if(token != null) {
			elem.setAttribute(ATT_TOKEN, token);
		}
		if(formatType != null) {
			elem.setAttribute(ATT_FORMAT_TYPE, formatType);
		}
		elem.setAttribute(ATT_IS_TLS, String.valueOf(isSSL));
		
		if(listeningNodes != null) {
			String listeningNodesString = getListeningNodesString(listeningNodes);
			elem.setAttribute(ATT_LISTENING_NODES, listeningNodesString);
		}
		
		if(loggingLevel != null) {
			elem.setAttribute(ATT_LOGGING_LEVEL, loggingLevel);
		}

		if(httpSessionTimeout != -1) {
			elem.setAttribute(ATT_HTTP_SESSION_TIMEOUT, String.valueOf(httpSessionTimeout));
		}
		
		elem.setAttribute(ATT_JSON_PARSING_LEVEL, String.valueOf(jsonParsingLevel));
				
		return elem;
	}

	/**
	 * Joins entries with commas and skips null and empty ones: {"a", "", null, "b"} gives "a,b",
	 * and null or all-empty input gives "".
	 */
	protected String getListeningNodesString(String[] listeningNodes) {
		
		StringBuffer sb = new StringBuffer();
		if(listeningNodes != null) {
			for(int i = 0; i<listeningNodes.length; i++) {
				String listeningNode = listeningNodes[i];
				if(listeningNode != null && listeningNode.length() > 0) {
					if(sb.length() > 0) {
						sb.append(",");
					}
					sb.append(listeningNode);
				}
			}
		}
		
		return sb.toString();
	}

	@Override
	public String getSummary() {
		
		// Builds text such as "Listening Nodes: a,b, Token: t, Logging Level: ERROR, Collection
		// Policy: P". Token and level always appear and print "null" when unset; the nodes,
		// interface and policy parts appear only when present.
		StringBuffer sb = new StringBuffer();
		if (getListeningNodes() != null) {
			sb.append("Listening Nodes: " + getListeningNodesString(listeningNodes));
		}
		if (sb.length() > 0) {
			sb.append(", Token: ");
		} else {
			sb.append("Token: ");
		}
		sb.append(getToken());
		sb.append(", Logging Level: " + getLoggingLevel());
		String ipAddress = getIpAddress();
		if(ipAddress != null) {
			sb.append(", Listening Interface: " + ipAddress);
		}
		String logCollectionPolicyName = null;
		String logCollectionPolicyId = getCollectionPolicy();
		if(logCollectionPolicyId != null) {
			
			// The policy id is resolved to its name; an id with no matching policy leaves the
			// policy part out.
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			if(logCollectionPolicy != null) {
				logCollectionPolicyName = logCollectionPolicy.getName();
			}
		}

		if(logCollectionPolicyName != null) {
			sb.append(", Collection Policy: " + logCollectionPolicyName);
		}					
		
		return sb.toString();
	}

	@Override
	public String getFilePrefix() {

		String uid = Configuration.getMachineNameUid();
		String prefix = super.getFilePrefix();
		
		// Puts the machine uid and an underscore in front of the parent's prefix, so uid "m1" with
		// prefix "acc" gives "m1_acc".
		prefix = uid + "_" + prefix;

		return prefix;
	}

	@Override
	public String getFilePattern() {
		return "{0}_" + getPersistencyFile() + "{1}";
	}

	@Override
	public String getZalmerioFilePattern() {
		return "{string,sourcePattern=(.*)_" + getPersistencyFile() + "*log}_" + getPersistencyFile() + "{string}";
	}

	@Override
	public boolean needToUpdate() {
		// True only for sub-versions below 1, such as 0.
		return SUB_VERSION_1 > getSubVersion();
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	@Override
	public String[] getListeningNodes() {
		return listeningNodes;
	}

	public void setListeningNodes(String[] listeningNodes) {
		this.listeningNodes = listeningNodes;
	}

	public String getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(String loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public long getHttpSessionTimeout() {
		return httpSessionTimeout;
	}

	public void setHttpSessionTimeout(long httpSessionTimeout) {
		this.httpSessionTimeout = httpSessionTimeout;
	}
	
	public int getJsonParsingLevel() {
		return jsonParsingLevel;
	}
	
	public void setJsonParsingLevel(int jsonParsingLevel) {
		this.jsonParsingLevel = jsonParsingLevel;
	}
}
