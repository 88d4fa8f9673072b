/*
 * Account subtype bound when the JSON type is "jms", carrying a JNDI context and provider URL,
 * credentials, and topic and queue factory names as plain strings that are stored and returned
 * without conversion or checks.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

public class JMSAccount extends Account {

    private static final long serialVersionUID = -2187434506153291996L;
    
    /**
     * Same value as the name under which Account registers this class for Jackson.
     */
    public final static String ACCOUNT_KEY = "jms";
    
    /**
     * Each field stays null until set, and Account's NON_NULL inclusion leaves unset ones out of
     * serialized output.
     */
    private String jndiContext;
    private String jndiProvUrl;
    private String username;
    private String password;
    private String jmsTopicFactor;
    private String jmsQFactory;
    
    public String getJndiContext() {
        return jndiContext;
    }
    
    public void setJndiContext(String jndiContext) {
        this.jndiContext = jndiContext;
    }
    
    public String getJndiProvUrl() {
        return jndiProvUrl;
    }
    
    public void setJndiProvUrl(String jndiProvUrl) {
        this.jndiProvUrl = jndiProvUrl;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getJmsTopicFactor() {
        return jmsTopicFactor;
    }
    
    public void setJmsTopicFactor(String jmsTopicFactor) {
        this.jmsTopicFactor = jmsTopicFactor;
    }
    
    public String getJmsQFactory() {
        return jmsQFactory;
    }
    
    public void setJmsQFactory(String jmsQFactory) {
        this.jmsQFactory = jmsQFactory;
    }
}
