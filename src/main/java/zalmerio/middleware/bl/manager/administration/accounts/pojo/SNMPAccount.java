package zalmerio.middleware.bl.manager.administration.accounts.pojo;

/**
 * SNMP trap target: host, port and protocol version, and whether traps go through a proxy and
 * carry the agent address.
 */
public class SNMPAccount extends Account
{

    private static final long serialVersionUID = 2817466032954129185L;
    /**
     * Must match the "snmp" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "snmp";

    protected String host;
    protected int port;
    protected SNMPVersion version = SNMPVersion.VERSION_2;
    protected boolean useProxy;
    protected boolean sendToAgent;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public SNMPVersion getVersion() {
        return version;
    }

    public void setVersion(SNMPVersion version) {
        this.version = version;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public boolean isSendToAgent() {
        return sendToAgent;
    }

    public void setSendToAgent(boolean sendToAgent) {
        this.sendToAgent = sendToAgent;
    }
}
