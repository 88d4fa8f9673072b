/*
 * Holds the settings of one listener account of type zalmerioListener: a token and an optional
 * list of listening node names, stored on top of what the ListenerAccount base class keeps.
 * setConfiguration lets the base class read the XML element first and then reads both attributes.
 * getConfiguration writes them back, joining the nodes with commas so that the split in
 * setConfiguration can restore them. getSummary builds a one-line description from the nodes, the
 * token, the interface address and the collection policy's name looked up by id. getFilePrefix and
 * the two pattern methods build names from the base prefix or the persistency file name.
 */
package zalmerio.eye.media.xpologlistener;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

/**
 * The ZalmeRio Listener Account.
 *
 */
public class ZalmerioListenerAccount extends ListenerAccount implements Serializable
{
	private static final long serialVersionUID = -8706315499775879232L;

	/**
	 * XML attribute names for the account's settings; of these, this class reads and writes only
	 * the token and listening nodes attributes.
	 */
	public final static String ATT_IS_TLS = "isSSL";
	public final static String ATT_FORMAT_TYPE = "formatType";
	public final static String ATT_TOKEN = "token";
	public final static String ATT_LISTENING_NODES = "listeningNodes";
	public final static String ATT_LOGGING_LEVEL = "loggingLevel";
	public final static String ATT_HTTP_SESSION_TIMEOUT = "httpSessionTimeout";
	public final static String ATT_JSON_PARSING_LEVEL = "jsonParsingLevel";
	public final static String TYPE_ZALMERIO_LISTENER = "zalmerioListener";

	/**
	 * CURRENT_VERSION points at VERSION_1, the only version constant defined here, and
	 * getCurrentVersion reports it.
	 */
	public final static int VERSION_1 = 1;
	public final static int CURRENT_VERSION = VERSION_1;
	
	protected String token;
	
	/**
	 * Null means no nodes are assigned; getConfiguration then writes no attribute, and
	 * ZalmerioListenerInstance.init skips the cluster node check.
	 */
	protected String[] listeningNodes = null;	

	protected int getCurrentVersion()
	{
		return CURRENT_VERSION;
	}

	public String getType()
	{
		return TYPE_ZALMERIO_LISTENER;
	}
	
	public String getTypeForDisplay()
	{
		return "Zalmerio Listener";
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		setToken(XMLUtil.getAttribute(elem, ATT_TOKEN, null));
		
		// A missing attribute leaves the previous node list unchanged, while the token is reset to
		// null; split keeps empty entries between doubled commas, so "a,,b" gives [a, "", b].
		String listeningNodesString = XMLUtil.getAttribute(elem, ATT_LISTENING_NODES, null);
		if (listeningNodesString != null) {
			setListeningNodes(listeningNodesString.split(","));
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (token != null) {
			elem.setAttribute(ATT_TOKEN, token);
		}
		if (listeningNodes != null) {
			String listeningNodesString = getListeningNodesString(listeningNodes);
			elem.setAttribute(ATT_LISTENING_NODES, listeningNodesString);
		}
		return elem;
	}
	
	/**
	 * Joins the non-null, non-empty names with commas and no spaces, e.g. [a, null, "", b] gives
	 * "a,b"; a null or all-empty array gives an empty string.
	 */
	protected String getListeningNodesString(String[] listeningNodes) 
	{
		StringBuffer sb = new StringBuffer();				
		if (listeningNodes != null) {			
			for (int i=0; i<listeningNodes.length; i++) {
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
	 * The token part is always added and appears as "null" when unset; its comma separator is
	 * added only when the node part came first, e.g. nodes a,b and token t give "Listening Nodes:
	 * a,b, Token: t".
	 */
	public String getSummary()
	{
		StringBuffer sb = new StringBuffer();
		if (getListeningNodes() != null) {
			sb.append("Listening Nodes: " + getListeningNodesString(listeningNodes));	
		}
		if (sb.length() > 0) {
			sb.append(", Token: ");
		} 
		else {
			sb.append("Token: ");	
		}
		sb.append(getToken());		
		String ipAddress = getIpAddress();
		if (ipAddress != null) 
		{
			sb.append(", Listening Interface: " + ipAddress);
		}
		String logCollectionPolicyName = null;
		// The policy name is shown only when the id resolves to a policy in
		// LogCollectionSystemManager; an unknown id adds nothing.
		String logCollectionPolicyId = getCollectionPolicy();
		if (logCollectionPolicyId != null) 
		{
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			if (logCollectionPolicy != null) 
			{
				logCollectionPolicyName = logCollectionPolicy.getName();
			}			
		}
		if (logCollectionPolicyName != null) 
		{
			sb.append(", Collection Policy: " + logCollectionPolicyName);
		}	
		return sb.toString();
	}
	
	/**
	 * Puts the machine uid and an underscore before the base prefix, so base prefix p on a machine
	 * with uid u becomes u_p.
	 */
	public String getFilePrefix()
	{
		String uid = Configuration.getMachineNameUid();
		String prefix = super.getFilePrefix();
		prefix = uid + "_" + prefix;
		return prefix;
	}
	
	public String getFilePattern()
	{
		return "{0}_" + getPersistencyFile() + "{1}";
	}

	/**
	 * Same layout as getFilePattern, written as typed fields: the leading field carries a
	 * sourcePattern built around the persistency file name.
	 */
	public String getZalmerioFilePattern()
	{
		return "{string,sourcePattern=(.*)_" + getPersistencyFile() + "*log}_" + getPersistencyFile() + "{string}";
	}
	
	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}	
	
	 /**
    *
    * @return Listening nodes names
    */
   public String[] getListeningNodes()
   {
       return listeningNodes;
   }

   /**
    *
    * @param listeningNodes Listening nodes name
    */
   public void setListeningNodes(String[] listeningNodes)
   {
       this.listeningNodes = listeningNodes;
   }
}
