/*
 * Describes an SNMP target account: host, port, protocol, version and two flags, with udp and
 * version 2 as the field defaults. setConfiguration and getConfiguration map these fields to and
 * from attributes of one XML element, after the base Account has handled its own part, so reading
 * an element written by getConfiguration restores the same values. toString summarises the
 * connection settings.
 */
package zalmerio.eye.media.snmp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

public class SNMPAccount extends Account
{
    public static final String DEFAULT_SYSTEM_ACCOUNT_ID = "defaultSystemSnmpAccount";
	public static final String TYPE_SNMP = "snmp";
	public static final String DEF_PROTOCOL_SNMP = "udp";
	
    public static final int SNMP_VERSION_1 = 1;
    public static final int SNMP_VERSION_2 = 2;
    public static final int SNMP_VERSION_3 = 3;

    public static final String ATT_SNMP_VERSION = "version";
    public static final String ATT_SNMP_HOST = "host";
    public static final String ATT_SNMP_PORT = "port";
    public static final String ATT_SNMP_PROTOCOL = "protocol";
	public static final String ATT_SNMP_USE_PROXY = "useProxy";
	public static final String ATT_SEND_AGENT_ADDRESS = "sendAgentAddress";

    protected String host;
	protected String protocol = DEF_PROTOCOL_SNMP;
	protected String port;
	/**
	 * The type is a settable field here, so getType reports whatever setType stored rather than
	 * always TYPE_SNMP.
	 */
	protected String type = TYPE_SNMP;
	protected int version = SNMP_VERSION_2;
	protected boolean useProxy = false;
	protected boolean sendAgentAddress = false;

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "SNMP";
	}

	@Override
    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }
    
    public void setType(String type) 
    {
		this.type = type;
	}

	public boolean isUseProxy() 
	{
		return useProxy;
	}

	public void setUseProxy(boolean useProxy)
	{
		this.useProxy = useProxy;
	}

	public boolean isSendAgentAddress()
	{
		return sendAgentAddress;
	}

	public void setSendAgentAddress(boolean sendAgentAddress)
	{
		this.sendAgentAddress = sendAgentAddress;
	}

	@Override
	public void setConfiguration(Element elem)
	{
        super.setConfiguration(elem);

        // Fallback when parsing fails: a version attribute of 3 gives 3, while a missing or
        // non-numeric value such as v3 makes parseInt throw and leaves 2.
        int ver = 2;
        try
        {
            ver = Integer.parseInt(elem.getAttribute(ATT_SNMP_VERSION));
        }
        catch (Exception ex)
        {
        }

        setVersion(ver);

        // Each attribute value replaces the current field, including the udp protocol default,
        // whatever the element holds.
        setHost(elem.getAttribute(ATT_SNMP_HOST));
        setPort(elem.getAttribute(ATT_SNMP_PORT));
        setProtocol(elem.getAttribute(ATT_SNMP_PROTOCOL));
        // false is passed as the default argument to XMLUtil.getAttribute for both flags.
        setUseProxy(XMLUtil.getAttribute(elem, ATT_SNMP_USE_PROXY, false));
        setSendAgentAddress(XMLUtil.getAttribute(elem, ATT_SEND_AGENT_ADDRESS, false));
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.media.snmp.SNMPAccount");
        // The version is written as decimal text, which the parse in setConfiguration reads back;
        // the flags are written as true or false.
        elem.setAttribute(ATT_SNMP_VERSION, String.valueOf(getVersion()));
        elem.setAttribute(ATT_SNMP_HOST, getHost());
        elem.setAttribute(ATT_SNMP_PORT, getPort());
        elem.setAttribute(ATT_SNMP_PROTOCOL, getProtocol());
        elem.setAttribute(ATT_SNMP_USE_PROXY, Boolean.toString(isUseProxy()));
        elem.setAttribute(ATT_SEND_AGENT_ADDRESS, Boolean.toString(isSendAgentAddress()));
		return elem;
	}

    @Override
	public String toString()
	{
        // Example output: host: h, port: 161, protocol: udp, version: 2, useProxy: false,
        // sendAgentAddress: false; the type and the base-class fields are not included.
        StringBuffer buffer = new StringBuffer();
        buffer.append("host: "); buffer.append(host);
        buffer.append(", port: "); buffer.append(port);
        buffer.append(", protocol: "); buffer.append(protocol);
        buffer.append(", version: "); buffer.append(version);
        buffer.append(", useProxy: "); buffer.append(useProxy);
        buffer.append(", sendAgentAddress: "); buffer.append(sendAgentAddress);
		return buffer.toString();
	}
}
