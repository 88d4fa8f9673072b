/*
 * Account subtype for SSH connections that tolerates loosely typed JSON. Timeout settings arrive
 * as maps and are turned into DueFieldWrapper values, while count and port settings accept either
 * numbers or numeric strings. Each lenient public setter converts its input and then calls a
 * matching setter with a 0 suffix that stores the typed value. Conversion failures leave the value
 * null instead of throwing, and the password can be read from JSON but is not written out.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.NumberFormat;
import java.util.LinkedHashMap;

public class SshAccount extends Account
{

    private static final long serialVersionUID = 5225016091751341256L;
    public final static String ACCOUNT_KEY = "ssh";

    protected String netaddress = null;
    /**
     * A primitive int, so an account read without a port keeps 22 rather than null.
     */
    protected int port = 22;//default SSH port
    protected String username = null;
    protected String password = null;
    protected boolean conType = false;  //connection type
    /**
     * Starts as an empty string rather than null, so NON_NULL still includes it in output when
     * unset.
     */
    protected String privateKeyPath = "";

    /**
     * A string flag separate from the status inherited from Account; nothing in this class links
     * the two.
     */
    protected String enabled;
    protected String accountPolicyType;
    /**
     * The timeout wrappers start as empty objects, so their getters return non-null values until a
     * 0 setter is handed null.
     */
    protected DueFieldWrapper sshPoolTimeoutInterval = new DueFieldWrapper();
    protected DueFieldWrapper sshSessionTimeoutInterval = new DueFieldWrapper();
    protected Integer sshPooledSessions;
    protected DueFieldWrapper sshPooledSessionTimeoutInterval = new DueFieldWrapper();
    protected Integer sshMaxConnections;
    protected Integer sshMaxSessionsPerConnection;
    protected Integer sshAgentForwardPort;
    protected DueFieldWrapper sshAgentForwardTimeout = new DueFieldWrapper();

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

    /**
     * With the getter ignored and the setter marked as a property, the password is accepted from
     * JSON yet left out of serialized output.
     */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    @JsonProperty
    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isConType() {
        return conType;
    }

    public void setConType(boolean conType) {
        this.conType = conType;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }
    
    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getAccountPolicyType() {
        return accountPolicyType;
    }

    public void setAccountPolicyType(String accountPolicyType) {
        this.accountPolicyType = accountPolicyType;
    }
    
    
    
    /**
     * Reads "field" and "dropdown" from the map. A String field is parsed with the default
     * locale's NumberFormat, which stops at the first character it cannot parse: "15 min" gives
     * 15, "2.7" gives Double 2.7 truncated to 2, and "abc" throws and leaves null. A Number is
     * narrowed with longValue; any other type gives null.
     */
    @JsonIgnore
    private DueFieldWrapper convertMapToDue(LinkedHashMap<String, Object> map) {
        Long value = null;

        try {
            // A null map throws NullPointerException here, which the catch absorbs, so the result
            // is a wrapper whose field and dropdown are both null.
            Object field = map.get("field");
            if (field != null && field.toString().length() > 0) {
                if (field instanceof String) {
                    Number numberResult = NumberFormat.getInstance().parse((String) field);
                    if (numberResult instanceof Double) {
                        value = (long) numberResult.doubleValue();
                    } else if (numberResult instanceof Long) {
                        value = numberResult.longValue();
                    }
                } else if (field instanceof Number) {
                    value = ((Number) field).longValue();
                }
            }
        } catch (Exception e) {
            value = null;
        }

        // The dropdown cast sits outside the try, so a non-String dropdown value throws
        // ClassCastException to the caller.
        return new DueFieldWrapper(value, map == null ? null : (String) map.get("dropdown"));
    }

    public DueFieldWrapper getSshPoolTimeoutInterval() {
        return sshPoolTimeoutInterval;
    }
    
    /**
     * Jackson binds this map-typed setter for the JSON property, and the conversion never returns
     * null.
     */
    public void setSshPoolTimeoutInterval(LinkedHashMap<String, Object> sshPoolTimeoutInterval) {
        setSshPoolTimeoutInterval0(convertMapToDue(sshPoolTimeoutInterval));
    }

    /**
     * Ignoring the typed variant keeps Jackson from binding it as a separate
     * sshPoolTimeoutInterval0 property.
     */
    @JsonIgnore
    public void setSshPoolTimeoutInterval0(DueFieldWrapper sshPoolTimeoutInterval) {
        this.sshPoolTimeoutInterval = sshPoolTimeoutInterval;
    }

    public DueFieldWrapper getSshSessionTimeoutInterval() {
        return sshSessionTimeoutInterval;
    }
    
    /**
     * Same map conversion as the pool timeout.
     */
    public void setSshSessionTimeoutInterval(LinkedHashMap<String, Object> sshSessionTimeoutInterval) {
        setSshSessionTimeoutInterval0(convertMapToDue(sshSessionTimeoutInterval));
    }

    @JsonIgnore
    public void setSshSessionTimeoutInterval0(DueFieldWrapper sshSessionTimeoutInterval) {
        this.sshSessionTimeoutInterval = sshSessionTimeoutInterval;
    }

    public Integer getSshPooledSessions() {
        return sshPooledSessions;
    }

    /**
     * Accepts any object from JSON; unparseable or non-numeric input stores null rather than
     * failing the read.
     */
    public void setSshPooledSessions(Object sshPooledSessions) {
        setSshPooledSessions0(convertObjectToInt(sshPooledSessions));
    }
    
    /**
     * Not ignored by Jackson, so it is also bindable as a property named sshPooledSessions0 that
     * stores the value without conversion.
     */
    public void setSshPooledSessions0(Integer sshPooledSessions) {
        this.sshPooledSessions = sshPooledSessions;
    }

    /**
     * Number inputs are narrowed with intValue, so 3.9 becomes 3 and a long beyond the int range
     * wraps. Strings go through the default-locale NumberFormat, so "8" gives 8, "2.5" gives 2 and
     * a parsed long beyond the int range also wraps. Null and any other type return null.
     */
    private Integer convertObjectToInt(Object sshPooledSessions) {
        Integer result = null;
        
        try {
            if (sshPooledSessions instanceof Number) {
                result = ((Number) sshPooledSessions).intValue();
            } else if(sshPooledSessions instanceof String){
                // NumberFormat.parse yields either a Long or a Double
                Number numberResult = NumberFormat.getInstance().parse((String) sshPooledSessions);
                if(numberResult instanceof Double){
                    result = (int) numberResult.doubleValue();
                } else if(numberResult instanceof Long){
                    result = numberResult.intValue();
                }
            }
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public DueFieldWrapper getSshPooledSessionTimeoutInterval() {
        return sshPooledSessionTimeoutInterval;
    }
    
    /**
     * Same map conversion as the pool timeout.
     */
    public void setSshPooledSessionTimeoutInterval(LinkedHashMap<String, Object> sshPooledSessionTimeoutInterval) {
        setSshPooledSessionTimeoutInterval0(convertMapToDue(sshPooledSessionTimeoutInterval));
    }

    @JsonIgnore
    public void setSshPooledSessionTimeoutInterval0(DueFieldWrapper sshPooledSessionTimeoutInterval) {
        this.sshPooledSessionTimeoutInterval = sshPooledSessionTimeoutInterval;
    }

    public Integer getSshMaxConnections() {
        return sshMaxConnections;
    }

    /**
     * Same lenient conversion as setSshPooledSessions, so "10" and 10 both store 10.
     */
    public void setSshMaxConnections(Object sshMaxConnections) {
        setSshMaxConnections0(convertObjectToInt(sshMaxConnections));
    }

    public void setSshMaxConnections0(Integer sshMaxConnections) {
        this.sshMaxConnections = sshMaxConnections;
    }

    public Integer getSshMaxSessionsPerConnection() {
        return sshMaxSessionsPerConnection;
    }

    /**
     * Same lenient conversion as setSshPooledSessions.
     */
    public void setSshMaxSessionsPerConnection(Object sshMaxSessionsPerConnection) {
        setSshMaxSessionsPerConnection0(convertObjectToInt(sshMaxSessionsPerConnection));
    }

    public void setSshMaxSessionsPerConnection0(Integer sshMaxSessionsPerConnection) {
        this.sshMaxSessionsPerConnection = sshMaxSessionsPerConnection;
    }

    public Integer getSshAgentForwardPort() {
        return sshAgentForwardPort;
    }

    /**
     * Same lenient conversion as setSshPooledSessions; the string "22" becomes 22.
     */
    public void setSshAgentForwardPort(Object sshAgentForwardPort) {
        setSshAgentForwardPort0(convertObjectToInt(sshAgentForwardPort));
    }

    public void setSshAgentForwardPort0(Integer sshAgentForwardPort) {
        this.sshAgentForwardPort = sshAgentForwardPort;
    }

    public DueFieldWrapper getSshAgentForwardTimeout() {
        return sshAgentForwardTimeout;
    }
    
    /**
     * Same map conversion as the pool timeout.
     */
    public void setSshAgentForwardTimeout(LinkedHashMap<String, Object> sshAgentForwardTimeout) {
        setSshAgentForwardTimeout0(convertMapToDue(sshAgentForwardTimeout));
    }

    @JsonIgnore
    public void setSshAgentForwardTimeout0(DueFieldWrapper sshAgentForwardTimeout) {
        this.sshAgentForwardTimeout = sshAgentForwardTimeout;
    }
}
