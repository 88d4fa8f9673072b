/*
 * Holds the settings of a NetFlow listener account and maps them to and from an XML element,
 * adding a type and a TLS flag to what the base account stores. getType returns the netflow server
 * constant regardless of the stored type, and this is what NetFlowServerFilter and NetFlowInstance
 * test for. hasSameSettings compares another account of this class field by field and defers to
 * the base class for other account types.
 */
package zalmerio.eye.media.netflow;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

public class NetFlowServerAccount extends ListenerAccount implements Serializable {
	private static final long serialVersionUID = -4602503811837076804L;
	static Logger log = Logger.getLogger(NetFlowServerAccount.class);
	
	public static final String ATT_TYPE = "type";	
	public static final String ATT_USE_TLS = "useTls";
	
	public static final String TYPE_NETFLOW_SERVER = "netflowServer";
	public static final String TYPE_NETFLOW = "netflow";
	/**
	 * Read once when the class loads from listeners.netflow.defaultPort, falling back to 514 when
	 * the property is absent.
	 */
	public static final int DEFAULT_NETFLOW_PORT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.netflow.defaultPort",514);
		
	public static final int VERSION_1 = 1;
	public static final int CURRENT_VERSION = VERSION_1;
	
	protected String netflowType = TYPE_NETFLOW;
	protected boolean useTls = false;  // indicates whether TLS should be used
	
	@Override protected int getCurrentVersion(){return CURRENT_VERSION;}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing type attribute defaults to netflow and a missing useTls attribute to false.
		setType(XMLUtil.getAttribute(elem,ATT_TYPE,TYPE_NETFLOW));
		setUseTls(XMLUtil.getAttribute(elem,ATT_USE_TLS,false));
	}
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Because getType returns the constant, the written type attribute is always
		// netflowServer, not the stored netflowType.
		if(getType()!=null)
			elem.setAttribute(ATT_TYPE,getType());
		elem.setAttribute(ATT_USE_TLS,String.valueOf(isUseTls()));
		return elem;
	}
	@Override
	public String getType() {
		return TYPE_NETFLOW_SERVER;
	}
	@Override
	public String getTypeForDisplay() {
		return "NetFlow";
	}

	
	public static int getDefaultPort() {
		return DEFAULT_NETFLOW_PORT;
	}
	@Override public boolean isVerifiable() {return true;}
	
	@Override
	public boolean hasSameSettings(Account acc) {
		if(acc instanceof NetFlowServerAccount)
			return hasSameConnectionSettings((NetFlowServerAccount)acc);
		return super.hasSameSettings(acc);
	}
	
	/**
	 * Compares assigned node, port, IP address, persistency path and enabled flag in that order,
	 * stopping at the first difference; two nulls count as equal, a null and a value do not, and a
	 * null account gives false.
	 */
	public boolean hasSameConnectionSettings(NetFlowServerAccount acc) {
		boolean result = true;	
		if(acc!=null) {
			String currAssignedNode = getAssignedNode();
			String accAssignedNode = acc.getAssignedNode();
			if((currAssignedNode==null && accAssignedNode!=null) || (currAssignedNode!=null && accAssignedNode==null) || 
					(currAssignedNode!=null && accAssignedNode!=null && !currAssignedNode.equals(accAssignedNode)))
					result = false;
			if(result)
				result = getPort() == acc.getPort();
			if(result) {
				String currIpAddress = getIpAddress();
				String accIpAddress = acc.getIpAddress();
				if((currIpAddress==null && accIpAddress!=null) || (currIpAddress!=null && accIpAddress==null) || 
						(currIpAddress!=null && accIpAddress!=null && !currIpAddress.equals(accIpAddress)))
					result = false;
			}
			
			if(result) {
				String currPersistencyPath = getPersistencyPath();
				String accPersistencyPath = acc.getPersistencyPath();
				if((currPersistencyPath==null && accPersistencyPath!=null) || (currPersistencyPath!=null && accPersistencyPath==null) || 
						(currPersistencyPath!=null && accPersistencyPath!=null && !currPersistencyPath.equals(accPersistencyPath)))
					result = false;
			}

			if(result)
				result = isEnabled()==acc.isEnabled();
			
		} else {
			result = false;
		}
		return result;
	}
	public void setType(String syslogType) {
		this.netflowType = syslogType;
	}
	public boolean isUseTls() {
		return useTls;
	}
	public void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}
}
