package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Hadoop file system (HDFS) account: name node address and login; the password is read
 * from JSON but never written out.
 */
public class HadoopAccount extends Account
{

    private static final long serialVersionUID = -5529381074602211347L;
    /**
     * Must match the "hdfs" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "hdfs";

    protected String netaddress;
    protected int port;
    protected String username;
    protected String password;

    public String getNetaddress() {
        return netaddress;
    }

    public void setNetaddress(String netaddress) {
        this.netaddress = netaddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @JsonIgnore
    public String getPassword() {
        return password;
    }

    @JsonProperty
    public void setPassword(String password) {
        this.password = password;
    }
}
