/*
 * Holds the settings of a kafkaListener account: a host and a topics string on top of what
 * ListenerAccount keeps, read from and written to XML attributes. It also derives the file naming
 * for this listener's output by prefixing the inherited file prefix with the machine UID. File
 * patterns are built from the persistency file name. A short summary of listening interface and
 * collection policy is provided for display.
 */
package zalmerio.eye.media.kafkalistener;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

@Deprecated
public class KafkaListenerAccount extends ListenerAccount implements Serializable {

	private static final long serialVersionUID = -8706315499775879232L;
	
	public static final String ATT_IS_TLS = "isSSL";
	public static final String ATT_FORMAT_TYPE = "formatType";
	public static final String ATT_HOST = "host";
	public static final String ATT_TOPICS = "topics";
	public static final String ATT_LISTENING_NODES = "listeningNodes";
	public static final String ATT_LOGGING_LEVEL = "loggingLevel";
	public static final String ATT_HTTP_SESSION_TIMEOUT = "httpSessionTimeout";
	public static final String ATT_JSON_PARSING_LEVEL = "jsonParsingLevel";

	public static final String TYPE_KAFKA_LISTENER = "kafkaListener";

	public static final int VERSION_1 = 1;

	public static final int CURRENT_VERSION = VERSION_1;

	protected String host;
	
	protected String topics;

	public KafkaListenerAccount() {
		super();
	}

	public String getTopics() {
		return topics;
	}

	public void setTopics(String topics) {
		this.topics = topics;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	protected int getCurrentVersion() {
		return CURRENT_VERSION;
	}

	public String getType() {
		return TYPE_KAFKA_LISTENER;
	}

	public String getTypeForDisplay() {
		return "Zalmerio Listener";
	}

	/**
	 * Missing attributes default to the empty string. After a read, host and topics are therefore
	 * never null, and getConfiguration writes both back.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		setHost(XMLUtil.getAttribute(elem, ATT_HOST, ""));
		setTopics(XMLUtil.getAttribute(elem, ATT_TOPICS, ""));

	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		// Null values are left off the element rather than written as empty attributes.
		if (host != null) {
			elem.setAttribute(ATT_HOST, host);
		}
		if (topics != null) {
			elem.setAttribute(ATT_TOPICS, topics);
		}

		return elem;
	}
	
	/**
	 * Joins the non-empty entries with commas, skipping null and empty ones. For example, {"a",
	 * null, "", "b"} gives "a,b", and a null array gives the empty string.
	 */
	protected String getListeningNodesString(String[] listeningNodes) {
		StringBuffer sb = new StringBuffer();
		
		if (listeningNodes != null) {
			for (int i = 0; i < listeningNodes.length; i++) {
				String listeningNode = listeningNodes[i];
				if (listeningNode != null && listeningNode.length() > 0) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(listeningNode);
				}
					
			}
		}
		return sb.toString();
	}

	/**
	 * Each part begins with ", ", so the result is either empty or starts with a comma, ready to
	 * follow other summary text. The policy part appears only if the policy id resolves to a
	 * policy through LogCollectionSystemManager.
	 */
	public String getSummary() {
		StringBuffer sb = new StringBuffer();

		{
			String ipAddress = getIpAddress();
			if (ipAddress != null) {
				sb.append(", Listening Interface: " + ipAddress);
			}
		}

		{
			String logCollectionPolicyName = null;
			String logCollectionPolicyId = getCollectionPolicy();

			if (logCollectionPolicyId != null) {
				LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager
						.getInstance().getLogCollectionPolicy(
								logCollectionPolicyId);
				if (logCollectionPolicy != null) {
					logCollectionPolicyName = logCollectionPolicy.getName();
				}
			}
			
			if (logCollectionPolicyName != null) {
				sb.append(", Collection Policy: " + logCollectionPolicyName);
			}

		}
		
		return sb.toString();
	}

	public String getFilePrefix() {
		String uid = Configuration.getMachineNameUid();
		String prefix = super.getFilePrefix();
		// For example, UID "m1" and inherited prefix "p" give "m1_p".
		prefix = uid + "_" + prefix;
		return prefix;
	}

	public String getFilePattern() {
		// With persistency file name "f", this yields "{0}_f{1}".
		return "{0}_" + getPersistencyFile() + "{1}";
	}
	
	public String getZalmerioFilePattern() {
		return "{string,sourcePattern=(.*)_" + getPersistencyFile() + "*log}_" + getPersistencyFile() + "{string}";
	}
}
