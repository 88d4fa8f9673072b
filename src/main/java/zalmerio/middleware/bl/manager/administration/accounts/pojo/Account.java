/*
 * Base account model that Jackson reads polymorphically: the "type" property picks the subclass,
 * and because the id is kept visible it is also copied into the type field through setType. Status
 * drives the enabled checks and both colour getters, which look values up in the configuration's
 * UI mappings. The display name is resolved on each call from the type through the accounts
 * handler, then passed through a hook that subclasses can override.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.pojo.enums.AccountStatus;

/**
 * With NON_NULL inclusion, null properties are left out on output; on input, {"type":"ssh",...}
 * yields an SshAccount and {"type":"jms",...} a JMSAccount.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = AWSAccount.class, name = "aws"),
        @JsonSubTypes.Type(value = DatabaseAccount.class, name = "db"),
        @JsonSubTypes.Type(value = GoogleAccount.class, name = "gae"),
        @JsonSubTypes.Type(value = HadoopAccount.class, name = "hdfs"),
        @JsonSubTypes.Type(value = RemoteXplgAccount.class, name = "remote"),
        @JsonSubTypes.Type(value = SshAccount.class, name = "ssh"), 
        @JsonSubTypes.Type(value = WindowsAccount.class, name = "winAuthentication"),
        @JsonSubTypes.Type(value = S3Account.class, name = "s3"),
        @JsonSubTypes.Type(value = SNMPAccount.class, name = "snmp"),
        @JsonSubTypes.Type(value = JMSAccount.class, name = "jms"),
        @JsonSubTypes.Type(value = PluginAccount.class, name = "plugin"),
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Account extends PlainModel {

	private static final long serialVersionUID = -3159455030186012171L;
    
    protected String                        type;
    // New accounts start enabled; a null status makes both colour getters return null and both
    // isAccount checks return false.
    private AccountStatus                   status            = AccountStatus.ENABLE;
    protected String 						foregroundColor;
    protected String 						backgroundColor;
    // Prefix handed to the UI mapping lookup together with the status name.
    private static final String             MAPPINGS_PREFIX   = "account_";
    protected String                        displayTypeName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    // The value comes from the configuration's UI mapping for this prefix and the status's
    // toString, so it follows the current status; a null status gives null.
    public String getForegroundColor() {
	    return status != null
	            ? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.toString())
	            : null;
	}

	public void setForegroundColor(String foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	// Resolved through the same prefix-and-status lookup as the foreground colour, and null when
	// status is null.
	public String getBackgroundColor() {
	    return status != null
	            ? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.toString())
	            : null;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	// Builds a fresh AccountsHandler on every call, looks up this account's type in its id-to-name
	// map, and hands the result to updateDisplayTypeName so subclasses can decorate it.
	public String getDisplayTypeName() {
        AccountsHandler handler = new AccountsHandler();
        return updateDisplayTypeName(handler.getAccountIdToName().get(getType()));
    }
	
	// Hook that returns the looked-up name unchanged; RemoteXplgAccount overrides it to append an
	// Agent or Proxy suffix.
	protected String updateDisplayTypeName(String displayTypeName) {
        return displayTypeName;
    }

    public void setDisplayTypeName(String displayTypeName) {
        this.displayTypeName = displayTypeName;
    }
    
    // Both checks call equals on the constant, so a null status yields false from each rather than
    // an exception.
    public boolean isAccountEnabled() {
        return AccountStatus.ENABLE.equals(status);
    }
    
    public boolean isAccountDisabled() {
        return AccountStatus.DISABLE.equals(status);
    }
}
